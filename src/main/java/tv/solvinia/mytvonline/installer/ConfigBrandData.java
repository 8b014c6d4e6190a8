/*
 * Holds the branding image URLs read from one JSON object: the constructor takes seven string
 * fields by their key names and turns any null into an empty string. Local file paths for the mol
 * wallpaper and logo are built from the same key names under the reserved images directory.
 */
package tv.solvinia.mytvonline.installer;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigBrandData {
    public static final String TAG = "config_brand";

    public static final String WALLPAPER_MAIN = "wallpaper_main";
    public static final String WALLPAPER_GROUP_1 = "wallpaper_group_1";
    public static final String WALLPAPER_GROUP_2 = "wallpaper_group_2";
    public static final String WALLPAPER_LOCKER = "wallpaper_locker";
    public static final String LOGO_LAUNCHER = "logo_launcher";
    public static final String WALLPAPER_MOL = "wallpaper_mol";
    public static final String LOGO_MOL = "logo_mol";

    /**
     * Computed once when the class loads, as the images directory under the database base
     * directory plus the key name, giving a path ending in installer/images/wallpaper_mol.
     */
    public static final String WALLPAPER_MOL_PATH = BaseReservedPath.get().getImagesDirectoryPath() + WALLPAPER_MOL;
    public static final String LOGO_MOL_PATH = BaseReservedPath.get().getImagesDirectoryPath() + LOGO_MOL;

    public String urlWallpaperMain;
    public String urlWallpaperGroupOne;
    public String urlWallpaperGroupTwo;
    public String urlWallpaperLocker;
    public String urlLogoLauncher;
    public String urlWallpaperMol;
    public String urlLogoMol;

    /**
     * Class constructor.
     *
     * @param jsonObject JsonObject to parse
     * @throws JSONException  JSONException instance
     */
    public ConfigBrandData(JSONObject jsonObject) throws JSONException {
        // Every key is required: getString throws JSONException when one is missing, so a partial
        // brand object fails construction as a whole.
        urlWallpaperMain = jsonObject.getString(WALLPAPER_MAIN);
        urlWallpaperGroupOne = jsonObject.getString(WALLPAPER_GROUP_1);
        urlWallpaperGroupTwo = jsonObject.getString(WALLPAPER_GROUP_2);
        urlWallpaperLocker = jsonObject.getString(WALLPAPER_LOCKER);
        urlLogoLauncher = jsonObject.getString(LOGO_LAUNCHER);
        urlWallpaperMol = jsonObject.getString(WALLPAPER_MOL);
        urlLogoMol = jsonObject.getString(LOGO_MOL);

        // These checks leave every URL field non-null once construction finishes.
        if (urlWallpaperMain == null)
            urlWallpaperMain = "";

        if (urlWallpaperGroupOne == null)
            urlWallpaperGroupOne = "";

        if (urlWallpaperGroupTwo == null)
            urlWallpaperGroupTwo = "";

        if (urlWallpaperLocker == null)
            urlWallpaperLocker = "";

        if (urlLogoLauncher == null)
            urlLogoLauncher = "";

        if (urlWallpaperMol == null)
            urlWallpaperMol = "";

        if (urlLogoMol == null)
            urlLogoMol = "";
    }

    /**
     * Lists all seven URLs in one line.
     */
    @Override
    public String toString() {
        return "config_brand : [" +
                "urlWallpaperMain : " + urlWallpaperMain +
                ", urlWallpaperGroupOne : " + urlWallpaperGroupOne +
                ", urlWallpaperGroupTwo : " + urlWallpaperGroupTwo +
                ", urlWallpaperLocker : " + urlWallpaperLocker +
                ", urlLogoLauncher : " + urlLogoLauncher +
                ", urlWallpaperMol : " + urlWallpaperMol +
                ", urlLogoMol : " + urlLogoMol + "]";
    }
}
