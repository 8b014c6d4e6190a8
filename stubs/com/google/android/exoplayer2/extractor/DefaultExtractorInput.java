// Stand-in for the forked ExoPlayer: an ExtractorInput over a DataSource with a growing peek buffer.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public final class DefaultExtractorInput implements ExtractorInput {

    private final DataSource dataSource;
    private final long streamLength;
    private long position;
    private byte[] peekBuffer = new byte[64 * 1024];
    // Bytes held in the peek buffer, and how far the peek position is into them.
    private int peekBufferLength;
    private int peekBufferPosition;
    private final byte[] scratch = new byte[4096];

    public DefaultExtractorInput(DataSource dataSource, long position, long length) {
        this.dataSource = dataSource;
        this.position = position;
        this.streamLength = length;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException, InterruptedException {
        int bytesRead = readFromPeekBuffer(target, offset, length);
        if (bytesRead == 0) {
            bytesRead = readFromSource(target, offset, length);
            if (bytesRead < 0) {
                // End of input, or a negative code of the fork's sources, goes to the caller.
                return bytesRead;
            }
        }
        position += bytesRead;
        return bytesRead;
    }

    @Override
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        int done = readFromPeekBuffer(target, offset, length);
        while (done < length) {
            int read = readFromSource(target, offset + done, length - done);
            if (read < 0) {
                if (allowEndOfInput && done == 0) {
                    return false;
                }
                throw new EOFException();
            }
            done += read;
        }
        position += done;
        return true;
    }

    @Override
    public void readFully(byte[] target, int offset, int length) throws IOException, InterruptedException {
        readFully(target, offset, length, false);
    }

    @Override
    public int skip(int length) throws IOException, InterruptedException {
        return Math.max(read(scratch, 0, Math.min(length, scratch.length)), -1);
    }

    @Override
    public void skipFully(int length) throws IOException, InterruptedException {
        while (length > 0) {
            int chunk = Math.min(length, scratch.length);
            readFully(scratch, 0, chunk);
            length -= chunk;
        }
    }

    @Override
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        if (!advancePeekPosition(length, allowEndOfInput)) {
            return false;
        }
        System.arraycopy(peekBuffer, peekBufferPosition - length, target, offset, length);
        return true;
    }

    @Override
    public void peekFully(byte[] target, int offset, int length) throws IOException, InterruptedException {
        peekFully(target, offset, length, false);
    }

    @Override
    public void advancePeekPosition(int length) throws IOException, InterruptedException {
        advancePeekPosition(length, false);
    }

    private boolean advancePeekPosition(int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        int end = peekBufferPosition + length;
        if (end > peekBuffer.length) {
            peekBuffer = Arrays.copyOf(peekBuffer, Math.max(end, peekBuffer.length * 2));
        }
        int start = peekBufferLength;
        while (peekBufferLength < end) {
            int read = readFromSource(peekBuffer, peekBufferLength, end - peekBufferLength);
            if (read < 0) {
                if (allowEndOfInput && peekBufferLength == start && start <= peekBufferPosition) {
                    return false;
                }
                throw new EOFException();
            }
            peekBufferLength += read;
        }
        peekBufferPosition = end;
        return true;
    }

    @Override
    public void resetPeekPosition() {
        peekBufferPosition = 0;
    }

    @Override
    public long getPeekPosition() {
        return position + peekBufferPosition;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getLength() {
        return streamLength;
    }

    private int readFromPeekBuffer(byte[] target, int offset, int length) {
        int count = Math.min(peekBufferLength, length);
        if (count == 0) {
            return 0;
        }
        System.arraycopy(peekBuffer, 0, target, offset, count);
        System.arraycopy(peekBuffer, count, peekBuffer, 0, peekBufferLength - count);
        peekBufferLength -= count;
        // Keeps the peek position over the peeked bytes still held, where ExoPlayer's
        // DefaultExtractorInput sets it back to zero whenever a read or skip takes bytes from the
        // peek buffer.
        peekBufferPosition = Math.max(0, peekBufferPosition - count);
        return count;
    }

    private int readFromSource(byte[] target, int offset, int length)
            throws IOException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return dataSource.read(target, offset, length);
    }
}
