/*
 * Describes one playable file variant of a video, with its URL, language, quality and cmd. It is
 * filled field by field through setters after the no-argument constructor and travels as a
 * Parcelable. writeToParcel and the Parcel constructor must list the same twelve values after
 * VodItemBase's data, in the same order. Most fields have setters only, so outside this class only
 * quality and cmd can be read back.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SVodQualityData extends VodItemBase implements Parcelable {
  private String videoId;
  private String seriesId;
  private String fileType;
  private String url;
  private String language;
  private String accessed;
  private String status;
  private String dateAdd;
  private String dateModify;
  /**
   * Stored as one byte in a Parcel, since it is a boolean. No method here sets it, so outside
   * parcelling it keeps its default of false.
   */
  private boolean isFile;

  private String cmd;
  /**
   * Defaults to 0 until setQuality is called.
   */
  private int quality;

  /**
   * Sets nothing; every String starts null and quality starts at 0 until the setters run.
   */
  public SVodQualityData() {
  }

  public int getQuality() {
    return quality;
  }

  public void setQuality(int quality) {
    this.quality = quality;
  }

  protected SVodQualityData(Parcel in) {
    super(in);
    videoId = in.readString();
    seriesId = in.readString();
    fileType = in.readString();
    url = in.readString();
    language = in.readString();
    accessed = in.readString();
    status = in.readString();
    dateAdd = in.readString();
    dateModify = in.readString();
    // Any non-zero byte reads as true, which matches the 1 or 0 written by writeToParcel.
    isFile = in.readByte() != 0;
    cmd = in.readString();
    quality = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(videoId);
    dest.writeString(seriesId);
    dest.writeString(fileType);
    dest.writeString(url);
    dest.writeString(language);
    dest.writeString(accessed);
    dest.writeString(status);
    dest.writeString(dateAdd);
    dest.writeString(dateModify);
    dest.writeByte((byte)(isFile ? 1 : 0));
    dest.writeString(cmd);
    dest.writeInt(quality);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<SVodQualityData> CREATOR = new Creator<SVodQualityData>() {
    @Override
    public SVodQualityData createFromParcel(Parcel in) {
      return new SVodQualityData(in);
    }

    @Override
    public SVodQualityData[] newArray(int size) {
      return new SVodQualityData[size];
    }
  };

  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }

  public void setSeriesId(String seriesId) {
    this.seriesId = seriesId;
  }

  public void setFileType(String fileType) {
    this.fileType = fileType;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public void setAccessed(String accessed) {
    this.accessed = accessed;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setDateAdd(String dateAdd) {
    this.dateAdd = dateAdd;
  }

  public void setDateModify(String dateModify) {
    this.dateModify = dateModify;
  }

  public String getCmd() {
    return cmd;
  }

  public void setCmd(String cmd) {
    this.cmd = cmd;
  }

  /**
   * Prefixes the VodItemBase text, so the output begins with the base fields and then lists this
   * class's fields.
   */
  @Override
  public String toString() {
    return super.toString() + "SVodQualityData{" +
        "videoId='" + videoId + '\'' +
        ", seriesId='" + seriesId + '\'' +
        ", fileType='" + fileType + '\'' +
        ", url='" + url + '\'' +
        ", language='" + language + '\'' +
        ", accessed='" + accessed + '\'' +
        ", status='" + status + '\'' +
        ", dateAdd='" + dateAdd + '\'' +
        ", dateModify='" + dateModify + '\'' +
        ", isFile=" + isFile +
        ", cmd='" + cmd + '\'' +
        ", quality: " + quality +
        '}';
  }
}
