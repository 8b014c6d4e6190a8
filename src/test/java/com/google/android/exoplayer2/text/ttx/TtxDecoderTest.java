/*
 * Builds teletext data units by hand and checks that TtxDecoder turns only the page named in its
 * initialization data into cues. Helpers give each character odd parity and reversed bit order,
 * fill 40-byte rows, and wrap each row in a 46-byte unit addressed by magazine and row. concat
 * then joins the units into one stream for the decoder.
 */
package com.google.android.exoplayer2.text.ttx;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TtxDecoderTest {
    /** Hamming 8/4 code words of the nibbles 0..15, in transmission bit order. */
    private static final int[] HAMMING = {
            0xA8, 0x40, 0x92, 0x7A, 0x26, 0xCE, 0x1C, 0xF4, 0x0B, 0xE3, 0x31, 0xD9, 0x85, 0x6D, 0xBF, 0x57};

    /** A character with odd parity, bits reversed as sent. */
    static byte ch(char c) {
        // Sets bit 7 when c has an even number of one bits, so the total comes out odd; ' ' (0x20)
        // has one bit and stays 0x20.
        int v = c | (Integer.bitCount(c) % 2 == 0 ? 0x80 : 0);
        // Reversing all 32 bits and keeping the top byte yields the low byte reversed, so 0x20
        // becomes 0x04.
        return (byte) (Integer.reverse(v) >>> 24);
    }

    /** One 46-byte EBU teletext data unit for a row of a magazine. */
    static byte[] unit(int magazine, int row, byte[] data) {
        byte[] u = new byte[46];
        u[0] = 0x02;
        u[1] = 0x2C;
        u[2] = (byte) (0xE0 | 10);
        u[3] = (byte) 0xE4;
        // The magazine's low three bits plus the row's lowest bit make one nibble and the rest of
        // the row the next: magazine 1, row 20 gives HAMMING[1], then HAMMING[10].
        u[4] = (byte) HAMMING[(magazine & 7) | ((row & 1) << 3)];
        u[5] = (byte) HAMMING[row >> 1];
        // Row data starts at byte 6, so a 40-byte row fills the unit exactly.
        System.arraycopy(data, 0, u, 6, data.length);
        return u;
    }

    static byte[] row(String text) {
        byte[] data = new byte[40];
        // Unused columns hold encoded spaces; the text must be at most 40 characters long.
        Arrays.fill(data, ch(' '));
        for (int i = 0; i < text.length(); i++) {
            data[i] = ch(text.charAt(i));
        }
        return data;
    }

    /** Page header: page number, erase-page flag, national option 0 (English), 32 blank chars. */
    static byte[] header(int page) {
        byte[] data = new byte[40];
        Arrays.fill(data, ch(' '));
        // Units nibble first, then tens nibble: page 0x88 puts HAMMING[8] in both bytes.
        data[0] = (byte) HAMMING[page & 0xF];
        data[1] = (byte) HAMMING[page >> 4];
        data[2] = (byte) HAMMING[0];
        data[3] = (byte) HAMMING[8];
        data[4] = (byte) HAMMING[0];
        data[5] = (byte) HAMMING[0];
        data[6] = (byte) HAMMING[0];
        data[7] = (byte) HAMMING[0];
        return data;
    }

    /** The subtitle page chosen by the PMT descriptor becomes cues; other pages are ignored. */
    @Test
    public void subtitlePageBecomesCues() {
        // The initialization bytes give magazine 1 and page 0x88, matching the first header below;
        // magazine 2 carries the same page number, but its row is expected to be dropped.
        TtxDecoder decoder = new TtxDecoder(Collections.singletonList(new byte[] {1, (byte) 0x88}));
        byte[] data = concat(
                unit(1, 0, header(0x88)),
                unit(1, 20, row("  Price #5")),
                unit(2, 0, header(0x88)),
                unit(2, 22, row("other page")));

        Subtitle subtitle = decoder.decode(data, data.length, false);

        List<Cue> cues = subtitle.getCues(0);
        assertEquals(1, cues.size());
        // The row's '#' is expected back as a pound sign, and trim removes the two leading spaces.
        assertEquals("Price \u00a35", cues.get(0).text.toString().trim());
        // Row 20 is expected to place the cue's line at 20/26.
        assertEquals(20f / 26, cues.get(0).line, 0.0001f);
    }

    static byte[] concat(byte[]... parts) {
        // Sums the part lengths first, then copies each part in right after the previous one.
        int length = 0;
        for (byte[] p : parts) {
            length += p.length;
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }
}
