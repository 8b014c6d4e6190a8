// Stand-in for the forked ExoPlayer: a buffer holding one sample read from a stream.
package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;

public class DecoderInputBuffer extends Buffer {

    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;
    public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

    private final int bufferReplacementMode;
    public ByteBuffer data;
    public long timeUs;

    public DecoderInputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    /** Makes room for length bytes, replacing the data buffer when the mode allows. */
    public void ensureSpaceForWrite(int length) {
        int position = data == null ? 0 : data.position();
        if (data != null && data.capacity() - position >= length) {
            return;
        }
        if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DISABLED) {
            throw new IllegalStateException("Buffer too small (" + length + ")");
        }
        ByteBuffer newData = bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DIRECT
                ? ByteBuffer.allocateDirect(position + length) : ByteBuffer.allocate(position + length);
        if (data != null) {
            data.flip();
            newData.put(data);
        }
        data = newData;
    }

    @Override
    public void clear() {
        super.clear();
        if (data != null) {
            data.clear();
        }
    }
}
