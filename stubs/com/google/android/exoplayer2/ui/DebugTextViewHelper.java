// Stand-in for the forked ExoPlayer: writes the player's state, position and formats into a TextView once a second.
package com.google.android.exoplayer2.ui;

import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class DebugTextViewHelper implements Runnable {

    private final SimpleExoPlayer player;
    private final TextView textView;
    private boolean started;

    public DebugTextViewHelper(SimpleExoPlayer player, TextView textView) {
        this.player = player;
        this.textView = textView;
    }

    /**
     * Only the one-second repost refreshes the text; ExoPlayer's helper also registers as a player
     * listener and refreshes when the state changes.
     */
    public final void start() {
        if (!started) {
            started = true;
            run();
        }
    }

    public final void stop() {
        if (started) {
            started = false;
            textView.removeCallbacks(this);
        }
    }

    @Override
    public final void run() {
        Format video = player.getVideoFormat();
        Format audio = player.getAudioFormat();
        textView.setText("playWhenReady:" + player.getPlayWhenReady() + " playbackState:"
                + player.getPlaybackState() + " window:" + player.getCurrentWindowIndex()
                + " position:" + player.getCurrentPosition()
                + (video == null ? "" : "\n" + video.sampleMimeType + " " + video.width + "x" + video.height)
                + (audio == null ? "" : "\n" + audio.sampleMimeType));
        textView.removeCallbacks(this);
        textView.postDelayed(this, 1000);
    }
}
