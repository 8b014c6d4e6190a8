package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of every VOD item: id, name and the adult mark. Subclasses write their own fields to the
 * parcel after these. A page placeholder has no id and counts as empty.
 */
public class VodItemBase implements Parcelable, Cloneable {
    private String id;
    private String name;
    private boolean adult;

    public VodItemBase() {
    }

    public VodItemBase(String id, String name) {
        this.id = id;
        this.name = name;
    }

    protected VodItemBase(Parcel in) {
        id = in.readString();
        name = in.readString();
        adult = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(adult ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VodItemBase> CREATOR = new Creator<VodItemBase>() {
        @Override
        public VodItemBase createFromParcel(Parcel in) {
            return new VodItemBase(in);
        }

        @Override
        public VodItemBase[] newArray(int size) {
            return new VodItemBase[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    /**
     * True for a placeholder that only stands for a page still to be loaded.
     */
    public boolean isEmpty() {
        return id == null;
    }

    /**
     * A shallow copy of the same runtime type.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id='" + id + "', name='" + name + "'}";
    }
}
