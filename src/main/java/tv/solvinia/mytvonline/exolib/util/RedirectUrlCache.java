/*
 * Remembers one source-to-redirect URI mapping for a limited time. update records a redirect seen
 * for a request, and get swaps in the redirect URI for later requests to the same source until the
 * entry expires. Each update replaces the whole Cache object, so get reads one consistent entry.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;

import java.net.URL;

/**
 * redirect된 최종 URL을 일정 시간 동안 캐싱한다. 같은 uri의 DataSpec이 들어오면 redirect된 uri로 바꾼 DataSpec을 돌려준다.
 */
public class RedirectUrlCache {
    public static final long DEFAULT_VALID_TIME_MS = 10 * 1000L;
    public Cache cache;
    public final long validTimeMs;

    public class Cache {
        public final Uri sourceUri;
        public final Uri redirectUri;
        public final long expireTime;

        public Cache(Uri sourceUri, Uri redirectUri, long expireTime) {
            this.sourceUri = sourceUri;
            this.redirectUri = redirectUri;
            this.expireTime = expireTime;
        }
    }

    public RedirectUrlCache() {
        this(DEFAULT_VALID_TIME_MS);
    }

    public RedirectUrlCache(long validTimeMs) {
        this.validTimeMs = validTimeMs;
        // The placeholder has expireTime 0, which is never later than the current time, so nothing
        // matches until the first update.
        this.cache = new Cache(Uri.EMPTY, Uri.EMPTY, 0L);
    }

    /**
     * 캐시가 유효 할경우 uri만 redirect된 uri로 바꾼 DataSpec을 새로 만들어 반환한다. 유효 하지 않을 경우 파라미터를 그대로 반납한다.
     */
    public DataSpec get(DataSpec source) {
        if (match(source, cache)) {
            return new DataSpec(cache.redirectUri, source.httpMethod, source.httpBody,
                    source.absoluteStreamPosition, source.position, source.length, source.key,
                    source.flags, source.httpRequestHeaders);
        }

        return source;
    }

    public boolean match(DataSpec dataSpec, Cache cache) {
        // Expiry is strict: an entry updated at time 1000 with the default 10000 ms matches at
        // 10999 but not at 11000.
        return dataSpec.uri.equals(cache.sourceUri) && cache.expireTime > System.currentTimeMillis();
    }

    public void update(DataSpec dataSpec, URL redirectUrl) {
        // Nothing is stored when the request was not redirected, or when the redirect leads back
        // to the URI currently cached as a source.
        if (dataSpec.uri.toString().equals(redirectUrl.toString())
                || cache.sourceUri.toString().equals(redirectUrl.toString())) {
            return;
        }

        cache = new Cache(dataSpec.uri, Uri.parse(redirectUrl.toString()),
                System.currentTimeMillis() + validTimeMs);
    }
}
