/*
 * Describes one episode of a series and parcels it on top of the fields VodItemBase writes. The
 * base class's data comes first in the parcel, then the episode number, container extension,
 * nested XEpisodeInfo, customSid, added, season and real path. XVodSeasonData keeps lists of these
 * and rebuilds them through this CREATOR, so any change to the parcel layout here affects
 * parcelled seasons as well.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

public class XVodEpisodeData extends VodItemBase implements Parcelable {

    public static final Creator<XVodEpisodeData> CREATOR = new Creator<XVodEpisodeData>() {
        @Override
        public XVodEpisodeData createFromParcel(Parcel in) {
            return new XVodEpisodeData(in);
        }

        @Override
        public XVodEpisodeData[] newArray(int size) {
            return new XVodEpisodeData[size];
        }
    };

    public XVodEpisodeData() {
    }

    /**
     * super(in) must consume the base fields first, because writeToParcel writes them before
     * anything else; the reads below then follow the write order field for field.
     */
    protected XVodEpisodeData(Parcel in) {
        super(in);
        episodeNum = in.readInt();
        containerExtension = in.readString();
        // XEpisodeInfo's class loader is passed so the nested class name written by
        // writeParcelable can be resolved; a null info is written as null and read back as null.
        info = in.readParcelable(XEpisodeInfo.class.getClassLoader());
        customSid = in.readString();
        added = in.readString();
        season = in.readInt();
        realPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base data is written first so that it lines up with the super(in) call in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(episodeNum);
        dest.writeString(containerExtension);
        // writeParcelable stores the class name together with the content, which readParcelable
        // needs in order to pick XEpisodeInfo.CREATOR.
        dest.writeParcelable(info, flags);
        dest.writeString(customSid);
        dest.writeString(added);
        dest.writeInt(season);
        dest.writeString(realPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public int getEpisodeNum() {
        return episodeNum;
    }

    public void setEpisodeNum(int episodeNum) {
        this.episodeNum = episodeNum;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public void setContainerExtension(String containerExtension) {
        this.containerExtension = containerExtension;
    }

    public XEpisodeInfo getInfo() {
        return info;
    }

    public void setInfo(XEpisodeInfo info) {
        this.info = info;
    }

    public int getSeason() {
        return season;
    }

    public void setSeason(int season) {
        this.season = season;
    }
    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    private int episodeNum;
    private String containerExtension;
    private XEpisodeInfo info;
    private String customSid;
    private String added;
    private int season;
    private String realPath;
}
