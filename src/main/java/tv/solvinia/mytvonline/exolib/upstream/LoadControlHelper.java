/*
 * Interface for any object that can report a single Uri.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import android.net.Uri;

public interface LoadControlHelper {
    Uri getUri();
}
