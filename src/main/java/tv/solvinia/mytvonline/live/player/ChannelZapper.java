/*
 * Runs live TV playback with two players: a data player that downloads a channel and feeds a data
 * source manager, and a render (live) player that reads the manager's live output or a record
 * pipe. zap() picks a media type from a prediction or a pooled detection worker and passes it to a
 * delayed executor. That executor builds the sources and posts release and prepare messages, so
 * all player swaps run in order on one handler. Timeshift and recording pipes attach as sinks to
 * the manager, and seeking or pausing replays them through the render player. A background slot
 * lets a recording continue on its own player while the user zaps elsewhere.
 */
package tv.solvinia.mytvonline.live.player;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.extractor.ts.TimeCalibrator;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Predicate;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.BiPredicate;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.ConnectionsManagerBase;
import tv.solvinia.mytvonline.exolib.Constant;
import tv.solvinia.mytvonline.exolib.SolviniaLoadControlCenter;
import tv.solvinia.mytvonline.exolib.analytics.SolviniaPlayerAnalyticsListener;
import tv.solvinia.mytvonline.exolib.record.RecordingListener;
import tv.solvinia.mytvonline.exolib.renderer.DefaultNullRendererFactory;
import tv.solvinia.mytvonline.exolib.renderer.SolviniaAudioCapabilitiesEditor;
import tv.solvinia.mytvonline.exolib.renderer.SolviniaMediaCodecSelectFactory;
import tv.solvinia.mytvonline.exolib.source.AutoDetectMediaSourceFactory;
import tv.solvinia.mytvonline.exolib.source.BufferDataSource;
import tv.solvinia.mytvonline.exolib.source.RecordSinkAdapterDataSourceManager;
import tv.solvinia.mytvonline.exolib.source.SimpleRecordPipe;
import tv.solvinia.mytvonline.exolib.source.SmartUriPredictor;
import tv.solvinia.mytvonline.exolib.source.UriDetectPredArgResult;
import tv.solvinia.mytvonline.exolib.source.UriMediaTypeDetector;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaBandwidthMeter;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaHttpDataSource;
import tv.solvinia.mytvonline.exolib.util.BufferStatus;
import tv.solvinia.mytvonline.exolib.util.DelayedExecutor;
import tv.solvinia.mytvonline.exolib.util.SolviniaDatabase;
import tv.solvinia.mytvonline.exolib.util.ThreadPollingWorker;
import tv.solvinia.mytvonline.exolib.util.ThreadUtil;
import tv.solvinia.mytvonline.exolib.util.ThreadWorker;
import tv.solvinia.mytvonline.exoplayer.ExoPlayerUtil;
import tv.solvinia.mytvonline.exoplayer.model.CodecConfiguration;
import tv.solvinia.mytvonline.exoplayer.model.Track;
import tv.solvinia.mytvonline.exoplayer.policies.ExoTransferListener;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleCodecEvaluator;
import tv.solvinia.mytvonline.exoplayer.policies.extension.UserAgentManager;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackStatus;
import tv.solvinia.mytvonline.previewChannel.channels.LiveHistoryChannel;
import tv.solvinia.mytvonline.rec.RecordingUtils;

/**
 * Switches channels with a render player (live player) that is fed by a data player,
 * and manages the timeshift and recording pipes attached to the data source.
 */
class ChannelZapper {
    /**
     * Shared by all instances; i() and w() go to the app's log at two levels, and d() output is
     * dropped.
     */
    private static final Logger logger = new Logger("ChannelZapper");
    /**
     * Static, so it is shared by every instance: it holds the keys of recordings in progress. The
     * foreground and background recording listeners add a key on start and remove it on stop, and
     * isCurrentRecordingKey() reads the set.
     */
    private final static Set<String> recordingFiles = new HashSet<>();

    // Source of the live player
    private static final int PLAY_SOURCE_NONE = 0;
    /**
     * Values of mLivePlayerSourceFrom: NONE after stop(), LIVE once the render player reads the
     * data source manager's live output, TIME_SHIFTED once it reads from a record pipe through
     * playTimeshift() or playRecord().
     */
    private static final int PLAY_SOURCE_LIVE = 1;
    private static final int PLAY_SOURCE_TIME_SHIFTED = 2;

    // Recording modes
    private static final int RECORDING = 1;
    /**
     * Values of RecordingListenerImpl.recMode and of the recMode passed to OnRecordingListener;
     * the pipe reports record type 1 as TIME_SHIFT and any other type as RECORDING.
     */
    private static final int TIME_SHIFT = 2;

    /**
     * Given to the media source factory; on each calibration it moves the render player to a
     * standalone media clock.
     */
    private final LiveTimeCalibrator               timeCalibrator = new LiveTimeCalibrator();
    /**
     * Listener for foreground pipes; its recMode must be set before the pipe is attached, so early
     * status updates pick the right pipe.
     */
    private       RecordingListenerImpl            mRecordingListener = new RecordingListenerImpl();
    /**
     * Listener for a pipe fed by the background player; it reports every event with isBackground
     * true.
     */
    private       BgRecordingListenerImpl          mBgRecordingListener = new BgRecordingListenerImpl();
    /**
     * Passed to the data source of the live passthru source, so getBitrate() can read its
     * estimate.
     */
    private       ExoTransferListener              mExoTransferListener = new ExoTransferListener();
    private final SmartUriPredictor                mUriPredictor;
    private final SolviniaDatabase.Directory       mDatabase;
    private final SolviniaBandwidthMeter           mBandwithMeter;
    private final SolviniaLoadControlCenter        mLoadControlCenter;
    private final String                           USER_AGENT;
    private final SolviniaHttpDataSource.Factory   mHttpDataSourceFactory;
    private final SolviniaHttpDataSource.Factory   mRadioHttpDataSourceFactory;
    private final SolviniaMediaCodecSelectFactory  mMediaCodecSelectorFactory;
    private final Context                          mContext;

    /**
     * ZapInfo from the latest zap() call, even before the delayed executor runs; used to spot a
     * re-zap of the same uid and to replay the channel after a user-agent change.
     */
    private       ZapInfo                          mLastZapSeedInfo;
    /**
     * Both are set to the args that ZapperHandler last executed; the crash-check copy is cleared
     * after the first critical codec error, so a channel is blacklisted at most once per zap.
     */
    private       ZapperArgs                       mLastZapInfo, mCrashCheckingZapInfo;

    /**
     * Main Player Section
     */
    private SimpleExoPlayer                        mLivePlayer;
    private BufferStatus                           mLiveBufferStatus;
    private LiveTrackSelector                      mLiveTrackSelector;
    private MediaSource                            mLiveMediaSource;
    /**
     * One of the PLAY_SOURCE_* values; isPlayTimeshift(), isPlayRecord(), overflow() and
     * setPlaybackStatus() all branch on it.
     */
    private int                                    mLivePlayerSourceFrom;
    /**
     * Surround output setting read when the render player was built; isInvalidPlayer() compares it
     * with the current value.
     */
    private int                                    mLiveSurroundSetting;
    /**
     * Detection worker that ZapperHandler is waiting on; zap() resets it when the pool is empty,
     * and it is set to null once a source has been built from its result.
     */
    private ThreadWorker<UriDetectPredArgResult>   mRunningWorker;
    private AnalyticsListener                      mDataAnalyticsListener;

    /**
     * Data Player Section
     */
    private SimpleExoPlayer                        mDataPlayer;
    /**
     * Splits the data player's stream into the render player's live source and any attached sinks
     * (timeshift and recording pipes); null while a radio channel plays.
     */
    private RecordSinkAdapterDataSourceManager     mDataSourceManager;
    private         MediaSource                    mDataMediaSource;
    private         MediaSource                    mTimeshiftMediaSource;
    private         MediaSource                    mRecordingMediaSource;
    /**
     * Detection result and uid bound to the current data player; released by MSG_RELEASE_PLAYER
     * and handed over when the data player moves to or from the background slot.
     */
    private         PlayerPrepareResource          mDataPlayerResource;
    /**
     * Meter given to the current data player; it moves with the player when
     * secedeRecordingPlayer() or a background takeover swaps players.
     */
    private SolviniaBandwidthMeter.BaseBandwidthMeter mDataBandwidthMeter;
    /**
     * Outside listener that receives data player errors and ends, and render player errors after
     * the single renderer retry.
     */
    private DataPlayerEventListener                mEventListener;
    /**
     * Value logger for the foreground source; it swaps with mBgRecordingPcrLogger when the players
     * change roles.
     */
    private         PcrLogger                      mPcrLogger;
    private         OnRecordingListener            mOnRecordingCallback;
    private         OnZapperListener               mOnZapperListener;
    private         FlexibleCodecEvaluator         mCodecEvaluator;
    /**
     * Set by runSportsMode(); while true, onRecordingTimeUpdated() does not clamp the position to
     * the duration, and onReadOverflow() does not reset the speed.
     */
    private         boolean                        mIsSportMode;
    /**
     * Lets overflow() act; it is raised after a live prepare that has a manager, and lowered while
     * a restart is posted, so a burst of overflow events yields one restart.
     */
    private boolean mWaitOverflow;

    private AutoDetectMediaSourceFactory mDataMediaSourceFactory;
    private final ServerConnectionListenerImpl mServerConnectionListener;
    private final UserAgentManager.Listener mUserAgentListener;
    /**
     * Holds eight ChannelDetectWorker objects; zap() takes one and the worker pushes itself back
     * when it completes, so take() blocks while all eight are busy.
     */
    private BlockingDeque<ChannelDetectWorker> mThreadPoolForWorkers;
    /**
     * Last audio track selected on the render player; it is put back when the speed returns to
     * 1.0, after setPlaybackSpeed() or sport mode turned audio off.
     */
    private Track                              audioTrack;


    // Async.
    private final Handler mPlayerHandler;
    /**
     * Delayed executor built with 2000 ms; zap() hands it every request instead of preparing the
     * players directly.
     */
    private       ZapperHandler mZapperHandler;


    /**
     * Timeshift/Recording Player Section
     */
    private SimpleRecordPipe        mRecordingPipe;
    /**
     * Sink for the rolling timeshift buffer; at most one exists, and stop() and MSG_RELEASE_PLAYER
     * always drop it.
     */
    private SimpleRecordPipe        mTimeShiftPipe;
    /**
     * Milliseconds taken off the position and duration in status updates after sport mode;
     * stopSportsMode() sets it, and each release or prepare sets it back to 0.
     */
    private long                    mOffsetForSportMode;


    // Background Recording Section
    private Pair<MediaSource, RecordSinkAdapterDataSourceManager>   mBgRecordingMediaSourcePair;
    private PlayerPrepareResource                           mBgRecordingResource;
    private SimpleExoPlayer                                 mBgRecordingPlayer;
    private SolviniaBandwidthMeter.BaseBandwidthMeter       mBgDataBandwidthMeter;


    // Background Data Transfer Manage
    private PcrLogger                           mBgRecordingPcrLogger;
    /**
     * Transfer source and spec saved from a meter, so its transfer can be ended when a player
     * moves to the background and started again when the player returns to the foreground.
     */
    private SolviniaBandwidthMeter.DataSourcePair mBgBackupTransfer;

    /* ========================================================================================== */
    /* ========================================================================================== */

    public ChannelZapper(Context context,
                         LiveTrackSelector liveTrackSelector,
                         String defaultUserAgent,
                         Looper lopper, String url,
                         FlexibleCodecEvaluator.AudioRestrictedListener listener) {

        // The order here matters: the load control, codec selector factory and codec evaluator
        // must exist before createLivePlayer() runs. The listener fields are instance
        // initializers, so they are already set before this body starts.
        mContext = context;

        // URI media type predictor
        mUriPredictor = SmartUriPredictor.getInstance(context);

        // create DB, bandwidth meter, load control
        mDatabase = SolviniaDatabase.getSingletonInstance(context).open();
        mBandwithMeter = SolviniaBandwidthMeter.getSingletonInstance(context);
        mBandwithMeter.setDatabse(mDatabase);

        // create the BufferController.
        mLoadControlCenter = new SolviniaLoadControlCenter(
                        context,
                        mBandwithMeter.createBandwidthMeter(1),
                        mDatabase,
                        new SolviniaLoadControlCenter.LoadControlCallback() {
                            @Override
                            public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                                // Runs when the data player selects tracks. If the presence of a
                                // video track differs from the presence of a video renderer, the
                                // data player is rebuilt on the handler: audio rendering stays off
                                // when video exists and turns on when it does not. The new player
                                // replaces the old one before the old one is released, and it is
                                // then prepared with the current data source.
                                boolean hasmpeg2Video = SolviniaLoadControlCenter.LoadControlCallback.hasVideoTrack(trackGroups);
                                if (hasmpeg2Video != hasVideoRenderer(renderers)) {
                                    ChannelZapper.this.mPlayerHandler.post(() -> {
                                        SimpleExoPlayer oldPlayer = mDataPlayer;
                                        if (hasmpeg2Video) {
                                            mDataPlayer = createDataPlayer(mContext, mDataBandwidthMeter, true, false);
                                        } else {
                                            mDataPlayer = createDataPlayer(mContext, mDataBandwidthMeter, true, true);
                                        }
                                        oldPlayer.release();
                                        if (mDataMediaSource != null) {
                                            mDataPlayer.prepare(mDataMediaSource);
                                        }
                                    });
                                }

                                // A source with no video track is reported as audio-only on every
                                // track selection, whether or not the player was rebuilt.
                                if (!hasmpeg2Video) {
                                    if (mOnZapperListener != null) {
                                        mOnZapperListener.onAudioOnlySource();
                                    }
                                }
                            }

                            // True when any renderer reports the video track type.
                            boolean hasVideoRenderer(Renderer[] renderers) {
                                for (Renderer renderer : renderers) {
                                    if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO)
                                        return true;
                                }
                                return false;
                            }
                        });

        // User-Agent
        UserAgentManager.UserAgent config = UserAgentManager.getInstance().getUserAgent();
        // Read once at construction time for the detection predicate and both factories;
        // ZapperHandler updates the HTTP factory's default agent again on each zap.
        USER_AGENT = config.getAgent();
        // A user-agent change stops everything, recordings included, then replays the last
        // requested channel so new requests use the new agent.
        mUserAgentListener = (agent) -> {
            stop(true);
            if (mLastZapSeedInfo != null) {
                zap(mLastZapSeedInfo);
            }
        };
        UserAgentManager.getInstance().registerListener(mUserAgentListener);

        // create HttpDataSource Factory
        mHttpDataSourceFactory = buildHttpDataSourceFactory(USER_AGENT);
        // Separate HTTP factory that the media source factory uses for radio channels.
        mRadioHttpDataSourceFactory = new SolviniaHttpDataSource.Factory(USER_AGENT, null, null, 8000, 40000, true, true);

        // create MediaCodec Select factory.
        mMediaCodecSelectorFactory = new SolviniaMediaCodecSelectFactory(false)
                .setOnCriticalCodecSelect(new ChannelZapper.OnCriticalCodecSelect());
        mMediaCodecSelectorFactory.setDisableCodec(new Mp3CodecDisabler());

        // apply the connected server.
        if (url != null) {
            // With a server URL at construction, codec selection and HTTP requests use that
            // server's settings; ServerConnectionListenerImpl updates both later.
            mMediaCodecSelectorFactory.setServerSpecificSelector(url);
            mHttpDataSourceFactory.setSpecificServer(url);
        }

        mCodecEvaluator = new FlexibleCodecEvaluator(new CodecConfiguration("/data/data/tv.solvinia.mytvonline.real/files/library/audio_codec_rtk_10.zip", true, true), listener);

        // Create Main Player
        mLiveTrackSelector = liveTrackSelector;
        // The render player is wrapped by a BufferStatus, which must be rebuilt whenever the
        // player is rebuilt.
        mLivePlayer = createLivePlayer(context, mLiveTrackSelector);
        mLiveBufferStatus = new BufferStatus(mLivePlayer);

        // Create Data Player
        mDataBandwidthMeter = mBandwithMeter.createBandwidthMeter(1);
        mDataPlayer = createDataPlayer(mContext, mDataBandwidthMeter, true, false);

        mThreadPoolForWorkers = new LinkedBlockingDeque<>();
        // Pushes eight detection workers into the pool.
        for(int threadIdx = 0; threadIdx < 8; threadIdx++) {
            mThreadPoolForWorkers.push(new ChannelDetectWorker());
        }

        mPlayerHandler = new ZapperPlayerHandler(lopper);
        // The media source factory posts loader callbacks through mPlayerHandler to
        // AutoDetectMediaLoaderCallback and calibrates time through timeCalibrator.
        mDataMediaSourceFactory = new AutoDetectMediaSourceFactory(context, mHttpDataSourceFactory, mRadioHttpDataSourceFactory, mPlayerHandler, new AutoDetectMediaLoaderCallback(), mDatabase,
                timeCalibrator);

        // Registered with ConnectionsManager; release() removes it.
        mServerConnectionListener = new ServerConnectionListenerImpl();

        // listeners.
        ConnectionsManager.getInstance().addServerConnectionListener(mServerConnectionListener);

        // zapper
        mZapperHandler = new ZapperHandler(mContext);

        logger.i("Created ChannelZapper");
    }

    /**
     * Asks whether a key is in the shared set of recordings in progress.
     */
    static Boolean isCurrentRecordingKey(String key) {
        return recordingFiles.contains(key);
    }


    // For Interface methods in ChannelZapping Controller
    // ==============================================================================================

    /**
     * Whether the surround output setting has changed since the live player was created.
     */
    public boolean isInvalidPlayer() {
        // Reads the global setting on every call, with 0 if it is missing; true means the render
        // player was built for a different surround mode and should be recreated.
        logger.i(
                "isInvalidPlayer - surround output " + mLiveSurroundSetting + " : " + Settings.Global
                        .getInt(mContext.getContentResolver(),
                                "encoded_surround_output", 0));

        return mLiveSurroundSetting
                != Settings.Global.getInt(mContext.getContentResolver(), "encoded_surround_output",
                0);

    }

    /**
     * Picks the extension renderer mode from the surround setting: 0 gives ON, 1 gives PREFER, any
     * other value gives OFF. On devices matched by the first Constant check it is OFF for every
     * value. For example, setting 1 on another device gives PREFER, and the setting is stored in
     * mLiveSurroundSetting for isInvalidPlayer().
     */
    private SimpleExoPlayer createLivePlayer(Context context, LiveTrackSelector trackSelector) {
        int extensionMode;
        int surround;

        surround = Settings.Global
                .getInt(context.getContentResolver(), "encoded_surround_output", 0);

        mLiveSurroundSetting = surround;
        if (surround == 0) {
            if (Constant.isAmlogicGtvDevice()) {
                extensionMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
            } else {
                extensionMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
            }
        } else if (surround == 1) {
            if (Constant.isAmlogicGtvDevice()) {
                extensionMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
            } else {
                extensionMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
            }
        } else {
            if (Constant.isAmlogicGtvDevice()) {
                extensionMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
            } else {
                extensionMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
            }
        }

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                        .setExtensionRendererMode(extensionMode);
        // Each player gets its own codec selector from the shared factory, so server-specific
        // rules set earlier apply.
        renderersFactory.setMediaCodecSelector(mMediaCodecSelectorFactory.create(context));


        // On devices matched by the second Constant check, renderers ask the codec evaluator
        // whether a downloaded audio codec can be used.
        if (Constant.isRealtekAospDevice()) {
            // Check downloaded audio codecs with the codec evaluator
            renderersFactory.setDownloadCodecChecker(mCodecEvaluator);
        }
        renderersFactory.setAudioCapabilitiesEditor(new SolviniaAudioCapabilitiesEditor());

        // create the render player
        SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setLooper(context.getMainLooper())
                .setTrackSelector(trackSelector)
                .setLoadControl(mLoadControlCenter.getRenderLoadControl());

        final SimpleExoPlayer player = playerBuilder.build();
        // Play-when-ready is set up front so every later prepare() starts playback at once.
        player.setPlayWhenReady(true);
        player.addAnalyticsListener(SolviniaPlayerAnalyticsListener.getMainInstance(trackSelector));

        // Listeners that the render player needs: renderer retry, audio restore, buffering notice,
        // first frame.
        player.addListener(mLivePlayerEventListner);
        player.addVideoListener(mLiveVideoListener);

        return player;
    }

    /**
     * Releases the old player before building its replacement and clears the selector's
     * parameters. A new BufferStatus is created so buffer sampling follows the new player, and
     * callers must switch to the returned player.
     */
    public SimpleExoPlayer recreateLivePlayer(LiveTrackSelector trackSelector) {
        logger.i("recreateLivePlayer(%s)", String.valueOf(trackSelector));

        // release prev player.
        mLivePlayer.release();
        mLiveTrackSelector.clearParameters(mContext);

        mLivePlayer = createLivePlayer(mContext, mLiveTrackSelector);
        mLiveBufferStatus = new BufferStatus(mLivePlayer);
        return mLivePlayer;
    }

    /**
     * Builds a player whose renderers come from the null renderer factory, so it only pulls data,
     * optionally rendering audio. With autoAddListener the foreground data listener is attached
     * and bound to the new player; the background player passes false and binds its own listener.
     */
    private SimpleExoPlayer createDataPlayer(Context context, BandwidthMeter meter, boolean autoAddListener, boolean audioRendering) {
        logger.i("Create DataPlayer audioRender="+ audioRendering);
        DefaultNullRendererFactory renderersFactory = new DefaultNullRendererFactory(
                context, audioRendering);
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setLooper(context.getMainLooper())
                .setLoadControl(mLoadControlCenter.getDataLoadControl())
                .setBandwidthMeter(meter);

        SimpleExoPlayer player = builder.build();
        if (autoAddListener) {
            player.addListener(mDataPlayerEventListner);
            mDataPlayerEventListner.enable(player);
        }

        player.setPlayWhenReady(true);
        return player;
    }

    /**
     * Default HTTP factory for TV sources; the server and the user agent can be changed on it
     * later.
     */
    private SolviniaHttpDataSource.Factory buildHttpDataSourceFactory(String agent) {
        return new SolviniaHttpDataSource
                                                      .Factory(agent, null, null,
                        true);
    }

    /**
     * Removes pending prepares and cancels the delayed zap first, so a queued zap cannot start
     * playback again after the stop. With includeRecording false, the data player keeps running
     * while the current channel records, so its pipe still gets data. The timeshift pipe is always
     * detached and released.
     */
    public void stop(boolean includeRecording) {
        logger.i("stop(%s)", includeRecording);


        mPlayerHandler.removeMessages(ChannelZapper.ZapperPlayerHandler.MSG_PREPARE_PLAYER);
        mZapperHandler.cancel();

        if (includeRecording) {
            stopRecord();
            mDataPlayer.stop(true);
            if (mDataPlayerResource != null) {
                mDataPlayerResource.release();
            }
            mDataMediaSource = null;
        } else {
            if (!isCurrentChannelRecording()) {
                mDataPlayer.stop(true);
                if (mDataPlayerResource != null) {
                    mDataPlayerResource.release();
                }
                mDataMediaSource = null;
            }
        }
        mLivePlayer.stop(true);
        mLivePlayerSourceFrom = PLAY_SOURCE_NONE;

        if (mTimeShiftPipe != null) {
            mDataSourceManager.detachSink(mTimeShiftPipe);
            mTimeShiftPipe.release();
            mTimeShiftPipe = null;
        }

        if (includeRecording && isCurrentChannelRecording()) {
            mDataSourceManager.detachSink(mRecordingPipe);

            mRecordingPipe.release();
            mRecordingPipe = null;
        }

        // Clears the selector's parameters so track overrides do not carry over to the next
        // channel.
        mLiveTrackSelector.clearParameters(mContext);
    }

    /**
     * Stops everything, recordings included, and releases both players and the global
     * registrations; the instance should not be used afterwards.
     */
    public void release() {
        logger.i("release()");
        stop(true);
        mZapperHandler.release();
        mDataPlayer.release();
        mLivePlayer.release();
        if (mDataPlayerResource != null) {
            mDataPlayerResource.release();
        }
        ConnectionsManager.getInstance().removeServerConnectionListener(mServerConnectionListener);
        UserAgentManager.getInstance().unregisterListener(mUserAgentListener);
    }

    /**
     * Refused while a timeshift pipe exists or the current channel records. Live starts use offset
     * 0, and other starts keep the given base offset. The pipe taps the data player's manager as a
     * sink, with a cap of 2 h (7,200,000 ms); if its constructor throws IOException, false is
     * returned and mTimeShiftPipe stays null.
     */
    public boolean startTimeShiftRecord(final String path, boolean fromLive, long baseOffsetTime) {
        if (mTimeShiftPipe != null) {
            logger.w("startTimeShiftRecord - already performing TimeShift");
            return false;
        }

        if (isCurrentChannelRecording()) {
            logger.w("startTimeShiftRecord - now Recording");
            return false;
        }

        logger.i("startTimeShiftRecord(%s, %s, %d)", path, fromLive, baseOffsetTime);

        baseOffsetTime = fromLive ? 0 : baseOffsetTime;

        // First, create the pipe with the running player & manager
        try {
            mTimeShiftPipe = new SimpleRecordPipe(mContext, "TimeShift", mDataPlayer, mDataSourceManager, path, null,
                    11280, baseOffsetTime, 1, 60 * 60 * 1000 * 2/*max 2hours*/);
            // recMode is set before the listener is attached, so the first status callbacks read
            // the timeshift pipe.
            mRecordingListener.recMode = TIME_SHIFT;
            mTimeShiftPipe.setListener(mPlayerHandler, mRecordingListener);
            mDataSourceManager.attachSink(mTimeShiftPipe);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Throws unless a timeshift pipe exists. When stopRenderer is false, only devices matched by
     * the second Constant check stop (without reset) before re-preparing. The read offset is set
     * before the source is built, so the new BufferDataSource starts reading at that offset.
     */
    public void playTimeshift(long offset, boolean stopRenderer) {
        logger.i("playTimeshift(%d, %s)", offset, stopRenderer);


        if (mTimeShiftPipe == null) {
            throw new UnsupportedOperationException("Now, not timeshift mode!");
        }

        if (stopRenderer) {
            mLivePlayer.stop(true);
        } else {
            if(Constant.isRealtekAospDevice()) {
                mLivePlayer.stop(false);
            }
        }

        mTimeShiftPipe.setReadTimeOffset(offset);
        mLiveMediaSource =
                new ProgressiveMediaSource.Factory(
                        new DefaultDataSourceFactory(mContext,
                                new BufferDataSource.Factory(mTimeShiftPipe)))
                        .createMediaSource(Uri.parse("timeshift://1"));

        // Stored as mTimeshiftMediaSource; isPlayTimeshift() compares it by identity with
        // mLiveMediaSource.
        mLivePlayer.prepare(mLiveMediaSource);
        mLivePlayerSourceFrom = PLAY_SOURCE_TIME_SHIFTED;
        mTimeshiftMediaSource = mLiveMediaSource;
    }

    /**
     * The pipe is detached before it is released so the manager stops writing to it. A reference
     * is kept so its files can still be removed after the field is cleared, and release(delete)
     * uses the same flag as the file removal.
     */
    public void stopTimeShiftRecord(boolean delete) {
        logger.i("stopTimeShiftRecord(%s)", delete);
        if (mTimeShiftPipe != null) {
            mDataSourceManager.detachSink(mTimeShiftPipe);
            SimpleRecordPipe pipe = mTimeShiftPipe;
            setNullTimeShiftPipe(delete);
            if (delete) {
                try {
                    pipe.removeRecordFiles();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared even if no pipe existed, so isPlayTimeshift() turns false.
        mTimeshiftMediaSource = null;
    }

    public  void stopTimeShiftRecord() {
        logger.i("stopTimeShiftRecord()");
        stopTimeShiftRecord(true);
    }

    /**
     * A timeshift pipe counts only while it reports itself enabled.
     */
    public boolean isTimeShiftRecording() {
        return mTimeShiftPipe != null && mTimeShiftPipe.enable();
    }

    // ----------------------------------------------------------------------------------------------------
    private void setNullTimeShiftPipe(boolean reset) {
        if (mTimeShiftPipe != null) {
            mTimeShiftPipe.release(reset);
            mTimeShiftPipe = null;
        }
    }

    // ----------------------------------------------------------------------------------------------------
    public boolean startRecord(String path, String uid, boolean encrypted,
                               String serviceName) {
        logger.i("startRecord(%s, %s, %s, %s)", path, uid, encrypted, serviceName);

        path = path.trim();
        if (mRecordingPipe != null) {
            logger.w("startRecord - Already recording");
            return false;
        }

        long baseOffsetTime = 0;


        if (isLivePlaying() && mLivePlayerSourceFrom == PLAY_SOURCE_LIVE) {
            baseOffsetTime = getLivePlayer().getCurrentPosition();
        } else {
            if (isPlayTimeshift()) {
                logger.w("startRecord - timeShiftPlaying");

                stopTimeShiftRecord();

                if(Constant.isRealtekAospDevice()) {
                    mLivePlayer.stop(false);
                }


                connectRunningDataPlayer(mContext, true);

                if (getLivePlayer().getCurrentPosition() != 0) {
                    baseOffsetTime = getDataPlayer().getCurrentPosition();
                }
            } else {
                baseOffsetTime = getDataPlayer().getCurrentPosition();
            }
        }

        logger.i("startRecord - baseOffsetTime:" + baseOffsetTime);

        // A timeshift buffer that was not being replayed is removed here, files included, because
        // both pipes cannot run at once.
        if (mTimeShiftPipe != null) {
            mDataSourceManager.detachSink(mTimeShiftPipe);
            mTimeShiftPipe.release();
            try {
                mTimeShiftPipe.removeRecordFiles();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mTimeShiftPipe = null;
        }

        // Making record entry.

        try {
            // The service name is stored in the record metadata under #EXTGRP.
            ContentValues videoTracks = new ContentValues();
            videoTracks.put("#EXTGRP", serviceName);

            // Mode 0 and Long.MAX_VALUE give an uncapped recording, unlike the two-hour timeshift
            // pipe.
            mRecordingPipe = new SimpleRecordPipe(mContext, uid, mDataPlayer, mDataSourceManager, path,
                    (videoTracks != null ? videoTracks : null),
                    11280,
                    baseOffsetTime,
                    0,
                    Long.MAX_VALUE);

            mRecordingListener.recMode = RECORDING;
            mRecordingPipe.setListener(mPlayerHandler, mRecordingListener);
            mDataSourceManager.attachSink(mRecordingPipe);
            // The lock property is 1 for encrypted recordings and 0 otherwise.
            setRecordProperty(SimpleRecordPipe.RecordPropertyEnum.PROP_LOCK, encrypted ? 1 : 0);
        } catch (IOException e) {
            // After an IOException the half-built pipe is detached and released, so isRecording()
            // reports false again.
            if (mRecordingPipe != null) {
                mDataSourceManager.detachSink(mRecordingPipe);
                mRecordingPipe.release();
                mRecordingPipe = null;
            }
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Same steps as playTimeshift(), but it reads the recording pipe; throws unless a recording
     * exists.
     */
    public void playRecord(long offset, boolean stopRenderer) {
        logger.i("playRecord(%d, %s)", offset, stopRenderer);


        if (mRecordingPipe == null) {
            throw new UnsupportedOperationException("Now, not recording mode!");
        }

        if (stopRenderer) {
            mLivePlayer.stop(true);
        } else {
            if(Constant.isRealtekAospDevice()) {
                mLivePlayer.stop(false);
            }
        }

        mRecordingPipe.setReadTimeOffset(offset);

        mLiveMediaSource = new ProgressiveMediaSource
                .Factory(new DefaultDataSourceFactory(mContext, new BufferDataSource.Factory(mRecordingPipe)))
                .createMediaSource(Uri.parse("timeshift://1"));

        mLivePlayer.prepare(mLiveMediaSource);
        mLivePlayerSourceFrom = PLAY_SOURCE_TIME_SHIFTED;
        // Stored so isPlayRecord() can compare it by identity with mLiveMediaSource.
        mRecordingMediaSource = mLiveMediaSource;
    }

    /**
     * Stops the background player first so nothing more is written, then detaches the pipe from
     * the manager that feeds it: the background pair's manager if present, else the foreground
     * one. Thumbnails are then checked in the recording's parent directory before the pipe is
     * released with the reset flag.
     */
    public void stopRecord(final boolean reset) {
        logger.i("stopRecord(%s)", reset);

        // The background player is stopped and released whenever it exists.
        if (mBgRecordingPlayer != null) {
            mBgRecordingPlayer.stop(true);
            mBgRecordingPlayer.release();
            mBgRecordingResource.release();
            mBgRecordingPlayer = null;
        }

        if (mRecordingPipe != null) {

            File recordDIr = mRecordingPipe.path;

            recordDIr.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith("ts");
                }
            });


            if (mBgRecordingMediaSourcePair != null) {
                mBgRecordingMediaSourcePair.second.detachSink(mRecordingPipe);
            } else {
                mDataSourceManager.detachSink(mRecordingPipe);
            }

            String recordDirectoryPath = mRecordingPipe.path.getParent();
            RecordingUtils.Companion.findMissingThumbnailList(recordDirectoryPath, false);

            mRecordingPipe.release(reset);
            mRecordingPipe = null;
        }
        mRecordingMediaSource = null;
        mBgRecordingMediaSourcePair = null;
    }


    /**
     * Stops with reset true.
     */
    public void stopRecord() {
        stopRecord(true);
    }

    public boolean isRecording() {
        return mRecordingPipe != null;
    }

    /**
     * Background only counts while the background player is actually playing.
     */
    public boolean isBgRecording() {
        return mRecordingPipe != null && mBgRecordingPlayer != null && mBgRecordingPlayer.isPlaying();
    }

    /**
     * Compares the pipe's id with the uid that ZapperHandler last executed, not with the latest
     * zap() request.
     */
    public boolean isCurrentChannelRecording() {
        return mRecordingPipe != null && mLastZapInfo != null && mRecordingPipe.id.equals(mLastZapInfo.uid);
    }


    /**
     * True only while the render player reads the very source object that playRecord() built.
     */
    public boolean isPlayRecord() {
        return mLivePlayerSourceFrom == PLAY_SOURCE_TIME_SHIFTED && mRecordingPipe != null &&
                mRecordingMediaSource != null && mRecordingMediaSource == mLiveMediaSource;
    }

    public boolean isPlayTimeshift() {
        return mLivePlayerSourceFrom == PLAY_SOURCE_TIME_SHIFTED && mTimeShiftPipe != null
                && mTimeshiftMediaSource != null && mTimeshiftMediaSource == mLiveMediaSource;
    }

    /**
     * Sets the property on the recording pipe, or returns false if none exists; an IOException
     * from the pipe passes to the caller.
     */
    public boolean setRecordProperty(SimpleRecordPipe.RecordPropertyEnum param, int value) throws IOException {
        if (mRecordingPipe != null) {
            return mRecordingPipe.setProperty(param, value);
        }
        return false;
    }

    // ----------------------------------------------------------------------------------------------------

    public class SolviniaExoPlaybackException extends ExoPlaybackException {
        public final boolean tryRecovery;

        protected SolviniaExoPlaybackException(int type, Throwable cause, boolean tryRecovery) {
            super(type, cause);
            this.tryRecovery = tryRecovery;
        }
    }

    /**
     * Wraps source, renderer, unexpected and type-4 errors with the tryRecovery flag, which is
     * false unless set; other types pass through unchanged.
     */
    public class SolviniaExoPlaybackExceptionFactory {
        private boolean tryRecovery = false;

        SolviniaExoPlaybackExceptionFactory setTryRecovery(boolean tryRecovery) {
            this.tryRecovery = tryRecovery;
            return this;
        }

        ExoPlaybackException build(ExoPlaybackException origin) {
            switch (origin.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                case ExoPlaybackException.TYPE_RENDERER:
                case ExoPlaybackException.TYPE_UNEXPECTED:
                case 4:
                    return new SolviniaExoPlaybackException(
                        origin.type, origin.getCause(), this.tryRecovery);
            }
            return origin;
        }
    }

    /**
     * Sink-overflow handler that the manager calls. It acts only when the render player is in live
     * mode and its private state is buffering. It then stops the render player and reconnects it
     * to the live output at a key frame, with mWaitOverflow kept low until the posted restart
     * runs.
     */
    public void overflow() {
        if (!mWaitOverflow) {
            return;
        }

        if (mLivePlayerSourceFrom == PLAY_SOURCE_LIVE &&
            mLivePlayer.getPrivPlaybackState() == Player.STATE_BUFFERING) {

            mWaitOverflow = false;
            mPlayerHandler.post(() -> {
                Clog.e("ChannelZapper", "Overlow Sink of Data player, so restart rendering player!");
                mLivePlayer.stop(true);
                connectRunningDataPlayer(mContext, true);
                mWaitOverflow = true;
            });
        }
    }

    /**
     * The critical-codec callback for code 1 blacklists the uid of the zap being checked, on the
     * player handler, and clears the check so it fires only once. It always returns false.
     */
    class OnCriticalCodecSelect implements Predicate<Integer> {

        @Override
        public boolean evaluate(Integer error) {
            if(error == 1 && mCrashCheckingZapInfo != null) {
                ZapperArgs zapInfoArg = mCrashCheckingZapInfo;
                mPlayerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LiveHistoryChannel.Manager.addLauncherChannelHistoryBlackListItem(zapInfoArg.uid);
                    }
                });
                mCrashCheckingZapInfo = null;
            }
            return false;
        }
    }

    /**
     * Returns true only for that decoder name together with the audio/mpeg MIME type.
     */
    private class Mp3CodecDisabler implements BiPredicate<MediaCodecInfo, String> {

        @Override
        public boolean test(MediaCodecInfo mediaCodecInfo, String mimeType) {
            final String disableCodec = "c2.android.mp3.decoder";
            final String disableMime = "audio/mpeg";

            return disableCodec.equals(mediaCodecInfo.name) && disableMime.equals(mimeType);
        }
    }


    /**
     * A null info throws at once. If a recording runs, the uid matches the previous request and
     * the data player has a source, the same player switches URL in place and skips the delayed
     * executor. Otherwise a foreground recording of the current channel moves to the background
     * player so it continues. The media type then comes from the predictor, or from a pooled
     * detection worker when the predictor returns -1.
     */
    public void zap(ZapInfo info) {
        Objects.requireNonNull(info, "zap - param null");

        // get the last played service uid.

        String lastServiceId = mLastZapSeedInfo != null ? mLastZapSeedInfo.uid : null;
        mLastZapSeedInfo = info;

        // If already this channel is recording.
        if (isRecording() && info.uid.equals(lastServiceId) && mDataPlayer.getPrivMediaSource() != null) {
            restartDataPlayerWithNewChannel(mDataPlayer, false, info);
            logger.i("zap restart data player(ott - %s)", info.name);
            return;
        }

        // If same service recording started, change the data player to the background player.
        if (!isBgRecording() && isCurrentChannelRecording()) {
            secedeRecordingPlayer();
        }

        Uri uri = Uri.parse(info.url);
        // Detect actual MediaType using smart-predictor,etc.
        ThreadWorker<UriDetectPredArgResult> uriDetectWorker = null;

        // First, Predict it.
        int prediction = mUriPredictor.prediction(uri);
        if (prediction != -1) {
            uriDetectWorker = new PreFixedWorker(uri, prediction);
        }

        // If not predictable, do it real-detection.
        if (uriDetectWorker == null) {
            // With no free worker, the running one is reset so it can finish and return to the
            // pool; take() blocks until a worker is pushed back.
            if (mThreadPoolForWorkers.isEmpty() && mRunningWorker != null) {
                mRunningWorker.reset();
            }

            ChannelDetectWorker detectWorker;
            try {
                detectWorker = mThreadPoolForWorkers.take();
                uriDetectWorker = detectWorker;
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the zap with no request queued.
                Clog.e("ChannelZapper", "zap - InterruptedException");
                e.printStackTrace();
                return;
            }

            detectWorker.casting(UriMediaTypeDetector.createUriDetectPredicate(USER_AGENT),
                    UriMediaTypeDetector.createArgResult(uri));
        }
        // Use ZapperHandler for delaying burst event.
        mZapperHandler.start(new ZapperArgs(info.serviceType, uriDetectWorker, info.uid));

        logger.i("zap complete(ott - %s)", info.name);

    }

    /**
     * Worker whose result already exists, made from the predicted media type, so no network
     * detection is needed.
     */
    private class PreFixedWorker implements ThreadWorker<UriDetectPredArgResult> {
        private final UriDetectPredArgResult result;

        PreFixedWorker(Uri uri, int mediaType) {
            this.result = new ArgResult(uri, mediaType);
        }

        @Override
        public UriDetectPredArgResult result() {
            return result;
        }

        @Override
        public UriDetectPredArgResult peekResult() {
            return result;
        }

        class ArgResult extends UriDetectPredArgResult {
            private final int type;

            ArgResult(Uri uri, int type) {
                super(uri);
                this.type = type;
            }

            @Override
            public int resultMediaType() {
                return type;
            }
        }
    }

    /**
     * When detection completes, the worker pushes itself to the front of the pool, ready for the
     * next take().
     */
    private class ChannelDetectWorker<UriDetectPredArgResult> extends ThreadPollingWorker<UriDetectPredArgResult> {
        @Override
        public void onComplete() {
            super.onComplete();

            mThreadPoolForWorkers.push(this);
        }
    }

    /**
     * Everything ZapperHandler needs for one zap: service type, the worker that holds the detected
     * type, and the channel uid.
     */
    private class ZapperArgs {
        int serviceType;
        ThreadWorker<UriDetectPredArgResult> detectWorker;
        String uid;

        ZapperArgs(int serviceType, ThreadWorker<UriDetectPredArgResult> worker, String uid) {
            this.serviceType = serviceType;
            this.detectWorker = worker;
            this.uid = uid;
        }
    }

    /**
     * Executes a queued zap. It first queues release of the current resource, with arg1 1 so that
     * exact resource is released even after the field is replaced below. It then blocks in
     * waitReady() until detection finishes and builds the sources. Last, it queues
     * MSG_PREPARE_PLAYER with the uid, so the release runs before the prepare on the handler.
     */
    private class ZapperHandler extends DelayedExecutor<ZapperArgs> {
        ZapperHandler(Context context) {

            super(2000L);
        }

        @Override
        public boolean execute(ZapperArgs param) {
            logger.i("ZapperHandler - execute");

            mPlayerHandler.removeMessages(ZapperPlayerHandler.MSG_RELEASE_PLAYER);
            mPlayerHandler.removeMessages(ZapperPlayerHandler.MSG_PREPARE_PLAYER);
            mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(ZapperPlayerHandler.MSG_RELEASE_PLAYER, 1, 0, mDataPlayerResource));


            // True when no render source existed yet; only then is onReady() sent.
            boolean chanChangeFromOtt = mLiveMediaSource == null ? true : false;

            mCrashCheckingZapInfo = mLastZapInfo = param;

            try {
                mRunningWorker = param.detectWorker;
                mRunningWorker.waitReady();

                // create altered data source.
                mHttpDataSourceFactory.setDefaultUserAgent(UserAgentManager.getInstance().getUserAgent().getAgent());

                // Radio plays its source directly in the render player, with no data player or
                // manager, so pipes cannot attach.
                if (param.serviceType == TVConstants.ServiceType.RADIO) {
                    Clog.d("ChannelZapper", "ZapperHandler - Radio Channel");

                    mDataMediaSource = null;
                    mDataSourceManager = null;
                    mLiveMediaSource = mDataMediaSourceFactory.createMediaSourceForRadio(param.detectWorker);
                    mRunningWorker = null;

                } else {
                    Clog.d("ChannelZapper", "ZapperHandler - Tv Channel");

                    Pair<MediaSource, RecordSinkAdapterDataSourceManager> recordingSourcePair = null;
                    // Zapping back to the uid recorded in the background reuses that source and
                    // manager and advances the live output to a key frame, so the render player
                    // starts at a decodable point.
                    if (mRecordingPipe != null && mBgRecordingMediaSourcePair != null && param.uid.equals(mRecordingPipe.id)) {
                        recordingSourcePair = mBgRecordingMediaSourcePair;
                        recordingSourcePair.second.advanceLiveSourceToKeyFrame();
                        mPcrLogger = mBgRecordingPcrLogger;
                        mBgRecordingMediaSourcePair = null;
                    } else {
                        // create source.
                        mPcrLogger = new PcrLogger();
                        mDataMediaSourceFactory.setPcrLogger(mPcrLogger);
                        recordingSourcePair = mDataMediaSourceFactory.createMediaSource(param.detectWorker);
                        boolean isHls = recordingSourcePair.first instanceof HlsMediaSource;
                    }
                    

                    // assign to created source values.
                    mDataMediaSource = recordingSourcePair.first;
                    mDataSourceManager = recordingSourcePair.second;

                    // The resource keeps the detection result so its release frees what the worker
                    // held.
                    mDataPlayerResource = new PlayerPrepareResource(param.detectWorker.result(),
                                    param.detectWorker.result().getUri(),
                                    param.detectWorker.result().resultMediaType(), param.uid);
                    mRunningWorker = null;
                    
                    // The render player reads the manager's live output through a progressive
                    // source, with the manager's own extractor factory.
                    mLiveMediaSource = new ProgressiveMediaSource.
                                    Factory(new DefaultDataSourceFactory(mContext, mExoTransferListener,
                                    new BufferDataSource.Factory(mDataSourceManager.getLiveSource())),
                                    mDataSourceManager.buildExtractorFactory())
                                    .createMediaSource(Uri.parse("passthru://1"));
                    
                }

                mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(ZapperPlayerHandler.MSG_PREPARE_PLAYER, param.serviceType, 0, param.uid));

                if (chanChangeFromOtt) {
                    if (mOnRecordingCallback != null) mOnRecordingCallback.onReady();

                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        }
    }


    /**
     * Runs release and prepare for zaps on the constructor's looper, keeping them in the order
     * they were sent.
     */
    private class ZapperPlayerHandler extends Handler {

        private static final int MSG_RELEASE_PLAYER = 9001;
        private static final int MSG_PREPARE_PLAYER = 9002;

        public ZapperPlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RELEASE_PLAYER:
                    mDataPlayer.stop(true);
                    // arg1 1 releases the resource carried in obj; any other value releases
                    // whatever resource is current when the message runs.
                    PlayerPrepareResource releaseResource = msg.arg1 == 1 ? (PlayerPrepareResource) msg.obj : mDataPlayerResource;
                    if (releaseResource != null) {
                        releaseResource.release();
                    }
                    mLivePlayer.stop(true);

                    // take care of the timeshift mode.
                    setNullTimeShiftPipe(true);

                    // clear the parameters
                    mLiveTrackSelector.clearParameters(mContext);
                    mOffsetForSportMode = 0;

                    break;

                // When obj matches the recording uid, the background player becomes the data
                // player again, undoing secedeRecordingPlayer(). The listeners move back to
                // foreground ones, and the saved transfer restarts on its meter so bandwidth
                // readings continue. That player is already running, so it is not prepared again;
                // otherwise the new data source is prepared.
                case MSG_PREPARE_PLAYER:
                    boolean newDataPlayerUse = false;
                    if (mRecordingPipe != null && msg.obj != null && ((String) msg.obj).equals(mRecordingPipe.id)) {
                        mRecordingPipe.clearListener();
                        mDataPlayer.release();
                        mDataPlayer = mBgRecordingPlayer;
                        if (mDataPlayerResource != null) {
                            mDataPlayerResource.release();
                        }
                        mDataPlayerResource = mBgRecordingResource;
                        mBgRecordingPlayer.removeListener(mBgDataPlayerEventListner);
                        mBgDataPlayerEventListner.disable();
                        mBgRecordingPlayer = null;
                        mBgRecordingResource = null;
                        mDataPlayer.addListener(mDataPlayerEventListner);
                        mDataPlayerEventListner.enable(mDataPlayer);
                        mRecordingPipe.setListener(mPlayerHandler, mRecordingListener);
                        mBgDataBandwidthMeter.enable();
                        mBgDataBandwidthMeter.getTransferListener().onTransferInitializing(mBgBackupTransfer.source, mBgBackupTransfer.dataSpec, true);
                        mBgDataBandwidthMeter.getTransferListener().onTransferStart(mBgBackupTransfer.source, mBgBackupTransfer.dataSpec, true);
                        mDataBandwidthMeter = mBgDataBandwidthMeter;
                        newDataPlayerUse = true;
                    }

                    if (!newDataPlayerUse && mDataMediaSource != null) {
                        mDataPlayer.prepare(mDataMediaSource);
                        mDataPlayer.setPlayWhenReady(true);
                    }


                    mOffsetForSportMode = 0;
                    // The render player is always prepared here and marked live.
                    mLivePlayer.prepare(mLiveMediaSource);
                    mLivePlayerSourceFrom = PLAY_SOURCE_LIVE;
                    mLivePlayer.setPlayWhenReady(true);

                    // The stable-source buffer setting is turned on for media type 7 and off for
                    // anything else, posted so it runs after this message.
                    if (mDataSourceManager != null && mDataSourceManager.getMediaType() == 7) {
                        mPlayerHandler.post(() -> {
                            mLoadControlCenter.setStableSourceBufferSetting(true);
                        });
                    } else {
                        mPlayerHandler.post(() -> {
                            mLoadControlCenter.setStableSourceBufferSetting(false);
                        });
                    }

                    // notify to player ctrl.
                    if (mOnZapperListener != null) mOnZapperListener.onChannelChanged();

                    // Overflow restarts are armed only when a manager exists, so never for radio.
                    if (mDataSourceManager != null) {
                        mDataSourceManager.setSinkOverflowEventHandler(ChannelZapper.this::overflow);
                        mWaitOverflow = true;
                    }

                    break;
            }

        }
    }

    /**
     * Detection result, URI, type and uid of what a data player was prepared with. release() is
     * synchronized and runs once thanks to the enable flag, and the background resource has a null
     * result, so nothing is freed for it.
     */
    class PlayerPrepareResource {
        private final Uri uri;
        private final UriDetectPredArgResult argResult;
        private final int mediaType;
        private final String uid;
        private boolean enable;

        public PlayerPrepareResource(final UriDetectPredArgResult result, Uri uri, int mediaType, String uid) {
            this.argResult = result;
            this.uri = uri;
            this.mediaType = mediaType;
            this.uid = uid;
            this.enable = true;
        }

        public synchronized void release() {
            if (enable && argResult != null) {
                argResult.release();
            }
            enable = false;
        }
    }

    /**
     * Keeps the last value it was given and always accepts it.
     */
    class PcrLogger implements Predicate<Long> {
        private long pcrValue;

        @Override
        public boolean evaluate(Long val) {
            pcrValue = val;
            return true;
        }
    }

    // ----------------------------------------------------------------------------------------------------

    public void stopLivePlayer() {
        logger.i("stopLivePlayer()");
        mLivePlayer.stop(true);
    }

    /**
     * True when ready or buffering with no suppression, or whenever the render player is loading.
     */
    boolean isLivePlaying() {
        Clog.r("ChannelZapper", "isLivePlaying - mLivePlayer.getPlaybackState() : " + mLivePlayer.getPlaybackState() + ", mLivePlayer.getPlaybackSuppressionReason() : " + mLivePlayer.getPlaybackSuppressionReason() + ", mLivePlayer.isLoading() : " + mLivePlayer.isLoading());
        return ((mLivePlayer.getPlaybackState() == ExoPlayer.STATE_READY || mLivePlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING) &&
               mLivePlayer.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE) ||
               mLivePlayer.isLoading();
    }


    SimpleExoPlayer getLivePlayer() {
        return mLivePlayer;
    }

    SimpleExoPlayer getDataPlayer() {
        return mDataPlayer;
    }

    TrackSelectionArray getCurrentTrackSelections() {
        return mLivePlayer.getCurrentTrackSelections();
    }

    /**
     * Set playback/pause
     * @param nOverWritePlaybackStatus from PlaybackStatus (0: play, 1: pause, other: toggle)
     * @return 0 if playing, 1 if paused
     */
    int setPlaybackStatus(int nOverWritePlaybackStatus) {
        // Resuming also resets any speed other than 1.0 and leaves sport mode. In live mode,
        // resuming seeks through setPlaybackPosition() to the player's content position. For
        // example, pausing live at 30,000 ms with a timeshift pipe and resuming replays that pipe
        // from offset 30,000. That call throws when no pipe exists.
        Clog.d("ChannelZapper", "setPlaybackStatus : "+PlaybackStatus.statusToString(nOverWritePlaybackStatus));

        boolean playStatus;

        switch (nOverWritePlaybackStatus) {
            case 0:
                playStatus = true;
                break;
            case 1:
                playStatus = false;
                break;
            default:
                playStatus = !mLivePlayer.getPlayWhenReady();
                break;
        }

        // clear play back parameters
        if (playStatus && mLivePlayer.getPlaybackParameters().speed != 1.0f) {
            if(mIsSportMode){
                mIsSportMode = false;
            }
            mLivePlayer.setPlaybackParameters(new PlaybackParameters(1.0f));
        }

        // set to live position
        if (playStatus && mLivePlayerSourceFrom == PLAY_SOURCE_LIVE) {
            setPlaybackPosition(mContext, mLivePlayer.getContentPosition(), false);
        }

        mLivePlayer.setPlayWhenReady(playStatus);
        return !playStatus ? 1 : 0;
    }

    float getPlaybackSpeed(){
        return mLivePlayer.getPlaybackParameters().speed;
    }

    /**
     * Any speed other than 1.0 turns audio off first; the live listener puts the saved audio track
     * back when the speed returns to 1.0.
     */
    void setPlaybackSpeed(float speed) {
        Clog.d("ChannelZapper", "setPlaybackSpeed - speed : "+speed);


        if (speed != 1.0f) {
            ExoPlayerUtil.offAudioTrack(mLiveTrackSelector, mLivePlayer.getCurrentTrackSelections());
        }

        mLivePlayer.setPlaybackParameters(new PlaybackParameters(speed));

    }

    /**
     * Fast forward at 8x with audio off.
     */
    void runSportsMode() {
        mIsSportMode = true;

        ExoPlayerUtil.offAudioTrack(mLiveTrackSelector, mLivePlayer.getCurrentTrackSelections());
        mLivePlayer.setPlaybackParameters(new PlaybackParameters(8.0f));
    }

    /**
     * Returns to 1x and keeps the gap between render and data positions, minus 2000 ms, as the
     * offset for later status updates. For example, render 20,000 and data 12,000 give a gap of
     * 8,000 and an offset of 6,000. Any gap under 3,000 ms gives 0.
     */
    void stopSportsMode() {
        mLivePlayer.setPlaybackParameters(new PlaybackParameters(1.0f));

        final int MAINTAIN_TIME_MS = 2000;
        long liveOffset = mLivePlayer.getCurrentPosition() - mDataPlayer.getCurrentPosition();

        if (liveOffset < 3000) {
            mOffsetForSportMode = 0;
        } else {
            mOffsetForSportMode = liveOffset - MAINTAIN_TIME_MS;
        }

        mIsSportMode = false;
    }

    /**
     * The timeshift pipe comes first; a recording pipe counts only if it belongs to the channel
     * last zapped.
     */
    public SimpleRecordPipe getCurrentRecordingPipe() {
        return mTimeShiftPipe != null ? mTimeShiftPipe :
                (mRecordingPipe != null &&
                        mLastZapInfo != null && mRecordingPipe.id.equals(mLastZapInfo.uid) ?
                        mRecordingPipe : null);
    }

    /**
     * The pipe's open offset plus the render position, or just the render position when no pipe
     * applies.
     */
    long getLiveCurrentPosition() {
        SimpleRecordPipe mPipe = getCurrentRecordingPipe();
        return (mPipe == null ? 0 : mPipe.getOpenSourceOffsetTime()) +
                mLivePlayer.getCurrentPosition();
    }

    /**
     * Seeks to the pipe's last content time; throws when no pipe applies.
     */
    void setPlaybackPositionToLive(Context context, boolean wantPlayAfterSeek) {

        final SimpleRecordPipe mPipe = getCurrentRecordingPipe();
        if (mPipe == null) {
            throw new UnsupportedOperationException("setPlaybackPositionToLive - invalid pipe");
        }
        setPlaybackPosition(context, mPipe.getContentLastTime(), wantPlayAfterSeek);
    }

    /**
     * A seek is ignored only when both the current position and the target are past the pipe's
     * duration. For example, with duration 60,000 and current 61,000, a target of 65,000 is
     * ignored, while 50,000 re-prepares from the pipe. The recording pipe replays through
     * playRecord() and the timeshift pipe through playTimeshift().
     */
    void setPlaybackPosition(Context context, long milli, boolean wantPlayAfterSeek) {
        Clog.d("ChannelZapper", "setPlaybackPosition - positionMs : "+milli);

        SimpleRecordPipe mPipe = getCurrentRecordingPipe();
        if (mPipe == null) {
            throw new UnsupportedOperationException("setPlaybackPosition - invalid pipe");
        }

        long contentDuration = mPipe.getContentDuration();
        long currentPlayerPosition = mLivePlayer.getCurrentPosition() + mPipe.getOpenSourceOffsetTime();
        if( currentPlayerPosition > contentDuration && milli > contentDuration) { return; }

        if (mPipe == mRecordingPipe) {
            playRecord(milli, false);
        } else {
            playTimeshift(milli, false);
        }

        mLivePlayer.setPlayWhenReady(wantPlayAfterSeek);
    }


    /**
     * Calibration callback that moves the render player to its own media clock and always returns
     * true.
     */
    class LiveTimeCalibrator implements TimeCalibrator.OnCalibration {

        @Override
        public boolean onCalibration(long timelineToCalibrate, long origin) {
            // Switch the live player to a standalone media clock
            mLivePlayer.setStandaloneMediaClock();
            return true;
        }
    }


    /**
     * Only checks that both objects exist, not their playback state.
     */
    boolean isDataPlayerReady() {
        return (mDataSourceManager != null) && (mDataPlayer != null);
    }

    /**
     * Without force, it runs only when a manager exists and the render player is idle. It advances
     * the manager to a key frame and rebuilds the live passthru source. Active pipes then reset
     * their base offset to the end, so later positions count from this reconnect.
     */
    public boolean connectRunningDataPlayer(Context context, boolean bForce) {

        logger.i("connectRunningDataPlayer(context, %s)", bForce);

        if (!bForce && (mDataSourceManager == null || mLivePlayer == null || mLivePlayer.getPlaybackState() != SimpleExoPlayer.STATE_IDLE)) {
            return false;
        }

        Clog.r("ChannelZapper", "connectRunningDataPlayer");
        mDataSourceManager.advanceLiveSourceToKeyFrame();
        mLiveMediaSource =
                        new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context,
                                                                                                          new BufferDataSource.Factory(mDataSourceManager.getLiveSource())),
                                                                                      mDataSourceManager.buildExtractorFactory())
                                        .createMediaSource(Uri.parse("passthru://1"));
        mLivePlayer.prepare(mLiveMediaSource);
        mLivePlayerSourceFrom = PLAY_SOURCE_LIVE;
        mLivePlayer.setPlayWhenReady(true);

        if (mTimeShiftPipe != null && mTimeShiftPipe.enable()) {
            mTimeShiftPipe.resetBaseOffsetTimeToEnd();
        }

        if (mRecordingPipe != null && mRecordingPipe.enable()) {
            mRecordingPipe.resetBaseOffsetTimeToEnd();
        }
        return true;
    }

    /**
     * Refused while any recording exists. If the data player already plays this uid and is ready
     * or buffering, it records in the foreground instead. Otherwise a separate player without the
     * foreground listener is used, which needs a predicted media type, since no detection worker
     * runs here. An unknown URI releases it and throws.
     */
    public boolean startBgRecording(String url, String recordingFile, String uid, boolean locked, String serviceName) throws IOException {
        // Check already recording
        if (mRecordingPipe != null) {
            logger.w("Already recording");
            return false;
        }

        logger.i("startBgRecording(%s, %s, %s, %s, %s)", url, recordingFile, uid, locked, serviceName);

        // if data player is already playing the same source, record from it
        if (mDataPlayerResource != null && uid.equals(mDataPlayerResource.uid) &&
                (mDataPlayer.getPlaybackState() == ExoPlayer.STATE_READY || mDataPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING)) {
            logger.i("start startRecord because same source with data player : (%s-%s)", uid, mDataPlayerResource.uid);
            return startRecord(recordingFile, uid, locked, serviceName);
        }

        mBgDataBandwidthMeter = mBandwithMeter.createBandwidthMeter(1);

        mBgRecordingPlayer = createDataPlayer(mContext, mBgDataBandwidthMeter, false, false);

        Uri uri = Uri.parse(url);
        int prediction = mUriPredictor.prediction(uri);

        if(prediction != -1) {
            mBgRecordingPcrLogger = new PcrLogger();
            mDataMediaSourceFactory.setPcrLogger(mBgRecordingPcrLogger);
            mBgRecordingMediaSourcePair = mDataMediaSourceFactory.createMediaSource(uri, prediction, mPlayerHandler);
        }else {
            mBgRecordingPlayer.release();
            mBgRecordingPlayer = null;
            mBgDataBandwidthMeter = null;
            throw new RuntimeException("Unknown uri");
        }
        // The transfer is saved before the meter is disabled, so it can be replayed if this player
        // is adopted in the foreground.
        mBgBackupTransfer = mBgDataBandwidthMeter.backupTransfer();
        mBgRecordingPlayer.prepare(mBgRecordingMediaSourcePair.first);
        mBgRecordingResource = new PlayerPrepareResource(null, uri, prediction, uid);

        mBgRecordingPlayer.addListener(mBgDataPlayerEventListner);
        mBgDataPlayerEventListner.enable(mBgRecordingPlayer);

        mBgDataBandwidthMeter.disable();

        ContentValues videoTracks = new ContentValues();
        videoTracks.put("#EXTGRP", serviceName);

        // create recording pipe
        mRecordingPipe = new SimpleRecordPipe(mContext, uid, mBgRecordingPlayer, mBgRecordingMediaSourcePair.second, recordingFile,
                (videoTracks != null ? videoTracks : null),
                11280, 0, 0, Long.MAX_VALUE);
        mRecordingPipe.setListener(mPlayerHandler, mBgRecordingListener);

        mBgRecordingMediaSourcePair.second.attachSink(mRecordingPipe);

        setRecordProperty(SimpleRecordPipe.RecordPropertyEnum.PROP_LOCK, locked ? 1 : 0);

        return true;
    }

    /**
     * Moves the current data player, its source, manager, value logger, resource and meter into
     * the background slot so its recording continues, then builds a fresh foreground player and
     * meter. The caller must ensure a recording pipe exists. The transfer ends on the old meter
     * with a saved copy, and the overflow handler is removed so the background source cannot
     * restart the render player.
     */
    public void secedeRecordingPlayer() {
        if (mDataPlayer == null) {
            return;
        }

        logger.i("secedeDataPlayer()");

        mDataPlayer.removeListener(mDataPlayerEventListner);
        mDataPlayerEventListner.disable();

        mDataPlayer.removeAnalyticsListener(mDataAnalyticsListener);

        mRecordingPipe.clearListener();
        mRecordingPipe.setListener(mPlayerHandler, mBgRecordingListener);


        mBgBackupTransfer = mDataBandwidthMeter.backupTransfer();
        mDataBandwidthMeter.getTransferListener().onTransferEnd(mBgBackupTransfer.source, mBgBackupTransfer.dataSpec, true);

        // keep bg recording player/source callback/pcrlogger
        mDataSourceManager.setSinkOverflowEventHandler(null);
        mBgRecordingMediaSourcePair = Pair.create(mDataMediaSource, mDataSourceManager);
        mBgRecordingPcrLogger = mPcrLogger;
        mBgRecordingPlayer = mDataPlayer;
        mBgRecordingResource = mDataPlayerResource;
        mBgDataBandwidthMeter = mDataBandwidthMeter;
        mBgRecordingPlayer.addListener(mBgDataPlayerEventListner);
        mBgDataPlayerEventListner.enable(mBgRecordingPlayer);
        mBgDataBandwidthMeter.disable();

        mDataBandwidthMeter = mBandwithMeter.createBandwidthMeter(1);
        mDataPlayer = createDataPlayer(mContext, mDataBandwidthMeter, true, false);

        // Set to null so the next release message does not free the resource the background player
        // now owns.
        mDataPlayerResource = null;
    }

    long getBitrate(Context context) {
        return mExoTransferListener.getBitrateEstimate(context);
    }

    /**
     * Samples the render player before reading, so each call gives a current percentage.
     */
    float getLiveBufferPercentage() {
        mLiveBufferStatus.sample();
        return mLiveBufferStatus.getBufferPercentage();
    }

    void setEventListener(DataPlayerEventListener defaultEventListener) {
        mEventListener = defaultEventListener;
    }

    void setOnRecordingListener(ChannelZapper.OnRecordingListener onRecordingListener) {
        mOnRecordingCallback = onRecordingListener;
    }

    void setOnZapperKistener(OnZapperListener onZapperKistener) { mOnZapperListener = onZapperKistener; }


    /**
     * Takes the position before the stop, then re-prepares the same source, resetting position but
     * not state. The active pipe is told where the data stopped so it can continue: the timeshift
     * pipe when direct is true and it is enabled, otherwise an enabled recording pipe.
     */
    public void restartDataPlayer(SimpleExoPlayer player, boolean direct) {
        long resumptionPosition = player.getCurrentPosition();

        MediaSource newSource = player.getPrivMediaSource();
        player.stop(false);

        player.prepare(newSource, true, false);

        if (direct && mTimeShiftPipe != null && mTimeShiftPipe.enable()) {
            mTimeShiftPipe.restartedRecordingPlayer(resumptionPosition);
        } else if (mRecordingPipe != null && mRecordingPipe.enable()) {
            mRecordingPipe.restartedRecordingPlayer(resumptionPosition);
        }
    }

    /**
     * Keeps the player and manager but rebuilds the source for the new URL, with type 3 for
     * progressive and 2 for HLS, the same values set as predictions in onSelectedMediaType. Any
     * other source class throws. The recording pipe is then told the resume position so it
     * continues into the new stream.
     */
    public void restartDataPlayerWithNewChannel(SimpleExoPlayer player,  boolean direct, ZapInfo zapInfo) {
        mLastZapSeedInfo = zapInfo;

        long resumptionPosition = player.getCurrentPosition();

        player.stop(false);

        MediaSource originSource = player.getPrivMediaSource();
        if(originSource instanceof ProgressiveMediaSource) {
            mDataMediaSource = mDataSourceManager.recreateDataSource(3, originSource, Uri.parse(zapInfo.url));
        } else if (originSource instanceof HlsMediaSource){
            mDataMediaSource = mDataSourceManager.recreateDataSource(2, originSource, Uri.parse(zapInfo.url));
        } else {
            throw new RuntimeException("Wrong original media source - " + originSource);
        }

        player.prepare(mDataMediaSource, true, false);

        if (direct && mTimeShiftPipe != null) {
            mTimeShiftPipe.restartedRecordingPlayer(resumptionPosition);
        } else if (mRecordingPipe != null) {
            mRecordingPipe.restartedRecordingPlayer(resumptionPosition);
        }
    }

    /**
     * Returns 0.0 when the render player has no video decoder counters.
     */
    double getFrameRate() {
        if (mLivePlayer.getVideoDecoderCounters() != null) {
            return mLivePlayer.getVideoDecoderCounters().renderFrameRate;
        }
        return 0.0;
    }


    /**
     * Binds to one player at a time and passes only ENDED states and errors to the subclass along
     * with that player. Events that arrive while unbound are logged and dropped, which keeps a
     * player that was swapped out from reporting under the new one.
     */
    public static abstract class DataPlayerEventListener implements Player.EventListener {
        private SimpleExoPlayer player;

        protected final void enable(SimpleExoPlayer player) {
            this.player = player;
        }

        protected final void disable() {
            this.player = null;
        }

        @Override
        public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_ENDED) {
                if (player != null) {
                    onPlayerEnded(player);
                } else {
                    logger.w("DataPlayerEventListener.onPlayerStateChanged-ENDED, but player is null");
                }
            }
        }

        @Override
        public final void onPlayerError(ExoPlaybackException error) {
            if (player != null) {
                onPlayerError(player, error);
            } else {
                logger.w("DataPlayerEventListener.onPlayerError, but player is null");
            }
        }

        protected abstract void onPlayerError(SimpleExoPlayer p, ExoPlaybackException err);

        protected abstract void onPlayerEnded(SimpleExoPlayer p);
    }

    /**
     * Notices about the render player: an audio-only source, a changed channel, a VOD URI to play
     * elsewhere, and the first rendered frame.
     */
    interface OnZapperListener {
        void onAudioOnlySource();

        void onChannelChanged();

        void onPlayVodChannel(Uri uri);

        void onRenderedFirstFrame();
    }

    /**
     * Recording and timeshift notices; isBackground tells foreground pipe events from background
     * ones.
     */
    interface OnRecordingListener {
        void onPlaybackPositionChanged(long startTimeMs);

        void onReady();

        void onRecordingStarted(int recMode, boolean isOk, String recordKey, boolean isBackground);

        void onRecordingStatusUpdated(int recMode, long startTimeMs, long positionMs, long durationMs, boolean isBackground);

        void onRecordingStopped(int recMode, String recordKey, boolean canceled, int playSourceFrom, boolean isBackground);
    }


    // ----------------------------------------------------------------------------------------------------

    class ServerConnectionListenerImpl implements ConnectionsManagerBase.ServerConnectionListener {

        /**
         * A null server clears the server-specific codec and HTTP settings.
         */
        @Override
        public void onConnected(MolServerInfo info) {
            mMediaCodecSelectorFactory.setServerSpecificSelector(info == null ? null : info.getUrl());
            mHttpDataSourceFactory.setSpecificServer(info == null ? null : info.getUrl());
        }
    }

    /**
     * Listener for foreground pipes: it turns pipe status into positions for the UI and returns
     * the render player to live when replay stops.
     */
    private class RecordingListenerImpl implements RecordingListener {
        int recMode;

        /**
         * Position is the pipe's open offset plus the render position. Timeshift caps both values
         * at two hours, and outside sport mode a position past the duration resets speed and
         * stretches the duration. For example, offset 10,000 and render 5,000 give 15,000. With
         * duration 12,000, the duration becomes 15,000, then an offset of 2,000 makes both 13,000.
         * Negative results become 0.
         */
        private void onRecordingTimeUpdated(long startTimeMs, long durationMs) {
            final SimpleRecordPipe recPipe = (recMode == RECORDING) ? mRecordingPipe : mTimeShiftPipe;
            long playingPostion = 0;

            if (recPipe != null) {
                playingPostion = recPipe.getOpenSourceOffsetTime() +
                        mLivePlayer.getCurrentPosition();
            }

            if (isTimeShiftRecording()) {
                durationMs = (durationMs > 2 * DateUtils.HOUR_IN_MILLIS) ? 2 * DateUtils.HOUR_IN_MILLIS : durationMs;
                playingPostion = (playingPostion > 2 * DateUtils.HOUR_IN_MILLIS) ? 2 * DateUtils.HOUR_IN_MILLIS : playingPostion;
            }
            // this is for sports mode
            if (playingPostion > durationMs && !mIsSportMode) {
                mLivePlayer.setPlaybackParameters(new PlaybackParameters(1.0f));

                durationMs = playingPostion;
            }

            playingPostion -= mOffsetForSportMode;
            durationMs -= mOffsetForSportMode;

            playingPostion = playingPostion < 0 ? 0 : playingPostion;
            durationMs = durationMs < 0 ? 0 : durationMs;

            if (mOnRecordingCallback != null) {
                ChannelZapper.logger.d("onRecordingStatusUpdated - playPos:" + playingPostion + ", duration:" + durationMs);
                mOnRecordingCallback.onRecordingStatusUpdated(recMode, 0, playingPostion, durationMs, false);
            }
        }


        /**
         * The key is added to the shared set only for real recordings, not for timeshift.
         */
        @Override
        public void onStartRecording(int nRecordType, boolean bIsWinRE, String szKey) {
            logger.i("RecordingListenerImpl.onStartRecording(%d, %s, %s)", nRecordType, bIsWinRE, szKey);
            recMode = (nRecordType == 1) ?
                    TIME_SHIFT : RECORDING;
            if (recMode == RECORDING){
                recordingFiles.add(szKey);
            }

            if (mOnRecordingCallback != null) {
                mOnRecordingCallback.onRecordingStarted(recMode, bIsWinRE, szKey, false);
            }

        }


        /**
         * While replaying a pipe, the load control switches to file-source settings.
         */
        @Override
        public void onSuccessReadyPlay(long nStartTimeMs) {
            logger.i("RecordingListenerImpl.onSuccessReadyPlay(%d)", nStartTimeMs);
            if (mLivePlayerSourceFrom == PLAY_SOURCE_TIME_SHIFTED) {
                mLoadControlCenter.setFileSourceSetting(true);
            }
            if (mOnRecordingCallback != null) {
                mOnRecordingCallback.onPlaybackPositionChanged(nStartTimeMs);
            }
        }

        @Override
        public void onUpdateStatus(int nRecordType, long nStartRecTime, long nDurationTimeMs) {
            recMode = (nRecordType == 1) ?
                    TIME_SHIFT : RECORDING;

            if (mOnRecordingCallback != null) {
                onRecordingTimeUpdated(nStartRecTime, nDurationTimeMs);
            }
        }

        /**
         * Speed returns to 1x and the key leaves the shared set. If the render player was
         * replaying a pipe, it reconnects to live. The stop is reported as canceled when
         * nRecording is 1.
         */
        @Override
        public void onStopRecording(int nRecordType, String szKey, int nRecording) {
            logger.i("RecordingListenerImpl.onStopRecording(%d, %s, %d)",
                    nRecordType, szKey, nRecording);

            recMode = (nRecordType == 1) ?
                    TIME_SHIFT : RECORDING;

            if (mLivePlayer.getPlaybackParameters().speed != 1.0f) {
                if(mIsSportMode){
                    mIsSportMode = false;
                }
                mLivePlayer.setPlaybackParameters(new PlaybackParameters(1.0f));
            }

            // call finish recording
            if (recMode == RECORDING){
                recordingFiles.remove(szKey);
            }
            if (mLivePlayerSourceFrom == PLAY_SOURCE_TIME_SHIFTED) {
                mLivePlayer.stop(true);
                connectRunningDataPlayer(mContext, true);
            }

            if (mOnRecordingCallback != null) {
                mOnRecordingCallback.onRecordingStopped(recMode, szKey, nRecording == 1, mLivePlayerSourceFrom, false);
            }

        }

        @Override
        public void onResumeListener(int nRecordType, String szKey) {
            Clog.r("ChannelZapper", "onResumeListener recordType:" + nRecordType + ", recordKey:" + szKey);
        }
        @Override
        public void onPauseListener(int nRecordType, String szKey) {
            Clog.r("ChannelZapper", "onPauseListener recordType:" + nRecordType + ", recordKey:" + szKey);
        }

        /**
         * During pipe replay faster than 1x outside sport mode, it returns to normal play once the
         * buffer holds less than speed×1000+1000 ms; for example, at 4x that is 5,000 ms.
         */
        @Override
        public void onReadOverflow() {
            if(isPlayRecord() || isPlayTimeshift()){
                // for PVR playback
                if(getPlaybackSpeed() > 1.0f &&
                        !mIsSportMode &&
                    (mLivePlayer.getTotalBufferedDuration() < getPlaybackSpeed()*1000+1000)){
                    setPlaybackStatus(0);
                }
            }
        }
    }

    /**
     * Listener for the background pipe: every event is reported as RECORDING with isBackground
     * true, and no render player state changes.
     */
    class BgRecordingListenerImpl implements RecordingListener {
        long recStartTime;

        private void onRecordingTimeUpdated(long startTimeMs, long durationMs) {
            if (mOnRecordingCallback != null) {
                mOnRecordingCallback.onRecordingStatusUpdated(RECORDING, startTimeMs, 0, durationMs, true);
            }
        }

        @Override
        public void onStartRecording(int recordType, boolean isOk, String recordKey) {
            logger.i("BgRecordingListenerImpl.onStartRecording(%d, %s, %s", recordType, isOk, recordKey);

            // The start time is noted and the key added to the shared recording set.
            recStartTime = System.currentTimeMillis();
            recordingFiles.add(recordKey);

            if (mOnRecordingCallback != null) {
                mOnRecordingCallback.onRecordingStarted(RECORDING, isOk, recordKey, true);
            } else {
                Clog.e("ChannelZapper", "RecordingCallback is null");
            }
        }

        @Override
        public void onUpdateStatus(int recordType, long nStartTimeMs, long durationMs) {
            onRecordingTimeUpdated(nStartTimeMs, durationMs);
        }


        @Override
        public void onStopRecording(int nRecordType, String szKey, int nRecording) {
            logger.i("BgRecordingListenerImpl.onStopRecording(%d, %s, %d)",
                    nRecordType, szKey, nRecording);

            recStartTime = 0;
            recordingFiles.remove(szKey);

            if (mOnRecordingCallback != null) {
                mOnRecordingCallback.onRecordingStopped(RECORDING,
                        szKey,
                        nRecording == 1, RECORDING, true);
            }
        }


        @Override
        public void onSuccessReadyPlay(long startTimeMs) {

        }

        @Override
        public void onResumeListener(int recordType, String recordKey) {
            Clog.r("ChannelZapper", "Bg onResumeListener recordType:" + recordType + ", recordKey:" + recordKey);
        }

        @Override
        public void onPauseListener(int recordType, String recordKey) {
            Clog.r("ChannelZapper", "Bg onPauseListener recordType:" + recordType + ", recordKey:" + recordKey);
        }

        /**
         * Any non-1x speed on overflow returns playback to normal.
         */
        @Override
        public void onReadOverflow() {
            if(getPlaybackSpeed() != 1.0f) {
                setPlaybackStatus(0);
            }
        }
    }

    /**
     * Render player listener: it puts audio back after fast play, retries one renderer error, and
     * notifies the load control about buffering.
     */
    private Player.EventListener mLivePlayerEventListner = new Player.EventListener() {
        private int amlogicRetryCount;

        // only handling force play function
        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Clog.r("ChannelZapper", "onPlaybackParametersChanged - speed : "+playbackParameters.speed);

            // Back at normal speed, the audio track saved before audio was turned off is put back
            // once, then forgotten.
            if (playbackParameters.speed == 1.0f) {
                if(audioTrack != null) {
                    ExoPlayerUtil.setTrack(mLiveTrackSelector, audioTrack);
                }

                audioTrack = null;
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // A null selection, such as while audio is off, keeps the track saved earlier.
            Track selectedAudioTrack =
                    ExoPlayerUtil.getSelectedTrackByTrackType(mLiveTrackSelector.getCurrentMappedTrackInfo(), trackSelections, C.TRACK_TYPE_AUDIO);
            if(selectedAudioTrack != null) {
                audioTrack = selectedAudioTrack;
            }

            mCodecEvaluator.onTrackGroupChanged(trackGroups);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The first renderer error triggers one retry; the counter resets on READY, so a
            // player that recovered may retry again later, and other errors go to the outside
            // listener.
            if (error.type == ExoPlaybackException.TYPE_RENDERER && amlogicRetryCount == 0) {
                amlogicRetryCount++;
                mLivePlayer.retry();
            } else {
                if (mEventListener != null) {
                    ChannelZapper.this.mEventListener.onPlayerError(mLivePlayer, error);
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                // Each entry into buffering tells the load control that rendering stopped.
                case ExoPlayer.STATE_BUFFERING:
                    mLoadControlCenter.onRenderStoped();
                    break;
                case ExoPlayer.STATE_READY:
                    amlogicRetryCount = 0;
                    break;
                default:
                    break;
            }
        }

    };

    private VideoListener mLiveVideoListener = new VideoListener() {
        @Override
        public void onRenderedFirstFrame() {
            // Forwards the render player's first frame to the zapper listener.
            if (mOnZapperListener != null) {
                mOnZapperListener.onRenderedFirstFrame();
            }
        }
    };

    /**
     * Callbacks from the media source factory during format detection.
     */
    private class AutoDetectMediaLoaderCallback implements AutoDetectMediaSourceFactory.MediaLoaderCallback {
        @Override
        public void onSelectedMediaType(int mediaType, Uri uri) {
            Clog.r("ChannelZapper", "onSelectedMediaType media type:" + mediaType);

            switch (mediaType) {
                // A VOD result stops everything and hands the URI to the listener, on the player
                // handler.
                case AutoDetectMediaSourceFactory.MEDIA_TYPE_VOD:
                    ThreadUtil.postOrRun(mPlayerHandler, () -> {
                        ChannelZapper.this.stop(true);
                        if (mOnZapperListener != null) {
                            mOnZapperListener.onPlayVodChannel(uri);
                        }
                    });
                    break;
                case AutoDetectMediaSourceFactory.MEDIA_TYPE_HLS_LIVE:
                    // Later URLs default to the type just found, 2 for HLS live and 3 for
                    // progressive live.
                    mUriPredictor.setDefaultPrediction(2);
                    break;
                case AutoDetectMediaSourceFactory.MEDIA_TYPE_PROGRESSIVE_LIVE:
                    mUriPredictor.setDefaultPrediction(3);
                    break;
            }
        }

        /**
         * Stops while keeping any recording and clears queued messages. It queues a release with
         * arg1 0, so the current resource is freed, and installs the candidate source. The prepare
         * carries no uid, so it never takes over the background player.
         */
        @Override
        public void onUnrecognizedInputFormat(Pair<MediaSource, RecordSinkAdapterDataSourceManager> candidateSource) {
            Clog.r("ChannelZapper", "onUnrecognizedInputFormat candidateSource:" + candidateSource);

            ChannelZapper.this.stop(false);
            mPlayerHandler.removeMessages(ZapperPlayerHandler.MSG_RELEASE_PLAYER);
            mPlayerHandler.removeMessages(ZapperPlayerHandler.MSG_PREPARE_PLAYER);

            mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(ZapperPlayerHandler.MSG_RELEASE_PLAYER));
            // create media source
            mDataMediaSource = candidateSource.first;
            mDataSourceManager = candidateSource.second;
            mLiveMediaSource =
                            new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(mContext,
                                                                                      new BufferDataSource.Factory(mDataSourceManager.getLiveSource())), mDataSourceManager.buildExtractorFactory())
                                            .createMediaSource(Uri.parse("passthru://1"));

            mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(ZapperPlayerHandler.MSG_PREPARE_PLAYER, 0, 0));
        }

        /**
         * Same as above, but the given source plays directly in the render player with no data
         * player or manager; arg1 1 carries the radio service type.
         */
        @Override
        public void onUnrecognizedInputFormatForRadio(MediaSource mediaSource) {
            Clog.r("ChannelZapper", "onUnrecognizedInputFormatForRadio candidateSource:" + mediaSource);
            ChannelZapper.this.stop(false);
            mPlayerHandler.removeMessages(ZapperPlayerHandler.MSG_RELEASE_PLAYER);
            mPlayerHandler.removeMessages(ZapperPlayerHandler.MSG_PREPARE_PLAYER);
            mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(ZapperPlayerHandler.MSG_RELEASE_PLAYER));

            mDataMediaSource = null;
            mDataSourceManager = null;
            mLiveMediaSource = mediaSource;

            mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(ZapperPlayerHandler.MSG_PREPARE_PLAYER, 1, 0));
        }

        /**
         * Reaches the outside listener after 1000 ms through the single-argument onPlayerError,
         * which passes it to whatever player that listener is bound to, or logs it if unbound.
         */
        @Override
        public void onNetworkException(Uri uri, IOException exception) {
            if (mEventListener != null) {
                logger.w("Create onPlayerError for NetworkException!");
                ThreadUtil.postOrRun(mPlayerHandler, () -> {
                    mEventListener.onPlayerError(ExoPlaybackException.createForSource(exception));
                }, 1000L);

            }
        }
    }

    /**
     * Foreground data player errors. Invalid response code and invalid content type are subclasses
     * of HttpDataSourceException, so they are tested first and get no recovery. Other source
     * errors get recovery while recording, or when caused by an HTTP data source exception;
     * everything else does not. The wrapped error reaches the outside listener after 50 ms.
     */
    private DataPlayerEventListener mDataPlayerEventListner = new DataPlayerEventListener() {
        @Override
        protected void onPlayerError(SimpleExoPlayer p, ExoPlaybackException err) {
            Clog.r("ChannelZapper", "DataPlayer onPlayerError - " + err.getMessage());

            SolviniaExoPlaybackExceptionFactory solviniaExoPlaybackExceptionFactory = new SolviniaExoPlaybackExceptionFactory();

            if (err.getCause() instanceof HttpDataSource.InvalidResponseCodeException
                    || err.getCause() instanceof HttpDataSource.InvalidContentTypeException) {
                solviniaExoPlaybackExceptionFactory.setTryRecovery(false);
            } else if (isRecording() && err.type == ExoPlaybackException.TYPE_SOURCE) {
                solviniaExoPlaybackExceptionFactory.setTryRecovery(true);
            } else if (err.type == ExoPlaybackException.TYPE_SOURCE
                    && err.getCause() instanceof HttpDataSource.HttpDataSourceException){
                solviniaExoPlaybackExceptionFactory.setTryRecovery(true);
            } else {
                solviniaExoPlaybackExceptionFactory.setTryRecovery(false);
            }

            if (ChannelZapper.this.mEventListener != null) {
                ThreadUtil.postOrRun(mPlayerHandler, () -> {
                    ChannelZapper.this.mEventListener.onPlayerError(p, solviniaExoPlaybackExceptionFactory.build(err));
                }, 50L);
            }

        }

        @Override
        protected void onPlayerEnded(SimpleExoPlayer p) {
            Clog.r("ChannelZapper", "!on DataPlayer Ended");
            if (ChannelZapper.this.mEventListener != null) {
                ChannelZapper.this.mEventListener.onPlayerEnded(p);
            }
        }
    };

    /**
     * Background player errors and ends never reach the outside listener; the same player is
     * re-prepared in place so the background recording continues.
     */
    private DataPlayerEventListener mBgDataPlayerEventListner = new DataPlayerEventListener() {
        @Override
        protected void onPlayerError(SimpleExoPlayer p, ExoPlaybackException err) {
            logger.i("Background Data Player On Error");
            mPlayerHandler.post(() -> restartDataPlayer(p, false));

        }

        @Override
        protected void onPlayerEnded(SimpleExoPlayer p) {
            logger.i("Background Data Player On ENDED");
            mPlayerHandler.post(() -> restartDataPlayer(p, false));
        }

    };


    // DEBUG ======================================================================================================================


    static class Clog {

        /**
         * These methods forward to the app's logging class with the same tag and message.
         */
        public static void r(String tag, String message) {
            tv.solvinia.mytvonline.common.util.Clog.r(tag, message);
        }

        public static void e(String tag, String message) {
            tv.solvinia.mytvonline.common.util.Clog.e(tag, message);
        }

        public static void d(String tag, String message) {
            tv.solvinia.mytvonline.common.util.Clog.d(tag, message);
        }
    }

    /**
     * Formats a message only when arguments are given, so a message with a percent sign and no
     * arguments passes through unchanged. i() and w() go to two log levels, and d() does nothing.
     */
    public static class Logger {
        private final String tag;

        public Logger(String tag) {
            this.tag = tag;
        }

        
        private String makeMassage(String fmt, Object[] args) {
            return args.length != 0 ? String.format(fmt, args) : fmt;
        }

        public void i(String fmt, Object... args) {
            String log = makeMassage(fmt, args);
            Clog.r(tag, log);
        }

        public void w(String fmt, Object... args) {
            String log = makeMassage(fmt, args);
            Clog.e(tag, log);
        }

        public void d(String fmt, Object... args) {
            // Debug output is disabled
        }
    }
}
