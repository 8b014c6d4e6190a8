/*
 * Keeps a TS stream playing across dropped sockets and file ends. open stores the DataSpec and its
 * start offset in openedSpec and position, and read moves position forward by every byte it
 * returns, so open must come before read. When a read fails on a socket, or input ends while both
 * a SequentialDataSourceListener and a NotifyConnector are set, read sends a message through the
 * connector with the offset and spec to use next. It then returns a negative code instead of
 * throwing or ending. Factory gives each source its own reference to the connector and reports
 * every new client to the main analytics instance.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tv.solvinia.mytvonline.exolib.analytics.SolviniaPlayerAnalyticsListener;
import tv.solvinia.mytvonline.exolib.extractor.SolviniaTsExtractor;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;
import tv.solvinia.mytvonline.exolib.util.NotifyConnector;

/**
 * An HTTP source that lets the TS extractor reopen the stream instead of ending it. At the end of
 * a file it either hands over the next stream the listener supplies (read result -3 with a notify
 * of the new DataSpec), or, when the listener keeps the file (a file still being written), asks to
 * reopen a little before the end (read result -2). A dropped connection is reopened at the current
 * position (read result -3).
 */
public class SolviniaSeamlessHttpDataSource extends SolviniaHttpDataSource {
    /**
     * Both codes are negative like C.RESULT_END_OF_INPUT (-1) but differ from it, so a reader can
     * tell a pending reopen from a real end of data.
     */
    public static final int READ_RESULT_EXCEED_POSITION = -2;
    public static final int READ_RESULT_NO_SEEK_TARGET = -3;
    /**
     * How far before the end a growing file is reopened: 512 TS packets.
     */
    public static final long CLOSE_MARGIN = 188 * 512;

    public static class Factory extends SolviniaHttpDataSource.Factory {
        /**
         * Stays null until setNotifyConnector runs; a source built while it is null sends no
         * notifies, so its socket errors are rethrown and its end of input is reported as is.
         */
        public NotifyConnector<List> notifyConnector;

        public Factory(String userAgent, TransferListener listener,
                       SequentialDataSourceListener sequentialListener, boolean logHeaders) {
            super(userAgent, listener, sequentialListener, logHeaders);
        }

        /**
         * Each source copies this reference when it is built, so it must be set before sources are
         * created; later calls do not reach sources built earlier.
         */
        public Factory setNotifyConnector(NotifyConnector<List> notifyConnector) {
            this.notifyConnector = notifyConnector;
            return this;
        }

        @Override
        public HttpDataSource createDataSourceInternal(
                HttpDataSource.RequestProperties defaultRequestProperties) {
            SolviniaSeamlessHttpDataSource dataSource =
                    new SolviniaSeamlessHttpDataSource(
                            userAgent,
                            connectTimeoutMillis,
                            readTimeoutMillis,
                            allowCrossProtocolRedirects,
                            defaultRequestProperties,
                            logHeaders,
                            sequentialListener,
                            notifyConnector);

            // Runs once for each created source, with the timeouts that source got.
            SolviniaPlayerAnalyticsListener.getMainInstance(null)
                    .onOpenHttpClient(userAgent, connectTimeoutMillis, readTimeoutMillis);

            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }
            return dataSource;
        }
    }

    public final SequentialDataSourceListener sequentialListener;
    public final NotifyConnector<List> notifyConnector;
    public DataSpec openedSpec;
    /**
     * Absolute byte offset in the resource: it starts at the DataSpec's position and grows by each
     * positive read, e.g. open at 1000 then reads of 188 and 376 leave 1564.
     */
    public long position;

    public SolviniaSeamlessHttpDataSource(
            String userAgent,
            int connectTimeoutMillis,
            int readTimeoutMillis,
            boolean allowCrossProtocolRedirects,
            RequestProperties defaultRequestProperties,
            boolean logHeaders,
            SequentialDataSourceListener sequentialListener,
            NotifyConnector<List> notifyConnector) {
        super(userAgent, null, connectTimeoutMillis, readTimeoutMillis,
                allowCrossProtocolRedirects, defaultRequestProperties, logHeaders);
        this.sequentialListener = sequentialListener;
        this.notifyConnector = notifyConnector;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // super.open runs first, so if it throws, openedSpec and position keep the values of the
        // previous open.
        long length = super.open(dataSpec);
        openedSpec = dataSpec;
        position = dataSpec.position;
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        int ret;
        try {
            ret = super.read(buffer, offset, readLength);
        } catch (HttpDataSourceException e) {
            // Only a timeout or socket error, and only with a connector, turns into a reopen; any
            // other failure, or any failure without a connector, is rethrown.
            if (notifyConnector != null && (e.getCause() instanceof SocketTimeoutException
                    || e.getCause() instanceof SocketException)) {
                logger.w("Socket closed at %d, reopen", position);
                // position counts only the bytes returned before the failure, so the message asks
                // for the last opened spec again from exactly that offset.
                notifyConnector.callNotify(SolviniaTsExtractor.NOTIFY_REOPEN_ANOTHER_SOCKET,
                        Arrays.asList(position, openedSpec,
                                (long) SolviniaTsExtractor.REOPEN_ANOTHER_SOCKET_ARG_REOPEN));
                return READ_RESULT_NO_SEEK_TARGET;
            }
            throw e;
        }

        if (ret > 0) {
            position += ret;
            return ret;
        }

        // A zero count or any other result that is not end of input passes through unchanged, as
        // does end of input when the listener or the connector is missing.
        if (ret != C.RESULT_END_OF_INPUT || sequentialListener == null || notifyConnector == null) {
            return ret;
        }

        if (sequentialListener.onEndOfStream(getUri())) {
            CommonFuture<Uri> next = sequentialListener.getNextStream();
            // No next stream is on offer, so a plain end of input is reported.
            if (next == null) {
                return ret;
            }
            try {
                // Waits up to 600 s for the next stream, like SolviniaHttpDataSource.
                DataSpec nextSpec = new DataSpec(next.get(600, TimeUnit.SECONDS));
                logger.i("Next stream %s", nextSpec.uri);
                // The next stream is read from its start, hence the 0L offset in the message.
                notifyConnector.callNotify(SolviniaTsExtractor.NOTIFY_REOPEN_ANOTHER_SOCKET,
                        Arrays.asList(0L, nextSpec,
                                (long) SolviniaTsExtractor.REOPEN_ANOTHER_SOCKET_ARG_NEXT_STREAM));
                return READ_RESULT_NO_SEEK_TARGET;
            } catch (InterruptedException | TimeoutException e) {
                // Sets the interrupt flag again, since catching InterruptedException clears it;
                // both a timeout and an interrupt fall back to a plain end of input.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                e.printStackTrace();
                return ret;
            }
        }

        // The file is still growing: reopen shortly before its current end.
        long reopenPosition = Math.max(0, position - CLOSE_MARGIN);
        // With CLOSE_MARGIN = 96256 bytes, an end at 1,000,000 reopens at 903,744; a file shorter
        // than the margin, say 50,000 bytes, reopens at 0.
        logger.i("Exceed position %d, reopen at %d", position, reopenPosition);
        // Returning -2 instead of end of input keeps this source from reporting the stream as
        // finished.
        notifyConnector.callNotify(SolviniaTsExtractor.NOTIFY_EXCEED_POSITION,
                Arrays.asList(position, reopenPosition));
        return READ_RESULT_EXCEED_POSITION;
    }
}
