/*
 * Follows the HTTP recording source, but with a fixed 188-byte packet size and a SolviniaUdpSource
 * created internally with a 6580-byte (35 × 188) datagram buffer and an 8000 ms timeout. open
 * wraps that source in a new DataSourceInputStream each time, opens the sink only on the first
 * open after a close, and always reports an unset length. read returns the upstream bytes to the
 * caller and pushes the 188-aligned part through writeSink.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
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
import tv.solvinia.mytvonline.exolib.util.Logger;

/**
 * Reads through a SolviniaUdpSource, returns the bytes to the caller and writes a copy to the sink
 * in multiples of 188 bytes. Any shorter tail is held for the next read.
 */
public class MulticastRecordSyncWriterDataSource implements DataSource {
    public final Logger logger = new Logger("SolviniaExo", "MulticastRecDataSource");

    public final BaseDataSource upstreamSource;
    public DataSourceInputStream upstream;
    public final RecordSink sink;
    public boolean opened;
    public int bytesWritten;
    public int pendingLength;

    public final ByteBuffer outBuffer;
    /**
     * Tail of fewer than 188 bytes carried to the next read; pendingLength counts its valid bytes.
     */
    public byte[] packetBuffer = new byte[188];

    public MulticastRecordSyncWriterDataSource(Uri uri, RecordSink writerSource) {
        upstreamSource = new SolviniaUdpSource(6580, 8000);
        sink = writerSource;
        outBuffer = ByteBuffer.allocateDirect(131072);
        opened = false;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstreamSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if (logger.isEnableI()) logger.i("on open(%s)", dataSpec.uri.getPath());

        // A reopen while already open replaces the upstream stream but keeps the sink open.
        if (opened) {
            if (upstream != null) upstream.close();
        }
        upstream = new DataSourceInputStream(upstreamSource, dataSpec);
        upstream.open();
        bytesWritten = 0;
        // Any tail from the previous stream is dropped here, because close leaves pendingLength as
        // it was.
        pendingLength = 0;
        if (!opened) sink.openSink(0, 0, 0, 1);
        opened = true;
        return C.LENGTH_UNSET;
    }

    @Override
    public void close() throws IOException {
        opened = false;
        sink.closeSink(0);
        if (upstreamSource.getUri() != null)
            if (logger.isEnableI()) logger.i("closeSink - %s", upstreamSource.getUri().getPath());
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
            logger.w("No more input from upstream!");
            // Every negative result becomes end of input; unlike the HTTP variant, the sink is not
            // told of end of stream.
            return C.RESULT_END_OF_INPUT;
        }

        // Example: 120 pending plus 40 read gives 160, which is still under 188, so the bytes are
        // only buffered.
        if (pendingLength + r < 188) {
            System.arraycopy(bytes, offset, packetBuffer, pendingLength, r);
            pendingLength += r;
            return r;
        }

        ((Buffer) outBuffer).clear();
        if (pendingLength > 0) outBuffer.put(packetBuffer, 0, pendingLength);
        final int data = pendingLength + r;
        // Example: 150 pending plus 1316 read gives data 1466, remaining 150 and align188Len 1316,
        // so 1166 new bytes follow the old 150 and the last 150 become the tail.
        final int remaining = data % 188;
        final int align188Len = data - remaining;
        outBuffer.put(bytes, offset, align188Len - pendingLength);

        if (remaining > 0) {
            System.arraycopy(bytes, offset + align188Len - pendingLength, packetBuffer, 0, remaining);
        }
        pendingLength = remaining;

        ((Buffer) outBuffer).flip();
        // writeSink receives exactly align188Len bytes, and the caller's array comes back to it
        // with all r bytes unchanged.
        sink.writeSink(outBuffer, -1);
        bytesWritten += r;
        return r;
    }
}
