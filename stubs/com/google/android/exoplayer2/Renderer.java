// Stand-in for the forked ExoPlayer: renders one type of track (not run by the stand-in player).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.util.MediaClock;

public interface Renderer extends RendererCapabilities {

    int STATE_DISABLED = 0;
    int STATE_ENABLED = 1;
    int STATE_STARTED = 2;

    int getState();

    MediaClock getMediaClock();

    boolean isReady();

    boolean isEnded();

    void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;
}
