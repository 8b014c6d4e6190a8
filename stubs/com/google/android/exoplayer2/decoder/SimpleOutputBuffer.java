// Stand-in for the forked ExoPlayer: a decoder output buffer holding bytes.
package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;

public class SimpleOutputBuffer extends OutputBuffer {

    private final SimpleDecoder<?, SimpleOutputBuffer, ?> owner;
    public ByteBuffer data;

    public SimpleOutputBuffer(SimpleDecoder<?, SimpleOutputBuffer, ?> owner) {
        this.owner = owner;
    }

    /** Prepares the buffer for size bytes of output at timeUs. */
    public ByteBuffer init(long timeUs, int size) {
        this.timeUs = timeUs;
        if (data == null || data.capacity() < size) {
            data = ByteBuffer.allocateDirect(size);
        }
        data.position(0);
        data.limit(size);
        return data;
    }

    @Override
    public void clear() {
        super.clear();
        if (data != null) {
            data.clear();
        }
    }

    @Override
    public void release() {
        owner.releaseOutputBuffer(this);
    }
}
