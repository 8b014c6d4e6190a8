/*
 * Represents one channel-list service, identified by four numbers (svcId, tsId, orgNetId, tpId)
 * that drive equality, hashing and a text unique id in the form "svcId_tsId_orgNetId_tpId". Two
 * reserved network-id values mark OTT and M3U services, and the static isDvb parses a unique id
 * back and treats any other network id as DVB. Behaviour flags such as lock and favorite are bits
 * in one int, tested against TVConstants.ServiceFlag masks. The class can be copied with clone and
 * passed through a Parcel, both of which keep every field including the display number.
 */
package tv.solvinia.formulerlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

import tv.solvinia.formulerlib.config.TVConstants;

public class ServiceInfo implements Parcelable, Cloneable {

    /**
     * Reserved orgNetId values, 65530 for OTT and 65531 for M3U, that isDvb uses to tell non-DVB
     * services apart.
     */
    public static final int OTT_ORGNET_ID = 0xfffa;
    public static final int M3U_ORGNET_ID = 0xfffb;

    /**
     * Part of the four-part identity with tpId, tsId and orgNetId; it is a long, so hashCode folds
     * its high and low halves.
     */
    private long svcId = 0;
    private int tpId;
    private int tsId = 0;
    private int orgNetId = 0;

    private String name = null;
    private String shortName = null;
    private int numberMajor = 0;
    private int numberMinor = 0;
    /**
     * The number shown in lists, which starts equal to the major number but can be set separately;
     * setNumber does not update it.
     */
    private int dpNumber = 0;       // 리스트에 표시할 번호

    private int serviceType = 0;
    private int serviceIndex = 0;
    private int serverGroupId = 0;
    /**
     * Bit mask of TVConstants.ServiceFlag values; each is*, set* and remove* helper below tests or
     * changes one bit.
     */
    private int flags = 0;

    /* **************
    unique id 만드는 규칙 : svcId_tsId_orgNetId_tpId
        - OTT : orgNetId = 65530
        - M3U : orgNetId = 65531
        - 그 외 : DVB
    ***************/
    public static boolean isDvb(String uniqueId) {
        // A null or empty id is not DVB.
        if (TextUtils.isEmpty(uniqueId)) {
            return false;
        }

        // Expects exactly four parts in the getUniqueId order, so part 2 is orgNetId. For example,
        // "100_2_65530_7" has 65530 as its network id.
        String[] parts = uniqueId.split("_");
        // An id with any other part count, such as "100_2_65530", returns false instead of being
        // parsed.
        if (parts == null || parts.length != 4) {
            return false;
        }

        boolean bRet = false;
        // A non-numeric third part makes parseInt throw NumberFormatException. "100_2_65530_7"
        // gives false (OTT), and "100_2_1_7" gives true.
        int nwId = Integer.parseInt(parts[2]);

        if (nwId != OTT_ORGNET_ID && nwId != M3U_ORGNET_ID) {
            bRet = true;
        }

        return bRet;
    }

    /*********
     * Constructor
     ********/
    public ServiceInfo(long svcId, int tpId, int tsId, int orgNetId, String name, String shortName, int number,
                       int serviceType, int serviceIndex, int serviceGroup, int flags) {
        this.svcId = svcId;
        this.tpId = tpId;
        this.tsId = tsId;
        this.orgNetId = orgNetId;
        // Null names become empty strings here; setName and the Parcel constructor do not apply
        // this replacement.
        this.name = name == null ? "" : name;
        this.shortName = shortName == null ? "" : shortName;
        // The one number argument seeds both the major number and the display number, and the
        // minor number starts at 0.
        this.numberMajor = number;
        this.numberMinor = 0;
        this.dpNumber = number;
        this.serviceType = serviceType;
        this.serviceIndex = serviceIndex;
        this.serverGroupId = serviceGroup;
        this.flags = flags;
    }

    /*******************
     * equals & toString
     *******************/
    @Override
    public boolean equals(Object obj) {
        // Only the four id values are compared; name, number, type and flags are ignored, so a
        // renamed or renumbered copy still counts as equal.
        if (obj != null) {
            if (obj instanceof ServiceInfo) {
                ServiceInfo info = (ServiceInfo) obj;
                if (this.getSvcId() == info.getSvcId() && this.getTpId() == info.getTpId() &&
                        this.getTsId() == info.getTsId() && this.getOrgNetId() == info.getOrgNetId()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same four ids as equals so equal objects hash alike; the xor of svcId with its
        // upper 32 bits folds the long into an int.
        int result = (int) (svcId ^ (svcId >>> 32));
        result = 31 * result + tpId;
        result = 31 * result + tsId;
        result = 31 * result + orgNetId;
        return result;
    }

    @Override
    public String toString() {
        // Locale.US keeps digits ASCII regardless of the device locale; the unique id is rebuilt
        // on each call.
        return String.format(Locale.US, "svcId:%d, tpId:%d, tsId:%d, netId:%d, uniqueId:%s, type:%d, index:%d, group:%d, flag:%d",
                svcId, tpId, tsId, orgNetId, getUniqueId(), serviceType, serviceIndex, serverGroupId, flags);
    }

    /*******************
     * Clone & Parcelable methods
     *******************/
    @Override
    public ServiceInfo clone() {
        // The constructor resets numberMinor to 0 and dpNumber to the major number, so both are
        // copied back afterwards to give an exact copy.
        ServiceInfo copy = new ServiceInfo(this.svcId, this.tpId, this.tsId, this.orgNetId,
                this.name, this.shortName, this.numberMajor, this.serviceType,
                this.serviceIndex, this.serverGroupId, this.flags);
        copy.setNumberMinor(this.numberMinor);
        copy.setDpNumber(this.dpNumber);
        return copy;
    }

    /**
     * Reads in the same order writeToParcel writes; svcId is a long, and every other number is an
     * int.
     */
    protected ServiceInfo(Parcel in) {
        svcId = in.readLong();
        tpId = in.readInt();
        tsId = in.readInt();
        orgNetId = in.readInt();
        // A null name written to the Parcel stays null here, unlike the constructor.
        name = in.readString();
        shortName = in.readString();
        numberMajor = in.readInt();
        numberMinor = in.readInt();
        dpNumber = in.readInt();
        serviceType = in.readInt();
        serviceIndex = in.readInt();
        serverGroupId = in.readInt();
        flags = in.readInt();
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<ServiceInfo> CREATOR = new Creator<ServiceInfo>() {
        @Override
        public ServiceInfo createFromParcel(Parcel in) {
            return new ServiceInfo(in);
        }

        @Override
        public ServiceInfo[] newArray(int size) {
            return new ServiceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor; dpNumber and the flags are written
        // through this. to avoid confusion with the flags parameter.
        dest.writeLong(svcId);
        dest.writeInt(tpId);
        dest.writeInt(tsId);
        dest.writeInt(orgNetId);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeInt(numberMajor);
        dest.writeInt(numberMinor);
        dest.writeInt(this.dpNumber);
        dest.writeInt(serviceType);
        dest.writeInt(serviceIndex);
        dest.writeInt(serverGroupId);
        // Writes the field, not the Parcel flags argument that shares its name.
        dest.writeInt(this.flags);
    }

    /******************
     * Method
     ******************/
    public String getUniqueId() {
        // svcid_tsid_orgnetid_tpid
        return String.format(Locale.US, "%d_%d_%d_%d",
                svcId, tsId, orgNetId, tpId);
    }

    /*********
     * Getter & Setter
     ********/
    public long getSvcId() { return svcId; }

    public int getTpId() { return tpId; }

    public int getTsId() { return tsId; }

    public int getOrgNetId() { return orgNetId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getShortName() { return shortName; }

    public void setShortName(String shortName) { this.shortName = shortName; }

    /**
     * The major number is the main channel number; the constructor and setNumber use it, while the
     * display number is kept separately.
     */
    public int getNumber() {
        return numberMajor;
    }

    /**
     * Changes only the major number; call setDpNumberDefault afterwards if the display number
     * should follow.
     */
    public void setNumber(int number) {
        numberMajor = number;
    }

    public int getNumberMinor() { return numberMinor; }

    public void setNumberMinor(int number) { numberMinor = number; }

    public int getDpNumber() { return dpNumber; }

    public void setDpNumber(int number) { dpNumber = number; }

    /**
     * Resets the display number to the current major number, for example after setNumber(12) it
     * makes dpNumber 12.
     */
    public void setDpNumberDefault() { dpNumber = numberMajor; }

    public int getServiceType() { return serviceType; }

    public int getServiceIndex() { return serviceIndex; }

    public int getServerGroupId() { return serverGroupId; }

    public void setFlags(int flags) { this.flags = flags; }

    public int getFlags() { return flags; }

    /*******************
     * Flag 관련
     ******************/
    public boolean isFlag(int checkFlag) { return (this.flags & checkFlag) > 0;  }


    /**
     * Each flag test masks one bit and checks for a nonzero result; for a mask with several bits,
     * as with isFlag, any one set bit gives true.
     */
    public boolean isSkip() { return (this.flags & TVConstants.ServiceFlag.SKIP) > 0; }

    public boolean isCas() { return (this.flags & TVConstants.ServiceFlag.CAS) > 0; }

    public boolean isAc3() { return (this.flags & TVConstants.ServiceFlag.AC3) > 0; }

    public boolean isLock() { return (this.flags & TVConstants.ServiceFlag.LOCK) > 0; }

    /**
     * Sets the lock bit with OR and leaves the other flags as they are; removeLock clears only
     * that bit with AND NOT.
     */
    public void setLock() { this.flags |= TVConstants.ServiceFlag.LOCK; }

    public void removeLock() { this.flags &= ~TVConstants.ServiceFlag.LOCK; }

    public boolean isFavorite() { return (this.flags & TVConstants.ServiceFlag.FAV) > 0; }

    /**
     * Favorite bit is set and cleared the same way as the lock bit, without touching other flags.
     */
    public void setFavorite() { this.flags |= TVConstants.ServiceFlag.FAV; }

    public void removeFavorite() { this.flags &= ~TVConstants.ServiceFlag.FAV; }

    public boolean hasEpg() { return (this.flags & TVConstants.ServiceFlag.HAS_EPG) > 0; }

    public boolean isCatchup() { return (this.flags & TVConstants.ServiceFlag.CATCHUP ) > 0; }

    public boolean isAdult() { return (this.flags & TVConstants.ServiceFlag.ADULT ) > 0; }

    /**
     * The OTT answer comes from a flag bit, while isDvb looks at orgNetId, so the two can be set
     * independently.
     */
    public boolean isOtt() { return (this.flags & TVConstants.ServiceFlag.OTT_CH ) > 0; }

    public boolean isDvb() {
        // Builds the unique id and parses it back, so the result depends only on orgNetId: 65530
        // or 65531 give false, and any other value gives true.
        return isDvb(getUniqueId());
    }

    public boolean isAc3On() { return (this.flags & TVConstants.ServiceFlag.AC3_ON ) > 0; }
    public boolean isDdpOn() { return (this.flags & TVConstants.ServiceFlag.DDP_ON ) > 0; }

    /**
     * The DVB-C bit is separate from isDvb; a service can carry this flag whatever its network id.
     */
    public boolean isDvbC() { return (this.flags & TVConstants.ServiceFlag.DVB_C ) > 0; }

    public boolean isSubtitleOn() {
        return (this.flags & TVConstants.ServiceFlag.SUBTITLE_ON ) > 0;
    }

    public boolean isTtxOn() {
        return (this.flags & TVConstants.ServiceFlag.TTX_ON ) > 0;
    }
}
