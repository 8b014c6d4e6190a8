/*
 * Builds an ExoPlayer DefaultLoadControl whose buffer thresholds come from one of three fixed
 * presets. A Configuration subclass supplies four millisecond values. The Builder copies them into
 * the DefaultLoadControl parameters, using the same minimum for audio and for video. Target bytes,
 * size-versus-time priority and back buffer keep their field defaults. A configuration must be set
 * before createFlexibleLoadControl is called, and each Builder can create only one instance.
 */
package tv.solvinia.mytvonline.exoplayer.policies.extension;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Assertions;

public class FlexibleLoaderControl extends DefaultLoadControl {
    /**
     * Passes every argument unchanged to DefaultLoadControl; the Builder is where the values are
     * chosen.
     */
    public FlexibleLoaderControl(DefaultAllocator allocator,
                                 int minBufferAudioMs, int minBufferVideoMs, int maxBufferMs, int bufferForPlaybackMs,
                                 int bufferForPlaybackAfterRebufferMs, int targetBufferBytes, boolean prioritizeTimeOverSizeThresholds,
                                 int backBufferDurationMs, boolean retainBackBufferFromKeyframe) {
        super(allocator, minBufferAudioMs, minBufferVideoMs, maxBufferMs, bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs, targetBufferBytes, prioritizeTimeOverSizeThresholds,
                backBufferDurationMs, retainBackBufferFromKeyframe);
    }

    /**
     * Largest window. Loading continues below 20 s of buffered media and stops at 30 s. Playback
     * starts once 2 s is buffered and resumes after a rebuffer at 3 s.
     */
    public static class ResponsiveConfiguration extends Configuration {
        @Override
        int getMinBufferDuration() {
            return 20000;
        }

        @Override
        int getMaxBufferDuration() {
            return 30000;
        }

        @Override
        int getPlaybackStartBuffer() {
            return 2000;
        }

        @Override
        int getMinPlaybackResumeBuffer() {
            return 3000;
        }
    }

    /**
     * Smaller window of 10 to 15 s. It asks for more media than the responsive preset before
     * starting (2.5 s) and before resuming (4 s).
     */
    public static class StabledConfiguration extends Configuration {
        @Override
        int getMinBufferDuration() {
            return 10000;
        }

        @Override
        int getMaxBufferDuration() {
            return 15000;
        }

        @Override
        int getPlaybackStartBuffer() {
            return 2500;
        }

        @Override
        int getMinPlaybackResumeBuffer() {
            return 4000;
        }
    }

    /**
     * Smallest window: 8 to 12 s buffered, 1.5 s to start and 2.5 s to resume after a rebuffer.
     */
    public static class LeastConfiguration extends Configuration {
        @Override
        int getMinBufferDuration() {
            return 8000;
        }

        @Override
        int getMaxBufferDuration() {
            return 12000;
        }

        @Override
        int getPlaybackStartBuffer() {
            return 1500;
        }

        @Override
        int getMinPlaybackResumeBuffer() {
            return 2500;
        }
    }

    /**
     * All four values are milliseconds, and getMinBufferDuration feeds both the audio and the
     * video minimum. The abstract methods are package-private, so only classes in this package can
     * implement them.
     */
    public static abstract class Configuration {
        abstract int getMinBufferDuration();
        abstract int getMaxBufferDuration();
        abstract int getPlaybackStartBuffer();
        abstract int getMinPlaybackResumeBuffer();
    }

    public static final class Builder {
        private Configuration configuration;
        private DefaultAllocator allocator;

        private int minBufferAudioMs;
        private int minBufferVideoMs;
        private int maxBufferMs;

        private int bufferForPlaybackMs;
        private int bufferForPlaybackAfterRebufferMs;

        /**
         * C.LENGTH_UNSET lets DefaultLoadControl derive the byte target from the selected tracks
         * instead of using a fixed size.
         */
        private int targetBufferBytes = C.LENGTH_UNSET;
        private boolean prioritizeTimeOverSizeThresholds = true;
        /**
         * Set by the first createFlexibleLoadControl call, so a second call fails the checkState.
         */
        private boolean createDefaultLoadControlCalled;
        private int backBufferDurationMs = DEFAULT_BACK_BUFFER_DURATION_MS;
        private boolean retainBackBufferFromKeyframe = DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME;

        public Builder setConfiguration(Configuration configuration) {
            this.configuration = configuration;
            return this;
        }

        public FlexibleLoaderControl createFlexibleLoadControl() {
            // The checks run before the flag is set. A call without a configuration throws but
            // leaves the builder usable once setConfiguration is called.
            Assertions.checkState(!createDefaultLoadControlCalled);
            Assertions.checkNotNull(configuration);
            createDefaultLoadControlCalled = true;

            minBufferAudioMs = configuration.getMinBufferDuration();
            minBufferVideoMs = configuration.getMinBufferDuration();
            maxBufferMs = configuration.getMaxBufferDuration();
            bufferForPlaybackMs = configuration.getPlaybackStartBuffer();
            bufferForPlaybackAfterRebufferMs = configuration.getMinPlaybackResumeBuffer();

            // Without a supplied allocator a new one is made with the library's default segment
            // size; trimOnReset true makes it release unused memory when reset.
            if (allocator == null) {
                allocator = new DefaultAllocator(/* trimOnReset= */ true, C.DEFAULT_BUFFER_SEGMENT_SIZE, 0, 4696);
            }

            return new FlexibleLoaderControl(
                    allocator,
                    minBufferAudioMs,
                    minBufferVideoMs,
                    maxBufferMs,
                    bufferForPlaybackMs,
                    bufferForPlaybackAfterRebufferMs,
                    targetBufferBytes,
                    prioritizeTimeOverSizeThresholds,
                    backBufferDurationMs,
                    retainBackBufferFromKeyframe);
        }
    }
}
