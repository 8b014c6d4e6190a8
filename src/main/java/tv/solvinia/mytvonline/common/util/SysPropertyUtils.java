/*
 * Reads and writes Android system properties for device, DVB stack and player settings. Every
 * write goes through the private set method. On Android 9 and later it sends names that contain an
 * entry of the stack list to MOLTvManager and all other names to SystemProperties. Getters for
 * "ro.build." names read the "ro.aloys.build." form on Android 9 and later, and read the plain
 * name on older releases. The model and brand checks are built on the raw ro.product getters.
 */
package tv.solvinia.mytvonline.common.util;

import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class SysPropertyUtils {

    /**
     * Substrings that mark a property as handled by the TV stack. The match is by contains, not
     * prefix, so "persist.aloys.last_server_dbid" matches "persist.aloys.", while
     * "sys.diagmvt.command" matches nothing and is written directly.
     */
    private static String [] USE_STACK_PROP_LIST = {
            "ro.product.", "ro.mvt.", "ro.system.lowtemp_policy", "ro.aloys.",
            "service.hiplayer.", "service.bean.",
            "media.hiplayer.", "net.eth0.mac", "net.system.mac", "sys.area.", "sys.monitor.",
            "sys.stalkermac.", "sys.rec.", "sys.aloys.", "persist.sys.uesutc",
            "persist.sys.media.tvplayer",
            "persist.sys.media.radioplayer", "persist.sys.media.vodplayer",
            "persist.sys.settime_fromnet", "persist.aloys." };

    /**
     * Android 9 (API 28) is the switch point for both the write routing in set and the renamed
     * ro.build reads.
     */
    public static final boolean isNewProp() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    /**
     * All public setters funnel through here. Before Android 9 every write uses
     * SystemProperties.set. From Android 9 only names matched by isUseStackProp go to
     * MOLTvManager's appSetProperty.
     */
    private static void set(String propName, String def) {
        if (isNewProp()) {
            if (isUseStackProp(propName)) {
                MOLTvManager.getInstance().appSetProperty(propName, def);
            } else {
                SystemProperties.set(propName, def);
            }
        } else {
            SystemProperties.set(propName, def);
        }
    }

    /**
     * Returns true on the first list entry found anywhere inside propName, and false if none is
     * found.
     */
    private static boolean isUseStackProp(String propName) {
        boolean isContain = false;
        for (String use : USE_STACK_PROP_LIST) {
            if (propName.contains(use)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * Rewrites each "ro.build" occurrence, for example "ro.build.dvbstack.version" to
     * "ro.aloys.build.dvbstack.version". Null, empty or non-ro.build names come back unchanged.
     */
    public static String getGtvRoBuildProp(String def) {
        if (!TextUtils.isEmpty(def) && def.startsWith("ro.build")) {
            def = def.replaceAll("ro.build", "ro.aloys.build");
        }
        return def;
    }

    public static String getLoaderSystemId(String def) {
        String propName = isNewProp() ? getGtvRoBuildProp("ro.build.loader.systemid") : "ro.build.loader.systemid";
        return SystemProperties.get(propName, def);
    }

    public static String getDvbStackVersion(String def) {
        String propName = isNewProp() ? getGtvRoBuildProp("ro.build.dvbstack.version") : "ro.build.dvbstack.version";
        return SystemProperties.get(propName, def);
    }

    public static int getDvbStackVersion(int def) {
        String propName = isNewProp() ? getGtvRoBuildProp("ro.build.dvbstack.version") : "ro.build.dvbstack.version";
        return SystemProperties.getInt(propName, def);
    }

    public static String getDvbStackRevision(String def) {
        String propName = isNewProp() ? getGtvRoBuildProp("ro.build.dvbstack.revision") : "ro.build" +
                ".dvbstack.revision";
        return SystemProperties.get(propName, def);
    }

    public static int getDvbStackRevision(int def) {
        String propName = isNewProp() ? getGtvRoBuildProp("ro.build.dvbstack.revision") : "ro.build" +
                ".dvbstack.revision";
        return SystemProperties.getInt(propName, def);
    }

    public static int getLameDbSupport(int def) {
        String propName = isNewProp() ? getGtvRoBuildProp("ro.build.lamedbsupport") : "ro.build.lamedbsupport";
        return SystemProperties.getInt(propName, def);
    }

    public static int getSetTimeOnAndroid(int def) {
        String propName = isNewProp() ? getGtvRoBuildProp("ro.build.settimeonandroid") : "ro.build" +
                ".settimeonandroid";
        return SystemProperties.getInt(propName, def);
    }

    public static String getDvbStackDate(String def) {
        String propName = isNewProp() ? getGtvRoBuildProp("ro.build.dvbstack.date") : "ro.build.dvbstack" +
                ".date";
        return SystemProperties.get(propName, def);
    }

    /**
     * Writes the same choice in two encodings, "1"/"0" and "fast"/"normal", to four properties.
     * All four names match the stack list, so on Android 9 and later every write goes through
     * MOLTvManager.
     */
    public static void setHlsFastStartEnabled(boolean isEnabled) {
        int enable = isEnabled ? 1 : 0;
        set("media.hiplayer.hlssm", Integer.toString(enable));
        set("persist.aloys.avioHlsFast", Integer.toString(enable));

        String status = isEnabled ? "fast" : "normal";
        set("service.hiplayer.hls.startmode", status);
        set("persist.aloys.hiplHlsFast", status);
    }

    public static int getDebuggable(int def) {
        return SystemProperties.getInt("ro.debuggable", def);
    }

    public static String getRoProductModel() {
        return SystemProperties.get("ro.product.model");
    }

    public static String getRoProductBrand() {
        return SystemProperties.get("ro.product.brand");
    }

    public static void setDiagMvtCommand(String str) {
        set("sys.diagmvt.command", str);
    }

    public static String getStartMol2Activate(String str) {
        return SystemProperties.get("sys.aloys.start.mol2.activate", str);
    }

    public static void setStartMol2Activate(String str) {
        set("sys.aloys.start.mol2.activate", str);
    }

    public static int getPersistAloysLastServerDbId(int def) {
        return SystemProperties.getInt("persist.aloys.last_server_dbid", def);
    }

    public static void setPersistAloysLastServerDbId(int defaultDbId) {
        set("persist.aloys.last_server_dbid", String.valueOf(defaultDbId));
    }

    public static int getPersistAloysLastServerType(int def) {
        return SystemProperties.getInt("persist.aloys.last_server_type", def);
    }

    public static void setPersistAloysLastServerType(int defaultServerType) {
        set("persist.aloys.last_server_type", String.valueOf(defaultServerType));
    }

    public static int getSysAloysTunerAttachedType(int def) {
        return SystemProperties.getInt("sys.aloys.tuner.attach_type", def);
    }

    public static void setSysAloysTunerAttachedType(int type) {
        set("sys.aloys.tuner.attach_type", String.valueOf(type));
    }

    public static int getRoProductPMemSize(int def) {
        return SystemProperties.getInt("ro.product.p_memsize", def);
    }

    public static void setPersistSysUseUtc(String str) {
        set("persist.sys.uesutc", str);
    }

    public static String getSysStalkerMacProxy(String def) {
        return SystemProperties.get("sys.stalkermac.proxy", def);
    }

    /**
     * Case-insensitive comparison, because the brand is lowercased before it is compared with
     * "icone".
     */
    public static boolean isIconeModel() {
        return getRoProductBrand().toLowerCase().equals("icone");
    }

    /**
     * Strips the hex prefix from the stack version string. "0x0102" gives "0102", and an unset
     * property falls back to "0x0", which gives "0".
     */
    public static String getSystemVer() {
        return getDvbStackVersion("0x0").replace("0x", "");
    }

    /**
     * Exact model match, ignoring case, against the two listed names. Partial names do not match.
     */
    public static boolean isFalconModel() {
        String[] falconModelName = new String[]{"FALCON_NEO", "Falcon Prime"};
        String deviceName = getRoProductModel();
        for (int i = 0; i < falconModelName.length; i++) {
            if (deviceName.equalsIgnoreCase(falconModelName[i]))
                return true;
        }
        return false;
    }
}
