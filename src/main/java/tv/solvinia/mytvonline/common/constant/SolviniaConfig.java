/*
 * Holds fixed feature flags and two values set once at class load: the stack type and whether the
 * device counts as a lite model.
 */
package tv.solvinia.mytvonline.common.constant;

import tv.solvinia.mytvonline.common.util.SysPropertyUtils;

public class SolviniaConfig {
    public static final boolean SYSTEM_APP = true;
    public static final boolean GLAUNCHER = false;
    public static final boolean ATV = false;
    public static final boolean EXO = true;
    /**
     * Parsed from a fixed string, so this is always STACK_HIDL_JNI.
     */
    public static final StackType STACK_TYPE = StackType.getStackType("hidl_jni");

    /**
     * Devices with at most 1024 of memory count as lite models.
     */
    public static final boolean IS_LITE_MODEL = SysPropertyUtils.getRoProductPMemSize(0) <= 1024;

    /**
     * With both flags false as declared, this always returns false.
     */
    public static final boolean isGtv() {
        return GLAUNCHER || ATV;
    }
}
