/*
 * Carries an unchanging record of a VOD item: its database id, contents type, and string ids for
 * unique, VOD, season and episode. It is made through the nested Builder or rebuilt from a Parcel,
 * since the private constructor is reachable only from those paths. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package tv.solvinia.mytvonline.live.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RecentVodPendingItem implements PendingItem, Parcelable {
    private final int dbId;
    private final int contentsType;
    private final String uniqueId;
    private final String vodId;
    private final String seasonId;
    private final String episodeId;

    private RecentVodPendingItem(int dbId, int contentsType, String uniqueId, String vodId, String seasonId, String episodeId) {
        this.dbId = dbId;
        this.contentsType = contentsType;
        this.uniqueId = uniqueId;
        this.vodId = vodId;
        this.seasonId = seasonId;
        this.episodeId = episodeId;
    }

    public int getDbId() {
        return dbId;
    }

    public int getContentsType() {
        return contentsType;
    }

    public String getVodId() {
        return vodId;
    }


    @Override
    public String toString() {
        return "RecentVodPendingItem{" +
                "dbId=" + dbId +
                ", contentsType=" + contentsType +
                ", uniqueId='" + uniqueId + '\'' +
                ", vodId='" + vodId + '\'' +
                ", seasonId='" + seasonId + '\'' +
                ", episodeId='" + episodeId + '\'' +
                '}';
    }


    /**
     * Fields left unset build as 0 or null. Each call to build makes a new item from the current
     * values.
     */
    public static class Builder {
        private int dbId;
        /**
         * No setter assigns uniqueId, so items built here always carry a null uniqueId; only the
         * Parcel path can fill it.
         */
        private String uniqueId;
        private int contentsType;
        private String vodId;
        private String seasonId;
        private String episodeId;

        public Builder setDbId(int dbId) {
            this.dbId = dbId;
            return this;
        }

        public Builder setContentsType(int contentsType) {
            this.contentsType = contentsType;
            return this;
        }

        public Builder setVodId(String vodId) {
            this.vodId = vodId;
            return this;
        }

        public Builder setSeasonId(String seasonId) {
            this.seasonId = seasonId;
            return this;
        }

        public Builder setEpisodeId(String episodeId) {
            this.episodeId = episodeId;
            return this;
        }

        public RecentVodPendingItem build() {
            return new RecentVodPendingItem(dbId, contentsType, uniqueId, vodId, seasonId, episodeId);
        }
    }

    /**
     * Reads the two ints, then the four strings, in the same order writeToParcel writes them. Null
     * strings come back as null.
     */
    protected RecentVodPendingItem(Parcel in) {
        dbId = in.readInt();
        contentsType = in.readInt();
        uniqueId = in.readString();
        vodId = in.readString();
        seasonId = in.readString();
        episodeId = in.readString();
    }

    public static final Creator<RecentVodPendingItem> CREATOR = new Creator<RecentVodPendingItem>() {
        @Override
        public RecentVodPendingItem createFromParcel(Parcel in) {
            return new RecentVodPendingItem(in);
        }

        @Override
        public RecentVodPendingItem[] newArray(int size) {
            return new RecentVodPendingItem[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dbId);
        dest.writeInt(contentsType);
        dest.writeString(uniqueId);
        dest.writeString(vodId);
        dest.writeString(seasonId);
        dest.writeString(episodeId);
    }
}
