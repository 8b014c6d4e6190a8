// Stand-in for the forked ExoPlayer: the Player members that follow from the others.
package com.google.android.exoplayer2;

public abstract class BasePlayer implements Player {

    @Override
    public final boolean isPlaying() {
        return getPlaybackState() == STATE_READY && getPlayWhenReady()
                && getPlaybackSuppressionReason() == PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    @Override
    public final void seekTo(long positionMs) {
        seekTo(getCurrentWindowIndex(), positionMs);
    }

    @Override
    public final void stop() {
        stop(false);
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }
}
