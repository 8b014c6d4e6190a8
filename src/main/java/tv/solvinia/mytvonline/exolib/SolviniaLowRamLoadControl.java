/*
 * Controls loading on low-memory devices through two LoadControl objects that share the outer
 * instance's thresholds and flags. The data control records, on track selection, whether a video
 * renderer got a track, and that flag switches both controls between the normal and the low
 * minimum. The render control also shrinks its buffer to a fixed 3 s when the source is marked as
 * a file. Both apply hysteresis: loading starts below the minimum and stops only at the maximum,
 * with the in-between state held in each control's own loading field.
 */
package tv.solvinia.mytvonline.exolib;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Util;

import tv.solvinia.mytvonline.exolib.upstream.SolviniaBandwidthMeter;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class SolviniaLowRamLoadControl implements SolviniaLoadControl {
    public final DataLoadControl dataLoadControl;
    public final RenderLoadControl renderLoadControl;

    public final long minBufferUs;
    public final long minBufferLowUs;
    public final long maxBufferUs;
    public final long backBufferUs;
    public final boolean retainBackBuffer;

    /**
     * Written only by the data control's track selection but read by both controls.
     */
    public boolean lowBuffer;
    /**
     * When true, both controls lower their minimum and maximum by 10 s; only the data control's
     * resetState clears it.
     */
    public boolean bufferTrimmed;
    /**
     * Cleared by the render control's resetState, so a value set before that control is prepared,
     * stopped or released is lost.
     */
    public boolean fileSource;

    public final Logger logger = new Logger("SolviniaExo", "LControl", false, 3);

    public long startBufferUs;
    public long rebufferStartUs;

    public SolviniaLowRamLoadControl(SolviniaBandwidthMeter.BaseBandwidthMeter bandwidthMeter,
                               int minDefaultBufferMs,
                               int minLowBufferMs,
                               int maxDefaultBufferMs,
                               int bufferForPlaybackMs,
                               int bufferForPlaybackAfterRebufferMs,
                               int config_defaultBackBufferMs,
                               boolean retainBackBufferFromKeyFrame) {

        minBufferUs = C.msToUs(minDefaultBufferMs);
        minBufferLowUs = C.msToUs(minLowBufferMs);
        maxBufferUs = C.msToUs(maxDefaultBufferMs);
        backBufferUs = C.msToUs(config_defaultBackBufferMs);
        retainBackBuffer = retainBackBufferFromKeyFrame;

        // A start threshold of zero or less makes shouldStartPlayback return true at once; the
        // center passes 0 for the rebuffer case.
        startBufferUs = C.msToUs(bufferForPlaybackMs);
        rebufferStartUs = C.msToUs(bufferForPlaybackAfterRebufferMs);

        renderLoadControl = new RenderLoadControl();
        dataLoadControl = new DataLoadControl();
    }

    @Override
    public void onBuffering() {
    }

    @Override
    public LoadControl getDataLoadControl() {
        return dataLoadControl;
    }

    @Override
    public LoadControl getRenderLoadControl() {
        return renderLoadControl;
    }

    @Override
    public void setStableSourceBufferSetting(boolean stableSourceBufferSetting) {
    }

    @Override
    public void setFileSourceSetting(boolean fileSourceSetting) {
        this.fileSource = fileSourceSetting;
    }

    /**
     * Treats trackSelections as indexed like renderers; a null entry at a video renderer's index
     * means it got no track, so only a video renderer with a selection counts.
     */
    public static boolean hasVideoSelected(Renderer[] renderers, TrackSelectionArray trackSelections) {
        boolean hasVideoTrack = false;

        for (int i = 0; i < renderers.length; ++i) {
            if (renderers[i].getTrackType() == C.TRACK_TYPE_VIDEO && trackSelections.get(i) != null) {
                hasVideoTrack = true;
                break;
            }
        }

        return hasVideoTrack;
    }

    public class DataLoadControl implements LoadControl {
        /**
         * Each control owns its own allocator, so the data and render buffers are allocated
         * separately and reset separately.
         */
        public final DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);

        public boolean loading;

        public final void resetState(boolean resetAllocator) {
            loading = false;
            if (resetAllocator) {
                allocator.reset();
            }

            bufferTrimmed = false;
        }

        @Override
        public void onPrepared() {
            resetState(false);
        }

        @Override
        public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Recomputed on every selection and never reset, so the last value survives stop and
            // release.
            lowBuffer = hasVideoSelected(renderers, trackSelections);
        }

        @Override
        public void onStopped() {
            resetState(true);
        }

        @Override
        public void onReleased() {
            resetState(true);
        }

        @Override
        public Allocator getAllocator() {
            return allocator;
        }

        @Override
        public long getBackBufferDurationUs() {
            return backBufferUs;
        }

        @Override
        public boolean retainBackBufferFromKeyframe() {
            return retainBackBuffer;
        }

        @Override
        public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
            // With the center's values both bounds are 20.4 s, so loading starts below 20.4 s and
            // stops once 20.4 s is buffered; when trimmed, both drop to 10.4 s.
            long minBufferDurationUs = lowBuffer ? minBufferLowUs : minBufferUs;
            long maxBufferDurationUs = maxBufferUs;
            if (bufferTrimmed) {
                minBufferDurationUs -= 10 * C.MICROS_PER_SECOND;
                maxBufferDurationUs -= 10 * C.MICROS_PER_SECOND;
            }

            // Above normal speed the minimum is scaled to cover the same playout time, then capped
            // at the maximum: 20.4 s at speed 2 becomes 40.8 s and is capped back to 20.4 s.
            if (playbackSpeed > 1) {
                minBufferDurationUs = Math.min(Util.getMediaDurationForPlayoutDuration(minBufferDurationUs, playbackSpeed), maxBufferDurationUs);
            }

            // Between the two bounds the previous loading value is returned unchanged, which keeps
            // loading from toggling on every call.
            if (bufferedDurationUs < minBufferDurationUs) {
                loading = true;
            } else if (bufferedDurationUs >= maxBufferDurationUs) {
                loading = false;
            }

            return loading;
        }

        @Override
        public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering) {
            // Buffered media is converted to playout time before the comparison: 1 s buffered at
            // speed 2 is 0.5 s of playout, below the 700 ms start threshold, so playback waits.
            bufferedDurationUs = Util.getPlayoutDurationForMediaDuration(bufferedDurationUs, playbackSpeed);
            long minBufferDurationUs = rebuffering ? rebufferStartUs : startBufferUs;
            return minBufferDurationUs <= 0 || bufferedDurationUs >= minBufferDurationUs;
        }
    }

    /**
     * Mirrors the data control except for the file-source override and for ignoring track
     * selection.
     */
    public class RenderLoadControl implements LoadControl {
        public final DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);

        public boolean loading;

        public final void resetState(boolean resetAllocator) {
            loading = false;
            // Unlike the data control, this reset clears fileSource and leaves bufferTrimmed
            // untouched.
            fileSource = false;

            if (resetAllocator) {
                allocator.reset();
            }
        }

        @Override
        public void onPrepared() {
            resetState(false);
        }

        /**
         * Does nothing here; lowBuffer is set only by the data control.
         */
        @Override
        public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onStopped() {
            resetState(true);
        }

        @Override
        public void onReleased() {
            resetState(true);
        }

        @Override
        public Allocator getAllocator() {
            return allocator;
        }

        @Override
        public long getBackBufferDurationUs() {
            return backBufferUs;
        }

        @Override
        public boolean retainBackBufferFromKeyframe() {
            return retainBackBuffer;
        }

        @Override
        public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
            long minBufferDurationUs = lowBuffer ? minBufferLowUs : minBufferUs;
            long maxBufferDurationUs = maxBufferUs;
            if (bufferTrimmed) {
                minBufferDurationUs -= 10 * C.MICROS_PER_SECOND;
                maxBufferDurationUs -= 10 * C.MICROS_PER_SECOND;
            }

            // file sources use a small fixed buffer
            if (fileSource) {
                // Applied after the 10 s trim, so a file source uses 3 s for both bounds whatever
                // lowBuffer or trimming say. At higher speeds the minimum still cannot pass 3 s,
                // because it is capped at the maximum.
                minBufferDurationUs = maxBufferDurationUs = 3 * C.MICROS_PER_SECOND;
            }

            if (playbackSpeed > 1) {
                minBufferDurationUs = Math.min(Util.getMediaDurationForPlayoutDuration(minBufferDurationUs, playbackSpeed), maxBufferDurationUs);
            }

            if (bufferedDurationUs < minBufferDurationUs) {
                loading = true;
            } else if (bufferedDurationUs >= maxBufferDurationUs) {
                loading = false;
            }

            return loading;
        }

        @Override
        public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering) {
            // Same rule as the data control, so the first start needs 700 ms of playout time and a
            // restart after rebuffering needs none.
            bufferedDurationUs = Util.getPlayoutDurationForMediaDuration(bufferedDurationUs, playbackSpeed);
            long minBufferDurationUs = rebuffering ? rebufferStartUs : startBufferUs;
            return minBufferDurationUs <= 0 || bufferedDurationUs >= minBufferDurationUs;
        }
    }
}
