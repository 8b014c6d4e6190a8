/*
 * Callback told when a stream ends, which can also supply a future of the next Uri.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import android.net.Uri;

import tv.solvinia.mytvonline.exolib.util.CommonFuture;

public interface SequentialDataSourceListener {
    boolean onEndOfStream(Uri uri);

    default CommonFuture<Uri> getNextStream() {
        return null;
    }
}
