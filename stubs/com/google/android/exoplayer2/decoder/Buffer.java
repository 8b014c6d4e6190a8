// Stand-in for the forked ExoPlayer: a media buffer with C.BUFFER_FLAG_* flags.
package com.google.android.exoplayer2.decoder;

import com.google.android.exoplayer2.C;

public abstract class Buffer {

    private int flags;

    public void clear() {
        flags = 0;
    }

    public final boolean isEndOfStream() {
        return (flags & C.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }
}
