/*
 * Adapts a BufferSource to ExoPlayer's DataSource contract so the player can read a buffered
 * stream. open gets a Source handle from the BufferSource and reports the transfer as started.
 * read passes each request and that handle to readSource and counts the bytes returned. close
 * releases the handle and ends the transfer. open must run before read, because read uses the
 * stored handle, and the stream length is reported as unknown.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

import tv.solvinia.mytvonline.exolib.util.Logger;

public final class BufferDataSource extends BaseDataSource {

    public final Logger logger = new Logger("SolviniaExo", "BufferDataSource");

    public static final class BufferDataSourceException extends IOException {

        public BufferDataSourceException(IOException cause) {
            super(cause);
        }
    }

    public static class Factory implements DataSource.Factory {
        public final BufferSource bufferSource;

        public Factory(BufferSource bufferSource) {
            this.bufferSource = bufferSource;
        }

        @Override
        public DataSource createDataSource() {
            return new BufferDataSource(bufferSource);
        }
    }

    public final BufferSource bufferSource;

    public BufferSource.Source source;

    public Uri uri;
    public boolean opened;

    public BufferDataSource(BufferSource bufferSource) {
        // Passing true marks this as a network source, so BaseDataSource reports its transfers to
        // listeners as network transfers.
        super(true);

        this.bufferSource = bufferSource;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);

        source = bufferSource.openSource();
        opened = true;
        transferStarted(dataSpec);

        // The length of a buffered stream is not known in advance.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] target, int offset, int readLength)
            throws BufferDataSourceException {
        if (readLength == 0) {
            return 0;
        }

        try {
            // Zero or negative results are returned unchanged and are not counted, so
            // bytesTransferred only sees real data.
            int readBytes = bufferSource.readSource(source, target, offset, readLength);
            if (readBytes > 0) {
                bytesTransferred(readBytes);
            }

            return readBytes;
        } catch (IOException e) {
            e.printStackTrace();
            throw new BufferDataSourceException(e);
        } catch (InterruptedException e) {
            logger.e("BufferDataSource read Interrupted!");
            // The interrupt is wrapped as an IOException so callers only see the exception type
            // that read declares.
            throw new BufferDataSourceException(new IOException("Interrupted!"));
        }
    }

    @Override
    public void close() throws IOException {
        uri = null;
        // The flag stops a second close from closing the handle again and keeps transferEnded
        // paired with the single transferStarted from open.
        if (opened) {
            opened = false;

            source.close();
            source = null;

            transferEnded();
        }
    }
}
