/*
 * Passes an upstream DataSource through to the caller unchanged while copying every byte read into
 * a RecordSink in whole packets. open wraps the upstream in a DataSourceInputStream, opens the
 * sink only on the first open since the last close, and reports the length that
 * HttpUtil.findContentLength gives. Each read sends the bytes that complete at least one packet to
 * writeSink and keeps any shorter tail in packetBuffer for the next read. packetSize starts at 188
 * and can be replaced by the SequenceAverageCalc result between reads.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import tv.solvinia.mytvonline.exolib.source.RecordSink;
import tv.solvinia.mytvonline.exolib.util.HttpUtil;
import tv.solvinia.mytvonline.exolib.util.Logger;
import tv.solvinia.mytvonline.exolib.util.SequenceAverageCalc;

public class HttpRecordSyncWriterDataSource implements DataSource {
    public final Logger logger = new Logger("SolviniaExo", "HttpWriterDataSource");

    public final DataSource upstreamSource;
    public DataSourceInputStream upstream;
    public final RecordSink sink;
    public boolean opened;
    public int contentLength;
    public int pendingLength;
    public int bytesWritten;

    public int packetSize = 188;
    /**
     * Holds the tail, shorter than packetSize, that is carried between reads; pendingLength is how
     * many of its leading bytes are valid.
     */
    public final byte[] packetBuffer = new byte[188 * 64];
    public final ByteBuffer outBuffer;
    public final SequenceAverageCalc averageCalc;

    public HttpRecordSyncWriterDataSource(Factory upstreamFactory, RecordSink writerSource) {
        upstreamSource = upstreamFactory.createDataSource();
        sink = writerSource;
        outBuffer = ByteBuffer.allocateDirect(32768);
        opened = false;
        // The candidate sizes given to the calculator are all multiples of 188, from 3008 to 9024
        // bytes, and read feeds it the length of every upstream read.
        averageCalc = new SequenceAverageCalc(188 * 16, 188 * 20, 188 * 26, 188 * 32, 188 * 48);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstreamSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if (logger.isEnableI()) logger.i("on open(%s)", dataSpec.uri.getPath());

        // A reopen while already open closes only the previous upstream stream; the sink stays
        // open and openSink is not called again.
        if (opened) {
            if (upstream != null) upstream.close();
        }
        upstream = new DataSourceInputStream(upstreamSource, dataSpec);
        upstream.open();
        bytesWritten = 0;
        ((Buffer) outBuffer).clear();
        pendingLength = 0;
        contentLength = HttpUtil.findContentLength(upstreamSource);
        if (!opened) sink.openSink(0, 0, 0, 1);
        opened = true;
        return contentLength;
    }

    @Override
    public void close() throws IOException {
        opened = false;
        sink.closeSink(0);
        if (upstreamSource.getUri() != null)
            if (logger.isEnableI()) logger.i("close - %s", upstreamSource.getUri().getPath());
        if (upstream != null) {
            upstream.close();
            upstream = null;
        }
    }

    @Override
    public Uri getUri() {
        return upstreamSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstreamSource.getResponseHeaders();
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int r = upstream.read(bytes, offset, length);
        if (logger.isEnableV()) logger.v("reads from upstream(%d)", r);
        if (r < 0) {
            logger.w("Input upstream Error!(err:%d)!", r);
            // The sink is told of end of stream only when the response had a positive known
            // length; other negative results are just returned.
            if (contentLength > 0 && r == C.RESULT_END_OF_INPUT)
                sink.eofSink(0);
            return r;
        }
        averageCalc.add(r);

        // When there is too little for one packet, the bytes are only appended to packetBuffer;
        // for example, 50 pending plus 100 read gives 150 pending.
        if (pendingLength + r < packetSize) {
            System.arraycopy(bytes, offset, packetBuffer, pendingLength, r);
            pendingLength += r;
            return r;
        }

        ((Buffer) outBuffer).clear();
        if (pendingLength > 0) outBuffer.put(packetBuffer, 0, pendingLength);
        final int data = pendingLength + r;
        // Worked example with packetSize 188: 100 pending plus 500 read gives data 600, remaining
        // 36 and alignedLen 564, so 464 new bytes follow the 100 old ones in outBuffer and the
        // last 36 become the new tail.
        final int remaining = data % packetSize;
        final int alignedLen = data - remaining;
        outBuffer.put(bytes, offset, alignedLen - pendingLength);

        if (remaining > 0) {
            System.arraycopy(bytes, offset + alignedLen - pendingLength, packetBuffer, 0, remaining);
        }
        pendingLength = remaining;

        ((Buffer) outBuffer).flip();
        // packetSize changes only when no tail is pending, so no tail cut to the old size is
        // carried into the new one, and only once average() stops returning Integer.MIN_VALUE.
        if (pendingLength == 0 && averageCalc.average() != Integer.MIN_VALUE)
            packetSize = averageCalc.averageCustom();
        // The flipped buffer spans exactly the aligned bytes, a multiple of packetSize, while the
        // caller still gets all r bytes in its own array.
        sink.writeSink(outBuffer, -1);
        bytesWritten += r;
        return r;
    }
}
