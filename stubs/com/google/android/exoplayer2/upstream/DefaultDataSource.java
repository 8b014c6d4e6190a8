// Stand-in for the forked ExoPlayer: picks the DataSource for a URI's scheme; other schemes go to the base source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DefaultDataSource implements DataSource {

    private final Context context;
    private final DataSource baseDataSource;
    private final List<TransferListener> listeners = new ArrayList<>();
    private DataSource dataSource;

    public DefaultDataSource(Context context, DataSource baseDataSource) {
        this.context = context;
        this.baseDataSource = baseDataSource;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        baseDataSource.addTransferListener(transferListener);
        listeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // File URIs under /android_asset/ are read as plain files here, and raw-resource URIs go
        // to the base source; ExoPlayer sends these to its asset and raw-resource sources.
        if (scheme == null || scheme.isEmpty() || "file".equals(scheme) || "asset".equals(scheme)
                || "content".equals(scheme) || "data".equals(scheme)) {
            dataSource = new LocalDataSource(context);
        } else if ("udp".equals(scheme)) {
            dataSource = new UdpDataSource();
        } else {
            dataSource = baseDataSource;
        }
        if (dataSource != baseDataSource) {
            for (TransferListener listener : listeners) {
                dataSource.addTransferListener(listener);
            }
        }
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource == null ? DataSource.super.getResponseHeaders() : dataSource.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }

    /** Files, assets, content URIs and data URIs, read as a stream from the position. */
    private static final class LocalDataSource extends BaseDataSource {

        private final Context context;
        private Uri uri;
        private InputStream stream;
        private long bytesRemaining;

        LocalDataSource(Context context) {
            super(false);
            this.context = context;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            String scheme = uri.getScheme();
            long available = C.LENGTH_UNSET;
            // Asset and content streams report an unknown length here unless the DataSpec gives
            // one; ExoPlayer's asset and content sources work out the bytes remaining.
            if ("asset".equals(scheme)) {
                String path = uri.getPath().startsWith("/android_asset/")
                        ? uri.getPath().substring(15) : uri.getPath().substring(1);
                stream = context.getAssets().open(path);
            } else if ("content".equals(scheme)) {
                stream = context.getContentResolver().openInputStream(uri);
            } else if ("data".equals(scheme)) {
                String text = uri.getSchemeSpecificPart();
                int comma = text.indexOf(',');
                if (comma == -1) throw new IOException("Unexpected data URI: " + uri);
                String data = text.substring(comma + 1);
                byte[] bytes = text.substring(0, comma).contains(";base64")
                        ? Base64.decode(data, 0) : URLDecoder.decode(data, "US-ASCII").getBytes("UTF-8");
                stream = new ByteArrayInputStream(bytes);
                available = bytes.length;
            } else {
                java.io.File file = new java.io.File(uri.getPath());
                stream = new FileInputStream(file);
                available = file.length();
            }
            if (stream == null) throw new java.io.FileNotFoundException(uri.toString());
            long skipped = 0;
            while (skipped < dataSpec.position) {
                long n = stream.skip(dataSpec.position - skipped);
                if (n <= 0) throw new EOFException();
                skipped += n;
            }
            // Nothing here checks that the position lies inside a file; ExoPlayer's file source
            // throws an EOFException at open when the remaining length comes out negative.
            if (available != C.LENGTH_UNSET) available -= dataSpec.position;
            bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : available;
            transferStarted(dataSpec);
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (readLength == 0) return 0;
            if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
            if (bytesRemaining != C.LENGTH_UNSET) readLength = (int) Math.min(readLength, bytesRemaining);
            int read = stream.read(buffer, offset, readLength);
            if (read == -1) {
                if (bytesRemaining != C.LENGTH_UNSET) throw new EOFException();
                return C.RESULT_END_OF_INPUT;
            }
            if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            uri = null;
            if (stream != null) {
                try {
                    stream.close();
                } finally {
                    stream = null;
                    transferEnded();
                }
            }
        }
    }
}
