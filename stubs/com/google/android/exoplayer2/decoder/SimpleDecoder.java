// Stand-in for the forked ExoPlayer: a decoder over fixed buffer pools that decodes on the calling thread.
package com.google.android.exoplayer2.decoder;

import java.util.ArrayDeque;

public abstract class SimpleDecoder<I extends DecoderInputBuffer, O extends OutputBuffer, E extends Exception>
        implements Decoder<I, O, E> {

    private final ArrayDeque<I> availableInputBuffers = new ArrayDeque<>();
    private final ArrayDeque<O> availableOutputBuffers = new ArrayDeque<>();
    private final ArrayDeque<O> decodedOutputBuffers = new ArrayDeque<>();
    private boolean reset;

    /**
     * Only the two arrays' lengths are read; ExoPlayer fills the given arrays with the created
     * buffers, which stay untouched here.
     */
    protected SimpleDecoder(I[] inputBuffers, O[] outputBuffers) {
        for (int i = 0; i < inputBuffers.length; i++) {
            availableInputBuffers.add(createInputBuffer());
        }
        for (int i = 0; i < outputBuffers.length; i++) {
            availableOutputBuffers.add(createOutputBuffer());
        }
    }

    @Override
    public final synchronized I dequeueInputBuffer() {
        return availableInputBuffers.poll();
    }

    /** Decodes the buffer now; its output is then ready for dequeueOutputBuffer. */
    @Override
    public final synchronized void queueInputBuffer(I inputBuffer) throws E {
        O outputBuffer = availableOutputBuffers.poll();
        if (outputBuffer == null) {
            throw new IllegalStateException("No output buffer");
        }
        outputBuffer.clear();
        E error;
        try {
            error = decode(inputBuffer, outputBuffer, reset);
        } catch (RuntimeException e) {
            error = createUnexpectedDecodeException(e);
        }
        reset = false;
        inputBuffer.clear();
        availableInputBuffers.add(inputBuffer);
        if (error != null) {
            availableOutputBuffers.add(outputBuffer);
            // The error is thrown here, straight from queueInputBuffer; ExoPlayer keeps it and
            // throws it from the next dequeue call.
            throw error;
        }
        decodedOutputBuffers.add(outputBuffer);
    }

    @Override
    public final synchronized O dequeueOutputBuffer() {
        return decodedOutputBuffers.poll();
    }

    protected synchronized void releaseOutputBuffer(O outputBuffer) {
        outputBuffer.clear();
        availableOutputBuffers.add(outputBuffer);
    }

    @Override
    public final synchronized void flush() {
        reset = true;
        while (!decodedOutputBuffers.isEmpty()) {
            releaseOutputBuffer(decodedOutputBuffers.poll());
        }
    }

    @Override
    public void release() {}

    protected abstract I createInputBuffer();

    protected abstract O createOutputBuffer();

    protected abstract E createUnexpectedDecodeException(Throwable error);

    /** Decodes one buffer; returns an error or null. */
    protected abstract E decode(I inputBuffer, O outputBuffer, boolean reset);
}
