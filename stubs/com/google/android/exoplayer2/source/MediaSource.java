// Stand-in for the forked ExoPlayer: media to play; loaded by the stand-in player through load().
package com.google.android.exoplayer2.source;

import android.os.Handler;

import java.io.IOException;

public interface MediaSource {

    /** Identifies the period being loaded. */
    final class MediaPeriodId {

        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }
    }

    void addEventListener(Handler handler, MediaSourceEventListener eventListener);

    void removeEventListener(MediaSourceEventListener eventListener);

    /** Loads the media on the calling (loading) thread into the loader, until it ends or is canceled. */
    void load(MediaLoader loader) throws IOException, InterruptedException;
}
