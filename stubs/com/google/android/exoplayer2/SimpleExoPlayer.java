// Stand-in for the forked ExoPlayer: a player that loads its media on a thread (bytes are extracted, samples dropped) and reports state, tracks, timeline and a clock position.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaLoader;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.StandaloneMediaClock;
import com.google.android.exoplayer2.video.FpsCalculation;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * The renderers are created but never enabled or rendered, so no audio or video is output;
 * ExoPlayer feeds its renderers from its playback thread and takes readiness and position from
 * them.
 */
public class SimpleExoPlayer extends BasePlayer implements ExoPlayer {

    private static final int TICK_MS = 100;

    public static final class Builder {

        private final Context context;
        private final RenderersFactory renderersFactory;
        private TrackSelector trackSelector;
        private LoadControl loadControl;
        private BandwidthMeter bandwidthMeter;
        private Looper looper;

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setTrackSelector(TrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public Builder setBandwidthMeter(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
            return this;
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(this);
        }
    }

    private final Renderer[] renderers;
    private final TrackSelector trackSelector;
    private final LoadControl loadControl;
    private final BandwidthMeter bandwidthMeter;
    private final Handler handler;
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<VideoListener> videoListeners = new CopyOnWriteArraySet<>();
    private final StandaloneMediaClock clock = new StandaloneMediaClock(Clock.DEFAULT);
    private final Runnable tick = this::tick;
    private final DecoderCounters videoDecoderCounters = new DecoderCounters();
    // The frame rate is measured from the video sample times, as the fork's video renderer does.
    private final FpsCalculation fpsCalculation = new FpsCalculation();
    private long lastVideoSampleUs = C.TIME_UNSET;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean isLoading;
    private boolean loadEnded;
    private boolean firstFrameRendered;
    private boolean timelinePrepared;
    private MediaSource mediaSource;
    private MediaLoader loader;
    private Thread loadThread;
    private int windowIndex;
    private long[] windowDurationsUs = new long[0];
    private boolean[] windowSeekable = new boolean[0];
    private Timeline timeline = Timeline.EMPTY;
    private List<Format> formats = Collections.emptyList();
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
    private TrackGroupArray notifiedTrackGroups;
    // Largest sample time loaded of the audio and video tracks, and of all tracks.
    private long largestAudioUs = C.TIME_UNSET;
    private long largestVideoUs = C.TIME_UNSET;
    private long largestSampleUs = C.TIME_UNSET;

    private SimpleExoPlayer(Builder builder) {
        Looper looper = builder.looper != null ? builder.looper
                : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        // Every listener argument is null here, so renderer events reach no one; ExoPlayer passes
        // its own internal listener so that it can relay video, audio, text and metadata events.
        renderers = builder.renderersFactory.createRenderers(handler, null, null, null, null, null);
        trackSelector = builder.trackSelector != null ? builder.trackSelector : new DefaultTrackSelector(builder.context);
        loadControl = builder.loadControl != null ? builder.loadControl : new DefaultLoadControl();
        bandwidthMeter = builder.bandwidthMeter != null ? builder.bandwidthMeter
                : DefaultBandwidthMeter.getSingletonInstance(builder.context);
        trackSelector.init(() -> handler.post(() -> {
            if (!trackGroups.isEmpty()) selectTracks();
        }));
    }

    // Listeners.

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void removeAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    // Preparing and stopping.

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        stopLoading();
        this.mediaSource = mediaSource;
        if (resetState) {
            resetTracksAndTimeline();
        }
        if (resetPosition) {
            windowIndex = 0;
            clock.resetPosition(0);
        }
        timelinePrepared = false;
        // the video renderer is enabled anew for each prepared stream and reports its first frame again
        firstFrameRendered = false;
        loadControl.onPrepared();
        setState(STATE_BUFFERING);
        startLoading(clock.getPositionUs());
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void retry() {
        if (mediaSource != null && playbackState == STATE_IDLE) {
            prepare(mediaSource, false, false);
        }
    }

    @Override
    public void stop(boolean reset) {
        stopLoading();
        handler.removeCallbacks(tick);
        clock.stop();
        loadControl.onStopped();
        if (reset) {
            mediaSource = null;
            windowIndex = 0;
            clock.resetPosition(0);
            resetTracksAndTimeline();
        }
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stopLoading();
        handler.removeCallbacksAndMessages(null);
        clock.stop();
        loadControl.onReleased();
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    private void resetTracksAndTimeline() {
        boolean hadTimeline = !timeline.isEmpty();
        windowDurationsUs = new long[0];
        windowSeekable = new boolean[0];
        timeline = Timeline.EMPTY;
        if (hadTimeline) {
            notifyListeners(l -> l.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_RESET));
        }
        if (!trackGroups.isEmpty()) {
            formats = Collections.emptyList();
            trackGroups = TrackGroupArray.EMPTY;
            trackSelections = new TrackSelectionArray(new TrackSelection[renderers.length]);
            notifyListeners(l -> l.onTracksChanged(trackGroups, trackSelections));
        }
    }

    // Loading.

    private List<MediaSource> windows() {
        if (mediaSource instanceof ConcatenatingMediaSource) {
            ConcatenatingMediaSource concatenating = (ConcatenatingMediaSource) mediaSource;
            List<MediaSource> list = new ArrayList<>();
            for (int i = 0; i < concatenating.getSize(); i++) {
                list.add(concatenating.getMediaSource(i));
            }
            return list;
        }
        return mediaSource == null ? Collections.emptyList() : Collections.singletonList(mediaSource);
    }

    private void startLoading(long startPositionUs) {
        List<MediaSource> windows = windows();
        if (windows.isEmpty()) {
            return;
        }
        windowIndex = Math.min(windowIndex, windows.size() - 1);
        MediaSource source = windows.get(windowIndex);
        synchronized (this) {
            largestAudioUs = largestVideoUs = largestSampleUs = lastVideoSampleUs = C.TIME_UNSET;
        }
        loadEnded = false;
        MediaLoader mediaLoader = new MediaLoader(new LoaderCallback(), bandwidthMeter.getTransferListener(), startPositionUs);
        loader = mediaLoader;
        // Media is loaded on a new daemon thread for each window, and samples are only counted,
        // not kept; ExoPlayer buffers samples in queues that its renderers read.
        Thread thread = new Thread(() -> {
            try {
                source.load(mediaLoader);
                handler.post(() -> onLoadEnded(mediaLoader, null));
            } catch (IOException e) {
                handler.post(() -> onLoadEnded(mediaLoader, ExoPlaybackException.createForSource(e)));
            } catch (InterruptedException e) {
                // Canceled.
            } catch (RuntimeException e) {
                handler.post(() -> onLoadEnded(mediaLoader, ExoPlaybackException.createForUnexpected(e)));
            }
        }, "ExoPlayer:Loader");
        thread.setDaemon(true);
        thread.start();
        loadThread = thread;
        setLoading(true);
    }

    private void stopLoading() {
        if (loader != null) {
            loader.cancel();
            loadThread.interrupt();
            loader = null;
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onMediaPeriodReleased(eventTime());
            }
        }
        setLoading(false);
    }

    private void onLoadEnded(MediaLoader endedLoader, ExoPlaybackException error) {
        if (endedLoader != loader) {
            return;
        }
        loadEnded = true;
        setLoading(false);
        if (error != null) {
            handleError(error);
        }
    }

    private void handleError(ExoPlaybackException error) {
        stopLoading();
        handler.removeCallbacks(tick);
        clock.stop();
        notifyListeners(l -> l.onPlayerError(error));
        setState(STATE_IDLE);
    }

    /** Called on the loading thread. */
    private final class LoaderCallback implements MediaLoader.Callback {

        @Override
        public void onTracks(List<Format> formats) {
            handler.post(() -> {
                if (!formats.equals(SimpleExoPlayer.this.formats)) {
                    SimpleExoPlayer.this.formats = formats;
                    TrackGroup[] groups = new TrackGroup[formats.size()];
                    for (int i = 0; i < groups.length; i++) {
                        groups[i] = new TrackGroup(formats.get(i));
                    }
                    trackGroups = new TrackGroupArray(groups);
                    selectTracks();
                }
                onTimelineKnown();
            });
        }

        @Override
        public void onSeekMap(SeekMap seekMap) {
            handler.post(() -> {
                ensureWindows();
                windowDurationsUs[windowIndex] = seekMap.getDurationUs();
                windowSeekable[windowIndex] = seekMap.isSeekable();
                onTimelineKnown();
            });
        }

        @Override
        public void onSample(int trackType, long timeUs) {
            synchronized (SimpleExoPlayer.this) {
                largestSampleUs = Math.max(largestSampleUs, timeUs);
                if (trackType == C.TRACK_TYPE_AUDIO) {
                    largestAudioUs = Math.max(largestAudioUs, timeUs);
                } else if (trackType == C.TRACK_TYPE_VIDEO) {
                    largestVideoUs = Math.max(largestVideoUs, timeUs);
                    // Each loaded video sample counts as a rendered output buffer, though nothing
                    // is decoded or rendered; in ExoPlayer these counters come from the video
                    // renderer's decoding.
                    videoDecoderCounters.renderedOutputBufferCount++;
                    if (lastVideoSampleUs != C.TIME_UNSET && timeUs > lastVideoSampleUs) {
                        fpsCalculation.addFramerate(1_000_000.0 / (timeUs - lastVideoSampleUs));
                    }
                    lastVideoSampleUs = timeUs;
                }
            }
        }

        @Override
        public boolean shouldContinueLoading() {
            return loadControl.shouldContinueLoading(bufferedDurationUs(), clock.getPlaybackParameters().speed);
        }
    }

    private void selectTracks() {
        TrackSelectionArray selections = trackSelector.selectTracks(renderers, trackGroups);
        if (trackGroups == notifiedTrackGroups && selections.equals(trackSelections)) return;
        notifiedTrackGroups = trackGroups;
        loadControl.onTracksSelected(renderers, trackGroups, selections);
        trackSelections = selections;
        notifyListeners(l -> l.onTracksChanged(trackGroups, trackSelections));
    }

    private void ensureWindows() {
        int count = Math.max(windows().size(), windowIndex + 1);
        if (windowDurationsUs.length != count) {
            long[] durations = new long[count];
            boolean[] seekable = new boolean[count];
            java.util.Arrays.fill(durations, C.TIME_UNSET);
            System.arraycopy(windowDurationsUs, 0, durations, 0, Math.min(count, windowDurationsUs.length));
            System.arraycopy(windowSeekable, 0, seekable, 0, Math.min(count, windowSeekable.length));
            windowDurationsUs = durations;
            windowSeekable = seekable;
        }
    }

    private void onTimelineKnown() {
        ensureWindows();
        long[] durations = windowDurationsUs.clone();
        boolean[] seekable = windowSeekable.clone();
        timeline = new Timeline() {
            @Override
            public int getWindowCount() {
                return durations.length;
            }

            @Override
            public Window getWindow(int index, Window window) {
                window.durationUs = durations[index];
                window.isSeekable = seekable[index];
                window.isDynamic = durations[index] == C.TIME_UNSET;
                return window;
            }
        };
        int reason = timelinePrepared ? TIMELINE_CHANGE_REASON_DYNAMIC : TIMELINE_CHANGE_REASON_PREPARED;
        timelinePrepared = true;
        Timeline current = timeline;
        notifyListeners(l -> l.onTimelineChanged(current, reason));
    }

    // Playback.

    private void tick() {
        if (playbackState == STATE_IDLE) {
            return;
        }
        synchronized (this) {
            fpsCalculation.update(videoDecoderCounters);
        }
        float speed = clock.getPlaybackParameters().speed;
        if (playbackState == STATE_BUFFERING && !trackGroups.isEmpty()
                && (loadEnded || loadControl.shouldStartPlayback(bufferedDurationUs(), speed, false))) {
            setState(STATE_READY);
        }
        if (playbackState == STATE_READY) {
            if (playWhenReady) {
                clock.start();
                if (!firstFrameRendered && selected(C.TRACK_TYPE_VIDEO) != null) {
                    firstFrameRendered = true;
                    for (VideoListener listener : videoListeners) {
                        // Fired once per prepare as soon as a video track is selected and the
                        // clock runs; ExoPlayer fires it only after the video renderer draws its
                        // first frame to a surface.
                        listener.onRenderedFirstFrame();
                    }
                }
            } else {
                clock.stop();
            }
            long bufferedUs = bufferedPositionUs();
            // The end of a window is taken as the clock reaching the loaded end, with no renderer
            // involved; in ExoPlayer the renderers report when a period's streams have ended.
            if (loadEnded && (bufferedUs == C.TIME_UNSET || clock.getPositionUs() >= bufferedUs)) {
                if (windowIndex + 1 < windows().size()) {
                    windowIndex++;
                    clock.resetPosition(0);
                    startLoading(0);
                    notifyListeners(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION));
                } else {
                    clock.stop();
                    setState(STATE_ENDED);
                }
            }
        }
        if (playbackState != STATE_ENDED) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void setState(int state) {
        boolean wasPlaying = isPlaying();
        if (state != playbackState) {
            playbackState = state;
            notifyListeners(l -> l.onPlayerStateChanged(playWhenReady, state));
        }
        if (wasPlaying != isPlaying()) {
            boolean playing = isPlaying();
            notifyListeners(l -> l.onIsPlayingChanged(playing));
        }
    }

    private void setLoading(boolean loading) {
        if (isLoading != loading) {
            isLoading = loading;
            notifyListeners(l -> l.onLoadingChanged(loading));
        }
    }

    private void notifyListeners(Consumer<Player.EventListener> event) {
        for (Player.EventListener listener : listeners) {
            event.accept(listener);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            boolean wasPlaying = isPlaying();
            this.playWhenReady = playWhenReady;
            if (!playWhenReady) {
                clock.stop();
            } else if (playbackState == STATE_READY) {
                clock.start();
            }
            notifyListeners(l -> l.onPlayerStateChanged(playWhenReady, playbackState));
            if (wasPlaying != isPlaying()) {
                boolean playing = isPlaying();
                notifyListeners(l -> l.onIsPlayingChanged(playing));
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public int getPlaybackSuppressionReason() {
        // Always none, as this player does no audio focus handling; ExoPlayer can report
        // suppression for a transient loss of audio focus.
        return PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // An unset position becomes 0 here; ExoPlayer instead seeks to the window's default
        // position, which can differ from 0, for example in a live stream.
        long positionUs = positionMs == C.TIME_UNSET ? 0 : C.msToUs(positionMs);
        clock.resetPosition(positionUs);
        if (mediaSource == null || playbackState == STATE_IDLE) {
            // The window index is stored without a check against the timeline; ExoPlayer throws
            // IllegalSeekPositionException for an index past a non-empty timeline's window count.
            this.windowIndex = windowIndex;
            return;
        }
        if (windowIndex != this.windowIndex || loadEnded || loader == null) {
            stopLoading();
            this.windowIndex = windowIndex;
            startLoading(positionUs);
        } else {
            synchronized (this) {
                largestAudioUs = largestVideoUs = largestSampleUs = C.TIME_UNSET;
            }
            loader.seekTo(positionUs);
        }
        if (playbackState != STATE_BUFFERING) {
            clock.stop();
            setState(STATE_BUFFERING);
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, TICK_MS);
        }
        notifyListeners(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
        // Both events fire at once on the calling thread; ExoPlayer reports the seek as processed
        // only after its playback thread has handled it.
        notifyListeners(Player.EventListener::onSeekProcessed);
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        PlaybackParameters parameters = playbackParameters != null ? playbackParameters : PlaybackParameters.DEFAULT;
        clock.setPlaybackParameters(parameters);
        notifyListeners(l -> l.onPlaybackParametersChanged(parameters));
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return clock.getPlaybackParameters();
    }

    /**
     * The volume is ignored here; ExoPlayer sets it on its audio renderers.
     */
    public void setVolume(float volume) {
        // no audio output
    }

    public PlayerMessage createMessage(PlayerMessage.Target target) {
        return new PlayerMessage(message -> handler.post(() -> {
            try {
                // The payload is always null here; ExoPlayer hands the target the payload that was
                // set on the message.
                message.getTarget().handleMessage(message.getType(), null);
            } catch (ExoPlaybackException e) {
                handleError(e);
            }
        }), target);
    }

    // Tracks, timeline and positions.

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    private Format selected(int trackType) {
        for (int i = 0; i < renderers.length && i < trackSelections.length; i++) {
            TrackSelection selection = trackSelections.get(i);
            if (selection != null && MimeTypes.getTrackType(selection.getSelectedFormat().sampleMimeType) == trackType) {
                return selection.getSelectedFormat();
            }
        }
        return null;
    }

    public Format getVideoFormat() {
        return selected(C.TRACK_TYPE_VIDEO);
    }

    public Format getAudioFormat() {
        return selected(C.TRACK_TYPE_AUDIO);
    }

    /** Counts the video samples loaded; null without a selected video track. */
    public DecoderCounters getVideoDecoderCounters() {
        return selected(C.TRACK_TYPE_VIDEO) != null ? videoDecoderCounters : null;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public long getDuration() {
        return windowIndex < windowDurationsUs.length ? C.usToMs(windowDurationsUs[windowIndex]) : C.TIME_UNSET;
    }

    /** The clock position, held back at the end of what was loaded. */
    private synchronized long positionUs() {
        long positionUs = clock.getPositionUs();
        long bufferedUs = bufferedPositionUs();
        // The position is the free-running clock, capped at the loaded end while loading;
        // ExoPlayer reads it from a renderer's media clock when one is enabled, else from its own
        // standalone clock.
        return bufferedUs != C.TIME_UNSET && !isLoadingFinished() ? Math.min(positionUs, Math.max(bufferedUs, 0))
                : positionUs;
    }

    private boolean isLoadingFinished() {
        return loadEnded;
    }

    /** The end of the loaded media: the lesser of the audio and video ends when both exist. */
    private synchronized long bufferedPositionUs() {
        if (largestAudioUs != C.TIME_UNSET && largestVideoUs != C.TIME_UNSET) {
            return Math.min(largestAudioUs, largestVideoUs);
        }
        return largestAudioUs != C.TIME_UNSET ? largestAudioUs
                : largestVideoUs != C.TIME_UNSET ? largestVideoUs : largestSampleUs;
    }

    private long bufferedDurationUs() {
        long bufferedUs = bufferedPositionUs();
        return bufferedUs == C.TIME_UNSET ? 0 : Math.max(0, bufferedUs - clock.getPositionUs());
    }

    @Override
    public long getCurrentPosition() {
        return C.usToMs(positionUs());
    }

    @Override
    public long getBufferedPosition() {
        long bufferedUs = bufferedPositionUs();
        return bufferedUs == C.TIME_UNSET ? getCurrentPosition() : C.usToMs(Math.max(bufferedUs, positionUs()));
    }

    @Override
    public long getTotalBufferedDuration() {
        return C.usToMs(bufferedDurationUs());
    }

    private AnalyticsListener.EventTime eventTime() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), timeline, windowIndex,
                getCurrentPosition(), getTotalBufferedDuration());
    }

    // Fork members.

    /** Playback position in ms, callable from any thread; fills the period's window index. */
    public long getPrivPosition(Timeline.Period period) {
        period.windowIndex = windowIndex;
        return getCurrentPosition();
    }

    public MediaSource getPrivMediaSource() {
        return mediaSource;
    }

    public int getPrivPlaybackState() {
        return playbackState;
    }

    /** The stand-in's clock always runs free of any renderer, so nothing changes. */
    public void setStandaloneMediaClock() {}
}
