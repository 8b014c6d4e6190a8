/*
 * Runs a second, video-only ExoPlayer for a small picture-in-picture preview and switches it
 * between channel URLs on request. zap stops whatever was playing, asks SmartUriPredictor for a
 * stream type, builds a matching media source and starts it. That source carries a
 * PipMediaSourceEventListener, which rebuilds the source once as another type and re-prepares the
 * same player when the stream format is not recognised. Player events, and load failures that end
 * the attempt, both reach PipPlayerEventListener, which forwards them to an optional child set by
 * setEventListener. release must be the last call, since it drops the player.
 */
package tv.solvinia.mytvonline.live.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exolib.analytics.SolviniaPlayerAnalyticsListener;
import tv.solvinia.mytvonline.exolib.renderer.SolviniaMediaCodecSelectFactory;
import tv.solvinia.mytvonline.exolib.renderer.VideoDecoderExceptionForExceedsCapabilities;
import tv.solvinia.mytvonline.exolib.source.SmartUriPredictor;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaUdpSource;

public class ChannelZapperPip {
    private final static String TAG = "ChannelZapperPip";

    private Context mContext;

    private SimpleExoPlayer mSimpleExoPlayer;
    /**
     * Receives media source load events. It is created without an explicit looper, so it posts to
     * the looper of the thread that runs the constructor.
     */
    private final Handler mPlayerHandler;

    /**
     * The single wrapper listener added to the player; it stays the same object for the life of
     * this instance, and callers only swap its child.
     */
    private PipPlayerEventListener mEventListener;

    /**
     * URL of the current zap; stopPlayback clears it, so getLastUrl returns null while nothing is
     * loaded.
     */
    private String mLastUrl;
    private OnPipPlaybackListener mOnPipPlaybackListener;

    /**
     * Notified at the start of every zap, before the previous stream is stopped.
     */
    public interface OnPipPlaybackListener {
        void onPlaybackRequested();
    }

    public ChannelZapperPip(Context context) {
        mContext = context;

        // When a server is connected, codec selection is tuned for that server's URL; otherwise
        // the factory's default selection applies.
        SolviniaMediaCodecSelectFactory codecSelectFactory = new SolviniaMediaCodecSelectFactory(false);
        if (ConnectionsManager.getInstance().isServerConnected()) {
            codecSelectFactory.setServerSpecificSelector(ConnectionsManager.getInstance().getConnectedServerUrl());
        }

        // Extension renderers are turned off, so decoding relies on the platform MediaCodec
        // decoders chosen by the selector above.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext)
                .setAllowOnlyVideo()
                .setMediaCodecSelector(codecSelectFactory.create(context))
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        loadControlBuilder.setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE, 0, 4096));
        // Minimum buffer 6000 ms, maximum 20400 ms, 1500 ms needed to start playback and 4000 ms
        // to resume after a rebuffer.
        loadControlBuilder.setBufferDurationsMs(6000, 20400, 1500,4000);
        // -1 leaves the byte target unset, so the load control derives it from the selected
        // tracks; with the next flag, the time thresholds win over the size threshold.
        loadControlBuilder.setTargetBufferBytes(-1);
        loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);

        mEventListener = new PipPlayerEventListener();

        // The player runs on the main looper, so its callbacks, including those of mEventListener,
        // arrive on the main thread.
        mSimpleExoPlayer = new SimpleExoPlayer.Builder(mContext, renderersFactory)
                .setLooper(mContext.getMainLooper())
                .setLoadControl(loadControlBuilder.createDefaultLoadControl())
                .build();
        mSimpleExoPlayer.addAnalyticsListener(SolviniaPlayerAnalyticsListener.createPipInstance(mSimpleExoPlayer));

        mPlayerHandler = new Handler();
    }

    /**
     * Returns the shared player so the caller can attach it to a view. Throws RuntimeException
     * when the type cannot be predicted or is one createPipMediaSource rejects; by then the
     * previous stream has already been stopped and mLastUrl cleared.
     */
    public SimpleExoPlayer zap(ZapInfo zapInfo) {
        if (mOnPipPlaybackListener != null) {
            mOnPipPlaybackListener.onPlaybackRequested();
        }

        // Stopping with reset drops the previous media source before the new one is prepared on
        // the same player.
        stopPlayback();

        Uri uri = Uri.parse(zapInfo.url);
        int type = SmartUriPredictor.getInstance(mContext).prediction(uri);
        if (type == -1) {
            throw new RuntimeException("Unknown uri");
        }

        // -1 as the source type marks a first attempt, which is what lets createPipMediaSource
        // choose a different type for a retry.
        MediaSource mediaSource = createPipMediaSource(uri, -1, type);
        mSimpleExoPlayer.prepare(mediaSource);
        mSimpleExoPlayer.setPlayWhenReady(true);

        if (mEventListener != null) {
            mSimpleExoPlayer.addListener(mEventListener);
        }

        mLastUrl = zapInfo.url;
        Clog.r(TAG, "zap - " + zapInfo);

        return mSimpleExoPlayer;
    }

    /**
     * Builds a source for toType and attaches a load-error listener that knows which type to fall
     * back to. fromType is -1 on the first attempt; any other value means this is already the
     * retry, so reportType stays equal to toType and no further fallback is offered. Example: a
     * first attempt with type 2 builds an HLS source whose fallback is 3; if that load is
     * unrecognised, the retry builds type 3 through the default branch with fallback 3, and a
     * second failure is reported as an error.
     */
    private MediaSource createPipMediaSource(Uri uri, int fromType, int toType) {
        // The user agent is borrowed from the main player's analytics, with a fixed string used
        // until that instance has recorded one.
        String userAgent = SolviniaPlayerAnalyticsListener.getMainInstance(null).getLastUserAgent();
        if (userAgent == null) {
            userAgent = "Lavf/56.40.101";
        }
        MediaSource mediaSource;
        // Type to retry with when the predicted type fails to load
        int reportType = toType;

        // Types 0, 1 and 6 are rejected with RuntimeException; type 7 reads through the UDP data
        // source and keeps its own type as the fallback, so it gets no retry.
        switch (toType) {
            case 0:
            case 1:
                throw new RuntimeException("Unsupport uri");
            case 6:
                throw new RuntimeException("Unsupport uri");
            case 2:
                // HTTP connect timeout 8000 ms, read timeout 10000 ms, cross-protocol redirects
                // allowed; the default branch uses the same settings.
                mediaSource = new HlsMediaSource.Factory(new DefaultDataSourceFactory(mContext, new DefaultHttpDataSourceFactory(userAgent, null, 8000, 10000, true)))
                        .createMediaSource(uri);
                if (fromType == -1) {
                    reportType = 3;
                }
                break;
            case 7:
                mediaSource = new ProgressiveMediaSource.Factory(new SolviniaUdpSource.UdpDataSourceFactory()).createMediaSource(uri);
                break;
            default: {
                DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();
                defaultExtractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);

                mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(mContext, new DefaultHttpDataSourceFactory(userAgent, null, 8000, 10000, true)), defaultExtractorsFactory)
                        .createMediaSource(uri);
                // Any type that lands in this branch falls back to HLS, type 2, on its first
                // attempt.
                if (fromType == -1) {
                    reportType = 2;
                }
                break;
            }
        }

        // Events are posted to mPlayerHandler; the listener keeps the uri and both types so it can
        // rebuild the source.
        mediaSource.addEventListener(mPlayerHandler, new PipMediaSourceEventListener(uri, toType, reportType));

        return mediaSource;
    }


    /**
     * Resets the player, dropping its media source and position, and clears mLastUrl; the player
     * itself stays usable for the next zap.
     */
    public void stopPlayback() {
        Clog.r(TAG, "stopPlayback");

        mSimpleExoPlayer.stop(true);
        mLastUrl = null;
    }

    public SimpleExoPlayer getExoPlayer() {
        return mSimpleExoPlayer;
    }

    /**
     * Detaches the wrapper listener and releases the player; mSimpleExoPlayer is null afterwards,
     * so no other method of this instance may be called.
     */
    public void release() {
        Clog.r(TAG, "release");

        if (mEventListener != null) {
            mSimpleExoPlayer.removeListener(mEventListener);
        }

        mSimpleExoPlayer.release();
        mSimpleExoPlayer = null;
    }

    public String getLastUrl() {
        return mLastUrl;
    }


    /**
     * Handles load errors for one media source. current is the type the source was built with and
     * candidate the type to rebuild with; while the two differ, one retry is still available.
     */
    private class PipMediaSourceEventListener implements MediaSourceEventListener {
        private final Uri uri;
        private final int current;
        private final int candidate;

        PipMediaSourceEventListener(Uri uri, int current, int candidate) {
            this.uri = uri;
            this.current = current;
            this.candidate = candidate;
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            // Only an unrecognised format leads to the fallback; other errors are left to the
            // player unless they match the cancelled cases below.
            if (error instanceof  UnrecognizedInputFormatException) {
                Clog.e(TAG, "onLoadError - Load Unrecognized Error");

               if(current != candidate){
                   // The retry passes candidate as both types, so the new source's listener gets
                   // current equal to candidate, and a second unrecognised format ends in an error
                   // instead of another retry.
                   final MediaSource mediaSource = createPipMediaSource(uri, candidate, candidate);
                   SimpleExoPlayer player = getExoPlayer();
                   // Resetting before prepare drops the failed source; playWhenReady is left as
                   // zap set it.
                   player.stop(true);
                   player.prepare(mediaSource);

               }
               else {
                   Clog.e(TAG, "onLoadError - Fail Unrecognized Error");

                   if (mEventListener != null) {
                       // The load error is wrapped as a source error and sent through the wrapper,
                       // so the child listener sees it like any other player error.
                       mEventListener.onPlayerError(ExoPlaybackException.createForSource(error));
                   }
               }
            }
            else if (wasCanceled && (error instanceof  ParserException || error instanceof  FileNotFoundException
                    || error instanceof Loader.UnexpectedLoaderException)) {
                // A cancelled load that failed with a parse error, a missing file or an unexpected
                // loader fault is reported the same way; other load errors are left to the player.
                Clog.e(TAG, "onLoadError - Fail Errors");

                if (mEventListener != null) {
                    mEventListener.onPlayerError(ExoPlaybackException.createForSource(error));
                }
            }
        }
    }

    /**
     * Stays attached to the player for its whole life and relays each callback it overrides to
     * childListener when one is set, so replacing the child needs no add or remove on the player.
     */
    private class PipPlayerEventListener implements Player.EventListener {
        private Player.EventListener childListener;

        /**
         * Passing null stops forwarding; the wrapper's own handling keeps running.
         */
        void setChildListener(Player.EventListener eventListener) {
            childListener = eventListener;
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, reason);

            if (childListener != null) {
                childListener.onTimelineChanged(timeline, reason);
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);

            if (childListener != null) {
                childListener.onTimelineChanged(timeline, manifest, reason);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);

            if (childListener != null) {
                childListener.onTracksChanged(trackGroups, trackSelections);
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onLoadingChanged(isLoading);

            if (childListener != null) {
                childListener.onLoadingChanged(isLoading);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);

            if (childListener != null) {
                childListener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Player.EventListener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);

            if (childListener != null) {
                childListener.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.EventListener.super.onIsPlayingChanged(isPlaying);

            if (childListener != null) {
                childListener.onIsPlayingChanged(isPlaying);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.EventListener.super.onRepeatModeChanged(repeatMode);

            if (childListener != null) {
                childListener.onRepeatModeChanged(repeatMode);
            }
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);

            if (childListener != null) {
                childListener.onShuffleModeEnabledChanged(shuffleModeEnabled);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Player.EventListener.super.onPlayerError(error);

            // When the decoder cannot handle the stream's format, the player is reset before the
            // child hears of the error. The check looks at the cause, so errors that onLoadError
            // wraps from an IOException never match it.
            if (error.getCause() instanceof VideoDecoderExceptionForExceedsCapabilities) {
                Clog.e(TAG, "on ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES");

                mSimpleExoPlayer.stop(true);
            }

            if (childListener != null) {
                childListener.onPlayerError(error);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Player.EventListener.super.onPositionDiscontinuity(reason);

            if (childListener != null) {
                childListener.onPositionDiscontinuity(reason);
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);

            if (childListener != null) {
                childListener.onPlaybackParametersChanged(playbackParameters);
            }
        }

        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();

            if (childListener != null) {
                childListener.onSeekProcessed();
            }
        }
    }


    /**
     * Sets or replaces the child that receives relayed player events; null turns relaying off.
     */
    public void setEventListener(Player.EventListener eventListener) {
        mEventListener.setChildListener(eventListener);
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnPipPlaybackListener(OnPipPlaybackListener listener) {
        mOnPipPlaybackListener = listener;
    }
}
