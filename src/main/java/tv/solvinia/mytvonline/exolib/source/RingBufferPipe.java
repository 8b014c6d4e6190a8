/*
 * Keeps a fixed-size byte ring that one side fills with writeSink and another drains with
 * readSource, all under the object's monitor. writePos, readPos and bytesAvailable together
 * describe the filled region: data runs from readPos for bytesAvailable bytes, wrapping at
 * capacity. A full ring drops its oldest bytes to make room rather than blocking the writer. A
 * reader waits until a write or eofSink calls notify. pollBuffer skips data in multiples of 188
 * bytes without copying it.
 */
package tv.solvinia.mytvonline.exolib.source;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RingBufferPipe extends BufferPipe {
    public final byte[] buffer;
    public final int capacity;
    public int writePos;
    public int readPos;

    /**
     * Volatile so the unlocked check in pollBuffer sees writer updates.
     */
    public volatile int bytesAvailable;

    /**
     * Set by eofSink and cleared by openSink; while set, readSource returns -1 on entry and
     * pollBuffer does nothing.
     */
    public boolean sinkEof;

    public RingBufferPipe(int capacity) {
        this.capacity = capacity;
        buffer = new byte[capacity];
    }

    public class PassthruSource implements Source {
        @Override
        public int read(byte[] buf, int offset, int count) throws IOException {
            return 0;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Empties the ring; sinkEof is left as it is.
     */
    public void reset() {
        synchronized (this) {
            writePos = 0;
            readPos = 0;
            bytesAvailable = 0;
        }
    }

    public boolean isSinkLocked() {
        return false;
    }

    /**
     * Clears the EOF mark so a reopened stream can be read again; the null return makes the
     * manager's openSink return null with this pipe.
     */
    public Object openSink(long reqPos, long reqLength, long position, long length) throws IOException {
        sinkEof = false;
        return null;
    }

    /**
     * Example: capacity 10, readPos 4 and 8 bytes held, so writePos is 2. Writing 5 bytes leaves 2
     * free, so the 3 oldest bytes are dropped and readPos becomes 7. All 5 bytes are written at
     * 2..6, writePos becomes 7, and the ring is full with 10 bytes.
     */
    public int writeSink(ByteBuffer buffer, int dataType) {
        int nlen = buffer.remaining();
        synchronized (this) {
            int bytesBehind = this.capacity - bytesAvailable;
            int bytesBeforeWrap = this.capacity - writePos;
            int len = Math.min(bytesBehind, nlen);
            if (len < nlen) {
                // Not enough room: drop the oldest bytes.
                int overflow = nlen - len;
                readPos += overflow;
                len += overflow;
                if (readPos >= this.capacity) {
                    readPos -= this.capacity;
                }
                bytesAvailable -= overflow;
            }

            if (len > bytesBeforeWrap) {
                buffer.get(this.buffer, writePos, bytesBeforeWrap);
                int bytesAfterWrap = len - bytesBeforeWrap;
                buffer.get(this.buffer, 0, bytesAfterWrap);
                writePos = bytesAfterWrap;
            } else {
                buffer.get(this.buffer, writePos, len);
                writePos += len;
            }

            bytesAvailable += len;
            // Wakes one thread waiting in readSource.
            notify();

            return len;
        }
    }

    public void closeSink(long reqPos) throws IOException {
    }

    public void eofSink(long reqPos) {
        synchronized (this) {
            sinkEof = true;
            // Wakes a reader waiting in readSource.
            notify();
        }
    }

    public Source openSource() throws IOException {
        return new PassthruSource();
    }

    /**
     * Waits at most once. A wake from eofSink with nothing buffered returns 0, and only the next
     * call returns -1.
     */
    public int readSource(Source src, byte[] buf, int offset, int maxCount) throws IOException, InterruptedException {
        if (sinkEof) {
            return -1;
        }

        synchronized (this) {
            if (bytesAvailable == 0 && !sinkEof) {
                wait();
            }
        }

        synchronized (this) {
            // Copies up to maxCount of the held bytes, using two arraycopy calls when the data
            // wraps past the end.
            int bytesBehind = Math.min(maxCount, bytesAvailable);
            int bytesBeforeWrap = capacity - readPos;
            if (bytesBehind > bytesBeforeWrap) {
                System.arraycopy(this.buffer, readPos, buf, offset, bytesBeforeWrap);
                int bytesAfterWrap = bytesBehind - bytesBeforeWrap;
                System.arraycopy(this.buffer, 0, buf, offset+bytesBeforeWrap, bytesAfterWrap);
                readPos = bytesAfterWrap;
            } else {
                System.arraycopy(this.buffer, readPos, buf, offset, bytesBehind);
                readPos += bytesBehind;
            }

            bytesAvailable -= bytesBehind;

            return bytesBehind;
        }
    }

    @Override
    public void pollBuffer(int packets) {
        if (sinkEof || bytesAvailable == 0) {
            return;
        }

        synchronized (this) {
            // Drops up to packets * 188 bytes, capped at what is held; for example, 30 packets is
            // 5,640 bytes. Only readPos moves, and nothing is copied.
            int canPolls = Math.min(packets * 188, bytesAvailable);
            int bytesBeforeWrap = capacity - readPos;
            if (canPolls > bytesBeforeWrap) {
                int bytesAfterWrap = canPolls - bytesBeforeWrap;
                readPos = bytesAfterWrap;
            } else {
                readPos += canPolls;
            }

            bytesAvailable -= canPolls;
        }
    }

    public int pollToKeyframe() {
        return 0;
    }

    public void setSinkOverflow(OnSinkOverflow onOverflow) {
        /* Overflow drops the oldest data in writeSink; no handler is used */
    }
}
