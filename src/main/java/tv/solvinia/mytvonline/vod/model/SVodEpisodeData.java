/*
 * Describes one episode of a series, or an empty placeholder, tied to a season id and a page
 * index, and carries it as a Parcelable. Each of the three constructors fills a different subset
 * of fields and leaves the rest null or 0. Only imgPath and description can be set afterwards.
 * writeToParcel and the Parcel constructor must keep the same field order after the VodItemBase
 * data.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SVodEpisodeData extends VodItemBase implements Parcelable {
  private final String seasonId;
  private final int seriesNumber;
  private final String seriesName;
  private final String dateAdd;
  private final String dateModify;
  private final String cmd;

  /**
   * Not set by any constructor, so they stay null until their setters run or a Parcel restores
   * them.
   */
  private String imgPath;
  private String description;

  /**
   * Set only by the placeholder and list constructors; the cmd-based constructor fixes it at 0.
   */
  private final int pageIndex;

  /**
   * Builds a placeholder that has no id, name or episode data, only the page it belongs to.
   * seriesNumber is 0 and all strings are null.
   */
  public SVodEpisodeData(int pageIndex) {
    super(null, null);
    seasonId = null;
    seriesNumber = 0;
    seriesName = null;
    dateAdd = null;
    dateModify = null;
    cmd = null;
    this.pageIndex = pageIndex;
  }

  /**
   * Builds a listed episode without a cmd value, so getCmd returns null for these objects.
   */
  public SVodEpisodeData(String id, String name, String seasonId, int seriesNumber,
                         String seriesName, String dateAdd, String dateModify, int pageIndex) {
    super(id, name);
    this.seasonId = seasonId;
    this.seriesNumber = seriesNumber;
    this.seriesName = seriesName;
    this.dateAdd = dateAdd;
    this.dateModify = dateModify;
    cmd = null;
    this.pageIndex = pageIndex;
  }

  /**
   * Builds an episode from its id, season, number and cmd. The name, series name and dates are
   * null and pageIndex is 0.
   */
  public SVodEpisodeData(String id, String seasonId, int seriesNumber, String cmd) {
    super(id, null);
    this.seasonId = seasonId;
    this.seriesNumber = seriesNumber;
    seriesName = null;
    dateAdd = null;
    dateModify = null;
    this.cmd = cmd;
    pageIndex = 0;
  }

  public String getSeasonId() {
    return seasonId;
  }

  public int getSeriesNumber() {
    return seriesNumber;
  }

  public String getCmd() {
    return cmd;
  }

  public String getImgPath() {
    return imgPath;
  }

  public void setImgPath(String imgPath) {
    this.imgPath = imgPath;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String discription) {
    this.description = discription;
  }

  public int getPageIndex() {
    return pageIndex;
  }

  /**
   * Leaves out the base id and name and pageIndex, so two objects on different pages can print the
   * same text.
   */
  @Override
  public String toString() {
    return "SVodEpisodeData{" +
        "seasonId='" + seasonId + '\'' +
        ", seriesNumber=" + seriesNumber +
        ", seriesName='" + seriesName + '\'' +
        ", dateAdd='" + dateAdd + '\'' +
        ", dateModify='" + dateModify + '\'' +
        ", cmd='" + cmd + '\'' +
        ", imgPath='" + imgPath + '\'' +
        ", description='" + description + '\'' +
        '}';
  }

  /**
   * The reads mirror writeToParcel exactly, including imgPath and description set through setters,
   * with pageIndex read last.
   */
  protected SVodEpisodeData(Parcel in) {
    super(in);
    seasonId = in.readString();
    seriesNumber = in.readInt();
    seriesName = in.readString();
    dateAdd = in.readString();
    dateModify = in.readString();
    cmd = in.readString();
    imgPath = in.readString();
    description = in.readString();
    pageIndex = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(seasonId);
    dest.writeInt(seriesNumber);
    dest.writeString(seriesName);
    dest.writeString(dateAdd);
    dest.writeString(dateModify);
    dest.writeString(cmd);
    dest.writeString(imgPath);
    dest.writeString(description);
    dest.writeInt(pageIndex);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<SVodEpisodeData> CREATOR = new Creator<SVodEpisodeData>() {
    @Override
    public SVodEpisodeData createFromParcel(Parcel in) {
      return new SVodEpisodeData(in);
    }

    @Override
    public SVodEpisodeData[] newArray(int size) {
      return new SVodEpisodeData[size];
    }
  };
}
