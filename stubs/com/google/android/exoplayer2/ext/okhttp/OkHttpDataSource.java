// Stand-in for the forked ExoPlayer: the OkHttp HTTP source, here an HttpURLConnection source with the same settings.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Predicate;

import okhttp3.CacheControl;
import okhttp3.Call;

public class OkHttpDataSource extends DefaultHttpDataSource {

    public OkHttpDataSource(Call.Factory callFactory, String userAgent) {
        this(callFactory, userAgent, null, null, null);
    }

    public OkHttpDataSource(Call.Factory callFactory, String userAgent, Predicate<String> contentTypePredicate,
            CacheControl cacheControl, HttpDataSource.RequestProperties defaultRequestProperties) {
        // callFactory and cacheControl are dropped, so no OkHttp client or cache setting applies,
        // and cross-protocol redirects stay off.
        super(userAgent, contentTypePredicate, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS,
                false, defaultRequestProperties);
    }
}
