// Stand-in for the forked ExoPlayer: base of renderers; the life-cycle hooks are there to override (the stand-in player feeds no samples).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.util.MediaClock;

public abstract class BaseRenderer implements Renderer {

    private final int trackType;
    private final FormatHolder formatHolder = new FormatHolder();
    private int state = STATE_DISABLED;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
    }

    @Override
    public final int getTrackType() {
        return trackType;
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public MediaClock getMediaClock() {
        return null;
    }

    protected final FormatHolder getFormatHolder() {
        formatHolder.format = null;
        return formatHolder;
    }

    /** Whether the stream has data to read; the stand-in has no renderer streams. */
    protected final boolean isSourceReady() {
        return false;
    }

    /** Reads from the renderer's stream: nothing here (C.RESULT_NOTHING_READ). */
    protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
        return C.RESULT_NOTHING_READ;
    }

    protected void onEnabled(boolean joining) throws ExoPlaybackException {}

    protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {}

    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {}

    protected void onStarted() throws ExoPlaybackException {}

    protected void onStopped() throws ExoPlaybackException {}

    protected void onDisabled() {}

    protected void onReset() {}
}
