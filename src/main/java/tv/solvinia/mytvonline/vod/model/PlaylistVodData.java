/*
 * Models a playlist movie, built either from a stored full VOD row or from a Parcel. Its four own
 * fields are written after the VodItemBase fields. For that reason super.writeToParcel and
 * super(in) must stay first in both directions.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An M3U playlist movie. The stored vod id is the play URL.
 */
public class PlaylistVodData extends VodItemBase implements Parcelable {
    private String groupId;
    private String playUrl;
    private int duration;
    private String logoUrl;

    public PlaylistVodData() {
    }

    /**
     * Takes the fields of a stored row the way VodProvider.getPlaylistVodFullData reads them.
     */
    public PlaylistVodData(VodListFullData v) {
        super(v.getId(), v.getName());
        groupId = v.getCategoryId();
        playUrl = v.getId();
        duration = v.getDuration();
        logoUrl = v.getPoster();
    }

    protected PlaylistVodData(Parcel in) {
        // The base fields come first in the parcel, so the base constructor has to read them
        // before these four.
        super(in);
        groupId = in.readString();
        playUrl = in.readString();
        duration = in.readInt();
        logoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(groupId);
        dest.writeString(playUrl);
        dest.writeInt(duration);
        dest.writeString(logoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlaylistVodData> CREATOR = new Creator<PlaylistVodData>() {
        @Override
        public PlaylistVodData createFromParcel(Parcel in) {
            return new PlaylistVodData(in);
        }

        @Override
        public PlaylistVodData[] newArray(int size) {
            return new PlaylistVodData[size];
        }
    };

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
