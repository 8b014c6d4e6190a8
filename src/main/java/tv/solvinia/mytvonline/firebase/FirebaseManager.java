/*
 * Sets up crash reporting: init tags Firebase Crashlytics with a device identifier and firmware
 * details read from system properties, then starts an ANR watchdog. The watchdog's listener
 * records each detected hang as a non-fatal exception. Callers share one lazily created instance
 * through getInstance, and each init call starts another watchdog thread.
 */
package tv.solvinia.mytvonline.firebase;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import tv.solvinia.mytvonline.common.manager.SystemInfoManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;

public class FirebaseManager {
    private static FirebaseManager instance;

    /**
     * Called on the watchdog's thread when the main thread stays blocked; the hang reaches
     * Crashlytics as a non-fatal report that carries the ANRError's stack.
     */
    private ANRWatchDog.ANRListener mOnAnrListener = new ANRWatchDog.ANRListener() {
        @Override
        public void onAppNotResponding(ANRError error) {
            Log.d("FirebaseManager", "Anr Occured: " + error.toString());
            // ANR 발생 시 처리
            FirebaseCrashlytics.getInstance().recordException(error);
        }
    };

    public static FirebaseManager getInstance() {
        if (instance == null)
            instance = new FirebaseManager();

        return instance;
    }

    private FirebaseManager() {

    }

    /**
     * Keys are set before the watchdog starts, so any ANR it records already carries them.
     */
    public void init(Context context) {
        initCrashlytics(context);
        startAnrWatchdog();
    }

    public void release() {
        Clog.r("FirebaseManager", "release");
    }

    private void initCrashlytics(Context context) {
        // An empty or missing MAC becomes "unknown", so every report still has a user ID.
        String eth0Mac = SystemInfoManager.getEthernetMac(true); // eth0's mac address
        if (TextUtils.isEmpty(eth0Mac))
            eth0Mac = "unknown";

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        crashlytics.setUserId(eth0Mac);
        // "0" and "0x0" are the defaults passed for absent properties; the default date "0" is
        // shorter than six characters, so this key is then set to null.
        crashlytics.setCustomKey("Build Date", parseBuildDateToString(context, SysPropertyUtils.getDvbStackDate("0")));
        crashlytics.setCustomKey("System ID", SysPropertyUtils.getLoaderSystemId("0x0"));
        crashlytics.setCustomKey("Firmware Version", SysPropertyUtils.getSystemVer());
        // A revision of 12 is stored as "r12".
        crashlytics.setCustomKey("Firmware Revision", parseRevisionToString(SysPropertyUtils.getDvbStackRevision(0)));
    }

    private void startAnrWatchdog() {
        ANRWatchDog anrWatchDog = new ANRWatchDog();

        // Hangs are reported even while a debugger is attached, and only the main thread's stack
        // is captured.
        anrWatchDog.setIgnoreDebugger(true);
        anrWatchDog.setReportMainThreadOnly();
        anrWatchDog.setANRListener(mOnAnrListener);

        anrWatchDog.start();
    }

    private String parseRevisionToString(int revision) {
        return "r" + String.format("%d", revision);
    }

    /**
     * Splits the string by position (first four characters year, next two month, the rest day) and
     * reorders them to match the system date-format setting. A null setting or any other pattern
     * returns the input unchanged; with exactly six characters the day part is empty.
     */
    private String parseBuildDateToString(Context context, String date) {
        if (date == null || date.length() < 6)
            return null;

        String year = date.substring(0, 4);
        String month = date.substring(4, 6);
        String day = date.substring(6);
        String format = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);

        if (format == null)
            return date;
        else if (format.equals("MM-dd-yyyy"))
            return month + "-" + day + "-" + year;
        else if (format.equals("dd-MM-yyyy"))
            return day + "-" + month + "-" + year;
        else if (format.equals("yyyy-MM-dd"))
            return year + "-" + month + "-" + day;
        else
            return date;
    }
}
