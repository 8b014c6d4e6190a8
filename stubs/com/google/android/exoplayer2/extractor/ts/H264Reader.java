// Stand-in for the forked ExoPlayer: the H264 video reader (one sample per PES packet; the codec is not parsed).
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.util.MimeTypes;

public final class H264Reader extends SampleReader {

    public H264Reader(SeiReader seiReader, boolean allowNonIdrKeyframes, boolean detectAccessUnits) {
        super(MimeTypes.VIDEO_H264, null);
    }
}
