// Part of the IPTV server stand-in: small MPEG-TS media made on request (one H.264 and one AAC stream, no real picture or sound).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A program (PAT, PMT on PID 0x1000) with H.264 video on PID 0x100 at 25 frames a second (an IDR
 * frame with SPS and PPS each second, its first packet marked as a random access point, the other
 * frames P slices) and ADTS AAC audio on PID 0x101 at 48 kHz. Each sample fits one packet; video
 * packets carry the PCR. Timestamps start at the start time, so consecutive pieces (HLS segments, the
 * seconds of a live stream, the parts of a file) continue one another; every 8 s the video frames and
 * audio frames start together, 591 packets apart.
 */
final class TsMedia {
    private static final int VIDEO_PID = 0x100;
    private static final int AUDIO_PID = 0x101;
    private static final int PMT_PID = 0x1000;
    private static final int BLOCK_PACKETS = 591;
    /** Seconds a live stream starts behind the clock: what a server holds and sends at once on connecting. */
    private static final int LIVE_BEHIND = 3;

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private final int[] mCounters = new int[0x2000];
    private long mVideo;
    private long mAudio;
    private long mFrame;

    /** From start (90 kHz), with the continuity counters of the packets before it. */
    private TsMedia(long start) {
        mVideo = start - start % 3600;
        mAudio = start - start % 1920;
        mFrame = mVideo / 3600;
        mCounters[0] = mCounters[PMT_PID] = (int) ((mFrame + 24) / 25);
        mCounters[VIDEO_PID] = (int) mFrame;
        mCounters[AUDIO_PID] = (int) (mAudio / 1920);
    }

    static byte[] generate(double startSeconds, double seconds) {
        long start = (long) (startSeconds * 90000);
        return new TsMedia(start).until(start + (long) (seconds * 90000));
    }

    /** The size of a file of the given seconds from 0. */
    static long size(long seconds) {
        return 188 * (27 * seconds + (seconds * 90000 + 1919) / 1920);
    }

    /** Bytes from to to (inclusive, within size(seconds)) of a file of the given seconds, made a second at a time. */
    static void write(OutputStream out, long seconds, long from, long to) throws IOException {
        long block = from / 188 / BLOCK_PACKETS;
        TsMedia ts = new TsMedia(block * 8 * 90000);
        long position = block * BLOCK_PACKETS * 188;
        for (long t = block * 8 + 1; position <= to; t++) {
            byte[] piece = ts.until(Math.min(t, seconds) * 90000);
            int skip = (int) Math.max(0, from - position);
            int end = (int) Math.min(piece.length, to + 1 - position);
            if (end > skip) {
                out.write(piece, skip, end - skip);
            }
            position += piece.length;
        }
    }

    /** A live stream on the clock, each second once the clock has passed it, until out fails (the client closed). */
    static void live(OutputStream out) throws IOException, InterruptedException {
        long start = System.currentTimeMillis() / 1000 - LIVE_BEHIND;
        TsMedia ts = new TsMedia(start * 90000);
        for (long t = start + 1; ; t++) {
            Thread.sleep(Math.max(0, t * 1000 - System.currentTimeMillis()));
            out.write(ts.until(t * 90000));
            out.flush();
        }
    }

    /** The packets of the samples before end (90 kHz). */
    private byte[] until(long end) {
        mOut.reset();
        while (mVideo < end || mAudio < end) {
            if (mVideo <= mAudio) {
                if (mFrame % 25 == 0) {
                    section(0, 0x00, new byte[]{0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID});
                    section(PMT_PID, 0x02, new byte[]{(byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                            0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                            0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0});
                }
                pes(VIDEO_PID, 0xE0, mVideo, videoFrame(mFrame % 25 == 0, mFrame), mFrame % 25 == 0);
                mVideo += 3600;
                mFrame++;
            } else {
                byte[] adts = {(byte) 0xFF, (byte) 0xF1, 0x4C, (byte) 0x80, 0, 0, (byte) 0xFC, 0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};
                adts[4] = (byte) (adts.length >> 3);
                adts[5] = (byte) ((adts.length & 7) << 5 | 0x1F);
                pes(AUDIO_PID, 0xC0, mAudio, adts, false);
                mAudio += 1920;
            }
        }
        return mOut.toByteArray();
    }

    /** Access unit delimiter, then SPS and PPS before an IDR slice, or a P slice. */
    private static byte[] videoFrame(boolean idr, long frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nal(out, 0x09, new Bits().u(3, 7).done());
        if (idr) {
            // baseline profile, level 3.0, 320x180 (20x12 macroblocks, 12 lines cropped at the bottom)
            nal(out, 0x67, new Bits().u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(19).ue(11)
                    .u(1, 1).u(1, 1).u(1, 1).ue(0).ue(0).ue(0).ue(6).u(1, 0).done());
            nal(out, 0x68, new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0)
                    .u(1, 1).u(1, 0).u(1, 0).done());
            nal(out, 0x65, new Bits().ue(0).ue(7).ue(0).u(4, 0).ue((int) (frame / 25 % 2)).u(1, 0).u(1, 0).se(0).ue(0).done());
        } else {
            nal(out, 0x41, new Bits().ue(0).ue(5).ue(0).u(4, (int) (frame % 25 % 16)).u(1, 0).u(1, 0).u(1, 0).se(0).ue(0).done());
        }
        return out.toByteArray();
    }

    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    /** A PES packet in one TS packet; a muxer marks the one that starts a key frame as a random access point. */
    private void pes(int pid, int streamId, long pts, byte[] data, boolean keyFrame) {
        int length = streamId == 0xE0 ? 0 : data.length + 8;
        byte[] pes = new byte[14 + data.length];
        byte[] head = {0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) (0x01 | (pts >> 14) & 0xFE),
                (byte) (pts >> 7), (byte) (0x01 | pts << 1 & 0xFE)};
        System.arraycopy(head, 0, pes, 0, 14);
        System.arraycopy(data, 0, pes, 14, data.length);
        packet(pid, pes, pid == VIDEO_PID ? pts : -1, keyFrame);
    }

    private void section(int pid, int tableId, byte[] body) {
        byte[] s = new byte[1 + 8 + body.length + 4];
        int length = 5 + body.length + 4;
        s[0] = 0; // pointer field
        byte[] head = {(byte) tableId, (byte) (0xB0 | length >> 8), (byte) length, 0, 1, (byte) 0xC1, 0, 0};
        System.arraycopy(head, 0, s, 1, 8);
        System.arraycopy(body, 0, s, 9, body.length);
        int crc = crc32(s, 1, 8 + body.length);
        for (int i = 0; i < 4; i++) {
            s[9 + body.length + i] = (byte) (crc >> (24 - 8 * i));
        }
        packet(pid, s, -1, false);
    }

    /** One packet: the payload, padded with an adaptation field (holding the PCR if pcr >= 0). */
    private void packet(int pid, byte[] payload, long pcr, boolean randomAccess) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) (0x40 | pid >> 8);
        p[2] = (byte) pid;
        int adaptation = 184 - payload.length;
        p[3] = (byte) ((adaptation > 0 ? 0x30 : 0x10) | mCounters[pid]++ & 0x0F);
        if (adaptation > 0) {
            p[4] = (byte) (adaptation - 1);
            if (adaptation > 1) {
                p[5] = (byte) ((pcr >= 0 ? 0x10 : 0) | (randomAccess ? 0x40 : 0));
                for (int i = 6; i < 4 + adaptation; i++) {
                    p[i] = (byte) 0xFF;
                }
                if (pcr >= 0) {
                    byte[] field = {(byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1),
                            (byte) (pcr << 7 | 0x7E), 0};
                    System.arraycopy(field, 0, p, 6, 6);
                }
            }
        }
        System.arraycopy(payload, 0, p, 4 + adaptation, payload.length);
        mOut.write(p, 0, 188);
    }

    private static int crc32(byte[] data, int from, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = from; i < from + length; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    /** Writes the bit fields of an RBSP: fixed width, Exp-Golomb, and the stop bit. */
    private static final class Bits {
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
        private int mCurrent;
        private int mCount;

        Bits u(int width, int value) {
            for (int i = width - 1; i >= 0; i--) {
                mCurrent = mCurrent << 1 | (value >> i & 1);
                if (++mCount == 8) {
                    mBytes.write(mCurrent);
                    mCurrent = 0;
                    mCount = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int width = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(width - 1, 0).u(width, value + 1);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] done() {
            u(1, 1);
            while (mCount != 0) {
                u(1, 0);
            }
            return mBytes.toByteArray();
        }
    }
}
