/*
 * Static helpers for the player library: microsecond-to-second conversion, device checks against
 * the platform's DEVICE and MANUFACTURER strings, a low-RAM query, and a one-line library info
 * string stamped with the build time. Every member is static, and the only shared state is the
 * hour formatter.
 */
package tv.solvinia.mytvonline.exolib;

import android.app.ActivityManager;
import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Constant {
    /**
     * The static block sets the zone, so this formats to hour precision in UTC. printLibInfo uses
     * it for the build time stamp.
     */
    public static final SimpleDateFormat utcHourFormat = new SimpleDateFormat("yyyyMMddHH", Locale.ENGLISH);
    static {
        utcHourFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static long usToSec(long us) {
        // The unset and end-of-source sentinels pass through unchanged. Other values are
        // truncated, so 2,500,000 becomes 2.
        return (us == C.TIME_UNSET || us == C.TIME_END_OF_SOURCE) ? us : us / 1000000;
    }

    public static boolean isAmlogicGtvDevice() {
        return "GTV".equals(Util.DEVICE) && "CHANGHONG".equals(Util.MANUFACTURER);
    }

    public static boolean isRealtekAospDevice() {
        // include Z10/Z11/Z12 and Falcon Prime
        return (	Util.DEVICE.startsWith("Z10") ||
                    Util.DEVICE.startsWith("Z11") ||
                    Util.DEVICE.startsWith("Z12") ||
                    "FalconPrime".equals(Util.DEVICE)
                ) && "SOLVINIA".equals(Util.MANUFACTURER);
    }

    public static boolean isLowRamPlayerModel(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.isLowRamDevice();
    }

    public static String printLibInfo() {
        final StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("\ntv.solvinia.mytvonline.exolib(ExoLib) : 1.1.2(")
                .append(utcHourFormat.format(BuildConfig.BUILD_TIME)).append(')');
        return strBuilder.toString();
    }
}
