/*
 * Represents an Xtream Codes movie or series, filled through its setters or from a stored full
 * row, and parcelled after the VodItemBase fields. The copying constructor maps stored columns
 * onto the API field names: poster to streamIcon, genres to genre, actors to cast, description to
 * plot, year to releaseDate, backdropArr to backdropPath and kinopoiskId to tmdbId. num and
 * dateAdded have no column in that mapping, so they stay 0 on that path. The parcel carries
 * seventeen fields of its own, and their read and write order must match.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An Xtream Codes movie or series: the player_api list fields, completed by get_vod_info for
 * the details screen. duration is in minutes and dateAdded in seconds.
 */
public class XVodData extends VodItemBase implements Parcelable {
    private String streamType;
    /**
     * Not set by the copying constructor, so items rebuilt from the DB have num 0.
     */
    private int num;
    private String categoryId;
    private String streamIcon;
    private String genre;
    private String director;
    private String cast;
    private String plot;
    private int duration;
    private String releaseDate;
    private String rating;
    private String containerExtension;
    private String[] backdropPath;
    private String youtubeTrailer;
    private int tmdbId;
    private long dateAdded;
    private String realPath;

    public XVodData() {
    }

    /**
     * Takes the fields of a stored row the way VodProvider.getXtcVodFullData reads them. The tmdb id
     * is kept in the kinopoisk_id column; a missing or non-numeric one gives 0.
     */
    public XVodData(VodListFullData v) {
        super(v.getId(), v.getName());
        categoryId = v.getCategoryId();
        streamIcon = v.getPoster();
        genre = v.getGenres();
        director = v.getDirector();
        cast = v.getActors();
        plot = v.getDescription();
        duration = v.getDuration();
        // The stored year column becomes releaseDate as is, so it may be just a year rather than a
        // full date.
        releaseDate = v.getYear();
        rating = v.getRating();
        streamType = v.getStreamType();
        containerExtension = v.getContainerExtension();
        backdropPath = v.getBackdropArr();
        youtubeTrailer = v.getYoutubeTrailer();
        realPath = v.getRealPath();
        // Worked cases: "550" gives 550, while "12a", " 550" with a leading space, and null all
        // throw NumberFormatException and end up as 0.
        try {
            tmdbId = Integer.parseInt(v.getKinopoiskId());
        } catch (NumberFormatException e) {
            tmdbId = 0;
        }
    }

    protected XVodData(Parcel in) {
        // Reads in the same order as writeToParcel, right after the base fields. A mismatch moves
        // values into the wrong fields without any error.
        super(in);
        streamType = in.readString();
        num = in.readInt();
        categoryId = in.readString();
        streamIcon = in.readString();
        genre = in.readString();
        director = in.readString();
        cast = in.readString();
        plot = in.readString();
        duration = in.readInt();
        releaseDate = in.readString();
        rating = in.readString();
        containerExtension = in.readString();
        // createStringArray gives null when a null array was written, so backdropPath can be null
        // after unparcelling.
        backdropPath = in.createStringArray();
        youtubeTrailer = in.readString();
        tmdbId = in.readInt();
        // dateAdded is a long on both sides (readLong and writeLong). Reading it as an int would
        // shift every later field.
        dateAdded = in.readLong();
        realPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(streamType);
        dest.writeInt(num);
        dest.writeString(categoryId);
        dest.writeString(streamIcon);
        dest.writeString(genre);
        dest.writeString(director);
        dest.writeString(cast);
        dest.writeString(plot);
        dest.writeInt(duration);
        dest.writeString(releaseDate);
        dest.writeString(rating);
        dest.writeString(containerExtension);
        dest.writeStringArray(backdropPath);
        dest.writeString(youtubeTrailer);
        dest.writeInt(tmdbId);
        dest.writeLong(dateAdded);
        dest.writeString(realPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XVodData> CREATOR = new Creator<XVodData>() {
        @Override
        public XVodData createFromParcel(Parcel in) {
            return new XVodData(in);
        }

        @Override
        public XVodData[] newArray(int size) {
            return new XVodData[size];
        }
    };

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public void setStreamIcon(String streamIcon) {
        this.streamIcon = streamIcon;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public void setContainerExtension(String containerExtension) {
        this.containerExtension = containerExtension;
    }

    public String[] getBackdropPath() {
        return backdropPath;
    }

    public void setBackdropPath(String[] backdropPath) {
        this.backdropPath = backdropPath;
    }

    public String getYoutubeTrailer() {
        return youtubeTrailer;
    }

    public void setYoutubeTrailer(String youtubeTrailer) {
        this.youtubeTrailer = youtubeTrailer;
    }

    public int getTmdbId() {
        return tmdbId;
    }

    public void setTmdbId(int tmdbId) {
        this.tmdbId = tmdbId;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }
}
