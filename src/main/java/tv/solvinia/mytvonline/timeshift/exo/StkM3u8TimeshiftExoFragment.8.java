package tv.solvinia.mytvonline.timeshift.exo;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragmentOnce;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.netlib.BaseDownloader;
import tv.solvinia.netlib.OkDownloader;

public class StkM3u8TimeshiftExoFragment extends Fragment implements View.OnClickListener,
        IDispatchKeyEvent, View.OnFocusChangeListener, IAfrFragmentOnce, FrameRateGetter {
    private int mLastReqPlayState;
    private int mTodayDurationMs;
    private int mTodayPositionMs;
    private String mM3uToken;
    private String mM3uUrlPrefix;
    private String mRequestDateItem;
    private String mLastUpdateDate4Play;
    private String mDate;
    private long mDateTimeMs;
    private long mFirstDurationUtcMs;
    private CopyOnWriteArrayList<String> mPlaylist;
    private UpdatePlaylistThread mUpdatePlaylistThread;
    private int mRetryTokenUpdateCount = 0;
    private int mUpdateTokenCheckCount = 0;

    private void handleTokenUpdateTimeout() {
        Clog.d("StkM3u8TimeshiftExoFragment", "handleTokenUpdateTimeout mRetryTokenUpdateCount:" + mRetryTokenUpdateCount);
        // Retries continue while the count is at most 10, giving 11 retries of 30 seconds each
        // before playback stops and the error dialog is shown.
        if (mRetryTokenUpdateCount > 10) {
            stopSeekBar();
            stopUpdateToken();
            stopUpdatePlaylist();
            showVideoErrorDialog();
        } else {
            mRetryTokenUpdateCount++;
            reserveUpdateToken();
        }
    }

    private void updatePlaylist(final String url) {
        Clog.d("StkM3u8TimeshiftExoFragment", "updatePlaylist url:" + url);
        // This cancels and clears any running thread, so the null check always passes. The old
        // thread may still finish its current step after being cancelled.
        stopUpdatePlaylist();
        if (mUpdatePlaylistThread == null) {
            mUpdatePlaylistThread = new UpdatePlaylistThread(url);
            mUpdatePlaylistThread.start();
        }
    }

    private void stopUpdatePlaylist() {
        // what 24: scheduled playlist refresh
        mHandler.removeMessages(24);

        if (mUpdatePlaylistThread != null) {
            mUpdatePlaylistThread.cancel();
            mUpdatePlaylistThread = null;
        }
    }

    private void reserveUpdatePlaylist() {
        Clog.r("StkM3u8TimeshiftExoFragment", "reserveUpdatePlaylist");
        mHandler.removeMessages(24);
        mHandler.sendEmptyMessageDelayed(24, 10000L);
    }

    private void reserveUpdateToken() {
        Clog.r("StkM3u8TimeshiftExoFragment", "reserveUpdateToken");
        // The playlist refresh stops while a new token is requested, so no fetch runs with the old
        // token.
        stopUpdatePlaylist();
        // what 25 requests a new token, what 26 fires if it does not arrive in time
        mHandler.sendEmptyMessage(25);
        mHandler.sendEmptyMessageDelayed(26, 30000L);
    }

    private void stopUpdateToken() {
        mHandler.removeMessages(25);
        mHandler.removeMessages(26);
    }

    private class UpdatePlaylistThread extends Thread {
        private String m3uUrl;
        private boolean exit;

        public UpdatePlaylistThread(String url) {
            m3uUrl = url;
            exit = false;
        }

        public void cancel() {
            exit = true;
        }

        @Override
        public void run() {
            Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread start");

            // After more than 2000 requests by this counter (about 5.5 hours at one request per 10
            // seconds), this run fetches nothing and a token refresh is requested instead. The
            // counter is reset here and whenever a redirect line is followed.
            if (mUpdateTokenCheckCount > 2000) {
                Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread update token");
                mUpdateTokenCheckCount = 0;
                reserveUpdateToken();
                return;
            }

            // A non-empty result is a line containing "now.m3u". It is prefixed with mM3uUrlPrefix
            // and fetched once, and it replaces m3uUrl for this thread. Both requests reach the
            // finally block, and reserveUpdatePlaylist removes any pending 24 first, so only one
            // refresh stays queued.
            String m3uPath = requestPlaylist();
            if (!TextUtils.isEmpty(m3uPath)) {
                Clog.e("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread find other m3u type:" + m3uPath);
                mUpdateTokenCheckCount = 0;
                m3uPath = String.format(Locale.US, "%s%s", mM3uUrlPrefix, m3uPath);
                Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread" + "change url:" + m3uPath);
                parseServerUrl(m3uPath);
                m3uUrl = m3uPath;
                requestPlaylist();
            }
        }

        String requestPlaylist() {
            InputStream inputStream = null;
            BufferedReader br = null;
            String line = null;

            try {
                Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread requestPlaylist");
                mUpdateTokenCheckCount++;
                Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread" + "requestPlaylist download start");
                BaseDownloader downloader = new OkDownloader(m3uUrl);
                // Connection failures and non-200 codes still pass through the finally block. The
                // refresh is rescheduled unless the thread was cancelled.
                if (!downloader.isConnectSuccess() || downloader.getStatusCode() != 200) {
                    Clog.e("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread error http code:" + downloader.getStatusCode());
                    return null;
                }

                inputStream = downloader.getInputStream();
                if (inputStream != null) {
                    // cancel only sets a flag, so the flag is checked again here and before each
                    // line. An in-flight download is not interrupted.
                    if (exit) {
                        Clog.e("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread" + "download force stop");
                        return null;
                    }

                    Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread parse start");
                    String itemNew;
                    boolean getDurationInfo = false;
                    ArrayList<String> itemPathList = new ArrayList<String>();
                    br = new BufferedReader(new InputStreamReader(inputStream));

                    while ((line = br.readLine()) != null) {
                        if (exit) {
                            // what 13: a batch of playlist items
                            mHandler.removeMessages(13);
                            Clog.e("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread parse force stop");
                            return null;
                        }

                        if (!TextUtils.isEmpty(line)) {
                            // Lines with a query string are media items; only the path before "?"
                            // is kept, for getNextUrl to add the current token back. Lines without
                            // "?" are dropped, except the first #EXTINF.
                            if (!line.contains("now.m3u")) {
                                int index;
                                index = line.indexOf("?");
                                if (index > -1) {
                                    itemNew = line.substring(0, index);
                                    Clog.d("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread itemNew:" + itemNew);
                                    itemPathList.add(itemNew);
                                } else if (!getDurationInfo && line.startsWith("#EXTINF:")) {
                                    // Only the first #EXTINF is read. "#EXTINF:6.006," yields 6.
                                    // When the comma or number is missing, the exception is
                                    // swallowed and the value stays 5.
                                    String secStr = "5";
                                    int sec = 5;
                                    try {
                                        secStr = line.substring(8);
                                        Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread 1 sec:" + secStr);
                                        index = secStr.indexOf(",");
                                        secStr = secStr.substring(0, index);
                                        Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread 2 sec:" + secStr);
                                        sec = secStr.contains(".") ? (int) Double.parseDouble(secStr) : Integer.parseInt(secStr);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread itemSec:" + sec);
                                    getDurationInfo = true;
                                }

                                // Items are posted in batches of 50 with a 2 second pause between
                                // batches. A 120-item list goes out as 50, 50, then 20 after the
                                // loop.
                                if (itemPathList.size() >= 50) {
                                    String data[] = itemPathList.toArray(new String[itemPathList.size()]);
                                    mHandler.sendMessage(mHandler.obtainMessage(13, data));
                                    itemPathList.clear();

                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                return line;
                            }
                        }
                    }

                    Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread parse end");
                    if (itemPathList.size() > 0) {
                        String data[] = itemPathList.toArray(new String[itemPathList.size()]);
                        mHandler.sendMessage(mHandler.obtainMessage(13, data));
                    }
                } else {
                    Clog.e("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread error stream:" + (inputStream == null ? "null" : "not null"));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Read errors are reported as message 14. The finally block still schedules the
                // next refresh.
                mHandler.sendEmptyMessage(14);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread exit:" + exit);
                // A cancelled thread drops its queued batches so its items never reach the
                // playlist. Otherwise the next refresh is due in 10 seconds.
                if (exit) {
                    mHandler.removeMessages(13);
                } else {
                    Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread register reserve update playlist time:10000");
                    reserveUpdatePlaylist();
                }
            }
            return null;
        }
    }

    private SimpleDateFormat mPlayUrlDateFormat;
    private long mRequestTimeMs;
    private Handler mHandler;

    private String getNextUrl() {
        Clog.r("StkM3u8TimeshiftExoFragment", "getNextUrl" + " playlist size:" + (mPlaylist != null ? mPlaylist.size() : 0));
        if (mPlaylist == null || mPlaylist.size() == 0) {
            Clog.e("StkM3u8TimeshiftExoFragment", "getNextUrl" + " playlist empty");
        } else {
            while (mPlaylist.size() > 0) {
                try {
                    mLastUpdateDate4Play = mPlaylist.remove(0);
                    Clog.r("StkM3u8TimeshiftExoFragment", "getNextUrl playlist item:" + mLastUpdateDate4Play);
                    Clog.r("StkM3u8TimeshiftExoFragment", "getNextUrl m3u prefix url:" + mM3uUrlPrefix);
                    Clog.r("StkM3u8TimeshiftExoFragment", "getNextUrl m3u token:" + (TextUtils.isEmpty(mM3uToken) ? "empty" : "set"));
                    String url = String.format(Locale.US, "%s%s?%s", mM3uUrlPrefix, mLastUpdateDate4Play, mM3uToken);
                    return url;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void restartPlay() {
        Clog.e("StkM3u8TimeshiftExoFragment", "restartPlay 1 mRequestTimeMs:" + mRequestTimeMs);
        Clog.e("StkM3u8TimeshiftExoFragment", "restartPlay 1 mRequestDateItem:" + mRequestDateItem);
        Clog.e("StkM3u8TimeshiftExoFragment", "restartPlay" + " mLastUpdateDate4Play:" + mLastUpdateDate4Play);
        Clog.e("StkM3u8TimeshiftExoFragment", "restartPlay" + " date:" + mDate);
        Clog.e("StkM3u8TimeshiftExoFragment", "restartPlay" + " duration:" + mDateTimeMs);
        Clog.e("StkM3u8TimeshiftExoFragment", "restartPlay duration:" + mTodayDurationMs);
        Clog.e("StkM3u8TimeshiftExoFragment", "restartPlay position:" + mTodayPositionMs);

        showLoading();
        try {
            // The time is taken from the last item handed out and parsed as UTC. When no item
            // exists or parsing fails, mRequestTimeMs keeps its earlier value.
            if (!TextUtils.isEmpty(mLastUpdateDate4Play)) {
                mPlayUrlDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mRequestDateItem = convertToDateFormat(mLastUpdateDate4Play);
                mRequestTimeMs = mPlayUrlDateFormat.parse(mRequestDateItem).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Clog.e("StkM3u8TimeshiftExoFragment", "restartPlay 2 mRequestTimeMs:" + mRequestTimeMs);
        Clog.e("StkM3u8TimeshiftExoFragment", "restartPlay 2 mRequestDateItem:" + mRequestDateItem);

        mFirstDurationUtcMs = mRequestTimeMs;

        // The retry count resets so a restart always gets the full 11 token retries.
        mRetryTokenUpdateCount = 0;
        mLastReqPlayState = 4;
        stopSeekBar();
        reserveUpdateToken();
    }

    /**
     * The leading non-digits and everything from the last '-' are removed. "ab12-34-56" becomes
     * "12-34". Input without digits gives an empty string, which restartPlay fails to parse. The
     * method must not receive null.
     */
    private String convertToDateFormat(String orgUrl) {
        Clog.r("StkM3u8TimeshiftExoFragment", "convertToDateFormat org url:" + orgUrl);
        // skip the leading part up to the first digit
        int index = 0;
        while (index < orgUrl.length() && !(orgUrl.charAt(index) >= '0' && orgUrl.charAt(index) <= '9')) {
            ++index;
        }

        Clog.r("StkM3u8TimeshiftExoFragment", "convertToDateFormat 1 index:" + index);
        String newItem = orgUrl.substring(index);
        int lastIndex = newItem.lastIndexOf("-");
        Clog.r("StkM3u8TimeshiftExoFragment", "convertToDateFormat 2 index:" + lastIndex);
        if (lastIndex > -1) {
            newItem = newItem.substring(0, lastIndex);
        }
        Clog.r("StkM3u8TimeshiftExoFragment", "convertToDateFormat result url:" + newItem);
        return newItem;
    }
}
