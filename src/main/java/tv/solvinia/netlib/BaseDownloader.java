/*
 * Copies an already opened response body from mInputStream into a file in 1 KB chunks and reports
 * start, progress and the outcome to an OkDownloadListener. download() reads the connection fields
 * as it finds them, so they must be filled before it is called; every path closes both streams and
 * calls init() so the object can be reused. stopDownload() raises a flag that the copy loop
 * checks, and mState records the outcome.
 */
package tv.solvinia.netlib;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class BaseDownloader {

    /**
     * Client certificates pass unchecked. For servers, a null or empty chain or authType throws
     * IllegalArgumentException before the try; otherwise the leaf's validity dates are checked and
     * the chain goes to the first X509TrustManager of the default factory, where a null KeyStore
     * means the system store. Any failure there, or finding no such manager, ends in
     * CertificateException.
     */
    public static TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            if (certs == null || certs.length == 0)
                throw new IllegalArgumentException("Certificate is null or empty");
            if (authType == null || authType.length() == 0)
                throw new IllegalArgumentException("Authtype is null or empty");
            try {
                certs[0].checkValidity();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        ((X509TrustManager) tm).checkServerTrusted(certs, authType);
                        return;
                    }
                }
            } catch (Exception e) {
                throw new CertificateException("Certificate is not valid or trusted");
            }
            throw new CertificateException("Certificate is not valid or trusted");
        }
    }};

    protected int mStatusCode = -1;
    protected long mTotalSize;
    protected long mDownloadedSize;
    protected String mUrlPath;
    protected InputStream mInputStream;
    protected boolean mIsConnectSuccess;

    protected OkDownloadListener mListener;

    /**
     * download() sets 20 while copying, 22 after success, 21 before the fail callback and 2 after
     * a cancel; init() leaves it alone.
     */
    protected int mState = 1;

    protected boolean mIsCancel;

    /**
     * Each download starts at 2, which is kept when there is no stream; it becomes 1 on success, 4
     * on IOException and 5 on other exceptions.
     */
    protected int mDownloadErrorCode;

    protected Map<String, String> mHeaders;

    protected long mConnectTimeout;
    protected long mReadTimeout;

    protected void init() {
        mIsConnectSuccess = false;
        mStatusCode = -1;
        mTotalSize = -1;
        mDownloadedSize = 0;
        mIsCancel = false;
        mInputStream = null;
    }

    /**
     * onDownloadStart gets mTotalSize as it stands, which is -1 after init() unless something set
     * it since.
     */
    public void download(String path, OkDownloadListener listener) {
        Log.v("BaseDownloader", "download path:" + path);

        mListener = listener;
        mDownloadErrorCode = 2;

        FileOutputStream fos = null;
        try {
            mState = 20;
            if (listener != null) {
                listener.onDownloadStart(mUrlPath, mTotalSize);
            }

            byte[] buf = new byte[1024];
            int dl;

            // A null stream skips the copy without an exception and ends at the fail callback with
            // code 2.
            if (mInputStream != null) {
                fos = new FileOutputStream(new File(path));
                while ((dl = mInputStream.read(buf)) > 0) {
                    fos.write(buf, 0, dl);
                    mDownloadedSize += dl;

                    // Checked only after a chunk is written, so up to 1024 more bytes land in the
                    // file after stopDownload().
                    if (mIsCancel) {
                        fos.flush();
                        Log.v("BaseDownloader", "download cancel");
                        if (mListener != null) {
                            mListener.onDownloadCancel(mUrlPath);
                        }
                        // The finally block still runs and sets mState to 2, but this return skips
                        // the second cancel callback below.
                        return;
                    }

                    if (mListener != null) {
                        mListener.onDownloadProgress(mUrlPath, mTotalSize, mDownloadedSize);
                    }
                }
                fos.flush();

                mDownloadErrorCode = 1;
                mState = 22;
                if (mListener != null) {
                    mListener.onDownloadSuccess(mUrlPath, path);
                }
                return;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("BaseDownloader", "download error:" + e.getMessage());
            mDownloadErrorCode = 4;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BaseDownloader", "download error:" + e.getMessage());
            mDownloadErrorCode = 5;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (mInputStream != null) {
                    mInputStream.close();
                    mInputStream = null;
                }

                // init() clears the cancel flag, so remember it first
                boolean cancelled = mIsCancel;
                init();
                if (cancelled) {
                    mState = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A stop that closed the body makes the read throw; it is still a cancel, not a failure
        if (mState == 2) {
            if (mListener != null) {
                mListener.onDownloadCancel(mUrlPath);
            }
            return;
        }

        // Example: an IOException with no cancel pending sets code 4, keeps mState at 20 through
        // finally, then ends here as 21 with onDownloadFail(..., 4).
        mState = 21;
        if (listener != null) {
            listener.onDownloadFail(mUrlPath, path, mDownloadErrorCode);
        }
    }

    /**
     * Ignored unless state is 20, so a stop before download() starts does nothing; init() clears
     * the flag when download() ends.
     */
    public void stopDownload() {
        if (mState == 20) {
            mIsCancel = true;
        }
    }

    public void setListener(OkDownloadListener listener) {
        mListener = listener;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public boolean isConnectSuccess() {
        return mIsConnectSuccess;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }
}
