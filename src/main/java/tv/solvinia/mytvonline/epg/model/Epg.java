/*
 * Holds one programme guide entry and turns its stored times into the times shown to the user.
 * Times are stored raw in milliseconds. Unless the entry is marked DVB, getStartTimeMs and
 * getEndTimeMs pass them through EpgOffsetCalculator with the connection's UTC setting. The
 * comparison, playing-state and event-id methods all build on those adjusted values. Entries come
 * either from explicit fields or from a JsonEpg, whose second-based timestamps are scaled to
 * milliseconds and whose id is built from the channel and the times.
 */
package tv.solvinia.mytvonline.epg.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.EpgOffsetCalculator;

public class Epg implements Serializable {

    /**
     * Results of getRedundancyTime: START and END are bit flags, so OVER combines both; NONE is -1
     * and INNER is 0, so test NONE by equality, not by masking.
     */
    public static final int REDUNDANCY_NONE = -1;
    public static final int REDUNDANCY_INNER = 0;
    public static final int REDUNDANCY_START = 1 << 0;
    public static final int REDUNDANCY_END = 1 << 1;
    public static final int REDUNDANCY_OVER = REDUNDANCY_START | REDUNDANCY_END;
    public static final int REDUNDANCY_EQUAL = 1 << 2;
    private String epgId;
    private long svcChannelId;
    private int tpId;
    private int tsId;
    private int orgNetId;
    private String epgChannelId;
    private String name;
    private long startTimeMs;
    private long endTimeMs;

    private String description;
    private boolean isCatchup;
    private String startDate;
    private String epgJsonId;
    /**
     * Both alarm fields are -1 from either constructor until set.
     */
    private byte alarmId;
    private byte alarmType;
    /**
     * Cache for getEventId; null until the first call.
     */
    private Integer hashCode;
    /**
     * When true the getters return raw times; when false, the default, they return offset-adjusted
     * times.
     */
    private boolean isDvb = false;

    /**
     * Leaves description, start date and epgJsonId null, the catch-up flag off, and both alarm
     * fields at -1.
     */
    public Epg(String epgid, long svcChannelId, String epgChannelId, String name, long startTimeMs, long endTimeMs)
    {
        this.epgId = epgid;
        this.svcChannelId = svcChannelId;
        this.epgChannelId  = epgChannelId;
        this.name = name;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.description = null;
        this.isCatchup = false;
        this.startDate = null;

        this.alarmId = -1;
        this.alarmType = -1;
    }

    /**
     * Timestamps arrive in seconds and are scaled by 1000 before the id is built, so both times
     * must be set first. Example: channel 12, start 1000 s and stop 4600 s give 1000000 and
     * 4600000 ms and the id "12_1000000_4600000".
     */
    public Epg(long svcChannelId, JsonEpg jsonEpg) {
        this.svcChannelId = svcChannelId;
        this.epgChannelId  = jsonEpg.getCh_id();
        this.name = jsonEpg.getName();
        this.description = jsonEpg.getDescr();

        this.endTimeMs = jsonEpg.getStop_timestamp() * 1000L;
        this.startTimeMs = jsonEpg.getStart_timestamp() * 1000L;

        // Only mark_archive 1 counts as catch-up; any other value leaves it off.
        this.isCatchup = jsonEpg.getMark_archive() == 1 ? true : false;

        this.startDate = jsonEpg.getTime();

        this.epgId = String.format(Locale.US, "%d_%d_%d", svcChannelId, startTimeMs, endTimeMs);

        this.alarmId = -1;
        this.alarmType = -1;

        this.epgJsonId = jsonEpg.getId();
    }

    /**
     * Prints the raw stored times, not the offset-adjusted ones, each as millis, as UTC text and
     * as device-zone text.
     */
    @Override
    public String toString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat simpleDateFormatUTC = (SimpleDateFormat) simpleDateFormat.clone();
        simpleDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        return  "[EPG" +
                " - epgId : " + epgId +
                ", svcChannelId : " + svcChannelId +
                ", epgChannelId : " + epgChannelId +
                ", tpId : " + tpId +
                ", tsId : " + tsId +
                ", ortNetId : " + orgNetId +
                ", name : " + name +
                ", startTimeMs millis/utc/system : " + startTimeMs +
                "/" + simpleDateFormatUTC.format(startTimeMs) +
                "/" + simpleDateFormat.format(startTimeMs) +
                ", endTimeMs millis/utc/system : " + endTimeMs +
                "/" + simpleDateFormatUTC.format(endTimeMs) +
                "/" + simpleDateFormat.format(endTimeMs) +
                ", isCatchup : " + isCatchup +
                ", startDate : " + startDate +
                ", epgJsonId : " + epgJsonId +
                "]";
    }

    public String getEpgId() { return epgId; }

    public long getChannelId() { return svcChannelId; }

    public int getTpId() { return tpId; }

    public void setTpId(int tpId) { this.tpId = tpId; }

    public int getTsId() { return tsId; }

    public void setTsId(int tsId) { this.tsId = tsId; }

    public int getOrgNetId() { return orgNetId; }

    public void setOrgNetId(int orgNetId) { this.orgNetId = orgNetId; }

    public String getEpgChannelId() { return epgChannelId; }

    public String getName() { return name; }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() { return description; }

    public boolean isCatchup() {
        return isCatchup;
    }

    public void setCatchup(boolean isCatchup) {
        this.isCatchup = isCatchup;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEpgJsonId() { return epgJsonId; }
    public void setEpgJsonId(String epgJsonId) { this.epgJsonId = epgJsonId; }

    public void setAlarmId(byte alarmId) {
        this.alarmId = alarmId;
    }

    public byte getAlarmId() {
        return alarmId;
    }

    public void setAlarmType(byte alarmType) {
        this.alarmType = alarmType;
    }

    public byte getAlarmType() {
        return alarmType;
    }

    /**
     * Both durations use the raw times, so the offset does not affect them; getDurationMin
     * truncates, so 5400000 ms gives 90 and 90000 ms gives 1.
     */
    public long getDuration() { return endTimeMs - startTimeMs; }
    public long getDurationMin() {
        return (endTimeMs - startTimeMs) / 60 / 1000;
    }

    /**
     * Non-DVB entries are converted on every call, so the result follows the current UTC setting
     * of ConnectionsManager.
     */
    public long getStartTimeMs() {
        if (isDvb()) {
            return startTimeMs;
        } else {
            return EpgOffsetCalculator.convertEpgTimeToSystemTime(startTimeMs,
                    ConnectionsManager.getInstance().useUtc());
        }
    }

    /**
     * Passing false returns the raw stored time, even for non-DVB entries.
     */
    public long getStartTimeMs(boolean isApplyEpgOpt) {
        if (isApplyEpgOpt) {
            return getStartTimeMs();
        } else {
            return startTimeMs;
        }
    }

    public long getEndTimeMs() {
        if (isDvb()) {
            return endTimeMs;
        } else {
            return EpgOffsetCalculator.convertEpgTimeToSystemTime(endTimeMs,
                    ConnectionsManager.getInstance().useUtc());
        }
    }

    public long getEndTimeMs(boolean isApplyEpgOpt) {
        if (isApplyEpgOpt) {
            return getEndTimeMs();
        } else {
            return endTimeMs;
        }
    }

    /**
     * Cached on the first call, so a later setDvb call or a change of the UTC setting does not
     * alter the returned id.
     */
    public Integer getEventId() {
        if (hashCode == null) {
            hashCode = getEventId(svcChannelId, getStartTimeMs(), getDurationMin());
        }
        return hashCode;
    }

    /**
     * Hashes "channel_startSeconds_durationMin"; for example, channel 12, start 1000000 ms and 60
     * minutes hash "12_1000_60". Different strings can still share a hash.
     */
    public  static int getEventId(long channelId, long startTimeMs, long durationMin) {
        String specifier = channelId + "_" + startTimeMs / 1000 + "_" + durationMin;
        return specifier.hashCode();
    }

    /**
     * The start is exclusive and the end inclusive: at exactly the start time the entry is not yet
     * playing, and at the end time it still is.
     */
    public boolean isPlaying(long currentTimeMs) {
        return (getStartTimeMs() < currentTimeMs) && (currentTimeMs <= getEndTimeMs());
    }

    /**
     * Only digit-only ids are parsed. Ids built by the JsonEpg constructor contain underscores and
     * so give -1, and a digit string beyond int range makes parseInt throw.
     */
    public int getEvtId() {
        int evtId = -1;
        if (TextUtils.isDigitsOnly(epgId)) {
            evtId = Integer.parseInt(epgId);
        }
        return evtId;
    }

    public boolean isEqualTime(Epg epg) {
        return getStartTimeMs() == epg.getStartTimeMs() && getEndTimeMs() == epg.getEndTimeMs();
    }

    /**
     * Flags describe the other entry relative to this one. With this entry at 10–20: other 10–20
     * gives EQUAL; 20–30 gives NONE, since touching ends do not overlap; 12–18 gives INNER (0);
     * 5–15 gives START; 15–25 gives END; 5–25 gives OVER.
     */
    public int getRedundancyTime(Epg epg) {
        if (getStartTimeMs() == epg.getStartTimeMs() && getEndTimeMs() == epg.getEndTimeMs()) {
            return REDUNDANCY_EQUAL;
        }

        if (getStartTimeMs() >= epg.getEndTimeMs() || getEndTimeMs() <= epg.getStartTimeMs()) {
            return REDUNDANCY_NONE;
        }

        return REDUNDANCY_INNER
                | (epg.getStartTimeMs() < getStartTimeMs() ? REDUNDANCY_START : 0)
                | (epg.getEndTimeMs() > getEndTimeMs() ? REDUNDANCY_END : 0);
    }

    /**
     * Compares adjusted times, so callers must pass values already converted with the same offset.
     */
    public boolean equalTime(long start, long end) {
        return getStartTimeMs() == start && end == getEndTimeMs();
    }

    /**
     * tsId, orgNetId and tpId stay 0 unless set, since neither constructor fills them.
     */
    public String getServiceInfoUniqueId() {
        return String.format(Locale.US, "%d_%d_%d_%d", svcChannelId, tsId, orgNetId, tpId);
    }

    public void setDvb(boolean dvb) {
        isDvb = dvb;
    }

    public boolean isDvb() {
        return isDvb;
    }
}
