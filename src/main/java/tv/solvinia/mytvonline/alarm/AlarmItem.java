/*
 * Holds one scheduled alarm as three parts: its timing and repeat settings, the channel it targets
 * and the server record it belongs to. The item can be passed between Android components as a
 * Parcelable. writeToParcel writes every field in a fixed order, and the Parcel constructor reads
 * them back in that same order, so the two must change together. Repeat days are kept as a bitmask
 * with Monday in bit 0 and Sunday in bit 6. The static helpers convert that mask to and from
 * java.util.Calendar day numbers, using the device's default time zone.
 */
package tv.solvinia.mytvonline.alarm;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tv.solvinia.formulerlib.config.TAlarmType;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.TimeUtils;

public class AlarmItem implements Parcelable {
    private AlarmData mAlarmData;
    private ChannelData mChannelData;
    private ServerData mServerData;

    // 0: MON, 1: TUE, 2: WED, 3: THU, 4: FRI, 5: SAT, 6: SUN
    static int[] ALARM_DAY_VALUES = {
            (1 << 0), (1 << 1), (1 << 2), (1 << 3), (1 << 4), (1 << 5), (1 << 6)
    };

    public AlarmItem(AlarmData alarmData, ChannelData channelData, ServerData serverData) {
        mAlarmData = alarmData;
        mChannelData = channelData;
        mServerData = serverData;
    }

    /**
     * Each part is rebuilt through its own copy constructor, so setters called on the copy, such
     * as setFrequency, setStartTimeMs or setGroupId, do not change the source item.
     */
    public AlarmItem(AlarmItem item) {
        mAlarmData = new AlarmData(item.mAlarmData);
        mChannelData = new ChannelData(item.mChannelData);
        mServerData = new ServerData(item.mServerData);
    }

    /**
     * Reads ten alarm values, nine channel values and two server values, matching writeToParcel
     * exactly. Java evaluates constructor arguments left to right, so the argument order here is
     * the read order.
     */
    protected AlarmItem(Parcel in) {
        mAlarmData = new AlarmData(
                in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                in.readLong(), in.readLong(), in.readInt(), in.readInt(), in.readString()
        );
        mChannelData = new ChannelData(
                in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readString(),
                in.readInt(), in.readInt(), in.readInt(), in.readInt()
        );
        mServerData = new ServerData(
                in.readInt(), in.readInt()
        );
    }

    /**
     * Android needs this static CREATOR to rebuild AlarmItem instances and arrays from a Parcel.
     */
    public static final Creator<AlarmItem> CREATOR = new Creator<AlarmItem>() {
        @Override
        public AlarmItem createFromParcel(Parcel in) {
            return new AlarmItem(in);
        }

        @Override
        public AlarmItem[] newArray(int size) {
            return new AlarmItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of the three blocks and of the fields inside them must match the Parcel
        // constructor. A field added here without a matching read there would shift every later
        // value.
        dest.writeInt(mAlarmData.number);
        dest.writeInt(mAlarmData.type);
        dest.writeInt(mAlarmData.frequency);
        dest.writeInt(mAlarmData.daysOfWeek);
        dest.writeInt(mAlarmData.daysOfWeekSkipped);
        dest.writeLong(mAlarmData.startTimeMs);
        dest.writeLong(mAlarmData.endTimeMs);
        dest.writeInt(mAlarmData.confirmMsg);
        dest.writeInt(mAlarmData.eventId);
        dest.writeString(mAlarmData.eventName);

        dest.writeLong(mChannelData.id);
        dest.writeInt(mChannelData.index);
        dest.writeInt(mChannelData.type);
        dest.writeInt(mChannelData.lcn);
        dest.writeString(mChannelData.name);
        dest.writeInt(mChannelData.groupId);
        dest.writeInt(mChannelData.tsId);
        dest.writeInt(mChannelData.netId);
        dest.writeInt(mChannelData.tpId);

        dest.writeInt(mServerData.dbId);
        dest.writeInt(mServerData.type);
    }


    public AlarmData getAlarm() {
        return mAlarmData;
    }

    public ChannelData getChannel() {
        return mChannelData;
    }

    public ServerData getServer() {
        return mServerData;
    }

    /**
     * The answer comes only from the server part's type, not from any channel field.
     */
    public boolean isDvbChannel() {
        return mServerData.isDvb();
    }

    /**
     * Takes a Calendar.DAY_OF_WEEK value, where SUNDAY is 1 and SATURDAY is 7, and returns that
     * day's single bit. For example, MONDAY (2) gives index 0 and bit 1, while SUNDAY (1) gives
     * index 6 and bit 64.
     */
    static int parseCalendarDayToAlarmDay(int day) {
        if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
            throw new IllegalArgumentException("parseCalendarDayToAlarmDay invalid Calendar day: " + day);
        }
        int alarmDayIndex;
        // After the range check this branch is reached only for SUNDAY, which Calendar numbers
        // first but the alarm mask places last.
        if (day <= Calendar.SUNDAY) {
            alarmDayIndex = 6;
        } else {
            alarmDayIndex = day - 2;
        }
        Clog.r("AlarmItem", "parseCalendarDayToAlarmDay - calendarDay: " + day + ", alarmDayIndex: " + alarmDayIndex);
        return ALARM_DAY_VALUES[alarmDayIndex];
    }

    /**
     * Expects a single bit from ALARM_DAY_VALUES and finds its index by linear search. For
     * example, 4 (Wednesday) gives index 2 and calendar day 4, WEDNESDAY, while 64 gives index 6,
     * then 8, which wraps to SUNDAY.
     */
    static int parseAlarmDayToCalendarDay(int day) {
        if (day < ALARM_DAY_VALUES[0] || day > ALARM_DAY_VALUES[ALARM_DAY_VALUES.length - 1]) {
            throw new IllegalArgumentException("parseAlarmDayToCalendarDay invalid alarm day: " + day);
        }
        int index = 0;
        while (index < ALARM_DAY_VALUES.length) {
            if (day == ALARM_DAY_VALUES[index]) {
                break;
            }
            index++;
        }

        int calendarDay = index + 2;
        if (calendarDay > Calendar.SATURDAY) {
            calendarDay = Calendar.SUNDAY;
        }
        return calendarDay;
    }

    /**
     * The day is taken in the default time zone, so the same instant can give a different bit on
     * devices set to different zones.
     */
    public static int getAlarmDay(long msTime) {
        return parseCalendarDayToAlarmDay(getCalendarDay(msTime));
    }

    private static int getCalendarDay(long msTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(msTime);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Formats in the default time zone with Locale.US digits. A new formatter is built on each
     * call because SimpleDateFormat instances are not thread-safe.
     */
    public static String msToString(long millis) {
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return simpleDateFormat.format(millis);
    }

    @Override
    public String toString() {
        return "AlarmItem[" + mAlarmData + ", " + mChannelData + ", " + mServerData +"]";
    }



    public static class AlarmData {
        private int number;
        private int type;
        private int frequency;
        private int daysOfWeek;
        private int daysOfWeekSkipped;
        private long startTimeMs;
        private long endTimeMs;
        private int confirmMsg;
        private int eventId;
        private String eventName;

        AlarmData(int number, int type, int frequency, int daysOfWeek, int daysOfWeekSkipped,
                  long startTimeMs, long endTimeMs,
                  int confirmMsg, int eventId, String eventName) {

            this.number = number;
            this.type = type;
            this.frequency = frequency;
            this.daysOfWeek = daysOfWeek;
            this.daysOfWeekSkipped = daysOfWeekSkipped;
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.confirmMsg = confirmMsg;
            this.eventId = eventId;
            this.eventName = eventName;
        }

        AlarmData(AlarmData data) {
            this.number = data.number;
            this.type = data.type;
            this.frequency = data.frequency;
            this.daysOfWeek = data.daysOfWeek;
            this.daysOfWeekSkipped = data.daysOfWeekSkipped;
            this.startTimeMs = data.startTimeMs;
            this.endTimeMs = data.endTimeMs;
            this.confirmMsg = data.confirmMsg;
            this.eventId = data.eventId;
            this.eventName = data.eventName;
        }

        public int getNumber() {
            return number;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Weekly (3) keeps an existing positive mask and only fills an empty one from the start
         * day. Once (1) always replaces the mask with the start day's bit. Any other value leaves
         * the mask as it is. The bit is taken from startTimeMs at the time of the call, so moving
         * the start later does not update it.
         */
        public void setFrequency(int frequency) {
            this.frequency = frequency;

            // 3: weekly, 1: once
            if (frequency == 3) {
                if (daysOfWeek <= 0) {
                    daysOfWeek = getAlarmDay(startTimeMs);
                }
            } else if (frequency == 1) {
                this.daysOfWeek = getAlarmDay(startTimeMs);
            }
        }

        public int getFrequency() {
            return frequency;
        }

        /**
         * Takes Calendar day numbers from 1 to 7. A null or empty list selects only the start day.
         * For example, [2, 4] gives 1 | 4 = 5, and duplicate entries OR in the same bit with no
         * further effect.
         */
        public void setDaysOfWeek(ArrayList<Integer> daysOfWeekList) {
            if (daysOfWeekList == null || daysOfWeekList.isEmpty()) {
                // set the startTime day only
                daysOfWeek = getAlarmDay(startTimeMs);
            } else {
                // set the days of the week
                daysOfWeek = 0;
                for (int i = 0; i < daysOfWeekList.size(); i++) {
                    // This check runs per entry, after daysOfWeek has already been set to 0, so an
                    // exception can leave only the earlier entries' bits set. The message includes
                    // the whole list.
                    if (daysOfWeekList.get(i) < 1 || daysOfWeekList.get(i) > 7) {
                        throw new IllegalArgumentException("setDaysOfWeek - invalid days: " + daysOfWeekList);
                    }
                    daysOfWeek |= parseCalendarDayToAlarmDay(daysOfWeekList.get(i));
                }
            }

            Clog.r("AlarmItem", "setDaysOfWeek - daysOfWeek: " + daysOfWeek + ", calendarDays: " + daysOfWeekList);
        }

        int getDaysOfWeek() {
            return daysOfWeek;
        }

        public int getDaysOfWeekSkipped() {
            return daysOfWeekSkipped;
        }

        /**
         * Moves the end by the same amount as the start, so the duration is kept. For example, a
         * 10:00 to 11:00 alarm moved to start at 12:00 ends at 13:00. The end must be computed
         * before startTimeMs is overwritten.
         */
        public void setStartTimeMs(long startTimeMillis) {
            endTimeMs = startTimeMillis + (endTimeMs - startTimeMs);
            startTimeMs = startTimeMillis;
        }

        public long getStartTimeMs() {
            return startTimeMs;
        }

        /**
         * Delegates to TimeUtils.millisecondToMjd; getEndTimeMsToMjd does the same for the end
         * time.
         */
        int getStartTimeMsToMjd() {
            return TimeUtils.millisecondToMjd(startTimeMs);
        }

        /**
         * The remainder after whole days of epoch milliseconds, so it counts from UTC midnight,
         * not local midnight. For example, 90,000,000 gives 3,600,000, which is one hour.
         */
        public long getStartTimeOnly() {
            return this.startTimeMs % 86400000L;
        }

        /**
         * Truncates down to a whole UTC day. For example, 90,000,000 gives 86,400,000. Added to
         * getStartTimeOnly, it gives back startTimeMs for non-negative times.
         */
        public long getStartDateOnly() {
            return 86400000L * (this.startTimeMs / 86400000L);
        }

        public long getEndTimeMs() {
            return endTimeMs;
        }

        int getEndTimeMsToMjd() {
            return TimeUtils.millisecondToMjd(endTimeMs);
        }

        /**
         * Keeps startTimeMs and moves only the end.
         */
        public void setDurationMs(long durationMillis) {
            endTimeMs = startTimeMs + durationMillis;
        }

        public long getDurationMs() {
            return endTimeMs - startTimeMs;
        }

        /**
         * Integer division drops partial minutes. For example, 150,000 ms gives 2.
         */
        public int getDurationMinute() {
            return (int) (getDurationMs() / 60000L);
        }

        int getConfirmMsg() {
            return confirmMsg;
        }

        int getEventId() {
            return eventId;
        }

        public void setEventName(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }

        /**
         * Compares against the recording constant from the library's TAlarmType.
         */
        public boolean isRec() {
            return this.type == TAlarmType.Alarm_Recording;
        }

        /**
         * Uses the same frequency codes as setFrequency: 3 for weekly and 1 for once.
         */
        public boolean isWeekly() {
            return frequency == 3;
        }


        public boolean isOnce() {
            return frequency == 1;
        }

        @Override
        public String toString() {
            return "AlarmData["
                    + "number: " + number
                    + ", frequency: " + frequency
                    + ", daysOfWeek: " + daysOfWeek
                    + ", daysOfWeekSkipped: " + daysOfWeekSkipped
                    + ", startTimeMs: " + AlarmItem.msToString(startTimeMs)
                    + ", endTimeMs: " + AlarmItem.msToString(endTimeMs)
                    + ", type: " + type
                    + ", confirmMsg: " + confirmMsg
                    + ", eventId: " + eventId
                    + ", eventName: " + eventName
                    + "]";
        }
    }

    /**
     * Identifies the target channel. After construction, groupId is the only field with a setter.
     */
    public static class ChannelData {
        private long id;
        private int index;
        private int type;
        private int lcn;
        private String name;
        private int groupId;
        private int tsId;
        private int netId;
        private int tpId;

        ChannelData(long id, int index, int type, int lcn, String name,
                    int groupId, int tsId, int netId, int tpId) {
            this.id = id;
            this.index = index;
            this.type = type;
            this.lcn = lcn;
            this.name = name;
            this.groupId = groupId;
            this.tsId = tsId;
            this.netId = netId;
            this.tpId = tpId;
        }

        ChannelData(ChannelData data) {
            this.id = data.id;
            this.index = data.index;
            this.type = data.type;
            this.lcn = data.lcn;
            this.name = data.name;
            this.groupId = data.groupId;
            this.tsId = data.tsId;
            this.netId = data.netId;
            this.tpId = data.tpId;
        }

        public long getId() {
            return id;
        }

        public int getIndex() {
            return index;
        }

        public int getType() {
            return type;
        }

        public int getLcn() {
            return lcn;
        }

        public String getName() {
            return name;
        }

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public int getTsId() {
            return tsId;
        }

        public int getNetId() {
            return netId;
        }

        public int getTpId() {
            return tpId;
        }

        @Override
        public String toString() {
            return "ChannelData["
                    + "id: " + id
                    + ", index: " + index
                    + ", type: " + type
                    + ", lcn: " + lcn
                    + ", name: " + name
                    + ", groupId: " + groupId
                    + ", tsId: " + tsId
                    + ", netId: " + netId
                    + ", tpId: " + tpId
                    + ']';
        }
    }

    /**
     * Holds the server's database id and type. Type 0 is the only value isDvb reports as true.
     */
    public static class ServerData {
        private int dbId;
        private int type;

        ServerData(int dbId, int type) {
            this.dbId = dbId;
            this.type = type;
        }

        ServerData(ServerData data) {
            this.dbId = data.dbId;
            this.type = data.type;
        }

        public int getDbId() {
            return dbId;
        }

        public boolean isDvb() {
            return type == 0;
        }

        @Override
        public String toString() {
            return "ServerData[" + "dbId: " + dbId + ", type: " + type + ']';
        }
    }
}
