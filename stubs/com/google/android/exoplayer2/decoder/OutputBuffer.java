// Stand-in for the forked ExoPlayer: a decoder's output buffer, given back with release().
package com.google.android.exoplayer2.decoder;

public abstract class OutputBuffer extends Buffer {

    public long timeUs;

    public abstract void release();
}
