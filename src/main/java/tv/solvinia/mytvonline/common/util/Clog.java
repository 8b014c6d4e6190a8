/*
 * Wraps the inherited LogUtils printers so that release and error messages can also be appended to
 * the Firebase Crashlytics log. initWithCrashlytics must run first: it records the mode in
 * LOG_MODE and passes it to the inherited init. Until then LOG_MODE holds the int default 0. r and
 * e check LOG_MODE against MODE_CONSOLE on every call, while d only prints.
 */
package tv.solvinia.mytvonline.common.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import tv.solvinia.androidtvutil.log.LogUtils;

public class Clog extends LogUtils {
    /**
     * Mode set by initWithCrashlytics and read by r and e to decide whether to forward to
     * Crashlytics.
     */
    private static int LOG_MODE;

    /**
     * Overload that passes a null destination path to the four-argument version.
     */
    public static void initWithCrashlytics(int mode, String appName, boolean debug) {
        initWithCrashlytics(mode, appName, debug, null);
    }

    public static void initWithCrashlytics(int mode, String appName, boolean debug, String path) {
        LOG_MODE = mode;
        init(mode, appName, debug, path);
        // The logged flag is the constant true, so this line reports Crashlytics as enabled
        // whatever the mode.
        Log.d("Clog", "** initWithCrashlytics isCrashlyticsEnabled: " + true +
                " mode: " + parseLogModeToString(mode) + " header: " + appName + " isDebug: " + debug +
                " dest: " + path);
    }

    public static void r(String tag, String re) {
        // mode 1 (console) also forwards the message to Crashlytics
        if (MODE_CONSOLE == LOG_MODE) {
            FirebaseCrashlytics.getInstance().log(tag + ": " + re);
        }
        printReleaseLog(tag, re);
    }

    public static void e(String tag, String re) {
        if (MODE_CONSOLE == LOG_MODE) {
            FirebaseCrashlytics.getInstance().log(tag + ": " + re);
        }
        printErrorLog(tag, re);
    }

    /**
     * Debug output goes only to the inherited printer and never to Crashlytics.
     */
    public static void d(String tag, String re) {
        printDebugLog(tag, re);
    }

    /**
     * Gives a readable mode name for the init log line; any value other than the two known modes
     * reads as MODE_NONE.
     */
    private static final String parseLogModeToString(int mode) {
        switch (mode) {
            case MODE_CONSOLE:
                return "MODE_CONSOLE";

            case MODE_FILE:
                return "MODE_FILE";

            default:
                return "MODE_NONE";
        }
    }
}
