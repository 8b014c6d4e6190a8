/*
 * Holds one playlist entry, with its number, series and episode ids, title and image path, as a
 * Parcelable. Fields are filled only from a Parcel: the no-argument constructor leaves the ints at
 * 0 and the strings null, and the class has no setters or getters.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VodPlayListItem implements Parcelable {
    private int id;
    private int number;
    private int seriesId;
    private int episodeId;
    private String title;
    private String imgPath;

    public VodPlayListItem(){}

    /**
     * Reads four ints and then two strings, in the exact order writeToParcel writes them.
     */
    protected VodPlayListItem(Parcel in) {
        id = in.readInt();
        number = in.readInt();
        seriesId = in.readInt();
        episodeId = in.readInt();
        title = in.readString();
        imgPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(number);
        dest.writeInt(seriesId);
        dest.writeInt(episodeId);
        dest.writeString(title);
        dest.writeString(imgPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VodPlayListItem> CREATOR = new Creator<VodPlayListItem>() {
        @Override
        public VodPlayListItem createFromParcel(Parcel in) {
            return new VodPlayListItem(in);
        }

        @Override
        public VodPlayListItem[] newArray(int size) {
            return new VodPlayListItem[size];
        }
    };
}
