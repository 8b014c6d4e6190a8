/*
 * Holds a filter entry whose label is either an Android string resource id or a literal title.
 * getTitle(Resources) picks between them using -1 as the "no resource" marker. It travels as a
 * Parcelable in the order id, resource id, title.
 */
package tv.solvinia.mytvonline.vod.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

public class VodFilterData implements Parcelable {
  private String id;
  /**
   * -1 means no resource is set; the int constructor replaces it with a resource id.
   */
  private int fixedFilterTitleRes = -1;
  /**
   * Stays "" when the resource constructor is used, so getTitle() then returns an empty string.
   */
  private String title = "";

  protected VodFilterData(Parcel in) {
    id = in.readString();
    fixedFilterTitleRes = in.readInt();
    title = in.readString();
  }

  public VodFilterData(String id, int title) {
    this.id = id;
    this.fixedFilterTitleRes = title;
  }

  public VodFilterData(String id, String title) {
    this.id = id;
    this.title = title;
  }

  public String getId() {
    return id;
  }

  /**
   * Uses the resource string when a resource id was given, otherwise the literal title. For
   * example, an object built as ("x", "Drama") returns "Drama".
   */
  public String getTitle(Resources resource) {
    return fixedFilterTitleRes != -1 ? resource.getString(fixedFilterTitleRes) : title;
  }

  /**
   * Ignores the resource id and returns only the literal title.
   */
  public String getTitle() {
    return title;
  }

  @Override
  public String toString() {
    return "VodFilterData id: " + id + " title: " + title;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeInt(fixedFilterTitleRes);
    dest.writeString(title);
  }

  public static final Parcelable.Creator<VodFilterData> CREATOR = new Parcelable.Creator<VodFilterData>() {
    @Override
    public VodFilterData createFromParcel(Parcel source) {
      return new VodFilterData(source);
    }

    @Override
    public VodFilterData[] newArray(int size) {
      return new VodFilterData[size];
    }
  };

}
