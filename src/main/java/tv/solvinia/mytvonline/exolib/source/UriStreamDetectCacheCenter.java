/*
 * Process-wide map from a URI's hash code to a detected stream type, with -1 standing for no
 * entry. Only hash codes are stored, so two URIs with equal hash codes share one entry, and a null
 * URI is stored under 0. The backing Hashtable synchronizes each get and put.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

public enum UriStreamDetectCacheCenter {
    INSTANCE;

    public static final int UNKNOWN = -1;

    public Map<Integer, Integer> cache;

    UriStreamDetectCacheCenter() {
        cache = new Hashtable<>(22);
    }

    public int get(Uri uri) {
        Integer ret = cache.get(Objects.hashCode(uri));

        if(null == ret) return UNKNOWN;

        return ret;
    }

    /**
     * Returns the type previously stored under the same hash, or -1 if there was none.
     */
    public int put(Uri uri, int type) {
        Integer prevType = cache.put(Objects.hashCode(uri), type);

        if(null == prevType) return UNKNOWN;

        return prevType;
    }
}
