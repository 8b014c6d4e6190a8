// Stand-in for the forked ExoPlayer: events of a video renderer.
package com.google.android.exoplayer2.video;

import android.os.Handler;
import android.view.Surface;

public interface VideoRendererEventListener {

    default void onRenderedFirstFrame(Surface surface) {}

    /** Delivers events to a listener on its handler. */
    final class EventDispatcher {

        private final Handler handler;
        private final VideoRendererEventListener listener;

        public EventDispatcher(Handler handler, VideoRendererEventListener listener) {
            this.handler = listener != null ? handler : null;
            this.listener = listener;
        }

        public void renderedFirstFrame(Surface surface) {
            if (handler != null) {
                handler.post(() -> listener.onRenderedFirstFrame(surface));
            }
        }
    }
}
