/*
 * Groups several VodGroup categories under one indexed top-level entry and carries the whole list
 * as a Parcelable. The public constructor creates the list with one group and builds the id from
 * name and index. addGroup then appends further groups to the same list. The Parcel path writes
 * the list with writeList and reads it back using VodGroup's class loader.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VodTopGroup implements Parcelable {
  private int index;
  private String name;
  private String displayName;
  private String id;

  private ArrayList<VodGroup> groupList;

  /**
   * Private and empty, so outside code cannot create an instance without a starting group.
   */
  private VodTopGroup() {
  }

  protected VodTopGroup(Parcel in) {
    index = in.readInt();
    name = in.readString();
    displayName = in.readString();
    id = in.readString();
    // Uses VodGroup's class loader so readArrayList can find VodGroup.CREATOR for each element;
    // the result is an untyped list assigned to ArrayList<VodGroup>.
    groupList = in.readArrayList(VodGroup.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(index);
    dest.writeString(name);
    dest.writeString(displayName);
    dest.writeString(id);
    // writeList parcels each VodGroup element, which readArrayList restores in the same order.
    dest.writeList(groupList);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<VodTopGroup> CREATOR = new Creator<VodTopGroup>() {
    @Override
    public VodTopGroup createFromParcel(Parcel in) {
      return new VodTopGroup(in);
    }

    @Override
    public VodTopGroup[] newArray(int size) {
      return new VodTopGroup[size];
    }
  };

  public VodTopGroup(int index, String name, String displayName, VodGroup vodGroup) {
    this.index = index;
    this.name = name;
    this.displayName = displayName;
    // Joins name and index without a separator: name "Movies" with index 2 gives "Movies2", and
    // name "Movies2" with index 0 would give "Movies20".
    this.id = name + index;

    this.groupList = new ArrayList<>();
    this.groupList.add(vodGroup);
  }

  public int getIndex() {
    return index;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Returns the internal list, so changes made by callers alter this group's contents.
   */
  public ArrayList<VodGroup> getGroupList() {
    return groupList;
  }

  /**
   * Appends to the same list the constructor created; duplicates are not checked and are kept.
   */
  public void addGroup(VodGroup vodGroup) {
    this.groupList.add(vodGroup);
  }

  /**
   * Lists only the scalar fields; the contained groups are not printed.
   */
  @Override
  public String toString() {
    return "VodTopGroup{" +
        "index=" + index +
        ", name='" + name + '\'' +
        ", displayName='" + displayName + '\'' +
        ", id='" + id + '\'' +
        '}';
  }
}
