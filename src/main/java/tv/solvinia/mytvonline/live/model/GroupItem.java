/*
 * Models a channel group whose id both identifies it and encodes its kind. Static helpers read
 * flag bits of the id to classify favorite, OTT, OTT-DVB and "all" groups, and the instance
 * methods delegate to them. Instances pass between Android components as Parcelables, written and
 * read field by field in the same order. Equality and hash use only the id, so two items with
 * different names or flags but the same id are equal.
 */
package tv.solvinia.mytvonline.live.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import tv.solvinia.mytvonline.real.R;

public class GroupItem extends DefaultItem implements Parcelable {
    private boolean isEnable;
    private boolean isLock;
    private boolean isHidden;
    private int position;

    public GroupItem(final int groupId, final String name, final boolean isLock, final boolean isHidden) {
        this.isEnable = false;
        this.index = groupId;
        this.text = name;
        this.isLock = isLock;
        this.isHidden = isHidden;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, name, enable, lock, hidden,
     * position. Changing one side without the other shifts every later field.
     */
    protected GroupItem(Parcel in) {
        this.isEnable = false;
        index = in.readInt();
        text = in.readString();
        isEnable = in.readByte() != 0;
        isLock = in.readByte() != 0;
        isHidden = in.readByte() != 0;
        position = in.readInt();
    }

    /**
     * Position is left at 0 by the four-argument constructor, so this one sets it after
     * delegating.
     */
    public GroupItem(final int groupId, final String name, final boolean isLock, final boolean isHidden, final int position) {
        this(groupId, name, isLock, isHidden);
        this.position = position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(text);
        dest.writeByte((byte) (isEnable ? 1 : 0));
        dest.writeByte((byte) (isLock ? 1 : 0));
        dest.writeByte((byte) (isHidden ? 1 : 0));
        dest.writeInt(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GroupItem> CREATOR = new Creator<GroupItem>() {
        @Override
        public GroupItem createFromParcel(Parcel in) {
            return new GroupItem(in);
        }

        @Override
        public GroupItem[] newArray(int size) {
            return new GroupItem[size];
        }
    };

    public int getId() {
        return index;
    }

    /**
     * Renames only favorite groups; for any other group the call does nothing.
     */
    public void setNameFavorite(final String name) {
        if (GroupItem.isFav(index)) {
            text = name;
        }
    }

    public String getName() {
        return text;
    }

    /**
     * An "all" group shows the localized label instead of its stored name.
     */
    public String getDisplayName(final Context context) {
        if (this.isAll()) {
            return context.getString(R.string.all);
        } else {
            return this.getName();
        }
    }

    public boolean isEnable() {
        return isEnable;
    }

    public boolean isLock() {
        return isLock;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean isAll() {
        return GroupItem.isAll(index);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isFav() {
        return GroupItem.isFav(index);
    }

    public boolean isOttDvb() {
        return GroupItem.isOttDvb(index);
    }

    public static boolean isFav(final int groupId) {
        return getGroupType(groupId) == 14;
    }

    public static boolean isOtt(final int groupId) {
        return getGroupType(groupId) == 10;
    }

    public static boolean isOttDvb(final int groupId) {
        return getGroupType(groupId) == 11;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[GroupItem");
        sb.append(" - id:" + index);
        sb.append(", name:" + text);
        // Logs the inherited activated flag; the enable flag is not printed.
        sb.append(", activated:" + isActivated);
        sb.append(", lock:" + isLock);
        sb.append(", hidden:" + isHidden);
        sb.append(", position:" + position);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GroupItem) {
            GroupItem other = (GroupItem) obj;
            return this.getId() == other.getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getId();
    }

    // Group type is derived from flag bits in the group id; 1 is the general type.
    public static int getGroupType(final int groupId) {
        int type = 1;
        // Id -2 always stays type 1. The checks run in order, so the first match wins. For
        // example, 0x10008000 has both the 0x10000000 and 0x8000 bits and yields 10, not 14. 65535
        // is tested before 0x8000, so it gives 11 even though bit 0x8000 is set.
        if (groupId != -2) {
            if ((groupId & 0x10000000) > 0) {
                type = 10;
            } else if ((groupId & 0x20000000) > 0) {
                type = 12;
            } else if ((groupId & 0x40000000) > 0) {
                type = 13;
            } else if (groupId == 65535) {
                type = 11;
            } else if ((groupId & 0x8000) > 0) {
                type = 14;
            }
        }
        return type;
    }

    public static boolean isAll(final int groupId) {
        // Only the low 16 bits count. Both 0 and 0x10000000 are "all" groups, while -2 is not,
        // since its low bits are 0xFFFE.
        return ((groupId & 0xffff) == 0);
    }
}
