// Stand-in for the forked ExoPlayer: seeks in a TS file by the PCRs of its program (fork: public, overflow form).
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.BinarySearchSeeker;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;

public final class TsBinarySearchSeeker extends BinarySearchSeeker {

    private static final int SEARCH_BYTES = 600 * TsExtractor.TS_PACKET_SIZE;

    private final TimestampAdjuster pcrTimestampAdjuster;
    private final int pcrPid;
    private final ParsableByteArray buffer = new ParsableByteArray();

    public TsBinarySearchSeeker(TimestampAdjuster pcrTimestampAdjuster, long durationUs,
            long inputLength, int pcrPid) {
        this(pcrTimestampAdjuster, durationUs, inputLength, pcrPid, false);
    }

    /** When the PCR was seen to wrap or jump, positions are interpolated instead. */
    public TsBinarySearchSeeker(TimestampAdjuster pcrTimestampAdjuster, long durationUs,
            long inputLength, int pcrPid, boolean detectedOverflowPcr) {
        super(durationUs, inputLength, detectedOverflowPcr);
        this.pcrTimestampAdjuster = pcrTimestampAdjuster;
        this.pcrPid = pcrPid;
    }

    /**
     * ExoPlayer's TsPcrSeeker weighs each PCR in the window against the seek target; this stub
     * instead returns the first PCR it finds, in microseconds, with its byte position, or null
     * when the window holds none.
     */
    @Override
    protected long[] searchTimestamp(ExtractorInput input) throws IOException, InterruptedException {
        long position = input.getPosition();
        int length = (int) Math.min(SEARCH_BYTES, inputLength - position);
        if (length < TsExtractor.TS_PACKET_SIZE) {
            return null;
        }
        buffer.reset(length);
        input.peekFully(buffer.data, 0, length);
        for (int i = 0; i + TsExtractor.TS_PACKET_SIZE <= length; i++) {
            if (buffer.data[i] != TsExtractor.TS_SYNC_BYTE) {
                continue;
            }
            long pcr = TsUtil.readPcrFromPacket(buffer, i, pcrPid);
            if (pcr != C.TIME_UNSET) {
                return new long[] {pcrTimestampAdjuster.adjustTsTimestamp(pcr), position + i};
            }
        }
        return null;
    }
}
