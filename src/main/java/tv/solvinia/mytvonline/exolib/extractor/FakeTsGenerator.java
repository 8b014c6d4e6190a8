/*
 * Builds and parses a one-packet marker carrying a format id. Its header has the sync byte, the
 * transport error bit and a magic value in the low 16 bits, so DvbtScanExtractor drops such
 * packets as errored.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import android.util.Log;

import com.google.android.exoplayer2.util.ParsableByteArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FakeTsGenerator {

    public static final int FAKE_TS_HEADER_MAGIC = 0x464B;
    public static final byte TYPE_FORMAT = 0x61;
    public static final byte TYPE_END = 0x77;

    /**
     * Layout: 4-byte header, TYPE_FORMAT, id length byte, id bytes, TYPE_END.
     */
    public static void create(byte[] buffer, com.google.android.exoplayer2.Format format) {
        ByteBuffer b = ByteBuffer.wrap(buffer);
        // Sync byte, transport error bit set, magic in the low bytes.
        b.putInt(0x47800000 | FAKE_TS_HEADER_MAGIC);
        b.put(TYPE_FORMAT);
        Log.i("voider", "FakeTS formatid " + format.id);
        // Capped at 178 characters so the id fits one byte of length and a 188-byte packet.
        if (format.id .length() > 178)
            throw new RuntimeException("Format is so long!");
        b.put((byte) format.id .length());
        b.put(format.id .getBytes());
        b.put(TYPE_END);
        Log.i("voider", "Make FakeTS");
        ((Buffer) b).flip();
    }

    /**
     * Expects the position at the length byte, just after the header and the TYPE_FORMAT byte.
     */
    public static Format readFormat(ParsableByteArray tsPacket) {
        final int length = tsPacket.readUnsignedByte();
        byte[] codeBuffer = new byte[length];
        tsPacket.readBytes(codeBuffer, 0, length);
        final String id = new String(codeBuffer);
        return new Format(id);
    }
}
