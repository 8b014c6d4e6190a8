/*
 * Reads device identity from the MOLTvManager service. It prefers the MAC in the bundle from
 * appOttGetDevice(-1) and falls back to the manager's own getters when that bundle is null or has
 * an empty "mac". getMacAddress upper-cases the result and appends " (Proxy)" when the proxy MAC
 * system property is set. getDeviceInfo packs MAC and serial into a DeviceInfo. Both catch any
 * exception, print its trace and return whatever was built so far, which may be null.
 */
package tv.solvinia.mytvonline.common.util;

import android.os.Bundle;
import android.text.TextUtils;

import tv.solvinia.mytvonline.common.model.DeviceInfo;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class DeviceUtils {

    private final static String TAG = "DeviceUtils";
    /**
     * True when the stalker MAC proxy property is non-empty; an unset property reads as the empty
     * default and gives false.
     */
    public static boolean isMacProxy() {
        return !SysPropertyUtils.getSysStalkerMacProxy("").equals("");
    }

    public static String getMacAddress() {
        String mac = null;
        try {
            Bundle deviceInfo = null;
            deviceInfo = MOLTvManager.getInstance().appOttGetDevice(-1);
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getString("mac"))) {
                mac = deviceInfo.getString("mac");
            } else {
                mac = MOLTvManager.getInstance().getMacAddress();
            }
            // If both sources give null, this throws, the catch swallows it, and null is returned.
            // Example: "ab:cd:ef" becomes "AB:CD:EF".
            mac = mac.toUpperCase();
            if (DeviceUtils.isMacProxy()) {
                // The suffix is added after upper-casing, so callers get a display string rather
                // than a bare MAC.
                mac += " (Proxy)";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Clog.d(TAG, "getMacAddress mac = " + mac);

        return mac;
    }

    public static DeviceInfo getDeviceInfo(int profileId) {
        DeviceInfo deviceInfo = null;
        String strMac = null;
        String strSerialNumber = null;

        try {
            Bundle bundle = MOLTvManager.getInstance().appOttGetDevice(-1);
            if (bundle != null && !TextUtils.isEmpty(bundle.getString("mac"))) {
                strMac = bundle.getString("mac");
                strSerialNumber = bundle.getString("");
            } else {
                strMac = MOLTvManager.getInstance().getMacAddress();
                strSerialNumber = MOLTvManager.getInstance().getSerialNumber();
            }

            deviceInfo = new DeviceInfo();
            deviceInfo.setMac(strMac);
            deviceInfo.setSerialNum(strSerialNumber);
        }  catch (Exception e) {
            e.printStackTrace();
        }

        // MAC and serial are joined with no separator in this log line.
        Clog.d(TAG, "getDeviceInfo mac = " + strMac + strSerialNumber);

        // Null only when an exception occurred before the DeviceInfo was created.
        return deviceInfo;
    }

}
