// Stand-in for the forked ExoPlayer: the playback position fell out of a live window.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {

    public BehindLiveWindowException() {
        super();
    }
}
