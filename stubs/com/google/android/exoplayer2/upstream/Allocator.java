// Stand-in for the forked ExoPlayer: hands out and takes back the player's buffer memory.
package com.google.android.exoplayer2.upstream;

public interface Allocator {

    Allocation allocate();

    void release(Allocation allocation);

    void release(Allocation[] allocations);

    void trim();

    int getTotalBytesAllocated();

    int getIndividualAllocationLength();
}
