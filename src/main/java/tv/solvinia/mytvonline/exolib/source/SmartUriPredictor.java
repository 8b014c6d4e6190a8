/*
 * Classifies a URI into an integer media type code, first by scheme and then by path extension.
 * Non-HTTP schemes get a fixed code per scheme family. For HTTP and HTTPS, the text after the last
 * dot of the path is matched case-insensitively, and anything unmatched gets defaultPrediction,
 * which starts at 3.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.content.Context;
import android.net.Uri;

import tv.solvinia.mytvonline.exolib.Dtv;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class SmartUriPredictor extends UriPredictor {

    public int defaultPrediction;
    /**
     * Created by the first getInstance call; later calls return it and ignore their context, which
     * is only checked for null.
     */
    public static SmartUriPredictor instance;
    public static final Logger logger = new Logger("SampleExo", "UriDetect");

    public SmartUriPredictor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        defaultPrediction = 3;
    }

    public static SmartUriPredictor getInstance(Context context) {
        if (instance == null) {
            instance = new SmartUriPredictor(context);
        }
        return instance;
    }

    @Override
    public int prediction(Uri uri) {

        if (!"http".equalsIgnoreCase(uri.getScheme()) &&
                !"https".equalsIgnoreCase(uri.getScheme())) {

            if (logger.isEnableI()) {
                logger.i("Not support scheme Okhttp - %s", uri.getScheme());
            }

            if (Dtv.Uri.isDtvUriScheme(uri.getScheme())) {
                return 6;
            } else if ("udp".equalsIgnoreCase(uri.getScheme())) {
                return 7;
            } else {
                return 5;
            }
        }

        // getPath leaves out the query, so a path ending in /v.mp4 still matches mp4 and returns 3
        // when a query follows.
        String path = uri.getPath();

        int dot = path.lastIndexOf('.');
        // A dot at index 0 is ignored. For a path like /a.ism/Manifest, the extension is
        // everything after the last dot, and that value is matched with exact case.
        if (dot > 0) {
            String ext = path.substring(dot+1);
            if ("ts".equalsIgnoreCase(ext) ||
                    "mp4".equalsIgnoreCase(ext) ||
                    "mkv".equalsIgnoreCase(ext) ||
                    "webm".equalsIgnoreCase(ext) ||
                    "flv".equalsIgnoreCase(ext) ||
                    "mpeg".equalsIgnoreCase(ext)) {
                return 3;
            }

            if ("mpd".equalsIgnoreCase(ext)) {
                return 0;
            }

            if ("m3u8".equalsIgnoreCase(ext) ||
                    "m3u".equalsIgnoreCase(ext)) {
                return 2;
            }

            if ("ism/Manifest".equals(ext)) {
                return 1;
            }
        }

        return defaultPrediction;
    }

    public void setDefaultPrediction(int type) {
        defaultPrediction = type;
    }
}
