// Stand-in for the forked ExoPlayer: a pool of fixed-size allocations with byte accounting.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayDeque;

public final class DefaultAllocator implements Allocator {

    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private final int maxAvailableAllocations;
    private final ArrayDeque<Allocation> available = new ArrayDeque<>();
    private int targetBufferSize;
    private int allocatedCount;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this(trimOnReset, individualAllocationSize, 0, Integer.MAX_VALUE);
    }

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize, int initialAllocationCount) {
        this(trimOnReset, individualAllocationSize, initialAllocationCount, Integer.MAX_VALUE);
    }

    /**
     * Fork: the last value caps how many released allocations are kept for reuse.
     */
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize,
            int initialAllocationCount, int maxAvailableAllocations) {
        Assertions.checkArgument(individualAllocationSize > 0 && initialAllocationCount >= 0);
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
        this.maxAvailableAllocations = maxAvailableAllocations;
        for (int i = 0; i < initialAllocationCount; i++) {
            // Each initial allocation gets its own array here, and trim() can drop them; ExoPlayer
            // cuts them from one shared block, and its trim() keeps them.
            available.add(new Allocation(new byte[individualAllocationSize], 0));
        }
    }

    public synchronized void reset() {
        if (trimOnReset) {
            setTargetBufferSize(0);
        }
    }

    /** Sets the size the buffer aims for; trims the pool when it shrinks. */
    public synchronized void setTargetBufferSize(int targetBufferSize) {
        boolean shrinking = targetBufferSize < this.targetBufferSize;
        this.targetBufferSize = targetBufferSize;
        if (shrinking) {
            trim();
        }
    }

    @Override
    public synchronized Allocation allocate() {
        allocatedCount++;
        Allocation allocation = available.poll();
        return allocation != null ? allocation : new Allocation(new byte[individualAllocationSize], 0);
    }

    @Override
    public synchronized void release(Allocation allocation) {
        release(new Allocation[] {allocation});
    }

    @Override
    public synchronized void release(Allocation[] allocations) {
        for (Allocation allocation : allocations) {
            if (available.size() < maxAvailableAllocations) {
                available.add(allocation);
            }
        }
        allocatedCount -= allocations.length;
        notifyAll();
    }

    @Override
    public synchronized void trim() {
        int targetCount = (targetBufferSize + individualAllocationSize - 1) / individualAllocationSize;
        int keep = Math.max(0, targetCount - allocatedCount);
        while (available.size() > keep) {
            available.poll();
        }
    }

    @Override
    public synchronized int getTotalBytesAllocated() {
        return allocatedCount * individualAllocationSize;
    }

    @Override
    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
