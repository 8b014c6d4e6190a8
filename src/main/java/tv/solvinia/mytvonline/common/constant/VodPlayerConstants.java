/*
 * Holds the VOD player's enum constants, each a nested enum: playback states, control buttons and
 * cloud timeshift options.
 */
package tv.solvinia.mytvonline.common.constant;

public class VodPlayerConstants {

    public enum PlaybackState {
        PLAYING,
        PAUSED,
        BUFFERING,
        IDLE
    }

    public enum ControlButton {
        /**
         * NONE is declared first, so its ordinal is 0.
         */
        NONE,
        PREVIOUS, REWIND, PLAY_PAUSE, FORWARD, NEXT
    }

    public enum CloudTimeShiftOptions {
        NONE,
        AUDIO_TRACK,
        ASPECT_RATIO,
        SUBTITLE,
        JUMP_INTERVAL,
        INFO
    }
}
