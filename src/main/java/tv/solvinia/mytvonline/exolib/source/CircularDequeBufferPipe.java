package tv.solvinia.mytvonline.exolib.source;

import java.io.IOException;
import java.nio.ByteBuffer;

import tv.solvinia.mytvonline.exolib.util.FixedCircularArrayDeque;
import tv.solvinia.mytvonline.exolib.util.Logger;

/**
 * Each writeSink call becomes one queued chunk, and readers drain the chunks in order. Capacity is
 * fixed at construction, 128 by default.
 */
public class CircularDequeBufferPipe extends BufferPipe {

    public final Logger logger = new Logger("SolviniaExo", "CBufferPipe");

    /**
     * Bytes are served by readSource, not by this handle, so read always returns 0.
     */
    public class PassthruSource implements Source {
        @Override
        public int read(byte[] buffer, int offset, int length) {
            return 0;
        }

        @Override
        public void close() {
            logger.i("close circular source");
        }
    }

    public class Buffer {
        public final ByteBuffer data;
        /**
         * -1 marks a chunk without a keyframe, and pollToKeyframe skips such chunks.
         */
        public final int keyframe;

        public Buffer(ByteBuffer data, int keyframe) {
            this.data = data;
            this.keyframe = keyframe;
        }
    }

    public final FixedCircularArrayDeque<Buffer> queue;
    public final int capacity;
    public ByteBuffer currentBuffer;
    public boolean eof;

    public CircularDequeBufferPipe() {
        this(128);
    }

    public CircularDequeBufferPipe(int bufferCapacity) {
        capacity = bufferCapacity;
        queue = new FixedCircularArrayDeque<>(bufferCapacity);
    }

    @Override
    public Source openSource() {
        logger.i("open source");
        return new PassthruSource();
    }

    @Override
    public void eofSink(long totalWroteBytes) {
        synchronized (queue) {
            eof = true;
            queue.notify();
        }
    }

    @Override
    public boolean isSinkLocked() {
        return false;
    }

    @Override
    public void setSinkOverflow(OnSinkOverflow onSinkOverflow) {

    }

    @Override
    public Object openSink(long start, long streamTimeUs, long openTimeUs, long timestamp) throws IOException {
        logger.i("open sink");
        eof = false;
        return null;
    }

    @Override
    public int readSource(Source source, byte[] target, int offset, int size) throws IOException, InterruptedException {
        // After eofSink, every read returns -1, even with chunks still queued, until openSink
        // clears the flag.
        if (eof) return -1;

        // Drain the partially consumed buffer before taking the next one from the queue.
        if (currentBuffer != null) {
            // A read never spans two chunks. With 100 bytes left and size 60, this call returns 60
            // and the next returns the other 40.
            if (currentBuffer.remaining() <= size) {
                int readLength = currentBuffer.remaining();

                System.arraycopy(
                        currentBuffer.array(),
                        currentBuffer.position(),
                        target, offset, readLength
                );
                currentBuffer = null;

                return readLength;
            } else {
                System.arraycopy(
                        currentBuffer.array(),
                        currentBuffer.position(),
                        target, offset, size
                );
                currentBuffer.position(currentBuffer.position() + size);

                return size;
            }
        }

        synchronized (queue) {
            if (queue.isEmpty() && !eof) {
                // Blocks until another thread calls notify on the queue. Interruption surfaces as
                // InterruptedException.
                queue.wait();
            }
        }

        synchronized (queue) {
            if (eof) return -1;
            currentBuffer = queue.poll().data;
            if (currentBuffer != null) {
                // Recurses once to copy from the chunk just taken.
                return readSource(source, target, offset, size);
            }
        }

        return 0;
    }

    @Override
    public void closeSink(long totalWroteBytes) throws IOException {
        logger.i("close sink");
    }

    @Override
    public int writeSink(ByteBuffer data, int keyframe) {
        // The bytes are copied because the caller may reuse its buffer. put moves data's position
        // to its limit, and flip makes the copy readable from 0.
        int writeSize = data.limit() - data.position();
        ByteBuffer buffer = ByteBuffer.allocate(writeSize);
        buffer.put(data);
        buffer.flip();

        synchronized (queue) {
            queue.offer(new Buffer(buffer, keyframe));
            return writeSize;
        }
    }

    @Override
    public void pollBuffer(int pollCount) {
        synchronized (queue) {
            // A count larger than the queue simply empties it.
            for (int ii = 0; ii < pollCount; ii++) {
                if (!queue.isEmpty()) {
                    queue.poll();
                }
            }
        }
    }

    @Override
    public int pollToKeyframe() {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                Buffer buffer = queue.peek();
                // The keyframe chunk stays queued and the chunks before it are dropped. If none is
                // found, the queue ends up empty.
                if (buffer.keyframe != -1) {
                    return buffer.keyframe;
                }
                queue.poll();
            }
        }

        return -1;
    }

    @Override
    public void reset() {
        synchronized (queue) {
            // Only queued chunks are dropped. A chunk the reader has already taken keeps draining.
            queue.clear();
        }
    }
}
