// Stand-in for the forked ExoPlayer: asked by the view to prepare playback again (retry button).
package com.google.android.exoplayer2;

public interface PlaybackPreparer {

    void preparePlayback();
}
