/*
 * Describes one season of a series: air date, episode count, overview, season number, two cover
 * strings and the list of episodes. It parcels all of this after the fields VodItemBase writes.
 * Each episode in the list is written as an XVodEpisodeData, so a season and all of its episodes
 * travel together through a single parcel.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class XVodSeasonData extends VodItemBase implements Parcelable {

    public static final Creator<XVodSeasonData> CREATOR = new Creator<XVodSeasonData>() {
        @Override
        public XVodSeasonData createFromParcel(Parcel in) {
            return new XVodSeasonData(in);
        }

        @Override
        public XVodSeasonData[] newArray(int size) {
            return new XVodSeasonData[size];
        }
    };

    public XVodSeasonData() {
    }

    /**
     * The base fields are read first, then the season's own fields in the same order writeToParcel
     * uses; the episode list must stay last on both sides.
     */
    protected XVodSeasonData(Parcel in) {
        super(in);
        airDate = in.readString();
        episodeCount = in.readInt();
        overview = in.readString();
        seasonNumber = in.readInt();
        cover = in.readString();
        coverBig = in.readString();
        // Each element is rebuilt with XVodEpisodeData.CREATOR; if a null list was written, null
        // comes back here rather than an empty list.
        episodeList = in.createTypedArrayList(XVodEpisodeData.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(airDate);
        dest.writeInt(episodeCount);
        dest.writeString(overview);
        dest.writeInt(seasonNumber);
        dest.writeString(cover);
        dest.writeString(coverBig);
        // Only each element's own data is written, with no class name, so the reader's fixed
        // XVodEpisodeData.CREATOR decides the type of every element.
        dest.writeTypedList(episodeList);
    }

    public void setAirDate(String airDate) {
        this.airDate = airDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setEpisodeCount(int episodeCount) {
        this.episodeCount = episodeCount;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(int seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCoverBig(String coverBig) {
        this.coverBig = coverBig;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it changes this season too.
     */
    public ArrayList<XVodEpisodeData> getEpisodeList() {
        return episodeList;
    }
    public void setEpisodeList(ArrayList<XVodEpisodeData> episodeList) {
        this.episodeList = episodeList;
    }

    private String airDate;
    /**
     * Stored separately from episodeList; nothing in this class keeps the count and the list size
     * in agreement.
     */
    private int episodeCount;
    private String overview;
    private int seasonNumber;
    private String cover;
    private String coverBig;
    private ArrayList<XVodEpisodeData> episodeList;

}
