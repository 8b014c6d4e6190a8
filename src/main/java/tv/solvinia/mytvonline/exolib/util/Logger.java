/*
 * Thin wrapper over android.util.Log that prefixes each line with sub and drops messages below the
 * set priority; the five level methods all go through print.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.util.Log;

/**
 * Logs "sub: message" under tag. A message is formatted only when arguments are given. Output is
 * on when enabled and the priority is at or above level (android.util.Log priorities).
 */
public class Logger {
    public final String tag;
    public final String sub;
    public final boolean enabled;
    public final int level;

    public Logger(String tag, String sub) {
        // Enabled at INFO, so v and d print nothing with this constructor.
        this(tag, sub, true, Log.INFO);
    }

    public Logger(String tag, String sub, boolean enabled, int level) {
        this.tag = tag;
        this.sub = sub;
        this.enabled = enabled;
        this.level = level;
    }

    /**
     * Log priorities rise from VERBOSE (2) to ERROR (6); with level INFO (4), WARN (5) passes and
     * DEBUG (3) does not.
     */
    public boolean isEnable(int priority) {
        return enabled && priority >= level;
    }

    public boolean isEnableV() {
        return isEnable(Log.VERBOSE);
    }

    public boolean isEnableD() {
        return isEnable(Log.DEBUG);
    }

    public boolean isEnableI() {
        return isEnable(Log.INFO);
    }

    public void v(String fmt, Object... args) {
        print(Log.VERBOSE, fmt, args);
    }

    public void d(String fmt, Object... args) {
        print(Log.DEBUG, fmt, args);
    }

    public void i(String fmt, Object... args) {
        print(Log.INFO, fmt, args);
    }

    public void w(String fmt, Object... args) {
        print(Log.WARN, fmt, args);
    }

    public void e(String fmt, Object... args) {
        print(Log.ERROR, fmt, args);
    }

    public final void print(int priority, String fmt, Object[] args) {
        if (isEnable(priority)) {
            // With no arguments fmt is printed as is, so a '%' in a plain message is never parsed
            // as a format.
            String msg = args.length != 0 ? String.format(fmt, args) : fmt;
            Log.println(priority, tag, sub + ": " + msg);
        }
    }
}
