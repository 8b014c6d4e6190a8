/*
 * Parses the fixed header of a legacy TS index file. It checks a magic word, keeps the start and
 * end times and skips the other 32-bit fields, so getDuration is their difference in the file's
 * own unit.
 */
package tv.solvinia.mytvonline.exolib.util;

import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Legacy support for a TS index header.
 */
public class LegacyTsIx {

    public final ParsableByteArray data;
    public int startTime;
    public int endTime;

    public LegacyTsIx(ParsableByteArray data) throws IOException {
        this.data = data;
        // The magic is accepted in either of the first two words. Because the second read runs
        // only when the first fails, the fields below start at offset 4 or 8.
        if (data.readUnsignedInt() != 0x12447788L
                && data.readUnsignedInt() != 0x12447788L) {
            throw new FileNotFoundException("Can't found MAGIC");
        }

        data.readUnsignedInt();

        data.readUnsignedInt();
        data.readInt();
        startTime = data.readInt();
        endTime = data.readInt();
        data.readInt();
        data.readInt();
        data.readInt();
        data.readInt();

        data.readUnsignedInt();
        data.readUnsignedInt();
    }

    public static LegacyTsIx create(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            // 52 bytes covers the longer layout: 8 bytes up to the magic plus eleven 4-byte
            // fields.
            byte[] data = new byte[52];
            fis.read(data);
            return new LegacyTsIx(new ParsableByteArray(data));
        } finally {
            fis.close();
        }
    }

    public int getDuration() {
        return endTime - startTime;
    }
}
