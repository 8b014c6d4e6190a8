/*
 * Measures how much media the player has buffered ahead of playback. sample keeps the largest gap
 * seen so far, and getBufferPercentage reports the current gap as a share of that peak.
 */
package tv.solvinia.mytvonline.exolib.util;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class BufferStatus {
    public final SimpleExoPlayer player;
    public long maxBuffered;
    public BufferStatus(SimpleExoPlayer player) {
        this.player = player;
    }
    public float getBufferPercentage() {
        if (maxBuffered == 0) {
            return 0;
        }
        // Example: buffered 8000, current 5000 and peak 6000 give 3000/6000 = 0.5, so the result
        // is a fraction, not a 0-100 value.
        return (float)(player.getBufferedPosition() - player.getCurrentPosition()) / (float)maxBuffered;
    }

    public void sample() {
        long buffered = player.getBufferedPosition() - player.getCurrentPosition();
        if (buffered > maxBuffered) {
            maxBuffered = buffered;
        }
    }
}
