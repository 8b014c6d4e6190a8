// Stand-in for the forked ExoPlayer: the MPEG2 video reader (one sample per PES packet; the codec is not parsed).
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.util.MimeTypes;

public final class H262Reader extends SampleReader {

    public H262Reader() {
        super(MimeTypes.VIDEO_MPEG2, null);
    }
}
