// Stand-in for the forked ExoPlayer: decoder statistics (fork: the measured render frame rate).
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {

    public int decoderInitCount;
    public int decoderReleaseCount;
    public int inputBufferCount;
    public int renderedOutputBufferCount;
    public int skippedOutputBufferCount;
    public int droppedBufferCount;
    /** Frames per second the video renderer shows (fork). */
    public double renderFrameRate;
}
