/*
 * Checks that SideLoadedSubripDecoder reads an SRT whose bytes are windows-1252 rather than UTF-8,
 * so accented letters come back intact in the decoded cues.
 */
package com.google.android.exoplayer2.text.subrip;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.text.Subtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class SideLoadedSubripDecoderTest {

    /** A side-loaded SRT in a legacy 8-bit code page is read with its own charset. */
    @Test
    public void detectsTheFileCharset() {
        // Three cues, at 1 to 3.5 s, 4 to 6 s and 7 to 9 s, each full of accented letters that
        // windows-1252 stores as single bytes.
        String srt = "1\n00:00:01,000 --> 00:00:03,500\nDéjà vu, très étrange à l'été.\n\n"
                + "2\n00:00:04,000 --> 00:00:06,000\nÇa, c'était une journée réussie, où tout a marché.\n\n"
                + "3\n00:00:07,000 --> 00:00:09,000\nLe garçon a mangé des crêpes près de la forêt.\n";
        byte[] data = srt.getBytes(Charset.forName("windows-1252"));

        // No charset is passed to the decoder, so it has to work one out from the bytes alone.
        Subtitle subtitle = new SideLoadedSubripDecoder().decode(data, data.length, false);

        // getCues takes microseconds: 2,000,000 is 2 s, inside the first cue, and 8,000,000 is 8
        // s, inside the third.
        assertEquals("Déjà vu, très étrange à l'été.",
                subtitle.getCues(2_000_000).get(0).text.toString());
        assertEquals("Le garçon a mangé des crêpes près de la forêt.",
                subtitle.getCues(8_000_000).get(0).text.toString());
    }
}
