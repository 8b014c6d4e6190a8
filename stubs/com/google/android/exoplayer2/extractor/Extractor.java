// Stand-in for the forked ExoPlayer: reads a container from an ExtractorInput into an ExtractorOutput.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;

public interface Extractor {

    int RESULT_CONTINUE = 0;
    /** Read again from PositionHolder.position. */
    int RESULT_SEEK = 1;
    int RESULT_END_OF_INPUT = C.RESULT_END_OF_INPUT;

    boolean sniff(ExtractorInput input) throws IOException, InterruptedException;

    void init(ExtractorOutput output);

    int read(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException;

    /**
     * Fork: the form the loader calls. When RESULT_SEEK comes back with holder.dataspec set, the
     * loader reopens with that spec at PositionHolder.position.
     */
    default int read(ExtractorInput input, PositionHolder seekPosition, DataSpecHolder holder)
            throws IOException, InterruptedException {
        return read(input, seekPosition);
    }

    /** Fork: called by the HLS chunk loader before a reused extractor reads the next chunk. */
    default void updateInput(DataSpec dataSpec, long chunkStartTimeUs, Format format,
            TimestampAdjuster timestampAdjuster, DefaultExtractorInput input) {}

    void seek(long position, long timeUs);

    void release();
}
