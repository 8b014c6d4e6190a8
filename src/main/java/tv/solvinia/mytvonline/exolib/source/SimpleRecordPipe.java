/*
 * Records a live stream into a RecordingStorage while a reader plays it back from a chosen time.
 * writeSink stores each buffer and stamps it with the player position. About once per second of
 * position it also appends a RecordTimeline that maps elapsed seconds to a byte offset, and with a
 * duration cap it trims the oldest segment from the front. openSource looks up readTimeOffset in
 * that list and opens a read session at the matching offset, which readSource drains. The timeline
 * list and the read sessions share one ReentrantLock, and listener notices run on the handler
 * given to setListener, where RecordUpdater repeats status reports every 600 ms.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import tv.solvinia.mytvonline.exolib.record.RecordingListener;
import tv.solvinia.mytvonline.exolib.record.RecordingStorage;
import tv.solvinia.mytvonline.exolib.util.CloseableLock;
import tv.solvinia.mytvonline.exolib.util.FileUtils;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class SimpleRecordPipe implements RecordSink, BufferSource {
    public static final Logger logger = new Logger("SampleExo", "SimpleRecPipe");
    /**
     * Bytes taken off the write position when a timeline entry is created, so a reader opened from
     * that entry starts this far before the write that created it. Entries created at 11280 bytes
     * written or fewer keep the unreduced offset.
     */
    public static final long DEFAULT_READ_GUARD = 11280;

    /**
     * Periodic status report, run on the handler. While the storage is open and a listener is set,
     * it reports the recorded duration and reposts itself every 600 ms. Once either condition
     * fails, it stops rescheduling until notifyResume runs it again.
     */
    public class RecordUpdater implements Runnable {
        @Override
        public void run() {
            if (storage != null) {
                if (storage.isOpen() && listener != null) {
                    // Nothing is reported until the first successful write has fixed basePosition,
                    // but the loop keeps ticking.
                    if (basePosition != C.TIME_UNSET) {
                        // Duration is the position elapsed since the first stored write plus time
                        // carried across restarts, less a 300 ms guard. For example, basePosition
                        // 4000, position 10000 and no restart offset give 6000, which reports
                        // 5700; 300 or less reports 0.
                        long durationMs = accumulatedRestartOffset + (player.getPrivPosition(period) - basePosition);

                        if (durationMs > ADJUST_GUARD_DURATION) {
                            if (logger.isEnableD()) {
                                logger.d("onUpdateStatus %s - %d", path, (durationMs - ADJUST_GUARD_DURATION));
                            }

                            listener.onUpdateStatus(recordType,
                                    startTime + statusOffset, durationMs - ADJUST_GUARD_DURATION);
                        } else {
                            if (logger.isEnableD()) {
                                logger.d("onUpdateStatus %s - %d", path, 0);
                            }

                            listener.onUpdateStatus(recordType,
                                    startTime + statusOffset, 0);
                        }
                    }

                    handler.postDelayed(this, 600);
                }
            }
        }
    }

    /**
     * Guard subtracted from reported recording durations; durations at or below it are reported as
     * 0.
     */
    final static private long ADJUST_GUARD_DURATION = 300; // msec

    public enum RecordPropertyEnum {
        PROP_LOCK ;
    }

    /**
     * One index entry: the storage byte offset where reading may start, the whole seconds of
     * position since baseOffsetTime at that write, and the position in ms stored with it as
     * wallTime.
     */
    public class RecordTimeline {

        public final long startOffset;
        public final int durationSec;
        public final long wallTime;

        public RecordTimeline(long reqStartOffset, int offsetInSecond, long diffMs, long unused) {
            startOffset = reqStartOffset;
            durationSec = offsetInSecond;
            wallTime = 0;
        }

        public RecordTimeline(long reqStartOffset, int offsetInSecond, long wallTime) {
            this.startOffset = reqStartOffset;
            this.durationSec = offsetInSecond;
            this.wallTime = wallTime;
        }
    }

    /**
     * Reader over a storage read session. Opening it also resets the pipe's readBytes to the start
     * position.
     */
    public class Source implements BufferSource.Source {

        public RecordingStorage.ReadSession readSession;
        // start seek offset.
        public long timeOffset;

        /**
         * A startPosition of -1 (C.INDEX_UNSET from openSource when no entries exist) opens at
         * byte 0. The session is opened under the pipe lock, the same lock that guards timeline
         * edits and readSource, and a null session becomes an IOException.
         */
        public Source(RecordingStorage fileStorage, long startPosition) throws IOException {
            if (logger.isEnableD()) {
                logger.d("Start Source - %s:%d", fileStorage.toString(), startPosition);
            }

            readBytes = 0;
            if (startPosition != -1) {
                readBytes = startPosition;
            }

            try (CloseableLock lock = CloseableLock.lock(SimpleRecordPipe.this.lock)) {
                readSession = fileStorage.openReadSession(readBytes);
                if (readSession == null) {
                    throw new IOException("Can't open Read Session");
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Closing a second time returns at once, and read then returns 0.
            if (readSession == null) {
                // already closed.
                return;
            }

            if (logger.isEnableD()) {
                logger.d("input Source close");
            }

            readSession.close();
            readSession = null;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Reading after close returns 0 instead of failing, which readSource counts as an
            // empty read.
            if (readSession == null) {
                // closed already.
                return 0;
            }

            return readSession.read(buffer, offset, length);
        }
    }

    public final String id;
    public final RecordingStorage storage;
    public final int recordType;

    public final SimpleExoPlayer player;

    public final String pathName;
    public final File path;

    public long openTimeMillis;

    // Dynamic variable.
    public SimpleRecordPipe.Source source;
    /**
     * Total bytes stored; while it is 0, writes passing numContinuousBuffers -1 are refused.
     */
    public long bytesWritten;
    /**
     * Byte position of the active reader: set to the start offset when a Source opens, then
     * advanced by each readSource call.
     */
    public long readBytes;
    /**
     * Requested playback start in ms, counted from the oldest retained timeline entry; openSource
     * converts it to seconds. It starts as C.TIME_UNSET.
     */
    public long readTimeOffset;
    /**
     * Added to every player position that writeSink stores and uses for timeline seconds; set by
     * restartedRecordingPlayer.
     */
    public long restartTimeOffset;
    /**
     * Sum of the adjustments passed to restartedRecordingPlayer, added to reported recording
     * durations.
     */
    public long accumulatedRestartOffset;
    public Timeline.Period period = new Timeline.Period();
    public int emptyReadCount;
    public int ioErrorCount;

    public long startTime;
    /**
     * Player position when the sink was last opened; timeline seconds are measured from here.
     */
    public long baseOffsetTime;
    public long statusOffset;

    public RecordingListener listener;
    public Handler handler;
    public long lastRetryTime;

    public boolean started;

    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Last value passed to setProperty; only 1 adds a storage lock.
     */
    public int lockState;

    public final long maxDurationMs;

    /**
     * Index from seconds to byte offsets, oldest first. Appends and front removals take the lock,
     * and openSource reads the list under the same lock.
     */
    public final LinkedList<RecordTimeline> timelines = new LinkedList<>();

    public RecordUpdater updater;
    /**
     * Player position at the first successful write, before restartTimeOffset is added;
     * C.TIME_UNSET until then.
     */
    public long basePosition;
    /**
     * The entry that was last before the newest append; openSource uses it as the upper limit of a
     * search.
     */
    public RecordTimeline prevTimeline;

    public SimpleRecordPipe(Context context, String mid, SimpleExoPlayer exoPlayer,
                            RecordSinkAdapterDataSourceManager fileManager, String dirName,
                            ContentValues values, long storageSize, long openTimeMillis) throws IOException {

        this(context, mid, exoPlayer, fileManager, dirName,
                values, storageSize, openTimeMillis,
                0, Long.MAX_VALUE);
    }

    public SimpleRecordPipe(Context context, String mid, SimpleExoPlayer exoPlayer,
                             RecordSinkAdapterDataSourceManager fileManager, String dirName,
                             ContentValues values, long storageSize, long openTimeMillis,
                             int recordType, long maxDurationMs) throws IOException {

        this.id = mid;
        this.player = exoPlayer;
        pathName = dirName;
        this.path = new File(dirName);
        this.maxDurationMs = maxDurationMs;
        basePosition = C.TIME_UNSET;
        updater = new RecordUpdater();

        if (logger.isEnableD()) {
            logger.d("open new Write file : %s - %d", path, openTimeMillis);
        }

        // A directory is wiped only for record type 0. For other types an existing directory is
        // kept, and a plain file at the path is deleted so that mkdirs can create the directory.
        if (path.exists()) {
            if (recordType == 0 && path.isDirectory()) {
                FileUtils.removeDirectory(path);
            } else {
                if (!path.isDirectory()) {
                    path.delete();
                }
            }
        }

        // Runs whether the directory was kept or removed, so the path exists before
        // RecordingStorage is built on it.
        path.mkdirs();

        this.recordType = recordType;
        storage = new RecordingStorage(context, recordType, path, openTimeMillis, values);

        this.startTime = C.TIME_UNSET;
        this.readTimeOffset = C.TIME_UNSET;
        this.restartTimeOffset = 0;
        lockState = 0;
    }

    /**
     * Reports the sink as never locked, whatever setProperty has set.
     */
    @Override
    public boolean isSinkLocked() {
        return false;
    }

    /**
     * Truncates toward zero, so 2999 ms gives 2 and -1500 ms gives -1.
     */
    public final int toSeconds(long millis) {
        return (int) (millis/1000f);
    }

    private void notifyStartRecording() {
        if (listener != null) {
            listener.onStartRecording(recordType, true,
                    pathName);
        }
    }

    private void notifyStopRecording(long duration) {
        if (listener != null) {
            listener.onStopRecording(recordType, pathName,
                    duration == 0 ? 0 : 1);
        }
    }

    private void notifyStopRecordingFailed() {
        listener.onStopRecording(recordType, pathName, 2);
    }

    private void notifyReadyPlay(long timeOffset) {
         if (listener != null) {
             listener.onSuccessReadyPlay(timeOffset);
         }
    }

    private void notifyReadOverflow() {
        if (listener != null) {
            listener.onReadOverflow();
        }
    }

    // Runs the task directly when already on the handler's looper, otherwise posts it.
    public final void runOnHandler(Handler handler, Runnable runnable) {
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Stops the periodic status updates before telling the listener about the pause; runs on the
     * handler.
     */
    private void notifyPause() {
        handler.removeCallbacks(updater);
        listener.onPauseListener(recordType, pathName);
    }

    /**
     * Restarts the status loop by running the updater once after the resume notice; the updater
     * then reposts itself.
     */
    private void notifyResume() {
        listener.onResumeListener(recordType, pathName);
        updater.run();
    }

    /**
     * Only pauses notifications; the listener and handler fields stay set.
     */
    public void clearListener() {
        if (handler != null && listener != null) {
            runOnHandler(handler, this::notifyPause);
        }
    }

    public void setListener(Handler handler, RecordingListener listener) {
        this.handler = handler;
        this.listener = listener;
        if (handler != null && listener != null) {
            // Pending updater posts are removed first so that only one repost chain runs after the
            // resume. A null handler or listener is stored, and nothing is started.
            this.handler.removeCallbacks(updater);
            this.handler.post(this::notifyResume);
        }
    }

    /**
     * Called at each open. startTime keeps the wall clock of the first open, and the start notice
     * is posted only on the first open. Always returns null.
     */
    @Override
    public Object openSink(long startOffset, long length,
                           long str, long end) throws IOException {

        C.usToMs(length);

        openTimeMillis = System.currentTimeMillis();

        if (startTime == C.TIME_UNSET) {
            startTime = openTimeMillis;
        }

        // Timeline seconds restart from this position at every open.
        baseOffsetTime = player.getPrivPosition(period);

        if (!started) {
            started = true;
            if (listener != null) {
                handler.post(this::notifyStartRecording);
            }
        }

        return null;
    }

    /**
     * Stops the status loop. A value of 0 sends no stop notice, so the notice posted here always
     * carries status 1.
     */
    @Override
    public void closeSink(long value) throws IOException {
        if (handler != null) {
            handler.removeCallbacks(updater);
        }

        if (listener != null) {
            if (value == 0) {
                return;
            }
            handler.post(() -> notifyStopRecording(value));
        }
    }

    @Override
    public void eofSink(long offset) {
    }

    /**
     * Returns the bytes written, or 0 when nothing was stored. That happens for an empty buffer, a
     * closed storage, an I/O failure, or a call with numContinuousBuffers -1 before any byte has
     * been stored, so recording never begins on such a call.
     */
    @Override
    public int writeSink(ByteBuffer byteBuffer, int numContinuousBuffers) {
        int length = byteBuffer.remaining();
        if (length == 0) {
            return 0;
        }

        if (bytesWritten == 0 && numContinuousBuffers == -1) {
            return 0;
        }

        if (storage == null || !storage.isOpen()) {
            return 0;
        }

        int bytesWrite = 0;
        long beforeByte = bytesWritten;
        int readPosition = byteBuffer.position();
        try {
            bytesWrite = storage.write(byteBuffer);
        } catch (IOException e) {
            // Failures are counted and dropped. The counter never resets, so on the twelfth
            // failure over the pipe's life the storage is closed and released and the listener
            // gets stop status 2; writes return 0 once the storage reports closed.
            if (ioErrorCount > 10) {
                logger.e("I/O Exception limit!");

                try {
                    storage.close();
                    storage.release();
                } catch (IOException fileE) {
                    fileE.printStackTrace();
                } finally {
                    if (handler != null) {
                        handler.removeCallbacks(updater);
                    }

                    if (listener != null) {
                        runOnHandler(handler, this::notifyStopRecordingFailed);
                    }
                }

            } else {
                ++ioErrorCount;
            }

            bytesWrite = 0;
        }

        if (bytesWrite > 0) {
            bytesWritten += bytesWrite;

            // The position stamped on the stored data includes the restart offset; basePosition
            // and the status duration use the raw position instead.
            long basePositionMs = restartTimeOffset + player.getPrivPosition(period);
            if (basePosition == C.TIME_UNSET) {
                basePosition = player.getPrivPosition(period);
            }

            // For example, restartTimeOffset 0, position 12500 and baseOffsetTime 2000 give 10 s.
            int offsetDuration = toSeconds(basePositionMs - baseOffsetTime);

            storage.writeTime(basePositionMs);

            boolean needNotifyMapSize = false;
            // An entry is appended for the first stored write. After that, one is appended only
            // when the whole-second count passes the last entry's and the call does not pass -1.
            // So there is at most one entry per second of position, and none while the position
            // moves back.
            if (timelines.size() == 0 || (timelines.getLast().durationSec < offsetDuration
                    && numContinuousBuffers != -1)) {
                if (logger.isEnableV()) {
                    logger.v("add timeline %d, %d", beforeByte, offsetDuration);
                }

                RecordTimeline curTimeline;

                if (timelines.size() > 0) {
                    prevTimeline = timelines.getLast();
                }

                // For example, 200000 bytes already written gives an entry offset of 188720, while
                // 5000 bytes gives 5000.
                if (beforeByte > DEFAULT_READ_GUARD) {
                    curTimeline = new RecordTimeline(beforeByte - DEFAULT_READ_GUARD,
                            offsetDuration, basePositionMs);
                } else {
                    curTimeline = new RecordTimeline(beforeByte,
                            offsetDuration, basePositionMs);
                }

                lock.lock();
                timelines.addLast(curTimeline);
                lock.unlock();

                needNotifyMapSize = true;
            }

            // With a cap, one entry is dropped per write once the span exceeds the cap by more
            // than 1000 ms; a cap of 60000 trims once getContentDuration passes 61000. A single
            // entry yields a span of 0, so with a non-negative cap the trim needs two entries. An
            // I/O error while removing the bytes is logged, and the entry is still dropped.
            if (maxDurationMs < Long.MAX_VALUE) {
                if (getContentDuration() > (maxDurationMs + 1000.0f)) {
                    RecordTimeline firstTimeline = timelines.getFirst();
                    RecordTimeline secondTimeline = timelines.get(1);

                    if (logger.isEnableD()) {
                        logger.d("remove first %d", firstTimeline.durationSec);
                    }

                    try {
                        storage.removeFront(secondTimeline.startOffset - firstTimeline.startOffset);
                    } catch (IOException ie) {
                        logger.w("Skip IO exception");
                    }

                    lock.lock();
                    timelines.removeFirst();
                    lock.unlock();
                }
            }

            // Status is pushed right after each new entry, with the same duration formula and 300
            // ms guard as RecordUpdater.
            if (needNotifyMapSize && listener != null) {
                // Notify to User.
                runOnHandler(handler, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null && storage.isOpen()) {
                            long sinkWallTime = accumulatedRestartOffset +
                                    (player.getPrivPosition(period) - basePosition);
                            long calibratedTime;

                            if (sinkWallTime > ADJUST_GUARD_DURATION) {
                                calibratedTime = sinkWallTime - ADJUST_GUARD_DURATION;
                                if (logger.isEnableD()) {
                                    logger.d("onUpdateStatus on write %s - %d", path, sinkWallTime - ADJUST_GUARD_DURATION);
                                }
                                listener.onUpdateStatus(recordType,
                                        startTime + statusOffset, calibratedTime);
                            } else {
                                if (logger.isEnableD()) {
                                    logger.d("onUpdateStatus on write %s - %d", path, 0);
                                }

                                listener.onUpdateStatus(recordType,
                                        startTime + statusOffset, 0);
                            }
                        }
                    }
                });
            }
        }

        return bytesWrite;
    }

    /*
        Read Implementations, BufferSource. ---------------------------------------
     */

    @Override
    public BufferSource.Source openSource() throws IOException {
        // Maps readTimeOffset to an entry. With no entries the reader opens at byte 0 with time 0,
        // and a single entry is used as is. Otherwise the request is converted to seconds and
        // shifted by the oldest entry's count, so that it is relative to the oldest retained data.
        RecordTimeline candidateTimeline;
        long startPoint = readTimeOffset;

        try (CloseableLock ignored = CloseableLock.lock(lock)) {
            if (timelines.size() == 0) {
                if (logger.isEnableD()) {
                    logger.d("timeline map is empty");
                }
                candidateTimeline = null;
            } else if (timelines.size() == 1) {
                candidateTimeline = timelines.getFirst();
            } else {
                int timeInSecond = toSeconds(startPoint) + timelines.getFirst().durationSec;
                // Requests beyond prevTimeline clamp to it. Worked case with entries at 10, 11, 12
                // and 13 s (prevTimeline 12): 5000 ms gives 15 and picks 12, while 2000 ms gives
                // 12 and the backward scan skips 13 and 12 to pick 11, the newest entry strictly
                // below.
                if (prevTimeline.durationSec < timeInSecond) {
                    candidateTimeline = prevTimeline;
                    logger.e("search time is too big - %d", startPoint);
                } else {
                    if (timelines.getFirst().durationSec <= timeInSecond) {
                        candidateTimeline = null;

                        Iterator<RecordTimeline> it = timelines.descendingIterator();
                        while (it.hasNext()) {
                            RecordTimeline itTimeline = it.next();
                            if (itTimeline.durationSec < timeInSecond) {
                                candidateTimeline = itTimeline;
                                break;
                            }
                        }

                        // Reached when the request falls in the oldest entry's second (0 to 999
                        // ms), since the scan needs a strictly smaller count.
                        if (candidateTimeline == null) {
                            // fail to search.
                            if (logger.isEnableD()) {
                                logger.d("fail search time - %d", startPoint);
                            }
                            candidateTimeline = timelines.getFirst();
                        }
                    } else {
                        // first timeline.
                        candidateTimeline = timelines.getFirst();
                    }
                }
            }
        }

        // The reader starts at the entry's byte offset and reports the entry's stored position as
        // its start time.
        long filePosition = candidateTimeline == null ? C.INDEX_UNSET : candidateTimeline.startOffset;
        long newStartOffset = candidateTimeline == null ? 0 : candidateTimeline.wallTime;

        if (logger.isEnableI()) {
            logger.i("openSource Selected %d - %d", newStartOffset, filePosition);
        }

        // readSource reads through this field, so the newest source serves every caller.
        source = new SimpleRecordPipe.Source(storage, filePosition);
        source.timeOffset = newStartOffset;

        if (listener != null) {
            handler.post(() -> notifyReadyPlay(newStartOffset));
        }

        // Lets the first overflow notice for this source go out without waiting for the 4000 ms
        // gap.
        lastRetryTime = 0;

        return source;
    }

    /**
     * Always reads from the most recently opened source, even when the caller passes another one.
     * The read holds the lock, so it cannot overlap opening a source or editing the timeline list.
     */
    @Override
    public int readSource(BufferSource.Source expectedSource, byte[] bytes,
                          int offset, int length) throws IOException, InterruptedException {
        int bytesRead;
        if (expectedSource != source) {
            logger.w("Another source!");
        }

        try (CloseableLock ignored = CloseableLock.lock(lock)) {
            bytesRead = source.read(bytes, offset, length);
            readBytes += bytesRead;
        }

        // A 0 read means no data yet. The count is checked before it is incremented, so from the
        // fourteenth consecutive empty read the listener gets an overflow notice, at most once per
        // 4000 ms; any data resets the count.
        if (bytesRead == 0) {
            if (emptyReadCount > 12 && listener != null) {
                // Notification.
                long currRetryTime = System.currentTimeMillis();
                if (currRetryTime - lastRetryTime > 4000) {
                    runOnHandler(handler, this::notifyReadOverflow);
                    lastRetryTime = System.currentTimeMillis();
                }
            }
            ++emptyReadCount;
            Thread.yield();
        } else {
            emptyReadCount = 0;
        }

        return bytesRead;
    }

    /*
        Release Implementations.
     */

    public void release(boolean async) {
        // Stops the status loop and closes the reader before the storage. With async false,
        // storage close and release run on a new thread and this method returns at once; with true
        // they run on the caller's thread. Storage that is already closed is left alone.
        if (logger.isEnableD()) {
            logger.d("release() - %s", path);
        }

        if (handler != null) {
            handler.removeCallbacks(updater);
        }

        if (source != null) {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if (storage.isOpen()) {
                if (!async) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                storage.close();
                                storage.release();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    storage.close();
                    storage.release();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the storage on the calling thread.
     */
    public void release() {
        release(true);
    }

    /*
        Util Implementations.
     */

    public boolean enable() {
        return storage.isOpen();
    }

    /**
     * Later stored positions start 1000 ms past the newest entry's position; for example, a last
     * wallTime of 90000 adds 91000 to positions from then on. The argument adds to reported
     * durations.
     */
    public void restartedRecordingPlayer(long adjustString) {
        // Buffer Restart Offset Time Guard.
        restartTimeOffset = getContentLastTime() + 1000;
        accumulatedRestartOffset += adjustString;
    }

    public long getContentStartTime() {
        return timelines.size() == 0 ? 0 :timelines.getFirst().wallTime;
    }

    public long getContentLastTime() {
        return timelines.size() == 0 ? 0 :timelines.getLast().wallTime;
    }

    /**
     * Span from the oldest to the newest entry position, less 300 ms and never negative; for
     * example, 5000 and 65500 give 60200. It is read without the lock.
     */
    public long getContentDuration() {
        if (timelines.size() == 0) {
            return 0;
        } else {
            return Math.max(0, (timelines.getLast().wallTime
                    - timelines.getFirst().wallTime - 300));
        }
    }

    /**
     * Without a source, returns the negated base offset. Otherwise it returns how far the reader's
     * start lies after the oldest entry; for example, 12000 - 5000 gives 7000.
     */
    public long getOpenSourceOffsetTime() {
        if (source == null) {
            return -baseOffsetTime;
        } else {
            return timelines.size() == 0 ? 0 : source.timeOffset - timelines.getFirst().wallTime;
        }
    }

    /**
     * Only PROP_LOCK is accepted. The new value is saved before the open check, so repeating it
     * returns false even if the storage was closed the first time. Value 1 adds a storage lock,
     * and any other changed value on an open storage throws.
     */
    public boolean setProperty(RecordPropertyEnum propKey, int propValue) throws IOException {
        if (propKey != RecordPropertyEnum.PROP_LOCK) {
            throw new RuntimeException("Un reachable case " + propKey);
        }

        if (lockState == propValue) {
            return false;
        }

        lockState = propValue;

        if (!storage.isOpen()) {
            return false;
        }

        if (lockState == 1) {
            storage.addLock();
        } else {
            throw new UnsupportedOperationException();
        }

        return true;
    }

    // remove associated record files
    public void removeRecordFiles() throws IOException {
        storage.removeAllSegments();
    }

    public void setReadTimeOffset(long millis) {
        this.readTimeOffset = millis;
    }

    /**
     * Sets baseOffsetTime to the negated content span, for example -60200 for a 60200 ms span.
     * getOpenSourceOffsetTime without a source then returns 60200, and later entry seconds grow by
     * about that span.
     */
    public void resetBaseOffsetTimeToEnd() {
        long duration = getContentDuration() * -1L;
        baseOffsetTime = duration;
        logger.i("resetBaseOffsetTimeToROF duration(%d)", duration);
    }
}
