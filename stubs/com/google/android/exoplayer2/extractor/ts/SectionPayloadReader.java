// Stand-in for the forked ExoPlayer: reads one complete PSI section.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

public interface SectionPayloadReader {

    void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
            TsPayloadReader.TrackIdGenerator idGenerator);

    /** The section from its table_id; for sections with CRC the limit leaves the CRC out. */
    void consume(ParsableByteArray sectionData);
}
