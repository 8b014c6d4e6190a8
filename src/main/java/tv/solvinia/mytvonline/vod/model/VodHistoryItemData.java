/*
 * Extends the full VOD row with the episode that was played and where playback stood, and parcels
 * the whole object. The parcel layout is layered: VodItemBase, then VodListData, then
 * VodListFullData, then the thirteen fields here. Each level's writeToParcel calls super first,
 * and each Parcel constructor calls super(in) first. Reordering any level shifts the data of every
 * level after it.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A history row: the full VOD row plus the season and episode played, the play position and
 * duration and the time it was recorded. uniqueId is the table key vodId_seasonId_episodeId.
 */
public class VodHistoryItemData extends VodListFullData implements Parcelable {
    /**
     * This key is separate from the inherited id. getId() returns the vod id, while this field
     * holds the composite table key.
     */
    private String uniqueId;
    private String seasonId;
    private String seasonName;
    private int seasonNum;
    private String episodeId;
    private String episodeName;
    private int episodeNum;
    /**
     * playPosition, playDuration and recordTime are longs written with writeLong, so values beyond
     * the int range survive a round trip.
     */
    private long playPosition;
    private long playDuration;
    private long recordTime;
    /**
     * The three reserve strings are parcelled like the other fields. This class gives them no
     * meaning.
     */
    private String reserve1;
    private String reserve2;
    private String reserve3;

    public VodHistoryItemData() {
    }

    /**
     * Sets only the three ids and the name. Season and episode names and numbers, positions and
     * recordTime stay 0 or null until their setters run. uniqueId is stored as passed and is not
     * built from the other ids, so the caller must keep it consistent: for example "12_3_7" for
     * vod 12, season 3, episode 7.
     */
    public VodHistoryItemData(String uniqueId, String vodId, String seasonId, String episodeId, String name) {
        // The vod id goes into the inherited base id, so list code that calls getId() sees the vod
        // id.
        setId(vodId);
        setName(name);
        this.uniqueId = uniqueId;
        this.seasonId = seasonId;
        this.episodeId = episodeId;
    }

    /**
     * Reads in writeToParcel order after all inherited fields. A Parcel carries no field names, so
     * a mismatch moves values into the wrong fields instead of reporting an error.
     */
    protected VodHistoryItemData(Parcel in) {
        super(in);
        uniqueId = in.readString();
        seasonId = in.readString();
        seasonName = in.readString();
        seasonNum = in.readInt();
        episodeId = in.readString();
        episodeName = in.readString();
        episodeNum = in.readInt();
        playPosition = in.readLong();
        playDuration = in.readLong();
        recordTime = in.readLong();
        reserve1 = in.readString();
        reserve2 = in.readString();
        reserve3 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(uniqueId);
        dest.writeString(seasonId);
        dest.writeString(seasonName);
        dest.writeInt(seasonNum);
        dest.writeString(episodeId);
        dest.writeString(episodeName);
        dest.writeInt(episodeNum);
        dest.writeLong(playPosition);
        dest.writeLong(playDuration);
        dest.writeLong(recordTime);
        dest.writeString(reserve1);
        dest.writeString(reserve2);
        dest.writeString(reserve3);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VodHistoryItemData> CREATOR = new Creator<VodHistoryItemData>() {
        @Override
        public VodHistoryItemData createFromParcel(Parcel in) {
            return new VodHistoryItemData(in);
        }

        @Override
        public VodHistoryItemData[] newArray(int size) {
            return new VodHistoryItemData[size];
        }
    };

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
    }

    public String getSeasonName() {
        return seasonName;
    }

    public void setSeasonName(String seasonName) {
        this.seasonName = seasonName;
    }

    public int getSeasonNum() {
        return seasonNum;
    }

    public void setSeasonNum(int seasonNum) {
        this.seasonNum = seasonNum;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    public int getEpisodeNum() {
        return episodeNum;
    }

    public void setEpisodeNum(int episodeNum) {
        this.episodeNum = episodeNum;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    public long getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(long playDuration) {
        this.playDuration = playDuration;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    public String getReserve1() {
        return reserve1;
    }

    public void setReserve1(String reserve1) {
        this.reserve1 = reserve1;
    }

    public String getReserve2() {
        return reserve2;
    }

    public void setReserve2(String reserve2) {
        this.reserve2 = reserve2;
    }

    public String getReserve3() {
        return reserve3;
    }

    public void setReserve3(String reserve3) {
        this.reserve3 = reserve3;
    }
}
