/*
 * Holds one content category with a title, a display name and int flags for censored, hidden and
 * lock, and carries it as a Parcelable. Fields default to "" or 0, and the full constructor always
 * empties the three reserved strings. writeToParcel and the Parcel constructor keep the same
 * nine-field order. lock and the reserved strings are only stored, printed and parcelled.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VodGroup implements Parcelable {
  /**
   * The defaults mean a group made with the no-argument constructor has no null strings and all
   * flags 0.
   */
  private String id = "";
  private String title = "";
  private int censored = 0;
  private int hidden = 0;
  private int lock = 0;
  private String reserved1 = "";
  private String reserved2 = "";
  private String reserved3 = "";
  private String displayName = "";

  public VodGroup() {

  }

  /**
   * Maps the arguments onto fields: adult becomes censored, mHidden becomes hidden, mLock becomes
   * lock and name becomes title. The reserved strings are always reset to "" whatever the caller
   * intends.
   */
  public VodGroup(String id, String name, int adult, int mHidden, int mLock, String displayName) {
    this.id = id;
    title = name;
    censored = adult;
    hidden = mHidden;
    lock = mLock;
    this.reserved1 = "";
    this.reserved2 = "";
    this.reserved3 = "";
    this.displayName = displayName;
  }

  @Override
  public String toString() {
    return "VodGroup{" +
        "id='" + id + '\'' +
        ", title='" + title + '\'' +
        ", censored=" + censored +
        ", hidden=" + hidden +
        ", lock=" + lock +
        ", r1='" + reserved1 + '\'' +
        ", r2='" + reserved2 + '\'' +
        ", r3='" + reserved3 + '\'' +
        ", displayName='" + displayName + '\'' +
        '}';
  }

  /**
   * Reads the nine values in the order writeToParcel writes them. All reserved strings are
   * included, so their positions must stay in step.
   */
  protected VodGroup(Parcel in) {
    id = in.readString();
    title = in.readString();
    censored = in.readInt();
    hidden = in.readInt();
    lock = in.readInt();
    reserved1 = in.readString();
    reserved2 = in.readString();
    reserved3 = in.readString();
    displayName = in.readString();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(title);
    dest.writeInt(censored);
    dest.writeInt(hidden);
    dest.writeInt(lock);
    dest.writeString(reserved1);
    dest.writeString(reserved2);
    dest.writeString(reserved3);
    dest.writeString(displayName);
  }

  public static final Creator<VodGroup> CREATOR = new Creator<VodGroup>() {
    @Override
    public VodGroup createFromParcel(Parcel in) {
      return new VodGroup(in);
    }

    @Override
    public VodGroup[] newArray(int size) {
      return new VodGroup[size];
    }
  };

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getCensored() {
    return censored;
  }

  public void setCensored(int censored) {
    this.censored = censored;
  }

  /**
   * Only the value 1 counts as hidden; 0, 2 or -1 all return false.
   */
  public boolean isHidden() {
    return hidden == 1;
  }

  /**
   * Takes an int rather than a boolean, so a caller must pass 1 for isHidden to report true.
   */
  public void setHidden(int hidden) {
    this.hidden = hidden;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String display) {
    this.displayName = display;
  }

}
