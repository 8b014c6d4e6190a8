// Stand-in for androidx.tvprovider's BasePreviewProgram (not served by a registry): a preview program's values as the TV provider's columns.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

import java.net.URISyntaxException;

public abstract class BasePreviewProgram {
    protected final ContentValues mValues;

    BasePreviewProgram(Builder<?> builder) {
        mValues = new ContentValues(builder.mValues);
    }

    public long getId() {
        Long id = mValues.getAsLong(PreviewPrograms._ID);
        return id == null ? -1 : id;
    }

    public String getPackageName() {
        return mValues.getAsString(PreviewPrograms.COLUMN_PACKAGE_NAME);
    }

    public String getTitle() {
        return mValues.getAsString(PreviewPrograms.COLUMN_TITLE);
    }

    public String getDescription() {
        return mValues.getAsString(PreviewPrograms.COLUMN_SHORT_DESCRIPTION);
    }

    public String getContentId() {
        return mValues.getAsString(PreviewPrograms.COLUMN_CONTENT_ID);
    }

    public String getInternalProviderId() {
        return mValues.getAsString(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID);
    }

    public String getAuthor() {
        return mValues.getAsString(PreviewPrograms.COLUMN_AUTHOR);
    }

    public String getGenre() {
        return mValues.getAsString("genre");
    }

    public String getReviewRating() {
        return mValues.getAsString(PreviewPrograms.COLUMN_REVIEW_RATING);
    }

    public String[] getAudioLanguages() {
        String languages = mValues.getAsString(PreviewPrograms.COLUMN_AUDIO_LANGUAGE);
        return languages == null ? null : languages.split(",");
    }

    public int getAvailability() {
        Integer availability = mValues.getAsInteger(PreviewPrograms.COLUMN_AVAILABILITY);
        return availability == null ? 0 : availability;
    }

    public Uri getIntentUri() {
        return uri(PreviewPrograms.COLUMN_INTENT_URI);
    }

    public Intent getIntent() throws URISyntaxException {
        String uri = mValues.getAsString(PreviewPrograms.COLUMN_INTENT_URI);
        return uri == null ? null : Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
    }

    public Uri getPosterArtUri() {
        return uri(PreviewPrograms.COLUMN_POSTER_ART_URI);
    }

    public Uri getLogoUri() {
        return uri(PreviewPrograms.COLUMN_LOGO_URI);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(mValues);
        values.remove(PreviewPrograms._ID);
        return values;
    }

    private Uri uri(String column) {
        String uri = mValues.getAsString(column);
        return uri == null ? null : Uri.parse(uri);
    }

    /**
     * The library's builder also has setters this stub lacks, such as setInternalProviderId and
     * setWeight, so no setter in this class fills the column that getInternalProviderId reads.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {
        protected final ContentValues mValues = new ContentValues();

        private T put(String column, Object value) {
            if (value == null) {
                mValues.putNull(column);
            } else if (value instanceof Integer) {
                mValues.put(column, (Integer) value);
            } else if (value instanceof Long) {
                mValues.put(column, (Long) value);
            } else {
                mValues.put(column, value.toString());
            }
            return (T) this;
        }

        public T setContentId(String id) {
            return put(PreviewPrograms.COLUMN_CONTENT_ID, id);
        }

        public T setTitle(String title) {
            return put(PreviewPrograms.COLUMN_TITLE, title);
        }

        public T setType(int type) {
            return put(PreviewPrograms.COLUMN_TYPE, type);
        }

        public T setAuthor(String author) {
            return put(PreviewPrograms.COLUMN_AUTHOR, author);
        }

        public T setDescription(String description) {
            return put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
        }

        public T setStartTimeUtcMillis(long time) {
            return put(PreviewPrograms.COLUMN_START_TIME_UTC_MILLIS, time);
        }

        public T setEndTimeUtcMillis(long time) {
            return put(PreviewPrograms.COLUMN_END_TIME_UTC_MILLIS, time);
        }

        public T setPreviewVideoUri(Uri uri) {
            return put(PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI, uri);
        }

        public T setPosterArtUri(Uri uri) {
            return put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri);
        }

        public T setPosterArtAspectRatio(int ratio) {
            return put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
        }

        public T setLogoUri(Uri uri) {
            return put(PreviewPrograms.COLUMN_LOGO_URI, uri);
        }

        public T setIntent(Intent intent) {
            return put(PreviewPrograms.COLUMN_INTENT_URI, intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME));
        }

        public T setReviewRating(String rating) {
            return put(PreviewPrograms.COLUMN_REVIEW_RATING, rating);
        }

        public T setReviewRatingStyle(int style) {
            return put(PreviewPrograms.COLUMN_REVIEW_RATING_STYLE, style);
        }

        public T setGenre(String genre) {
            return put("genre", genre);
        }

        public T setDurationMillis(int duration) {
            return put(PreviewPrograms.COLUMN_DURATION_MILLIS, duration);
        }

        public T setReleaseDate(String date) {
            return put(PreviewPrograms.COLUMN_RELEASE_DATE, date);
        }

        public T setSeasonNumber(int number) {
            return put(PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, number);
        }

        public T setSeasonTitle(String title) {
            return put(PreviewPrograms.COLUMN_SEASON_TITLE, title);
        }

        public T setEpisodeNumber(int number) {
            return put(PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, number);
        }

        public T setEpisodeTitle(String title) {
            return put(PreviewPrograms.COLUMN_EPISODE_TITLE, title);
        }
    }
}
