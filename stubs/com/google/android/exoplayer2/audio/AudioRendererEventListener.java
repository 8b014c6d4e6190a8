// Stand-in for the forked ExoPlayer: events of an audio renderer.
package com.google.android.exoplayer2.audio;

import android.os.Handler;

public interface AudioRendererEventListener {

    default void onAudioSessionId(int audioSessionId) {}

    /** Delivers events to a listener on its handler. */
    final class EventDispatcher {

        private final Handler handler;
        private final AudioRendererEventListener listener;

        public EventDispatcher(Handler handler, AudioRendererEventListener listener) {
            this.handler = listener != null ? handler : null;
            this.listener = listener;
        }

        public void audioSessionId(int audioSessionId) {
            if (handler != null) {
                handler.post(() -> listener.onAudioSessionId(audioSessionId));
            }
        }
    }
}
