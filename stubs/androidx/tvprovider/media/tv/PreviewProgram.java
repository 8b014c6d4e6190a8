// Stand-in for androidx.tvprovider's PreviewProgram (not served by a registry): a program of a home-screen preview channel.
package androidx.tvprovider.media.tv;

import android.database.Cursor;
import android.media.tv.TvContract.PreviewPrograms;

public final class PreviewProgram extends BasePreviewProgram {
    public static final String[] PROJECTION = {
            PreviewPrograms._ID, PreviewPrograms.COLUMN_PACKAGE_NAME, PreviewPrograms.COLUMN_CHANNEL_ID,
            PreviewPrograms.COLUMN_WEIGHT, PreviewPrograms.COLUMN_AVAILABILITY, PreviewPrograms.COLUMN_TYPE,
            PreviewPrograms.COLUMN_TITLE, PreviewPrograms.COLUMN_SHORT_DESCRIPTION,
            PreviewPrograms.COLUMN_CONTENT_ID, PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            PreviewPrograms.COLUMN_AUTHOR, "genre", PreviewPrograms.COLUMN_AUDIO_LANGUAGE,
            PreviewPrograms.COLUMN_REVIEW_RATING, PreviewPrograms.COLUMN_REVIEW_RATING_STYLE,
            PreviewPrograms.COLUMN_INTENT_URI, PreviewPrograms.COLUMN_POSTER_ART_URI,
            PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, PreviewPrograms.COLUMN_LOGO_URI,
            PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI, PreviewPrograms.COLUMN_START_TIME_UTC_MILLIS,
            PreviewPrograms.COLUMN_END_TIME_UTC_MILLIS, PreviewPrograms.COLUMN_DURATION_MILLIS,
            PreviewPrograms.COLUMN_RELEASE_DATE, PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER,
            PreviewPrograms.COLUMN_SEASON_TITLE, PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER,
            PreviewPrograms.COLUMN_EPISODE_TITLE,
    };

    private PreviewProgram(Builder builder) {
        super(builder);
    }

    public long getChannelId() {
        Long id = mValues.getAsLong(PreviewPrograms.COLUMN_CHANNEL_ID);
        return id == null ? -1 : id;
    }

    public int getWeight() {
        Integer weight = mValues.getAsInteger(PreviewPrograms.COLUMN_WEIGHT);
        // This stub returns 0 when no weight is stored, unlike the library, which returns -1 for a
        // missing weight.
        return weight == null ? 0 : weight;
    }

    public static PreviewProgram fromCursor(Cursor cursor) {
        Builder builder = new Builder();
        CursorValues.read(cursor, builder.mValues);
        return builder.build();
    }

    public static final class Builder extends BasePreviewProgram.Builder<Builder> {
        public Builder setChannelId(long channelId) {
            mValues.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setWeight(int weight) {
            mValues.put(PreviewPrograms.COLUMN_WEIGHT, weight);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(this);
        }
    }
}
