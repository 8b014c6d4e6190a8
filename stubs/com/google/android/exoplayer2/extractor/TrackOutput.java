// Stand-in for the forked ExoPlayer: receives one track's format and samples.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.ParsableByteArray;

public interface TrackOutput {

    void format(Format format);

    void sampleData(ParsableByteArray data, int length);

    /** Ends a sample of size bytes, the last of which ends offset bytes before the data given so far. */
    void sampleMetadata(long timeUs, int flags, int size, int offset);
}
