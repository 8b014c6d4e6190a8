// Stand-in for androidx.tvprovider's PreviewChannel (not served by a registry): a home-screen channel's values as the TV provider's columns.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Objects;

public final class PreviewChannel {
    private final ContentValues mValues;
    private final Uri mLogo;

    private PreviewChannel(Builder builder) {
        mValues = new ContentValues(builder.mValues);
        mLogo = builder.mLogo;
    }

    public long getId() {
        Long id = mValues.getAsLong(TvContractCompat.Channels._ID);
        return id == null ? -1 : id;
    }

    public String getPackageName() {
        return mValues.getAsString(TvContractCompat.Channels.COLUMN_PACKAGE_NAME);
    }

    public String getInternalProviderId() {
        return mValues.getAsString(TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID);
    }

    public CharSequence getDisplayName() {
        return mValues.getAsString(TvContractCompat.Channels.COLUMN_DISPLAY_NAME);
    }

    public CharSequence getDescription() {
        return mValues.getAsString(TvContractCompat.Channels.COLUMN_DESCRIPTION);
    }

    /**
     * The library's getLogo takes a Context and returns the logo as a Bitmap loaded from the
     * provider; this stub returns only the Uri given to setLogo, and a channel made by fromCursor
     * has none.
     */
    public Uri getLogo() {
        return mLogo;
    }

    /** The values to write; the id and the package name are the provider's. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(mValues);
        values.remove(TvContractCompat.Channels._ID);
        values.remove(TvContractCompat.Channels.COLUMN_PACKAGE_NAME);
        return values;
    }

    /** True when the other channel holds a value this one does not. */
    public boolean hasAnyUpdatedValues(PreviewChannel update) {
        for (String key : update.mValues.keySet()) {
            if (!Objects.equals(mValues.get(key), update.mValues.get(key))) return true;
        }
        return false;
    }

    public static PreviewChannel fromCursor(Cursor cursor) {
        Builder builder = new Builder();
        CursorValues.read(cursor, builder.mValues);
        return builder.build();
    }

    public static final class Columns {
        public static final String[] PROJECTION = {
                TvContractCompat.Channels._ID,
                TvContractCompat.Channels.COLUMN_PACKAGE_NAME,
                TvContractCompat.Channels.COLUMN_TYPE,
                TvContractCompat.Channels.COLUMN_DISPLAY_NAME,
                TvContractCompat.Channels.COLUMN_DESCRIPTION,
                TvContractCompat.Channels.COLUMN_APP_LINK_INTENT_URI,
                TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID,
        };
    }

    public static final class Builder {
        private final ContentValues mValues;
        private Uri mLogo;

        public Builder() {
            mValues = new ContentValues();
            mValues.put(TvContractCompat.Channels.COLUMN_TYPE, TvContractCompat.Channels.TYPE_PREVIEW);
        }

        public Builder(PreviewChannel other) {
            mValues = new ContentValues(other.mValues);
            mLogo = other.mLogo;
        }

        public Builder setInternalProviderId(String id) {
            mValues.put(TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setAppLinkIntentUri(Uri uri) {
            mValues.put(TvContractCompat.Channels.COLUMN_APP_LINK_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setDisplayName(CharSequence name) {
            mValues.put(TvContractCompat.Channels.COLUMN_DISPLAY_NAME, name == null ? null : name.toString());
            return this;
        }

        public Builder setDescription(CharSequence description) {
            mValues.put(TvContractCompat.Channels.COLUMN_DESCRIPTION, description == null ? null : description.toString());
            return this;
        }

        public Builder setLogo(Uri logo) {
            mLogo = logo;
            return this;
        }

        public PreviewChannel build() {
            return new PreviewChannel(this);
        }
    }
}
