/*
 * Shared VOD constants: a temporary playlist path on external storage, a list of adult-content
 * keywords, and a translator from load-state codes to the names used in logs.
 */
package tv.solvinia.mytvonline.vod;

import android.os.Environment;

public class VodConstants {
    /**
     * Evaluated once when the class is loaded, so the path reflects the external storage directory
     * at that moment.
     */
    public static final String TEMP_VOD_SAVE_PATH = Environment.getExternalStorageDirectory().getPath()
                                                        + "/vod_temp.m3u";

    public static final String[] ADULT_KEYWORD = {
            "adult",
            "xxx",
            "protected",
            "restricted"
    };

    /**
     * -1 and 1 lie outside the loading range 10 to 20, and 100 marks completion; any other value,
     * such as 0 or 21, yields "STATE_UNKNOWN".
     */
    public static String parseVodLoadStateToString(int mVodLoadState) {
        switch (mVodLoadState) {
            case -1:
                return "STATE_UNLOAD";
            case 10:
                return "STATE_START_LOADING";
            case 11:
                return "STATE_VOD_GROUP_LOADING";
            case 12:
                return "STATE_VOD_GROUP_LOADED";
            case 13:
                return "STATE_VOD_LIST_LOADING";
            case 14:
                return "STATE_VOD_LIST_LOADED";
            case 15:
                return "STATE_TVSERIES_GROUP_LOADING";
            case 16:
                return "STATE_TVSERIES_GROUP_LOADED";
            case 17:
                return "STATE_TVSERIES_LIST_LOADING";
            case 18:
                return "STATE_TVSERIES_LIST_LOADED";
            case 19:
                return "STATE_PLAYLIST_LOADING";
            case 20:
                return "STATE_PLAYLIST_LOADED";
            case 100:
                return "STATE_LOAD_COMPLETE";
            case 1:
                return "STATE_LOAD_FAIL";
            default:
                return "STATE_UNKNOWN";
        }
    }
}
