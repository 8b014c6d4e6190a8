// Stand-in for the forked ExoPlayer: one block of memory handed out by an Allocator.
package com.google.android.exoplayer2.upstream;

public final class Allocation {

    public final byte[] data;
    public final int offset;

    public Allocation(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}
