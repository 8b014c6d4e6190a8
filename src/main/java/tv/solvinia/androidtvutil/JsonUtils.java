/*
 * Wraps org.json lookups so that any exception is logged through LogUtils under the class's simple
 * name and a fallback is returned instead of propagating: 0 for getInt, null for the rest. A
 * missing key, a wrongly typed value and a null jsonObject all end up in the catch block.
 */
package tv.solvinia.androidtvutil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.solvinia.androidtvutil.log.LogUtils;

public class JsonUtils {
    final private static String TAG = JsonUtils.class.getSimpleName();

    public static int getInt(JSONObject jsonObject, String name) throws JSONException {
        int ret = 0;
        try {
            // org.json coerces numeric strings, so "42" yields 42, while "abc" throws and the
            // method returns 0, the same as a stored 0.
            ret = jsonObject.getInt(name);
        } catch (Exception e) {
            LogUtils.printReleaseLog(TAG,"getInt error = " + e.getMessage());
        }

        return ret;
    }

    public static String getString(JSONObject jsonObject, String name) throws JSONException {
        String ret = null;
        try {
            ret = jsonObject.getString(name);
        } catch (Exception e) {
            LogUtils.printReleaseLog(TAG,"getString error = " + e.getMessage());
        }

        return ret;
    }

    public static Object getObject(JSONObject jsonObject, String name) throws JSONException {
        Object ret = null;
        try {
            // A key holding JSON null returns JSONObject.NULL rather than Java null, so a null
            // result here means only that the lookup failed.
            ret = jsonObject.get(name);
        } catch (Exception e) {
            LogUtils.printReleaseLog(TAG,"getObject error = " + e.getMessage());
        }

        return ret;
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String name) throws JSONException {
        JSONArray ret = null;
        try {
            // A value that is present but not an array also throws, so it yields null like an
            // absent key.
            ret = jsonObject.getJSONArray(name);
        } catch (Exception e) {
            LogUtils.printReleaseLog(TAG,"getJSONArray error = " + e.getMessage());
        }

        return ret;
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String name) throws JSONException {
        JSONObject ret = null;
        try {
            ret = jsonObject.getJSONObject(name);
        } catch (Exception e) {
            LogUtils.printReleaseLog(TAG,"getJSONObject error = " + e.getMessage());
        }

        return ret;
    }
}
