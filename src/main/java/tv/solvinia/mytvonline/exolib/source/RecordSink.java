package tv.solvinia.mytvonline.exolib.source;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The write side of a recording or live pipe. Writers hand over whole TS packets.
 */
public interface RecordSink {
    boolean isSinkLocked();

    Object openSink(long reqPos, long reqLength, long position, long length) throws IOException;

    /**
     * dataType is -1 for a continuation, 0 for a keyframe or forced flush, and otherwise the offset
     * in buffer of the first packet of a new chunk. Returns the bytes taken.
     */
    int writeSink(ByteBuffer buffer, int dataType);

    void closeSink(long reqPos) throws IOException;

    void eofSink(long reqPos);
}
