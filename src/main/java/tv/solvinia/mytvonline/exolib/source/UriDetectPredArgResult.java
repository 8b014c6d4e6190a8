/*
 * Carries a URI together with the media type code found for it. The type is -1 when only the URI
 * is given, and both values can be changed later.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.net.Uri;

public class UriDetectPredArgResult {

    public Uri uri;
    public int resultType;

    public UriDetectPredArgResult(Uri uri) {
        this.uri = uri;
        resultType = -1;
    }

    public UriDetectPredArgResult(Uri uri, int type) {
        this.uri = uri;
        resultType = type;
    }

    public Uri getUri() {
        return uri;
    }

    public int resultMediaType() {
        return resultType;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setResultType(int type) {
        resultType = type;
    }

    public void release() {
    }
}
