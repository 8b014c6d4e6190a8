/*
 * Runs one download on a background thread: the thread builds an OkDownloader for the stored URL,
 * requires a connection with HTTP 200, optionally follows a single 301, 302 or 303 redirect, then
 * hands the body to download() with the save path. The thread writes the listener, redirect flag
 * and timeouts into the inherited fields that getDownloader() reads. Stop and listener calls from
 * the caller's thread reach the current downloader through a volatile field. Connection and status
 * failures are reported as error code 6.
 */
package tv.solvinia.netlib;

import android.util.Log;

import com.squareup.okhttp.Interceptor;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class OkDownloadManager extends BaseOkDownloadManager {
    private DownloadThread mDownloadThread;
    /**
     * Volatile because the worker assigns it while stopDownload() and setListener() read it from
     * the caller's thread.
     */
    private volatile OkDownloader mOkDownloader;
    private Interceptor mInterceptor;

    public OkDownloadManager(String url, String savePath) {
        this(url, savePath, null, null);
    }

    public OkDownloadManager(String url, String savePath, Map<String, String> headers, Interceptor interceptor) {
        super(url, savePath, headers);
        this.mInterceptor = interceptor;
    }

    /**
     * Each call creates a new thread and replaces the reference, so stop and listener calls reach
     * only the latest one.
     */
    public void startDownload(OkDownloadListener listener, boolean allowRedirect, long connectTimeout, long readTimeout) {
        mDownloadThread = new DownloadThread(listener, allowRedirect, connectTimeout, readTimeout);
        mDownloadThread.start();
    }

    public void setListener(OkDownloadListener listener) {
        if (mDownloadThread != null) {
            mDownloadThread.setListener(listener);
        }
    }

    public void stopDownload() {
        if (mDownloadThread != null) {
            mDownloadThread.stopDownload();
        }
    }

    /**
     * In both getDownloader forms an empty or null header map selects the one-argument
     * constructor, so the stored timeouts and interceptor are not passed.
     */
    private OkDownloader getDownloader(String url, Map<String, String> headers) {
        return (headers != null && headers.size() > 0) ?
                new OkDownloader(url, this.mConnectTimeout, this.mReadTimeout, headers, this.mInterceptor) :
                new OkDownloader(url);
    }

    private OkDownloader getDownloader() {
        return (this.mHeaders != null && this.mHeaders.size() > 0) ?
                new OkDownloader(this.mUrl, this.mConnectTimeout, this.mReadTimeout, this.mHeaders, this.mInterceptor) :
                new OkDownloader(this.mUrl);
    }

    private class DownloadThread extends Thread {
        private volatile boolean mStopped;

        public DownloadThread(OkDownloadListener listener, boolean allowRedirect, long connectTimeout, long readTimeout) {
            mListener = listener;
            mAllowRedirect = allowRedirect;

            mConnectTimeout = connectTimeout;
            mReadTimeout = readTimeout;
        }

        public void setListener(OkDownloadListener listener) {
            mListener = listener;

            if (mOkDownloader != null) {
                mOkDownloader.setListener(listener);
            }
        }

        /**
         * If the worker has not assigned a downloader yet, only the flag is set, and run() checks
         * it after building one.
         */
        public void stopDownload() {
            mStopped = true;
            if (mOkDownloader != null) {
                mOkDownloader.stopDownload();
                mOkDownloader.disconnect();
            }
        }

        @Override
        public void run() {
            mOkDownloader = getDownloader();
            // A stop may arrive while the downloader is being built, so the flag is checked once
            // it exists.
            if (mStopped) {
                mOkDownloader.disconnect();
                return;
            }
            if (!mOkDownloader.isConnectSuccess()) {
                mOkDownloader.disconnect();
                onFail(6);
                return;
            }

            int status = mOkDownloader.getStatusCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Example: status 302 with allowRedirect true goes on to the hop; 302 with
                // allowRedirect false, or 404 either way, fails with code 6.
                boolean isRedirectStatus = (mAllowRedirect && status != HttpURLConnection.HTTP_OK &&
                        (status == HttpURLConnection.HTTP_MOVED_TEMP
                                || status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_SEE_OTHER));

                Log.v("OkDownloadManager", "DownloadThread redirect = " + isRedirectStatus);

                if (!isRedirectStatus) {
                    mOkDownloader.disconnect();
                    onFail(6);
                    return;
                }

                String location = mOkDownloader.getHeader("Location");
                String cookie = mOkDownloader.getHeader("Set-Cookie");
                mOkDownloader.disconnect();

                Map<String, String> headers = new HashMap<String, String>();
                // The first response's Set-Cookie is sent back as Cookie; since this map is
                // non-empty, the hop uses the stored timeouts and interceptor.
                headers.put("Cookie", cookie);
                headers.put("Accept-Encoding", "gzip");

                mOkDownloader = getDownloader(location, headers);
                if (mStopped) {
                    mOkDownloader.disconnect();
                    return;
                }
                // Only one hop is followed: a second redirect status fails here like any other
                // non-200 status.
                if (!mOkDownloader.isConnectSuccess()
                        || mOkDownloader.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    mOkDownloader.disconnect();
                    onFail(6);
                    return;
                }
            }

            // Passes mListener rather than the constructor argument, so a listener set through
            // setListener() before this point receives the events.
            mOkDownloader.download(mSavePath, mListener);
        }

        private void onFail(int errorCode) {
            if (mListener != null) {
                mListener.onDownloadFail(mUrl, mSavePath, errorCode);
            }
        }
    }
}
