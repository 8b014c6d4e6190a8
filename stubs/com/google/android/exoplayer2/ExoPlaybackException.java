// Stand-in for the forked ExoPlayer: a playback failure of the source, a renderer or the player (fork: not final).
package com.google.android.exoplayer2;

import android.os.SystemClock;

import java.io.IOException;

public class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;
    public final int rendererIndex;
    public final Format rendererFormat;
    public final int rendererFormatSupport;
    public final long timestampMs;

    protected ExoPlaybackException(int type, Throwable cause) {
        this(type, cause, C.INDEX_UNSET, null, RendererCapabilities.FORMAT_HANDLED);
    }

    private ExoPlaybackException(int type, Throwable cause, int rendererIndex, Format rendererFormat,
            int rendererFormatSupport) {
        super(cause);
        this.type = type;
        this.rendererIndex = rendererIndex;
        this.rendererFormat = rendererFormat;
        this.rendererFormatSupport = rendererFormatSupport;
        this.timestampMs = SystemClock.elapsedRealtime();
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex,
            Format rendererFormat, int rendererFormatSupport) {
        return new ExoPlaybackException(TYPE_RENDERER, cause, rendererIndex, rendererFormat, rendererFormatSupport);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause);
    }

    /**
     * Returns the cause for any type here, cast to Exception, while ExoPlayer first checks that
     * the type is TYPE_RENDERER and fails that check otherwise.
     */
    public Exception getRendererException() {
        return (Exception) getCause();
    }
}
