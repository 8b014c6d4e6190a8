/*
 * Holds one episode's display details and carries them across Android Parcel boundaries. The
 * details are image, plot, rating, name and a duration in seconds. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them, so the two must always be changed
 * together.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

public class XEpisodeInfo implements Parcelable {
    public XEpisodeInfo() {
    }

    /**
     * Reads four strings and then the int, mirroring writeToParcel; reordering either side
     * silently shifts values into the wrong fields instead of failing.
     */
    protected XEpisodeInfo(Parcel in) {
        movieImage = in.readString();
        plot = in.readString();
        rating = in.readString();
        name = in.readString();
        durationSecs = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(movieImage);
        dest.writeString(plot);
        dest.writeString(rating);
        dest.writeString(name);
        dest.writeInt(durationSecs);
    }

    @Override
    public int describeContents() {
        // None of the fields are file descriptors, so no special content flags are reported.
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR when readParcelable or a
     * typed-list reader rebuilds an instance.
     */
    public static final Creator<XEpisodeInfo> CREATOR = new Creator<XEpisodeInfo>() {
        @Override
        public XEpisodeInfo createFromParcel(Parcel in) {
            return new XEpisodeInfo(in);
        }

        @Override
        public XEpisodeInfo[] newArray(int size) {
            return new XEpisodeInfo[size];
        }
    };

    public String getMovieImage() {
        return movieImage;
    }

    public void setMovieImage(String movieImage) {
        this.movieImage = movieImage;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDurationSecs(int durationSecs) {
        this.durationSecs = durationSecs;
    }

    private String movieImage;
    private String plot;
    private String rating;
    private String name;
    /**
     * Stays 0 until setDurationSecs is called or a parcel supplies a value.
     */
    private int durationSecs;
}
