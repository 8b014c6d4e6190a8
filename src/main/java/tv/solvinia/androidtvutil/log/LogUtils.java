/*
 * Sends log lines through one static setup that init replaces as a whole. MODE_CONSOLE, the
 * setting before any init, writes to logcat; MODE_FILE appends to the file at sPath; MODE_NONE or
 * any other value drops the line. Debug lines pass only after init with debug true, while release
 * and error lines ignore that flag.
 */
package tv.solvinia.androidtvutil.log;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class LogUtils {
    public static final int MODE_NONE = 0;
    public static final int MODE_CONSOLE = 1;
    public static final int MODE_FILE = 2;

    private static int sMode = MODE_CONSOLE;
    private static String sAppName = "";
    private static boolean sDebug = false;
    private static String sPath;

    public static void init(int mode, String appName, boolean debug, String path) {
        sMode = mode;
        // A null appName becomes empty so the prefix never reads "null"; it is joined to the tag
        // with no separator, so "App" and "Main" give the tag "AppMain".
        sAppName = appName != null ? appName : "";
        sDebug = debug;
        sPath = path;
    }

    public static void printReleaseLog(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void logRelease(String tag, String msg) {
        printReleaseLog(tag, msg);
    }

    public static void printDebugLog(String tag, String msg) {
        if (sDebug) {
            print(Log.DEBUG, tag, msg);
        }
    }

    public static void printErrorLog(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    private static void print(int priority, String tag, String msg) {
        if (sMode == MODE_CONSOLE) {
            Log.println(priority, sAppName + tag, String.valueOf(msg));
        } else if (sMode == MODE_FILE && sPath != null) {
            // Opened in append mode and closed again for every line; in MODE_FILE with a null path
            // the line is dropped, and a write failure only goes to logcat.
            try (FileWriter writer = new FileWriter(sPath, true)) {
                writer.write(sAppName + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.e("LogUtils", "write failed: " + e.getMessage());
            }
        }
    }
}
