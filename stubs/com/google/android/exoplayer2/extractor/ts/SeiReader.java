// Stand-in for the forked ExoPlayer: the closed caption formats carried in video SEI messages (not read).
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.Format;

import java.util.List;

public final class SeiReader {

    public final List<Format> closedCaptionFormats;

    public SeiReader(List<Format> closedCaptionFormats) {
        this.closedCaptionFormats = closedCaptionFormats;
    }
}
