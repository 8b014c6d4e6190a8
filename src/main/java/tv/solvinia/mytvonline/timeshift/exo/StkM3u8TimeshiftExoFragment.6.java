package tv.solvinia.mytvonline.timeshift.exo;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragmentOnce;
import tv.solvinia.mytvonline.common.constant.VodPlayerConstants;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.MenuIconButton;
import tv.solvinia.mytvonline.epg.CatchupWeekData;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.EpgWeek;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class StkM3u8TimeshiftExoFragment extends Fragment
        implements View.OnClickListener,
        IDispatchKeyEvent,
        View.OnFocusChangeListener,
        IAfrFragmentOnce, FrameRateGetter {

    private boolean DEBUG = false;
    private final static String TAG = "StkM3u8TimeshiftExoFragment";

    private static final int MSG_CONTROL_BAR_HIDE_TIMEOUT = 1;
    private static final int MSG_CREATE_PLAYER = 8;
    private static final int MSG_VOW_DIALOG_SCREEN = 9;

    // search mode passed to updateEpgUI(int) while seeking
    private static final int EPG_PROGRAM_ONLY = 2;

    private long mFirstPlayRequestTimeMs;
    private int mEpgCheckCount4Seek;

    private EpgWeek mEpgWeek;
    private Map<String, EpgWeek> mEpgWeekMap;
    private ArrayList<EpgWeek> mEpgWeekList;
    private Map<String, ArrayList<Epg>> mEpgItemMap4EpgDate;
    private ArrayList<Epg> mEpgList;

    private String mDate;
    private long mDateTimeMs;
    private long mRequestTimeMs;

    private int mTodayDurationMs;
    private int mTodayPositionMs;
    private String mRequestDateItem;
    private long mPlayTimeMs;

    private int mRetryTokenUpdateCount = 0;
    private int mUpdateTokenCheckCount = 0;

    private String mM3uFileName;
    private String mM3uUrlPrefix;
    private String mM3uFileNameHeader;
    private String mM3uFileNameTail;
    private String mM3uToken;
    private String mM3uUrl;

    private String mLastPlayUrl;
    private String mLastUpdateDate4Play;
    private String mLastUpdateUrl;

    private ServiceInfo mChannelInfo;

    private int mReqSession;

    private VodPlayerConstants.CloudTimeShiftOptions mOptionPosition =
            VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
    private VodPlayerConstants.ControlButton mControlBtnPosition =
            VodPlayerConstants.ControlButton.PLAY_PAUSE;

    private int mLastReqPlayState;
    private static final int LAST_REQ_PLAY_STATE_READY = 1;
    private static final int LAST_REQ_PLAY_STATE_NONE = 3;

    private static final int EPG_ITEM_TYPE_NONE = 1;
    private static final int EPG_ITEM_TYPE_PREVIOUS = 2;
    private static final int EPG_ITEM_TYPE_ALL = 3;
    private int mReqEpgItemType;
    PlaybackController mPlaybackController;

    private Handler mHandler;

    /**
     * Readers iterate over a snapshot, so clear() during another thread's iteration does not
     * throw.
     */
    private CopyOnWriteArrayList<String> mPlaylist;

    private CommonFuture<Uri> mNextStreamFuture;
    private SimpleDateFormat mPlayUrlDateFormat;
    private SimpleDateFormat mEpgDateFormat;

    private MenuIconButton mAudioTrackBtn, mSubtitlesBtn, mAspectRatio, mInfoBtn, mJumpIntervalBtn;

    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;

    private FrameLayout mPrevBtn, mRewindBtn, mPlayPauseBtn, mForwordBtn, mNextBtn;

    private Animation mFadeOutAni, mHideControlAni;
    private RelativeLayout mUIContainer, mControllerView, mEpgTitleView;
    private LinearLayout mOptionView;

    private boolean updateStkTimeShiftInfo() {
        Clog.r(TAG, "updateStkTimeShiftInfo");
        if (mChannelInfo == null || mChannelInfo.getSvcId() == -1) {
            Clog.r(TAG, "updateStkTimeShiftInfo service info error");
            return false;
        }
        // The session tag for this request is this fragment's hash code.
        mReqSession = hashCode();
        int dbId = ConnectionsManager.getInstance().getDbId();
        Bundle bundle = MOLTvManager.getInstance().appOttGetLiveTimeshiftUrl(dbId, mReqSession, mChannelInfo.getSvcId());
        if (bundle != null) {
            int result = bundle.getInt("result");
            // Only a result of 0 counts as success. A missing bundle is treated as failure.
            if (result == 0) {
                return true;
            }
        }

        Clog.r(TAG, "updateStkTimeShiftInfo cloud timeshift load fail");
        return false;
    }

    private void loadEpgDate() {
        ConnectionsManager.getInstance().getServerType();
        int dbId = ConnectionsManager.getInstance().getDbId();
        mReqSession = EpgManager.getInstance().requestCatchupEpgWeek(dbId);
    }

    private int loadEpgDateItemPage(String date) {
        Clog.r(TAG, "loadEpgDateItemPage date = " + date);
        int dbId = ConnectionsManager.getInstance().getDbId();
        return EpgManager.getInstance().requestCatchupEpgPage(dbId, mChannelInfo.getSvcId(), date);
    }

    private String getTodayDate() {
        Date date = new Date(System.currentTimeMillis());
        String dateText = mEpgDateFormat.format(date);
        Clog.d(TAG, "getTodayDate date = " + dateText);

        return dateText;
    }

    /**
     * Returns null for any option with no matching button.
     */
    private View getLastFocusedOptionBtn() {
        if (mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK) {
            return mAudioTrackBtn;
        } else if (mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO) {
            return mAspectRatio;
        } else if (mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE) {
            return mSubtitlesBtn;
        } else if (mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL) {
            return mJumpIntervalBtn;
        } else if (mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.INFO) {
            return mInfoBtn;
        }

        return null;
    }

    /**
     * Returns null for any control with no matching button.
     */
    private View getLastFocusedControlBtn() {
        if (mControlBtnPosition == VodPlayerConstants.ControlButton.PREVIOUS) {
            return mPrevBtn;
        } else if (mControlBtnPosition == VodPlayerConstants.ControlButton.REWIND) {
            return mRewindBtn;
        } else if (mControlBtnPosition == VodPlayerConstants.ControlButton.PLAY_PAUSE) {
            return mPlayPauseBtn;
        } else if (mControlBtnPosition == VodPlayerConstants.ControlButton.FORWARD) {
            return mForwordBtn;
        } else if (mControlBtnPosition == VodPlayerConstants.ControlButton.NEXT) {
            return mNextBtn;
        }

        return null;
    }

    private void hideControlBar() {
        Clog.r(TAG, "hideControlBar");
        // A pending auto-hide timeout is dropped so it does not fire again after a manual hide.
        mHandler.removeMessages(MSG_CONTROL_BAR_HIDE_TIMEOUT);
        mUIContainer.startAnimation(mFadeOutAni);
        // The EPG title view is optional and may be null.
        if (mEpgTitleView != null) {
            mEpgTitleView.startAnimation(mHideControlAni);
        }

        mControllerView.startAnimation(mHideControlAni);
        mOptionView.startAnimation(mHideControlAni);
    }

    private void handleUpdateSeek() {
        long position = mPlaybackController.getPosition();
        if (DEBUG)
            Clog.d(TAG, "handleUpdateSeek position:" + position);

        // -1 if position is unknown.
        if (position > -1) {
            mPlayTimeMs = position;
            // Position is relative to the first play request, so adding it gives the absolute
            // wall-clock time being shown.
            long timeMs = mFirstPlayRequestTimeMs + position;
            String date = mEpgDateFormat.format(timeMs);
            Clog.d(TAG, "handleUpdateSeek timeMs:" + timeMs);
            Clog.d(TAG, "handleUpdateSeek date:" + date);
            long elapsedTime = 0;
            try {
                // Formatting and parsing back drops whatever the format does not hold, so the
                // difference is the offset within the formatted date. With a day-only format,
                // 14:30 gives 52,200,000 ms.
                elapsedTime = mEpgDateFormat.parse(date).getTime();
                // A single day (at most 86,400,000 ms) fits in an int, so this cast does not
                // overflow.
                mTodayPositionMs = (int) (timeMs - elapsedTime);
            } catch (ParseException e) {
                e.printStackTrace();
                // On a parse failure the error screen is requested and the seek bar is left
                // untouched for this tick.
                mHandler.sendEmptyMessage(MSG_VOW_DIALOG_SCREEN);
                return;
            }
            Clog.d(TAG, "handleUpdateSeek today position:" + mTodayPositionMs);
            // mDate must already be set here, or this throws. A change of date recomputes both the
            // day length and the day start used by the seek bar.
            if (!mDate.equals(date)) {
                long today = System.currentTimeMillis();
                String time = mEpgDateFormat.format(today);
                try {
                    elapsedTime = mEpgDateFormat.parse(time).getTime();
                    elapsedTime = today - elapsedTime;
                    if (date.equals(time)) {
                        mTodayDurationMs = (int) elapsedTime;
                    } else {
                        // A past date is a full day long, 24 × 3,600,000 = 86,400,000 ms. Only
                        // today is capped at the time elapsed so far, so the bar cannot reach past
                        // now.
                        mTodayDurationMs = 1000 * 60 * 60 * 24;
                    }
                    mDate = date;
                    mDateTimeMs = mEpgDateFormat.parse(mDate).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_VOW_DIALOG_SCREEN);
                    return;
                }
            }
            mEpgCheckCount4Seek++;
            // This fires on the tenth update only, not on every tenth, because the counter keeps
            // growing past 10.
            if (mEpgCheckCount4Seek == 10) {
                updateEpgUI(EPG_PROGRAM_ONLY);
            }
        }

        // This runs even when the position is unknown (-1), using the last known date.
        setTodayDuration(mDate);
        updateSeekBar();
    }

    /**
     * timeSignature must be non-null. It is compared with today's formatted date to pick a partial
     * or a full day.
     */
    private void setTodayDuration(String timeSignature) {
        long today = System.currentTimeMillis();
        String date = mEpgDateFormat.format(today);
        long elapsedTime = 0;
        try {
            elapsedTime = mEpgDateFormat.parse(date).getTime();
            elapsedTime = today - elapsedTime;
            if (timeSignature.equals(date)) {
                mTodayDurationMs = (int) elapsedTime;
            } else {
                mTodayDurationMs = 1000 * 60 * 60 * 24;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_VOW_DIALOG_SCREEN);
            return;
        }

        Clog.r(TAG, "setTodayDuration mTodayDurationMs:" + mTodayDurationMs);
    }

    private void handleLoadingTimeout() {
        Clog.e(TAG, "handleLoadingTimeout");
        showVideoErrorDialog();
    }

    private void handleChangeSeek(long request) {
        Clog.d(TAG, "handleChangeSeek mDate:" + mDate + ", request time:" + request
                + ", mDateTimeMs:" + mDate + ", mDateTimeMs:" + mDateTimeMs
                + ", mPlayTimeMs:" + mPlayTimeMs + ", mTodayDurationMs:" + mTodayDurationMs
                + ", mTodayPositionMs:" + mTodayPositionMs);

        // The old player, timers and playlist are torn down before the new URL is built, so
        // nothing keeps feeding segments from the previous position.
        showLoading();
        releasePlayer();
        stopUpdateToken();
        stopUpdatePlaylist();
        stopSeekBar();
        mPlaylist.clear();
        // A pending create request would otherwise start a player against the old playlist.
        mHandler.removeMessages(MSG_CREATE_PLAYER);
        mHandler.removeMessages(MSG_CONTROL_BAR_HIDE_TIMEOUT);
        mLastReqPlayState = LAST_REQ_PLAY_STATE_NONE;

        mNextStreamFuture = null;
        mLastPlayUrl = null;
        mLastUpdateDate4Play = null;
        mLastUpdateUrl = null;

        mRequestTimeMs = request;
        mRequestDateItem = mPlayUrlDateFormat.format(new Date(mRequestTimeMs));
        // The file name carries the request time in whole seconds, e.g. 3,600,500 ms gives
        // "header-3600-tail". Locale.US keeps the digits ASCII on any device locale.
        mM3uFileName = String.format(Locale.US, "%s-%d-%s", mM3uFileNameHeader, (mRequestTimeMs / 1000), mM3uFileNameTail);
        // The token is appended after '?', so the prefix must already end with its path separator.
        mM3uUrl = String.format(Locale.US, "%s%s?%s", mM3uUrlPrefix, mM3uFileName, mM3uToken);
        // A new position starts with a fresh token retry budget.
        mRetryTokenUpdateCount = 0;
        mUpdateTokenCheckCount = 0;

        Clog.r(TAG, "handleChangeSeek mRequestTimeMs:" + mRequestTimeMs);
        Clog.r(TAG, "handleChangeSeek mRequestDateItem:" + mRequestDateItem);
        Clog.r(TAG, "handleChangeSeek prefix:" + mM3uUrlPrefix);
        Clog.r(TAG, "handleChangeSeek header:" + mM3uFileNameHeader);
        Clog.r(TAG, "handleChangeSeek tail:" + mM3uFileNameTail);
        // the token itself is kept out of the log
        Clog.r(TAG, "handleChangeSeek token:" + (mM3uToken != null ? "<hidden>" : null));
        Clog.r(TAG, "handleChangeSeek file:" + mM3uFileName);
        Clog.d(TAG, "handleChangeSeek url:" + mM3uUrlPrefix + mM3uFileName);

        updatePlaylist(mM3uUrl);
    }

    private void handleLoadEpgAllProgress() {
        updateEpgUI();
    }

    private void handleLoadEpgAllFinish() {
        updateEpgUI();
    }

    /**
     * Collections are cleared before the data is checked, so empty or null data leaves them empty
     * rather than stale.
     */
    private void handleInfoEpgWeek(CatchupWeekData data) {
        if (mEpgWeekMap == null) {
            mEpgWeekMap = new HashMap<String, EpgWeek>();
        } else {
            mEpgWeekMap.clear();
        }
        if (mEpgItemMap4EpgDate == null) {
            mEpgItemMap4EpgDate = new HashMap<String, ArrayList<Epg>>();
        } else {
            mEpgItemMap4EpgDate.clear();
        }
        if (mEpgWeekList == null) {
            mEpgWeekList = new ArrayList<EpgWeek>();
        } else {
            mEpgWeekList.clear();
        }

        if (data == null || data.epgDateArray == null || data.epgDateArray.size() == 0 ||
                data.epgWeekArray == null || data.epgWeekArray.size() == 0) {
            Clog.e(TAG, "handleInfoEpgWeek data is empty");
            return;
        }

        ArrayList<EpgWeek> list = data.epgWeekArray;
        EpgWeek week;
        for (int i = 0; i < list.size(); i++) {
            week = list.get(i);
            if (week == null) {
                Clog.r(TAG, "handleInfoEpgWeek week[" + i + "] is null");
                continue;
            }
            Clog.r(TAG, "handleInfoEpgWeek week[" + i + "] date = " + week.getDate());
            Clog.r(TAG, "handleInfoEpgWeek week[" + i + "] human = " + week.getF_human());
            Clog.r(TAG, "handleInfoEpgWeek week[" + i + "] mysql = " + week.getF_mysql());
            Clog.r(TAG, "handleInfoEpgWeek week[" + i + "] time = " + week.getTime());
            Clog.r(TAG, "handleInfoEpgWeek week[" + i + "] today = " + week.getToday());
            // If several entries are flagged as today, the last one wins. mEpgWeek is not cleared
            // here, so an earlier choice survives when no entry is flagged.
            if (week.getToday() == 1) {
                mEpgWeek = week;
            }
            String dateStr = week.getDate();
            Clog.r(TAG, "handleInfoEpgWeek week[" + i + "] dateStr = " + dateStr);
            // A duplicate date replaces the map entry, but both copies stay in the list.
            mEpgWeekMap.put(dateStr, week);
            mEpgWeekList.add(week);
        }

        if (mEpgWeek == null) {
            return;
        }
        mReqSession = loadEpgDateItemPage(mEpgWeek.getDate());
    }

    private void handleErrorEpgWeek() {
        Clog.r(TAG, "handleErrorEpgWeek");
    }

    private void handleInfoEpgPage(ArrayList<Epg> data) {
        Clog.r(TAG, "handleInfoEpgPage mReqEpgItemType:" + mReqEpgItemType);

        // A null page during the initial load still sets up timeshift, just without EPG data.
        if (data == null) {
            Clog.r(TAG, "onCatchupEpgPageUpdated data is empty");
            if (mReqEpgItemType == EPG_ITEM_TYPE_ALL) {
                Clog.r(TAG, "handleUpdateEpgList finish all");
                mReqEpgItemType = EPG_ITEM_TYPE_NONE;
                boolean result = initTimeShiftInfo(null);
                if (result) {
                    initUI();
                    // Secondary progress marks the seekable span of the day, and primary progress
                    // marks the playback point within it.
                    mSeekBar.setSecondaryProgress(mTodayDurationMs);
                    mSeekBar.setProgress(mTodayPositionMs);
                    mCurrentTimeView.setText(formatTimeSignatureMilliSec(mTodayPositionMs));
                    mLastReqPlayState = LAST_REQ_PLAY_STATE_READY;
                    updatePlaylist(mM3uUrl);
                }
            }
            return;
        }

        try {
            mEpgList = data;
            // The page is filed under the currently selected week's date. A null mEpgWeek throws
            // here and is swallowed by the catch below.
            Clog.r(TAG, "handleUpdateEpgList finish (" + mEpgWeek.getDate() + ")");
            // The stored copy is a shallow clone, so later reassignment of mEpgList does not
            // change it, but the Epg objects are shared.
            mEpgItemMap4EpgDate.put(mEpgWeek.getDate(), (ArrayList<Epg>) mEpgList.clone());
            if (mReqEpgItemType == EPG_ITEM_TYPE_ALL) {
                boolean result = initTimeShiftInfo(null);
                if (result) {
                    initUI();
                    mSeekBar.setSecondaryProgress(mTodayDurationMs);
                    mSeekBar.setProgress(mTodayPositionMs);
                    mCurrentTimeView.setText(formatTimeSignatureMilliSec(mTodayPositionMs));
                    mLastReqPlayState = LAST_REQ_PLAY_STATE_READY;
                    updatePlaylist(mM3uUrl);
                }

                // The type is reset before the previous days are requested, so a following page
                // response takes the plain path instead of repeating the initial setup.
                mReqEpgItemType = EPG_ITEM_TYPE_NONE;
                loadPreviousAllEpg(false);
            } else if (mReqEpgItemType == EPG_ITEM_TYPE_PREVIOUS) {
                mReqEpgItemType = EPG_ITEM_TYPE_NONE;
                loadPreviousAllEpg(false);
            } else {
                updateEpgUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorEpgPage() {
        Clog.r(TAG, "handleErrorEpgPage");
    }

}
