/*
 * Adds the list-card fields to VodItemBase and parcels them after the base fields. censored is
 * kept as an int, so any non-zero value the row held reaches the other side unchanged.
 * VodListFullData and VodHistoryItemData write their own fields after these five, so this order
 * also fixes their layout.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One card of a category list, as the list query reads it from the DB: id, name, category,
 * poster, genres, censored flag and year.
 */
public class VodListData extends VodItemBase implements Parcelable {
    private String categoryId;
    private String poster;
    private String genres;
    private int censored;
    /**
     * year is stored as a String, and XVodData copies it unchanged into releaseDate.
     */
    private String year;

    public VodListData() {
    }

    /**
     * Reads the five fields right after the base ones, in the same order writeToParcel writes
     * them.
     */
    protected VodListData(Parcel in) {
        super(in);
        categoryId = in.readString();
        poster = in.readString();
        genres = in.readString();
        // This field is separate from the inherited adult flag. The two are parcelled
        // independently, and nothing here keeps them in step.
        censored = in.readInt();
        year = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(categoryId);
        dest.writeString(poster);
        dest.writeString(genres);
        dest.writeInt(censored);
        dest.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VodListData> CREATOR = new Creator<VodListData>() {
        @Override
        public VodListData createFromParcel(Parcel in) {
            return new VodListData(in);
        }

        @Override
        public VodListData[] newArray(int size) {
            return new VodListData[size];
        }
    };

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getGenres() {
        return genres;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public int getCensored() {
        return censored;
    }

    public void setCensored(int censored) {
        this.censored = censored;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
