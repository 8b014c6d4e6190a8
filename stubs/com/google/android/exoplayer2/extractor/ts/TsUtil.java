// Stand-in for the forked ExoPlayer: TS sync byte search and PCR reading.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.ParsableByteArray;

public final class TsUtil {

    private TsUtil() {}

    /** The first position in [startPosition, limitPosition) holding 0x47, or limitPosition. */
    public static int findSyncBytePosition(byte[] data, int startPosition, int limitPosition) {
        int position = startPosition;
        while (position < limitPosition && data[position] != TsExtractor.TS_SYNC_BYTE) {
            position++;
        }
        return position;
    }

    /**
     * The 33-bit PCR base of the packet at startOfPacket when it is on pcrPid and carries one,
     * else C.TIME_UNSET. The array's position is not moved.
     */
    public static long readPcrFromPacket(ParsableByteArray packetBuffer, int startOfPacket, int pcrPid) {
        byte[] d = packetBuffer.data;
        if (startOfPacket + TsExtractor.TS_PACKET_SIZE > packetBuffer.limit()
                || d[startOfPacket] != TsExtractor.TS_SYNC_BYTE) {
            return C.TIME_UNSET;
        }
        int pid = ((d[startOfPacket + 1] & 0x1F) << 8) | (d[startOfPacket + 2] & 0xFF);
        boolean adaptationField = (d[startOfPacket + 3] & 0x20) != 0;
        if (pid != pcrPid || !adaptationField) {
            return C.TIME_UNSET;
        }
        int adaptationFieldLength = d[startOfPacket + 4] & 0xFF;
        if (adaptationFieldLength < 7 || (d[startOfPacket + 5] & 0x10) == 0) {
            return C.TIME_UNSET;
        }
        int p = startOfPacket + 6;
        return ((long) (d[p] & 0xFF) << 25) | ((long) (d[p + 1] & 0xFF) << 17)
                | ((long) (d[p + 2] & 0xFF) << 9) | ((long) (d[p + 3] & 0xFF) << 1)
                | ((d[p + 4] & 0xFF) >> 7);
    }
}
