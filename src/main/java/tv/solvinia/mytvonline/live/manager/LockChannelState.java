/*
 * Models a channel's lock state as four states, each with a fixed integer value, and tells whether
 * playback is allowed.
 */
package tv.solvinia.mytvonline.live.manager;

public enum LockChannelState {
    UNLOCKED(0),
    LOCKED(1),
    PIN_ALLOWED(2),
    PIN_DENIED(3);
    int val;

    LockChannelState(int val) {
        this.val = val;
    }

    public int getValue() {
        return this.val;
    }

    /**
     * PIN_DENIED reports LOCKED's value 1, so a denied PIN is stored as plain locked. Every other
     * state returns its own value.
     */
    public int getValueForStack() {
        switch (this) {
            case PIN_DENIED:
                return LOCKED.getValue();
            default:
                return getValue();
        }
    }

    public boolean isPlayAllowed() {
        switch (this) {
            case LOCKED:
            case PIN_DENIED:
                return false;
            default:
                return true;
        }
    }

    public boolean isLocked() {
        return (this == LOCKED);
    }

    public boolean isPinDenied() {
        return (this == PIN_DENIED);
    }
}
