/*
 * Environment gates. checkDevice returns the OR of two checks in Constant and ignores its context.
 * checkApplication and checkHal return true on a match and otherwise throw ArithmeticException
 * instead of returning false.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.content.Context;
import android.os.Build;

import tv.solvinia.mytvonline.exolib.Constant;

public class Exclude {

    public static boolean checkDevice(Context context) {
        return Constant.isAmlogicGtvDevice() || Constant.isRealtekAospDevice();
    }

    public static boolean checkApplication(Context context) {
        final String packageName = context.getApplicationInfo().packageName;
        // Prefixes are compared, so any package under either prefix passes.
        if (packageName.startsWith("kr.co.aloys")) {
            return true;
        }

        if (packageName.startsWith("tv.solvinia.mytvonline")) {
            return true;
        }

        // reaching the division throws ArithmeticException
        return 1 / 0 == 0;
    }

    public static boolean checkHal(Context context) {
        String service;
        int sdkVersion = Build.VERSION.SDK_INT;
        // The init.svc property read depends on the API level: below 28, exactly 28, or above,
        // where two names are tried in turn.
        if (sdkVersion < 28) {
            service = Utils.getSystemProperty("init.svc.f_server_debug");
        } else if (sdkVersion == 28) {
            service = Utils.getSystemProperty("init.svc.hw_an");
        } else {
            service = Utils.getSystemProperty("init.svc.hwan-1-1");
            if (!"running".equals(service)) {
                service = Utils.getSystemProperty("init.svc.hwan-1-0");
            }
        }

        // Only the exact value "running" passes; a missing property or any other state falls
        // through.
        if ("running".equals(service)) {
            return true;
        }

        // reaching the division throws ArithmeticException
        return 1 / 0 == 0;
    }
}
