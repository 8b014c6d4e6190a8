/*
 * Serves a live HLS media playlist built in memory from a queue of TS segment URIs, while the
 * segments themselves are fetched over HTTP. A producer calls init on a SegmentTsList and then put
 * for each segment, and the factory hands every player request an HlsDataSource sharing that list.
 * Opening the playlist URI waits for segments, writes headers and at most three entries through
 * M3UWriter into a byte buffer, and later reads copy from that buffer. Opening any other URI drops
 * the matching entry from the ready window and passes open, read and close to an HTTP data source.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

import tv.solvinia.mytvonline.exolib.metadata.M3UWriter;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class SegmentTsListHlsDataSource implements DataSource.Factory {
    public static final Logger logger = new Logger("SolviniaExo", "TsListSource");

    public static class Segment {
        public final long mediaSequence;
        public final long duration;
        public final String uri;

        public Segment(long mediaSequence, long duration, String uri) {
            this.mediaSequence = mediaSequence;
            this.duration = duration;
            this.uri = uri;
        }
    }

    /**
     * Two-stage queue: put feeds the thread-safe pendingSegments deque, and readySegments is the
     * small window that playlists are written from; lock guards that window between removeSegment
     * and playlist writing.
     */
    public static class SegmentTsList {
        public final BlockingDeque<Segment> pendingSegments = new LinkedBlockingDeque<>();
        public final LinkedList<Segment> readySegments = new LinkedList<>();

        public long targetDuration;
        /**
         * Sequence given to the next put and then incremented, so segments are numbered
         * consecutively from the start value passed to init.
         */
        public long nextSequence;
        public boolean initialized;
        public ReentrantLock lock;

        public SegmentTsList() {
            lock = new ReentrantLock();
        }

        public void init(long startSequence, long targetDuration) {
            this.nextSequence = startSequence;
            // Integer division truncates, so an input of 6500 is stored as 6.
            this.targetDuration = targetDuration / 1000;
            this.initialized = true;
        }

        public boolean isInit() {
            return initialized;
        }

        /**
         * True only when both stages are empty; the playlist open polls this before it writes
         * anything.
         */
        public boolean isEmpty() {
            return readySegments.isEmpty() &&
                    pendingSegments.isEmpty();
        }

        // Moves up to three pending segments into the ready list, blocking for the first one.
        public final void ensureSegments() throws InterruptedException {
            // The window is refilled only once every ready segment has been removed. take blocks
            // until a producer puts one, then up to two more are polled without waiting; with one
            // pending segment the window holds just that one.
            if (readySegments.isEmpty()) {
                readySegments.addLast(pendingSegments.take());

                for (int i = 0; i < 2; i++) {
                    Segment s = pendingSegments.poll();
                    if (s == null) {
                        return;
                    }
                    readySegments.addLast(s);
                }
            }
        }

        /**
         * Refills the window first, blocking if nothing is ready; the result becomes the
         * playlist's EXT-X-MEDIA-SEQUENCE.
         */
        public long getFirstSegmentMediaSequence() throws InterruptedException {
            ensureSegments();
            return readySegments.getFirst().mediaSequence;
        }

        public long getTargetDuration() {
            return targetDuration;
        }

        /**
         * Removes only the first entry with this URI; a URI not in the window leaves it unchanged.
         */
        public void removeSegment(String uri) {
            lock.lock();
            try {
                Iterator<Segment> it = readySegments.iterator();
                while(it.hasNext()) {
                    Segment segment = it.next();
                    if (uri.equals(segment.uri)) {
                        if (logger.isEnableD()) {
                            logger.d("remove : %s", uri);
                        }
                        it.remove();
                        break;
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Returns the live window itself, so callers iterate it while holding lock.
         */
        public List<Segment> list() throws InterruptedException {
            ensureSegments();
            return readySegments;
        }

        /**
         * The deque is created without a capacity, so put does not wait for space.
         */
        public void put(long duration, String uri) throws InterruptedException {
            if (logger.isEnableD()) {
                logger.d("put %d, %d, %s", this.nextSequence, duration, uri);
            }

            pendingSegments.put(new Segment(this.nextSequence++, duration, uri));
        }
    }

    public final Uri uri;
    public final SegmentTsList segmentList;

    public SegmentTsListHlsDataSource(Context context, Uri playlistUri, SegmentTsList tsList) {
        this.segmentList = tsList;
        this.uri = playlistUri;
    }

    /**
     * Every source created here shares the same SegmentTsList, so all of them see and consume one
     * window.
     */
    @Override
    public DataSource createDataSource() {
        return new HlsDataSource(uri, segmentList);
    }

    public class HlsDataSource extends BaseDataSource {
        public final Uri playlistUri;
        public final SegmentTsList segmentList;
        public final HttpDataSource tsSource;
        public ByteArrayOutputStream playlistBuffer;
        public M3UWriter playlistWriter;

        public long readPosition;
        public long playlistLength;
        /**
         * Set by each open and decides whether read, getUri, getResponseHeaders and close use the
         * in-memory playlist or the HTTP source.
         */
        public boolean inPlaylistMode;
        public boolean playlistReady;

        public HlsDataSource(Uri playlistUri, SegmentTsList segmentList) {
            super(true);
            this.playlistUri = playlistUri;
            this.segmentList = segmentList;
            // Connect timeout 8000 ms and read timeout 10000 ms, with redirects allowed across
            // protocols.
            this.tsSource = new DefaultHttpDataSourceFactory(
                    "Lavf/56.40.101", 8000, 10000, true
            ).createDataSource();
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // The playlist URI is served from the segment list; anything else is fetched over HTTP.
            if (playlistUri.equals(dataSpec.uri)) {
                inPlaylistMode = true;

                // init must run before the playlist is first opened.
                if (!segmentList.isInit()) {
                    throw new IllegalStateException("Not yet init");
                }

                if (logger.isEnableD()) {
                    logger.d("Open Playlist : %s", dataSpec.uri);
                }

                transferInitializing(dataSpec);
                playlistBuffer = new ByteArrayOutputStream();
                playlistWriter = new M3UWriter(playlistBuffer, new ContentValues());

                try {
                    // Polls every 100 ms until a producer has put a segment; an interrupt while
                    // sleeping ends in the InterruptedIOException below.
                    while(segmentList.isEmpty()) {
                        Thread.sleep(100);
                    }

                    try {
                        // Held while the headers and entries are written, so a segment open on
                        // another thread cannot remove entries mid-write.
                        segmentList.lock.lock();
                        playlistWriter.addHeader(
                                "#EXT-X-TARGETDURATION",
                                String.valueOf(segmentList.getTargetDuration())
                        );
                        playlistWriter.addHeader(
                                "#EXT-X-MEDIA-SEQUENCE",
                                String.valueOf(segmentList.getFirstSegmentMediaSequence())
                        );
                        int count = 0;
                        for (Segment entry : segmentList.list()) {
                            // Stops after three entries are written.
                            if (count > 2) {
                                break;
                            }
                            playlistWriter.add(entry.uri, entry.duration);
                            count++;
                        }
                    } finally {
                        segmentList.lock.unlock();
                    }

                    playlistWriter.writeUpdate(false);

                    readPosition = 0;
                    // Measured after writeUpdate, and returned from open as the full length of the
                    // playlist body.
                    playlistLength = playlistBuffer.size();

                    transferStarted(dataSpec);
                    playlistReady = true;

                    return playlistLength;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports the interruption as an IO failure.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            } else {
                inPlaylistMode = false;

                if (logger.isEnableD()) {
                    logger.d("Open TS : %s", dataSpec.uri);
                }

                // Opening a segment takes it out of the window: with a window of sequences 5, 6
                // and 7, opening 5 leaves 6 and 7, so the next playlist starts at media sequence
                // 6.
                segmentList.removeSegment(dataSpec.uri.toString());

                return tsSource.open(dataSpec);
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (inPlaylistMode) {
                // With a 300-byte playlist read up to 200, a request for 4096 bytes copies 100,
                // and the following call returns end of input.
                long remaining = playlistLength - readPosition;
                if (remaining == 0) {
                    return C.RESULT_END_OF_INPUT;
                }
                readLength = (int) Math.min(readLength, remaining);
                System.arraycopy(
                        playlistBuffer.toByteArray(),
                        (int) readPosition, buffer, offset, readLength
                );
                readPosition += readLength;
                if (logger.isEnableD()) {
                    logger.d(">>> \n" + new String(buffer, offset, readLength));
                }
                bytesTransferred(readLength);
                return readLength;
            } else {
                return tsSource.read(buffer, offset, readLength);
            }
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            // Playlist mode has no HTTP response, so it falls back to the base class headers.
            return inPlaylistMode ? super.getResponseHeaders() : tsSource.getResponseHeaders();
        }

        @Override
        public Uri getUri() {
            return inPlaylistMode ? playlistUri : tsSource.getUri();
        }

        @Override
        public void close() throws IOException {
            if (inPlaylistMode) {
                // A playlist open that failed before transferStarted leaves playlistReady false,
                // and this return skips transferEnded, which only follows a started transfer.
                if (!playlistReady) {
                    return;
                }

                playlistWriter = null;
                playlistBuffer = null;
                transferEnded();
                playlistReady = false;

                if (logger.isEnableD()) {
                    logger.d("Close Playlist");
                }
            } else {
                if (logger.isEnableD()) {
                    logger.d("Close Ts : %s", tsSource.getUri());
                }
                tsSource.close();
            }
            // Cleared so getUri and getResponseHeaders refer to the HTTP source until the next
            // open.
            inPlaylistMode = false;
        }
    }
}
