/*
 * Holds one saved server entry that is one of three kinds (portal, playlist or DVB-T2), selected
 * by the type field, and carries it between Android components as a Parcelable. Several String
 * fields have a different meaning depending on the kind: the DVB-T2 accessors read and write the
 * same url, userId and password fields that a portal uses. Two spare text fields carry extra
 * settings: reserve4 is a pipe-separated pair that the login-required and prefix-MAC helpers parse
 * and rebuild, and reserve2 marks a portal installer. The Parcel constructor must read the fields
 * in exactly the order that writeToParcel writes them.
 */
package tv.solvinia.formulerlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MolServerInfo implements Parcelable {
    /*

    _id : 고유 id
    type : portal = 0 , playlist = 1, dvb_t2 = 2

    //포탈일 경우
    name : 포탈명
    url : 포탈 url
    userId : 유저 id
    password : 패스워드
    expiredTime : 만료일
    pincode : 핀코드
    epgMode : epg 모드
    epgOffset : epg 타임 오프셋
    groupChannelNumber : 채널 그룹 번호

    //playlist 일 경우
    name : 서버명
    playlistVodUrl : vod url
    playlistEpgUrl : epg url

    //dvb_t2 일 경우
    url : import url
    userId : 모드
    password : 네트워크 옵션

    //예약필드
    reserve2 : 설치자 여부 - 1
    reserve4 : 로그인요청유무|접두사mac

     */

    /*********
     *  변수
     ********/
    public static final int TYPE_PORTAL = 0;
    /**
     * Kind codes stored in type; the installer check in isInstaller compares type against
     * TYPE_PORTAL.
     */
    public static final int TYPE_PLAYLIST = 1;
    public static final int TYPE_DVB_T2 = 2;

    /**
     * Record id with a leading underscore; getId and setId are its only accessors, and it is the
     * first value written to the Parcel.
     */
    private int _id;
    /**
     * One of the TYPE_* codes. It is not checked against them, so any int is accepted and simply
     * fails the TYPE_PORTAL test in isInstaller.
     */
    private int type;
    private String name;
    /**
     * For a DVB-T2 entry this field stores the import URL, shared through getDvbT2ImportUrl and
     * setDvbT2ImportUrl.
     */
    private String url;
    /**
     * For a DVB-T2 entry this field stores the mode string; see getDvbT2Mode.
     */
    private String userId;
    /**
     * For a DVB-T2 entry this field stores the network option; see getDvbT2NetworkOption.
     */
    private String password;
    private String expiredTime;
    private String pincode;
    private String epgMode;
    /**
     * The EPG offset is the only numeric portal setting besides the id and type; it defaults to 0.
     */
    private int    epgOffset;
    private String groupChannelNumber;

    /**
     * These two URLs are used only by playlist entries and stay null otherwise unless they are
     * set.
     */
    private String playlistVodUrl;
    private String playlistEpgUrl;

    //reserve
    private int    portalIndex;
    private String reserve1;
    /**
     * A value of exactly "1" on a portal entry makes isInstaller return true.
     */
    private String reserve2;
    private String reserve3;
    /**
     * Format is "loginFlag|prefix", for example "1|ABC". Segment 0 is read by getLoginRequired and
     * rewritten by setLoginRequired; segment 1 is returned by getPrefixMac.
     */
    private String reserve4;
    private String reserve5;

    /*********
     * Constructor
     ********/
    public MolServerInfo() {
    }

    /*********
     * Getter & Setter
     ********/
    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getEpgMode() {
        return epgMode;
    }

    public void setEpgMode(String epgMode) {
        this.epgMode = epgMode;
    }

    public int getEpgOffset() {
        return epgOffset;
    }

    public void setEpgOffset(int epgOffset) {
        this.epgOffset = epgOffset;
    }

    public String getGroupChannelNumber() {
        return groupChannelNumber;
    }

    public void setGroupChannelNumber(String groupChannelNumber) {
        this.groupChannelNumber = groupChannelNumber;
    }

    public String getPlaylistVodUrl() {
        return playlistVodUrl;
    }

    public void setPlaylistVodUrl(String playlistVodUrl) {
        this.playlistVodUrl = playlistVodUrl;
    }

    public String getPlaylistEpgUrl() {
        return playlistEpgUrl;
    }

    public void setPlaylistEpgUrl(String playlistEpgUrl) {
        this.playlistEpgUrl = playlistEpgUrl;
    }

    public int getPortalIndex() {
        return portalIndex;
    }

    public void setPortalIndex(int portalIndex) {
        this.portalIndex = portalIndex;
    }

    public String getReserve1() {
        return reserve1;
    }

    public void setReserve1(String reserve1) {
        this.reserve1 = reserve1;
    }

    public String getReserve2() {
        return reserve2;
    }

    public void setReserve2(String reserve2) {
        this.reserve2 = reserve2;
    }

    public String getReserve3() {
        return reserve3;
    }

    public void setReserve3(String reserve3) {
        this.reserve3 = reserve3;
    }

    public String getReserve4() {
        return reserve4;
    }

    public void setReserve4(String reserve4) {
        this.reserve4 = reserve4;
    }

    public String getReserve5() {
        return reserve5;
    }

    public void setReserve5(String reserve5) {
        this.reserve5 = reserve5;
    }

    /************
     * 리저브 4용
     **********/
    public boolean getLoginRequired() {
        // A null or empty reserve4 means login is not required, so the result is false without
        // parsing.
        if (TextUtils.isEmpty(reserve4)) {
            return false;
        }

        boolean bRet = false;
        // The pipe is escaped because split takes a regex; an unescaped "|" would split between
        // every character.
        String strs[] = reserve4.split("\\|");
        // Only a first segment that parses to 1 gives true, for example "1|ABC" gives true and
        // "0|ABC" or "2" gives false. A non-numeric first segment such as "x|ABC" makes parseInt
        // throw NumberFormatException.
        if (strs != null && strs.length != 0 && Integer.parseInt(strs[0]) == 1) {
            bRet = true;
        }

        return bRet;
    }

    public void setLoginRequired(boolean value) {
        // The flag is stored as text "1" or "0" so it can sit in front of the pipe in reserve4.
        String strOn = value ? "1" : "0";
        if (TextUtils.isEmpty(reserve4)) {
            // With no existing value, the result is just the flag, for example
            // setLoginRequired(true) gives "1" and no prefix segment.
            reserve4 = strOn;
        } else {
            String strs[] = reserve4.split("\\|");
            if (strs != null && strs.length != 0) {
                StringBuffer sb = new StringBuffer();
                // Rebuilds the string by replacing only segment 0 and keeping the rest, so "1|ABC"
                // with false becomes "0|ABC". Trailing empty segments are dropped by split, so
                // "1|" becomes "0".
                for (int i = 0; i < strs.length; i++) {
                    if (i == 0) {
                        sb.append(strOn);
                    } else {
                        sb.append("|" + strs[i]);
                    }
                }
                reserve4 = sb.toString();
            } else {
                reserve4 = strOn;
            }
        }
    }

    /**
     * The prefix is the text after the first pipe, for example "1|ABC" gives "ABC". Any later
     * segments are ignored.
     */
    public String getPrefixMac() {
        if (TextUtils.isEmpty(reserve4)) {
            return "";
        }

        String strRet = "";
        String strs[] = reserve4.split("\\|");
        // A value with no pipe, such as "1", has one segment, so the result is the empty string
        // rather than null.
        if (strs != null && strs.length >= 2) {
            strRet = strs[1];
        }

        return strRet;
    }

    /************
     * 리저브 2용
     **********/
    public boolean isInstaller() {
        if (TextUtils.isEmpty(reserve2)) {
            return false;
        }

        // Both conditions are required: a playlist or DVB-T2 entry with reserve2 "1" still returns
        // false.
        if (type == TYPE_PORTAL && reserve2.equals("1")) {
            return true;
        }

        return false;
    }

    /************
     * dvb-t2 용
     ***********/
    public String getDvbT2ImportUrl() {
        // Alias of getUrl; a DVB-T2 entry keeps its import URL in the shared url field, so setting
        // one changes the other.
        return url;
    }

    public void setDvbT2ImportUrl(String importUrl) {
        this.url = importUrl;
    }

    /**
     * Alias of getUserId; the DVB-T2 mode shares storage with the portal user id.
     */
    public String getDvbT2Mode() {
        return userId;
    }

    public void setDvbT2Mode(String mode) {
        this.userId = mode;
    }

    /**
     * Alias of getPassword; the DVB-T2 network option shares storage with the portal password.
     */
    public String getDvbT2NetworkOption() {
        return password;
    }

    public void setDvbT2NetworkOption(String option) {
        this.password = option;
    }

    /********************
     * Parcelable methods
     *******************/
    protected MolServerInfo(Parcel in) {
        // The read sequence must mirror writeToParcel field for field; adding, removing or
        // reordering a field on only one side shifts every later value.
        _id = in.readInt();
        type = in.readInt();
        name = in.readString();
        url = in.readString();
        userId = in.readString();
        password = in.readString();
        expiredTime = in.readString();
        pincode = in.readString();
        epgMode = in.readString();
        epgOffset = in.readInt();
        groupChannelNumber = in.readString();
        playlistVodUrl = in.readString();
        playlistEpgUrl = in.readString();
        portalIndex = in.readInt();
        reserve1 = in.readString();
        reserve2 = in.readString();
        reserve3 = in.readString();
        reserve4 = in.readString();
        reserve5 = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel, for example when an entry is
     * passed in an Intent extra.
     */
    public static final Creator<MolServerInfo> CREATOR = new Creator<MolServerInfo>() {
        @Override
        public MolServerInfo createFromParcel(Parcel in) {
            return new MolServerInfo(in);
        }

        @Override
        public MolServerInfo[] newArray(int size) {
            return new MolServerInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads: ints and strings interleaved,
        // ending with reserve5.
        dest.writeInt(_id);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(userId);
        dest.writeString(password);
        dest.writeString(expiredTime);
        dest.writeString(pincode);
        dest.writeString(epgMode);
        dest.writeInt(epgOffset);
        dest.writeString(groupChannelNumber);
        dest.writeString(playlistVodUrl);
        dest.writeString(playlistEpgUrl);
        dest.writeInt(portalIndex);
        dest.writeString(reserve1);
        dest.writeString(reserve2);
        dest.writeString(reserve3);
        dest.writeString(reserve4);
        dest.writeString(reserve5);
    }
}
