// Part of the TV service stand-in: the terrestrial (DVB-T2) channels, scanned where the USB tuner is locked, their guide and their TS filters.
package standin.tvservice;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.server.ServiceTs;
import standin.tuner.TunerStandInService;

/**
 * What each frequency carries is the broadcast, read from stubs/data/dvb-t.txt. A scan asks the tuner
 * (ITunerService.Get_Stat) where it is locked and keeps that frequency's services under the channel
 * number the scan was set up with; the channels are those of the scanned frequencies in broadcast
 * order, TV and radio numbered apart, each with the lock the app set on it. A TS filter streams one
 * channel to the app as UDP while the tuner is on its frequency.
 *
 * The guide is each service's event schedule, the same every day, read from stubs/data/dvb-t-schedule.txt.
 * As the box's TV service keeps the events of the broadcast's EIT, the scanned services' events from
 * yesterday to a week ahead are written into the DVB EPG database (epg.db, table _eventData) that the
 * app reads: when a scan finds services and when the stand-in starts with channels scanned before.
 */
final class Terrestrial {
    /** The server group (sat index) of the terrestrial channels. */
    static final int SAT_INDEX = 107;
    private static final int PAGE = 50;

    static final class Service {
        long frequency;
        int tsId;
        int onId;
        int svcId;
        boolean radio;
        String name;
        int tpIndex;
        boolean locked;
    }

    /** One event of a service's daily schedule. */
    static final class Event {
        int svcId;
        LocalTime start;
        int minutes;
        String name;
        String text;
    }

    /**
     * The guide's table, and its columns in the order the app reads them by position (SELECT *): 1 event
     * id, 5 start, 6 end, 8 name, 9 short text, 10 extended text, 14 alarm id, 15 alarm type. The app reads
     * none of the others; the broadcast data gives no extended text, running status, content, rating or alarm.
     */
    private static final String EVENTS = "_eventData";
    private static final String[] COLUMNS = {"_id INTEGER PRIMARY KEY", "event_evt_id INTEGER", "event_svc_id INTEGER",
            "event_ts_id INTEGER", "event_org_network_id INTEGER", "event_start_time INTEGER", "event_end_time INTEGER",
            "event_duration INTEGER", "event_name BLOB", "event_short_text BLOB", "event_extended_text BLOB",
            "event_running_status INTEGER", "event_content INTEGER", "event_parental_rating INTEGER",
            "event_alarm_id INTEGER", "event_alarm_type INTEGER"};
    /** The days of the guide from today on (yesterday's events are written too). */
    private static final int GUIDE_DAYS = 7;

    private final List<Service> mBroadcast = new ArrayList<>();
    private final List<Event> mSchedule = new ArrayList<>();
    private final File mGuide;
    /** Scanned frequency (Hz) -> its channel number, kept in a file as the box keeps its channels. */
    private final Map<Long, Integer> mScanned = new ConcurrentHashMap<>();
    /** The service ids of the locked channels, kept in the same file. */
    private final Set<Integer> mLocked = ConcurrentHashMap.newKeySet();
    private final File mKept;
    private final Map<Integer, ServiceTs> mFilters = new ConcurrentHashMap<>();
    private volatile int mScanChannel;
    private int mNextFilter = 1;

    /**
     * The broadcast read from data and its events from schedule; the scanned frequencies from kept, one
     * "<Hz> <channel number>" a line, and the locked channels, one "lock <service id>" a line. The guide
     * is written to the database file guide.
     */
    Terrestrial(File data, File schedule, File kept, File guide) {
        mKept = kept;
        mGuide = guide;
        try {
            for (String line : Files.readAllLines(kept.toPath(), StandardCharsets.UTF_8)) {
                String[] w = line.trim().split(" ");
                if (w[0].equals("lock")) {
                    mLocked.add(Integer.parseInt(w[1]));
                } else {
                    mScanned.put(Long.parseLong(w[0]), Integer.parseInt(w[1]));
                }
            }
        } catch (IOException | RuntimeException e) {
            // nothing scanned yet
        }
        List<Long> frequencies = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
                String[] w = line.trim().split("\\s+", 6);
                if (line.startsWith("#") || w.length < 6) {
                    continue;
                }
                Service s = new Service();
                s.frequency = Long.parseLong(w[0]);
                s.tsId = Integer.parseInt(w[1]);
                s.onId = Integer.parseInt(w[2]);
                s.svcId = Integer.parseInt(w[3]);
                s.radio = w[4].equals("radio");
                s.name = w[5];
                if (!frequencies.contains(s.frequency)) {
                    frequencies.add(s.frequency);
                }
                s.tpIndex = frequencies.indexOf(s.frequency) + 1;
                s.locked = mLocked.contains(s.svcId);
                mBroadcast.add(s);
            }
            for (String line : Files.readAllLines(schedule.toPath(), StandardCharsets.UTF_8)) {
                String[] w = line.trim().split("\\s+", 4);
                if (line.startsWith("#") || w.length < 4) {
                    continue;
                }
                String[] texts = w[3].split(" \\| ", 2);
                Event e = new Event();
                e.svcId = Integer.parseInt(w[0]);
                e.start = LocalTime.parse(w[1]);
                e.minutes = Integer.parseInt(w[2]);
                e.name = texts[0];
                e.text = texts.length > 1 ? texts[1] : "";
                mSchedule.add(e);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The frequency (Hz) the tuner is locked on, or -1. */
    private static long lockedFrequency() {
        try {
            Bundle stat = TunerStandInService.binder().Get_Stat();
            return stat.getInt("stat") == 10 ? stat.getLong("freq") : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    static boolean isLockedOn(Service s) {
        return lockedFrequency() == s.frequency;
    }

    void setScanChannel(int channelNumber) {
        mScanChannel = channelNumber;
    }

    /** Scans the frequency the tuner is locked on; returns the services found there. */
    List<Service> scan() {
        long frequency = lockedFrequency();
        List<Service> found = new ArrayList<>();
        for (Service s : mBroadcast) {
            if (s.frequency == frequency) {
                found.add(s);
            }
        }
        if (!found.isEmpty()) {
            mScanned.put(frequency, mScanChannel);
            keep();
            writeGuide();
        }
        return found;
    }

    /**
     * Writes the events of the scanned services, from yesterday to GUIDE_DAYS ahead, in place of those
     * written before; nothing when nothing is scanned. The file is kept (the app may have it open).
     */
    synchronized void writeGuide() {
        if (mScanned.isEmpty()) {
            return;
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        try (SQLiteDatabase db = openGuide()) {
            db.beginTransaction();
            try {
                db.delete(EVENTS, null, null);
                for (Service s : mBroadcast) {
                    if (!mScanned.containsKey(s.frequency)) {
                        continue;
                    }
                    int eventId = 0;
                    for (int day = -1; day <= GUIDE_DAYS; day++) {
                        for (Event e : mSchedule) {
                            if (e.svcId != s.svcId) {
                                continue;
                            }
                            Instant start = today.plusDays(day).atTime(e.start).atZone(zone).toInstant();
                            ContentValues row = new ContentValues();
                            row.put("event_evt_id", ++eventId);
                            row.put("event_svc_id", s.svcId);
                            row.put("event_ts_id", s.tsId);
                            row.put("event_org_network_id", s.onId);
                            row.put("event_start_time", packedUtc(start));
                            row.put("event_end_time", packedUtc(start.plusSeconds(e.minutes * 60L)));
                            row.put("event_duration", e.minutes);
                            row.put("event_name", dvbText(e.name));
                            row.put("event_short_text", e.text.isEmpty() ? null : dvbText(e.text));
                            db.insert(EVENTS, null, row);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /** Empties the guide (appClearAllEpgData); the file stays. */
    synchronized void clearGuide() {
        try (SQLiteDatabase db = openGuide()) {
            db.delete(EVENTS, null, null);
        }
    }

    private SQLiteDatabase openGuide() {
        mGuide.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mGuide, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + EVENTS + " (" + String.join(", ", COLUMNS) + ")");
        return db;
    }

    /** A time as the guide keeps it: the UTC date's MJD in the upper 16 bits, the hour and minute in the low bytes. */
    private static int packedUtc(Instant t) {
        ZonedDateTime utc = t.atZone(ZoneOffset.UTC);
        return (int) (utc.toLocalDate().toEpochDay() + 40587) << 16 | utc.getHour() << 8 | utc.getMinute();
    }

    /** A text as the broadcast sends it: the character table byte 0x15 (UTF-8), then the text. */
    private static byte[] dvbText(String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[utf8.length + 1];
        b[0] = 0x15;
        System.arraycopy(utf8, 0, b, 1, utf8.length);
        return b;
    }

    /** Locks or unlocks the channels at these indexes of the list; 0, or -1 when an index has no channel. */
    int lock(int svcType, int[] indexes, int count, boolean lock) {
        for (int i = 0; i < count; i++) {
            Service s = service(svcType, indexes[i]);
            if (s == null) {
                return -1;
            }
            s.locked = lock;
            if (lock) {
                mLocked.add(s.svcId);
            } else {
                mLocked.remove(s.svcId);
            }
        }
        keep();
        return 0;
    }

    private void keep() {
        StringBuilder kept = new StringBuilder();
        mScanned.forEach((f, channel) -> kept.append(f).append(' ').append(channel).append('\n'));
        mLocked.forEach(svcId -> kept.append("lock ").append(svcId).append('\n'));
        try {
            Files.write(mKept.toPath(), kept.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    List<Service> list(int svcType) {
        List<Service> list = new ArrayList<>();
        for (Service s : mBroadcast) {
            if (mScanned.containsKey(s.frequency) && s.radio == (svcType == 1)) {
                list.add(s);
            }
        }
        return list;
    }

    Service service(int svcType, int index) {
        List<Service> list = list(svcType);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** One page of up to 50 channels from startIndex on, in the DVB group. */
    Bundle page(int svcType, int startIndex) {
        List<Service> all = list(svcType);
        int from = Math.max(0, Math.min(startIndex, all.size()));
        int count = Math.min(PAGE, all.size() - from);
        int[] idx = new int[count];
        int[] number = new int[count];
        String[] names = new String[count];
        String[] shortNames = new String[count];
        long[] ids = new long[count];
        int[] ts = new int[count];
        int[] net = new int[count];
        int[] flags = new int[count];
        int[] group = new int[count];
        int[] tp = new int[count];
        for (int i = 0; i < count; i++) {
            Service s = all.get(from + i);
            idx[i] = from + i;
            number[i] = from + i + 1;
            names[i] = s.name;
            shortNames[i] = "";
            ids[i] = s.svcId;
            ts[i] = s.tsId;
            net[i] = s.onId;
            flags[i] = s.locked ? LiveList.FLAG_LOCK : 0;
            group[i] = 0xFFFF;
            tp[i] = s.tpIndex;
        }
        Bundle b = new Bundle();
        b.putInt("first_index", from);
        b.putInt("total_count", all.size());
        b.putInt("response_count", count);
        b.putIntArray("item_idx_arr", idx);
        b.putIntArray("logical_num_arr", number);
        b.putStringArray("svc_name_arr", names);
        b.putStringArray("short_name_arr", shortNames);
        b.putLongArray("svc_id_arr", ids);
        b.putIntArray("ts_id_arr", ts);
        b.putIntArray("net_id_arr", net);
        b.putIntArray("flag_arr", flags);
        b.putIntArray("group_id_arr", group);
        b.putIntArray("tp_id_arr", tp);
        return b;
    }

    Bundle channelInfo(int svcType, int index) {
        Service s = service(svcType, index);
        if (s == null) {
            return null;
        }
        Bundle b = new Bundle();
        b.putInt("svc_type", svcType);
        b.putInt("svc_index", index);
        b.putLong("svc_id", s.svcId);
        b.putInt("service_number", index + 1);
        b.putInt("is_lock", s.locked ? 1 : 0);
        b.putString("svc_full_name", s.name);
        b.putString("svc_name", s.name);
        b.putInt("original_network_id", s.onId);
        b.putInt("ts_id", s.tsId);
        b.putInt("tp_index", s.tpIndex);
        b.putInt("tp_freq", (int) (s.frequency / 100000));
        b.putInt("ch_num", mScanned.getOrDefault(s.frequency, 0));
        b.putInt("ch_idx", index);
        return b;
    }

    /** Starts streaming the channel to host:port; returns the filter's handle, or -1. */
    synchronized int startFilter(int svcId, int tsId, int onId, String host, int port) {
        for (Service s : mBroadcast) {
            if (s.svcId == svcId && s.tsId == tsId && s.onId == onId && mScanned.containsKey(s.frequency)
                    && isLockedOn(s)) {
                mFilters.put(mNextFilter, new ServiceTs(tsId, svcId, host, port));
                return mNextFilter++;
            }
        }
        return -1;
    }

    /** Stops a filter, or every filter for -1. */
    boolean stopFilter(int handle) {
        boolean stopped = handle == -1;
        for (Integer h : mFilters.keySet()) {
            if (handle == -1 || h == handle) {
                mFilters.remove(h).close();
                stopped = true;
            }
        }
        return stopped;
    }
}
