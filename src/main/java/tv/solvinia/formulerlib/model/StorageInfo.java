/*
 * Holds the description of one mounted storage device and lets it travel between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel must read and write the
 * eight fields in one shared order. The CREATOR field lets the platform rebuild instances from a
 * parcel. getFileSytemString turns the numeric file-system type into a string resource id for
 * display.
 */
package tv.solvinia.formulerlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import tv.solvinia.formulerlib.R;
import tv.solvinia.formulerlib.config.FileSystemType;

public class StorageInfo implements Parcelable {
    private int deviceType = 0;
    private String deviceName = null;
    private String mountPath = null;
    private int fileSystemType = 0;
    private int ioMode = 0;
    private int usbPosition = 0;
    private int usbType = 0;
    private String mountId = null;

    public StorageInfo(
            int deviceType,
            String deviceName,
            String mountPath,
            int fileSystemType,
            int ioMode,
            int usbPosition,
            int usbType,
            String mountId) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.mountPath = mountPath;
        this.fileSystemType = fileSystemType;
        this.ioMode = ioMode;
        this.usbPosition = usbPosition;
        this.usbType = usbType;
        this.mountId = mountId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, ints and strings interleaved;
     * adding, removing or reordering a field on only one side shifts every later read and silently
     * corrupts the object.
     */
    protected StorageInfo(Parcel in) {
        deviceType = in.readInt();
        deviceName = in.readString();
        mountPath = in.readString();
        fileSystemType = in.readInt();
        ioMode = in.readInt();
        usbPosition = in.readInt();
        usbType = in.readInt();
        mountId = in.readString();
    }

    /**
     * The write order here is the contract the Parcel constructor depends on; the strings may be
     * null, because Parcel strings can carry null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceType);
        dest.writeString(deviceName);
        dest.writeString(mountPath);
        dest.writeInt(fileSystemType);
        dest.writeInt(ioMode);
        dest.writeInt(usbPosition);
        dest.writeInt(usbType);
        dest.writeString(mountId);
    }

    /**
     * Returning 0 declares that the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by name to unparcel StorageInfo objects, so it
     * must keep this exact name and modifiers.
     */
    public static final Creator<StorageInfo> CREATOR = new Creator<StorageInfo>() {
        @Override
        public StorageInfo createFromParcel(Parcel in) {
            return new StorageInfo(in);
        }

        @Override
        public StorageInfo[] newArray(int size) {
            return new StorageInfo[size];
        }
    };

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMountPath() {
        return mountPath;
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }

    public int getFileSystemType() {
        return fileSystemType;
    }

    public void setFileSystemType(int fileSystemType) {
        this.fileSystemType = fileSystemType;
    }

    public int getIoMode() {
        return ioMode;
    }

    public void setIoMode(int ioMode) {
        this.ioMode = ioMode;
    }

    public int getUsbPosition() {
        return usbPosition;
    }

    public void setUsbPosition(int usbPosition) {
        this.usbPosition = usbPosition;
    }

    public int getUsbType() {
        return usbType;
    }

    public void setUsbType(int usbType) {
        this.usbType = usbType;
    }

    public String getMountId() {
        return mountId;
    }

    public void setMountId(String mountId) {
        this.mountId = mountId;
    }

    /**
     * Returns a resource id, not text, so callers must resolve it, for example with getString. The
     * case labels must be compile-time constants from FileSystemType. UNKNOWN and any unmatched
     * value fall to R.string.unknown: a type value that matches none of the eight named cases
     * yields the unknown string rather than failing.
     */
    public int getFileSytemString() {
        switch(fileSystemType) {
            case FileSystemType.VFAT :
                return R.string.vfat;
            case FileSystemType.NTFS :
                return R.string.ntfs;
            case FileSystemType.UFSD :
                return R.string.ufsd;
            case FileSystemType.EXT2 :
                return R.string.ext2;
            case FileSystemType.EXT3 :
                return R.string.ext3;
            case FileSystemType.EXT4 :
                return R.string.ext4;
            case FileSystemType.EXTFAT :
                return R.string.extfat;
            case FileSystemType.CIFS :
                return R.string.cifs;
            case FileSystemType.UNKNOWN :
            default:
                return R.string.unknown;
        }
    }

    /**
     * Produces a single line of name = value pairs in field declaration order, each followed by a
     * comma; null strings print as "null".
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("deviceType = " + deviceType + ", ");
        sb.append("deviceName = " + deviceName + ", ");
        sb.append("mountPath = " + mountPath + ", ");
        sb.append("fileSystemType = " + fileSystemType + ", ");
        sb.append("ioMode = " + ioMode + ", ");
        sb.append("usbPosition = " + usbPosition + ", ");
        sb.append("usbType = " + usbType + ",");
        sb.append("mountId = " + mountId + ",");

        return sb.toString();
    }
}
