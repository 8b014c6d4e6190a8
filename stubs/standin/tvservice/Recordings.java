// Part of the TV service stand-in: the recordings the app reports making, and the length of a recorded TS file.
package standin.tvservice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app records and tells the service (appPvrStartRecord_ExtRecord: length, event name, alarm); the
 * service keeps the channel each recording was made from and whether that channel was locked. A file is
 * the latest recording of its event (its name, with what a file name cannot hold made '_') started before
 * the file was last written. A TS file's times are its PCRs, or its PTSs where it has no PCR (90 kHz).
 */
class Recordings {
    static final class Recording {
        final int alarmId;
        final String event;
        final String channel;
        final boolean locked;
        final long start = System.currentTimeMillis();
        volatile int durationSec;

        Recording(int alarmId, int durationSec, String event, String channel, boolean locked) {
            this.alarmId = alarmId;
            this.durationSec = durationSec;
            this.event = event == null ? "" : event;
            this.channel = channel;
            this.locked = locked;
        }
    }

    private static final int PACKET = 188;
    private final List<Recording> mMade = new CopyOnWriteArrayList<>();
    /** The recording in progress, or null. */
    volatile Recording current;

    void start(Recording recording) {
        mMade.add(recording);
        current = recording;
    }

    /** The recording the file holds, or null. */
    Recording of(File file) {
        Recording found = null;
        for (Recording r : mMade) {
            // file times may be whole seconds
            if (r.start <= file.lastModified() + 1000 && file.getName().startsWith(r.event.replaceAll("[\\\\/:*?\"<>|]", "_"))
                    && (found == null || r.start > found.start)) {
                found = r;
            }
        }
        return found;
    }

    /** The seconds from the first time in the file's head to the last in its tail, 0 when it has none. */
    static int durationSec(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[(int) Math.min(in.length(), PACKET * 4096)];
            in.readFully(head);
            byte[] tail = new byte[head.length];
            in.seek(in.length() - tail.length);
            in.readFully(tail);
            for (boolean pcr : new boolean[] {true, false}) {
                long[] first = times(head, pcr);
                long[] last = times(tail, pcr);
                if (first != null && last != null) {
                    return (int) Math.round(((last[1] - first[0]) & 0x1FFFFFFFFL) / 90000.0);
                }
            }
            return 0;
        }
    }

    /** The least and the greatest PCR (or PTS) of the packets in data, or null when there is none. */
    private static long[] times(byte[] d, boolean pcr) {
        int p = 0;
        while (p + PACKET <= d.length && (d[p] != 0x47 || p + PACKET < d.length && d[p + PACKET] != 0x47)) {
            p++;
        }
        long[] range = null;
        for (; p + PACKET <= d.length; p += PACKET) {
            long t = pcr ? pcr(d, p) : pts(d, p);
            if (t >= 0) {
                range = range == null ? new long[] {t, t} : new long[] {Math.min(range[0], t), Math.max(range[1], t)};
            }
        }
        return range;
    }

    /** The PCR base of the packet at p, or -1: adaptation field with the PCR flag. */
    private static long pcr(byte[] d, int p) {
        if ((d[p + 3] & 0x20) == 0 || (d[p + 4] & 0xFF) < 7 || (d[p + 5] & 0x10) == 0) {
            return -1;
        }
        return (d[p + 6] & 0xFFL) << 25 | (d[p + 7] & 0xFFL) << 17 | (d[p + 8] & 0xFFL) << 9 | (d[p + 9] & 0xFFL) << 1
                | (d[p + 10] & 0xFF) >> 7;
    }

    /** The PTS of a PES header starting in the packet at p, or -1. */
    private static long pts(byte[] d, int p) {
        int o = p + 4 + ((d[p + 3] & 0x20) != 0 ? 1 + (d[p + 4] & 0xFF) : 0);
        if ((d[p + 1] & 0x40) == 0 || (d[p + 3] & 0x10) == 0 || o + 14 > p + PACKET
                || d[o] != 0 || d[o + 1] != 0 || d[o + 2] != 1 || (d[o + 7] & 0x80) == 0) {
            return -1;
        }
        return (d[o + 9] & 0x0EL) << 29 | (d[o + 10] & 0xFFL) << 22 | (d[o + 11] & 0xFEL) << 14 | (d[o + 12] & 0xFFL) << 7
                | (d[o + 13] & 0xFF) >> 1;
    }
}
