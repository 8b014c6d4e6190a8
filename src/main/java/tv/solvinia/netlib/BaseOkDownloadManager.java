/*
 * Holds the URL, save path and request headers of one download and funnels the two shorter
 * startDownload overloads into the abstract four-argument one, defaulting to no redirect and 30000
 * ms connect and read timeouts.
 */
package tv.solvinia.netlib;

import java.util.Map;

public abstract class BaseOkDownloadManager {
    protected String mUrl;
    protected String mSavePath;
    protected Map<String, String> mHeaders;

    /**
     * Written by the subclass's download thread when a download starts; false until then.
     */
    protected boolean mAllowRedirect = false;
    protected OkDownloadListener mListener;

    protected long mConnectTimeout;
    protected long mReadTimeout;

    public BaseOkDownloadManager(String url, String savePath, Map<String, String> headers) {
        this.mUrl = url;
        this.mSavePath = savePath;
        this.mHeaders = headers;
    }

    public void startDownload(OkDownloadListener listener) {
        startDownload(listener, false);
    }

    public void startDownload(OkDownloadListener listener, boolean allowRedirect) {
        startDownload(listener, allowRedirect, 30000, 30000);
    }

    public abstract void startDownload(OkDownloadListener listener, boolean allowRedirect, long connectTimeout, long readTimeout);
}
