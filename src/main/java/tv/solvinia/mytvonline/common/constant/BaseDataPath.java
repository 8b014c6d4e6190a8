/*
 * Lazily creates one shared DataPath instance and derives every storage location from the single
 * base directory returned by getDbBaseDir. Several of the paths contain a %d placeholder, so they
 * are format patterns that need a number filled in with String.format before they name a real
 * location. Paths without a placeholder can be used as returned.
 */
package tv.solvinia.mytvonline.common.constant;

public abstract class BaseDataPath {

    private static BaseDataPath mInstance = null;

    public static BaseDataPath get() {
        if (mInstance == null) {
            mInstance = new DataPath();
        }
        return mInstance;
    }

    public String getLogDir() {
        return getDbBaseDir() + "/log";
    }

    public String getDvbEpgDbDir() {
        return getDbBaseDir();
    }

    public String getOttEpgDbDir() {
        // Example: with the default base, String.format(getOttEpgDbDir(), 3) gives
        // "/data/vendor/db/3/".
        return getDbBaseDir() + "/%d/";
    }

    public String getPlaylistSaveDir() {
        return getDbBaseDir() + "/%d/playlist";
    }

    public String getDvbLiveFavoriteDbDir() {
        return getDbBaseDir();
    }

    public String getOttLiveFavoriteDbDir() {
        return getDbBaseDir() + "/%d";
    }

    public String getLiveChOptDbDir() {
        return getDbBaseDir();
    }

    public String getLiveTvIconFilePath() {
        return getDbBaseDir() + "/%d/icon_tv_link.json";
    }

    public String getLiveRadioIconFilePath() {
        return getDbBaseDir() + "/%d/icon_radio_link.json";
    }

    public String getVodDbDir() {
        return getDbBaseDir() + "/";
    }

    public String getVodOnlineSubtitleDbDir() {
        return getVodDbDir();
    }

    public String getPlaylistTempSavePath() {
        return getDbBaseDir() + "/playlist_first_temp.m3u";
    }

    public String getPiconDir() {
        return getDbBaseDir() + "/picon";
    }

    /**
     * Every other getter builds on this value, so a subclass that overrides it moves all of the
     * paths together.
     */
    public String getDbBaseDir() {
        return "/data/vendor/db";
    }
}
