// Part of the TV service stand-in: the box's alarm table (reminders, recordings, the sleep timer) and its firing.
package standin.tvservice;

import android.os.Bundle;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Times come and go as the app packs them: MJD in the upper 16 bits, hour and minute (local time) in
 * the two low bytes. Mode 1 fires once; mode 3 fires weekly on the days of the mask (bit 0 Monday ...
 * bit 6 Sunday) except a skipped date. Two recordings whose times overlap on a common day conflict.
 * Slot 60 is the sleep timer.
 */
class Alarms {
    static final int SLEEP_TIMER = 60;

    static class Alarm {
        int no;
        int mode;
        int days;
        /** The one day (epoch day) a weekly alarm leaves out, or -1. */
        long skipDate = -1;
        int start;
        int end;
        int type;
        int confirm;
        int svcType;
        int svcIndex;
        int groupId;
        int eventId;
        String eventName;
        int dbId;
        int ottType;
        long svcId;
        String svcName;
        int lcn;
        int tsId;
        int netId;
        int tpId;

        Bundle toBundle() {
            Bundle b = new Bundle();
            b.putInt("alarm_no", no);
            b.putInt("alarm_type", type);
            b.putInt("alarm_mode", mode);
            b.putInt("alarm_days", days);
            boolean skipAhead = skipDate >= LocalDate.now().toEpochDay();
            b.putInt("alarm_skip_day", skipAhead ? 1 << (LocalDate.ofEpochDay(skipDate).getDayOfWeek().getValue() - 1) : 0);
            b.putInt("alarm_start_time", start);
            b.putInt("alarm_end_time", end);
            b.putInt("alarm_confirm_message", confirm);
            b.putInt("alarm_event_id", eventId);
            b.putString("alarm_event_name", eventName);
            b.putLong("alarm_service_id", svcId);
            b.putInt("alarm_service_idx", svcIndex);
            b.putInt("alarm_service_type", svcType);
            b.putInt("alarm_service_lcn", lcn);
            b.putString("alarm_service_name", svcName);
            b.putInt("alarm_ott_groupid", groupId);
            b.putInt("alarm_ts_id", tsId);
            b.putInt("alarm_net_id", netId);
            b.putInt("alarm_tp_id", tpId);
            b.putInt("alarm_ott_db_id", dbId);
            b.putInt("alarm_ott_type", ottType);
            return b;
        }
    }

    final Map<Integer, Alarm> table = new TreeMap<>();

    static long toMillis(int packed) {
        LocalDate day = LocalDate.ofEpochDay(((packed >> 16) & 0xFFFF) - 40587);
        return day.atTime((packed >> 8) & 0xFF, packed & 0xFF).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Bit of the weekday of a time: Monday 1, ... Sunday 64. */
    static int dayBit(long millis) {
        return 1 << (LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getDayOfWeek().getValue() - 1);
    }

    synchronized int freeSlot() {
        for (int no = 0; no < SLEEP_TIMER; no++) {
            if (!table.containsKey(no)) {
                return no;
            }
        }
        return -1;
    }

    synchronized ArrayList<Bundle> list() {
        ArrayList<Bundle> list = new ArrayList<>();
        for (Alarm a : table.values()) {
            if (a.no != SLEEP_TIMER) {
                list.add(a.toBundle());
            }
        }
        return list;
    }

    synchronized ArrayList<Bundle> conflicts(Alarm candidate) {
        ArrayList<Bundle> list = new ArrayList<>();
        for (Alarm a : table.values()) {
            if (a.no != candidate.no && a.no != SLEEP_TIMER && a.type != 0 && candidate.type != 0 && overlap(a, candidate)) {
                list.add(a.toBundle());
            }
        }
        return list;
    }

    /** Whether the two alarms run at the same time on some day (weekly ones compared by time of day). */
    private static boolean overlap(Alarm a, Alarm b) {
        if (a.mode != 3 && b.mode != 3) {
            return toMillis(a.start) < toMillis(b.end) && toMillis(b.start) < toMillis(a.end);
        }
        int daysA = a.mode == 3 ? a.days : dayBit(toMillis(a.start));
        int daysB = b.mode == 3 ? b.days : dayBit(toMillis(b.start));
        int minuteA = a.start & 0xFFFF;
        int minuteB = b.start & 0xFFFF;
        long lengthA = toMillis(a.end) - toMillis(a.start);
        long lengthB = toMillis(b.end) - toMillis(b.start);
        long startA = ((minuteA >> 8) * 60 + (minuteA & 0xFF)) * 60000L;
        long startB = ((minuteB >> 8) * 60 + (minuteB & 0xFF)) * 60000L;
        return (daysA & daysB) != 0 && startA < startB + lengthB && startB < startA + lengthA;
    }

    /** The next time (epoch ms) the alarm fires: a one-shot alarm at its start, a weekly one after now, or -1. */
    static long nextFire(Alarm a, long now) {
        long start = toMillis(a.start);
        if (a.mode != 3) {
            return start;
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime first = LocalDateTime.ofInstant(Instant.ofEpochMilli(start), zone);
        LocalDate today = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone).toLocalDate();
        for (int d = 0; d <= 7; d++) {
            LocalDate day = today.plusDays(d);
            long t = day.atTime(first.toLocalTime()).atZone(zone).toInstant().toEpochMilli();
            if (t > now && t >= start && (a.days & dayBit(t)) != 0 && day.toEpochDay() != a.skipDate) {
                return t;
            }
        }
        return -1;
    }
}
