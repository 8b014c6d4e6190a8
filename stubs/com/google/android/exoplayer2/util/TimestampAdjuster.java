// Stand-in for the forked ExoPlayer: maps 33-bit 90 kHz MPEG timestamps onto a continuous timeline.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

public final class TimestampAdjuster {

    /** A first sample time that keeps timestamps as they are (no offset). */
    public static final long DO_NOT_OFFSET = Long.MAX_VALUE;

    private static final long WRAP = 1L << 33;

    private long firstSampleTimestampUs;
    private long timestampOffsetUs;
    // The last sample time before the offset is applied, or TIME_UNSET before the first sample.
    private long lastSampleTimestampUs = C.TIME_UNSET;

    public TimestampAdjuster(long firstSampleTimestampUs) {
        setFirstSampleTimestampUs(firstSampleTimestampUs);
    }

    /** Sets where the next first sample maps to. Only allowed before any sample or after reset(). */
    public synchronized void setFirstSampleTimestampUs(long firstSampleTimestampUs) {
        Assertions.checkState(lastSampleTimestampUs == C.TIME_UNSET);
        this.firstSampleTimestampUs = firstSampleTimestampUs;
    }

    public long getFirstSampleTimestampUs() {
        return firstSampleTimestampUs;
    }

    public long getLastAdjustedTimestampUs() {
        if (lastSampleTimestampUs != C.TIME_UNSET) {
            return lastSampleTimestampUs + timestampOffsetUs;
        }
        return firstSampleTimestampUs != DO_NOT_OFFSET ? firstSampleTimestampUs : C.TIME_UNSET;
    }

    public long getTimestampOffsetUs() {
        if (firstSampleTimestampUs == DO_NOT_OFFSET) {
            return 0;
        }
        return lastSampleTimestampUs == C.TIME_UNSET ? C.TIME_UNSET : timestampOffsetUs;
    }

    /** Forgets the samples seen, so that the next one takes a new offset. */
    public synchronized void reset() {
        lastSampleTimestampUs = C.TIME_UNSET;
    }

    /** Adjusts a 90 kHz timestamp, taking the 33-bit wrap nearest to the last one seen. */
    public long adjustTsTimestamp(long pts) {
        if (pts == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        if (lastSampleTimestampUs != C.TIME_UNSET) {
            long lastPts = usToPts(lastSampleTimestampUs);
            long candidate = (pts & (WRAP - 1)) + (lastPts / WRAP) * WRAP;
            if (candidate - lastPts > WRAP / 2) {
                candidate -= WRAP;
            } else if (lastPts - candidate > WRAP / 2) {
                candidate += WRAP;
            }
            pts = candidate;
        }
        return adjustSampleTimestamp(ptsToUs(pts));
    }

    public synchronized long adjustSampleTimestamp(long timeUs) {
        if (timeUs == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        if (lastSampleTimestampUs == C.TIME_UNSET) {
            timestampOffsetUs =
                    firstSampleTimestampUs == DO_NOT_OFFSET ? 0 : firstSampleTimestampUs - timeUs;
        }
        lastSampleTimestampUs = timeUs;
        return timeUs + timestampOffsetUs;
    }

    public static long ptsToUs(long pts) {
        return pts * C.MICROS_PER_SECOND / 90000;
    }

    public static long usToPts(long us) {
        return us * 90000 / C.MICROS_PER_SECOND;
    }
}
