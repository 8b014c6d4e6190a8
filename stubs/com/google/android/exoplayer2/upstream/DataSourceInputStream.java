// Stand-in for the forked ExoPlayer: an InputStream over a DataSource, opened on first use.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;

public final class DataSourceInputStream extends InputStream {

    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private final byte[] singleByte = new byte[1];
    private boolean opened;
    private boolean closed;
    private long totalBytesRead;

    public DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
    }

    public long bytesRead() {
        return totalBytesRead;
    }

    /** Opens the source now rather than on the first read. */
    public void open() throws IOException {
        if (!opened) {
            dataSource.open(dataSpec);
            opened = true;
        }
    }

    @Override
    public int read() throws IOException {
        int length = read(singleByte, 0, 1);
        return length == -1 ? -1 : (singleByte[0] & 0xFF);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Reading after close throws IOException in this stub, while ExoPlayer's class fails an
        // assertion and throws IllegalStateException.
        if (closed) throw new IOException("closed");
        open();
        int bytesRead = dataSource.read(buffer, offset, length);
        if (bytesRead == C.RESULT_END_OF_INPUT) {
            return -1;
        }
        totalBytesRead += bytesRead;
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            dataSource.close();
            closed = true;
        }
    }
}
