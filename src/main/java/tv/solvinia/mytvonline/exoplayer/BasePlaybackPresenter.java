/*
 * Runs media playback for one view through a swappable PlaybackController, using its own Handler
 * queue for delayed work. Lifecycle calls run in the order onCreate, onInitialize, onStart/onStop,
 * onRelease, onDestroy. onCreate builds the controller and the weak view reference, and
 * onInitialize builds the PlaybackMaterial and registers the listener; later calls expect both to
 * exist. Starting an item goes through handlePlayVideoWithHistory, which may ask the view about
 * resuming, then play, which asks the subclass's createSources for sources and starts the
 * controller. Playlist items first resolve a URL through a loader whose callback re-enters that
 * path. Controller events come back through one listener, while jumps, position ticks, controller
 * swaps and finishing run as delayed messages in handleMessage.
 */
package tv.solvinia.mytvonline.exoplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import tv.solvinia.formulerlib.config.TConfig;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.exolib.Constant;
import tv.solvinia.mytvonline.exoplayer.loader.BaseUrlLoader;
import tv.solvinia.mytvonline.exoplayer.loader.EpgUrlLoader;
import tv.solvinia.mytvonline.exoplayer.loader.StalkerEpisodeUrlLoader;
import tv.solvinia.mytvonline.exoplayer.loader.StalkerQualityUrlLoader;
import tv.solvinia.mytvonline.exoplayer.loader.XtreamEpisodeUrlLoader;
import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;
import tv.solvinia.mytvonline.exoplayer.model.Source;
import tv.solvinia.mytvonline.exoplayer.model.Track;
import tv.solvinia.mytvonline.exoplayer.model.TrackPreferences;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackControllerFactory;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.SVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodPlayerOptDBInfo;
import tv.solvinia.mytvonline.vod.model.XEpisodeInfo;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.model.XVodEpisodeData;
import tv.solvinia.mytvonline.vod.util.StalkerPlaylistPolicy;

/**
 * Presenter class for media playback control
 *
 * <p>{@link PlaybackController} accepts a {@link Source}.
 * To play another kind of media source, implement {@link #createSources(PlaybackMaterial, SourceCallback)}.</p>
 *
 * <p>If you want to add an option or action to the playback controller,
 * implement the abstract methods {@link #getOptions()} and {@link #getActions()}, which {@link #getConfiguration()} combines.</p>
 *
 * <p>If the media source supports {@link #isClosedCaptionSupported() CC} or {@link #isOnlineSubtitleSupported() OnlineSubtitle} implement abstract method</p>
 */
public abstract class BasePlaybackPresenter extends Handler {
    private static final String TAG = "BasePlaybackPresenter";

    /**
     * Transport actions a subclass advertises through getActions; Configuration.hasAction answers
     * membership for them.
     */
    public enum Actions {
        PREVIOUS, FAST_REWIND, REWIND, PAUSE, PLAY, FORWARD, FAST_FORWARD, NEXT
    }

    /**
     * Each option carries its container view id, icon drawable and title string; NONE uses -1 for
     * all three, so it maps to no view or resource.
     */
    public enum Options {
        NONE(-1, -1, -1),
        AUDIO_TRACK(R.id.audiotrack_container, R.drawable.ic_audiotrack, R.string.audio_track),
        SUBTITLE(R.id.subtitles_container, R.drawable.ic_subtitles, R.string.subtitle),
        ASPECT_RATIO(R.id.aspectratio_container, R.drawable.ic_aspectratio, R.string.aspect_ratio),
        SUBTITLE_ENCODING(R.id.subtitle_encoding_container, R.drawable.ic_subencoder, R.string.vod_subtitle_encoding),
        JUMP_INTERVAL(R.id.jump_interval_container, R.drawable.ic_jump_interval, R.string.vod_jump_interval),
        INFO(R.id.info_container, R.drawable.ic_info, R.string.vod_info),
        FEEDBACK(R.id.feedback_container, R.drawable.ic_feedback, R.string.vod_feedback);

        int viewId;
        int drawableId;
        int titleId;

        Options(int viewId, int drawableId, int titleId) {
            this.viewId = viewId;
            this.drawableId = drawableId;
            this.titleId = titleId;
        }
    }

    /**
     * id is the value stored under the pref_vod_player_jump_interval preference and interval is in
     * milliseconds; INTERVAL_AUTO has interval 0 because performJumpInterval works out its step at
     * jump time.
     */
    public enum JumpInterval {
        INTERVAL_AUTO(0, 0),
        INTERVAL_10_SEC(1, 10 * 1000),
        INTERVAL_30_SEC(2, 30 * 1000),
        INTERVAL_1_MIN(3, 60 * 1000),
        INTERVAL_3_MIN(4, 180 * 1000),
        INTERVAL_5_MIN(5, 300 * 1000),
        INTERVAL_10_MIN(6, 600 * 1000);

        public int id;
        public int interval;

        JumpInterval(int id, int interval) {
            this.id = id;
            this.interval = interval;
        }

        /**
         * The default label shares the INTERVAL_AUTO case, so any unknown stored id, for example
         * 9, yields auto mode rather than an error.
         */
        static JumpInterval findJumpIntervalById(int id) {
            switch (id) {
                default:
                case 0: return INTERVAL_AUTO;
                case 1: return INTERVAL_10_SEC;
                case 2: return INTERVAL_30_SEC;
                case 3: return INTERVAL_1_MIN;
                case 4: return INTERVAL_3_MIN;
                case 5: return INTERVAL_5_MIN;
                case 6: return INTERVAL_10_MIN;
            }
        }
    }

    /**
     * What-codes for messages this Handler posts to itself: MSG_RELEASE carries a queued seek
     * position as a Long, MSG_SET_CONTROLLER the controller to switch to, and MSG_RECODE_HISTORY a
     * HistoryInfo for recordHistory.
     */
    private static final int MSG_RELEASE = 1;
    private static final int MSG_UPDATE_POSITION = 2;
    private static final int MSG_FINISH = 3;
    private static final int MSG_SET_CONTROLLER = 4;
    private static final int MSG_RECODE_HISTORY = 10;

    /**
     * Set in onCreate, replaced only by handleSwapController and nulled in onDestroy; most methods
     * use it directly, so they may only run between those two calls.
     */
    protected PlaybackController playbackController;
    /**
     * Current item; play commits a new copy through updateMaterial only after its sources exist,
     * so a failed start leaves the previous item in place.
     */
    protected PlaybackMaterial playbackMaterial;
    /**
     * Weak so the presenter does not hold the view; callers use get() directly and rely on the
     * view still being reachable until onDestroy clears the reference.
     */
    protected WeakReference<BaseView> baseWeakReference;

    /**
     * Created in onInitialize only when isPlaylistPolicySupported returns true; while null, every
     * page-fetch path below returns false or does nothing.
     */
    private StalkerPlaylistPolicy stalkerPlaylistPolicy;

    /**
     * One listener, moved by handleSwapController from the old controller to the new one, so
     * events from any controller type arrive here.
     */
    private final PlaybackController.OnPlaybackListener onPlaybackListener = new PlaybackController.AbstractPlaybackListener() {
        private void handlePrepared() {
            Clog.r(TAG, "** handlePrepared **");

            // Reads the live video format preference with default 2; only 0 selects fill, and
            // every other value, including the default, fits the video inside the view.
            int aspectRatioValue = PrefManager.getInstance().getInt("pref_live_video_format", 2);
            int aspectRatioMode = (aspectRatioValue == 0) ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT;
            playbackController.setAspectRatioMode(aspectRatioMode);
        }

        private void handleReady() {
            Clog.r(TAG, "** handleReady **");
        }

        private void handleEnded() {
            Clog.r(TAG, "** handleEnded **");

            // History is saved before the dialog, progress and finish steps so the end position is
            // stored whichever branch follows.
            recordHistoryWithCurrentPlayback();
            baseWeakReference.get().hideDialog();
            stopPositionUpdate();
            // With a list of two or more items, the last one finishing shows the controls and
            // closes after 2 s through MSG_FINISH; an earlier item goes on to the next. For
            // example, size 5 and playIndex 4 finishes, while playIndex 2 continues with index 3.
            // No list or a single item also finishes.
            if (playbackMaterial.list != null && playbackMaterial.list.size() > 1) {
                if (playbackMaterial.playIndex >= playbackMaterial.list.size() - 1) {
                    baseWeakReference.get().showControlBar();
                    sendMessageDelayed(obtainMessage(MSG_FINISH), 2 * 1000);
                } else {
                    // playType 3 advances straight to the next item; every other type asks the
                    // user through the next-play dialog.
                    if (playbackMaterial.playType == 3) {
                        onNext();
                    } else {
                        Object next = playbackMaterial.list.get(playbackMaterial.playIndex + 1);
                        // An unfetched next episode starts a page request whose callback shows the
                        // dialog, so this call returns here to avoid showing it twice.
                        if (handlePendingEndedIfNeeded(next)) {
                            Clog.r(TAG, "pending handleEnded. next episode not load yet");
                            return;
                        }
                        baseWeakReference.get().showVodNextPlayDialog();
                    }
                }
            } else {
                baseWeakReference.get().showControlBar();
                sendMessageDelayed(obtainMessage(MSG_FINISH), 2 * 1000);
            }
        }

        @Override
        public void onPlayerStateChanged(int prevState, int newState) {
            super.onPlayerStateChanged(prevState, newState);

            Clog.r(TAG, "** onPlayerStateChanged prev: " + PlaybackController.parsePlaybackStateToString(prevState)
                    + " new: " + PlaybackController.parsePlaybackStateToString(newState) + " **");

            // Buffering and state 5 both count as loading, but the spinner stays hidden while a
            // fast action runs, so trick play does not flash the indicator.
            boolean isLoading = (Player.STATE_BUFFERING == newState || 5 == newState);

            baseWeakReference.get().onLoading(isLoading && !playbackController.isFastActionRunning());

            // States 5, 6 and 7 are values beyond Player's own four states; 5 and 6 reset the
            // view's position display to zero, and 7 applies the saved aspect ratio.
            switch (newState) {
                case 7:
                    handlePrepared();
                    break;
                case Player.STATE_READY:
                    handleReady();
                    break;
                case Player.STATE_ENDED:
                    handleEnded();
                    break;
                case 5:
                case 6:
                    baseWeakReference.get().onPositionUpdated(0, 0 ,0);
                    break;
            }
        }

        @Override
        public void onErrorOccurred(PlaybackControllerException exception) {
            Clog.r(TAG, "** onErrorOccurred: " + exception.getMessage() + " **");

            // Stays false for any controller type other than 926, so those failures fall through
            // to history recording and the view's error callback.
            boolean handleAsNonFatal = false;
            // Failures of the ExoPlayer based controller (926) are retried on a new controller
            if (exception.getControllerType() == 926) {
                PlaybackController newController;

                // Reason 1929 rebuilds a type 926 controller with buffer setting 326 and the
                // current play-when-ready flag; any other reason switches to type 927 with the
                // factory's defaults.
                if (exception.errorReason == 1929) {
                    Clog.r(TAG, "** ExoController Playback Failed. maybe audio capability state changed. Retry Playback on ExoController ** ");
                    newController = new PlaybackControllerFactory()
                            .setContext(baseWeakReference.get().getViewContext())
                            .setType(926)
                            .setBufferPerformance(326)
                            .setPlayWhenReady(playbackController.isPlayWhenReady())
                            .create();
                } else {
                    Clog.r(TAG, "** ExoController Playback Failed. Retry Playback on VlcController ** ");

                    newController = new PlaybackControllerFactory()
                            .setContext(baseWeakReference.get().getViewContext())
                            .setType(927)
                            .create();
                }

                // The swap is queued, so the failing controller stays current until
                // MSG_SET_CONTROLLER fires 500 ms later, and the user sees no error.
                swapController(newController);
                handleAsNonFatal = true;
            }

            if (!handleAsNonFatal) {
                recordHistoryWithCurrentPlayback();
                baseWeakReference.get().onErrorOccurred(exception.errorReason, playbackMaterial);
            }
        }

        @Override
        public void onPlayingStatusChanged(boolean isPlaying) {
            boolean positionUpdating = isPositionUpdating();
            Clog.r(TAG, "** onPlayingStatusChanged isPlaying: " + isPlaying
                    + " isPositionUpdating: " + positionUpdating + "**");

            // The tick is started only when playing with none queued, and stopped only when paused
            // with one queued, so repeated callbacks never stack extra ticks.
            if (isPlaying != positionUpdating) {
                if (isPlaying) {
                    updatePosition(playbackController.getPosition(), playbackController.getBufferedPosition(), playbackController.getDuration());
                } else {
                    stopPositionUpdate();
                }
            }

            baseWeakReference.get().onPlayingStatusChanged(isPlaying);
        }

        @Override
        public void onDurationUpdated(long duration) {
            Clog.r(TAG, "** onDurationUpdated: " + duration + "ms **");

            // A new duration refreshes the view at once and restarts the 500 ms tick through
            // updatePosition.
            updatePosition(playbackController.getPosition(), playbackController.getBufferedPosition(), duration);
        }

        @Override
        public void onTrackGroupsChanged(TrackGroupArray trackGroups) {
            Clog.r(TAG, "** onTrackGroupsChanged pendingSubtitleInfo: " + pendingSubtitleInfo
                    + " trackGroups: " + PlaybackController.toLogString(trackGroups) + " **");

            // Saved option row for the current item: reserve1 holds the subtitle preference id and
            // reserve2 the audio one, as written by recordTrack.
            VodPlayerOptDBInfo playbackOptionInfo = getCurrentPlaybackOption();
            // Tracks are restored only at 1.0x; at other speeds the new track groups keep the
            // controller's own selection.
            if (playbackController.getSpeed() == 1.0f) {
                String subtitleIndex = (playbackOptionInfo != null) ? playbackOptionInfo.getReserve1() : "";
                String audioIndex = (playbackOptionInfo != null) ? playbackOptionInfo.getReserve2() : "";

                // A freshly downloaded subtitle, set by onSubtitleDownloaded, wins over the saved
                // one and is applied once, then cleared. The one-argument onApplyTrack counts as a
                // user choice, so this subtitle is also saved through recordTrack.
                if (pendingSubtitleInfo != null) {
                    Track trackToApply = playbackController.findTrackById(452, pendingSubtitleInfo.id);
                    onApplyTrack(trackToApply);
                    pendingSubtitleInfo = null;
                } else {
                    // The possibly empty reserve string is turned into preferences; restoreTrack
                    // compares its id with TrackPreferences.UNKNOWN to decide whether history
                    // applies.
                    restoreTrack(452, new TrackPreferences.Builder().disassemble(subtitleIndex).build());
                }

                // Audio is restored on every track change at 1.0x, after subtitles, whichever
                // subtitle branch ran.
                restoreTrack(451, new TrackPreferences.Builder().disassemble(audioIndex).build());
            }
        }

        @Override
        public void onTrackSelectionsChanged(TrackSelectionArray trackSelections) {
            Clog.r(TAG, "** onTrackSelectionsChanged trackSelections: " + PlaybackController.toLogString(trackSelections) + " **");
        }

        @Override
        public void onPlaybackSpeedChanged(float prevSpeed, float nextSpeed) {
            Clog.r(TAG, "** onPlaybackSpeedChanged prev: " + prevSpeed + "/ next: " + nextSpeed);

            // The view shows playing only at exactly 1.0x; fast forward or rewind speeds count as
            // not playing.
            baseWeakReference.get().onPlayingStatusChanged(nextSpeed == 1.0f);
        }

        @Override
        public void onFrameRateLocked(double frameRate) {
            Clog.r(TAG, "** onFrameRateLocked frameRate: " + frameRate + "hz");

            baseWeakReference.get().onAutoFrameRatePrepared(frameRate);
        }

        @Override
        public void onAudioTrackRestricted(String codecName) {
            Clog.r(TAG, "** onTrackRestricted: " + codecName + " **");

            baseWeakReference.get().onTrackRestricted(codecName);
        }

        @Override
        public void onAudioCapabilitiesChanged(AudioCapabilities prev, AudioCapabilities currentCapabilities) {
            Clog.r(TAG, "** onAudioCapabilitiesChanged prev: " + prev + " next: " + currentCapabilities);

            // Any change in audio output capabilities rebuilds a type 926 controller with buffer
            // setting 326 and the current play-when-ready flag, through the same delayed swap used
            // for errors.
            int type = 926;
            int bufferPerformance = 326;
            boolean playWhenReady = playbackController.isPlayWhenReady();
            PlaybackController newController = new PlaybackControllerFactory()
                    .setContext(baseWeakReference.get().getViewContext())
                    .setType(type)
                    .setBufferPerformance(bufferPerformance)
                    .setPlayWhenReady(playWhenReady)
                    .create();
            swapController(newController);
        }
    };

    /**
     * Time of the previous jump; it starts at construction time, so only a jump within 100 ms of
     * construction or of the last jump counts as repeated in auto mode.
     */
    private long latestSeekTimeMillis = System.currentTimeMillis();

    /**
     * Target of jumps not yet sent to the controller, or TIME_UNSET when none are queued; quick
     * presses build on it instead of the live position, and handlePendingSeeking resets it.
     */
    long pendingPosition = C.TIME_UNSET;

    /**
     * Subtitle from the latest download, held until the next onTrackGroupsChanged applies it.
     */
    private Source.SubtitleInfo pendingSubtitleInfo = null;


    /**
     * Receives URLs from the per-episode loaders started in onPlayByIndex.
     */
    private final BaseUrlLoader.OnUrlLoadListener onUrlLoadListener = new BaseUrlLoader.OnUrlLoadListener() {
        @Override
        public void onLoaded(PlaybackMaterial requestedMaterial, Object requestItem, String url) {
            Clog.r(TAG, "onLoaded: " + url);

            // Whether the old item has ended is passed on as isReleased and forwarded to the
            // resume dialog.
            boolean isReleased = playbackController.getState() == Player.STATE_ENDED;

            // The URL goes into the copy the loader was given, which then passes the same resume
            // check as any other start.
            requestedMaterial.url = url;

            handlePlayVideoWithHistory(requestedMaterial, isReleased);
        }

        @Override
        public void onLoadFailed() {
            Clog.r(TAG, "onLoadFailed");

            recordHistoryWithCurrentPlayback();
            // Reports 1925, the same code onPlayByIndex uses when a loader cannot start, with the
            // still-current material.
            baseWeakReference.get().onErrorOccurred(1925, playbackMaterial);
        }
    };

    /**
     * Method to be directly linked to activity or fragment lifecycle
     *
     * @param baseView with {@link android.content.Context}
     */
    public void onCreate(BaseView baseView) {
        // The first controller is always type 926 with buffer setting 326 and starts playing as
        // soon as ready; onInitialize must follow before any playback, since the listener is
        // registered there.
        Context context = baseView.getViewContext();
        baseWeakReference = new WeakReference<>(baseView);

        playbackController = new PlaybackControllerFactory()
                .setType(926)
                .setContext(context)
                .setBufferPerformance(326)
                .setPlayWhenReady(true)
                .create();

        Clog.r(TAG, "** onCreate: " + PlaybackController.parsePlaybackStateToString(playbackController.getState()));
    }

    /**
     * Method to be directly linked to activity or fragment lifecycle
     *
     * @param bundle {@link android.os.Bundle} could access to {@link android.content.Intent#getExtras()}
     */
    public void onInitialize(Bundle bundle) {
        // When the playlist policy is supported, the bundle must carry vod and group, because
        // their ids are read directly here.
        playbackMaterial = new PlaybackMaterial(bundle);

        if (isPlaylistPolicySupported()) {
            int dbId = ConnectionsManager.getInstance().getDbId();
            String vodId = playbackMaterial.vod.getId();
            String seriesId = playbackMaterial.getSeasonId();
            String groupId = playbackMaterial.group.getId();
            stalkerPlaylistPolicy = new StalkerPlaylistPolicy(dbId, vodId, seriesId, groupId, playbackMaterial.isSeries);
        }

        // Registered only once the material exists, because listener callbacks read
        // playbackMaterial.
        playbackController.registerListener(onPlaybackListener);
        Clog.r(TAG, "** onInitialize: " + PlaybackController.parsePlaybackStateToString(playbackController.getState()));
    }

    /**
     * Method to be directly linked to activity or fragment lifecycle
     */
    public void onStart() {
        Clog.r(TAG, "** onStart: " + PlaybackController.parsePlaybackStateToString(playbackController.getState()) + " material: " + playbackMaterial);

        // playType 5 plays a local file whose path is in url, and the file is used for metadata;
        // otherwise metadata comes from the current list item, or the vod when there is no list.
        Object metaBase;
        if (5 == playbackMaterial.playType) {
            metaBase = new File(playbackMaterial.url);
        } else {
            metaBase = (playbackMaterial.list != null) ? playbackMaterial.list.get(playbackMaterial.playIndex) : playbackMaterial.vod;
        }
        updateMetadata(playbackMaterial, metaBase);

        // IDLE is a first start and goes through the resume check with isReleased true. READY or
        // state 7 while paused resumes, for example on return after onStop paused it. Any other
        // state is left alone.
        switch (playbackController.getState()) {
            case Player.STATE_IDLE:
                handlePlayVideoWithHistory(playbackMaterial, true);
                break;
            case Player.STATE_READY:
            case 7:
                if (!playbackController.isPlayWhenReady()) {
                    playbackController.resume();
                }
                break;
        }
    }

    /**
     * Method to be directly linked to activity or fragment lifecycle
     */
    public void onStop() {
        Clog.r(TAG, "** onStop: " + PlaybackController.parsePlaybackStateToString(playbackController.getState()) + " material: " + playbackMaterial);

        // Dropping every message cancels queued seeks, ticks, a delayed finish and any queued
        // controller swap; pendingController itself stays set and is released in onDestroy.
        removeCallbacksAndMessages(null);
        if (playbackController.isPlayWhenReady()) {
            playbackController.pause();
        }
    }

    /**
     * Method to be directly linked to activity or fragment lifecycle
     */
    public void onRelease() {
        Clog.r(TAG, "** onRelease: " + PlaybackController.parsePlaybackStateToString(playbackController.getState()) + " material: " + playbackMaterial);

        // The listener is removed before the playlist request is cancelled, so late controller
        // events no longer reach the view; the controller itself lives until onDestroy.
        removeCallbacksAndMessages(null);
        playbackController.unregisterListener(onPlaybackListener);

        if (stalkerPlaylistPolicy != null) {
            stalkerPlaylistPolicy.cancel();
        }
    }

    /**
     * Method to be directly linked to activity or fragment lifecycle
     */
    public void onDestroy() {
        Clog.r(TAG, "** onDestroy: " + PlaybackController.parsePlaybackStateToString(playbackController.getState()));

        // Both the current and the queued controller are released, because a queued one whose
        // message was dropped was never swapped in.
        if (playbackController != null) {
            playbackController.release();
            playbackController = null;
        }
        if (pendingController != null) {
            pendingController.release();
            pendingController = null;
        }

        baseWeakReference.clear();
        baseWeakReference = null;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RELEASE:
                // Fires 500 ms after the last jump press and performs the combined seek.
                if (msg.obj instanceof Long) {
                    long position = (long) msg.obj;
                    handlePendingSeeking(position);
                }
                break;
            case MSG_UPDATE_POSITION:
                updatePosition(playbackController.getPosition(), playbackController.getBufferedPosition(), playbackController.getDuration());
                break;
            case MSG_FINISH:
                baseWeakReference.get().onFinishPlayer();
                break;
            // Performs the swap that swapController queued.
            case MSG_SET_CONTROLLER:
                if (msg.obj instanceof PlaybackController) {
                    PlaybackController newController = (PlaybackController) msg.obj;
                    handleSwapController(newController);
                }
                break;
            case MSG_RECODE_HISTORY:
                if (msg.obj instanceof HistoryInfo) {
                    recordHistory((HistoryInfo) msg.obj);
                }
                break;
        }
    }

    private void handleSwapController(PlaybackController newController) {
        // Both types are read only for the log line; 923 is logged when a controller is missing.
        final int beforeControllerType = (playbackController != null) ? playbackController.getControllerType() : 923;
        final int nextControllerType = (newController != null) ? newController.getControllerType() : 923;
        Clog.r(TAG, "** handleSwapController prev: " + PlaybackController.parseControllerTypeToString(beforeControllerType)
                + " new: " + PlaybackController.parseControllerTypeToString(nextControllerType));

        // Clears every queued message, including seeks, ticks and MSG_FINISH; pendingController is
        // forgotten because it becomes the current controller below.
        removeCallbacksAndMessages(null);
        pendingController = null;

        long startPosition = C.TIME_UNSET;
        if (playbackController != null) {
            // The old position is read before release, so the new controller continues from the
            // same point; with no old controller it starts from TIME_UNSET.
            startPosition = playbackController.getPosition();
            playbackController.unregisterListener(onPlaybackListener);
            playbackController.release();
            playbackController = null;
        }

        playbackController = newController;
        // The listener has to move with the controller, or events from the new one would never
        // reach this presenter.
        playbackController.registerListener(onPlaybackListener);

        baseWeakReference.get().onControllerChanged(playbackController);

        // Restarts the same material directly through play, skipping the resume check;
        // updateMaterial sees an equal material and leaves metadata and index alone.
        play(startPosition, playbackMaterial);
    }

    void onTogglePlayPause() {
        // Ignored unless READY, state 7 or a fast action is running; a running fast action goes
        // back to 1.0x instead of toggling pause.
        if (playbackController.getState() != Player.STATE_READY
                && playbackController.getState() != 7
                && !playbackController.isFastActionRunning()) {
            Clog.r(TAG, "onPlay is not ready");
            return;
        }

        if (playbackController.isFastActionRunning()) {
            setSpeed(924, 1.0f);
        } else if (!playbackController.isPlayWhenReady()) {
            playbackController.resume();
        } else {
            playbackController.pause();
        }

        baseWeakReference.get().showControlBar();
    }

    /**
     * Starts playback of the history's material, from the recorded position when resumePlayback is 0.
     *
     * @param resumePlayback - resume mode
     * @param asAlwaysHistoryAction - when false, resumePlayback is saved as the resume preference
     * @param historyInfo - playback history
     */
    public void onPlayWithHistory(int resumePlayback, boolean asAlwaysHistoryAction, HistoryInfo historyInfo) {
        // Storing the choice makes later starts in handlePlayVideoWithHistory skip the dialog: 0
        // then resumes, any value other than 2 starts over.
        if (!asAlwaysHistoryAction) {
            PrefManager.getInstance().putInt("pref_player_resume", resumePlayback);
        }

        // Mode 0 starts at the recorded position; any other mode passes TIME_UNSET and starts from
        // the beginning.
        long startPosition = (resumePlayback == 0) ? (int) historyInfo.currentPosition : C.TIME_UNSET;
        play(startPosition, historyInfo.base);
    }

    /**
     * Play the video at the given index of the {@link PlaybackMaterial#list list of the current playback}.
     *
     */
    public void onPlayByIndex(int nextIndex) {
        // History is recorded first, even when the checks below reject the index.
        recordHistoryWithCurrentPlayback();

        if (playbackMaterial.playIndex == nextIndex) {
            Clog.r(TAG, "playByIndex fail. already playing prev: " + playbackMaterial.playIndex + " next: " + nextIndex);
            return;
        }

        if (playbackMaterial.list == null) {
            Clog.r(TAG, "playByIndex fail. episode list must not be null");
            return;
        }

        if (playbackMaterial.list.size() <= 0) {
            Clog.r(TAG, "playByIndex fail. episode list size more than 0");
            return;
        }

        if (nextIndex < 0) {
            Clog.r(TAG, "playByIndex fail. index more than 0");
            return;
        }

        if (nextIndex >= playbackMaterial.list.size()) {
            Clog.r(TAG, "playByIndex fail. index too big");
            return;
        }

        // Works on a copy so the current material stays intact until the new sources start in
        // play.
        PlaybackMaterial nextMaterial = new PlaybackMaterial(playbackMaterial);
        nextMaterial.playIndex = nextIndex;

        baseWeakReference.get().hideControlBar();

        Object nextItem = nextMaterial.list.get(nextIndex);
        BaseUrlLoader loader = null;

        // An unfetched episode starts a page request whose callback calls this method again with
        // the same index once the list is refreshed.
        if (handlePendingPlayByIndexIfNeeded(nextIndex, nextItem)) {
            Clog.r(TAG, "pending playByIndex. episode not load yet");
            return;
        }

        // SVodEpisodeData with an empty cmd uses StalkerQualityUrlLoader, otherwise
        // StalkerEpisodeUrlLoader. Item types not listed get no loader, so the call ends quietly
        // after hiding the control bar.
        if (nextItem instanceof SVodEpisodeData) {
            SVodEpisodeData stalkerEpisode = (SVodEpisodeData) nextItem;
            if (TextUtils.isEmpty(stalkerEpisode.getCmd())) {
                loader = new StalkerQualityUrlLoader(nextMaterial, onUrlLoadListener);
            } else {
                loader = new StalkerEpisodeUrlLoader(nextMaterial, onUrlLoadListener);
            }
        } else if (nextItem instanceof XVodEpisodeData) {
            loader = new XtreamEpisodeUrlLoader(nextMaterial, onUrlLoadListener);
        } else if (nextItem instanceof Epg) {
            loader = new EpgUrlLoader(nextMaterial, onUrlLoadListener);
        }

        // A false return means the request could not start and is reported as 1925; on success
        // only loading is shown, and the URL arrives later in onUrlLoadListener.
        if (loader != null) {
            if (loader.load(nextItem)) {
                baseWeakReference.get().onLoading(true);
            } else {
                recordHistoryWithCurrentPlayback();
                baseWeakReference.get().onErrorOccurred(1925, nextMaterial);
            }
        }
    }

    /**
     * Play next video from the {@link PlaybackMaterial#list list of the current playback}.
     *
     */
    void onNext() {
        // Rejects the last index: with list size 3 and playIndex 2 nothing happens.
        if (playbackMaterial.list == null || playbackMaterial.playIndex >= playbackMaterial.list.size() - 1) {
            Clog.r(TAG, "next play error");
            return;
        }

        stopPositionUpdate();
        onPlayByIndex(playbackMaterial.playIndex + 1);
    }

    /**
     * This function acts as rewind and previous.
     *
     */
    void onPrevious() {
        // Within the first 60 s of any item after the first, this goes to the previous item. For
        // example, at 45 s on index 2 it plays index 1, while at 90 s it restarts index 2 from
        // zero.
        final int currentPosition = (int) playbackController.getPosition();
        if (playbackMaterial.list != null && playbackMaterial.playIndex > 0 && currentPosition <= 60 * 1000) {
            stopPositionUpdate();
            onPlayByIndex(playbackMaterial.playIndex - 1);
        } else {
            if (playbackController.isFastActionRunning()) {
                Clog.r(TAG, "previous but fastAction running");
                setSpeed(924, 1.0f);
            }

            baseWeakReference.get().showControlBar();

            playbackController.seekTo(0);
            // Without buffered-progress support the whole duration is shown as buffered, matching
            // updatePosition.
            long bufferedPosition = isBufferedProgressSupported() ? 0 : playbackController.getDuration();
            baseWeakReference.get().onPositionUpdated(0, bufferedPosition, playbackController.getDuration());
            playbackController.resume();
        }
    }

    public JumpInterval getCurrentJumpInterval() {
        // Read on every jump, so a change made through onApplyJumpInterval applies from the next
        // press on.
        int id = PrefManager.getInstance().getInt("pref_vod_player_jump_interval", JumpInterval.INTERVAL_AUTO.id);
        return JumpInterval.findJumpIntervalById(id);
    }

    /**
     * Jumps forward by the configured jump interval.
     *
     */
    void onForward() {
        final JumpInterval currentJumpInterval = getCurrentJumpInterval();
        performJumpInterval(924, currentJumpInterval);
    }

    /**
     * Jumps backward by the configured jump interval.
     *
     */
    void onRewind() {
        final JumpInterval currentJumpInterval = getCurrentJumpInterval();
        performJumpInterval(925, currentJumpInterval);
    }

    private void performJumpInterval(int direction, JumpInterval jumpInterval) {
        final long duration = playbackController.getDuration();
        // With no duration yet there is nothing to seek in; a running fast action is only
        // cancelled to 1.0x, and that press does not jump.
        if (C.TIME_UNSET == duration) {
            Clog.r(TAG, PlaybackController.parsePlaybackDirectionToString(direction) + " is not ready");
            return;
        } else if (playbackController.isFastActionRunning()) {
            Clog.r(TAG, PlaybackController.parsePlaybackDirectionToString(direction) + " but fastAction running");
            setSpeed(924, 1.0f);
            return;
        }

        stopPositionUpdate();
        long defaultInterval = 10 * 1000;
        long desiredPosition = 0;
        long tempInterval = 0;
        long currentTimeMillis = System.currentTimeMillis();

        // In auto mode, repeated jumps within 100ms move by a sixtieth of the duration
        if (JumpInterval.INTERVAL_AUTO.equals(jumpInterval)) {
            boolean isContinuouslyByUser = currentTimeMillis - latestSeekTimeMillis < 100;
            tempInterval = isContinuouslyByUser ? duration / 60 : JumpInterval.INTERVAL_10_SEC.interval;
        } else {
            tempInterval = jumpInterval.interval;
        }
        // Every step is at least 10 s. Repeated auto presses on a 30 min item give 1,800,000 / 60
        // = 30,000 ms, while on a 6 min item the 6,000 ms step is raised to 10,000 ms.
        defaultInterval = Math.max(tempInterval, JumpInterval.INTERVAL_10_SEC.interval);

        switch (direction) {
            case 924:
                // Builds on pendingPosition while a seek is still queued, so three quick forward
                // presses of 10 s from 100 s land at 130 s rather than 110 s.
                desiredPosition = ((pendingPosition == C.TIME_UNSET)
                        ? playbackController.getPosition() : pendingPosition) + defaultInterval;
                break;
            case 925:
                desiredPosition = (pendingPosition == C.TIME_UNSET ?
                        playbackController.getPosition() : pendingPosition) - defaultInterval;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + direction);
        }

        latestSeekTimeMillis = currentTimeMillis;
        // The controller validates the target; if it returns TIME_UNSET, the view is still shown
        // the raw target below.
        pendingPosition = playbackController.getValidatedPosition(desiredPosition);
        long bufferedPosition = isBufferedProgressSupported() ? playbackController.getBufferedPosition() : duration;

        baseWeakReference.get().showControlBar();
        baseWeakReference.get().onPositionUpdated(pendingPosition == C.TIME_UNSET ? desiredPosition : pendingPosition, bufferedPosition, duration);

        // The view is told tempInterval from before the 10 s floor, so a repeated auto press on a
        // short item reports the smaller value.
        if (useJumpIntervalNotification()) {
            baseWeakReference.get().onJumpIntervalPerformed(direction, tempInterval);
        }

        // Each press replaces the queued seek, so the controller seeks only once, 500 ms after the
        // last press, using the accumulated position.
        if (hasMessages(MSG_RELEASE)) {
            removeMessages(MSG_RELEASE);
        }

        Message message = obtainMessage(MSG_RELEASE);
        message.obj = pendingPosition;
        sendMessageDelayed(message, 500);
    }

    /**
     * Steps the fast forward speed: 0.6x when paused, then 1.0x, 2.0x, 4.0x, 8.0x and back to 1.0x.
     *
     */
    void onFastForward() {
        // Paused playback resumes at 0.6x. The 0.3x and 0.6x checks use float equality and match
        // only those exact speeds reported back, and any other speed below 8x doubles.
        final float currentSpeed = playbackController.getSpeed();
        if (!playbackController.isPlayWhenReady()) {
            playbackController.resume();
            setSpeed(924, 0.6f);
            return;
        }

        float nextSpeed;
        if (currentSpeed >= 8.0f) {
            nextSpeed = 1.0f;
        } else if (currentSpeed == 0.3f) {
            nextSpeed = 1.0f;
        } else if (currentSpeed == 0.6f) {
            nextSpeed = 1.0f;
        } else {
            nextSpeed = currentSpeed * 2;
        }

        setSpeed(924, nextSpeed);
    }

    /**
     * Steps the rewind speed: 2.0x, 4.0x, 8.0x, then back to normal playback at 1.0x.
     *
     */
    void onFastRewind() {
        // The rewind speed is read for direction 925. Below 1.0x, meaning not yet rewinding, or
        // from 8x, it returns to forward 1.0x through direction 924; otherwise it doubles in
        // reverse.
        final float currentSpeed = playbackController.getSpeed(925);
        float nextSpeed;
        if (currentSpeed >= 8.0f) {
            nextSpeed = 1.0f;
        } else if (currentSpeed < 1.0f) {
            nextSpeed = 1.0f;
        } else {
            nextSpeed = currentSpeed * 2;
        }

        setSpeed(nextSpeed == 1.0f ? 924 : 925, nextSpeed);
    }

    /**
     * Every speed change, including resets to 1.0x from other methods, is reported to the view
     * together with its direction.
     */
    private void setSpeed(int direction, float nextSpeed) {
        playbackController.setSpeed(direction, nextSpeed);
        baseWeakReference.get().onFastPlaybackStarted(direction, nextSpeed);
    }

    protected boolean isEpisode(VodItemBase base) {
        return (base instanceof XVodEpisodeData || base instanceof SVodEpisodeData);
    }

    /**
     * Succeeds only when setVodComplain returns 0; the series flag is sent as 1 or 0 and the vod
     * id as a string.
     */
    boolean onFeedback(int errorType) {
        return MolUtils.setVodComplain(ConnectionsManager.getInstance().getDbId(), hashCode(), errorType,
                playbackMaterial.isSeries ? 1 : 0, String.valueOf(playbackMaterial.vod.getId())) == 0;
    }

    void onApplyJumpInterval(JumpInterval item) {
        // Only stores the id; the next jump reads it through getCurrentJumpInterval.
        PrefManager.getInstance().putInt("pref_vod_player_jump_interval", item.id);
    }

    void onApplyAspectRatio(int modeId) {
        playbackController.setAspectRatioMode(modeId);
    }

    int getAspectRatioMode() {
        return playbackController.getAspectRatioMode();
    }

    boolean onApplyTrack(Track track) {
        return onApplyTrack(track, true);
    }

    /**
     * A successful change stops any fast action. Only user choices are saved, so tracks chosen by
     * restoreTrack never overwrite the saved preference. The CC config flag follows whether the
     * applied track is a closed caption.
     */
    boolean onApplyTrack(Track track, boolean isUserInteract) {
        boolean applied = playbackController.setTrack(track);
        if (applied) {
            if (playbackController.isFastActionRunning()) {
                Clog.r(TAG, "setTrack but fastAction running");
                setSpeed(924, 1.0f);
            }

            if (isUserInteract) {
                recordTrack(playbackMaterial, track);
            }

            MOLTvManager.getInstance().setCcConfigEnable(track.isClosedCaption());
        }

        return applied;
    }

    protected abstract boolean useJumpIntervalNotification();

    /**
     * getConfiguration combines these two sets; their iteration order is kept by Configuration.
     */
    protected abstract Set<Options> getOptions();
    protected abstract Set<Actions> getActions();

    protected abstract boolean isClosedCaptionSupported();
    protected abstract boolean isOnlineSubtitleSupported();
    /**
     * When false, every progress update shows the whole duration as buffered.
     */
    protected abstract boolean isBufferedProgressSupported();

    public abstract String inferTrackName(Track track);

    protected abstract boolean isPlaylistPolicySupported();

    /**
     * play depends on this calling back: onSourceCreated commits the material and starts the
     * controller, while onFailed records history and reports 1924.
     */
    protected abstract void createSources(PlaybackMaterial playbackMaterial, SourceCallback callback);

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    public View getPlayerView() {
        return playbackController.getPlayerView();
    }

    /**
     * Treats an empty list like no list, so title, poster and description lookups fall back to the
     * vod.
     */
    public boolean hasPlaylist() {
        return playbackMaterial.list != null && !playbackMaterial.list.isEmpty();
    }

    public int getPlaylistSize() {
        if (!hasPlaylist()) return 0;
        return playbackMaterial.list.size();
    }

    public PlaybackMaterial getPlaybackMaterial() {
        return playbackMaterial;
    }

    public String getCurrentUri() {
        return playbackMaterial.url;
    }

    public String getCurrentEpisodeId() {
        return playbackMaterial.getEpisodeId();
    }

    public int getCurrentPlayIndex() {
        return playbackMaterial.playIndex;
    }

    public boolean isTrackOffSupported(int trackType) {
        return playbackController.isTrackOffSupported(trackType);
    }

    public String getMainTitle() {
        return (playbackMaterial.vod != null) ? playbackMaterial.vod.getName() : "";
    }

    public String getCurrentTitle() {
        return hasPlaylist() ?
                getTitleByIndex(playbackMaterial.playIndex): getTitle(playbackMaterial.vod);
    }

    /**
     * Out-of-range indices return an empty string rather than the unknown text getTitle would
     * give.
     */
    public String getTitleByIndex(int index) {
        if (playbackMaterial.list == null) return "";
        if (playbackMaterial.list.isEmpty()) return "";
        if (index < 0) return "";
        if (index > playbackMaterial.list.size() - 1) return "";

        return getTitle(playbackMaterial.list.get(index));
    }

    /**
     * Empty episode names fall back to "Episode " plus the number, such as "Episode 3"; any title
     * still empty, including one for an unknown type, becomes the unknown string resource.
     */
    private String getTitle(Object base) {
        String title;
        if (base instanceof SVodData) {
            SVodData data = (SVodData) base;
            title = data.getName();
        } else if (base instanceof XVodData) {
            XVodData data = (XVodData) base;
            title = data.getName();
        } else if (base instanceof SVodEpisodeData) {
            SVodEpisodeData data = (SVodEpisodeData) base;
            title = data.getName();

            if (TextUtils.isEmpty(title)) {
                title = "Episode " + data.getSeriesNumber();
            }
        } else if (base instanceof XVodEpisodeData) {
            XVodEpisodeData data = (XVodEpisodeData) base;
            title = data.getName();

            if (TextUtils.isEmpty(title)) {
                title = "Episode " + data.getEpisodeNum();
            }
        } else if (base instanceof PlaylistVodData) {
            PlaylistVodData data = (PlaylistVodData) base;
            title = data.getName();
        } else if (base instanceof Epg) {
            Epg epg = (Epg) base;
            title = epg.getName();
        } else {
            title = "";
            Clog.r(TAG, "title is unknown");
        }

        if (TextUtils.isEmpty(title)) {
            title = baseWeakReference.get().getViewContext().getString(R.string.unknown);
        }

        return title;
    }

    public String getCurrentPosterUrl() {
        return hasPlaylist() ?
            getPosterUrlByIndex(playbackMaterial.playIndex): getPosterUrl(playbackMaterial.vod);
    }

    public String getPosterUrlByIndex(int index) {
        if (playbackMaterial.list == null) return "";
        if (playbackMaterial.list.isEmpty()) return "";
        if (index < 0) return "";
        if (index > playbackMaterial.list.size() - 1) return "";

        return getPosterUrl(playbackMaterial.list.get(index));
    }

    /**
     * Epg items and unknown types give an empty string, and unlike titles there is no resource
     * fallback; an XVodEpisodeData without info also gives an empty string.
     */
    private String getPosterUrl(Object metaBase) {
        String posterUrl;
        if (metaBase instanceof SVodData) {
            SVodData data = (SVodData) metaBase;
            posterUrl = data.getScreenShotUrl();
        } else if (metaBase instanceof XVodData) {
            XVodData data = (XVodData) metaBase;
            posterUrl = data.getStreamIcon();
        } else if (metaBase instanceof SVodEpisodeData) {
            SVodEpisodeData data = (SVodEpisodeData) metaBase;
            posterUrl = data.getImgPath();
        } else if (metaBase instanceof XVodEpisodeData) {
            XVodEpisodeData data = (XVodEpisodeData) metaBase;
            XEpisodeInfo info = data.getInfo();
            if (info != null) {
                posterUrl = info.getMovieImage();
            } else {
                posterUrl = "";
            }
        } else if (metaBase instanceof PlaylistVodData) {
            PlaylistVodData data = (PlaylistVodData) metaBase;
            posterUrl = data.getLogoUrl();
        } else if (metaBase instanceof Epg){
            posterUrl = "";
        } else {
            posterUrl = "";
            Clog.r(TAG, "poster is unknown");
        }

        return posterUrl;
    }

    public String getCurrentDescription() {
        return hasPlaylist() ?
                getDescriptionByIndex(playbackMaterial.playIndex) : getDescription(playbackMaterial.vod);
    }

    private String getDescriptionByIndex(int index) {
        if (playbackMaterial.list == null) return "";
        if (playbackMaterial.list.isEmpty()) return "";
        if (index < 0) return "";
        if (index > playbackMaterial.list.size() - 1) return "";

        return getDescription(playbackMaterial.list.get(index));
    }

    private String getDescription(Object base) {
        String description = "";
        if (base instanceof SVodData) {
            SVodData data = (SVodData) base;
            description = data.getDescription();
        } else if (base instanceof XVodData) {
            XVodData data = (XVodData) base;
            description = data.getPlot();
        } else if (base instanceof SVodEpisodeData) {
            // no description for this type
        } else if (base instanceof XVodEpisodeData) {
            XVodEpisodeData data = (XVodEpisodeData) base;
            XEpisodeInfo info = data.getInfo();
            if (info != null) {
                description = info.getPlot();
            }
        } else if (base instanceof PlaylistVodData) {
            // no description for this type
        } else if (base instanceof Epg){
            Epg epg = (Epg) base;
            long startTimeMs = epg.getStartTimeMs();
            long endTimeMs = epg.getEndTimeMs();
            long duration = epg.getDuration();

            // EPG items are described by their time span. For example, start 20:00, end 21:30 and
            // duration 5,400,000 ms give "20:00 - 21:30 (90" plus the min string and ")". Integer
            // division drops part minutes, so 89.5 min shows as 89.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    TimeUtils.getTimeFormat(baseWeakReference.get().getViewContext()), Locale.getDefault());
            String start = sdf.format(startTimeMs);
            String end = sdf.format(endTimeMs);
            String minutes = (duration / (60 * 1000)) +
                    baseWeakReference.get().getViewContext().getResources().getString(R.string.min);

            description = start + " - " + end + " (" + minutes + ")";
        } else {
            Clog.r(TAG, "description is unknown");
        }

        // Empty text becomes the unknown string, and a literal n/a in any letter case becomes the
        // no-information string.
        if (TextUtils.isEmpty(description)) {
            description = baseWeakReference.get().getViewContext().getString(R.string.unknown);
        } else if (description.equalsIgnoreCase("n/a")) {
            description = baseWeakReference.get().getViewContext().getString(R.string.no_information);
        }

        return description;
    }

    private void updateMetadata(PlaybackMaterial playbackMaterial, Object metaBase) {
        // Episodes report show, season and episode number, and EPG items report the programme and
        // its channel from LiveManager. These types are tested before VodItemBase, so they get the
        // detailed form. A plain VodItemBase uses the vod name, or the epg name without a vod. A
        // missing local file reports nothing.
        if (metaBase instanceof SVodEpisodeData) {
            SVodEpisodeData stalkerEpisode = (SVodEpisodeData) metaBase;
            baseWeakReference.get().onMetadataUpdated(playbackMaterial.vod.getName(), playbackMaterial.season.getName(),
                    stalkerEpisode.getSeriesNumber(), stalkerEpisode.getName());
        } else if (metaBase instanceof XVodEpisodeData) {
            XVodEpisodeData xtreamEpisode = (XVodEpisodeData) metaBase;
            baseWeakReference.get().onMetadataUpdated(playbackMaterial.vod.getName(), playbackMaterial.season.getName(),
                    xtreamEpisode.getEpisodeNum(), xtreamEpisode.getName());
        }  else if (metaBase instanceof Epg) {
            Epg epg = (Epg) metaBase;
            ServiceInfo channelInfo = LiveManager.getInstance().getChannelInfoByUniqueIdInAll(
                    LiveManager.getInstance().getServiceType(), epg.getServiceInfoUniqueId());
            String channelIcon = LiveManager.getInstance().getIconUrl(channelInfo);

            baseWeakReference.get().onMetadataUpdated(epg.getName(),
                    LiveManager.getInstance().getChannelDisplayNumber(channelInfo), channelInfo.getName(),
                    channelIcon);
        } else if (metaBase instanceof VodItemBase){
            String title = (playbackMaterial.vod != null) ?  playbackMaterial.vod.getName() : playbackMaterial.epg.getName();
            baseWeakReference.get().onMetadataUpdated(title);
        }  else if (metaBase instanceof File) {
            File file = (File) metaBase;
            if (file.exists()) {
                baseWeakReference.get().onMetadataUpdated(file.getName());
            } else {
                Clog.e(TAG, "file player start but invalid file: " + file);
            }
        } else  {
            baseWeakReference.get().onMetadataUpdated(playbackMaterial.title);
        }
    }

    /**
     * The view is notified only when the index actually changes.
     */
    private void updatePlayIndex(int nextPlayIndex) {
        int prevPlayIndex = playbackMaterial.playIndex;
        if (prevPlayIndex != nextPlayIndex) {
            playbackMaterial.playIndex = nextPlayIndex;
            baseWeakReference.get().onPlayIndexChanged(prevPlayIndex, nextPlayIndex);
        }
    }

    private void updateMaterial(PlaybackMaterial next) {
        // An equal material skips metadata and index updates, as when a controller swap restarts
        // the same item.
        if (!playbackMaterial.equals(next)) {
            Clog.r(TAG, "** updateMaterial prev: " + playbackMaterial + " / new: " + next);
            Object metaBase;
            if (5 == next.playType) {
                metaBase = new File(next.url);
            } else {
                metaBase = (next.list != null) ? next.list.get(next.playIndex) : next.vod;
            }
            updateMetadata(next, metaBase);

            updatePlayIndex(next.playIndex);

            playbackMaterial = new PlaybackMaterial(next);
        }
    }

    /**
     * createSources may call back after play returns, so loading is shown immediately, and later
     * state changes clear it.
     */
    private void play(long startTimeMillis, PlaybackMaterial material) {
        final PlaybackMaterial requestedMaterial = material;
        this.createSources(requestedMaterial, new SourceCallback() {
            @Override
            public void onSourceCreated(Source... sources) {
                Clog.r(TAG, "start playback. source: " + requestedMaterial + " startTimeMs: " + startTimeMillis + "ms");
                // The material is committed only once sources exist, and before start, so listener
                // callbacks from the new playback already see the new item.
                updateMaterial(requestedMaterial);
                playbackController.start(startTimeMillis, sources);
                baseWeakReference.get().showControlBar();
            }

            @Override
            public void onFailed() {
                recordHistoryWithCurrentPlayback();
                baseWeakReference.get().onErrorOccurred(1924, requestedMaterial);
            }
        });
        baseWeakReference.get().onLoading(true);
    }

    private void handlePlayVideoWithHistory(PlaybackMaterial playbackMaterial, boolean isReleased) {
        HistoryInfo history = getHistory(playbackMaterial);
        boolean playImmediately = true;
        long startPosition = C.TIME_UNSET;

        int resumePlayback = PrefManager.getInstance().getInt("pref_player_resume", 2);
        // Resume applies only when more than the threshold remains. With a 60,000 ms threshold, an
        // item of 2,400,000 ms stopped at 2,370,000 ms has 30,000 left and starts from the
        // beginning.
        if (history != null
                && getHistoryThreshold() < (history.duration - history.currentPosition)) {
            // Preference default 2 shows the dialog and leaves starting to onPlayWithHistory, 0
            // resumes at the saved position, and any other value starts over.
            switch (resumePlayback) {
                case 2:
                    baseWeakReference.get().hideControlBar();
                    baseWeakReference.get().onLoading(false);
                    baseWeakReference.get().showResumePlaybackDialog(history, isReleased);
                    playImmediately = false;
                    break;
                case 0:
                    startPosition = history.currentPosition;
                    break;
            }
        }

        if (playImmediately) {
            play(startPosition, playbackMaterial);
        }
    }

    private void handlePendingSeeking(long position) {
        // Always resumes after seeking, so a jump made while paused starts playback; clearing
        // pendingPosition lets the next press build on the live position again.
        playbackController.seekTo(position);
        playbackController.resume();
        pendingPosition = C.TIME_UNSET;

        // performJumpInterval stopped the tick, so it is restarted here unless another path has
        // already queued one.
        if (!isPositionUpdating()) {
            updatePosition(playbackController.getPosition(), playbackController.getBufferedPosition(), playbackController.getDuration());
        }
    }

    private void updatePosition(long position, long bufferedPosition, long duration) {
        boolean ended = false;
        // During fast forward the reported position can pass the duration. This sends an ENDED
        // transition through the listener, clamps the position and schedules no further tick. For
        // example, duration 600,000 and position 603,000 at 4x runs handleEnded and shows 600,000.
        if (position > duration && playbackController.getSpeed() > 1.0f) {
            Clog.r(TAG, "current position is over than duration on fast forward");
            onPlaybackListener.onPlayerStateChanged(Player.STATE_READY, Player.STATE_ENDED);
            position = duration;
            ended = true;
        }

        // Removing before re-posting keeps at most one tick queued.
        stopPositionUpdate();

        bufferedPosition = isBufferedProgressSupported() ? bufferedPosition : duration;
        baseWeakReference.get().onPositionUpdated(position, bufferedPosition, duration);
        if (!ended) {
            // Each update queues the next in 500 ms, so ticks continue until stopPositionUpdate
            // runs or the end clamp above applies.
            sendMessageDelayed(obtainMessage(MSG_UPDATE_POSITION), 500);
        }
    }

    private void stopPositionUpdate() {
        if (isPositionUpdating()) {
            removeMessages(MSG_UPDATE_POSITION);
        }
    }

    private boolean isPositionUpdating() {
        return hasMessages(MSG_UPDATE_POSITION);
    }

    /**
     * Gives the menu language index from the TV config for audio (451) or subtitles (452); any
     * other type gets 255, meaning no menu choice.
     */
    private int getTrackIndexFromStack(int trackType) {
        switch (trackType) {
            case 451: return MOLTvManager.getInstance().getConfig(TConfig.CFG_Lang_Audio);
            case 452: return MOLTvManager.getInstance().getConfig(TConfig.CFG_Lang_Subtitle);
        }

        return 255;
    }

    private String getLanguageCodeFromMenu(int indexFromMenu) {
        String[] codes = baseWeakReference.get().getViewContext().getResources().getStringArray(R.array.menu_language_codes);
        // 255 yields an empty code; any other index is used directly on the resource array, so the
        // config value must lie within its length.
        return (indexFromMenu == 255) ? "" : codes[indexFromMenu];
    }

    private String getLanguageDisplayNameFromMenu(int indexFromMenu) {
        String[] names = baseWeakReference.get().getViewContext().getResources().getStringArray(R.array.language_set);
        return (indexFromMenu == 255) ? "" : names[indexFromMenu];
    }

    private void recordTrack(PlaybackMaterial material, Track track) {
        // Nothing is stored without a vod. playType 3 is keyed by the epg id and the rest by the
        // vod id, with empty strings for a missing season or group.
        if (material.vod == null) return;

        String vodId = (material.playType == 3)
                ? material.epg.getEpgId() : material.vod.getId();
        String seriesId = (material.season == null)
                ? "" : material.getSeasonId();
        String groupId = (material.group != null)
                ? material.group.getId() : "";

        VodPlayerOptDBInfo dbInfo = VodManager.get().getVodPlayerOptInfo(vodId, seriesId, groupId);
        // The first choice for an item inserts a row and later choices update it; audio goes to
        // reserve2, subtitles to reserve1, and other types leave both unchanged.
        boolean insertDB = (dbInfo == null);
        if (insertDB) {
            dbInfo = new VodPlayerOptDBInfo();
            dbInfo.setVodId(vodId);
            dbInfo.setSeriesId(seriesId);
            dbInfo.setGroupId(groupId);
        }

        TrackPreferences trackPreferences = new TrackPreferences.Builder()
                .assemble(track)
                .build();
        Clog.r(TAG, PlaybackController.parseTrackTypeToString(track.getTrackType())
                + " recordTrack: " + trackPreferences);

        switch (track.getTrackType()) {
            case 451: dbInfo.setReserve2(trackPreferences.createUniqueId());break;
            case 452: dbInfo.setReserve1(trackPreferences.createUniqueId());break;
        }

        if (insertDB) {
            VodManager.get().insertVodPlayerOptInfo(dbInfo);
        } else {
            VodManager.get().updateVodPlayerOptInfo(dbInfo);
        }
    }

    private void restoreTrack(int trackType, TrackPreferences trackPreferencesForHistory) {
        Track ccSubtitleTrack = playbackController.getClosedCaption();

        Track trackSelectedByMenuIso639 = playbackController.findTrackByIso639(trackType, getLanguageCodeFromMenu(getTrackIndexFromStack(trackType)));
        Track trackSelectedByMenuDisplayName = playbackController.findTrackByDisplayName(trackType, getLanguageDisplayNameFromMenu(getTrackIndexFromStack(trackType)));

        // Priority is saved history, then the menu language by ISO 639 code, then by display name,
        // then closed captions when supported and enabled in config.
        Track newTrack = null;
        if (!TrackPreferences.UNKNOWN.equals(trackPreferencesForHistory.getId())) {
            Track track = playbackController.findTrackById(trackType, trackPreferencesForHistory.getId());
            Track trackByHistoryIso639 = playbackController.findTrackByIso639(trackType, trackPreferencesForHistory.getIso639());
            String iso639 = trackPreferencesForHistory.getIso639();
            // A saved id is used only if that track still has the saved language; otherwise the
            // track found by the saved language is used, and when that is null the off track
            // follows below.
            newTrack = (track != null && iso639.equals(track.getIso639())) ? track : trackByHistoryIso639;

            Clog.r(TAG, "restoreTrack by history. " + PlaybackController.parseTrackTypeToString(trackType) + " format " + newTrack);
        } else if (trackSelectedByMenuIso639 != null) {
            newTrack = trackSelectedByMenuIso639;
            Clog.r(TAG, "restoreTrack by menu setting track(iso639-1). " + PlaybackController.parseTrackTypeToString(trackType) + " format " + newTrack);
        } else if (trackSelectedByMenuDisplayName != null) {
            newTrack = trackSelectedByMenuDisplayName;
            Clog.r(TAG, "restoreTrack by menu setting track(displayName). " + PlaybackController.parseTrackTypeToString(trackType) + " format " + newTrack);
        } else if (isClosedCaptionSupported()
                && MOLTvManager.getInstance().isCcConfigEnabled()
                && ccSubtitleTrack != null) {
            newTrack = ccSubtitleTrack;
            Clog.r(TAG, "restoreTrack by closed caption. " + PlaybackController.parseTrackTypeToString(trackType) + " format " + newTrack);
        }

        boolean isTrackSelect = true;
        // With no match, the type is switched off where the controller supports it; otherwise the
        // controller's own selection stays.
        if (newTrack == null) {
            if (isTrackOffSupported(trackType)) {
                newTrack = Track.createOffTrack(trackType, baseWeakReference.get().getViewContext().getResources());
            } else {
                isTrackSelect = false;
            }
        }

        if (isTrackSelect) {
            // isUserInteract false keeps restored tracks out of the saved preferences.
            onApplyTrack(newTrack, false);
        } else {
            Clog.r(TAG, "** restore " + PlaybackController.parseTrackTypeToString(trackType) + " track failed. cause by track off does not supported **");
        }
    }

    /**
     * Snapshot of a subclass's actions and options. The constructor and getter copy into
     * LinkedHashSet, so iteration keeps the order of the given sets, and later changes to those
     * sets or to a returned set do not reach the stored ones.
     */
    public static class Configuration {
        private final Set<Actions> supportActions;
        private final Set<Options> supportOptions;

        Configuration(Set<Actions> actions, Set<Options> options) {
            supportActions = new LinkedHashSet<>(actions);
            supportOptions = new LinkedHashSet<>(options);
        }

        Set<Options> getSupportOptions() {
            return new LinkedHashSet<>(supportOptions);
        }

        boolean hasAction(Actions action) {
            return supportActions.contains(action);
        }

        boolean hasOption(Options option) {
            return supportOptions.contains(option);
        }
    }

    /**
     * Position and duration are milliseconds as read from the controller, and recordTime is
     * wall-clock milliseconds; handlePlayVideoWithHistory compares duration minus currentPosition
     * with getHistoryThreshold.
     */
    public static class HistoryInfo {
        public PlaybackMaterial base;
        public long currentPosition;
        public long duration;
        public long recordTime;

        public HistoryInfo(PlaybackMaterial base, long currentPosition, long duration, long recordTime) {
            this.base = base;
            this.currentPosition = currentPosition;
            this.duration = duration;
            this.recordTime = recordTime;
        }

        @Override
        public String toString() {
            return "HistoryInfo{" +
                    "base=" + base +
                    ", currentPosition=" + currentPosition +
                    ", duration=" + duration +
                    ", recordTime=" + recordTime +
                    '}';
        }
    }

    public interface SourceCallback {
        void onSourceCreated(Source... sources);
        void onFailed();
    }

    /**
     * handlePlayVideoWithHistory treats a null result as no history and starts from the beginning.
     */
    protected abstract HistoryInfo getHistory(PlaybackMaterial material);
    protected abstract boolean recordHistory(HistoryInfo info);
    protected abstract long getHistoryThreshold();

    /**
     * Builds a new Configuration on each call, reading both abstract sets again.
     */
    public Configuration getConfiguration() {
        return new Configuration(getActions(), getOptions());
    }

    public double getFrameRate() {
        return playbackController.getFrameRate();
    }

    /**
     * Captures the live position and duration at call time; runs before errors, endings, exit and
     * switching to another item.
     */
    private void recordHistoryWithCurrentPlayback() {
        recordHistory(new BasePlaybackPresenter.HistoryInfo(playbackMaterial, playbackController.getPosition(),
                playbackController.getDuration(), System.currentTimeMillis()));
    }

    private VodPlayerOptDBInfo getCurrentPlaybackOption() {
        // The list item, else the vod, else the epg, only picks the kind of key: VodItemBase items
        // use vod id, season and group, while Epg items use the epg id with empty season and
        // group.
        Object current;
        if (playbackMaterial.list != null) {
            current = playbackMaterial.list.get(playbackMaterial.playIndex);
        } else if (playbackMaterial.vod != null) {
            current = playbackMaterial.vod;
        } else {
            current = playbackMaterial.epg;
        }

        // Without any current item there is no key, and null means no saved tracks.
        if (current == null) return null;

        String vodId = "";
        String seriesId = "";
        String groupId = "";
        if (current instanceof VodItemBase) {
            vodId = playbackMaterial.vod.getId();
            seriesId = (playbackMaterial.season == null)
                    ? "" : playbackMaterial.getSeasonId();
            groupId = (playbackMaterial.group != null)
                    ? playbackMaterial.group.getId() : "";
        } else if (current instanceof Epg) {
            vodId = playbackMaterial.epg.getEpgId();
        }

        return VodManager.get().getVodPlayerOptInfo(vodId, seriesId, groupId);
    }

    public void onPreExit() {
        recordHistoryWithCurrentPlayback();
    }

    public void onOnlineSubtitleStart() {
        startOnlineSubtitle(playbackMaterial);
    }

    protected abstract boolean startOnlineSubtitle(PlaybackMaterial material);

    public void onSubtitleDownloaded(String path) {
        // The subtitle info is set before the source is restored, so it is in place when the next
        // onTrackGroupsChanged arrives and applies it.
        Source newSource = addSubtitleToSource(path);
        pendingSubtitleInfo = newSource.getSubtitleInfo();
        playbackController.restoreSource(newSource, 452);
    }

    protected abstract Source addSubtitleToSource(String filePath);

    private PlaybackController pendingController;

    /**
     * Only the newest request survives: a queued message is dropped and its controller released
     * unless it is the same one, and the swap runs 500 ms later. For example, two failures 100 ms
     * apart build two controllers; the first is released and only the second is switched in.
     */
    private void swapController(PlaybackController nextController) {
        if (hasMessages(MSG_SET_CONTROLLER)) {
            removeMessages(MSG_SET_CONTROLLER);
        }
        if (pendingController != null && pendingController != nextController) {
            pendingController.release();
        }
        pendingController = nextController;

        sendMessageDelayed(obtainMessage(MSG_SET_CONTROLLER, nextController), 500);
    }

    public void onPlaylistFocusChanged(int index) {
        // Focusing an episode whose data is not loaded fetches page pageIndex + 1. On success the
        // list is replaced with the series episodes from VodManager and the view gets the page and
        // position minus one; failure reports 1926.
        final Object item = playbackMaterial.list.get(index);

        if (stalkerPlaylistPolicy == null) return;
        if (!needToUpdatePlaylist(item)) return;

        stalkerPlaylistPolicy.requestPageWithAction(((SVodEpisodeData) item).getPageIndex() + 1,
                new StalkerPlaylistPolicy.Action() {
                    @Override
                    public void execute(final int currentPosition, final VodManager.VodPageInfo pageInfo) {
                        playbackMaterial.list = VodManager.get().mStkSeriesData.getEpisodesWithVodItemBase();

                        baseWeakReference.get().onPlaylistUpdated(currentPosition - 1, pageInfo.getVodList());
                    }

                    @Override
                    public void onFailed() {
                        baseWeakReference.get().onErrorOccurred(1926, playbackMaterial);
                    }
                });
    }

    private boolean needToUpdatePlaylist(final Object item) {
        // Only SVodEpisodeData entries reported as empty need a page fetch; every other type is
        // taken as loaded.
        if (item instanceof SVodEpisodeData) {
            return ((SVodEpisodeData) item).isEmpty();
        } else {
            return false;
        }
    }

    private boolean handlePendingPlayByIndexIfNeeded(final int nextIndex, final Object item) {
        // Returns true once a fetch has started, telling the caller to stop. The callback calls
        // onPlayByIndex again, history recording included, now with the loaded item; failure
        // reports 1926 with the current material.
        if (stalkerPlaylistPolicy == null) return false;
        if (!needToUpdatePlaylist(item)) return false;

        baseWeakReference.get().onLoading(true);
        stalkerPlaylistPolicy.requestPageWithAction(((SVodEpisodeData) item).getPageIndex() + 1,
                new StalkerPlaylistPolicy.Action() {
                    @Override
                    public void execute(int currentPosition, final VodManager.VodPageInfo pageInfo) {
                        baseWeakReference.get().onLoading(false);

                        playbackMaterial.list = VodManager.get().mStkSeriesData.getEpisodesWithVodItemBase();

                        baseWeakReference.get().onPlaylistUpdated(currentPosition - 1, pageInfo.getVodList());

                        onPlayByIndex(nextIndex);
                    }

                    @Override
                    public void onFailed() {
                        baseWeakReference.get().onLoading(false);
                        baseWeakReference.get().onErrorOccurred(1926, playbackMaterial);
                    }
                });
        return true;
    }

    private boolean handlePendingEndedIfNeeded(final Object nextItem) {
        // Same page fetch as for playing by index, but a successful fetch ends in the next-play
        // dialog instead of starting playback.
        if (stalkerPlaylistPolicy == null) return false;
        if (!needToUpdatePlaylist(nextItem)) return false;

        baseWeakReference.get().onLoading(true);
        stalkerPlaylistPolicy.requestPageWithAction(((SVodEpisodeData) nextItem).getPageIndex() + 1,
                new StalkerPlaylistPolicy.Action() {
                    @Override
                    public void execute(int currentPosition, final VodManager.VodPageInfo pageInfo) {
                        baseWeakReference.get().onLoading(false);

                        playbackMaterial.list = VodManager.get().mStkSeriesData.getEpisodesWithVodItemBase();
                        baseWeakReference.get().onPlaylistUpdated(currentPosition - 1, pageInfo.getVodList());

                        baseWeakReference.get().showVodNextPlayDialog();
                    }

                    @Override
                    public void onFailed() {
                        baseWeakReference.get().onLoading(false);

                        baseWeakReference.get().onErrorOccurred(1926, playbackMaterial);
                    }
                });
        return true;
    }

    public void onFrameRendererEnabled(boolean enabled) {
        Clog.r(TAG, "onFrameRendererEnabled: " + enabled);

        // Disabling pauses before the view is detached; enabling resumes only after the view is
        // attached again and, on the matching devices, the track type toggled.
        if (!enabled) {
            playbackController.pause();
        }

        View playerView = getPlayerView();
        ViewGroup playerViewContainer = baseWeakReference.get().getPlayerViewContainer();
        if (enabled) {
            playerViewContainer.addView(playerView);
        } else{
            playerViewContainer.removeView(playerView);
        }

        if (Constant.isAmlogicGtvDevice()) {
            // Amlogic GTV devices: toggle track type 450 together with the player view
            playbackController.setTrackEnabled(450, enabled);
        }

        if (enabled) {
            playbackController.resume();
        }
    }

    public int getControllerAliasResId() {
        // Resource id describing the current controller, which can change after a swap.
        return playbackController.getAliasResId();
    }

}
