// Stand-in for the forked ExoPlayer: reads the data of PES packets into a track.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;

public interface ElementaryStreamReader {

    void seek();

    void createTracks(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator);

    /** A PES packet starts; pesTimeUs is its adjusted PTS or C.TIME_UNSET. */
    void packetStarted(long pesTimeUs, int flags);

    void consume(ParsableByteArray data) throws ParserException;

    void packetFinished();
}
