/*
 * Keeps an in-memory mirror of the alarm slots held by the TV service behind MOLTvManager, and
 * offers the calendar arithmetic that weekly alarms need. New AlarmItems are built from an EPG
 * event or from a channel and start time, and each first reserves a free slot from the service.
 * setAlarm and the delete methods write to the service and, where they refresh, rebuild the cached
 * list through updateAlarmList. Weekly repetition is expressed as a days-of-week bitmask plus a
 * skipped-days bitmask, and the static helpers turn those masks into calendar days and concrete
 * start times. Slot 60 is used separately as the sleep timer.
 */
package tv.solvinia.mytvonline.alarm;

import android.os.Bundle;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.FileUtils;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class AlarmManager {
    private static AlarmManager instance;

    /**
     * Lazily creates the single instance on first call. Every later call returns that same object.
     */
    public static AlarmManager getInstance() {
        if (instance == null) {
            instance = new AlarmManager();
        }

        return instance;
    }

    /**
     * Wall-clock time in ms taken when setSleepTime last ran, or the value last passed to
     * updateSleepTime.
     */
    private long updateSleepTime = 0;

    /**
     * Cache of alarms read from the service, cleared and refilled by updateAlarmList. getAlarmList
     * hands out this very list, so callers holding it see later refreshes.
     */
    private final ArrayList<AlarmItem> mAlarmItems = new ArrayList<>();

    /**
     * Takes start, end, event id and name from the EPG event. For an OTT DVB channel, the caller's
     * group is replaced by a fixed group id named All before its id is stored in the alarm.
     */
    public AlarmItem createAlarmItem(int serverDbId, int alarmType, Epg epg, ServiceInfo service, GroupItem sourceGroupItem) {
        Clog.r("AlarmManager", "createAlarmItem service:"+ service);
        if (LiveManager.getInstance().isOttDvbChannel(service)) {
            Clog.r("AlarmManager", "createAlarmItem dvb channel");
            sourceGroupItem = new GroupItem(1073741824, "All", false, false);
        }

        return createAlarmItem(serverDbId, alarmType, epg.getStartTimeMs(), epg.getEndTimeMs(), epg.getEventId(), epg.getName(),
                        service.getSvcId(), service.getServiceIndex(), service.getServiceType(), service.getName(), sourceGroupItem.getId(),
                        service.getTsId(), service.getOrgNetId(), service.getTpId());
    }

    /**
     * Used when no EPG event exists. The end time defaults to start plus 7,200,000 ms, which is
     * two hours. The event id is derived from the service id, the start and 120 minutes (7,200,000
     * / 60,000). The channel name doubles as the event name.
     */
    public AlarmItem createAlarmItem(int serverDbId, int alarmType, long startTime, ServiceInfo service, GroupItem sourceGroupItem) {
        Clog.r("AlarmManager", "createAlarmItem service:"+ service);
        if (LiveManager.getInstance().isOttDvbChannel(service)) {
            Clog.r("AlarmManager", "createAlarmItem dvb channel");
            sourceGroupItem = new GroupItem(1073741824, "All", false, false);
        }

        return createAlarmItem(serverDbId, alarmType, startTime, startTime + 7200000L /* default alarm interval: 2hr */,
                Epg.getEventId(service.getSvcId(), startTime, 7200000L / 60000L), service.getName(),
                service.getSvcId(), service.getServiceIndex(), service.getServiceType(), service.getName(), sourceGroupItem.getId(),
                service.getTsId(), service.getOrgNetId(), service.getTpId());
    }

    /**
     * Copies an existing item's fields into a freshly reserved slot. The result gets the new
     * slot's alarm number, days, confirm message, LCN and OTT type, not those of the source item.
     */
    AlarmItem createAlarmItem(AlarmItem alarmItem) {
        return createAlarmItem(alarmItem.getServer().getDbId(), alarmItem.getAlarm().getType(), alarmItem.getAlarm().getStartTimeMs(), alarmItem.getAlarm().getEndTimeMs(),
                alarmItem.getAlarm().getEventId(), alarmItem.getAlarm().getEventName(),
                alarmItem.getChannel().getId(), alarmItem.getChannel().getIndex(), alarmItem.getChannel().getType(), alarmItem.getChannel().getName(), alarmItem.getChannel().getGroupId(),
                alarmItem.getChannel().getTsId(), alarmItem.getChannel().getNetId(), alarmItem.getChannel().getTpId());

    }

    /**
     * Returns null when the service reports no free slot. Otherwise the slot bundle supplies the
     * alarm number, days, confirm flag, LCN and OTT type. Mode is fixed at 1 and skipped days at
     * 0.
     */
    private AlarmItem createAlarmItem(int serverDbId, int alarmType, long startTime, long endTime, int eventId, String eventName,
              long channelId, int channelIndex, int serviceType, String channelName, int groupId, int tsId, int netId, int tpId) {
        Bundle freeSlot = MOLTvManager.getInstance().appAlarmGetFreeSlot();
        AlarmItem item = null;
        if(freeSlot != null) {
            int alarmNo = freeSlot.getInt("alarm_no");
            int alarmDay = freeSlot.getInt("alarm_days");
            int confirmMsg = freeSlot.getInt("alarm_confirm_message");
            int lcn = freeSlot.getInt("alarm_service_lcn");
            int ottType = freeSlot.getInt("alarm_ott_type");

            // The event name is sanitized only when present; the channel name below is always
            // passed through removeInvalidCharacter.
            if (eventName != null) {
                eventName = FileUtils.removeInvalidCharacter(eventName);
            }

            AlarmItem.AlarmData alarm = new AlarmItem.AlarmData(alarmNo, alarmType, 1, alarmDay,
                    0, startTime, endTime, confirmMsg, eventId, eventName);

            channelName = FileUtils.removeInvalidCharacter(channelName);
            AlarmItem.ChannelData channel = new AlarmItem.ChannelData(channelId, channelIndex, serviceType, lcn, channelName, groupId, tsId, netId, tpId);
            AlarmItem.ServerData server = new AlarmItem.ServerData(serverDbId, ottType);
            item = new AlarmItem(alarm, channel, server);
        } else {
            Clog.r("AlarmManager", "createAlarmItem - has no free slot");
        }

        Clog.r("AlarmManager", "createAlarmItem ret: "+ item);

        return item;
    }

    /**
     * Converts one service bundle into an AlarmItem. Start and end arrive as int values and are
     * turned into milliseconds by TimeUtils.parserTime; every other field is copied by key.
     */
    private AlarmItem parseAlarmItem(Bundle data) {
        long startTime = TimeUtils.parserTime(data.getInt("alarm_start_time"));
        long endTime = TimeUtils.parserTime(data.getInt("alarm_end_time"));

        AlarmItem.AlarmData alarm = new AlarmItem.AlarmData(data.getInt("alarm_no"), data.getInt("alarm_type"),
                data.getInt("alarm_mode"), data.getInt("alarm_days"), data.getInt("alarm_skip_day"), startTime, endTime,
                data.getInt("alarm_confirm_message"), data.getInt("alarm_event_id"), data.getString("alarm_event_name"));

        AlarmItem.ChannelData channel = new AlarmItem.ChannelData( data.getLong("alarm_service_id"), data.getInt("alarm_service_idx"),
                data.getInt("alarm_service_type"), data.getInt("alarm_service_lcn"), data.getString("alarm_service_name"), data.getInt("alarm_ott_groupid"),
                data.getInt("alarm_ts_id"), data.getInt("alarm_net_id"), data.getInt("alarm_tp_id"));

        AlarmItem.ServerData server = new AlarmItem.ServerData(data.getInt("alarm_ott_db_id"), data.getInt("alarm_ott_type"));

        return new AlarmItem(alarm, channel, server);
    }

    /**
     * throwAlarmException only prints a stack trace, so an item whose start is after its end is
     * still sent to the service.
     */
    int setAlarm(AlarmItem alarmItem) {
        if (alarmItem.getAlarm().getStartTimeMs() > alarmItem.getAlarm().getEndTimeMs()) {
            throwAlarmException("setAlarm - invalid time - " + alarmItem);
        }

        // Times are sent in MJD form. A return of 0 counts as success and triggers a cache
        // refresh. Any other code is handed back unchanged to the caller.
        int ret = MOLTvManager.getInstance().appAlarmSetItemV2(alarmItem.getAlarm().getNumber(), alarmItem.getAlarm().getFrequency(),
                alarmItem.getAlarm().getDaysOfWeek(), alarmItem.getAlarm().getStartTimeMsToMjd(), alarmItem.getAlarm().getEndTimeMsToMjd(),
                alarmItem.getAlarm().getType(), alarmItem.getAlarm().getConfirmMsg(),
                alarmItem.getChannel().getType(), alarmItem.getChannel().getIndex(), alarmItem.getChannel().getGroupId(),
                alarmItem.getAlarm().getEventId(), alarmItem.getAlarm().getEventName());

        Clog.r("AlarmManager", "setAlarm - " + alarmItem + ", ret: " + ret);

        if (ret == 0) {
            updateAlarmList();
        }

        return ret;
    }

    /**
     * Asks the service which stored alarms would overlap the candidate. A null bundle or a missing
     * item_list yields an empty list.
     */
    ArrayList<AlarmItem> getConflictedAlarms(AlarmItem alarmItem) {
        Bundle bundle = MOLTvManager.getInstance().appAlarmGetConflictList(alarmItem.getAlarm().getNumber(), alarmItem.getAlarm().getFrequency(),
                alarmItem.getAlarm().getDaysOfWeek(), alarmItem.getAlarm().getStartTimeMsToMjd(), alarmItem.getAlarm().getEndTimeMsToMjd(),
                alarmItem.getAlarm().getType(), alarmItem.getAlarm().getConfirmMsg(), alarmItem.getChannel().getType(),
                alarmItem.getChannel().getIndex());

        ArrayList<AlarmItem> ret = new ArrayList<>();
        if (bundle != null) {
            ArrayList<Bundle> items = bundle.getParcelableArrayList("item_list");
            if (items != null) {
                for (int i=0; i<items.size(); i++) {
                    AlarmItem item = parseAlarmItem(items.get(i));
                    ret.add(item);
                }
            } else {
                Clog.r("AlarmManager", "getConflictedAlarms - invalid alarmItem");
            }
        } else {
            Clog.r("AlarmManager", "getConflictedAlarms - invalid bundle");
        }

        // Each conflict whose start date differs from the candidate's is moved onto the
        // candidate's date, keeping its own time of day. Say a weekly conflict at 20:00 carries an
        // older date: it is reported at the candidate's date plus 20:00.
        if (!ret.isEmpty()) {
            for (AlarmItem conflict : ret) {
                if (conflict.getAlarm().getStartDateOnly() != alarmItem.getAlarm().getStartDateOnly()) {
                    conflict.getAlarm().setStartTimeMs(alarmItem.getAlarm().getStartDateOnly() + conflict.getAlarm().getStartTimeOnly());
                }
            }
        }

        return ret;
    }

    /**
     * The lock guards clear and refill together. The list is emptied before the service is
     * queried, so a null bundle leaves the cache empty, not stale.
     */
    public void updateAlarmList() {
        synchronized (mAlarmItems) {
            mAlarmItems.clear();

            Bundle bundle = MOLTvManager.getInstance().appAlarmGetList();
            if (bundle != null) {
                ArrayList<Bundle> items = bundle.getParcelableArrayList("item_list");
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        AlarmItem item = parseAlarmItem(items.get(i));

                        // An item with start after end is only logged, then still added.
                        if (item.getAlarm().getStartTimeMs() > item.getAlarm().getEndTimeMs()) {
                            throwAlarmException("updateAlarmList - invalid time - " + item);
                        }

                        // Alarm numbers must be unique in the cache. The first bundle with a given
                        // number wins and later ones are dropped.
                        if (getAlarm(item.getAlarm().getNumber()) == null) {
                            mAlarmItems.add(item);
                        } else {
                            Clog.r("AlarmManager", "updateAlarmList - duplicated alarm: " + item);
                        }
                    }
                } else {
                    Clog.r("AlarmManager", "updateAlarmList - invalid item");
                }
            } else {
                Clog.r("AlarmManager", "updateAlarmList - has no alarms");
            }

            Clog.d("AlarmManager", "updateAlarmList - mAlarmItems: " + mAlarmItems);
        }
    }

    public boolean hasAlarm(int alarmNo) {
        return getAlarm(alarmNo) != null;
    }

    /**
     * Linear search by alarm number; returns the first match or null.
     */
    public AlarmItem getAlarm(int alarmNo) {
        for (AlarmItem item : mAlarmItems) {
            if (item.getAlarm().getNumber() == alarmNo) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches on event id first, and items for other events are skipped.
     */
    public AlarmItem getAlarm(Epg epg) {
        if (epg == null) {
            Clog.e("AlarmManager", "getAlarm - invalid epg");
            return null;
        }

        for(AlarmItem item : mAlarmItems) {
            if (item.getAlarm().getEventId() != epg.getEventId()) {
                continue;
            }

            /**
             * For DVB channels, the alarm only matches if the epg's channel has the same
             * transport stream, network and transponder ids as the alarm's channel.
             */
            if (item.isDvbChannel()) {
                ServiceInfo service = LiveManager.getInstance().getChannelInfoByUniqueIdInAll(TVConstants.ServiceType.TV, epg.getServiceInfoUniqueId());
                // If the EPG channel cannot be resolved, the search ends with null at once,
                // without checking the remaining items.
                if (service == null) {
                    Clog.r("AlarmManager", "getAlarm - couldn't found service info");
                    return null;
                } else {
                    if (item.getChannel().getTsId() != service.getTsId() ||
                            item.getChannel().getNetId() != service.getOrgNetId() ||
                            item.getChannel().getTpId() != service.getTpId()) {
                        continue;
                    }
                }
            }
            return item;
        }
        return null;
    }

    public ArrayList<AlarmItem> getAlarmList() {
        return mAlarmItems;
    }

    /**
     * True when any cached alarm belongs to the given server db id.
     */
    public boolean hasAlarms(int dbId) {
        for (AlarmItem item : mAlarmItems) {
            if (item.getServer().getDbId() == dbId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bitwise AND of the two day masks. For example, 0b0011 & 0b0110 = 0b0010, which is non-zero,
     * so the alarms share a day.
     */
    public static boolean hasDuplicatedDays(AlarmItem item1, AlarmItem item2) {
        int days = item1.getAlarm().getDaysOfWeek() & item2.getAlarm().getDaysOfWeek();
        return (days != 0);
    }

    /**
     * Removes every alarm of one server db id in the service. The cache is refreshed only when the
     * service returns 0.
     */
    public void deleteAlarms(int dbId) {
        int result = MOLTvManager.getInstance().appAlarmDelete(dbId);
        if (result == 0) {
            updateAlarmList();
        } else {
            Clog.r("AlarmManager", "Delete Alarm fail - result : "+ result + ", dbId : "+ dbId);
        }
    }

    /**
     * Deletes one slot by alarm number. The cache is refreshed only on a 0 result, and the service
     * code is returned either way.
     */
    int deleteAlarm(int alarmNo) {
        Clog.r("AlarmManager", "Delete Alarm : "+ alarmNo);
        int result = MOLTvManager.getInstance().appAlarmDeleteItem(alarmNo);
        if (result == 0) {
            updateAlarmList();
        } else {
            Clog.r("AlarmManager", "Delete Alarm fail : "+ alarmNo + ", result: " + result);
        }
        return result;
    }

    /**
     * Skips a single occurrence of a weekly alarm. The date comes from the passed item, such as a
     * copy from getDaysOfWeekItems, and the time of day from the cached alarm with the same
     * number. That cached alarm must exist, or getAlarm returns null and the chained call throws a
     * NullPointerException.
     */
    int deleteWeeklyAlarmOnce(AlarmItem alarmItem) {
        Clog.r("AlarmManager", "deleteWeeklyAlarmOnce: "+ alarmItem.getAlarm());

        long startTime = alarmItem.getAlarm().getStartDateOnly() + getAlarm(alarmItem.getAlarm().getNumber()).getAlarm().getStartTimeOnly();
        int result = MOLTvManager.getInstance().appAlarmSkipWeeklySchedule(alarmItem.getAlarm().getNumber(), TimeUtils.millisecondToMjd(startTime));
        if (result == 0) {
            updateAlarmList();
        } else {
            Clog.r("AlarmManager", "deleteWeeklyAlarmOnce fail: " + alarmItem + ", result: " + result);
        }

        return result;
    }

    /**
     * Service results are ignored per item. The cache is rebuilt once after all deletions, even
     * when some fail.
     */
    public void deleteAlarms(HashSet<Integer> alarmNoList) {
        for (int alarmNo : alarmNoList) {
            MOLTvManager.getInstance().appAlarmDeleteItem(alarmNo);
        }

        updateAlarmList();
    }

    /**
     * Expands an alarm into one copy per enabled, non-skipped day in the next seven days. Copies
     * start at the alarm's next time of day and step forward by 86,400,000 ms.
     */
    public ArrayList<AlarmItem> getDaysOfWeekItems(AlarmItem item) {
        ArrayList<AlarmItem> ret = new ArrayList<>();
        long startTime = getEarliestStartTimeMsInWeek(System.currentTimeMillis(), item.getAlarm().getStartTimeMs());
        int startDay = getCalendarDay(startTime);

        for (int j = 0; j < 7; j++) {
            // startDay + j runs from 1 up to 13, and isFrequentDayAbs wraps it back into 1..7.
            if (isFrequentDayAbs(startDay + j, item.getAlarm(), true)) {
                AlarmItem alarm = new AlarmItem(item);
                alarm.getAlarm().setStartTimeMs(startTime + (j * 86400000L));
                ret.add(alarm);
            }
        }

        // When no day qualifies, for example all days skipped, the original item is returned
        // alone.
        if (ret.isEmpty()) {
            ret.add(item);
        }

        return ret;
    }

    /**
     * Finds the next time of day at which the alarm fires, then counts days forward until the
     * first enabled day. Skipped days are ignored here.
     */
    public static long getEarliestStartTimeMs(long timeMs, AlarmItem.AlarmData item) {
        long startTimeMs = getEarliestStartTimeMsInWeek(timeMs, item.getStartTimeMs());
        int startDay = getCalendarDay(startTimeMs);

        int frequentDayCount = 0;
        for (int i = 0; i < 7; i++) {
            if(isFrequentDayAbs(startDay + i, item, false)) {
                break;
            }
            frequentDayCount++;
        }

        // If no day in the mask is set, the loop runs all seven times and the result lands seven
        // days later. Example: next time on a Friday, first enabled day Monday, count 3, so 3 ×
        // 86,400,000 ms is added.
        long ret = startTimeMs + (frequentDayCount * 86400000L);

        Clog.d("AlarmManager", "getEarliestStartTimeMs - startTimeMs: " + AlarmItem.msToString(item.getStartTimeMs())
                + ", startDay: " + startDay + ", ret: " + AlarmItem.msToString(startTimeMs));

        return ret;
    }

    /** Calendar days whose flag is set in the alarm's days of week */
    static ArrayList<Integer> getFrequentDays(AlarmItem.AlarmData alarm) {
        ArrayList<Integer> frequentDays = new ArrayList<>();
        for (int i=0; i<AlarmItem.ALARM_DAY_VALUES.length; i++) {
            // A skipped mask of 0 means skipped days never exclude a day here.
            if (isFrequentDayInternal(AlarmItem.ALARM_DAY_VALUES[i], alarm.getDaysOfWeek(), 0)) {
                frequentDays.add(AlarmItem.parseAlarmDayToCalendarDay(AlarmItem.ALARM_DAY_VALUES[i]));
            }
        }

        Clog.r("AlarmManager", "getFrequentDays: "+ frequentDays);

        return frequentDays;
    }

    /**
     * Converts a timestamp to its Calendar day, in the default time zone, and delegates.
     */
    public static boolean isFrequentDay(long time, AlarmItem.AlarmData alarm, boolean checkFrequentDayOfWeekSkipped) {
        return isFrequentDay(getCalendarDay(time), alarm, checkFrequentDayOfWeekSkipped);
    }

    /**
     * The flag decides whether the alarm's skipped-days mask takes part in the check or is treated
     * as empty.
     */
    public static boolean isFrequentDay(int calendarDay, AlarmItem.AlarmData alarm, boolean checkFrequentDayOfWeekSkipped) {
        int alarmDay = AlarmItem.parseCalendarDayToAlarmDay(calendarDay);

        Clog.r("AlarmManager", "isFrequentDay - calendarDay: " + calendarDay + "/" + getShortDayString(calendarDay)
                + ", alarmDay: " + alarmDay + ", daysOfWeek: " + alarm.getDaysOfWeek());

        return isFrequentDayInternal(alarmDay, alarm.getDaysOfWeek(), checkFrequentDayOfWeekSkipped ? alarm.getDaysOfWeekSkipped() : 0);
    }

    /**
     * Wraps a day counter into Calendar's 1..7 range. For example, 7 stays 7, 8 becomes 1, and 9
     * becomes (8 % 7) + 1 = 2.
     */
    private static boolean isFrequentDayAbs(int calendarDay, AlarmItem.AlarmData alarm, boolean checkFrequentDayOfWeekSkipped) {
        return isFrequentDay((calendarDay-1) % 7 + 1, alarm, checkFrequentDayOfWeekSkipped);
    }

    private static boolean isFrequentDayInternal(int alarmDay, int daysOfWeek, int daysOfWeekSkipped) {
        // The day's bits must all be set in daysOfWeek and must not all be set in the skipped
        // mask.
        boolean ret = (((daysOfWeek & alarmDay) == alarmDay) && ((daysOfWeekSkipped & alarmDay) != alarmDay));

        Clog.r("AlarmManager", "isFrequentDayInternal - alarmDay: " + alarmDay + ", daysOfWeek: " + daysOfWeek
                + ", daysOfWeekSkipped: " + daysOfWeekSkipped + ", ret: " + ret);

        return ret;
    }

    /** get earliest alarmed time in the same day period of given timeMs */
    private static long getEarliestStartTimeMsInWeek(long timeMs, long alramStartTimeMs) {

        // Day boundaries here are multiples of 86,400,000 ms since the epoch, which are UTC days.
        // getCalendarDay, by contrast, uses the default time zone.
        long currentTimeMsInDay = timeMs % 86400000L;
        long alarmTimeMsInDay = alramStartTimeMs % 86400000L;
        long earliestTimeMsInWeek = timeMs - currentTimeMsInDay + alarmTimeMsInDay;
        // The candidate is pushed to the next day unless it lies at least three minutes after the
        // current time of day. At 10:00, an alarm at 10:02 moves to tomorrow (10:02 < 10:03),
        // while one at 10:05 stays today.
        long ret = ((earliestTimeMsInWeek) % 86400000L < (currentTimeMsInDay + 3 * 60 * 1000)) ? (earliestTimeMsInWeek + 86400000L) : (earliestTimeMsInWeek);

        return ret;
    }

    /**
     * Returns Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, for the default time
     * zone.
     */
    public static int getCalendarDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static String getShortDayString(int calendarDay) {
        // Only Calendar's 1..7 range is accepted, since the symbols array is indexed by those
        // constants. The names follow the default locale.
        if (calendarDay < Calendar.SUNDAY || calendarDay > Calendar.SATURDAY) throw new IllegalArgumentException("getShortDayString invalid Calendar day: " + calendarDay);
        return new DateFormatSymbols().getShortWeekdays()[calendarDay];
    }


    /**
     * The exception is thrown and caught right away, so this only prints a stack trace and callers
     * carry on.
     */
    private static void throwAlarmException(String extraMessage) {
        try {
            throw new IllegalStateException(extraMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** alarm slot 60 holds the sleep timer */
    public void setSleepTime(long sleepTimeMs) {
        // The timestamp is recorded before the slot is written, and the wake time is computed from
        // it.
        updateSleepTime = System.currentTimeMillis();
        int mjd = 0;
        // A negative sleep time disables the slot, with enable 0 and MJD 0. Otherwise the wake
        // time is now plus the delay, converted to MJD and used as both start and end.
        if (sleepTimeMs >= 0) mjd = TimeUtils.millisecondToMjd(updateSleepTime + sleepTimeMs);
        int enable = sleepTimeMs >= 0 ? 1 : 0;
        MOLTvManager.getInstance().appAlarmSetItem(60, enable, 0,
                mjd, mjd, 0, 0, 0, 0);
    }

    /**
     * Overwrites the recorded timestamp without touching the service slot.
     */
    public void updateSleepTime(long updateSleepTime) {
        this.updateSleepTime = updateSleepTime;
    }

    /**
     * Reads slot 60 and returns its start time as absolute milliseconds, not time remaining.
     * Returns 0 when the service gives no bundle.
     */
    public long getSleepTime() {
        Bundle bundle = MOLTvManager.getInstance().appAlarmGetItem(60);
        long sleepTime = 0;
        if (bundle != null) {
            sleepTime = TimeUtils.mjdToMillisecond(bundle.getInt("alarm_start_time"));
            bundle.clear();
        }

        return sleepTime;
    }

    /**
     * Returns the timestamp recorded by setSleepTime or updateSleepTime, or 0 if neither has run.
     */
    public long getUpdateSleepTime() {
        return updateSleepTime;
    }
}
