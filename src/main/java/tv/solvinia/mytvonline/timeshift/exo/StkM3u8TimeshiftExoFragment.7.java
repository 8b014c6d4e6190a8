package tv.solvinia.mytvonline.timeshift.exo;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.fragment.app.Fragment;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragmentOnce;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.model.EpgWeek;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.live.page.LiveStreamInfoIcon;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftStkVariant;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftStkVariantData;
import tv.solvinia.mytvonline.timeshift.HLSCheckCallback;
import tv.solvinia.mytvonline.timeshift.HLSCheckThread;

public class StkM3u8TimeshiftExoFragment extends Fragment implements View.OnClickListener, IDispatchKeyEvent, View.OnFocusChangeListener, IAfrFragmentOnce, FrameRateGetter {
    private EpgLoadThread mEpgLoadThread;
    private EpgWeek mEpgWeek;
    private ArrayList<EpgWeek> mEpgWeekList;
    ExoCloudTimeshiftTrackUtils mExoTrackUtils;
    private HLSCheckThread mHLSCheckThread;
    private LiveStreamInfoIcon mIconAfr;
    private int mJumpInterval;
    private String mLastPlayUrl;
    private int mLastReqPlayState;
    private String mLastUpdateDate4Play;
    private String mLastUpdateUrl;
    private String mLiveStreamResolution;
    private String mM3uFileName;
    private String mM3uFileNameHeader;
    private String mM3uFileNameTail;
    private String mM3uToken;
    private String mM3uUrl;
    private String mM3uUrlPrefix;
    private boolean mNeedAfrControl;
    private CommonFuture<Uri> mNextStreamFuture;
    private ImageView mPlayPauseImgView;
    private CopyOnWriteArrayList<String> mPlaylist;
    private int mReqSession;
    private String mRequestDateItem;
    private long mRequestTimeMs;
    private CloudTimeshiftStkVariant mResolutionVariant;
    private SeekBar mSeekBar;
    private int mTodayDurationMs;
    private int mType;
    private int mRetryTokenUpdateCount = 0;
    private int mUpdateTokenCheckCount = 0;
    private SimpleDateFormat mPlayUrlDateFormat;
    PlaybackController mPlaybackController;
    private Handler mHandler;
    private Runnable mAfrRunnable;

    private void handleM3uParseSuccess(String[] playlist) {
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uParseSuccess main playlist size:"
                + (mPlaylist != null ? mPlaylist.size() : 0));
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uParseSuccess new playlist size:"
                + (playlist != null ? playlist.length : 0));
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uParseSuccess req state:" + mLastReqPlayState);

        // A null or empty result skips the merge, but the state handling below still runs.
        if (playlist != null && playlist.length > 0) {
            if (mPlaylist.size() == 0) {
                Clog.r("StkM3u8TimeshiftExoFragment",
                        "handleM3uParseSuccess main playlist empty - new playlist all copy");
                for (String item : playlist) {
                    mPlaylist.add(item);
                }
            } else {
                // keep only the items that are not already in the main playlist
                ArrayList<String> newItems = new ArrayList<>();
                for (String item : playlist) {
                    boolean found = false;
                    for (String playlistItem : mPlaylist) {
                        if (TextUtils.equals(item, playlistItem)) {
                            Clog.r("StkM3u8TimeshiftExoFragment",
                                    "handleM3uParseSuccess equal playlistItem:" + playlistItem);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        newItems.add(item);
                    }
                }
                if (newItems.size() > 0) {
                    for (int i = 0; i < newItems.size(); i++) {
                        mPlaylist.add(newItems.get(i));
                    }
                }
            }
        }

        // States 1 and 3 start playback, 2 hands the next URL to the waiting future, and 4 seeks.
        // The state is reset to 0 only when that step actually runs. With an empty next URL, or no
        // future in state 2, the state stays so a later parse can act on it.
        if (mLastReqPlayState == 1 || mLastReqPlayState == 3) {
            String nextUrl = getNextUrl();
            Clog.d("StkM3u8TimeshiftExoFragment", "handleM3uParseSuccess build url:" + nextUrl);
            if (!TextUtils.isEmpty(nextUrl)) {
                mLastReqPlayState = 0;
                mLastPlayUrl = nextUrl;
                playVideo(0);
                restartSeekBar();
            }
        } else if (mLastReqPlayState == 2) {
            String nextUrl = getNextUrl();
            Clog.d("StkM3u8TimeshiftExoFragment", "handleM3uParseSuccess update");
            if (!TextUtils.isEmpty(nextUrl)) {
                CommonFuture<Uri> nextStreamFuture = mNextStreamFuture;
                if (nextStreamFuture != null) {
                    mLastReqPlayState = 0;
                    mLastUpdateUrl = nextUrl;
                    nextStreamFuture.put(Uri.parse(nextUrl));
                }
            }
        } else if (mLastReqPlayState == 4) {
            mLastReqPlayState = 0;
            handleChangeSeek(mRequestTimeMs);
        }
    }

    private void handleM3uParseFail() {
        Clog.e("StkM3u8TimeshiftExoFragment", "handleM3uParseFail");
        showVideoErrorDialog();
    }

    private boolean handleStkTimeShift(Bundle bundle) {
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeShift");
        if (bundle == null) {
            Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeShift data is null");
            return false;
        }

        int session = bundle.getInt("session");
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeShift mReqSession = " + mReqSession);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeShift session = " + session);
        // Responses carrying another session number are dropped, so a reply to an older request
        // cannot replace the current one.
        if (mReqSession != session) {
            Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeShift session mismatch");
            return false;
        }

        try {
            int duration = bundle.getInt("duration");
            int startPos = bundle.getInt("start");
            String url = bundle.getString("url");
            Clog.d("StkM3u8TimeshiftExoFragment", "handleStkTimeShift duration = " + duration);
            Clog.d("StkM3u8TimeshiftExoFragment", "handleStkTimeShift startPos = " + startPos);
            Clog.d("StkM3u8TimeshiftExoFragment", "handleStkTimeShift url = " + url);
            if (TextUtils.isEmpty(url)) {
                Clog.e("StkM3u8TimeshiftExoFragment", "handleStkTimeShift url is empty");
                return false;
            }
            // A URL made only of whitespace is rejected like an empty one.
            String trimmedUrl = url.trim();
            if (TextUtils.isEmpty(trimmedUrl)) {
                Clog.e("StkM3u8TimeshiftExoFragment", "handleStkTimeShift url is empty");
                return false;
            }
            // Type 3 goes through an HLS check first. Every other type is parsed directly.
            if (mType == 3) {
                checkHLS(trimmedUrl);
            } else {
                handleStkTimeshift4Parse(trimmedUrl);
            }
            return true;
        } catch (Exception ex) {
            Clog.e("StkM3u8TimeshiftExoFragment", "handleStkTimeShift exception:" + ex);
            ex.printStackTrace();
            return false;
        }
    }

    private void handleStkTimeShiftError() {
        Clog.e("StkM3u8TimeshiftExoFragment", "handleStkTimeShiftError");
    }

    private void handleStkTimeshift4Parse(String url) {
        int prefixEnd = url.lastIndexOf("/") + 1;
        String prefix = url.substring(0, prefixEnd);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse prefix = " + prefix);
        String query = url.substring(prefixEnd);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse 1 fileName = " + query);

        // "<header>-<time>-<tail>?<token>"
        String[] fileAndToken = query.split("\\?");
        String fileName = fileAndToken[0];
        String token = fileAndToken[1];
        String extension = fileName.substring(fileName.lastIndexOf("."));
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse 2 fileName = " + fileName);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse extension = " + extension);
        Clog.d("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse 2 token = " + token);

        String[] fileParts = fileName.split("-");
        String header = fileParts[0];
        String tail = fileParts[2];
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse 2 mRequestTimeMs:" + mRequestTimeMs);

        mM3uUrlPrefix = prefix;
        mM3uFileNameHeader = header;
        mM3uFileNameTail = tail;
        mM3uToken = token;
        // The middle part of the file name is replaced by the request time in whole seconds.
        // Header and tail are kept. For example, 90500 ms gives 90.
        mM3uFileName = String.format(Locale.US, "%s-%d-%s",
                header,
                mRequestTimeMs / 1000L,
                mM3uFileNameTail);
        mM3uUrl = String.format(Locale.US, "%s%s?%s",
                mM3uUrlPrefix,
                mM3uFileName,
                mM3uToken);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse prefix = " + mM3uUrlPrefix);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse header = " + mM3uFileNameHeader);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse tail = " + mM3uFileNameTail);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse token = " + mM3uToken);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse file = " + mM3uFileName);
        Clog.d("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse url = " + mM3uUrl);

        // The token counters are reset and any running token update is stopped before the playlist
        // for the new URL is requested.
        mRetryTokenUpdateCount = 0;
        mUpdateTokenCheckCount = 0;
        stopUpdateToken();
        updatePlaylist(mM3uUrl);
    }

    private void checkHLS(String url) {
        mHLSCheckThread = new HLSCheckThread(url, mType, new HLSCheckCallback() {
            @Override
            public void onComplete(boolean isChange, String m3uUrl, String m3uText) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onComplete isChange:" + isChange);
                Clog.r("StkM3u8TimeshiftExoFragment", "onComplete m3uUrl:" + m3uUrl);
                Clog.r("StkM3u8TimeshiftExoFragment", "onComplete m3uText:" + m3uText);
                if (isChange) {
                    CloudTimeshiftStkVariant variant = new CloudTimeshiftStkVariant(m3uText);
                    String track;
                    // This uses the variant matching the live stream resolution when there is one.
                    // If no resolution is known or none matches, it uses the highest-resolution
                    // track.
                    if (!TextUtils.isEmpty(mLiveStreamResolution)) {
                        Clog.d("StkM3u8TimeshiftExoFragment",
                                "onComplete live stream resolution:" + mLiveStreamResolution);
                        CloudTimeshiftStkVariantData variantData = variant.getVariant(mLiveStreamResolution);
                        if (variantData != null) {
                            Clog.r("StkM3u8TimeshiftExoFragment",
                                    "onComplete find varint for live stream resolution");
                            track = variantData.getTrack();
                        } else {
                            track = variant.getHighResolutionTrack();
                        }
                    } else {
                        track = variant.getHighResolutionTrack();
                    }
                    // replaceAll changes every occurrence of this text in the track, not just the
                    // first.
                    String trackUrl = track.replaceAll("3600", "now");
                    // Without a '/' the index is -1, the prefix is empty, and the track is used on
                    // its own.
                    int index = m3uUrl.lastIndexOf("/");
                    mM3uUrl = String.format(Locale.US, "%s%s", m3uUrl.substring(0, index + 1), trackUrl);
                    mType = 3;
                    mResolutionVariant = variant;
                    Clog.r("StkM3u8TimeshiftExoFragment", "onComplete index:" + index);
                    Clog.r("StkM3u8TimeshiftExoFragment", "onComplete trackUrl:" + trackUrl);
                    Clog.r("StkM3u8TimeshiftExoFragment", "onComplete newUrl:" + mM3uUrl);
                }
                mHLSCheckThread = null;
                // This is posted through mHandler rather than called directly, so the parse runs
                // on the handler's thread and not inside the callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleStkTimeshift4Parse(mM3uUrl);
                    }
                });
            }
        });
        mHLSCheckThread.start();
    }

    @Override
    public ImageView getAfrIconView() {
        Clog.r("StkM3u8TimeshiftExoFragment", "getAfrIconView");
        // Asking for the icon view also makes the AFR icon visible.
        mIconAfr.setVisibility(View.VISIBLE);
        return mIconAfr.getImageView();
    }

    @Override
    public ImageView getAfrFrameRateIconView() {
        Clog.r("StkM3u8TimeshiftExoFragment", "getAfrFrameRateIconView");
        return mIconAfr.getImageViewFrameRate();
    }

    private void loadPreviousAllEpg(boolean todayLoad) {
        // Any previous loader is quit first, so only one load thread exists at a time.
        stopEpgLoadThread();
        if (mEpgWeekList == null || mEpgWeekList.size() == 0 || mEpgWeek == null || TextUtils.isEmpty(mEpgWeek.getDate())) {
            Clog.r("StkM3u8TimeshiftExoFragment", "loadPreviousAllEpg fail");
            return;
        }

        // Weeks listed before the current date are pushed in list order, so the one nearest the
        // current date ends up on top. The current date itself is pushed only when todayLoad is
        // set. If no date matches, every week is pushed.
        Stack<EpgWeek> stack = new Stack<>();
        for (int i = 0; i < mEpgWeekList.size(); i++) {
            final EpgWeek epgWeek = mEpgWeekList.get(i);
            Clog.r("StkM3u8TimeshiftExoFragment", "week date = " + epgWeek.getDate());
            if (!epgWeek.getDate().equals(mEpgWeek.getDate())) {
                stack.push(epgWeek);
            } else {
                if (todayLoad) {
                    stack.push(epgWeek);
                }
                break;
            }
        }
        if (stack.size() > 0) {
            mEpgLoadThread = new EpgLoadThread(stack);
            mEpgLoadThread.start();
        }
    }

    private void stopEpgLoadThread() {
        if (mEpgLoadThread != null) {
            mEpgLoadThread.quit();
            mEpgLoadThread = null;
        }
    }

    public int getJumpInterval() {
        // A set interval of zero or less falls back to the automatic value.
        return (mJumpInterval <= 0) ? getAutoTime() : mJumpInterval;
    }

    public int getAutoTime() {
        // Without a seek bar there is nothing to jump on, so 0 is returned.
        if (mSeekBar == null)   {
            return 0;
        }

        // remainder of the duration within one hour
        int duration = mTodayDurationMs % 3600000;
        Clog.r("StkM3u8TimeshiftExoFragment", "getAutoTime duration = " + duration);
        int div = duration / 30;
        return div > 10000 ? div : 10000;
    }

    private long removeSecond(long time) {
        // This truncates to the whole minute, so 125,000 becomes 120,000. Because Java's % keeps
        // the sign, negative values round toward zero.
        return time - time % 60000L;
    }

    private int removeSecond(int time) {
        return time - time % 60000;
    }

    private void setPlayPauseResource(boolean isPlaying) {
        if (isPlaying) {
            mPlayPauseImgView.setImageResource(R.drawable.ic_pause);
        } else {
            mPlayPauseImgView.setImageResource(R.drawable.ic_play);
        }
    }

    private void startAfr() {
        Clog.r("StkM3u8TimeshiftExoFragment", "startAfr need afr:" + mNeedAfrControl);
        // The AFR runnable runs 5000 ms after this call, not at once.
        mHandler.postDelayed(mAfrRunnable, 5000);
    }

    @Override
    public double getFrameRate() {
        return mExoTrackUtils.getFrameRate(mPlaybackController);
    }

    private void restoreTrack() {
        mExoTrackUtils.restoreTrack(mPlaybackController, 1);
        mExoTrackUtils.restoreTrack(mPlaybackController, 3);
    }

    private void handleM3uUrlUpdate() {
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate last playlist item:" + mLastUpdateDate4Play);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate last request time:" + mRequestTimeMs);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate last request date:" + mRequestDateItem);

        try {
            // The next request time comes from the last playlist item. If the playlist is empty,
            // it comes from mLastUpdateDate4Play instead. If both are missing, mRequestTimeMs is
            // unchanged and the same URL is requested again.
            if (mPlaylist.size() == 0) {
                if (!TextUtils.isEmpty(mLastUpdateDate4Play)) {
                    Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate playlist empty");
                    // The zone is set before each parse, so the items are read as UTC whatever
                    // zone the format had before.
                    mPlayUrlDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    mRequestTimeMs = mPlayUrlDateFormat.parse(
                            convertToDateFormat(mLastUpdateDate4Play)).getTime();
                    mRequestDateItem = mPlayUrlDateFormat.format(new Date(mRequestTimeMs));
                }
            } else {
                try {
                    mPlayUrlDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    mRequestDateItem = convertToDateFormat(
                            mPlaylist.get(mPlaylist.size() - 1));
                    mRequestTimeMs = mPlayUrlDateFormat.parse(
                            mRequestDateItem).getTime();
                } catch (ParseException ex) {
                    ex.printStackTrace();
                    mHandler.sendEmptyMessage(9);
                    return;
                }

            }

            Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate new request time:" + mRequestTimeMs);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate new request date:" + mRequestDateItem);
            mM3uFileName = String.format(Locale.US, "%s-%d-%s",
                    mM3uFileNameHeader,
                    mRequestTimeMs  / 1000,
                    mM3uFileNameTail);
            mM3uUrl = String.format(Locale.US, "%s%s?%s",
                    mM3uUrlPrefix,
                    mM3uFileName,
                    mM3uToken);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate prefix = " + mM3uUrlPrefix);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate header = " + mM3uFileNameHeader);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate tail = " + mM3uFileNameTail);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate token = " + mM3uToken);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate file = " + mM3uFileName);
            Clog.d("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate url = " + mM3uUrl);
            updatePlaylist(mM3uUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleTokenUpdate() {
        Clog.d("StkM3u8TimeshiftExoFragment", "handleTokenUpdate");
        updateStkTimeShiftInfo();
    }
}
