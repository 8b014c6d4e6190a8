package tv.solvinia.mytvonline.common.dialog;

import tv.solvinia.mytvonline.common.constant.SolviniaConfig;

public class DialogPolicy {
    public static boolean showSystemVersion() {
        // True exactly when SolviniaConfig.SYSTEM_APP is set.
        return SolviniaConfig.SYSTEM_APP;
    }
}
