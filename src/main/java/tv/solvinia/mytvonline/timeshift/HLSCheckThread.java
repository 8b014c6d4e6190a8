/*
 * Runs on its own thread: requests the given URL and, if that answer was a 301, 302 or 303
 * redirect whose Location contains ".m3u8", fetches the Location and reads its text line by line.
 * Any Set-Cookie from the redirect is sent to the second request as a Cookie header. onComplete
 * gets true, the Location and the text when text was read, and false with nulls otherwise,
 * including after an exception. setCancel can be called from another thread. The reading loop
 * checks it after each line, and a cancel discards the text so the callback reports failure. The
 * type argument is only logged.
 */
package tv.solvinia.mytvonline.timeshift;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import com.squareup.okhttp.Response;

import tv.solvinia.androidtvutil.log.LogUtils;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.netlib.BaseDownloader;
import tv.solvinia.netlib.OkDownloader;

// Follows a redirect to an HLS playlist and reports the playlist content.
public class HLSCheckThread extends Thread {
    /**
     * May be null, in which case no result is reported; setCallback can replace it before or while
     * the thread runs.
     */
    private HLSCheckCallback mCallback = null;
    private String mUrl = "";
    private int mType = -1;
    /**
     * Volatile so that a cancel set on another thread is seen by the reading loop on this one.
     */
    private volatile boolean mIsCancel = false;

    public HLSCheckThread(String url, int type, HLSCheckCallback callback) {
        mUrl = url;
        mType = type;
        mCallback = callback;
        mIsCancel = false;
        Clog.r("HLSCheckThread", "HLSCheckThread url:" + mUrl + ", type:" + mType);
    }

    /**
     * Only the playlist reading loop checks this flag, so a request already waiting for a response
     * is not interrupted.
     */
    public void setCancel(){
        mIsCancel = true;
    }

    @Override
    public void run() {
        // The whole check runs synchronously here and ends with the callback when one is set.
        checkM3uTypeUrlNchangeUrl(mUrl);
    }

    public void setCallback(HLSCheckCallback callback){
        mCallback = callback;
    }

    private void checkM3uTypeUrlNchangeUrl(String urlPath){
        OkDownloader okDownloader = null;
        BaseDownloader HlsOkDownloader;
        int status;
        InputStream inputStream = null;
        String contentType = null;
        String Location = null;
        String cookie;
        boolean redirect = false;
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        Map<String, String> headerMap;
        String line = null;
        headerMap = new HashMap<String, String>();

        try{
            okDownloader = new OkDownloader(urlPath);
            // When the client followed a redirect, this is the status of the final response and
            // not of the redirect itself.
            status = okDownloader.getStatusCode();
            // The client follows redirects itself: a redirect is the answer before the last one.
            Response prior = okDownloader.getResponse() == null ? null : okDownloader.getResponse().priorResponse();
            if (prior != null) {
                status = prior.code();
            }
            LogUtils.printDebugLog("HLSCheckThread", "checkM3uTypeUrlNchangeUrl status = "+status);
            // Only 301, 302 and 303 count, so a 307, for example, leaves the buffer empty and ends
            // in onComplete(false, null, null).
            redirect = status != HttpURLConnection.HTTP_OK && (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER);
            Clog.r("HLSCheckThread", "checkM3uTypeUrlNchangeUrl redirect:" + redirect);
            if(redirect){
                // The header comes from the redirect response when there was one, otherwise from
                // the only response.
                Location = prior != null ? prior.header("Location") : okDownloader.getHeader("Location");
                Clog.r("HLSCheckThread", "checkM3uTypeUrlNchangeUrl location:" + Location);
                // A redirect to anything else reads nothing and therefore reports failure.
                if (!TextUtils.isEmpty(Location) && Location.contains(".m3u8")) {
                    cookie = prior != null ? prior.header("Set-Cookie") : okDownloader.getHeader("Set-Cookie");
                    Clog.r("HLSCheckThread", "checkM3uTypeUrlNchangeUrl cookie:"
                            + (TextUtils.isEmpty(cookie) ? "none" : "<present>"));
                    String Disposition = okDownloader.getHeader("Content-Disposition");
                    Clog.r("HLSCheckThread", "checkM3uTypeUrlNchangeUrl disposition:" + Disposition);
                    contentType = okDownloader.getResponse().body().contentType() == null
                            ? null : okDownloader.getResponse().body().contentType().type();
                    Clog.r("HLSCheckThread", "checkM3uTypeUrlNchangeUrl contentType:" + contentType);
                    if (!TextUtils.isEmpty(cookie)) {
                        headerMap.put("Cookie", cookie);
                    }
                    // The first connection is closed and nulled before the second request, so the
                    // finally block does not disconnect it again.
                    okDownloader.disconnect();
                    okDownloader = null;
                    // The header map is empty when no cookie was sent, and the request uses two
                    // 60000 ms limits.
                    HlsOkDownloader = new OkDownloader(Location, 60000L, 60000L, headerMap);
                    HlsOkDownloader.getTotalSize();
                    inputStream = HlsOkDownloader.getInputStream();
                    br = new BufferedReader(new InputStreamReader(inputStream));
                    while ((line = br.readLine()) != null) {
                        Clog.r("HLSCheckThread", "checkM3uTypeUrlNchangeUrl str:" + line);
                        // Each line keeps its line break, so the content can be read line by line.
                        sb.append(line).append('\n');
                        if (mIsCancel) {
                            Clog.r("HLSCheckThread", "checkM3uTypeUrlNchangeUrl cancel");
                            // The cancel replaces the collected text with an empty buffer, so the
                            // check below reports failure.
                            sb = new StringBuffer();
                            break;
                        }
                    }
                }
            }
            Clog.r("HLSCheckThread", "checkM3uTypeUrlNchangeUrl url:" + mUrl);
            Clog.r("HLSCheckThread", "checkM3uTypeUrlNchangeUrl location:" + Location);
            if(mCallback != null) {
                String m3uPlayListContent = sb.toString();
                // Even a playlist made only of blank lines yields text here, because each line
                // adds a line break, so it counts as success.
                if (!TextUtils.isEmpty(m3uPlayListContent)) {
                    mCallback.onComplete(true, Location, m3uPlayListContent);
                } else {
                    mCallback.onComplete(false, null, null);
                }
            }
        } catch (Exception e) {
            // Any exception from either request or from reading ends in the failure callback.
            e.printStackTrace();
            if(mCallback != null) {
                mCallback.onComplete(false, null, null);
            }
        } finally {
            // The reader is closed, which also closes the wrapped input stream; the first
            // connection is closed here if it is still open.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (okDownloader != null) {
                try {
                    okDownloader.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
