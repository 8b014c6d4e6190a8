/*
 * Parses the mol configuration block: the constructor requires a nested settings object and passes
 * it to Settings. Settings fills its fields from string and integer keys, starting from defaults
 * for the list style, sort order and lock pin. The shared helper parseInteger turns a missing or
 * empty key into 0, so flags read through it default to off. Keys read directly with getString
 * must be present, while keys read through parseInteger may be absent.
 */
package tv.solvinia.mytvonline.installer;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tv.solvinia.mytvonline.common.util.Clog;

public class ConfigMolData {
    public static final String TAG = "config_mol";

    public Settings settings;

    /**
     * Class constructor.
     *
     * @param jsonObject JsonObject to parse
     * @throws JSONException  JSONException instance
     */
    ConfigMolData(JSONObject jsonObject) throws JSONException {
        // A missing or non-object settings value throws JSONException here.
        settings = new Settings(jsonObject.getJSONObject(Settings.TAG));
    }

    /**
     * Method for parsing integer from jsonObject.
     *
     * @param key   parsing key
     * @param jsonObject   JSONObject to parse
     * @return  parsing result
     * @throws JSONException  JSONException instance
     */
    public static int parseInteger(String key, JSONObject jsonObject) throws JSONException {
        // A missing key returns 0 after a debug log, so configs that lack a key still parse.
        if (!jsonObject.has(key))   {
            Clog.d(TAG, "parseInteger - this version has no " + key);
            return 0;
        }

        // getString also accepts a JSON number, so 5 and "5" both give 5; text such as "abc"
        // throws NumberFormatException, which is not a JSONException.
        String value = jsonObject.getString(key);
        if (value == null || value.isEmpty())
            return 0;

        return Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return "config_mol : [" + settings + "]";
    }

    /**
     * The integer constants are the values stored in the fields, and the string constants are the
     * spellings accepted in the JSON.
     */
    public static class Settings {
        public static final String TAG = "settings";

        public static final String OSD_TIMEOUT = "osd_timeout";
        public static final String BUFFER_TIME = "buffer_time";
        public static final String CHANNEL_LIST_STYLE = "channel_list_style";
        public static final String CHANNEL_LIST_SORT_ORDER = "channel_list_sort_order";
        public static final String LOCK_MENUS = "lock_menus";
        public static final String ALLOW_USER_PORTALS = "allow_user_portals";
        public static final String SETTINGS_LOCK_PIN = "settings_lock_pin";
        public static final String SUBTITLE_LANGUAGE = "subtitle_language";
        public static final String AUDIO_LANGUAGE = "audio_language";

        public static final String HLS_FAST_START = "hls_fast_start";
        public static final String VOD_SMART_GROUPING = "vod_smart_grouping";

        public static final int CHANNEL_LIST_STYLE_NORMAL =  0;
        public static final int CHANNEL_LIST_STYLE_CLASSIC =  1;

        public static final String CHANNEL_LIST_STYLE_STRING_NORMAL = "Normal";
        public static final String CHANNEL_LIST_STYLE_STRING_CLASSIC = "Classic";

        public static final int CHANNEL_LIST_SORT_ORDER_LCN = 0;
        public static final int CHANNEL_LIST_SORT_ORDER_A_TO_Z = 1;
        public static final int CHANNEL_LIST_SORT_ORDER_Z_TO_A = 2;

        public static final String CHANNEL_LIST_SORT_ORDER_STRING_LCN = "LCN";
        public static final String CHANNEL_LIST_SORT_ORDER_STRING_A_TO_Z = "A-Z";
        public static final String CHANNEL_LIST_SORT_ORDER_STRING_Z_TO_A = "Z-A";

        public static final String SUBTITLE_LANGUAGE_OFF = "Off";

        public int osdTimeout;
        public String bufferTime;
        public int channelListStyle; // Normal | Classic
        public int channelListSortOrder; // LCN(0) | A-Z(1) | Z-A(2)
        public boolean lockMenus;
        public boolean allowUserPortals;
        public String settingsLockPin; // 4-digit pin, default 0000. Lock pin for settings menu.
        public String subtitleLanguage;
        public String audioLanguage;

        public boolean hlsFastStart;
        public boolean vodSmartGrouping;

        /**
         * Class constructor.
         *
         * @param jsonObject JsonObject to parse
         * @throws JSONException  JSONException instance
         */
        public Settings(JSONObject jsonObject) throws JSONException  {
            // Defaults are set first, so an empty style or sort order string, or an invalid pin,
            // leaves them in place.
            channelListStyle = CHANNEL_LIST_STYLE_NORMAL;     // normal
            channelListSortOrder = CHANNEL_LIST_SORT_ORDER_LCN;     // lcn
            settingsLockPin = "0000";

            osdTimeout = parseInteger(OSD_TIMEOUT, jsonObject);
            // The buffer time is kept as a string with no parsing or check.
            bufferTime = jsonObject.getString(BUFFER_TIME);

            String styleString = jsonObject.getString(CHANNEL_LIST_STYLE);
            // Only "Normal", in any case, selects Normal; any other non-empty text, such as
            // "classic" or "Grid", selects Classic.
            if (styleString != null && !styleString.isEmpty())
                channelListStyle = CHANNEL_LIST_STYLE_STRING_NORMAL.equalsIgnoreCase(styleString) ?
                        CHANNEL_LIST_STYLE_NORMAL : CHANNEL_LIST_STYLE_CLASSIC;

            String sortOrderString = jsonObject.getString(CHANNEL_LIST_SORT_ORDER);
            if (sortOrderString != null && !sortOrderString.isEmpty()) {
                // This switch is case-sensitive, so "a-z" or any unknown value falls to the
                // default and sorts by LCN.
                switch(sortOrderString) {
                    case CHANNEL_LIST_SORT_ORDER_STRING_A_TO_Z:
                        channelListSortOrder = CHANNEL_LIST_SORT_ORDER_A_TO_Z;
                        break;
                    case CHANNEL_LIST_SORT_ORDER_STRING_Z_TO_A:
                        channelListSortOrder = CHANNEL_LIST_SORT_ORDER_Z_TO_A;
                        break;
                    case CHANNEL_LIST_SORT_ORDER_STRING_LCN:
                    default:
                        channelListSortOrder = CHANNEL_LIST_SORT_ORDER_LCN;
                }
            }

            String tempPin = jsonObject.getString(SETTINGS_LOCK_PIN);
            // A pin is taken only when it is exactly four digits; "123" or "12a4" keeps "0000".
            if (tempPin != null && tempPin.length() == 4 && TextUtils.isDigitsOnly(tempPin)) {
                settingsLockPin = jsonObject.getString(SETTINGS_LOCK_PIN);
            }

            subtitleLanguage = jsonObject.getString(SUBTITLE_LANGUAGE);
            audioLanguage = jsonObject.getString(AUDIO_LANGUAGE);

            // Only an integer value of 1 turns a flag on; 0, 2 or a missing key leaves it off.
            lockMenus = parseInteger(LOCK_MENUS, jsonObject) == 1;
            allowUserPortals = parseInteger(ALLOW_USER_PORTALS, jsonObject) == 1;

            initNewParams(jsonObject);
        }

        /**
         * These two flags are read only through parseInteger, so configs without them still parse
         * and leave both off.
         */
        private void initNewParams(JSONObject jsonObject) throws JSONException {
            hlsFastStart = parseInteger(HLS_FAST_START, jsonObject) == 1;
            vodSmartGrouping = parseInteger(VOD_SMART_GROUPING, jsonObject) == 1;
        }

        /**
         * Any stored value other than 0 is reported as "Classic".
         */
        public String getChannelListStyleToString() {
            if (channelListStyle == CHANNEL_LIST_STYLE_NORMAL)
                return CHANNEL_LIST_STYLE_STRING_NORMAL;
            else
                return CHANNEL_LIST_STYLE_STRING_CLASSIC;
        }

        /**
         * Lists the fields set in the constructor body; the two flags from initNewParams are not
         * included.
         */
        @Override
        public String toString() {
            return "settings : [" +
                    "osdTimeout : " + osdTimeout +
                    ", bufferTime : " + bufferTime +
                    ", channelListStyle : " + channelListStyle +
                    ", channelListSortOrder : " + channelListSortOrder +
                    ", settingsLockPin : " + settingsLockPin +
                    ", subtitleLanguage : " + subtitleLanguage +
                    ", audioLanguage : " + audioLanguage +
                    ", lockMenus : " + lockMenus +
                    ", allowUserPortals : " + allowUserPortals + "]";
        }
    }
}
