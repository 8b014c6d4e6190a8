// Stand-in for the forked ExoPlayer: an HttpDataSource over HttpURLConnection, with the fork's pre-connect hook.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final RequestProperties defaultRequestProperties;
    private final RequestProperties requestProperties = new RequestProperties();

    /** Runs on the connection just before it connects (fork). */
    protected Predicate<HttpURLConnection> onPreConnect;

    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private boolean opened;
    private long bytesToSkip;
    private long bytesToRead;
    private long bytesRead;

    public DefaultHttpDataSource(String userAgent) {
        this(userAgent, null, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS, false, null);
    }

    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
            int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects,
            RequestProperties defaultRequestProperties) {
        super(true);
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    /** The open connection, or null. */
    protected final HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesToSkip = 0;
        transferInitializing(dataSpec);
        int responseCode;
        try {
            connection = makeConnection(dataSpec);
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        if (responseCode < 200 || responseCode > 299) {
            Map<String, List<String>> headers = connection.getHeaderFields();
            String message = null;
            try {
                message = connection.getResponseMessage();
            } catch (IOException e) {
                // Keep the code alone.
            }
            closeConnectionQuietly();
            throw new InvalidResponseCodeException(responseCode, message, headers, dataSpec);
        }
        String contentType = connection.getContentType();
        if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
            closeConnectionQuietly();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }
        // A 200 answer to a range request carries the whole resource: skip up to the position.
        bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        // This stub does no Content-Encoding check; for a gzip-compressed response ExoPlayer uses
        // only the DataSpec's length, since Content-Length then counts compressed bytes.
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            long contentLength = contentLength(connection);
            bytesToRead = contentLength != C.LENGTH_UNSET ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        opened = true;
        transferStarted(dataSpec);
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            skipInternal();
            if (readLength == 0) {
                return 0;
            }
            if (bytesToRead != C.LENGTH_UNSET) {
                long remaining = bytesToRead - bytesRead;
                if (remaining == 0) {
                    return C.RESULT_END_OF_INPUT;
                }
                readLength = (int) Math.min(readLength, remaining);
            }
            int read = inputStream.read(buffer, offset, readLength);
            if (read == -1) {
                if (bytesToRead != C.LENGTH_UNSET) {
                    throw new EOFException();
                }
                return C.RESULT_END_OF_INPUT;
            }
            bytesRead += read;
            bytesTransferred(read);
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            // ExoPlayer calls maybeTerminateInputStream before this close, so that on some older
            // Android versions closing a partly read response does not read the rest of it.
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_CLOSE);
        } finally {
            inputStream = null;
            closeConnectionQuietly();
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    private void skipInternal() throws IOException {
        byte[] skipBuffer = new byte[4096];
        while (bytesToSkip > 0) {
            int read = inputStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
            if (Thread.currentThread().isInterrupted()) {
                throw new java.io.InterruptedIOException();
            }
            if (read == -1) {
                throw new EOFException();
            }
            bytesToSkip -= read;
            bytesTransferred(read);
        }
    }

    private HttpURLConnection makeConnection(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        int method = dataSpec.httpMethod;
        byte[] body = dataSpec.httpBody;
        // HttpURLConnection follows redirects within one protocol; others are followed here.
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            Map<String, String> headers = new HashMap<>();
            if (defaultRequestProperties != null) {
                headers.putAll(defaultRequestProperties.getSnapshot());
            }
            headers.putAll(requestProperties.getSnapshot());
            headers.putAll(dataSpec.httpRequestHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += (dataSpec.position + dataSpec.length - 1);
                }
                connection.setRequestProperty("Range", range);
            }
            connection.setRequestProperty("User-Agent", userAgent);
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
                connection.setRequestProperty("Accept-Encoding", "identity");
            }
            // ExoPlayer follows redirects automatically for every method when cross-protocol
            // redirects are off, and not at all inside its manual redirect loop.
            connection.setInstanceFollowRedirects(method != DataSpec.HTTP_METHOD_POST);
            connection.setDoOutput(body != null);
            connection.setRequestMethod(method == DataSpec.HTTP_METHOD_POST ? "POST"
                    : method == DataSpec.HTTP_METHOD_HEAD ? "HEAD" : "GET");
            if (onPreConnect != null) {
                onPreConnect.evaluate(connection);
            }
            if (body != null) {
                connection.setFixedLengthStreamingMode(body.length);
                connection.connect();
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body);
                }
            } else {
                connection.connect();
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect = code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            // A redirect with no Location header is returned as the response here; ExoPlayer
            // throws ProtocolException for it.
            if (!redirect || location == null || !allowCrossProtocolRedirects
                    || (method == DataSpec.HTTP_METHOD_POST && code != 303 && code != 300 && code != 301 && code != 302)) {
                return connection;
            }
            connection.disconnect();
            URL next = new URL(url, location);
            if (!"https".equals(next.getProtocol()) && !"http".equals(next.getProtocol())) {
                throw new java.net.ProtocolException("Unsupported protocol redirect: " + next.getProtocol());
            }
            if (method == DataSpec.HTTP_METHOD_POST) {
                method = DataSpec.HTTP_METHOD_GET;
                body = null;
            }
            url = next;
        }
        throw new java.net.NoRouteToHostException("Too many redirects");
    }

    private static long contentLength(HttpURLConnection connection) {
        String header = connection.getHeaderField("Content-Length");
        if (header != null && !header.isEmpty()) {
            try {
                return Long.parseLong(header.trim());
            } catch (NumberFormatException e) {
                // Fall through to the range.
            }
        }
        // Content-Range is read only when Content-Length is missing or unparsable; ExoPlayer reads
        // both and keeps the larger when they disagree.
        String range = connection.getHeaderField("Content-Range");
        if (range != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes (\\d+)-(\\d+)/.*").matcher(range);
            if (m.find()) {
                return Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1;
            }
        }
        return C.LENGTH_UNSET;
    }

    private void closeConnectionQuietly() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
