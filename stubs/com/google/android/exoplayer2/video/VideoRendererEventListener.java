// Stand-in for the forked ExoPlayer: events of a video renderer.
package com.google.android.exoplayer2.video;

import android.os.Handler;

public interface VideoRendererEventListener {

    /** Delivers events to a listener on its handler. */
    final class EventDispatcher {

        public EventDispatcher(Handler handler, VideoRendererEventListener listener) {
        }
    }
}
