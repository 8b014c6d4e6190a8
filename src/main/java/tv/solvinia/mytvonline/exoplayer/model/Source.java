/*
 * Describes one media source as an immutable value: the address requested, the address actually
 * played, an optional duration and an optional subtitle description. Instances are made only
 * through Factory, which collects values, can start from an existing Source via dump, and fills in
 * defaults in build. SubtitleInfo bundles a subtitle's id, address, mime type and language.
 */
package tv.solvinia.mytvonline.exoplayer.model;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Assertions;

public class Source {

    private Uri originalUri;
    /**
     * Never null after build, because it defaults to originalUri when no redirect was set.
     */
    private Uri redirectUri;
    /**
     * Holds C.TIME_UNSET unless the factory was given a value.
     */
    private long duration;
    private SubtitleInfo subtitleInfo;

    private Source(Uri originalUri, Uri redirectUri, SubtitleInfo subtitleInfo, long duration) {
        this.originalUri = originalUri;
        this.redirectUri = redirectUri;
        this.subtitleInfo = subtitleInfo;
        this.duration = duration;
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    public SubtitleInfo getSubtitleInfo() {
        return subtitleInfo;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Decided only by the suffix of the redirect URI's path, e.g. a path "/a/b.ts" gives true and
     * "/a/b.m3u8" gives false.
     */
    public boolean isTs() {
        return redirectUri.getPath().endsWith(".ts");
    }

    @Override
    public String toString() {
        return "Source{" +
                "originalUri=" + originalUri +
                ", realUri=" + redirectUri +
                ", duration=" + duration +
                '}';
    }

    public static class Factory {
        private Uri originalUri;
        private Uri redirectUri;
        long duration = C.TIME_UNSET;
        private SubtitleInfo subtitleInfo;

        public Factory() {
        }

        /**
         * The String setters reject null or empty input with IllegalArgumentException, while the
         * Uri overloads accept any value, including null.
         */
        public Factory setOriginalUri(String originalUri) {
            if (TextUtils.isEmpty(originalUri))
                throw new IllegalArgumentException("uriString must not be empty");
            return this.setOriginalUri(Uri.parse(originalUri));
        }

        public Factory setOriginalUri(Uri originalUri) {
            this.originalUri = originalUri;
            return this;
        }

        public Factory setRedirectUri(String redirectUri) {
            if (TextUtils.isEmpty(redirectUri))
                throw new IllegalArgumentException("uriString must not be empty");
            return this.setRedirectUri(Uri.parse(redirectUri));
        }

        public Factory setRedirectUri(Uri retryUri) {
            this.redirectUri = retryUri;
            return this;
        }

        public Factory setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Factory setSubtitleInfo(SubtitleInfo subtitleInfo) {
            this.subtitleInfo = subtitleInfo;
            return this;
        }

        /**
         * Copies all four values from an existing Source, so a caller can change some of them and
         * build a new one.
         */
        public Factory dump(Source source) {
            this.originalUri = source.getOriginalUri();
            this.redirectUri = source.getRedirectUri();
            this.duration = source.getDuration();
            this.subtitleInfo = source.getSubtitleInfo();
            return this;
        }

        public Source build() {
            if (originalUri == null)
                throw new IllegalArgumentException("uri must not be null");
            // This assignment stays in the factory. A later build after setOriginalUri alone
            // therefore keeps the old redirect; setRedirectUri must be called again to change it.
            if (redirectUri == null) {
                redirectUri = originalUri;
            }
            return new Source(originalUri, redirectUri, subtitleInfo, duration);
        }
    }

    public static class SubtitleInfo {
        public final String id;
        public final Uri uri;
        public final String mimeType;
        public final String language;

        /**
         * An empty or null id becomes "und". uri and mimeType must be non-null or checkNotNull
         * throws, while language may be null.
         */
        public SubtitleInfo(String id, Uri uri, String mimeType, String language) {
            if (TextUtils.isEmpty(id)) {
                id = "und";
            }
            this.id = id;
            this.uri = Assertions.checkNotNull(uri);
            this.mimeType = Assertions.checkNotNull(mimeType);
            this.language = language;
        }

        @Override
        public String toString() {
            // Prints only the URI path, not the full URI.
            return "SubtitleInfo{" +
                    "id='" + id + '\'' +
                    ", uri=" + uri.getPath() +
                    ", mimeType='" + mimeType + '\'' +
                    ", language='" + language + '\'' +
                    '}';
        }
    }
}
