/*
 * Carries every column of a stored VOD row on top of the card fields. One object can therefore
 * fill the details screen or be turned into a PlaylistVodData or an XVodData. Parcelling appends
 * its 22 fields after the VodListData block. The two array fields use writeIntArray and
 * writeStringArray with the matching create methods, which also encode null, so series and
 * backdropArr may be null on both sides. VodHistoryItemData writes its own fields after these, so
 * any change to this order moves its data too.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A full row of a VOD table (list, favourite or history), one field for each of the 28 columns:
 * vod_id, vod_name, category_id, poster, genres, director, actors, description, duration, censored,
 * year, rating, update_date, o_name, fname, is_series, series, status, kinopoisk_id, age,
 * autocomplete_provider, fav, cmd, has_files, stream_type, container_extension, backdrop_path and
 * youtube_trailer, plus the real path built from the connection when read.
 */
public class VodListFullData extends VodListData implements Parcelable {
    private String director;
    private String actors;
    private String description;
    /**
     * Copied unchanged into PlaylistVodData.duration and XVodData.duration, so whatever unit the
     * row holds is the unit those objects see.
     */
    private int duration;
    private String rating;
    private String updateDate;
    private String oName;
    private String fName;
    private int isSeries;
    /**
     * getSeries returns this same array rather than a copy, so a caller that changes its elements
     * changes this object.
     */
    private int[] series;
    private int status;
    /**
     * XVodData parses this value with Integer.parseInt to get its tmdbId. For those rows it should
     * hold plain digits; null or any other text becomes 0 there.
     */
    private String kinopoiskId;
    private String age;
    private String autoCompeteProvider;
    private int fav;
    private String cmd;
    private int hasFiles;
    private String streamType;
    private String containerExtension;
    /**
     * Handed to XVodData as its backdropPath by reference, so both objects share one array.
     */
    private String[] backdropArr;
    private String youtubeTrailer;
    /**
     * realPath is the last field parcelled here, so it is the last value read before any
     * VodHistoryItemData fields.
     */
    private String realPath;

    public VodListFullData() {
    }

    /**
     * Reads the 22 fields after the VodListData block, in writeToParcel order. Adding a column
     * means adding it at the same spot in both methods.
     */
    protected VodListFullData(Parcel in) {
        super(in);
        director = in.readString();
        actors = in.readString();
        description = in.readString();
        duration = in.readInt();
        rating = in.readString();
        updateDate = in.readString();
        oName = in.readString();
        fName = in.readString();
        isSeries = in.readInt();
        // createIntArray returns null when a null array was written, matching writeIntArray.
        series = in.createIntArray();
        status = in.readInt();
        kinopoiskId = in.readString();
        age = in.readString();
        autoCompeteProvider = in.readString();
        fav = in.readInt();
        cmd = in.readString();
        hasFiles = in.readInt();
        streamType = in.readString();
        containerExtension = in.readString();
        backdropArr = in.createStringArray();
        youtubeTrailer = in.readString();
        realPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(director);
        dest.writeString(actors);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeString(rating);
        dest.writeString(updateDate);
        dest.writeString(oName);
        dest.writeString(fName);
        dest.writeInt(isSeries);
        dest.writeIntArray(series);
        dest.writeInt(status);
        dest.writeString(kinopoiskId);
        dest.writeString(age);
        dest.writeString(autoCompeteProvider);
        dest.writeInt(fav);
        dest.writeString(cmd);
        dest.writeInt(hasFiles);
        dest.writeString(streamType);
        dest.writeString(containerExtension);
        dest.writeStringArray(backdropArr);
        dest.writeString(youtubeTrailer);
        dest.writeString(realPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VodListFullData> CREATOR = new Creator<VodListFullData>() {
        @Override
        public VodListFullData createFromParcel(Parcel in) {
            return new VodListFullData(in);
        }

        @Override
        public VodListFullData[] newArray(int size) {
            return new VodListFullData[size];
        }
    };

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getActors() {
        return actors;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getoName() {
        return oName;
    }

    public void setoName(String oName) {
        this.oName = oName;
    }

    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public int getIsSeries() {
        return isSeries;
    }

    public void setIsSeries(int isSeries) {
        this.isSeries = isSeries;
    }

    public int[] getSeries() {
        return series;
    }

    public void setSeries(int[] series) {
        this.series = series;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getKinopoiskId() {
        return kinopoiskId;
    }

    public void setKinopoiskId(String kinopoiskId) {
        this.kinopoiskId = kinopoiskId;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAutoCompeteProvider() {
        return autoCompeteProvider;
    }

    public void setAutoCompeteProvider(String autoCompeteProvider) {
        this.autoCompeteProvider = autoCompeteProvider;
    }

    public int getFav() {
        return fav;
    }

    public void setFav(int fav) {
        this.fav = fav;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getHasFiles() {
        return hasFiles;
    }

    public void setHasFiles(int hasFiles) {
        this.hasFiles = hasFiles;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public void setContainerExtension(String containerExtension) {
        this.containerExtension = containerExtension;
    }

    public String[] getBackdropArr() {
        return backdropArr;
    }

    public void setBackdropArr(String[] backdropArr) {
        this.backdropArr = backdropArr;
    }

    public String getYoutubeTrailer() {
        return youtubeTrailer;
    }

    public void setYoutubeTrailer(String youtubeTrailer) {
        this.youtubeTrailer = youtubeTrailer;
    }

    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }
}
