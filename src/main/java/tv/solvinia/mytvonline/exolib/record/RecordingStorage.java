/*
 * Stores a recorded stream as a chain of numbered .ts segment files in one directory, and lets
 * readers stream it back while it is still being written. write appends to the newest segment;
 * once that segment passes 2,000,000,000 bytes it is closed and a new one is started, whose
 * startOffset continues the global byte offset. ReadSession maps a global position to the segment
 * holding it, opens that file, and waits briefly on the segment's monitor when a read runs ahead
 * of the writer. In mode 0 an M3U playlist gets one entry per finished segment; in mode 1
 * removeFront trims the oldest segment.
 */
package tv.solvinia.mytvonline.exolib.record;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import com.google.android.exoplayer2.C;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

import tv.solvinia.mytvonline.exolib.MetadataRetriever;
import tv.solvinia.mytvonline.exolib.metadata.M3UWriter;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class RecordingStorage {
    public static final Logger logger = new Logger("SolviniaExo", "RStorage");

    /**
     * One segment file. startOffset is the global position of its first byte, length counts the
     * bytes written, and consumedBytes counts the bytes dropped by removeFront. write and close
     * notify threads waiting on this object, which is how ReadSession.read learns of new data.
     */
    public class FileSegment {
        public final File file;
        public final FileChannel channel;
        public final long startOffset;
        public final long startTime;
        public long endTime;
        public long length;
        public long consumedBytes;
        public boolean open;

        public FileSegment(long fileOffset, File file, long startTime) throws FileNotFoundException {
            this.file = file;
            startOffset = fileOffset;
            this.startTime = startTime;
            length = 0;
            // The file is opened for writing at construction, and FileOutputStream truncates any
            // existing file of that name.
            channel = new FileOutputStream(file).getChannel();
            open = true;
        }

        public void writeTime(long curTime) {
            endTime = curTime;
        }

        public long getDuration() {
            return endTime - startTime;
        }

        /**
         * notifyAll wakes every reader waiting in ReadSession.read, so each one sees open as false
         * and stops waiting for more bytes.
         */
        public synchronized void close() throws IOException {
            if (open) {
                open = false;
                logger.d("output close");
                channel.close();
                notifyAll();
            }
        }

        public void flush() throws IOException {
            // Forces both content and metadata to storage.
            channel.force(true);
        }

        public long length() {
            return length;
        }

        public long remain() {
            return length - consumedBytes;
        }

        public File getRecordFile() { return file; }

        public void remove() throws IOException {
            if (file.exists()) {
                close();
                file.delete();
            }
        }

        /**
         * Consumes bytes only logically, capped at length per call. For example, with length 1000
         * and nothing consumed, a request for 300 bytes leaves 700 remaining, and 700 is returned.
         */
        public long removeFront(long bytes) {
            int removed = (int) Math.min(bytes, length);
            consumedBytes += removed;
            return length - consumedBytes;
        }

        /**
         * Synchronized so that notify is allowed; it wakes one reader waiting on this segment,
         * which then rechecks length.
         */
        public synchronized int write(ByteBuffer data) throws IOException {
            int written = channel.write(data);
            notify();
            length += written;
            return written;
        }
    }

    public final Context context;
    /**
     * A concurrent deque lets ReadSession iterate it while write appends segments and removeFront
     * removes them.
     */
    public final Deque<FileSegment> segments;
    public final File directory;
    public final int mode;
    /**
     * Number of the newest segment file; it starts at 1 and increases by one at each rollover.
     */
    public int segmentIndex;
    public boolean open;
    public M3UWriter playlist;
    private Thread playlistThread;

    public RecordingStorage(Context context, int mode, File directory, long startTime, ContentValues extInf) throws FileNotFoundException, IOException {
        this.context = context;
        this.mode = mode;
        this.directory = directory;

        segments = new ConcurrentLinkedDeque<>();
        segmentIndex = 1;
        // The first segment starts at global offset 0, in Record_1.ts.
        segments.addLast(new FileSegment(0, createSegmentFile(directory, 1), startTime));
        open = true;

        if (mode == 0) {
            // 일단 라이브녹화만, 타임쉬프트는 m3u 파일 생성없음
            playlist = new M3UWriter(directory.getAbsolutePath(), extInf != null ? extInf : new ContentValues());
            playlist.createEmptyFile((segments.getLast().getRecordFile().getName()));
        }
    }

    /**
     * Playlist에 #EXT-X-KEY 추가 (METHOD=SolviniaRecLock)
     */
    public void addLock() throws IOException {
        // playlist exists only in mode 0, so this must be called only in that mode.
        playlist.addHeader("#EXT-X-KEY", String.format(Locale.ENGLISH, "%s=%s", "METHOD", "SolviniaRecLock"));
        playlist.writeUpdate();
    }

    public void close() throws IOException {
        // Only the newest segment is closed here; earlier segments were closed when write rolled
        // over.
        FileSegment segment = segments.getLast();

        open = false;
        segment.close();
    }

    public void flush() throws IOException {
        FileSegment segment = segments.getLast();

        segment.flush();
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Returns null only when no segment starts at or before position, for example after
     * removeFront has dropped the segment that held it. Positions past the written end still map
     * to the newest segment.
     */
    public ReadSession openReadSession(long position) {
        ReadSession session = new ReadSession();
        session.position = position;

        if (session.selectSegmentAt(position)) {
            return session;
        } else {
            logger.w("Fail openReadSession on(%d)", position);
            return null;
        }
    }

    public void release() throws IOException {
        int n = 0;

        open = false;

        if (mode == 0) {
            // Calling run directly rather than start writes the final entry on this thread, so the
            // playlist is complete when release returns.
            FileSegment segment = segments.getLast();
            if (0 == mode) {
                // A rollover's entry is written first, so the playlist keeps the segments' order.
                if (playlistThread != null) {
                    try {
                        playlistThread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                (new Thread(new M3UWriteRunnable(context, segment.file))).run();
            }
        }

        // 타임쉬프트 모드는 첫 segment 외 모두 삭제
        for (FileSegment segment : segments) {
            if (n > 0 && mode == 1) {
                segment.remove();
            }
            ++n;
        }
    }

    public void removeAllSegments() throws IOException {
        for (FileSegment segment : segments) {
            segment.remove();
        }
    }

    /**
     * Drops bytes only from the oldest segment. Once that segment is fully consumed, its file is
     * deleted and the next segment becomes first. For example, with length 500 and a request for
     * 800 bytes, the removal is capped at 500, 0 remains, and the file is deleted. The return
     * value is the oldest segment's remaining byte count.
     */
    public long removeFront(long bytes) throws IOException {
        FileSegment segment = segments.getFirst();

        long fileSize = segment.removeFront(bytes);
        if (segment.remain() <= 0) {
            segment.remove();
            segments.removeFirst();
        }
        return fileSize;
    }

    public final File createSegmentFile(File directory, int index) throws FileNotFoundException {
        // For example, index 3 gives Record_3.ts inside the given directory.
        String fileName = "Record_" + index + ".ts";

        return new File(directory, fileName);
    }

    @Override
    public String toString() {
        return new StringBuilder("Storage(").append(directory.toString()).append(")").toString();
    }

    public int write(ByteBuffer data) throws IOException {
        FileSegment segment = segments.getLast();

        int result = segment.write(data);

        // The check runs after the write, so a segment can end slightly above the limit.
        if (segment.length() > 2000000000L) {
            segment.close();

            ++segmentIndex;

            // This is the segment that was just closed, because the new one has not been added
            // yet.
            FileSegment prevSegment = segments.getLast();
            // For example, a first segment of 2,000,000,500 bytes makes the next segment start at
            // offset 2,000,000,500. Its start time is the closed segment's last endTime.
            segments.addLast(new FileSegment(segment.startOffset + segment.length(), createSegmentFile(directory, segmentIndex), (prevSegment!=null?prevSegment.endTime:0)));
            if(0 == mode) {
                M3UWriteRunnable m3uWriteRunnable = new M3UWriteRunnable(context, prevSegment.file);
                // The playlist entry is written on its own thread so that write does not block;
                // release joins this thread before it adds the final entry.
                playlistThread = new Thread(m3uWriteRunnable);
                playlistThread.start();
            }
        }

        return result;
    }
    /**
     * Sets the newest segment's endTime; at rollover this value becomes the next segment's
     * startTime.
     */
    public void writeTime(long endTime) {
        FileSegment segment = segments.getLast();

        segment.writeTime(endTime);
    }
    /**
     * Reads a finished segment's duration through MetadataRetriever, appends the file name and
     * that duration to the playlist, then rewrites the playlist file.
     */
    public class M3UWriteRunnable implements Runnable {
        public final Context context;
        public final File file;

        public M3UWriteRunnable(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public void run() {
            long duration = 0;

            // An empty file skips the metadata lookup, so its entry gets duration 0.
            if (file != null && file.length() != 0) {
                CommonFuture<MetadataRetriever.ResultMetadata> future = MetadataRetriever.retrieveMetadata(context, Uri.parse(file.toURI().toString()), false);
                try {
                    duration = future.get().getPeriod().durationUs;
                    // 알 수 없는 길이는 그대로, 그 외는 ms 로 변환
                    if (duration != C.TIME_UNSET && duration != C.TIME_END_OF_SOURCE) {
                        // For example, 6,000,000 µs becomes 6000.
                        duration = (duration / 1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            playlist.add(file.getName(), duration);
            try {
                playlist.writeUpdate();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * A reader's cursor over the segment chain. position is a global byte offset, and segment is
     * the segment that holds it. openedSegment is the segment that input currently reads, and read
     * reopens input whenever segment moves on.
     */
    public class ReadSession {
        public FileSegment segment;
        public long position;
        public InputStream input;

        public FileSegment openedSegment;

        /**
         * Segments are in ascending startOffset order, so the loop stops at the first segment that
         * starts after pos and keeps the last one before it.
         */
        public final boolean selectSegmentAt(long pos) {
            FileSegment targetSegment = null;

            for (FileSegment segment : segments) {
                if (segment.startOffset > pos) {
                    break;
                }

                targetSegment = segment;
            }

            if (targetSegment != null) {
                segment = targetSegment;
                return true;
            }

            return false;
        }

        public void close() throws IOException {
            logger.i("input close");

            if (input != null) {
                input.close();
            }

            input = null;
            position = 0;
            segment = null;
        }

        public int read(byte[] buffer, int offset, int length) throws IOException {
            // When position has reached the end of the current segment: if that segment is the
            // newest, no data exists yet and 0 is returned; otherwise the next segment is
            // selected.
            if (segment == null || segment.startOffset + segment.length() <= position) {
                if (segments.getLast() == segment) {
                    return 0;
                }

                if (!selectSegmentAt(position)) {
                    return 0;
                }
            }

            if (segment != openedSegment) {
                openedSegment = segment;

                if (input != null) {
                    input.close();
                }

                // The read buffer is sized to the filesystem block size of the segment's file.
                StatFs stat = new StatFs(openedSegment.file.getAbsolutePath());
                input = new BufferedInputStream(new FileInputStream(openedSegment.file), (int)stat.getBlockSizeLong());

                // Moves to the position within the file. For example, with a startOffset of
                // 2,000,000,500 and a position of 2,000,001,000, it skips 500 bytes.
                long skip = input.skip(position - openedSegment.startOffset);
                if (logger.isEnableI()) {
                    logger.i("ReadSession open at %d", skip);
                }
            }

            if (input != null && buffer != null) {
                // If the request reaches past the newest open segment's written end, wait up to
                // 50 ms for write or close to notify. If the bytes are still short and the segment
                // is still open, return 0, so the full length must be on disk before reading.
                if (segment != null && segments.getLast() == segment && segment.open && segment.startOffset + segment.length() < position + length) {
                    synchronized (segment) {
                        try {
                            // wait releases the monitor, so the writer's notify in write or the
                            // notifyAll in close can wake this reader early.
                            segment.wait(50);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }

                    if (segment.open && segment.startOffset + segment.length() < position + length) {
                        return 0;
                    }
                }

                // A -1 at end of file is passed straight to the caller; position advances only on
                // a positive count.
                int n = input.read(buffer, offset, length);
                if (n > 0) {
                    position += n;
                }
                return n;
            }

            return 0;
        }
    }
}
