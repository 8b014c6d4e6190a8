/*
 * Holds a trailer's type and key as an immutable value made through Builder, which returns one
 * shared empty instance instead of a partial trailer whenever a field is missing.
 */
package tv.solvinia.mytvonline.vod.tmdb.model;

import android.text.TextUtils;

import tv.solvinia.mytvonline.common.util.Clog;

public class Trailer {
    /**
     * Shared sentinel returned by getEmptyTrailer and by every failed build.
     */
    private static final Trailer EMPTY_TRAILER = new Trailer("", "");

    private String type;
    private String trailerKey;

    private Trailer(String type, String key) {
        this.type = type;
        trailerKey = key;
    }

    public String getType() {
        return type;
    }

    public String getTrailerKey() {
        return trailerKey;
    }

    public static Trailer getEmptyTrailer() {
        return EMPTY_TRAILER;
    }

    public boolean isEmptyTrailer() {
        // Trailer does not override equals, so this is an identity check that is true only for the
        // shared sentinel instance.
        return this.equals(EMPTY_TRAILER);
    }

    @Override
    public String toString() {
        return "Trailer{" +
                "type='" + type + '\'' +
                ", youtubeKey='" + trailerKey + '\'' +
                '}';
    }

    public static class Builder {
        private String type;
        private String uriString;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setTrailerKey(String uri) {
            this.uriString = uri;
            return this;
        }

        public Trailer build() {
            // A null or empty type or key yields the sentinel, so build never returns null.
            if (TextUtils.isEmpty(type)) {
                Clog.d("Trailer", "trailer build failed. type must not be empty");
                return EMPTY_TRAILER;
            }

            if (TextUtils.isEmpty(uriString)) {
                Clog.d("Trailer", "trailer build failed. uri must not be empty");
                return EMPTY_TRAILER;
            }

            return new Trailer(type, uriString);
        }
    }
}
