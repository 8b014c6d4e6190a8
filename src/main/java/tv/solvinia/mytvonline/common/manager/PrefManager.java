/*
 * Wraps one SharedPreferences file with typed get and put calls, plus the app's named settings
 * built on them. initialize must run once with a Context before any other call, because it opens
 * the file and creates the single Editor that every setter reuses. Most setters commit
 * synchronously, while putBoolean uses apply. Reset helpers write null strings, which removes
 * those keys so their getters fall back to defaults. The adult-lock setting is stored per server,
 * under a key built from the connected server's database id.
 */
package tv.solvinia.mytvonline.common.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolStorageUtils;
import tv.solvinia.mytvonline.setting.SettingConstants;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class PrefManager {

    /**
     * Not final: initialize replaces it with the package name plus "_preferences", the file name
     * PreferenceManager.getDefaultSharedPreferences opens, so both read the same data.
     */
    public static String PREF_NAME = "tv.solvinia.mytvonline_preferences";
    private final int FAIL = -1;

    private Context mContext;
    private SharedPreferences mPreference;
    /**
     * Created once in initialize and shared by every put call; each call commits or applies
     * whatever is pending on it.
     */
    private SharedPreferences.Editor mEditor;

    private PrefManager() {
    }

    public static PrefManager getInstance() {
        return Singleton.instance;
    }

    public void initialize(Context context) {
        mContext = context;
        PREF_NAME = context.getPackageName() + "_preferences";
        mPreference = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mEditor = mPreference.edit();
    }

    /**
     * Any exception, including one from calling before initialize, is printed and turned into
     * defValue; getInt follows the same rule.
     */
    public String getString(String pref, String defValue) {
        try {
            return mPreference.getString(pref, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public void putString(String pref, String value) {
        try {
            mEditor.putString(pref, value);
            // commit writes to disk before returning, and its success flag is ignored. A null
            // value removes the key, which is how clearSettingData resets string settings.
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putStringSet(String pref, Set<String> value) {
        try {
            mEditor.putStringSet(pref, value);
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key yields a new empty HashSet rather than null.
     */
    public Set<String> getStringSet(String pref) {
        return mPreference.getStringSet(pref, new HashSet<String>());
    }

    public int getInt(String pref, int defValue) {
        try {
            return mPreference.getInt(pref, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public void putInt(String pref, int value) {
        try {
            mEditor.putInt(pref, value);
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getLong(String pref, long defValue) {
        return mPreference.getLong(pref, defValue);
    }

    public void putLong(String pref, long value) {
        try {
            mEditor.putLong(pref, value);
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getBoolean(String pref, boolean defValue) {
        return mPreference.getBoolean(pref, defValue);
    }

    public void putBoolean(String pref, boolean defValue) {
        // Unlike the other setters this uses apply, so the disk write happens in the background
        // and no try block wraps it.
        mEditor.putBoolean(pref, defValue).apply();
    }

    public void remove(String key) {
        try {
            Clog.d("PrefManager", "remove key = " + key);
            mEditor.remove(key).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer settings get explicit values: the OSD timeout gets OSD_TIMEOUT_VALUES[4], retry
     * count and interval get their SettingConstants defaults, and the lock, sort and AFR flags get
     * 0. String settings are removed through null, so each getter returns its own default; for
     * example, auto-connect reads back as "on".
     */
    public void clearSettingData() {
        putInt("pref_settings_osd_timeout", SettingConstants.OSD_TIMEOUT_VALUES[4]);
        putString("pref_settings_buffer_time", null);
        putString("pref_settings_hls_start_mode", null);
        putString("pref_settings_group_channel_numbering", null);
        putString("pref_settings_external_vod_player", null);
        putString("pref_settings_channel_list_style", null);
        putString("pref_settings_epg_mode", null);
        putString("pref_settings_epg_offset", null);
        putString("pref_settings_playback_limit", null);
        putString("pref_player_resume", null);
        putString("pref_recordings_storage", null);
        putInt("pref_settings_menu_lock_onoff", 0);
        putString("pref_settings_menu_lock_pin", null);
        putInt("pref_recordings_sortby", 0);
        putInt("pref_afr_enabled", 0);
        putString("pref_settings_on_screen_help", null);
        putString("pref_settings_vod_smart_grouping", null);
        putString("pref_settings_auto_connect_server", null);
        putString("pref_settings_start_on_boot", null);
        putInt("pref_settings_retry_count", SettingConstants.RETRY_COUNT_DEFAULT);
        putInt("pref_settings_retry_interval", SettingConstants.RETRY_INTERVAL_SEC_DEFAULT);
        // The adult PIN lock is turned back on only for the currently connected server.
        clearRecordNTimeshift();
        setAdultPinEnabled(true);
    }

    private void clearRecordNTimeshift() {
        putString("pref_record_path", null);
        putString("pref_record_device_name", null);
        putInt("pref_record_device_type", -1);
        putString("pref_temp_record_path", null);
        putString("pref_temp_record_device_name", null);
        putInt("pref_temp_record_device_type", -1);
        putString("pref_local_timeshift_path", null);
        putString("pref_local_timeshift_device_name", null);
        putInt("pref_local_timeshift_device_type", -1);
        putString("pref_temp_local_timeshift_path", null);
        putString("pref_temp_local_timeshift_device_name", null);
        putInt("pref_temp_local_timeshift_device_type", -1);

        // The current storage list is handed to the MolStorageUtils checks only after all twelve
        // record and timeshift keys have been reset.
        List<StorageInfo> infoList = MOLTvManager.getInstance().getStorageInfoList();
        MolStorageUtils.checkRecordPath(infoList);
        MolStorageUtils.checkLocalTimeshiftPath(infoList);
    }

    /**
     * @return OSD Timeout Sec value.
     */
    public static int getOsdTimeoutSec() {
        // The default matches what clearSettingData writes; any stored value at or below zero
        // comes back as 0, e.g. -5 gives 0.
        int sec = getInstance().getInt("pref_settings_osd_timeout", SettingConstants.OSD_TIMEOUT_VALUES[4]);
        if (sec <= 0) {
            sec = 0;
        }

        return sec;
    }

    public static String getRecordPath() {
        // The user-chosen path wins. A null or empty value falls back to the temp path, and the
        // result is null when neither is set.
        String path = getInstance().getString("pref_record_path", null);
        if (TextUtils.isEmpty(path)) {
            path = getInstance().getString("pref_temp_record_path", null);
        }
        return path;
    }

    public String getTimeshiftRecordPath() {
        // Same fallback as getRecordPath, over the local timeshift keys.
        String path = getString("pref_local_timeshift_path", null);
        if (TextUtils.isEmpty(path)) {
            path = getString("pref_temp_local_timeshift_path", null);
        }
        return path;
    }

    public boolean isAutoConnectServerEnabled() {
        // A missing key counts as "on", and only the exact string "on" reads as enabled, so a
        // removed key returns true.
        return "on".equals(getString("pref_settings_auto_connect_server", "on"));
    }

    public void setAutoConnectServerEnabled(boolean autoConnectServerEnabled) {
        putString("pref_settings_auto_connect_server", autoConnectServerEnabled ? "on" : "off");
    }


    public boolean isOnScreenHelpEnabled() {
        return "on".equals(getString("pref_settings_on_screen_help", "on"));
    }

    public void setOnScreenHelpEnabled(boolean onScreenHelpEnabled) {
        putString("pref_settings_on_screen_help", onScreenHelpEnabled ? "on" : "off");
    }

    public static boolean isAdultPinEnabled() {
        // Enabled is the answer both without a connected server (dbId 0 or less) and when no flag
        // is stored. The key joins prefix and id, e.g. dbId 7 gives "pref_lock_adult_group_7", and
        // Locale.US keeps the digits ASCII.
        boolean isEnabled = true;
        int dbId = ConnectionsManager.getInstance().getDbId();
        if (dbId > 0) {
            String key = String.format(Locale.US, "%s%d", "pref_lock_adult_group_", dbId);
            int enabled = getInstance().getInt(key, 1);
            isEnabled = enabled == 1;
        }
        return isEnabled;
    }

    public static void setAdultPinEnabled(boolean adultPinEnabled) {
        int dbId = ConnectionsManager.getInstance().getDbId();
        // With dbId 0 or less nothing is written.
        if (dbId > 0) {
            String key = String.format(Locale.US, "%s%d", "pref_lock_adult_group_", dbId);
            getInstance().putInt(key, adultPinEnabled ? 1 : 0);
        }
    }

    public static String getExternalPlayer() {
        return getInstance().getString("pref_settings_external_vod_player", "");
    }

    public static void setExternalPlayer(String characterSet) {
        getInstance().putString("pref_settings_external_vod_player", characterSet);
    }

    public void setAskSwCodecEnabled(boolean askSwCodecEnabled) {
        getInstance().putBoolean("pref_ask_codec_download", askSwCodecEnabled);
    }

    public boolean isAskSwCodecEnabled() {
        return getInstance().getBoolean("pref_ask_codec_download", true);
    }

    public int getRetryCount() {
        return getInt("pref_settings_retry_count", SettingConstants.RETRY_COUNT_DEFAULT);
    }

    public int getRetryInterval() {
        return getInt("pref_settings_retry_interval", SettingConstants.RETRY_INTERVAL_SEC_DEFAULT);
    }

    /**
     * Holder class: the instance is built when Singleton is first touched, on the first
     * getInstance call. Class initialization runs once, so every caller gets the same object.
     */
    static class Singleton {
        static final PrefManager instance = new PrefManager();
    }
}
