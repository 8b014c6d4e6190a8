// Stand-in for the forked ExoPlayer: what to open from a DataSource (URI, range, HTTP request).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.util.Collections;
import java.util.Map;

public final class DataSpec {

    public static final int FLAG_ALLOW_GZIP = 1;
    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;
    public static final int HTTP_METHOD_HEAD = 3;

    public final Uri uri;
    public final int httpMethod;
    public final byte[] httpBody;
    public final Map<String, String> httpRequestHeaders;
    public final long absoluteStreamPosition;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET, null);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this(uri, HTTP_METHOD_GET, null, absoluteStreamPosition, absoluteStreamPosition, length,
                key, 0, Collections.emptyMap());
    }

    public DataSpec(Uri uri, int httpMethod, byte[] httpBody, long absoluteStreamPosition,
            long position, long length, String key, int flags,
            Map<String, String> httpRequestHeaders) {
        // This stub checks no arguments, while ExoPlayer rejects negative positions and any length
        // that is neither positive nor C.LENGTH_UNSET.
        this.uri = uri;
        this.httpMethod = httpMethod;
        this.httpBody = httpBody;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
        // The map is wrapped, not copied, so the caller's later edits show through; ExoPlayer
        // copies it first.
        this.httpRequestHeaders = Collections.unmodifiableMap(httpRequestHeaders);
    }

    public boolean isFlagSet(int flag) {
        return (flags & flag) == flag;
    }

    public String getHttpMethodString() {
        return httpMethod == HTTP_METHOD_POST ? "POST" : httpMethod == HTTP_METHOD_HEAD ? "HEAD" : "GET";
    }

    @Override
    public String toString() {
        return "DataSpec[" + getHttpMethodString() + " " + uri + ", " + absoluteStreamPosition
                + ", " + position + ", " + length + ", " + key + ", " + flags + "]";
    }
}
