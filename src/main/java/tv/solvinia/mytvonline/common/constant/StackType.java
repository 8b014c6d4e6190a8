/*
 * Lists the TV stack variants and maps lowercase configuration names to them, falling back to
 * STACK_NONE for any name it doesn't recognise.
 */
package tv.solvinia.mytvonline.common.constant;

public enum StackType {
    STACK_NONE(0), STACK_DVB(1), STACK_LEGACY_HIDL(2), STACK_HIDL_JNI(3), STACK_JNI(4);

    private int value;

    StackType(int value) {
        this.value = value;
    }

    public static StackType getStackType(String value) {
        // Matching is case-sensitive, so "DVB" gives STACK_NONE, and a null argument throws
        // NullPointerException.
        switch (value) {
            case "dvb":
                return StackType.STACK_DVB;
            case "legacy_hidl":
                return StackType.STACK_LEGACY_HIDL;
            case "hidl_jni":
                return StackType.STACK_HIDL_JNI;
            case "jni":
                return StackType.STACK_JNI;
            default:
                return StackType.STACK_NONE;
        }
    }
}
