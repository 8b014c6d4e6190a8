// Stand-in for the forked ExoPlayer: receives an extractor's tracks and seek map.
package com.google.android.exoplayer2.extractor;

public interface ExtractorOutput {

    TrackOutput track(int id, int type);

    void endTracks();

    void seekMap(SeekMap seekMap);
}
