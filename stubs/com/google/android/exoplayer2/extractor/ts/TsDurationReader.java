// Stand-in for the forked ExoPlayer: the duration of a TS file from its first and last PCR (fork: public).
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;

public final class TsDurationReader {

    private static final int SEARCH_BYTES = 600 * TsExtractor.TS_PACKET_SIZE;

    private final TimestampAdjuster pcrTimestampAdjuster = new TimestampAdjuster(0);
    private final ParsableByteArray buffer = new ParsableByteArray();
    private boolean lastPcrRead;
    private boolean finished;
    private long firstPcr = C.TIME_UNSET;
    private long lastPcr = C.TIME_UNSET;
    private long durationUs = C.TIME_UNSET;

    public TsDurationReader() {}

    public boolean isDurationReadFinished() {
        return finished;
    }

    /**
     * Reads the last PCR from the tail, then the first from the head, asking for a seek to each
     * (RESULT_SEEK); then the duration is known and RESULT_CONTINUE is returned.
     */
    public int readDuration(ExtractorInput input, PositionHolder seekPositionHolder, int pcrPid)
            throws IOException, InterruptedException {
        if (pcrPid <= 0) {
            return finish(input);
        }
        long length = input.getLength();
        long start = lastPcrRead ? 0 : Math.max(0, length - SEARCH_BYTES);
        if (input.getPosition() != start) {
            seekPositionHolder.position = start;
            return Extractor.RESULT_SEEK;
        }
        int bytes = (int) Math.min(SEARCH_BYTES, length - start);
        buffer.reset(bytes);
        input.resetPeekPosition();
        input.peekFully(buffer.data, 0, bytes);
        if (!lastPcrRead) {
            for (int i = bytes - TsExtractor.TS_PACKET_SIZE; i >= 0 && lastPcr == C.TIME_UNSET; i--) {
                lastPcr = TsUtil.readPcrFromPacket(buffer, i, pcrPid);
            }
            lastPcrRead = true;
            return Extractor.RESULT_CONTINUE;
        }
        for (int i = 0; i + TsExtractor.TS_PACKET_SIZE <= bytes && firstPcr == C.TIME_UNSET; i++) {
            firstPcr = TsUtil.readPcrFromPacket(buffer, i, pcrPid);
        }
        // When the tail held no PCR, this stub still reads the head, where ExoPlayer's reader
        // finishes at once; either way the duration stays C.TIME_UNSET.
        if (firstPcr != C.TIME_UNSET && lastPcr != C.TIME_UNSET) {
            long firstUs = pcrTimestampAdjuster.adjustTsTimestamp(firstPcr);
            durationUs = pcrTimestampAdjuster.adjustTsTimestamp(lastPcr) - firstUs;
            if (durationUs < 0) {
                durationUs = C.TIME_UNSET;
            }
        }
        return finish(input);
    }

    private int finish(ExtractorInput input) {
        finished = true;
        buffer.reset(0);
        input.resetPeekPosition();
        return Extractor.RESULT_CONTINUE;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public TimestampAdjuster getPcrTimestampAdjuster() {
        return pcrTimestampAdjuster;
    }
}
