// Part of the TV service stand-in: the terrestrial (DVB-T2) channels, scanned where the USB tuner is locked, and their TS filters.
package standin.tvservice;

import android.os.Bundle;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    private final List<Service> mBroadcast = new ArrayList<>();
    /** Scanned frequency (Hz) -> its channel number, kept in a file as the box keeps its channels. */
    private final Map<Long, Integer> mScanned = new ConcurrentHashMap<>();
    /** The service ids of the locked channels, kept in the same file. */
    private final Set<Integer> mLocked = ConcurrentHashMap.newKeySet();
    private final File mKept;
    private final Map<Integer, ServiceTs> mFilters = new ConcurrentHashMap<>();
    private volatile int mScanChannel;
    private int mNextFilter = 1;

    /**
     * The broadcast read from data; the scanned frequencies from kept, one "<Hz> <channel number>" a line,
     * and the locked channels, one "lock <service id>" a line.
     */
    Terrestrial(File data, File kept) {
        mKept = kept;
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
        }
        return found;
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
