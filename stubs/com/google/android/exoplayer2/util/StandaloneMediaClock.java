// Stand-in for the forked ExoPlayer: a media clock that runs from a Clock at the playback speed.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;

public final class StandaloneMediaClock implements MediaClock {

    private final Clock clock;
    private boolean started;
    private long baseUs;
    private long baseElapsedMs;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;

    public StandaloneMediaClock(Clock clock) {
        this.clock = clock;
    }

    public void start() {
        if (!started) {
            baseElapsedMs = clock.elapsedRealtime();
            started = true;
        }
    }

    public void stop() {
        if (started) {
            resetPosition(getPositionUs());
            started = false;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void resetPosition(long positionUs) {
        baseUs = positionUs;
        if (started) {
            baseElapsedMs = clock.elapsedRealtime();
        }
    }

    @Override
    public long getPositionUs() {
        if (!started) {
            return baseUs;
        }
        long elapsedUs = C.msToUs(clock.elapsedRealtime() - baseElapsedMs);
        // This stub multiplies elapsed microseconds by the speed at every speed, while ExoPlayer
        // adds them unchanged at speed 1 and otherwise multiplies elapsed milliseconds by the
        // speed rounded to thousandths.
        return baseUs + (long) (elapsedUs * playbackParameters.speed);
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        if (started) {
            resetPosition(getPositionUs());
        }
        this.playbackParameters = playbackParameters;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }
}
