/*
 * Re-encodes side-loaded SubRip data before parsing: ICU guesses the charset of the first size
 * bytes, the text is turned into platform default charset bytes, and the parent parses those; if
 * that throws IOException, the original bytes are parsed.
 */
package com.google.android.exoplayer2.text.subrip;

import com.google.android.exoplayer2.text.Subtitle;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.IOException;
import java.util.Arrays;

public class SideLoadedSubripDecoder extends SubripDecoder {
    @Override
    protected Subtitle decode(byte[] data, int size, boolean reset) {
        CharsetDetector det = new CharsetDetector();
        det.setText(Arrays.copyOf(data, size));

        CharsetMatch match = det.detect();

        try {
            byte[] bstm = match.getString().getBytes();
            return super.decode(bstm, bstm.length, reset);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return super.decode(data, size, reset);
    }
}
