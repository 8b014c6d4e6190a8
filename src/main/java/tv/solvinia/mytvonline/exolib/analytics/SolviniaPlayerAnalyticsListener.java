/*
 * Tracks the video sizes of a main player and one picture-in-picture player, and stops the pip
 * player when both would decode UHD video at once on devices matched by
 * Constant.isRealtekAospDevice(). The main listener is a lazily created static singleton, and the
 * pip listener is an inner instance made through it, so each side reads the other's last size.
 * Whichever side sees both widths at 2048 or more makes the pip player throw a renderer error
 * while the main keeps playing. The main listener also keeps the last user agent and forwards main
 * video sizes to one callback.
 */
package tv.solvinia.mytvonline.exolib.analytics;

import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.function.Function;

import tv.solvinia.mytvonline.exolib.Constant;
import tv.solvinia.mytvonline.exolib.renderer.VideoDecoderExceptionForExceedsCapabilities;
import tv.solvinia.mytvonline.exolib.util.Logger;

@SuppressWarnings("unused")
public class SolviniaPlayerAnalyticsListener implements AnalyticsListener {

    public static final Logger logger = new Logger("SolviniaExo", "FAnalytics", false, 3);

    /* By realtek Aosp's issue, the player enforces a MultiView UHD decoding limit. */
    public static SolviniaPlayerAnalyticsListener mainInstance;
    /**
     * Only the latest pip listener is checked, since each createPipListener call replaces it.
     */
    public PipAnalyticsListener pipListener;
    /**
     * Last main size as (width, height); null until the first change and never cleared afterwards.
     */
    public Pair<Integer, Integer> videoSize;
    public Function<Pair<Integer, Integer>, Void> videoSizeCallback;
    public String userAgent;

    public SolviniaPlayerAnalyticsListener(MappingTrackSelector trackSelector) {
        // nothing
    }

    public static PipAnalyticsListener createPipInstance(SimpleExoPlayer player) {
        if (mainInstance != null) {
            return mainInstance.createPipListener(player);
        } else {
            throw new RuntimeException("PipInstance first created!");
        }
    }

    public static SolviniaPlayerAnalyticsListener getMainInstance(MappingTrackSelector trackSelector) {
        if (mainInstance == null) {
            mainInstance = new SolviniaPlayerAnalyticsListener(trackSelector);
        }

        return mainInstance;
    }

    public final PipAnalyticsListener createPipListener(SimpleExoPlayer player) {
        pipListener = new PipAnalyticsListener(player);
        return pipListener;
    }

    public String getLastUserAgent() {
        return userAgent;
    }

    /**
     * Replaces any earlier callback; it is not called with the current size, only on the main's
     * next size change.
     */
    public void getVideoSizeAsync(Function<Pair<Integer, Integer>, Void> cb) {
        videoSizeCallback = cb;
    }

    public void onOpenHttpClient(String userAgent, int cTimeoutMs, int rTimeoutMs) {
        this.userAgent = userAgent;
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The pip's width drops to 0 once its video decoder or media period goes away, so a
        // stopped pip does not count. Example: main 3840 with pip 3840 triggers the error; main
        // 3840 with pip 1920 does not.
        if (pipListener != null) {
            // When main and pip are both UHD width, the pip player is made to fail and the main
            // keeps playing. This side applies the same device test as the pip side.
            if (Constant.isRealtekAospDevice() && isUhdWidth(width) && isUhdWidth(pipListener.width)) {
                pipListener.forceExceedsCapabilitiesError();
            }
        }
        videoSize = Pair.create(width, height);
        if (videoSizeCallback != null) {
            videoSizeCallback.apply(videoSize);
        }
    }

    public final boolean isUhdWidth(Integer width) {
        return width >= 2048;
    }

    public class PipAnalyticsListener implements AnalyticsListener {
        public final SimpleExoPlayer player;

        public int width;
        public int height;

        public PipAnalyticsListener(SimpleExoPlayer player) {
            this.player = player;
        }

        /**
         * The message runs on the pip player's playback thread, where the thrown
         * ExoPlaybackException is reported as that player's renderer error with
         * FORMAT_EXCEEDS_CAPABILITIES support.
         */
        public void forceExceedsCapabilitiesError() {
            player.createMessage((messageType, payload) -> {
                logger.w("Force DecoderException(FORMAT_EXCEEDS_CAPABILITIES)!");
                throw ExoPlaybackException.createForRenderer(new VideoDecoderExceptionForExceedsCapabilities("Multiple UHD Decoding Limit Exception"), 0, null, RendererCapabilities.FORMAT_EXCEEDS_CAPABILITIES);
            }).send();
        }

        @Override
        public void onDecoderDisabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
            if (trackType == C.TRACK_TYPE_VIDEO) {
                // Resetting to 0 keeps the main side from counting a pip whose video decoder is
                // off.
                width = height = 0;
            }
        }

        @Override
        public void onMediaPeriodReleased(EventTime eventTime) {
            width = height = 0;
        }

        @Override
        public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Stored first so the main side can compare against it on its later size changes.
            this.width = width;
            this.height = height;

            // Noted!
            // Uhd decoding limit by realtek Aosp. (for RealtekAospDevice)
            if (Constant.isRealtekAospDevice()) {
                // Until the main reports a size nothing is checked here; the main side runs the
                // same test when that size arrives.
                if (videoSize != null) {
                    Integer mainWidth = videoSize.first;
                    Integer mainHeight = videoSize.second;
                    if (isUhdWidth(mainWidth) && isUhdWidth(width)) {
                        // force Exception Exceeds Capabilities!
                        forceExceedsCapabilitiesError();
                    }
                }
            }
        }
    }
}
