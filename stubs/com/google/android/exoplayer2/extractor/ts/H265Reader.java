// Stand-in for the forked ExoPlayer: the H265 video reader (one sample per PES packet; the codec is not parsed).
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.util.MimeTypes;

public final class H265Reader extends SampleReader {

    public H265Reader(SeiReader seiReader) {
        super(MimeTypes.VIDEO_H265, null);
    }
}
