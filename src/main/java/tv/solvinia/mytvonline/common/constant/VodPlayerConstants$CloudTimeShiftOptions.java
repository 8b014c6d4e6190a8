package tv.solvinia.mytvonline.common.constant;

/**
 * Declaration order sets ordinal() and values() order; reordering changes both.
 */
public enum VodPlayerConstants$CloudTimeShiftOptions {
    NONE,
    AUDIO_TRACK,
    ASPECT_RATIO,
    SUBTITLE,
    JUMP_INTERVAL,
    INFO
}
