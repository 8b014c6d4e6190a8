// Stand-in for the forked ExoPlayer: finds the byte position of a time by bisecting on timestamps found in the stream.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public abstract class BinarySearchSeeker {

    private static final long MIN_SEARCH_RANGE = 100_000;
    private static final long TOLERANCE_US = 100_000;
    private static final int MAX_STEPS = 32;

    protected final long durationUs;
    protected final long inputLength;
    private final boolean interpolateOnly;
    private final SeekMap seekMap;
    private long targetUs = C.TIME_UNSET;
    private long floorTimeUs;
    private long floorPosition;
    private long ceilingTimeUs;
    private long ceilingPosition;
    private int steps;

    /** With interpolateOnly the search stops at the linear estimate (timestamps are not monotonic). */
    protected BinarySearchSeeker(long durationUs, long inputLength, boolean interpolateOnly) {
        this.durationUs = durationUs;
        this.inputLength = inputLength;
        this.interpolateOnly = interpolateOnly;
        seekMap = new SeekMap() {
            @Override
            public boolean isSeekable() {
                return true;
            }

            @Override
            public long getDurationUs() {
                return BinarySearchSeeker.this.durationUs;
            }

            @Override
            public long getSeekPosition(long timeUs) {
                return estimate(timeUs, 0, 0, BinarySearchSeeker.this.durationUs, inputLength);
            }
        };
    }

    public final SeekMap getSeekMap() {
        return seekMap;
    }

    public final boolean isSeeking() {
        return targetUs != C.TIME_UNSET;
    }

    public final void setSeekTargetUs(long timeUs) {
        targetUs = timeUs;
        floorTimeUs = 0;
        floorPosition = 0;
        ceilingTimeUs = durationUs;
        ceilingPosition = inputLength;
        steps = 0;
    }

    /**
     * One step of the search: RESULT_SEEK to read from the holder's position next, until the
     * position of the target is found (then a last RESULT_SEEK there, or RESULT_CONTINUE when the
     * input is already there).
     */
    public int handlePendingSeek(ExtractorInput input, PositionHolder seekPositionHolder)
            throws IOException, InterruptedException {
        while (true) {
            long next = estimate(targetUs, floorTimeUs, floorPosition, ceilingTimeUs, ceilingPosition);
            if (interpolateOnly || ceilingPosition - floorPosition <= MIN_SEARCH_RANGE || steps++ > MAX_STEPS) {
                return finish(input, seekPositionHolder, interpolateOnly ? next : floorPosition);
            }
            if (input.getPosition() != next) {
                seekPositionHolder.position = next;
                return Extractor.RESULT_SEEK;
            }
            input.resetPeekPosition();
            long[] found = searchTimestamp(input);
            input.resetPeekPosition();
            if (found == null) {
                ceilingPosition = next;
            } else if (found[0] <= targetUs) {
                if (found[1] <= floorPosition || targetUs - found[0] <= TOLERANCE_US) {
                    return finish(input, seekPositionHolder, Math.max(found[1], floorPosition));
                }
                floorTimeUs = found[0];
                floorPosition = found[1];
            } else {
                ceilingTimeUs = found[0];
                ceilingPosition = next;
            }
        }
    }

    /**
     * The first timestamp at or after the input's position, as {timeUs, byte position}, or null.
     * Only peeks.
     */
    protected abstract long[] searchTimestamp(ExtractorInput input) throws IOException, InterruptedException;

    private int finish(ExtractorInput input, PositionHolder holder, long position) {
        targetUs = C.TIME_UNSET;
        if (input.getPosition() == position) {
            return Extractor.RESULT_CONTINUE;
        }
        holder.position = position;
        return Extractor.RESULT_SEEK;
    }

    private static long estimate(long timeUs, long floorTimeUs, long floorPosition,
            long ceilingTimeUs, long ceilingPosition) {
        if (ceilingTimeUs <= floorTimeUs || ceilingPosition <= floorPosition) {
            return floorPosition;
        }
        double fraction = (double) (timeUs - floorTimeUs) / (ceilingTimeUs - floorTimeUs);
        long position = floorPosition + (long) (fraction * (ceilingPosition - floorPosition));
        return Math.max(floorPosition, Math.min(position, ceilingPosition - 1));
    }
}
