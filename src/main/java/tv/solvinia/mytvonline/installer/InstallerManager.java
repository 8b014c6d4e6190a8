/*
 * Applies installer-provisioned settings from a reserved JSON config file and tracks which config
 * version has been applied. Installer mode is fixed at class load by whether that file exists and
 * is non-empty. init compares the config header's three-part version with the one stored in
 * private preferences. When the stored version is absent, it first recovers one from older
 * installer prefs files. Only when the config is strictly newer does it write the config_mol
 * settings into PrefManager, the TV service and system properties. The parsed config_mol data
 * stays in memory for the getters, while the brand wallpaper and logo are loaded lazily from fixed
 * paths and cached.
 */
package tv.solvinia.mytvonline.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import tv.solvinia.formulerlib.config.TConfig;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class InstallerManager {
    private static final boolean DEBUG = false;

    private static InstallerManager mInstance;

    /**
     * Computed once in the static block below, which must stay after the config path field because
     * static initializers run in source order and isInstallerMode reads that path.
     */
    public static final boolean IS_INSTALLER_MODE;
    private static final String RESERVED_IPTV_CONFIG_FILE_PATH =
            BaseReservedPath.get().getConfigFilePath();

    private static final String TAG = "InstallerManager";

    /**
     * Parsed config_mol section, set by init whenever the config file exists and parses; while
     * null, the getters below fall back to defaults.
     */
    private ConfigMolData mConfigMolData;
    /**
     * The header.versionConfig value of the config file, read once at construction and only in
     * installer mode; it is null otherwise or when parsing fails.
     */
    private String mCurrentVersion;
    private static final String VERSION_DELIMITER = ".";

    private static final String PREF_KEY_INSTALLER_VERSION = "PREF_KEY_INSTALLER_VERSION";
    private static final String PREF_LAST_NAME_INSTALLER = "SHARED_PREF_NAME_INSTALLER";
    /**
     * These values are compared against MolServerInfo.getReserve2; isInstallerPortal tests only
     * the installer value.
     */
    public static final String PORTAL_TYPE_USER = "0";
    public static final String PORTAL_TYPE_INSTALLER = "1";
    public static final String PORTAL_TYPE_UNKNOWN = "-1";

    /**
     * Resolves to "tv.solvinia.mytvonline.installer.SHARED_PREF_NAME_INSTALLER". Any prefs file
     * whose name contains the last part is treated as an installer file by
     * getInvalidFilesHighestVersion.
     */
    private static final String PREF_NAME_INSTALLER =
            InstallerManager.class.getPackage().getName() + "." + PREF_LAST_NAME_INSTALLER;

    private static Drawable mWallpaper;
    private static Drawable mLogo;

    /**
     * Lazily creates the single instance; the constructor reads the config file, so the first call
     * does file I/O.
     */
    public static InstallerManager getInstance() {
        if (mInstance == null) {
            mInstance = new InstallerManager();
        }
        return mInstance;
    }

    static {
        IS_INSTALLER_MODE = isInstallerMode();
    }

    /**
     * A JSON parse failure is logged and leaves mCurrentVersion null.
     */
    private InstallerManager() {
        try {
            if (IS_INSTALLER_MODE) {
                File configFile = new File(RESERVED_IPTV_CONFIG_FILE_PATH);
                mCurrentVersion = getVersion(configFile);
            }
        } catch (JSONException e) {
            Clog.r(TAG, "InstallerManager - JSONException");
        }
    }

    /**
     * Returns the newly applied version, or null when the config is absent, unparsable or not
     * strictly newer than the stored version, or when its config_mol could not be parsed. The
     * stored version advances only after setSettings runs, so a failed parse leaves it unchanged
     * and the next init tries again. Example: stored 1.2.3 and config 1.3.0 applies the settings
     * and stores 1.3.0; stored 1.3.0 then returns null.
     */
    public String init(Context context) {
        SharedPreferences sharedPrefs =
                context.getSharedPreferences(PREF_NAME_INSTALLER, Context.MODE_PRIVATE);
        String version = sharedPrefs.getString(PREF_KEY_INSTALLER_VERSION, null);
        // A missing key falls back to the highest version found in other installer prefs files,
        // which that method deletes; the result is saved here so the lookup does not repeat.
        if (version == null) {
            version = getInvalidFilesHighestVersion(context);
            Clog.r(TAG, "init - invalid pref files highest version: " + version);
            if (version != null) {
                sharedPrefs.edit().putString(PREF_KEY_INSTALLER_VERSION, version).apply();
            }
        }

        String newVersion = hasNewInstallerVersion(version);
        File configFile = new File(RESERVED_IPTV_CONFIG_FILE_PATH);
        // Loaded whether or not the version is newer, so allowUserPortal and the other getters
        // reflect the config on every start.
        if (configFile.exists()) {
            try {
                mConfigMolData = getMolData(configFile);
            } catch (JSONException e) {
                Clog.r(TAG, "init - JSONException");
                e.printStackTrace();
            }
        }

        if (newVersion != null) {
            Clog.r(
                    TAG, "InstallerManager- init - installer mode updated - " + version + " -> " + newVersion);
            if (mConfigMolData != null) {
                setSettings(context);
                sharedPrefs.edit().putString(PREF_KEY_INSTALLER_VERSION, newVersion).apply();
            } else {
                Clog.r(TAG, "InstallerManagerinit failed");
            }
        }

        return newVersion;
    }

    /**
     * Scans the app's shared_prefs directory for files whose name contains the installer prefs
     * name, reads each one's stored version, keeps the highest and deletes every matched file.
     * Returns null when no file matches or none holds a valid version.
     */
    private String getInvalidFilesHighestVersion(Context context) {
        String filePath = context.getApplicationInfo().dataDir + "/shared_prefs";
        String highestVersion = null;
        File file = new File(filePath);
        if (file.exists()) {
            File[] temp = file.listFiles();

            for (File tempFile : temp) {
                if (tempFile.getName().contains(PREF_LAST_NAME_INSTALLER)) {
                    // Prefs files are stored as name.xml, and stripping the extension gives the
                    // name getSharedPreferences expects.
                    String tempPrefName = tempFile.getName().replace(".xml", "");
                    String tempPrefVersion =
                            context
                                    .getSharedPreferences(tempPrefName, Context.MODE_PRIVATE)
                                    .getString(PREF_KEY_INSTALLER_VERSION, null);

                    Clog.r(
                            TAG,
                            "getInvalidFilesHighestVersion - temp pref name: "
                                    + tempPrefName
                                    + ", tempVersion: "
                                    + tempPrefVersion);

                    if (highestVersion == null) {
                        highestVersion = tempPrefVersion;
                    } else {
                        // getHigherVersion keeps the current value on ties or when the candidate
                        // is null or malformed.
                        highestVersion = getHigherVersion(highestVersion, tempPrefVersion);
                    }

                    tempFile.delete();
                }
            }
        }
        return highestVersion;
    }

    /**
     * Copies config_mol settings into app preferences, the TV service sort-order config and the
     * HLS fast-start system property; requires mConfigMolData to be non-null.
     */
    private void setSettings(Context context) {
        ConfigMolData.Settings settings = mConfigMolData.settings;
        Clog.r(TAG, "setSettings - settings : " + settings);

        PrefManager prefManager = PrefManager.getInstance();

        // Update from installer mode
        prefManager.putInt("pref_settings_osd_timeout", settings.osdTimeout);
        prefManager.putString("pref_settings_buffer_time", settings.bufferTime);
        prefManager.putString("pref_settings_channel_list_style", settings.getChannelListStyleToString());
        MOLTvManager.getInstance()
                .setConfig(
                        TConfig.CFG_SvcList_FilterSort,
                        settings.channelListSortOrder);

        // Update from installer mode
        if (settings.audioLanguage != null && !settings.audioLanguage.isEmpty()) {
            setAudioLanguage(context, settings.audioLanguage);
        }
        if (settings.subtitleLanguage != null && !settings.subtitleLanguage.isEmpty()) {
            setSubtitleLanguage(context, settings.subtitleLanguage);
        }
        // An empty or missing audio language, subtitle language or PIN is skipped, so the value
        // already set on the device is kept; lock on/off, buffer time, OSD timeout and the other
        // fields are always overwritten.
        if (settings.settingsLockPin != null && !settings.settingsLockPin.isEmpty()) {
            PrefManager.getInstance()
                    .putString("pref_settings_menu_lock_pin", settings.settingsLockPin);
        }

        prefManager.putInt("pref_settings_menu_lock_onoff", settings.lockMenus ? 1 : 0);

        SysPropertyUtils.setHlsFastStartEnabled(mConfigMolData.settings.hlsFastStart);
        prefManager.putString(
                "pref_settings_vod_smart_grouping",
                (mConfigMolData.settings.vodSmartGrouping ? "on" : "off"));
    }

    /**
     * Maps the language name, ignoring case, to its index in the language_set resource and passes
     * that index to the TV service; an unknown name leaves the audio language unchanged.
     */
    private void setAudioLanguage(Context context, String language) {
        int audio = -1;
        String[] langSet = context.getResources().getStringArray(R.array.language_set);

        for (int i = 0; i < langSet.length; i++) {
            if (langSet[i].equalsIgnoreCase(language)) {
                audio = i;
                break;
            }
        }
        Clog.r(TAG, "setAudioLanguage - audio : " + audio + ", settings.audioLanguage : " + language);
        if (audio >= 0) {
            MOLTvManager.getInstance().setConfig(TConfig.CFG_Lang_Audio, audio);
        }
    }

    private void setSubtitleLanguage(Context context, String language) {
        int subtitle = -1;
        String[] langSet = context.getResources().getStringArray(R.array.language_set);

        // Exactly "Off" (case-sensitive) selects the 0xff subtitle value instead of a list index.
        // Other names are looked up as for audio, and the -1 from a failed lookup skips the
        // update.
        if (!"Off".equals(language)) {
            for (int i = 0; i < langSet.length; i++) {
                if (langSet[i].equalsIgnoreCase(language)) {
                    subtitle = i;
                    break;
                }
            }
        } else {
            subtitle = 0xff;
        }
        Clog.r(
                TAG,
                "setSubtitleLanguage - subtitle : "
                        + subtitle
                        + ", settings.subtitleLanguage : "
                        + language);
        if (subtitle >= 0) {
            MOLTvManager.getInstance()
                    .setConfig(TConfig.CFG_Lang_Subtitle, subtitle);
        }
    }

    /**
     * Returns the config file's version only when it is strictly higher than oldVersion; a null or
     * malformed oldVersion counts as lower than any valid config version.
     */
    private String hasNewInstallerVersion(String oldVersion) {
        File file = new File(RESERVED_IPTV_CONFIG_FILE_PATH);
        if (file.exists()) {
            try {
                String version = getVersion(file);
                if (isHigherVersion(oldVersion, version)) {
                    return version;
                }
            } catch (JSONException e) {
                Clog.r(TAG, "hasNewInstallerVersion - JSONException");
                e.printStackTrace();
            }
        }

        return null;
    }

    public boolean allowUserPortal() {
        // Without parsed config data, user portals stay allowed and the two feature flags below
        // default to off.
        return mConfigMolData != null ? mConfigMolData.settings.allowUserPortals : true;
    }

    public boolean isHlsFastStartEnabled() {
        return mConfigMolData != null ? mConfigMolData.settings.hlsFastStart : false;
    }

    public boolean isVodSmartGroupingEnabled() {
        return mConfigMolData != null ? mConfigMolData.settings.vodSmartGrouping : false;
    }

    /**
     * Outside installer mode no portal counts as an installer portal; otherwise the portal's
     * reserve2 field must equal PORTAL_TYPE_INSTALLER.
     */
    public static boolean isInstallerPortal(MolServerInfo serverInfo) {
        if (!IS_INSTALLER_MODE) {
            return false;
        }
        return PORTAL_TYPE_INSTALLER.equals(serverInfo.getReserve2());
    }

    /**
     * Cached after the first successful load; while the image file is missing, null is returned
     * and the path is checked again on the next call.
     */
    public static Drawable getWallpaper() {
        if (mWallpaper == null) {
            File file = new File(ConfigBrandData.WALLPAPER_MOL_PATH);
            if (file.exists()) {
                mWallpaper = Drawable.createFromPath(file.getPath());
            }
        }
        return mWallpaper;
    }

    /**
     * Reads and parses the config file on every call. True only when config_brand parses and its
     * urlLogoMol is non-empty.
     */
    public boolean hasLogo() {
        if (IS_INSTALLER_MODE) {
            File file = new File(RESERVED_IPTV_CONFIG_FILE_PATH);
            try {
                ConfigBrandData getConfigBrandData = getBrandData(file);
                return getConfigBrandData == null ? false : !getConfigBrandData.urlLogoMol.isEmpty();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Uses the same caching as getWallpaper, with the logo path.
     */
    public static Drawable getLogo() {
        if (mLogo == null) {
            File file = new File(ConfigBrandData.LOGO_MOL_PATH);
            if (file.exists()) {
                mLogo = Drawable.createFromPath(file.getPath());
            }
        }
        return mLogo;
    }

    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    /**
     * Each of these three readers reads and parses the whole file again, and a missing section
     * throws JSONException.
     */
    private static String getVersion(File jsonFile) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonToString(jsonFile));
        HeaderData headerData = new HeaderData(jsonObject.getJSONObject("header"));
        return headerData.versionConfig;
    }

    private static ConfigMolData getMolData(File jsonFile) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonToString(jsonFile));
        return new ConfigMolData(jsonObject.getJSONObject("config_mol"));
    }

    private static ConfigBrandData getBrandData(File jsonFile) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonToString(jsonFile));
        return new ConfigBrandData(jsonObject.getJSONObject("config_brand"));
    }

    /**
     * Returns the file's text with a newline after each line, or null when the file is missing or
     * cannot be read; the reader is closed in every case.
     */
    private static String jsonToString(File file) {
        String result = null;

        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                result = sb.toString();

            } catch (FileNotFoundException e) {
                Clog.e(TAG, "jsonToString - FileNotFoundException");
                e.printStackTrace();
            } catch (IOException e) {
                Clog.e(TAG, "jsonToString - IOException");
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Compares dot-separated major.minor.patch numbers field by field. A malformed newVersion is
     * never higher, and a malformed oldVersion is beaten by any valid newVersion. Example: for
     * 1.2.3 against 1.10.0 the majors are equal, then 10 > 2 gives true; 1.2.3 against 1.2.3 gives
     * false.
     */
    private static boolean isHigherVersion(String oldVersion, String newVersion) {
        int[] oldVersionInt = null;
        int[] newVersionInt = null;

        if (oldVersion != null && !oldVersion.isEmpty()) {
            oldVersionInt = parseVersionToInt(oldVersion);
        }
        if (newVersion != null && !newVersion.isEmpty()) {
            newVersionInt = parseVersionToInt(newVersion);
        }

        Clog.r(
                TAG,
                "isHigherVersion - oldVersion : "
                        + oldVersion
                        + " / "
                        + Arrays.toString(oldVersionInt)
                        + ", newVersion : "
                        + newVersion
                        + " / "
                        + Arrays.toString(newVersionInt));

        if (newVersionInt == null) {
            return false;
        } else if (oldVersionInt == null) {
            return true;
        }

        if (newVersionInt[0] != oldVersionInt[0]) {
            return newVersionInt[0] > oldVersionInt[0];
        } else if (newVersionInt[1] != oldVersionInt[1]) {
            return newVersionInt[1] > oldVersionInt[1];
        } else {
            return newVersionInt[2] > oldVersionInt[2];
        }
    }

    /**
     * Returns version2 only when it is strictly higher, so ties keep version1.
     */
    private static String getHigherVersion(String version1, String version2) {
        return isHigherVersion(version1, version2) ? version2 : version1;
    }

    private static int[] parseVersionToInt(String stringVersion) {
        StringTokenizer st = new StringTokenizer(stringVersion, VERSION_DELIMITER);
        int[] versionToInt = new int[3];
        String token;
        for (int i = 0; i < versionToInt.length; i++) {
            token = st.hasMoreTokens() ? st.nextToken() : null;
            if (token == null || token.length() > 3 || !TextUtils.isDigitsOnly(token)) {
                Clog.r(TAG, "isHigherVersion - invalid - wrong version format");
                return null;
            }

            versionToInt[i] = Integer.parseInt(token);
        }
        if (st.hasMoreTokens()) {
            Clog.r(TAG, "isHigherVersion - invalid - too many token");
            return null;
        }

        return versionToInt;
    }

    /**
     * An empty config file counts the same as a missing one.
     */
    private static boolean isInstallerMode() {
        File file = new File(RESERVED_IPTV_CONFIG_FILE_PATH);
        return file.exists() && file.length() > 0;
    }
}
