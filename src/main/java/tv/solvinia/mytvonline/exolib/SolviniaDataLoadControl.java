/*
 * Decides for ExoPlayer when to keep loading and when to start playing, using the buffered
 * duration and the bytes allocated. Thresholds are fixed at construction, in microseconds.
 * onTracksSelected sets the byte target to the override or to a size computed from the selected
 * renderers, and passes it to the allocator. The loading flag carries state between calls to
 * shouldContinueLoading. onPrepared, onStopped and onReleased clear that flag and the target, and
 * the last two also reset the allocator.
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

/**
 * Buffering of the data player: loads below the minimum buffer, stops at the maximum or once the
 * target size is allocated, and passes each track selection on to the callback.
 */
public class SolviniaDataLoadControl implements LoadControl {
    public final DefaultAllocator allocator;
    public final long minBufferUs;
    public final long maxBufferUs;
    public final long bufferForPlaybackUs;
    public final long bufferForPlaybackAfterRebufferUs;
    public final int targetBufferBytesOverride;
    public final boolean prioritizeTimeOverSize;
    public final SolviniaLoadControlCenter.LoadControlCallback callback;

    public int targetBufferSize;
    public boolean loading;

    public SolviniaDataLoadControl(DefaultAllocator allocator,
                                   int minBufferMs,
                                   int maxBufferMs,
                                   int bufferForPlaybackMs,
                                   int bufferForPlaybackAfterRebufferMs,
                                   int targetBufferBytes,
                                   boolean prioritizeTimeOverSize,
                                   SolviniaLoadControlCenter.LoadControlCallback callback) {
        // Construction fails unless min is at least bufferForPlayback and max is at least min;
        // both checks run before any field is set.
        SolviniaLiveLoadControl.assertGreaterOrEqual(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs");
        SolviniaLiveLoadControl.assertGreaterOrEqual(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");

        this.allocator = allocator;
        // 15000 ms becomes 15,000,000 µs.
        this.minBufferUs = C.msToUs(minBufferMs);
        this.maxBufferUs = C.msToUs(maxBufferMs);
        this.bufferForPlaybackUs = C.msToUs(bufferForPlaybackMs);
        this.bufferForPlaybackAfterRebufferUs = C.msToUs(bufferForPlaybackAfterRebufferMs);
        // C.LENGTH_UNSET means the target is computed from the selected tracks.
        this.targetBufferBytesOverride = targetBufferBytes;
        this.prioritizeTimeOverSize = prioritizeTimeOverSize;
        this.callback = callback;
    }

    @Override
    public void onPrepared() {
        // The allocator is kept on prepare but reset on stop and release.
        resetState(false);
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups,
                                 TrackSelectionArray trackSelections) {
        targetBufferSize = targetBufferBytesOverride != C.LENGTH_UNSET ? targetBufferBytesOverride
                : SolviniaLiveLoadControl.calculateTargetBufferSize(renderers, trackSelections);
        // The byte target goes to the allocator before the callback runs, so the callback sees the
        // new target in place.
        allocator.setTargetBufferSize(targetBufferSize);

        if (callback != null) {
            callback.onTracksSelected(renderers, trackGroups, trackSelections);
        }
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
        // Zero means no media behind the play position is retained.
        return 0;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
        boolean isSizeReached = allocator.getTotalBytesAllocated() >= targetBufferSize;
        long minBufferDurationUs = minBufferUs;
        // Above normal speed the minimum is stretched to cover the same play-out time, but never
        // past the maximum. Example: a 15 s minimum at speed 2 becomes 30 s of media, and a 25 s
        // maximum would cap it at 25 s.
        if (playbackSpeed > 1) {
            minBufferDurationUs = Math.min(
                    Util.getMediaDurationForPlayoutDuration(minBufferDurationUs, playbackSpeed), maxBufferUs);
        }

        // Below the minimum, loading resumes unless the byte target is reached and size takes
        // priority. At or above the maximum, or once the byte target is reached, loading stops. In
        // between, the previous decision stands, so loading runs up to the maximum and then waits
        // until the buffer drains below the minimum.
        if (bufferedDurationUs < minBufferDurationUs) {
            loading = prioritizeTimeOverSize || !isSizeReached;
        } else if (bufferedDurationUs >= maxBufferUs || isSizeReached) {
            loading = false;
        }
        return loading;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering) {
        // Converted to play-out time: 10 s of media at speed 2 plays for 5 s.
        bufferedDurationUs = Util.getPlayoutDurationForMediaDuration(bufferedDurationUs, playbackSpeed);
        long minBufferDurationUs = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        // A threshold of zero or less starts playback at once. A reached byte target also starts
        // it, unless time takes priority over size.
        return minBufferDurationUs <= 0
                || bufferedDurationUs >= minBufferDurationUs
                || (!prioritizeTimeOverSize && allocator.getTotalBytesAllocated() >= targetBufferSize);
    }

    public final void resetState(boolean resetAllocator) {
        // With a zero target, isSizeReached is true even at zero bytes allocated, until tracks are
        // selected again.
        targetBufferSize = 0;
        loading = false;
        if (resetAllocator) {
            allocator.reset();
        }
    }
}
