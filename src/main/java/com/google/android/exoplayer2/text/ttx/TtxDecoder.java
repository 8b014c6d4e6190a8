/*
 * Decodes teletext subtitle samples by passing them to one TtxParser and wrapping the parser's
 * rows as a TtxSubtitle; the page to show comes from the first initialization entry.
 */
package com.google.android.exoplayer2.text.ttx;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.List;

public final class TtxDecoder extends SimpleSubtitleDecoder {

    private final TtxParser parser;
    private TtxSubtitle lastSubtitle;

    public TtxDecoder(List<byte[]> initializationData)
    {
        super("TtxDecoder");

        lastSubtitle = TtxSubtitle.EMPTY;


        ParsableByteArray buffer = new ParsableByteArray(initializationData.get(0));

        int hibyte = buffer.readUnsignedByte();
        int lowbyte = buffer.readUnsignedByte();

        // The first two bytes form a big-endian page, e.g. 0x01 0x88 gives 0x188, matching the
        // parser's (magazine << 8) | page value.
        int ttx_magazine = (hibyte << 8) | lowbyte;

        parser = new TtxParser(ttx_magazine);
    }

    @Override
    protected Subtitle decode(byte[] data, int size, boolean reset) {
        if (reset) {
            parser.reset();
        }

        // A positive count rebuilds cues from every stored row, zero returns the previous
        // subtitle, and a negative count switches to EMPTY.
        int lineRtn = parser.decode(data, size);
        if (lineRtn > 0) {
            lastSubtitle = new TtxSubtitle(parser.buildCueList());
        }
        else {
            if (lineRtn == 0)
                return lastSubtitle;
            if (lineRtn < 0)
                lastSubtitle = TtxSubtitle.EMPTY;
        }

        return lastSubtitle;
    }
}
