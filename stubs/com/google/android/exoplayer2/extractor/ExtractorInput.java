// Stand-in for the forked ExoPlayer: the bytes an extractor reads, with a peek window ahead.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

public interface ExtractorInput {

    /** Reads up to length bytes; C.RESULT_END_OF_INPUT at the end (fork: or the source's negative code). */
    int read(byte[] target, int offset, int length) throws IOException, InterruptedException;

    boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException;

    void readFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

    int skip(int length) throws IOException, InterruptedException;

    void skipFully(int length) throws IOException, InterruptedException;

    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException;

    void peekFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

    void advancePeekPosition(int length) throws IOException, InterruptedException;

    void resetPeekPosition();

    long getPeekPosition();

    long getPosition();

    long getLength();
}
