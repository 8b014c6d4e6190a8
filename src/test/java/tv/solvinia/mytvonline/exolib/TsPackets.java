/*
 * Writes 188-byte MPEG-TS packets into one growing buffer so tests can feed them to extractors.
 * packet lays out the header, an optional adaptation field and the payload, and the pes, keyframe
 * and pcr helpers build on it; section writes a PSI section with a pointer field. A separate
 * continuity counter is kept for each PID. The static helpers build section bytes (PAT, PMT,
 * descriptors) with a CRC-32/MPEG-2 that section then carries.
 */
package tv.solvinia.mytvonline.exolib;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Builds MPEG-TS packets and PSI/SI sections for tests. */
public final class TsPackets {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * One counter per 13-bit PID. Only the low 4 bits are written, so the counter wraps from 15 to
     * 0 in the packet header.
     */
    private final int[] cc = new int[0x2000];
    /** Sets the random access indicator on the next packet built. */
    private boolean randomAccess;

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public int size() {
        return out.size();
    }

    /** One packet carrying payload (at most 184 bytes), padded through the adaptation field. */
    public TsPackets packet(int pid, boolean unitStart, byte[] payload) {
        return packet(pid, unitStart, -1, payload);
    }

    /** pcr90k >= 0 puts a PCR in the adaptation field. */
    public TsPackets packet(int pid, boolean unitStart, long pcr90k, byte[] payload) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        // The PID's high 5 bits share this byte with the unit-start flag, so pid must be below
        // 0x2000.
        p[1] = (byte) ((unitStart ? 0x40 : 0) | (pid >> 8));
        p[2] = (byte) pid;
        int payloadLength = payload == null ? 0 : payload.length;
        // The adaptation field's length byte, then afLength more bytes, pad the packet. For
        // example, 100 payload bytes give 83; 183 give 0 (length byte only); 184 give -1 (no
        // adaptation field).
        int afLength = 184 - payloadLength - 1; // bytes after the length byte
        boolean hasPayload = payloadLength > 0;
        int pos = 4;
        if (pcr90k >= 0 || afLength >= 0) {
            // A PCR needs the flags byte plus 6 PCR bytes, 7 in all after the length byte.
            if (pcr90k >= 0 && afLength < 7) {
                throw new IllegalArgumentException("no room for PCR");
            }
            // 0x30 signals adaptation field plus payload, and 0x20 adaptation field only.
            p[3] = (byte) ((hasPayload ? 0x30 : 0x20) | (cc[pid] & 0x0F));
            if (!hasPayload) {
                // A packet without payload is all adaptation field: 183 bytes after the length
                // byte.
                afLength = 183;
            }
            p[pos++] = (byte) afLength;
            if (afLength > 0) {
                int flagsPos = pos++;
                p[flagsPos] = (byte) (randomAccess ? 0x40 : 0);
                // The 4 header bytes plus the length byte come before the field body, so the body
                // ends at 5 + afLength.
                int end = 5 + afLength;
                if (pcr90k >= 0) {
                    p[flagsPos] |= 0x10;
                    // The 33-bit base is split across 4 bytes plus 1 bit, followed by 6 reserved
                    // one-bits; the 9-bit extension stays 0.
                    p[pos++] = (byte) (pcr90k >> 25);
                    p[pos++] = (byte) (pcr90k >> 17);
                    p[pos++] = (byte) (pcr90k >> 9);
                    p[pos++] = (byte) (pcr90k >> 1);
                    p[pos++] = (byte) (((pcr90k & 1) << 7) | 0x7E);
                    p[pos++] = 0;
                }
                // Whatever the flags and PCR leave is filled with 0xFF stuffing up to the field's
                // end.
                Arrays.fill(p, pos, end, (byte) 0xFF);
                pos = end;
            }
        } else {
            p[3] = (byte) (0x10 | (cc[pid] & 0x0F));
        }
        if (hasPayload) {
            System.arraycopy(payload, 0, p, pos, payloadLength);
            // The counter advances only for packets that carry payload, as the TS continuity rule
            // requires.
            cc[pid]++;
        }
        out.write(p, 0, 188);
        // The random access flag applies to one packet only.
        randomAccess = false;
        return this;
    }

    /** A PES that starts a keyframe (random access indicator set), with a PCR. */
    public TsPackets keyframe(int pid, long pcr90k, int streamId, long pts90k, byte[] data) {
        randomAccess = true;
        return pes(pid, pcr90k, streamId, pts90k, data);
    }

    /** A PCR-only packet. */
    public TsPackets pcr(int pid, long pcr90k) {
        return packet(pid, false, pcr90k, null);
    }

    /** A PSI/SI section in one packet: pointer field 0, the section, 0xFF stuffing. */
    public TsPackets section(int pid, byte[] section) {
        // The section must fit 183 bytes after the pointer field; a longer one overruns the array.
        byte[] payload = new byte[184];
        Arrays.fill(payload, (byte) 0xFF);
        payload[0] = 0;
        System.arraycopy(section, 0, payload, 1, section.length);
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) (0x40 | (pid >> 8));
        p[2] = (byte) pid;
        // Every section packet carries payload, so the counter always advances here.
        p[3] = (byte) (0x10 | (cc[pid]++ & 0x0F));
        System.arraycopy(payload, 0, p, 4, 184);
        out.write(p, 0, 188);
        return this;
    }

    /** A PES packet with a PTS, in one TS packet. */
    public TsPackets pes(int pid, int streamId, long pts90k, byte[] data) {
        return pes(pid, -1, streamId, pts90k, data);
    }

    /** A PES packet with a PTS in one TS packet, with a PCR when pcr90k >= 0. */
    public TsPackets pes(int pid, long pcr90k, int streamId, long pts90k, byte[] data) {
        // 14 header bytes: start code 00 00 01, stream id, length, two flag bytes, header length
        // and a 5-byte PTS. data can be at most 170 bytes so the PES fits one packet.
        byte[] pes = new byte[14 + data.length];
        pes[2] = 1;
        pes[3] = (byte) streamId;
        // PES_packet_length counts the bytes after itself: 3 flag/length bytes, 5 PTS bytes and
        // the data.
        int length = 8 + data.length;
        pes[4] = (byte) (length >> 8);
        pes[5] = (byte) length;
        pes[6] = (byte) 0x80;
        // Only the PTS flag is set; the 5 in the next byte is the size of the PTS field.
        pes[7] = (byte) 0x80;
        pes[8] = 5;
        // The 33-bit PTS is split 3/15/15 bits, each part followed by a marker bit, with the
        // '0010' prefix in the first byte.
        pes[9] = (byte) (0x21 | ((pts90k >> 29) & 0x0E));
        pes[10] = (byte) (pts90k >> 22);
        pes[11] = (byte) (((pts90k >> 14) & 0xFE) | 1);
        pes[12] = (byte) (pts90k >> 7);
        pes[13] = (byte) (((pts90k << 1) & 0xFE) | 1);
        System.arraycopy(data, 0, pes, 14, data.length);
        return packet(pid, true, pcr90k, pes);
    }

    /** A long-form section: header, body, CRC-32/MPEG-2. */
    public static byte[] longSection(int tableId, int idExtension, int version, byte[] body) {
        // section_length counts the 5 bytes after it (id extension, version, section numbers), the
        // body and the 4-byte CRC.
        int sectionLength = 5 + body.length + 4;
        byte[] s = new byte[3 + sectionLength];
        s[0] = (byte) tableId;
        // Sets the syntax indicator and reserved bits; the length must fit the 12 bits left.
        s[1] = (byte) (0xB0 | (sectionLength >> 8));
        s[2] = (byte) sectionLength;
        s[3] = (byte) (idExtension >> 8);
        s[4] = (byte) idExtension;
        // Reserved bits and current_next_indicator are set; version takes bits 1 to 5.
        s[5] = (byte) (0xC1 | (version << 1));
        // Section number and last section number are both 0, so each section stands alone; callers
        // that split a table must patch these and recompute the CRC.
        s[6] = 0;
        s[7] = 0;
        System.arraycopy(body, 0, s, 8, body.length);
        // The CRC covers every byte before it and is stored big-endian.
        int crc = crc32(s, s.length - 4);
        s[s.length - 4] = (byte) (crc >> 24);
        s[s.length - 3] = (byte) (crc >> 16);
        s[s.length - 2] = (byte) (crc >> 8);
        s[s.length - 1] = (byte) crc;
        return s;
    }

    /** PAT body entries: program number, PMT PID pairs. */
    public static byte[] pat(int tsid, int... programAndPid) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < programAndPid.length; i += 2) {
            b.write(programAndPid[i] >> 8);
            b.write(programAndPid[i]);
            b.write(0xE0 | (programAndPid[i + 1] >> 8));
            b.write(programAndPid[i + 1]);
        }
        return longSection(0x00, tsid, 0, b.toByteArray());
    }

    /** A PMT; each stream is {type, pid} followed by its descriptor bytes in descriptors. */
    public static byte[] pmt(int program, int version, int pcrPid, int[][] streams, byte[][] descriptors) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // PCR PID first, then a program_info_length of 0, so there are no program-level
        // descriptors.
        b.write(0xE0 | (pcrPid >> 8));
        b.write(pcrPid);
        b.write(0xF0);
        b.write(0);
        for (int i = 0; i < streams.length; i++) {
            // A null array, or a null entry in it, gives that stream an empty ES_info loop.
            byte[] d = descriptors != null && descriptors[i] != null ? descriptors[i] : new byte[0];
            b.write(streams[i][0]);
            b.write(0xE0 | (streams[i][1] >> 8));
            b.write(streams[i][1]);
            b.write(0xF0 | (d.length >> 8));
            b.write(d.length);
            b.write(d, 0, d.length);
        }
        return longSection(0x02, program, version, b.toByteArray());
    }

    public static byte[] descriptor(int tag, byte[] body) {
        byte[] d = new byte[2 + body.length];
        d[0] = (byte) tag;
        // A single length byte, so body must be at most 255 bytes.
        d[1] = (byte) body.length;
        System.arraycopy(body, 0, d, 2, body.length);
        return d;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    /**
     * Processes the data most significant bit first with polynomial 0x04C11DB7, starting from all
     * ones and with no final XOR. Run over a whole section including its stored CRC, it returns 0.
     */
    public static int crc32(byte[] data, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }
}
