/*
 * Holds one season of a series, identified by its own id and name and linked to a video through
 * videoId, and carries it as a Parcelable. All fields are fixed at construction. Only seasonNumber
 * has a getter, and writeToParcel and the Parcel constructor must keep the same five-field order
 * after VodItemBase's data.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SVodSeasonData extends VodItemBase implements Parcelable {
  private final String videoId;
  private final int seasonNumber;
  private final String seasonSeries;
  private final String dateAdd;
  private final String dateModify;

  /**
   * Stores each argument as given; id and name go to VodItemBase.
   */
  public SVodSeasonData(String id, String name, String videoId, int seasonNumber, String seasonSeries,
                        String dateAdd, String dateModify) {
    super(id, name);
    this.videoId = videoId;
    this.seasonNumber = seasonNumber;
    this.seasonSeries = seasonSeries;
    this.dateAdd = dateAdd;
    this.dateModify = dateModify;
  }

  public int getSeasonNumber() {
    return seasonNumber;
  }

  /**
   * Reads the values in the order writeToParcel writes them: videoId, seasonNumber, seasonSeries,
   * dateAdd, dateModify.
   */
  protected SVodSeasonData(Parcel in) {
    super(in);
    videoId = in.readString();
    seasonNumber = in.readInt();
    seasonSeries = in.readString();
    dateAdd = in.readString();
    dateModify = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(videoId);
    dest.writeInt(seasonNumber);
    dest.writeString(seasonSeries);
    dest.writeString(dateAdd);
    dest.writeString(dateModify);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<SVodSeasonData> CREATOR = new Creator<SVodSeasonData>() {
    @Override
    public SVodSeasonData createFromParcel(Parcel in) {
      return new SVodSeasonData(in);
    }

    @Override
    public SVodSeasonData[] newArray(int size) {
      return new SVodSeasonData[size];
    }
  };
}
