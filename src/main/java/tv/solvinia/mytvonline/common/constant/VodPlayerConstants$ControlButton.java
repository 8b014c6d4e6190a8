package tv.solvinia.mytvonline.common.constant;

/**
 * Declaration order sets ordinal() and values() order; reordering changes both.
 */
public enum VodPlayerConstants$ControlButton {
    NONE,
    PREVIOUS, REWIND, PLAY_PAUSE, FORWARD, NEXT
}
