/*
 * Works out the duration of a transport stream file from its program clock references (PCRs) by
 * driving the extractor through a series of peeks and seeks. The extractor calls readDuration
 * repeatedly on the same input, and each call does one step. A step either returns RESULT_SEEK
 * with positionHolder set, or returns RESULT_CONTINUE, while the public flags record which steps
 * are done. The steps read the last PCR near the end, then the first PCR at the start, then, when
 * the span looks broken, one PCR at the file's middle. restartDurationRead ends the process, after
 * which calcTimeToOffset and the getters read the stored duration, length and overflow position.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import static com.google.android.exoplayer2.extractor.Extractor.RESULT_CONTINUE;
import static com.google.android.exoplayer2.extractor.Extractor.RESULT_SEEK;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.ts.TsUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

import tv.solvinia.mytvonline.exolib.util.Logger;

public final class OverflowTsDurationReader {
    public final Logger logger = new Logger("SampleExo", "Duration");

    /**
     * Lower bound in microseconds applied to the final duration, and only when enforceMinDuration
     * is set.
     */
    private static final long MINIMUM_DURATION = 60000000;
    /**
     * Duration in microseconds used when the middle PCR is not above the first PCR but is above
     * the last one.
     */
    private static final long ESTIMATED_DURATION = 14400000000L;
    /**
     * Largest first-to-last span, in raw PCR ticks, still taken as one continuous clock; a larger
     * span sends the read to the middle-of-file step.
     */
    private static final long MAXIMUM_DURATION = 3888000000L;
    /**
     * Offset in microseconds that the window getters add to or subtract from
     * sequentialPcrPositionUs.
     */
    private static final long MAXIMUM_OVERFLOW_DURATION = 120000000;
    private static final byte TS_SYNC_BYTE = 0x47;
    /**
     * Size of one search window in bytes; retries grow a window in multiples of it.
     */
    private static final int BYTES_TO_SEARCH = 206800;

    public final boolean enforceMinDuration;
    public final TimestampAdjuster timestampAdjuster;
    /**
     * Raw PCR values in 90 kHz ticks, or TIME_UNSET while still unknown.
     */
    public long firstPcr;
    public long lastPcr;
    /**
     * The middle-of-file step sets this to the middle PCR or to 0; while it is TIME_UNSET after an
     * overflow is flagged, that step is still pending.
     */
    public long overflowPcr;
    public long durationUs;
    /**
     * Both captured by restartDurationRead; calcTimeToOffset divides contentLength by the
     * duration.
     */
    public long finishedTimeMs;
    public long contentLength;
    public final ParsableByteArray readBuffer;

    public OverflowTsDurationReader(boolean enforceMinDuration) {
        this.enforceMinDuration = enforceMinDuration;
        // With a first sample timestamp of 0 the adjuster maps the first PCR it adjusts to zero,
        // so only differences of adjusted values are meaningful.
        timestampAdjuster = new TimestampAdjuster(0);
        firstPcr = C.TIME_UNSET;
        lastPcr = C.TIME_UNSET;
        overflowPcr = C.TIME_UNSET;
        durationUs = C.TIME_UNSET;
        readBuffer = new ParsableByteArray();
    }

    public boolean durationReadFinished;
    public boolean overflowPcrDetected;
    /**
     * Byte offset where the middle window starts; getPcrTimestampAdjuster compares seek positions
     * against it.
     */
    public long firstSafeMaxPcrPosition;
    public long sequentialPcrPositionUs;
    public long nextMinPcrPosition;
    public long secondMaxPcrPositionUs;
    public long processedLastInputLength;
    public TimestampAdjuster secondTimestampAdjuster;
    public int firstPcrSearchPosition = 0;
    /**
     * Byte offset where the tail window starts; 0 means not yet computed, so the first call
     * derives it from the input length.
     */
    public long lastPcrSearchPosition;
    public long searchEndPosition;
    public boolean lastPcrReadFinished;
    public boolean firstPcrReadFinished;
    /**
     * Retry counters that widen the tail and head windows; each is reset to 0 once its search
     * ends.
     */
    public int lastPcrRetryCount = 0;
    public int firstPcrRetryCount = 0;

    /**
     * Ends the duration read whether or not a duration was found. It drops the buffer, raises
     * durationReadFinished and records the time and length. It then rewinds the peek position, so
     * the next read starts at the read position rather than after the peeked bytes.
     */
    public final int restartDurationRead(ExtractorInput input) {
        readBuffer.reset(Util.EMPTY_BYTE_ARRAY);
        durationReadFinished = true;
        finishedTimeMs = System.currentTimeMillis();
        contentLength = input.getLength();
        // continue buffering after read duration
        input.resetPeekPosition();
        return RESULT_CONTINUE;
    }

    /**
     * Calculate time to offset.
     * @param timeUs time
     * @return offset
     */
    public long calcTimeToOffset(long timeUs) {
        if (logger.isEnableI()) {
            logger.i("contentLen = %d, duration=%d, time=%d", contentLength, C.usToMs(durationUs), timeUs);
        }

        // Bytes per millisecond, truncated by integer division, are multiplied by the target in
        // milliseconds. For example, 600,000,000 bytes over 600,000 ms gives 1,000 bytes/ms, so
        // 30,000,000 us maps to offset 30,000,000. The duration must be at least one millisecond,
        // since it is the divisor.
        long bytePerDuration = contentLength / C.usToMs(durationUs);
        long desiredOffset = bytePerDuration * C.usToMs(timeUs);

        return desiredOffset;
    }

    /** Returns the duration in microseconds, or {@link C#TIME_UNSET} if it could not be determined. */
    public long getDurationUs() {
        return durationUs;
    }

    public long getFinishedTimeMs() { return finishedTimeMs; }
    public long getFirstSafeMaxPcrPosition() { return firstSafeMaxPcrPosition; }
    /**
     * The two window getters place a band of MAXIMUM_OVERFLOW_DURATION on either side of
     * sequentialPcrPositionUs; getNextMinPcrPositionUs returns 0 while that value is 0.
     */
    public long getFirstSafeMaxPcrPositionUs() { return sequentialPcrPositionUs - MAXIMUM_OVERFLOW_DURATION; }
    public long getNextMaxPcrPositionUs() { return durationUs; }
    public long getNextMinPcrPosition() { return nextMinPcrPosition; }
    public long getNextMinPcrPositionUs() { return sequentialPcrPositionUs != 0 ? MAXIMUM_OVERFLOW_DURATION + sequentialPcrPositionUs : 0; }
    /**
     * Returns the middle window's byte offset only when an overflow was flagged, otherwise
     * INDEX_UNSET.
     */
    public long getOverflowPcrPosition() { return overflowPcrDetected ? firstSafeMaxPcrPosition : C.INDEX_UNSET; }
    public TimestampAdjuster getPcrTimestampAdjuster() { return getPcrTimestampAdjuster(0); }
    public long getProcessedLastInputLength() { return processedLastInputLength; }
    public long getSecondMaxPcrPositionUs() { return secondMaxPcrPositionUs; }
    public long getSequentialPcrPositionUs() { return sequentialPcrPositionUs; }

    public boolean isDetectedOverflowPcr() { return durationReadFinished && overflowPcrDetected; }
    public boolean isDurationReadFinished() { return durationReadFinished; }


    public int readDuration(ExtractorInput input, PositionHolder positionHolder, int programPid) throws IOException, InterruptedException {
        int result = RESULT_CONTINUE;

        // Without a program PID no PCR can be matched, so the read ends at once with no duration.
        if (programPid <= 0) { // not set
            result = restartDurationRead(input);
            return result;
        }

        // Find search first/last pcr video
        int bytesToSearch;
        long inputLength = input.getLength();
        // Step one searches a window at the end of the file: 206,800 bytes first, then 413,600 and
        // 620,400 bytes on the two retries, each capped at the input length.
        if (!lastPcrReadFinished) { // Last PCR
            bytesToSearch = (int) Math.min((lastPcrRetryCount + 1) * BYTES_TO_SEARCH, inputLength);
            // At first, It is started at the end of the file
            if (lastPcrSearchPosition == 0) {
                processedLastInputLength = inputLength;
                // For a file shorter than the window this start is 0, so the search covers the
                // whole file from its beginning.
                lastPcrSearchPosition =  inputLength - bytesToSearch;
            }
            if (logger.isEnableD()) { logger.d("input length = %d, bytetoSearch=%d", inputLength, bytesToSearch); }
            // The peek happens only once the extractor has seeked to the window start; otherwise
            // the else branch asks for that seek.
            if (input.getPosition() == lastPcrSearchPosition) {
                readBuffer.reset(bytesToSearch);
                input.resetPeekPosition();

                // Fill  the buffer(readBuffer.data) with what we will read in the stream-input
                input.peekFully(readBuffer.data, 0, bytesToSearch);
                long lastPcrValue = C.TIME_UNSET;
                int searchPosition = readBuffer.getPosition(), endOfBuffer = readBuffer.limit() - 1;
                // The last search in the buffer to find PCR
                for (int byteIndex = endOfBuffer; byteIndex >= searchPosition; byteIndex--) {
                    if (readBuffer.data[byteIndex] != TS_SYNC_BYTE) { continue; }
                    lastPcrValue = TsUtil.readPcrFromPacket(readBuffer, byteIndex, programPid);
                    if (lastPcrValue != C.TIME_UNSET) {
                        if (logger.isEnableI()) { logger.i("PCR Succ LastPcrValue = %d", lastPcrValue); }
                        break;
                    }
                }
                lastPcr = lastPcrValue;
                if (lastPcrValue != C.TIME_UNSET) {
                    lastPcrReadFinished = true;
                    lastPcrRetryCount = 0;
                    if (logger.isEnableD()) { logger.d("End Read LastPcrValue - %d", lastPcr); }
                    return RESULT_CONTINUE;
                } else {
                    logger.w("Can't found last PCR, Retry Last PCR");
                    // After the third failed window the last PCR stays TIME_UNSET, and the head
                    // step estimates it instead.
                    if (lastPcrRetryCount > 1) {
                        logger.e("Fail found last PCR(%d)", lastPcrRetryCount);
                        lastPcrReadFinished = true;
                        return RESULT_CONTINUE;
                    }
                    ++lastPcrRetryCount;
                    bytesToSearch = (int) Math.min( (lastPcrRetryCount + 1) * BYTES_TO_SEARCH, inputLength);
                    // The wider window still ends at the file end, so its start moves back and a
                    // seek there is requested.
                    positionHolder.position = lastPcrSearchPosition = inputLength - bytesToSearch;
                }
            } else {
                positionHolder.position = lastPcrSearchPosition;
            }
            result =  RESULT_SEEK;
            return result;
        }
        // An empty input with no last PCR leaves nothing to measure.
        if (input.getLength() == 0 && lastPcr == C.TIME_UNSET) {
            result = restartDurationRead(input);
            return result;
        }
        // Step two reads the first PCR from the file's start, widening the peeked head by one
        // window on each of up to 10 retries.
        if (!firstPcrReadFinished) {
            bytesToSearch = (int) Math.min(BYTES_TO_SEARCH , inputLength);
            firstPcrSearchPosition = 0;
            if (input.getPosition() == firstPcrSearchPosition) {
                readBuffer.reset(bytesToSearch);
                input.resetPeekPosition();
                input.peekFully(readBuffer.data, 0, bytesToSearch);
                firstPcr = findFirstPcr(readBuffer, programPid);
                // Each retry re-peeks from the read position, so the buffer again starts at byte 0
                // of the file.
                while (firstPcr == C.TIME_UNSET) {
                    if (firstPcrRetryCount < 10) {
                        logger.w("Can't found First PCR");
                        ++firstPcrRetryCount;
                        bytesToSearch = (int) Math.min((firstPcrRetryCount + 1) * BYTES_TO_SEARCH, inputLength);
                        readBuffer.reset(bytesToSearch);
                        input.resetPeekPosition();
                        input.peekFully(readBuffer.data, 0, bytesToSearch);
                        firstPcr = findFirstPcr(readBuffer, programPid);
                    } else {
                        logger.e("readFirstPcrValue reached to END.");
                        firstPcrRetryCount = 0;
                        firstPcrReadFinished = true;
                        // After 10 failed retries firstPcr stays TIME_UNSET, and the next call
                        // ends the read without a duration.
                        return RESULT_CONTINUE;
                    }
                }
                if (logger.isEnableD()) { logger.d("first pts %d at %d/%d", firstPcr, readBuffer.getPosition(), bytesToSearch); }
                firstPcrReadFinished = true;
                firstPcrRetryCount = 0;
                // A missing last PCR is extrapolated from the next PCR. The second peekFully
                // continues after the first window, so the byte gap between the two PCR packets is
                // the second hit's offset plus the window size minus the first hit's offset. For
                // example, hits at 100 and 50,000 in a 206,800-byte window give a 256,700-byte
                // gap. A 10,000,000-byte file holds 38 such gaps, so the tick step is multiplied
                // by 39.
                if (lastPcr == C.TIME_UNSET) {
                    long firstPacketSize = readBuffer.getPosition();
                    readBuffer.setPosition(0);
                    input.peekFully(readBuffer.data, 0, bytesToSearch);
                    long nextPts = findFirstPcr(readBuffer, programPid);
                    if (logger.isEnableD()) { logger.d("next pts %d at %d/%d", nextPts, readBuffer.getPosition() + bytesToSearch, 2*bytesToSearch); }
                    if (nextPts != C.TIME_UNSET) {
                        long firstSecondPacketSize = readBuffer.getPosition() + bytesToSearch - firstPacketSize;
                        long fullPackageCount = inputLength / firstSecondPacketSize;
                        if (logger.isEnableD()) { logger.d("total pts %d - %d", fullPackageCount, (nextPts - firstPcr)); }
                        lastPcr = firstPcr + (fullPackageCount + 1) * (nextPts - firstPcr);
                    }
                }
                // Equal or rising PCRs within MAXIMUM_DURATION return RESULT_CONTINUE here, and
                // the next call computes the normal duration.
                if (firstPcr <= lastPcr) { // first pcr <= last pcr
                    // a span longer than the maximum duration points to a PTS jump
                    if (lastPcr - firstPcr > MAXIMUM_DURATION) {
                        if (logger.isEnableI()) { logger.i("Checking Jump PTS"); }
                        // overflow duration detection
                        searchEndPosition = inputLength;
                        // The middle window ends at the file's midpoint. A 10,000,000-byte file
                        // gives a start of 5,000,000 - 206,800 = 4,793,200, and a file shorter
                        // than two windows starts at 0.
                        positionHolder.position = firstSafeMaxPcrPosition =
                                (inputLength / 2) - (int) Math.min(BYTES_TO_SEARCH, inputLength / 2);
                        overflowPcrDetected = true;
                        return RESULT_SEEK;
                    } else {
                        return result;
                    }
                } else { // first pcr > last pcr
                    // overflow duration detection
                    searchEndPosition = inputLength;
                    // A last PCR below the first is treated as a wrapped clock and also sends the
                    // read to the middle window. This includes a last PCR still at TIME_UNSET,
                    // which is a large negative value.
                    positionHolder.position = firstSafeMaxPcrPosition =
                            (inputLength / 2) - (int) Math.min(BYTES_TO_SEARCH, inputLength / 2);
                    overflowPcrDetected = true;
                    return RESULT_SEEK;
                }
            } else {
                positionHolder.position =firstPcrSearchPosition;
            }
            return RESULT_SEEK;
        }
        // A head search that ended without a PCR leaves no duration to compute.
        if (firstPcr == C.TIME_UNSET) {
            result = restartDurationRead(input);
            return result;
        }
        // Step three reads the first PCR of the middle window. It then doubles the span measured
        // on one side of it, since each side covers about half the file.
        if (overflowPcrDetected && overflowPcr == C.TIME_UNSET) {
            bytesToSearch = (int) Math.min(BYTES_TO_SEARCH, searchEndPosition);
            if (input.getPosition() != firstSafeMaxPcrPosition) {
                positionHolder.position = firstSafeMaxPcrPosition;
                return RESULT_SEEK;
            }
            // Fill  the buffer(readBuffer.data) with what we will read in the stream-input
            readBuffer.reset(bytesToSearch);
            input.resetPeekPosition();
            input.peekFully(readBuffer.data, 0, bytesToSearch);
            long refPcrValue = findFirstPcr(readBuffer, programPid);
            if (refPcrValue > firstPcr) {
                if (lastPcr > firstPcr) {
                    // When both ends are known and rising, the first half is used only if its
                    // doubled span is still below the second half. For example, first 1,000,000,
                    // middle 1,900,000 and last 8,000,000 ticks give sides of 900,000 and
                    // 6,100,000. Since 1,800,000 is smaller, the duration is 2 × 10,000,000 us =
                    // 20,000,000 us.
                    long forwardDifference = refPcrValue - firstPcr;
                    long backwardDifference = lastPcr - refPcrValue;
                    if (forwardDifference * 2 < backwardDifference) {
                        durationUs =  2 * ticksToUs(forwardDifference);
                        overflowPcr = refPcrValue;
                        positionHolder.position = 0;
                    } else {
                        durationUs =  2 * ticksToUs(backwardDifference);
                        overflowPcr = 0;
                        positionHolder.position = 0;
                    }
                } else {
                    // With the last PCR at or below the first, only the first half gives a usable
                    // span.
                    durationUs =  2 * ticksToUs(refPcrValue - firstPcr);
                    overflowPcr = refPcrValue;
                    positionHolder.position = 0;
                }
            } else {
                // A middle PCR at or below the first but above the last fits neither half, so the
                // fixed estimate is used.
                if (refPcrValue > lastPcr) { // recursive overflow
                    if (logger.isEnableI()) { logger.i("Recursive Overflow!"); }
                    durationUs = ESTIMATED_DURATION;
                    overflowPcr = 0;
                    positionHolder.position = 0;
                } else {
                    // Otherwise the second half, from the middle PCR to the last, gives the span.
                    durationUs =  2 * ticksToUs(lastPcr - refPcrValue);
                    overflowPcr = 0;
                    positionHolder.position = 0;
                }
            }
            // overflowPcr is now set, so the next call skips this step and finishes below.
            return RESULT_CONTINUE;
        }
        if (overflowPcrDetected) {
            // The doubled estimate is widened by 5 percent; for example, 20,000,000 us becomes
            // 21,000,000 us.
            durationUs = durationUs + durationUs/20;
            if (logger.isEnableI()) { logger.i("=== Detecting Overflow Duration ==="); }
        } else { // non overflow duration
            if (logger.isEnableI()) { logger.i("PCRs %d(%d), %d(%d)", firstPcr, ticksToUs(firstPcr)/1000000,
                            lastPcr, ticksToUs(lastPcr)/1000000 ); }
            // The adjuster turns 90 kHz ticks into microseconds and keeps the last value it saw to
            // resolve wraparound, so firstPcr must be adjusted before lastPcr.
            long firstSampleTimeUs = timestampAdjuster.adjustTsTimestamp(firstPcr);
            long lastSampleTimeUs = timestampAdjuster.adjustTsTimestamp(lastPcr);
            if (logger.isEnableI()) { logger.i("Position %d, %d", firstSampleTimeUs/1000000, lastSampleTimeUs/1000000); }
            durationUs = lastSampleTimeUs - firstSampleTimeUs;
            if (logger.isEnableI()) { logger.i("=== Detecting Normal Duration ==="); }
        }
        if (logger.isEnableI()) { logger.i("=== Duration (%d) ===", C.usToMs(durationUs)); }
        if (enforceMinDuration && durationUs != C.TIME_UNSET) {
            durationUs = Math.max(durationUs, MINIMUM_DURATION);
        }
        result = restartDurationRead(input);
        return result;
    }

    /**
     * When an overflow was flagged, positions after firstSafeMaxPcrPosition get
     * secondTimestampAdjuster and all others get the main adjuster. Without an overflow, the main
     * adjuster is always returned.
     */
    public TimestampAdjuster getPcrTimestampAdjuster(long seekPosition) {
        if (overflowPcrDetected) {
            if (seekPosition > firstSafeMaxPcrPosition) {
                if (logger.isEnableD()) { logger.d("Second Time Adjust"); }
                return secondTimestampAdjuster;
            } else {
                if (logger.isEnableD()) { logger.d("First Time Adjust"); }
                return timestampAdjuster;
            }
        }
        if (logger.isEnableD()) { logger.d("First Time Adjust"); }
        return timestampAdjuster;
    }

    // Converts 90 kHz PCR ticks to microseconds.
    public final long ticksToUs(long pcrTicks) {
        return (pcrTicks * 1000000) / 90_000;
    }

    /**
     * Scans forward from the buffer's position. On success the position is left on the sync byte
     * of the PCR packet, otherwise at the limit, and readDuration uses that position to measure
     * packet gaps.
     */
    public final long findFirstPcr(ParsableByteArray dataBuffer, int programPid) {
        long pcrValue = C.TIME_UNSET;
        int searchStartOfBuffer = dataBuffer.getPosition();
        int endOfBuffer = dataBuffer.limit();
        // Starting in the beginning of the buffer to search PCR
        for (int i = searchStartOfBuffer; i < endOfBuffer; i++) {
            if (dataBuffer.data[i] != TS_SYNC_BYTE)  { continue; }
            pcrValue = TsUtil.readPcrFromPacket(dataBuffer, i, programPid);
            if (pcrValue != C.TIME_UNSET) {
                if (logger.isEnableI()) { logger.i("PCR Succ FirstPcrValue = %d", pcrValue); }
                dataBuffer.setPosition(i);
                return pcrValue;
            }
        }
        dataBuffer.setPosition(endOfBuffer);
        return C.TIME_UNSET;
    }
}
