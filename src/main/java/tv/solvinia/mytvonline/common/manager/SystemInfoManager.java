/*
 * Finds a network interface by name through java.net.NetworkInterface and prints its hardware
 * address as uppercase two-digit hex per byte, optionally colon-joined. getEthernetMac applies
 * this to the ethernet interfaces and normalizes the outcome.
 */
package tv.solvinia.mytvonline.common.manager;

import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Enumeration;

import tv.solvinia.mytvonline.common.util.Clog;

public class SystemInfoManager {

    /**
     * Method getEthernetMac
     * Function : return mac address of ethernet without colons, or "0" if none is found.
     * @return String
     * <p>
     * Logic : get mac from eth0, falling back to eth1.
     */
    public static String getEthernetMac(boolean hasColon) {
        String result;

        // Both null and an empty string, from an interface with no address bytes, fall through to
        // the second interface.
        String mac = getMacAddress("eth0", hasColon);

        Clog.d("SystemInfoManager", "getEthernetMac eth0 mac:"+mac);

        if(TextUtils.isEmpty(mac)) {
            mac = getMacAddress("eth1", hasColon);
            Clog.d("SystemInfoManager", "getEthernetMac eth1 mac:"+mac);
        }

        // getMacHexStr strips colons, so hasColon does not change what this method returns, e.g.
        // "00:1A:2B:3C:4D:5E" becomes "001A2B3C4D5E".
        if(TextUtils.isEmpty(mac))
            result = "0";
        else
            result = getMacHexStr(mac);

        Clog.r("SystemInfoManager", "getEthernetMac result : "+result);
        return result;
    }

    public static String getMacHexStr(String macAddress) {
        if (TextUtils.isEmpty(macAddress)) {
            return "0";
        }

        return macAddress.replaceAll(":", "");
    }

    /**
     * Returns null when no interface has this name or on any exception. A null from
     * getHardwareAddress fails in the loop and also ends as null.
     */
    public static String getMacAddress(String networkInterfaceNameGotIP, boolean hasColon) {
        try {
            Enumeration<NetworkInterface> enumeration= NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface networkInterface = enumeration.nextElement();
                if (TextUtils.equals(networkInterface.getName(), networkInterfaceNameGotIP)) {
                    byte[] byteMacAdr = networkInterface.getHardwareAddress();

                    StringBuilder macAddr = new StringBuilder();

                    for (byte mac : byteMacAdr) {
                        // %02X prints a byte as its unsigned value, so -1 gives "FF".
                        macAddr.append(String.format("%02X", mac));
                        if (hasColon) {
                            macAddr.append(":");
                        }
                    }

                    // Drops the colon added after the last byte; the length check leaves an empty
                    // address as "".
                    if (hasColon && macAddr.length() > 0) {
                        macAddr.deleteCharAt(macAddr.length() - 1);
                    }

                    return macAddr.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
