/*
 * Holds a flat set of attributes describing one service, numeric tuning and stream values, boolean
 * states and names, and moves them between Android components through Parcelable. Apart from
 * getters and setters, the only logic is serialization. The Parcel constructor reads every field
 * in the same fixed sequence that writeToParcel writes them, with each boolean stored as one byte
 * (1 for true, 0 for false). The no-argument constructor leaves all numbers at 0, booleans false
 * and strings null until the setters fill them in.
 */
package tv.solvinia.formulerlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Instances are filled field by field through setters; no value is validated, so any int or string
 * is accepted as given.
 */
public class ServiceDetailInfo implements Parcelable {

    /*********
     *  변수
     ********/
    private int tuner;
    /**
     * Like every int field here, this one is written with writeInt and read back with readInt at
     * the same position in the Parcel sequence.
     */
    private int serviceType;
    private int serviceIndex;
    /**
     * Unlike the other ids, this one is a long, so it goes through writeLong and readLong;
     * switching one side to an int would shift every later field.
     */
    private long serviceId;
    private int number;
    private int pcrPid;
    private int audioPid;
    private int videoPid;
    private int tpIndex;
    /**
     * The is-prefixed boolean fields are reached through accessors that drop the prefix in the
     * setter, for example setSkip writes isSkip.
     */
    private boolean isSkip;
    private boolean isCas;
    private boolean isLock;
    private boolean isHd;
    private boolean isAc3;
    /**
     * The two stream-type ints follow the five is-prefixed booleans in the Parcel layout.
     */
    private int videoStreamType;
    private int audioStreamType;
    /**
     * String fields may be null; Parcel writeString and readString carry null through unchanged.
     */
    private String casName;
    private String svcFullName;
    private String svcShortName;
    /**
     * The four on/off flags are a separate group from the is-prefixed flags above and are
     * parcelled as bytes right after the names.
     */
    private boolean ac3On;
    private boolean ddpOn;
    private boolean subtOn;
    private boolean ttxOn;
    /**
     * These integers are parcelled back to back after the on/off bytes, ending with satIndex
     * before the two name strings.
     */
    private int tpFreq;
    private int symbolRate;
    private int polar;
    private int chNum;
    private int originalNetworkId;
    private int tsId;
    private int satIndex;
    private String networkName;
    private String satName;
    /**
     * Last field in the Parcel layout, written after satName and read last.
     */
    private int chIdx;

    /*********
     * Constructor
     ********/
    public ServiceDetailInfo() {
    }

    /*********
     * Getter & Setter
     ********/
    public int getTuner() { return tuner; }

    public void setTuner(int tuner) { this.tuner = tuner; }

    public int getServiceType() { return serviceType; }

    public void setServiceType(int serviceType) { this.serviceType = serviceType; }

    public int getServiceIndex() { return serviceIndex; }

    public void setServiceIndex(int serviceIndex) { this.serviceIndex = serviceIndex; }

    public long getServiceId() { return serviceId; }

    public void setServiceId(long serviceId) { this.serviceId = serviceId; }

    public int getNumber() { return number; }

    public void setNumber(int number) { this.number = number; }

    public int getPcrPid() { return pcrPid; }

    public void setPcrPid(int pcrPid) { this.pcrPid = pcrPid; }

    public int getAudioPid() { return audioPid; }

    public void setAudioPid(int audioPid) { this.audioPid = audioPid; }

    public int getVideoPid() { return videoPid; }

    public void setVideoPid(int videoPid) { this.videoPid = videoPid; }

    public int getTpIndex() {
        return tpIndex;
    }

    public void setTpIndex(int tpIndex) {
        this.tpIndex = tpIndex;
    }

    public boolean isSkip() { return isSkip; }

    public void setSkip(boolean skip) { isSkip = skip; }

    public boolean isCas() { return isCas; }

    public void setCas(boolean cas) { isCas = cas; }

    public boolean isLock() { return isLock; }

    public void setLock(boolean lock) { isLock = lock; }

    public boolean isHd() { return isHd; }

    public void setHd(boolean hd) { isHd = hd; }

    public boolean isAc3() { return isAc3; }

    public void setAc3(boolean ac3) { isAc3 = ac3; }

    public int getVideoStreamType() { return videoStreamType; }

    public void setVideoStreamType(int videoStreamType) { this.videoStreamType = videoStreamType; }

    public int getAudioStreamType() { return audioStreamType; }

    public void setAudioStreamType(int audioStreamType) { this.audioStreamType = audioStreamType; }

    public String getCasName() { return casName; }

    public void setCasName(String casName) { this.casName = casName; }

    public String getSvcFullName() { return svcFullName; }

    public void setSvcFullName(String svcFullName) { this.svcFullName = svcFullName; }

    public String getSvcShortName() { return svcShortName;
    }

    public void setSvcShortName(String svcShortName) { this.svcShortName = svcShortName; }

    public boolean isAc3On() { return ac3On; }

    public void setAc3On(boolean ac3On) { this.ac3On = ac3On; }

    public boolean isDdpOn() { return ddpOn; }

    public void setDdpOn(boolean ddpOn) { this.ddpOn = ddpOn; }

    public boolean isSubtOn() { return subtOn; }

    public void setSubtOn(boolean subtOn) { this.subtOn = subtOn; }

    public boolean isTtxOn() { return ttxOn; }

    public void setTtxOn(boolean ttxOn) { this.ttxOn = ttxOn; }

    public int getTpFreq() { return tpFreq; }

    public void setTpFreq(int tpFreq) { this.tpFreq = tpFreq; }

    public int getSymbolRate() { return symbolRate; }

    public void setSymbolRate(int symbolRate) { this.symbolRate = symbolRate; }

    public int getPolar() { return polar; }

    public void setPolar(int polar) { this.polar = polar; }

    public int getChNum() { return chNum; }

    public void setChNum(int chNum) { this.chNum = chNum; }

    public int getOriginalNetworkId() {
        return originalNetworkId;
    }

    public void setOriginalNetworkId(int originalNetworkId) { this.originalNetworkId = originalNetworkId; }

    public int getTsId() { return tsId; }

    public void setTsId(int tsId) { this.tsId = tsId; }

    public int getSatIndex() { return satIndex; }

    public void setSatIndex(int satIndex) { this.satIndex = satIndex; }

    public String getNetworkName() { return networkName; }

    public void setNetworkName(String networkName) { this.networkName = networkName; }

    public String getSatName() { return satName; }

    public void setSatName(String satName) { this.satName = satName; }

    public int getChIdx() { return chIdx; }

    public void setChIdx(int chIdx) { this.chIdx = chIdx; }

    /********************
     * Parcelable methods
     *******************/
    protected ServiceDetailInfo(Parcel in) {
        // The reads must match writeToParcel one to one in both order and width; a mismatch, such
        // as readInt where writeLong was used, misaligns every later field.
        tuner = in.readInt();
        serviceType = in.readInt();
        serviceIndex = in.readInt();
        // Read as a long to match the writeLong in writeToParcel.
        serviceId = in.readLong();
        number = in.readInt();
        pcrPid = in.readInt();
        audioPid = in.readInt();
        videoPid = in.readInt();
        tpIndex = in.readInt();
        // Each boolean comes back from a single byte; any nonzero byte is treated as true, and the
        // writer only produces 0 or 1.
        isSkip = in.readByte() != 0;
        isCas = in.readByte() != 0;
        isLock = in.readByte() != 0;
        isHd = in.readByte() != 0;
        isAc3 = in.readByte() != 0;
        videoStreamType = in.readInt();
        audioStreamType = in.readInt();
        // The three names sit between the stream-type ints and the on/off flag bytes.
        casName = in.readString();
        svcFullName = in.readString();
        svcShortName = in.readString();
        // Second boolean block: ac3On, ddpOn, subtOn and ttxOn in that order.
        ac3On = in.readByte() != 0;
        ddpOn = in.readByte() != 0;
        subtOn = in.readByte() != 0;
        ttxOn = in.readByte() != 0;
        // Seven ints follow, from tpFreq through satIndex, before the two trailing strings.
        tpFreq = in.readInt();
        symbolRate = in.readInt();
        polar = in.readInt();
        chNum = in.readInt();
        originalNetworkId = in.readInt();
        tsId = in.readInt();
        satIndex = in.readInt();
        networkName = in.readString();
        satName = in.readString();
        // chIdx is the final value; nothing may be read after it, or later Parcel contents would
        // be consumed.
        chIdx = in.readInt();
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel, such as a value received in a
     * Bundle or an Intent extra.
     */
    public static final Creator<ServiceDetailInfo> CREATOR = new Creator<ServiceDetailInfo>() {
        @Override
        public ServiceDetailInfo createFromParcel(Parcel in) {
            return new ServiceDetailInfo(in);
        }
        @Override
        public ServiceDetailInfo[] newArray(int size) {
            // Allocates an empty array of the requested length for Parcel array reads; its slots
            // start as null.
            return new ServiceDetailInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the object contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write sequence defines the wire layout the Parcel constructor depends on; change
        // both methods together.
        dest.writeInt(tuner);
        dest.writeInt(serviceType);
        dest.writeInt(serviceIndex);
        dest.writeLong(serviceId);
        dest.writeInt(number);
        dest.writeInt(pcrPid);
        dest.writeInt(audioPid);
        dest.writeInt(videoPid);
        dest.writeInt(tpIndex);
        // Each boolean is encoded as (byte) 1 or 0, which the reader decodes with != 0.
        dest.writeByte((byte) (isSkip ? 1 : 0));
        dest.writeByte((byte) (isCas ? 1 : 0));
        dest.writeByte((byte) (isLock ? 1 : 0));
        dest.writeByte((byte) (isHd ? 1 : 0));
        dest.writeByte((byte) (isAc3 ? 1 : 0));
        dest.writeInt(videoStreamType);
        dest.writeInt(audioStreamType);
        dest.writeString(casName);
        dest.writeString(svcFullName);
        dest.writeString(svcShortName);
        // The on/off flags are written after the names, matching the reader.
        dest.writeByte((byte) (ac3On ? 1 : 0));
        dest.writeByte((byte) (ddpOn ? 1 : 0));
        dest.writeByte((byte) (subtOn ? 1 : 0));
        dest.writeByte((byte) (ttxOn ? 1 : 0));
        dest.writeInt(tpFreq);
        dest.writeInt(symbolRate);
        dest.writeInt(polar);
        dest.writeInt(chNum);
        dest.writeInt(originalNetworkId);
        dest.writeInt(tsId);
        dest.writeInt(satIndex);
        dest.writeString(networkName);
        dest.writeString(satName);
        // chIdx closes the layout as the last int.
        dest.writeInt(chIdx);
    }
}
