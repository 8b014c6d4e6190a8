/*
 * Wraps an ExoPlayer instance behind the PlaybackController interface. It builds the player
 * together with its track selector, renderers factory and view, turns Source descriptions into
 * media sources, and answers track, seek, speed and state queries. Player callbacks arrive on the
 * inner Player.EventListener, which mostly packs them into Handler messages. handleMessage then
 * sends each message to a handle method, which updates the cached state (playback state, track
 * groups and selections, playback parameters, seek status) before notifying every registered
 * OnPlaybackListener. Track queries merge the groups of all renderers of one type into one index
 * space, and the custom track types 450, 451 and 452 map to the video, audio and text renderers. A
 * posted runnable emulates rewind by repeated backward seeks; release must be the last call, since
 * it tears down the player and the audio capabilities receiver.
 */
package tv.solvinia.mytvonline.exoplayer.policies;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import tv.solvinia.mytvonline.afr.AmlogicDisplayManager;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exolib.Constant;
import tv.solvinia.mytvonline.exolib.analytics.SolviniaPlayerAnalyticsListener;
import tv.solvinia.mytvonline.exolib.renderer.SolviniaAudioCapabilitiesEditor;
import tv.solvinia.mytvonline.exolib.renderer.SolviniaMediaCodecSelectFactory;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaBandwidthMeter;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaHttpDataSource;
import tv.solvinia.mytvonline.exoplayer.ExoPlayerUtil;
import tv.solvinia.mytvonline.exoplayer.PlaybackControllerException;
import tv.solvinia.mytvonline.exoplayer.model.CodecConfiguration;
import tv.solvinia.mytvonline.exoplayer.model.Source;
import tv.solvinia.mytvonline.exoplayer.model.Track;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleCodecEvaluator;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleLoaderControl;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleTrackNameProvider;
import tv.solvinia.mytvonline.exoplayer.policies.extension.UserAgentManager;
import tv.solvinia.mytvonline.exoplayer.util.MediaSourceBuilder;
import tv.solvinia.mytvonline.real.R;

/**
 * Extends Handler so that player callbacks, capability and codec reports, and the rewind runnable
 * all run on one looper. The implicit super constructor binds it to the looper of the thread that
 * constructs the controller.
 */
class ExoControllerImpl extends Handler implements PlaybackController, PlaybackPreparer {

    /**
     * Three null selections. handleTimelineChanged installs this on a reset, so the next real
     * selection compares unequal in handleTrackSelectionChanged and is treated as a change.
     */
    private static final TrackSelectionArray EMPTY_TRACK_SELECTION_ARRAY = new TrackSelectionArray(null, null, null);
    private static final String TAG = "ExoControllerImpl";
    private final Context context;
    private final String userAgent;
    /**
     * Last reported audio capabilities. The register call in the constructor seeds it, and
     * handleAudioCapabilitiesChanged replaces it and passes the old value to listeners.
     */
    private @Nullable AudioCapabilities audioCapabilities;
    private final SimpleExoPlayer player;
    private final PlayerView playerView;
    private final SubtitleView subtitleView;
    private final DefaultTrackSelector trackSelector;
    private final TrackNameProvider trackNameProvider;
    private final SolviniaBandwidthMeter bandwidthMeter;
    private final FlexibleCodecEvaluator audioCodecEvaluator;
    private final DefaultRenderersFactory renderersFactory;
    /**
     * Registered listeners. Because this is a set, registering the same listener twice returns
     * false and the listener is still called once per event, in no defined order.
     */
    private final Set<OnPlaybackListener> callbacks;
    /**
     * Controller state: the player's own states plus the extra values 5, 6 and 7. start sets 5,
     * release sets 6, and a READY that follows 5 becomes 7. After construction it is written only
     * through handlePlayerStateChanged.
     */
    private final AtomicInteger currentState = new AtomicInteger(Player.STATE_IDLE);

    /**
     * Single rewind runnable, reused across start and stop. Its flags are read by resume, release,
     * setSpeed, getSpeed and isFastActionRunning.
     */
    private final FastRewindAction fastRewindAction = new FastRewindAction();

    /**
     * Seek status: 369 initially and after a processed seek, 370 once seekToTimeBarPosition issues
     * a seek, and 371 on a seek discontinuity. handlePlayingStatusChanged drops events unless the
     * status is 369.
     */
    private int seekStatus = 369;

    @Nullable
    private DebugTextViewHelper debugTextHelper;
    /**
     * Track requested per custom track type, kept so getCurrentTrack can answer when the player
     * has no selection for that type. Text requests are never stored here, but
     * populateRequestedTrackIfNeeded may add unsupported audio or video tracks.
     */
    private final Map<Integer, Track> requestedTracks = new HashMap<>();

    /**
     * Snapshots of the player's track groups, selections and parameters. New callbacks are
     * compared against them to suppress duplicate notifications, and a timeline reset clears them.
     */
    private TrackGroupArray currentTrackGroups;
    private TrackSelectionArray currentTrackSelections;
    private PlaybackParameters currentPlaybackParameters;

    /**
     * Audio track turned off when setSpeed with type 924 leaves speed 1.
     * handlePlaybackParametersChanged reselects it once speed returns to 1, and any explicit audio
     * selection discards it.
     */
    @Nullable
    private Track pendingAudioTrack;

    /**
     * Builds the track selector, renderers factory, bandwidth meter and audio capabilities
     * receiver before the player, because the player builder takes them. The listener fields used
     * here are instance initializers, so they already exist even though they are declared further
     * down.
     */
    protected ExoControllerImpl(Context context,
                                int loadControlPerformance,
                                CodecConfiguration configuration,
                                boolean playWhenReady) {

        this.callbacks = new HashSet<>();
        this.context = context;
        this.userAgent = UserAgentManager.getInstance().getUserAgent().getAgent();
        Clog.r(TAG, "** ExoController " + userAgent + " initialized ** ");

        DefaultTrackSelector.ParametersBuilder builder = new DefaultTrackSelector.ParametersBuilder(context);
        // Tunneling audio session id 0 goes into parameters built before the selector exists; the
        // same parameters are applied to the selector right after it is created.
        DefaultTrackSelector.Parameters trackSelectorParameters = builder.setTunnelingAudioSessionId(0).build();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(context, videoTrackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);
        trackNameProvider = new FlexibleTrackNameProvider(context.getResources());
        // The evaluator gets restrictedListener, which posts message 933, so codec restriction
        // reports reach listeners through handleMessage.
        audioCodecEvaluator = new FlexibleCodecEvaluator(configuration, restrictedListener);
        renderersFactory = buildRenderersFactory(context, audioCodecEvaluator);
        bandwidthMeter = SolviniaBandwidthMeter.getSingletonInstance(context);
        // register() starts listening and returns the current capabilities at once; release
        // unregisters the receiver.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(context, mAudioCapabilitiesReceiver);
        audioCapabilities = audioCapabilitiesReceiver.register();

        SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setBandwidthMeter(bandwidthMeter.createBandwidthMeter(1));

        // 323 keeps the builder's default load control. 326, 325 and 324 pick the responsive,
        // stabled and least configurations. Any other value also leaves the default, because
        // configDefault stays null.
        boolean supportFlexibleLoadControl = loadControlPerformance != 323;
        if (supportFlexibleLoadControl) {

            FlexibleLoaderControl.Configuration configDefault = null;
            switch (loadControlPerformance) {

                case 326:
                    configDefault = new FlexibleLoaderControl.ResponsiveConfiguration();
                    break;
                case 325:
                    configDefault = new FlexibleLoaderControl.StabledConfiguration();
                    break;
                case 324:
                    configDefault = new FlexibleLoaderControl.LeastConfiguration();
                    break;
            }

            if (configDefault != null) {
                LoadControl loadControl = new FlexibleLoaderControl.Builder()
                        .setConfiguration(configDefault)
                        .createFlexibleLoadControl();
                playerBuilder.setLoadControl(loadControl);
            }
        }

        player = playerBuilder.build();
        // Play-when-ready is applied right after build, before any media is prepared, so the first
        // prepare starts playback or not according to the caller's flag.
        player.setPlayWhenReady(playWhenReady);
        player.addListener(mPlayerEventListener);
        SolviniaPlayerAnalyticsListener eventLogger = SolviniaPlayerAnalyticsListener.getMainInstance(trackSelector);
        player.addAnalyticsListener(eventLogger);

        playerView = new PlayerView(context);
        playerView.setPlayer(player);
        // The view's own controls are hidden. The view reaches preparePlayback through the
        // PlaybackPreparer hook registered just below.
        playerView.setUseController(false);
        playerView.setBackgroundColor(context.getColor(android.R.color.black));
        playerView.setPlaybackPreparer(this);
        subtitleView = playerView.getSubtitleView();

        // Snapshots are taken from the built player, so the first callbacks are compared against
        // real values rather than nulls.
        currentState.set(player.getPlaybackState());
        currentTrackGroups = player.getCurrentTrackGroups();
        currentTrackSelections = player.getCurrentTrackSelections();
        currentPlaybackParameters = player.getPlaybackParameters();
    }

    /**
     * Gives the codec selector a server-specific rule only while ConnectionsManager reports a
     * connection. Also wires the evaluator in as the factory's download codec checker and sets the
     * extension mode from getExtensionMode.
     */
    private DefaultRenderersFactory buildRenderersFactory(Context context, FlexibleCodecEvaluator codecEvaluator) {

        SolviniaMediaCodecSelectFactory codecSelectFactory = new SolviniaMediaCodecSelectFactory(false);
        if (ConnectionsManager.getInstance().isServerConnected()) {
            codecSelectFactory.setServerSpecificSelector(ConnectionsManager.getInstance().getConnectedServerUrl());
        }

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        renderersFactory.setDownloadCodecChecker(codecEvaluator);
        renderersFactory.setExtensionRendererMode(getExtensionMode());
        renderersFactory.setMediaCodecSelector(codecSelectFactory.create(context));
        renderersFactory.setAudioCapabilitiesEditor(new SolviniaAudioCapabilitiesEditor());

        return renderersFactory;
    }

    /**
     * Creates a fresh HTTP data source factory carrying this controller's user agent for every
     * source. MediaSourceBuilder then turns the Source into a MediaSource.
     */
    private MediaSource buildMediaSource(Context context, Source source) {

        SolviniaHttpDataSource.Factory httpDataSourceFactory = new SolviniaHttpDataSource.Factory(userAgent, null, null, true);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, httpDataSourceFactory);

        MediaSourceBuilder builder = new MediaSourceBuilder()
                .setDataSourceFactory(dataSourceFactory)
                .setSource(source);

        return builder.build();
    }

    @Override
    public void preparePlayback() {
        // Logs the controller state and asks the player to retry, which re-prepares the last
        // prepared media.
        Clog.r(TAG, "** preparePlayback: " + PlaybackController.parsePlaybackStateToString(currentState.get()));
        player.retry();
    }

    @Override
    public boolean registerListener(OnPlaybackListener listener) {
        return callbacks.add(listener);
    }

    @Override
    public boolean unregisterListener(OnPlaybackListener listener) {
        return callbacks.remove(listener);
    }

    /**
     * Iterates over a copy, so a listener that registers or unregisters during its callback does
     * not disturb the loop over the set.
     */
    private void notifyListeners(Consumer<OnPlaybackListener> consumer) {
        new LinkedList<>(callbacks).forEach(consumer);
    }

    @Override
    public boolean start(long startPositionMs, Source... sources) {

        int size = sources.length;
        MediaSource[] mediaSources = new MediaSource[size];
        int offset = 0;

        for (Source source : sources) {

            MediaSource mediaSource = buildMediaSource(context, source);
            // Only a known, non-zero duration clips the source. For example, 30000 ms becomes a
            // clip from 0 to 30000000 µs.
            if (C.TIME_UNSET != source.getDuration() && 0 != source.getDuration()) {
                mediaSource = new ClippingMediaSource(mediaSource, 0, C.msToUs(source.getDuration()));
            }

            mediaSources[offset++] = mediaSource;
        }

        return start(startPositionMs, size == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources));
    }

    @Override
    public boolean start(long startPositionMs, MediaSource mediaSource) {

        int currState = currentState.get();
        boolean hasChangedState = false;

        switch (currState) {

            case Player.STATE_IDLE:
            case Player.STATE_BUFFERING:
            case Player.STATE_READY:
            case Player.STATE_ENDED:
            case 7:
                hasChangedState = true;
                if (C.TIME_UNSET != startPositionMs) {
                    player.seekTo(startPositionMs);
                }
                // Position and state are reset only for C.TIME_UNSET. Any other start position is
                // seeked first and kept by prepare, so start(42000, src) begins 42000 ms into the
                // current window.
                player.prepare(mediaSource, C.TIME_UNSET == startPositionMs, C.TIME_UNSET == startPositionMs);
                break;
        }

        if (hasChangedState) {
            // Forces state 5 at once, without waiting for the player. handlePlayerStateChanged
            // then ignores the next BUFFERING and turns the next READY into 7, which also triggers
            // onFrameRateLocked.
            handlePlayerStateChanged(player.getPlayWhenReady(), 5);
        }

        Clog.r(TAG, "** start ".concat(PlaybackController.parsePlaybackStateToString(currState)).concat(" MediaSource: " + mediaSource) + " ** ");
        return hasChangedState;
    }

    @Override
    public void release() {

        Clog.r(TAG, "** release " + PlaybackController.parsePlaybackStateToString(currentState.get()) + " **");
        handlePlayerStateChanged(player.getPlayWhenReady(), 6);

        if (fastRewindAction.isRunning) {
            fastRewindAction.stop();
        }

        // stop(true) also resets the player. It runs only while playback is active; the player is
        // released either way.
        if (player.isPlaying()) {
            player.stop(true);
        }

        stopDebug();
        audioCapabilitiesReceiver.unregister();
        player.removeListener(mPlayerEventListener);
        player.release();
        // Drops pending state-change messages, so no queued player state overwrites state 6 after
        // release.
        removeMessages(924);
    }

    @Override
    public int getState() {
        return currentState.get();
    }

    @Override
    public long getValidatedPosition(long expected) {

        if (C.TIME_UNSET == player.getDuration()) {
            Clog.r(TAG, "seek failed cause by window not ready yet");
            return C.TIME_UNSET;
        }

        if (expected < 0) {
            Clog.r(TAG, "parse seek position (" + expected + ") to 0");
            expected = 0;
        } else if (expected > getDuration()) {
            Clog.r(TAG, "parse seek position (" + expected + ") to duration (" + player.getDuration() + ")");
            expected = getDuration();
        }

        return expected;
    }

    @Override
    public long seekTo(long position) {

        // The clamped position is returned whether or not a seek happened; C.TIME_UNSET means no
        // seek was issued.
        long prepared = getValidatedPosition(position);
        if (C.TIME_UNSET != prepared) {
            seekToTimeBarPosition(prepared);
        }
        return prepared;
    }

    /**
     * Converts a position on the whole timeline into a window index plus an offset inside that
     * window, by subtracting window durations in order. An empty timeline keeps the current window
     * and the raw position.
     */
    private void seekToTimeBarPosition(long positionMs) {

        Timeline timeline = player.getCurrentTimeline();
        int windowIndex;

        if (timeline.isEmpty()) {
            windowIndex = player.getCurrentWindowIndex();
        } else {

            int windowCount = timeline.getWindowCount();
            windowIndex = 0;
            // Example with windows of 10000 and 20000 ms: 25000 passes window 0, leaving 15000 in
            // window 1. 40000 leaves 30000 at the last window, which is clamped to that window's
            // 20000 ms end.
            while (true) {
                long windowDurationMs = timeline.getWindow(windowIndex, new Timeline.Window()).getDurationMs();
                if (positionMs < windowDurationMs) {
                    break;
                } else if (windowIndex == windowCount - 1) {
                    // Seeking past the end of the last window should seek to the end of the timeline.
                    positionMs = windowDurationMs;
                    break;
                }
                positionMs -= windowDurationMs;
                windowIndex++;
            }
        }

        player.seekTo(windowIndex, positionMs);
        // Marks a seek as issued. Playing-status changes are then dropped until onSeekProcessed
        // sets the status back to 369.
        setSeekStatus(370);
    }

    private void setSeekStatus(int seeked) {

        // Logs and stores only real transitions, so repeated calls with the same status change
        // nothing.
        if (seeked != seekStatus) {
            Clog.r(TAG, "** SeekStatusChanged prev: " + PlaybackController.parseSeekStatusToString(seekStatus) + " new: " + PlaybackController.parseSeekStatusToString(seeked) + " **");
            seekStatus = seeked;
        }
    }

    @Override
    public long getPosition() {
        return getTimeBarPosition();
    }

    /**
     * Inverse of seekToTimeBarPosition: adds the durations of all windows before the current one
     * to the position inside it. With windows of 10000 and 20000 ms and the player 5000 ms into
     * window 1, the result is 15000. The last window ends the walk even if the current index was
     * not matched.
     */
    private long getTimeBarPosition() {

        long position = 0;
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            position = player.getCurrentPosition();
        } else {

            int windowCount = timeline.getWindowCount();
            int windowIndex = 0;
            while (true) {
                long windowDurationMs = timeline.getWindow(windowIndex, new Timeline.Window()).getDurationMs();
                long windowPositionMs = player.getCurrentPosition();
                if (windowIndex == windowCount - 1 || player.getCurrentWindowIndex() == windowIndex) {
                    position += windowPositionMs;
                    break;
                }
                position += windowDurationMs;
                windowIndex++;
            }
        }

        return position;
    }

    @Override
    public long getDuration() {
        return getDurationInTimeline(player.getCurrentTimeline());
    }

    /**
     * Sums window durations and skips unknown ones. Unknown values before the first known window
     * are replaced by it, so windows [unset, 10000, unset, 5000] give 15000. A null or empty
     * timeline gives C.TIME_UNSET.
     */
    private long getDurationInTimeline(Timeline timeline) {

        long duration = C.TIME_UNSET;
        for (int i = 0; timeline != null && i < timeline.getWindowCount(); i++) {
            long windowDuration = timeline.getWindow(i, new Timeline.Window()).getDurationMs();
            if (duration == C.TIME_UNSET) {
                duration = windowDuration;
            } else if (windowDuration != C.TIME_UNSET) {
                duration += windowDuration;
            }
        }

        return duration;
    }

    @Override
    public void resume() {

        // A running rewind is stopped first, since its next tick would pause the player again.
        if (fastRewindAction.isRunning) {
            fastRewindAction.stop();
        }

        player.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void setAspectRatioMode(int aspectRatioMode) {
        playerView.setResizeMode(aspectRatioMode);
    }

    @Override
    public int getAspectRatioMode() {
        return playerView.getResizeMode();
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    @Override
    public void startDebug(TextView view) {
        // Stops any helper already running before a new one is attached to the given view.
        stopDebug();
        debugTextHelper = new DebugTextViewHelper(player, view);
        debugTextHelper.start();
    }

    @Override
    public void stopDebug() {
        // The reference is kept after stopping, so a second call stops the same helper again.
        if (debugTextHelper != null) {
            debugTextHelper.stop();
        }
    }

    @Override
    public View getPlayerView() {
        return playerView;
    }

    @Override
    public boolean setTrack(Track track) {

        if (track == null) {
            Clog.r(TAG, "setTrack failed. track must not be null");
            return false;
        }

        if (track.getTrackType() != 452) {
            requestedTracks.put(track.getTrackType(), track);
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        int desiredRendererType = parseTrackTypeToRenderersType(track.getTrackType());
        if (!isRenderersTypeSupported(desiredRendererType)) {
            Clog.r(TAG, "set" + PlaybackController.parseRendererTypeToString(desiredRendererType) + "Track failed. this rendererType does not supported");
            return false;
        }

        if (!isTrackSupported(track)) {
            Clog.r(TAG, "set" + PlaybackController.parseRendererTypeToString(desiredRendererType) + " Track failed. this track does not supported");
            return false;
        }

        if (mappedTrackInfo == null) {
            Clog.r(TAG, "set" + PlaybackController.parseRendererTypeToString(desiredRendererType) + "Track failed.track initialize not yet");
            return false;
        }

        // An explicit audio choice supersedes the track parked by setSpeed, so that track is not
        // reapplied when speed returns to 1.
        if (desiredRendererType == C.TRACK_TYPE_AUDIO && pendingAudioTrack != null) {
            Clog.r(TAG, "pending audioTrack clear");
            pendingAudioTrack = null;
        }

        DefaultTrackSelector.ParametersBuilder builder = trackSelector.getParameters().buildUpon();

        // Every renderer of the type is rewritten in one parameters builder, which is applied once
        // at the end.
        for (int rendererIndex : findRendererIndexesByType(desiredRendererType)) {

            Pair<Integer, Integer> groupAndIndex = findGroupIndexByTrack(track);
            boolean disabled = false;

            // A renderer is disabled when the track is off or when the track belongs to another
            // renderer of the same type; only the track's own renderer stays enabled.
            if (track.isTrackOff() || track.getRendererIndex() != rendererIndex) {
                disabled = true;
            }

            builder.clearSelectionOverrides(rendererIndex);
            builder.setRendererDisabled(rendererIndex, disabled);
            // A disabled renderer, or a format id not found in the track's renderer, stores a null
            // override for that renderer's groups.
            builder.setSelectionOverride(rendererIndex,
                    mappedTrackInfo.getTrackGroups(rendererIndex),
                    disabled || null == groupAndIndex ? null
                            : new DefaultTrackSelector.SelectionOverride(groupAndIndex.first, groupAndIndex.second));
        }


        trackSelector.setParameters(builder);
        return true;
    }

    @Override
    public boolean restoreSource(Source source, int... changed) {
        // Restarts the given source at the current timeline position through start, so it follows
        // start's state rules and returns false in states 5 and 6.
        return start(getPosition(), source);
    }

    @Override
    public boolean setTrackEnabled(int trackType, boolean enabled) {

        int rendererType = parseTrackTypeToRenderersType(trackType);
        if (!isRenderersTypeSupported(rendererType)) {
            Clog.r(TAG, "enable" + PlaybackController.parseRendererTypeToString(rendererType) + "Track failed. this rendererType does not supported");
            return false;
        }

        int rendererIndex = findRendererIndexByType(rendererType);
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.getParameters().buildUpon();
        builder.clearSelectionOverrides(rendererIndex);
        builder.setRendererDisabled(rendererIndex, !enabled);
        trackSelector.setParameters(builder);
        return true;
    }

    @Override
    public long getBitrate() {
        // Integer division by 1024, so a reading of 2048000 yields 2000 and any remainder is
        // dropped.
        return bandwidthMeter.getCurrentBitrate() / 1024;
    }

    /**
     * Queries the device display manager for decoder status. Any exception is printed and yields
     * null, which getFrameRate turns into a frame rate of 0.
     */
    public AmlogicDisplayManager.VideoDecoderStatus getDeviceDecoderStatus() {

        AmlogicDisplayManager manager = new AmlogicDisplayManager();
        AmlogicDisplayManager.VideoDecoderStatus status = null;
        try {
            status = manager.getVideoDecoderStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    @Override
    public void setSpeed(int type, float speed) {
        PlaybackParameters parameters = player.getPlaybackParameters();

        switch (type) {
            case 924:
                if (fastRewindAction.isRunning) {
                    fastRewindAction.stop(true);
                }
                if (speed != 1f && pendingAudioTrack == null) {
                    Clog.r(TAG, "audio track disabled cause by dolby passthrough.");
                    pendingAudioTrack = ExoPlayerUtil.offAudioTrack(trackSelector, currentTrackSelections);
                }
                break;
            case 925:
                fastRewindAction.start(speed);
                speed = 1f;
                break;
        }

        player.setPlaybackParameters(new PlaybackParameters(speed, parameters.pitch, parameters.skipSilence));
    }

    @Override
    public float getSpeed() {
        // Returns the cached speed. It changes only when the player's parameter message is
        // handled, so right after setSpeed it can still show the old value.
        return getSpeed(924);
    }

    @Override
    public float getSpeed(int type) {

        float speed = 1f;
        switch (type) {
            case 924:
                speed = currentPlaybackParameters.speed;
                break;
            case 925:
                // Stays 1 unless a rewind is running, because stop resets it.
                speed = fastRewindAction.speed;
                break;
        }

        return speed;
    }

    @Override
    public boolean isFastActionRunning() {
        // True while rewinding, or whenever the cached normal speed is anything other than 1.
        return fastRewindAction.isRunning || getSpeed() != 1f;
    }

    @Nullable
    @Override
    public String getMessageName(Message msg) {
        // Gives the message codes readable names for the Handler's message tracing; the event
        // listener and handleMessage use the same codes.
        switch (msg.what) {
            case 924:
                return "MSG_PLAYER_STATE_CHANGED";
            case 925:
                return "MSG_PLAYING_STATUS_CHANGED";
            case 926:
                return "MSG_PLAY_ERROR_OCCURRED";
            case 927:
                return "MSG_PLAYBACK_PARAMETERS_CHANGED";
            case 928:
                return "MSG_SEEK_PROCESSED";
            case 929:
                return "MSG_TIMELINE_CHANGED";
            case 930:
                return "MSG_TRACKS_CHANGED";
            case 931:
                return "MSG_TRACK_SELECTION_CHANGED";
            case 932:
                return "MSG_POSITION_DISCONTINUITY_CHANGED";
            case 933:
                return "MSG_CODEC_RESTRICTED";
            case 934:
                return "MSG_AUDIO_CAPABILITIES_CHANGED";
        }

        return super.getMessageName(msg);
    }

    @Override
    public void handleMessage(Message msg) {

        // Each case checks the payload type before casting, so a message with a missing or wrong
        // object is dropped silently. Codes 928 and 932 carry no object.
        switch (msg.what) {

            case 924:
                if (msg.obj instanceof Boolean) {
                    handlePlayerStateChanged((boolean) msg.obj, msg.arg1);
                }
                break;
            case 925:
                if (msg.obj instanceof Boolean) {
                    handlePlayingStatusChanged((boolean) msg.obj);
                }
                break;
            case 926:
                if (msg.obj instanceof ExoPlaybackException) {
                    handlePlayErrorOccurred((ExoPlaybackException) msg.obj);
                }
                break;
            case 927:
                if (msg.obj instanceof PlaybackParameters) {
                    handlePlaybackParametersChanged((PlaybackParameters) msg.obj);
                }
                break;
            case 928:
                handleSeekProcessed();
                break;
            case 929:
                if (msg.obj instanceof Timeline) {
                    handleTimelineChanged((Timeline) msg.obj, msg.arg1);
                }
                break;
            case 930:
                if (msg.obj instanceof TrackGroupArray) {
                    handleTrackGroupChanged((TrackGroupArray) msg.obj);
                }
                break;
            case 931:
                if (msg.obj instanceof TrackSelectionArray) {
                    handleTrackSelectionChanged((TrackSelectionArray) msg.obj);
                }
                break;
            case 932:
                handlePositionDiscontinuityChanged(msg.arg1);
                break;
            case 933:
                if (msg.obj instanceof String) {
                    handleAudioCodecRestricted((String) msg.obj);
                }
                break;
            case 934:
                if (msg.obj instanceof AudioCapabilities) {
                    handleAudioCapabilitiesChanged((AudioCapabilities) msg.obj);
                }
                break;
        }
    }

    /**
     * Applies a state transition and tells listeners the old and new values. Repeats are ignored.
     * After a start (state 5), the player's BUFFERING is swallowed and its READY becomes 7, so
     * listeners see 5 followed by 7 rather than the raw states.
     */
    private void handlePlayerStateChanged(boolean playWhenReady, int state) {

        int prevState = currentState.get();
        if (prevState == state) {
            return;
        }

        if (prevState == 5 && state == Player.STATE_BUFFERING) {
            return;
        }

        if (prevState == 5 && state == Player.STATE_READY) {
            state = 7;
        }

        Clog.r(TAG, "** handlePlayerStateChanged playWhenReady: " + playWhenReady +
                " prev: " + PlaybackController.parsePlaybackStateToString(prevState) + " new: " + PlaybackController.parsePlaybackStateToString(state) + " **");
        int prev = currentState.getAndSet(state);
        // The lambda reads currentState at call time, so if one listener changes state (for
        // example by calling start), later listeners see the newer value.
        notifyListeners(listener -> listener.onPlayerStateChanged(prev, currentState.get()));
        if (7 == state) {
            // Entering 7 also reports the current frame rate, read from the decoder and renderer
            // at that moment.
            notifyListeners(listener -> listener.onFrameRateLocked(getFrameRate()));
        }
    }

    /**
     * Maps the player exception to a reason code. A renderer failure caused by an audio sink write
     * error with AudioTrack.ERROR_DEAD_OBJECT gives 1929; other renderer failures and unlisted
     * types give 1924; source failures give 1927. Listeners receive a PlaybackControllerException
     * built with controller type 926.
     */
    private void handlePlayErrorOccurred(ExoPlaybackException exception) {

        Clog.r(TAG, "** handlePlayErrorOccurred: " + exception.toString() + " **");

        int errorReason;
        switch (exception.type) {
            case ExoPlaybackException.TYPE_RENDERER:
                final ExoPlaybackException err = exception;
                if (err.getRendererException() instanceof AudioSink.WriteException
                        && AudioTrack.ERROR_DEAD_OBJECT == ((AudioSink.WriteException) err.getRendererException()).errorCode) {
                    errorReason = 1929;
                } else {
                    errorReason = 1924;
                }
                break;
            case ExoPlaybackException.TYPE_SOURCE:
                errorReason = 1927;
                break;
            default:
                errorReason = 1924;
                break;
        }

        // Any exception whose text mentions PlaylistStuckException is reported as 1928, whatever
        // reason its type produced above.
        if (exception.toString().contains("PlaylistStuckException")) {
            errorReason = 1928;
        }

        PlaybackControllerException playException = new PlaybackControllerException.Builder()
                .setControllerType(926)
                .serErrorReason(errorReason)
                .build();

        notifyListeners(listener -> listener.onErrorOccurred(playException));
    }

    /**
     * Runs after the 100 ms debounce in onIsPlayingChanged. Events that arrive while a seek is in
     * flight are discarded rather than delayed, so listeners see no playing changes during a seek.
     */
    private void handlePlayingStatusChanged(boolean playing) {

        Clog.r(TAG, "** handlePlayingStatusChanged: " + playing + " **");
        if (369 != seekStatus) {
            Clog.r(TAG, "ignore playing status changed cause by seek processing");
            return;
        }

        notifyListeners(listener -> listener.onPlayingStatusChanged(playing));
    }

    private void handlePlaybackParametersChanged(PlaybackParameters parameters) {

        Clog.r(TAG, "** handlePlaybackParametersChanged speed: " + parameters.speed + " pitch: " + parameters.pitch + " skipSilence: " + parameters.skipSilence);

        float speed = parameters.speed;
        // Changes that keep the speed, such as pitch-only updates, are ignored.
        if (currentPlaybackParameters.speed == speed) {
            return;
        }

        // On the return to 1, the parked audio track is reselected before listeners hear of the
        // change.
        if (speed == 1f && pendingAudioTrack != null) {
            Clog.r(TAG, "restore audio track: " + pendingAudioTrack);
            ExoPlayerUtil.setTrack(trackSelector, pendingAudioTrack);
            pendingAudioTrack = null;
        }

        float previous = currentPlaybackParameters.speed;
        // The cache is replaced before notifying, so getSpeed already returns the new value inside
        // the callback.
        currentPlaybackParameters = parameters;
        notifyListeners(listener -> listener.onPlaybackSpeedChanged(previous, parameters.speed));
    }

    /**
     * A reset clears the cached tracks and parameters, so the next callbacks count as changes.
     * Prepared and dynamic timelines report their summed duration only when at least one window
     * has a known length.
     */
    private void handleTimelineChanged(Timeline timeline, int reason) {

        long totalDuration = getDurationInTimeline(timeline);
        Clog.r(TAG, "** handleTimelineChanged reason: " + PlaybackController.parseTimelineChangeReasonToString(reason) +
                " playbackState: " + PlaybackController.parsePlaybackStateToString(getState()) + " totalDuration: " + totalDuration + "ms");

        switch (reason) {
            case Player.TIMELINE_CHANGE_REASON_RESET:
                Clog.r(TAG, "reset trackParameters cause by playback reset");
                currentTrackGroups = TrackGroupArray.EMPTY;
                currentTrackSelections = EMPTY_TRACK_SELECTION_ARRAY;
                currentPlaybackParameters = PlaybackParameters.DEFAULT;
                break;
            case Player.TIMELINE_CHANGE_REASON_DYNAMIC:
            case Player.TIMELINE_CHANGE_REASON_PREPARED:
                if (totalDuration != C.TIME_UNSET) {
                    notifyListeners(listener -> listener.onDurationUpdated(totalDuration));
                }
                break;
        }
    }

    private void handleTrackGroupChanged(TrackGroupArray trackGroups) {

        // Copies the groups into a new array and compares later callbacks against it, so the
        // evaluator and listeners hear of a given track set once. Listeners receive the player's
        // array, not the copy.
        boolean hasChanged = currentTrackGroups == null || !currentTrackGroups.equals(trackGroups);
        if (hasChanged) {

            TrackGroup[] array = new TrackGroup[trackGroups.length];
            for (int index = 0; index < trackGroups.length; ++index) {
                array[index] = trackGroups.get(index);
            }

            currentTrackGroups = new TrackGroupArray(array);
            audioCodecEvaluator.onTrackGroupChanged(currentTrackGroups);
            notifyListeners(listener -> listener.onTrackGroupsChanged(trackGroups));
        }
    }

    private void handleTrackSelectionChanged(TrackSelectionArray trackSelections) {

        // Keeps a copy of the selections, fills requestedTracks for types left without a
        // selection, and passes the copy to listeners.
        boolean hasChanged = currentTrackSelections == null || !currentTrackSelections.equals(trackSelections);
        if (hasChanged) {

            currentTrackSelections = new TrackSelectionArray(trackSelections.getAll());
            populateRequestedTrackIfNeeded(currentTrackSelections);
            notifyListeners(listener -> listener.onTrackSelectionsChanged(currentTrackSelections));
        }
    }

    // Remembers the first unsupported track of a type that has no selection.
    private void populateRequestedTrackIfNeeded(TrackSelectionArray trackSelections) {

        // Audio and video are handled alike under the custom types 451 and 450. A stored track
        // overwrites any earlier request of that type. Nothing is stored when getTracks returns
        // null or when every track of the type is supported.
        if (!hasAudio(trackSelections)) {
            List<Track> audioTracks = getTracks(451);
            if (audioTracks != null) {
                for (Track audio : audioTracks) {

                    if (isTrackSupported(audio)) {
                        continue;
                    }

                    Clog.r(TAG, "populateRequestedTrackIfNeeded Audio: " + audio);
                    requestedTracks.put(451, audio);
                    break;
                }
            }
        }

        if (!hasVideo(trackSelections)) {
            List<Track> videoTracks = getTracks(450);
            if (videoTracks != null) {
                for (Track video : videoTracks) {

                    if (isTrackSupported(video)) {
                        continue;
                    }

                    Clog.r(TAG, "populateRequestedTrackIfNeeded Video: " + video);
                    requestedTracks.put(450, video);
                    break;
                }
            }
        }
    }

    private boolean hasVideo(TrackSelectionArray trackSelect) {
        // True when any video renderer with groups has a non-null entry in the given array. With
        // no mapped renderers or a null array, the result is false.
        for (int index : findRendererIndexesByType(C.TRACK_TYPE_VIDEO)) {
            if (trackSelect != null && trackSelect.get(index) != null) {
                return true;
            }
        }

        return false;
    }

    private boolean hasAudio(TrackSelectionArray trackSelect) {
        // Same test as hasVideo, over the audio renderers.
        for (int index : findRendererIndexesByType(C.TRACK_TYPE_AUDIO)) {
            if (trackSelect != null && trackSelect.get(index) != null) {
                return true;
            }
        }

        return false;
    }

    private void handlePositionDiscontinuityChanged(int reason) {

        Clog.r(TAG, "handlePositionDiscontinuityChanged reason: " + PlaybackController.parseDiscontinuityReasonToString(reason) + "(" + reason + ")");
        // Only seek discontinuities count. They move the status to 371, and onSeekProcessed later
        // brings it back to 369.
        if (Player.DISCONTINUITY_REASON_SEEK == reason) {
            setSeekStatus(371);
        }
    }

    private void handleAudioCodecRestricted(String mimeType) {
        // Receives the text the evaluator reported through restrictedListener; handleMessage
        // forwards it only when it is a String.
        notifyListeners(listener -> listener.onAudioTrackRestricted(mimeType));
    }

    private void handleSeekProcessed() {

        Clog.r(TAG, "handleSeekProcessed");
        // Closes the seek window opened by seekToTimeBarPosition, letting playing-status changes
        // through again.
        setSeekStatus(369);
    }

    /**
     * Listeners receive both the replaced and the new capabilities; the replaced value comes from
     * a field annotated as nullable.
     */
    private void handleAudioCapabilitiesChanged(AudioCapabilities virtualCaps) {

        // The previous capabilities are read and replaced once, before any listener is notified.
        AudioCapabilities prev = audioCapabilities;
        audioCapabilities = virtualCaps;
        notifyListeners(listener -> listener.onAudioCapabilitiesChanged(prev, virtualCaps));
    }

    /**
     * Looks for the track's format id in every renderer of its type and judges only the first
     * match. Without mapped tracks the result is false. An off track counts as supported once
     * tracks are mapped, and an id found nowhere gives false.
     */
    private boolean isTrackSupported(Track track) {

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return false;
        }

        if (track.isTrackOff()) {
            return true;
        }

        int rendererType = parseTrackTypeToRenderersType(track.getTrackType());

        for (int rendererIndex : findRendererIndexesByType(rendererType)) {

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);

            for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {

                TrackGroup trackGroup = trackGroupArray.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; ++trackIndex) {

                    if (Objects.equals(trackGroup.getFormat(trackIndex).id, track.getFormatId())) {
                        return isFormatSupported(mappedTrackInfo, rendererIndex, groupIndex, trackIndex);
                    }
                }
            }
        }

        return false;
    }

    private static boolean isFormatSupported(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex, int groupIndex, int trackIndex) {
        // Formats the renderer handles count as supported, and so do formats exceeding its
        // declared capabilities, so those tracks are still offered and selectable.
        int support = mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex);
        return support == RendererCapabilities.FORMAT_HANDLED || support == RendererCapabilities.FORMAT_EXCEEDS_CAPABILITIES;
    }

    /**
     * Decodes a position in the merged group list from getTrackGroups back to a renderer and its
     * local group. With renderers holding 2 and 3 groups, position 3 skips the first (3 - 2 = 1)
     * and checks group 1 of the second. Positions past the end give false.
     */
    private boolean isMergedTrackSupported(int rendererType, int groupPosition, int trackIndex) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        for (int rendererIndex : findRendererIndexesByType(rendererType)) {
            int length = mappedTrackInfo.getTrackGroups(rendererIndex).length;
            if (groupPosition < length) {
                return isFormatSupported(mappedTrackInfo, rendererIndex, groupPosition, trackIndex);
            }
            groupPosition -= length;
        }
        return false;
    }

    /**
     * Returns the first renderer of the type that has any track groups, or -1 when none does or
     * tracks are not mapped.
     */
    private int findRendererIndexByType(int rendererType) {

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            for (int index = 0; index < mappedTrackInfo.getRendererCount(); index++) {

                if (rendererType == mappedTrackInfo.getRendererType(index)) {
                    if (mappedTrackInfo.getTrackGroups(index).length > 0) {
                        return index;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Collects, in renderer order, every renderer of the type with at least one group. The array
     * is empty before tracks are mapped, so callers' loops then do nothing.
     */
    private int[] findRendererIndexesByType(int rendererType) {

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        int[] rendererIndexes = new int[0];

        if (mappedTrackInfo != null) {
            for (int index = 0; index < mappedTrackInfo.getRendererCount(); index++) {

                if (rendererType == mappedTrackInfo.getRendererType(index)) {

                    if (!mappedTrackInfo.getTrackGroups(index).isEmpty()) {
                        rendererIndexes = Arrays.copyOf(rendererIndexes, rendererIndexes.length + 1);
                        rendererIndexes[rendererIndexes.length - 1] = index;
                    }
                }
            }
        }

        return rendererIndexes;
    }

    @Override
    public TrackGroupArray getTrackGroups(int rendererType) {

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Clog.r(TAG, "getTrackGroup failed. track initialize not yet");
            return null;
        }

        if (!isRenderersTypeSupported(rendererType)) {
            Clog.r(TAG, "getTrackGroup failed. this rendererType does not supported: " + PlaybackController.parseRendererTypeToString(rendererType));
            return null;
        }

        List<TrackGroup> trackGroups = new ArrayList<>();
        for (int rendererIndex : findRendererIndexesByType(rendererType)) {

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int index = 0; index < trackGroupArray.length; index++) {
                trackGroups.add(trackGroupArray.get(index));
            }
        }

        return new TrackGroupArray(trackGroups.toArray(new TrackGroup[0]));
    }

    @Override
    public TrackSelection getCurrentTrackSelection(int rendererType) {

        TrackSelectionArray currentTrackSelections = player.getCurrentTrackSelections();
        TrackSelection trackSelection = null;

        if (!isRenderersTypeSupported(rendererType)) {
            Clog.r(TAG, "getTrackSelection failed. this selection rendererType does not supported: " + PlaybackController.parseRendererTypeToString(rendererType));
            return null;
        }

        int rendererIndex = findRendererIndexByType(rendererType);
        if (-1 != rendererIndex) {
            trackSelection = currentTrackSelections.get(rendererIndex);
        }

        return trackSelection;
    }

    @Override
    public String getTrackName(Format format) {
        return trackNameProvider.getTrackName(format);
    }

    @Override
    public boolean setTrack(int rendererType, @Nullable DefaultTrackSelector.SelectionOverride selectionOverride) {

        if (!isRenderersTypeSupported(rendererType)) {
            Clog.r(TAG, "setTrack failed. this rendererType does not supported: " + PlaybackController.parseRendererTypeToString(rendererType));
            return false;
        }

        if (rendererType == C.TRACK_TYPE_AUDIO && pendingAudioTrack != null) {
            Clog.r(TAG, "pending audioTrack clear");
            pendingAudioTrack = null;
        }

        int rendererIndex = findRendererIndexByType(rendererType);
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        DefaultTrackSelector.SelectionOverride override = selectionOverride;
        int groupIndex = selectionOverride != null ? selectionOverride.groupIndex : -1;
        for (int index : findRendererIndexesByType(rendererType)) {
            int length = mappedTrackInfo.getTrackGroups(index).length;
            if (groupIndex >= 0 && groupIndex < length) {
                rendererIndex = index;
                override = new DefaultTrackSelector.SelectionOverride(groupIndex, selectionOverride.tracks);
                break;
            }
            groupIndex -= length;
        }
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.getParameters().buildUpon();
        builder.clearSelectionOverrides(rendererIndex);
        // A renderer ends up enabled exactly when an override is being set for it.
        builder.setRendererDisabled(rendererIndex, override == null);
        // The merged group index is mapped to the renderer holding that group, and the override is
        // keyed to that renderer's groups.
        builder.setSelectionOverride(rendererIndex,
                -1 != rendererIndex ? mappedTrackInfo.getTrackGroups(rendererIndex) : getTrackGroups(rendererType),
                override);
        trackSelector.setParameters(builder);
        return true;
    }

    @Nullable
    @Override
    public Format findFormatByDisplayName(int rendererType, @Nullable String displayName) {

        if (!isRenderersTypeSupported(rendererType)) {
            Clog.r(TAG, "findFormatByDisplayName failed. this renderer does not supported: " + PlaybackController.parseRendererTypeToString(rendererType) + "/" + rendererType);
            return null;
        }

        if (TextUtils.isEmpty(displayName)) {
            Clog.r(TAG, "findFormatByDisplayName failed. displayName must not be empty " + displayName);
            return null;
        }

        TrackGroupArray trackGroupArray = getTrackGroups(rendererType);
        for (int groupPosition = 0; null != trackGroupArray && groupPosition < trackGroupArray.length; groupPosition++) {

            TrackGroup group = trackGroupArray.get(groupPosition);
            for (int trackPosition = 0; trackPosition < group.length; trackPosition++) {
                final Format format = group.getFormat(trackPosition);

                if (!isMergedTrackSupported(rendererType, groupPosition, trackPosition)) {
                    continue;
                }

                if (TextUtils.isEmpty(format.language)) {
                    continue;
                }

                final String language = !TextUtils.isEmpty(format.language) ? format.language : "";
                if (new Locale(language).getDisplayLanguage().equals(displayName)) {
                    return format;
                }
            }
        }

        return null;
    }

    /**
     * Searches only the renderer recorded in the track. Returns the local group and track index of
     * the first format whose id equals the track's, or null.
     */
    private Pair<Integer, Integer> findGroupIndexByTrack(Track track) {

        int desiredRendererType = parseTrackTypeToRenderersType(track.getTrackType());
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Clog.r(TAG, "findGroupIndexByTrack failed. track initialize not yet");
            return null;
        }

        if (!isRenderersTypeSupported(desiredRendererType)) {
            Clog.r(TAG, "findGroupIndexByTrack failed. this rendererType does not supported: " + PlaybackController.parseRendererTypeToString(desiredRendererType));
            return null;
        }

        for (int rendererIndex : findRendererIndexesByType(desiredRendererType)) {

            if (rendererIndex != track.getRendererIndex()) {
                continue;
            }

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; null != trackGroupArray && !trackGroupArray.isEmpty() && groupIndex < trackGroupArray.length; groupIndex++) {

                TrackGroup trackGroup = trackGroupArray.get(groupIndex);
                for (int trackIndex = 0; null != trackGroup && trackIndex < trackGroup.length; trackIndex++) {

                    if (Objects.equals(trackGroup.getFormat(trackIndex).id, track.getFormatId())) {
                        return Pair.create(groupIndex, trackIndex);
                    }
                }
            }
        }

        return null;
    }

    @Override
    public boolean isTrackReady() {
        // Track queries return null or fail until the selector has mapped tracks, which is what
        // this reports.
        return trackSelector.getCurrentMappedTrackInfo() != null;
    }

    @Nullable
    @Override
    public List<Track> getTracks(int trackType) {

        final int rendererType = parseTrackTypeToRenderersType(trackType);
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Clog.r(TAG, "getTracks failed. track initialize not yet");
            return null;
        }

        if (!isRenderersTypeSupported(rendererType)) {
            Clog.r(TAG, "getTracks failed. this rendererType does not supported: " + PlaybackController.parseRendererTypeToString(rendererType));
            return null;
        }

        int[] rendererIndexes = findRendererIndexesByType(rendererType);
        List<Track> tracks = new ArrayList<>();

        for (int rendererIndex : rendererIndexes) {

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {

                TrackGroup group = trackGroupArray.get(groupIndex);
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    tracks.add(buildTrackByFormat(rendererIndex, trackType, group.getFormat(trackIndex)));
                }
            }
        }

        return tracks;
    }

    @Override
    public Track getCurrentTrack(int trackType) {

        int rendererType = parseTrackTypeToRenderersType(trackType);
        TrackSelectionArray currentTrackSelections = player.getCurrentTrackSelections();
        TrackSelection trackSelection = null;

        if (!isRenderersTypeSupported(rendererType)) {
            Clog.r(TAG, "getCurrentTrack failed. this selection rendererType does not supported: " + PlaybackController.parseRendererTypeToString(rendererType));
            return null;
        }

        Track currentTrack = null;
        int rendererIndex = findRendererIndexByType(rendererType);
        if (-1 != rendererIndex) {
            trackSelection = currentTrackSelections.get(rendererIndex);
        }

        if (trackSelection != null) {
            currentTrack = buildTrackByFormat(rendererIndex, trackType, trackSelection.getSelectedFormat());
        } else {
            currentTrack = requestedTracks.get(trackType);
        }


        return currentTrack;
    }

    @Override
    public String getTrackName(Track track) {

        // A null track and an empty name both show the unknown string resource.
        String trackName;
        if (null == track) {
            trackName = context.getResources().getString(R.string.unknown);
        } else if (TextUtils.isEmpty(track.getName())) {
            trackName = context.getResources().getString(R.string.unknown);
        } else {
            trackName = track.getName();
        }

        return trackName;
    }

    @Nullable
    @Override
    public Track findTrackByIso639(int trackType, @NonNull String iso639) {

        int desiredRendererType = parseTrackTypeToRenderersType(trackType);
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Clog.r(TAG, "getTrackGroup failed. track initialize not yet");
            return null;
        }

        if (!isRenderersTypeSupported(desiredRendererType)) {
            Clog.r(TAG, "findTrackByIso639 failed. this renderer does not supported: " + PlaybackController.parseRendererTypeToString(desiredRendererType) + "/" + desiredRendererType);
            return null;
        }

        if (TextUtils.isEmpty(iso639)) {
            Clog.r(TAG, "findTrackByIso639 failed. iso639 must not be empty" + iso639);
            return null;
        }

        Format matchedFormat = null;
        int matchedRendererIndex = -1;
        for (int rendererIndex : findRendererIndexesByType(desiredRendererType)) {

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; null != trackGroupArray && groupIndex < trackGroupArray.length; groupIndex++) {

                TrackGroup trackGroup = trackGroupArray.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    final Format format = trackGroup.getFormat(trackIndex);

                    if (TextUtils.isEmpty(format.language)) {
                        continue;
                    }

                    if (iso639.equals(format.language)) {
                        matchedFormat = format;
                        matchedRendererIndex = rendererIndex;
                        break;
                    }
                }

                if (matchedFormat != null) {
                    break;
                }
            }

            if (matchedFormat != null) {
                break;
            }
        }

        Track matchedTrack = null;
        if (matchedFormat != null) {

            matchedTrack = buildTrackByFormat(matchedRendererIndex, trackType, matchedFormat);
        }

        return matchedTrack;
    }

    @Nullable
    @Override
    public Track findTrackByDisplayName(int trackType, @NonNull String displayName) {

        int desiredRendererType = parseTrackTypeToRenderersType(trackType);
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Clog.r(TAG, "getTrackGroup failed. track initialize not yet");
            return null;
        }

        if (!isRenderersTypeSupported(desiredRendererType)) {
            Clog.r(TAG, "findTrackByDisplayName failed. this renderer does not supported: " + PlaybackController.parseRendererTypeToString(desiredRendererType) + "/" + desiredRendererType);
            return null;
        }

        if (TextUtils.isEmpty(displayName)) {
            Clog.r(TAG, "findTrackByDisplayName failed. displayName must not be empty " + displayName);
            return null;
        }

        Format matchedFormat = null;
        int matchedRendererIndex = -1;
        for (int rendererIndex : findRendererIndexesByType(desiredRendererType)) {

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; null != trackGroupArray && groupIndex < trackGroupArray.length; groupIndex++) {

                TrackGroup trackGroup = trackGroupArray.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    final Format format = trackGroup.getFormat(trackIndex);

                    if (!isFormatSupported(mappedTrackInfo, rendererIndex, groupIndex, trackIndex)) {
                        continue;
                    }

                    if (TextUtils.isEmpty(format.language)) {
                        continue;
                    }

                    final String language = !TextUtils.isEmpty(format.language) ? format.language : "";
                    if (new Locale(language).getDisplayLanguage(Locale.US).equalsIgnoreCase(displayName)) {
                        matchedFormat = format;
                        matchedRendererIndex = rendererIndex;
                        break;
                    }
                }

                if (matchedFormat != null) {
                    break;
                }
            }

            if (matchedFormat != null) {
                break;
            }
        }

        Track matchedTrack = null;
        if (matchedFormat != null) {

            matchedTrack = buildTrackByFormat(matchedRendererIndex, trackType, matchedFormat);
        }

        return matchedTrack;
    }

    @Nullable
    @Override
    public Track findTrackById(int trackType, @NonNull String id) {

        int desiredRendererType = parseTrackTypeToRenderersType(trackType);
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Clog.r(TAG, "getTrackGroup failed. track initialize not yet");
            return null;
        }

        if (!isRenderersTypeSupported(desiredRendererType)) {
            Clog.r(TAG, "findTrackById failed. this renderer does not supported: " + PlaybackController.parseRendererTypeToString(desiredRendererType) + "/" + desiredRendererType);
            return null;
        }

        if (TextUtils.isEmpty(id)) {
            Clog.r(TAG, "findTrackById failed. id must not be empty" + id);
            return null;
        }

        Format matchedFormat = null;
        int matchedRendererIndex = -1;
        for (int rendererIndex : findRendererIndexesByType(desiredRendererType)) {

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; null != trackGroupArray && groupIndex < trackGroupArray.length; groupIndex++) {

                TrackGroup trackGroup = trackGroupArray.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    final Format format = trackGroup.getFormat(trackIndex);

                    if (TextUtils.isEmpty(format.id)) {
                        continue;
                    }

                    if (id.equals(format.id)) {
                        matchedFormat = format;
                        matchedRendererIndex = rendererIndex;
                        break;
                    }
                }

                if (matchedFormat != null) {
                    break;
                }
            }

            if (matchedFormat != null) {
                break;
            }
        }

        Track matchedTrack = null;
        if (matchedFormat != null) {

            matchedTrack = buildTrackByFormat(matchedRendererIndex, trackType, matchedFormat);
        }

        return matchedTrack;
    }

    @Nullable
    @Override
    public Track getClosedCaption() {

        int desiredRendererType = parseTrackTypeToRenderersType(452);
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Clog.r(TAG, "getTrackGroup failed. track initialize not yet");
            return null;
        }

        if (!isRenderersTypeSupported(desiredRendererType)) {
            Clog.r(TAG, "getTrackGroup failed. this rendererType does not supported: " + PlaybackController.parseRendererTypeToString(desiredRendererType));
            return null;
        }

        Format matchedFormat = null;
        int matchedRendererIndex = -1;
        for (int rendererIndex : findRendererIndexesByType(desiredRendererType)) {

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {

                TrackGroup group = trackGroupArray.get(groupIndex);
                for (int trackIndex = 0; null != group && trackIndex < group.length; trackIndex++) {

                    Format format = group.getFormat(trackIndex);

                    final boolean closed = FlexibleTrackNameProvider.isClosedCaption(format);
                    if (closed) {
                        matchedFormat = format;
                        matchedRendererIndex = rendererIndex;
                        break;
                    }
                }

                if (matchedFormat != null) {
                    break;
                }
            }

            if (matchedFormat != null) {
                break;
            }
        }

        Track matchedTrack = null;
        if (matchedFormat != null) {

            matchedTrack = buildTrackByFormat(matchedRendererIndex, 452, matchedFormat);
        }

        return matchedTrack;
    }

    /**
     * Copies MIME type, id and language from the format, takes the display name from the track
     * name provider, and stamps usage 1925. The stored renderer index lets setTrack and
     * findGroupIndexByTrack locate the track again.
     */
    private Track buildTrackByFormat(int rendererIndex, int trackType, @NonNull Format format) {

        return new Track.Builder()
                .setRendererIndex(rendererIndex)
                .setTrackType(trackType)
                .setUsage(1925)
                .setMimeType(format.sampleMimeType)
                .setName(trackNameProvider.getTrackName(format))
                .setFormatId(format.id)
                .setIso639(format.language)
                .build();
    }

    @Override
    public double getFrameRate() {

        AmlogicDisplayManager.VideoDecoderStatus decoderStatus = getDeviceDecoderStatus();
        int deviceFrameRate = decoderStatus != null ? (int) decoderStatus.frameRate : 0;

        DecoderCounters videoCounters = player.getVideoDecoderCounters();
        int rendererFrameRate = videoCounters != null ? (int) videoCounters.renderFrameRate : 0;

        int frameRate = Math.max(deviceFrameRate, rendererFrameRate);
        return PlaybackController.parseFrameRateToStandard(frameRate);
    }

    @Override
    public Pair<Integer, Integer> getResolution() {

        final TrackSelection trackSelection = getCurrentTrackSelection(C.TRACK_TYPE_VIDEO);
        if (trackSelection == null) {
            return Pair.create(0, 0);
        }

        return Pair.create(trackSelection.getSelectedFormat().width, trackSelection.getSelectedFormat().height);
    }

    @Override
    public float getAspectRatio() {

        TrackSelection trackSelection = getCurrentTrackSelection(C.TRACK_TYPE_VIDEO);
        if (trackSelection == null) {
            return 0;
        }

        return trackSelection.getSelectedFormat().pixelWidthHeightRatio;
    }

    /**
     * Reads the global setting "encoded_surround_output", defaulting to 0. On devices where the
     * Constant check is true, the mode stays off for every value. Elsewhere, 0 turns extension
     * renderers on, 1 prefers them, and other values keep them off.
     */
    private int getExtensionMode() {

        int mode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        int value = Settings.Global.getInt(context.getContentResolver(), "encoded_surround_output", 0);

        switch (value) {
            case 0:
                mode = Constant.isAmlogicGtvDevice() ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
                break;
            case 1:
                mode = Constant.isAmlogicGtvDevice() ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
                break;
            default:
                Constant.isAmlogicGtvDevice();
                break;
        }

        return mode;
    }

    @Override
    public boolean isPlayWhenReady() {
        return player.getPlayWhenReady();
    }


    /**
     * Only audio, video and text pass, so the -1 from parseTrackTypeToRenderersType makes every
     * track call fail early.
     */
    private boolean isRenderersTypeSupported(int rendererType) {
        return rendererType == C.TRACK_TYPE_AUDIO
                || rendererType == C.TRACK_TYPE_VIDEO
                || rendererType == C.TRACK_TYPE_TEXT;
    }

    /**
     * Maps the custom types 451, 450 and 452 to audio, video and text; anything else becomes -1.
     */
    private int parseTrackTypeToRenderersType(int track) {

        int renderer;
        switch (track) {
            case 451:
                renderer = C.TRACK_TYPE_AUDIO;
                break;
            case 450:
                renderer = C.TRACK_TYPE_VIDEO;
                break;
            case 452:
                renderer = C.TRACK_TYPE_TEXT;
                break;
            default:
                renderer = -1;
                break;
        }

        return renderer;
    }

    @Override
    public int getAliasResId() {
        return R.string.exo_alias;
    }

    @Override
    public int getControllerType() {
        return 926;
    }

    @Override
    public boolean isTrackOffSupported(int trackType) {
        return trackType == 452;
    }

    private final FlexibleCodecEvaluator.AudioRestrictedListener restrictedListener = new FlexibleCodecEvaluator.AudioRestrictedListener() {

        @Override
        public void onCodecRestricted(String tag) {
            // Posting 933, instead of notifying directly, runs handleAudioCodecRestricted on the
            // handler's looper.
            obtainMessage(933, tag).sendToTarget();
        }
    };

    private final AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private final AudioCapabilitiesReceiver.Listener mAudioCapabilitiesReceiver = new AudioCapabilitiesReceiver.Listener() {

        @Override
        public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
            // Posting 934 hands the new capabilities to handleAudioCapabilitiesChanged on the
            // handler's looper.
            obtainMessage(934, audioCapabilities).sendToTarget();
        }
    };

    /**
     * Emulates rewind by pausing and seeking back every 500 ms on the controller's handler. speed
     * holds the rewind rate, and isRunning gates each tick.
     */
    private class FastRewindAction implements Runnable {

        float speed = 1f;
        boolean isRunning = false;

        /**
         * A restart cancels the previous schedule first. The first tick is posted rather than run
         * inline, so it executes on a later pass of the looper.
         */
        public void start(float playSpeed) {
            if (isRunning) {
                stop();
            }

            speed = playSpeed;
            post(this);
            isRunning = true;
        }

        private void stop() {
            stop(false);
        }

        /**
         * With shouldPlay true, resume re-enters while isRunning is still true and runs
         * stop(false) first. Both paths end with callbacks removed, speed 1 and isRunning false.
         * Without shouldPlay, the player is left paused at the last seek.
         */
        public void stop(boolean shouldPlay) {

            removeCallbacks(this);
            if (shouldPlay) {
                resume();
            }
            speed = 1f;
            isRunning = false;
        }

        @Override
        public void run() {

            // Each tick steps back the rounded speed times 500 ms. Speed 4 moves back 2000 ms per
            // tick; 2.4 rounds to 2, giving 1000 ms.
            long rewindDelay = Math.round(speed) * 500L;
            long seekPos = getPosition() - rewindDelay;

            if (!isRunning) {
                Clog.r(TAG, "** rewind stopped ** ");
            } else {

                // Reaching the start seeks to 0 and resumes normal playback instead of scheduling
                // another tick.
                if (seekPos <= 0) {
                    seekTo(0);
                    stop(true);
                } else {
                    pause();
                    // Each seek sets the seek status to 370, which holds back playing-status
                    // events until the player reports the seek as processed.
                    seekTo(seekPos);
                    postDelayed(this, 500);
                }
            }
        }
    }

    /**
     * Most callbacks become messages to this handler, so the cached state is changed in one place
     * and in arrival order.
     */
    private final Player.EventListener mPlayerEventListener = new Player.EventListener() {

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {

            // Removes any pending playing-status message and posts the newest one after 100 ms, so
            // quick flips collapse into the final value.
            removeMessages(925);
            sendMessageDelayed(obtainMessage(925, isPlaying), 100);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Message msg = obtainMessage(929);
            msg.arg1 = reason;
            msg.obj = timeline;
            sendMessage(msg);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Listeners hear onTrackChanged directly here, before the queued group and selection
            // messages are handled.
            notifyListeners(listener -> listener.onTrackChanged(trackGroups, trackSelections, player.getCurrentWindowIndex()));
            obtainMessage(930, trackGroups).sendToTarget();
            obtainMessage(931, trackSelections).sendToTarget();
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            obtainMessage(927, playbackParameters).sendToTarget();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

            Message msg = obtainMessage(932);
            msg.arg1 = reason;
            sendMessage(msg);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            // The state goes in arg1 and play-when-ready in obj; handleMessage ignores the message
            // if obj is not a Boolean.
            Message msg = obtainMessage(924);
            msg.arg1 = playbackState;
            msg.obj = playWhenReady;
            sendMessage(msg);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException exception) {
            obtainMessage(926, exception).sendToTarget();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onSeekProcessed() {
            obtainMessage(928).sendToTarget();
        }
    };
}
