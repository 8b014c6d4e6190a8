// Stand-in for the forked ExoPlayer: a media decoder fed input buffers, giving output buffers.
package com.google.android.exoplayer2.decoder;

public interface Decoder<I, O, E extends Exception> {

    String getName();

    I dequeueInputBuffer() throws E;

    void queueInputBuffer(I inputBuffer) throws E;

    O dequeueOutputBuffer() throws E;

    void flush();

    void release();
}
