/*
 * Reads the template and config version strings from the header object of the configuration JSON.
 */
package tv.solvinia.mytvonline.installer;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderData {
    public static final String TAG = "header";
    public static final String TEMPLATE = "version_template";
    public static final String CONFIG = "version_config";

    public String versionTemplate;
    public String versionConfig;

    /**
     * Class constructor.
     *
     * @param jsonObject JsonObject to parse
     * @throws JSONException  JSONException instance
     */
    public HeaderData(JSONObject jsonObject) throws JSONException {
        // Both keys are required, since getString throws JSONException for a missing one; the
        // values are kept as plain strings.
        versionTemplate = jsonObject.getString(TEMPLATE);
        versionConfig = jsonObject.getString(CONFIG);
    }

    @Override
    public String toString() {
        return "header : [" +
                "versionTemplate : " + versionTemplate +
                ", versionConfig : " + versionConfig + "]";
    }
}
