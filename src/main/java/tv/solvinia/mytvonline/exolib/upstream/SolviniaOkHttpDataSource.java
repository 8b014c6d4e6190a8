/*
 * Thin OkHttpDataSource subclass whose two constructors pass every argument to the matching
 * superclass constructor and add no behaviour of their own. The longer form also takes a
 * content-type predicate, a CacheControl applied to requests and default request properties.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Predicate;

import okhttp3.CacheControl;
import okhttp3.Call;

public class SolviniaOkHttpDataSource extends OkHttpDataSource {

    public SolviniaOkHttpDataSource(Call.Factory callFactory, String userAgent) {
        super(callFactory, userAgent);
    }

    public SolviniaOkHttpDataSource(Call.Factory callFactory, String userAgent,
                                    Predicate<String> contentTypePredicate,
                                    CacheControl cacheControl,
                                    HttpDataSource.RequestProperties defaultRequestProperties) {
        super(callFactory, userAgent, contentTypePredicate, cacheControl, defaultRequestProperties);
    }
}
