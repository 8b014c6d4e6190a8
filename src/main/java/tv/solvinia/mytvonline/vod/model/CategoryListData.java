/*
 * Holds one row of a category list and carries it between Android components as a Parcel. The
 * Parcel constructor and writeToParcel must handle the five fields in the same order (id, title,
 * type, drawableResId, seasonId), because a Parcel is read back by position. CREATOR is what the
 * platform uses to rebuild single rows and arrays of rows.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a category list: the main menu, the VOD group columns and the season column. Type 1
 * marks a separator row.
 */
public class CategoryListData implements Parcelable {
    private int id;
    private String title;
    private int type;
    /** -1: no icon (the VOD group rows set none). */
    private int drawableResId = -1;
    /**
     * writeString and readString carry null through, so a row with no season still has seasonId
     * null after a round trip.
     */
    private String seasonId;

    public CategoryListData() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must be added
     * at the same position in both methods, or every later field is read into the wrong place.
     */
    protected CategoryListData(Parcel in) {
        id = in.readInt();
        title = in.readString();
        type = in.readInt();
        // This read overwrites the -1 default with the value that was written, so a row sent
        // without an icon still arrives with -1.
        drawableResId = in.readInt();
        seasonId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeInt(drawableResId);
        dest.writeString(seasonId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CategoryListData> CREATOR = new Creator<CategoryListData>() {
        @Override
        public CategoryListData createFromParcel(Parcel in) {
            return new CategoryListData(in);
        }

        @Override
        public CategoryListData[] newArray(int size) {
            return new CategoryListData[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public void setDrawableResId(int drawableResId) {
        this.drawableResId = drawableResId;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
    }
}
