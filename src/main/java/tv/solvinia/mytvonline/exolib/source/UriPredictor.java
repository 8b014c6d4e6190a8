/*
 * Abstract mapping from a content URI to an int prediction, with RESULT_UNKNOWN defined as -1.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.net.Uri;

public abstract class UriPredictor {
    public final static int RESULT_UNKNOWN = -1;
    public abstract int prediction(Uri contentUri);
}
