/*
 * Holds two process-wide static offsets, a server one and a manual one, which EpgOffsetCalculator
 * stores in milliseconds. clear resets both to zero, so later conversions add nothing.
 */
package tv.solvinia.mytvonline.common.manager;

class EpgOffsetTime {

    private static int mServerOffset = 0;
    private static int mManualOffset = 0;

    static void clear() {
        mServerOffset = 0;
        mManualOffset = 0;
    }

    static int getServerOffset() {
        return mServerOffset;
    }

    static void setServerOffset(int offset) {
        mServerOffset = offset;
    }

    static int getManualOffset() {
        return mManualOffset;
    }

    static void setManualOffset(int offset) {
        mManualOffset = offset;
    }
}
