package tv.solvinia.mytvonline.timeshift.exo;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragmentOnce;
import tv.solvinia.mytvonline.common.constant.VodPlayerConstants;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.EpgWeek;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftActivity;
import tv.solvinia.mytvonline.vod.dialog.VodPlayerInfoDialog;

public class StkM3u8TimeshiftExoFragment extends Fragment implements  View.OnClickListener, IDispatchKeyEvent,
        View.OnFocusChangeListener, IAfrFragmentOnce , FrameRateGetter {
    private static final String FRAGMENT_TAG = "StkM3u8TimeshiftExoFragment";

    private static final int MSG_OVERFLOW_LOADING = 7;
    private static final int MSG_PROGRAM_NOT_EXIST = 9;
    private static final int MSG_STOP_AUTO_EXIT = 12 ;

    /**
     * This is in milliseconds, 10 seconds.
     */
    private static final int AUTO_HIDE_DIALOG_TIME = 10000;

    private String mM3uFileNameTail;
    private String mM3uFileNameHeader;
    private String mM3uFileName;
    private String mM3uToken;
    private String mM3uUrlPrefix;
    private String mM3uUrl;

    private SimpleDateFormat mPlayUrlDateFormat;
    private SimpleDateFormat mEpgDateFormat;

    private long mRequestTimeMs;

    private String mDate;
    private long mDateTimeMs;
    private long mFirstDurationUtcMs;
    private int mTodayDurationMs;
    private int mTodayPositionMs;

    private long mMaxPrevDateMs;
    private long mMaxNextDateMs;
    private ServiceInfo mChannelInfo;
    private String mRequestDateItem;

    private EpgWeek mEpgWeek;
    private int mReqSession;

    private VodPlayerConstants.CloudTimeShiftOptions mVideoOption =
            VodPlayerConstants.CloudTimeShiftOptions.NONE;

    private int mJumpInterval;
    private String mNoInfoStr;

    private Epg mEpgInfo;
    private ArrayList<Epg> mEpgList;
    private RelativeLayout mEpgTitleView;

    private boolean mNeedAfrControl;

    ExoCloudTimeshiftTrackUtils mExoTrackUtils;
    PlaybackController mPlaybackController;

    private boolean mIsGotoLive = false;
    private DialogFragment mOptionDialog;
    private DialogFragment mDialog;
    private DialogInterface.OnDismissListener mDialogDismissListener;
    private ArrayList<ListDialogItem> mOptionItemList;

    private Handler mHandler;

    /**
     * Any pending auto-exit is cancelled while the user picks an interval.
     */
    private void showJumpIntervalListDialog() {

        mHandler.removeMessages(MSG_STOP_AUTO_EXIT);
        ListDialogItem item;
        int defaultSeletedIdx = 0;
        ArrayList<ListDialogItem> tmp = new ArrayList<>();

        int selectInterval = PrefManager.getInstance().getInt("pref_server_timeshift_interval", 60000);

        String text;
        // 0 is shown as auto, values below 60,000 ms as seconds, the rest as whole minutes. For
        // example 30000 gives 30 sec, and 90000 gives 1 min because the division truncates.
        for (int i = 0; i < CloudTimeshiftActivity.JUMP_INTERVAL.length; i++) {
            int val = CloudTimeshiftActivity.JUMP_INTERVAL[i];
            if (val == 0) {
                text = getString(R.string.auto);
            } else if (val < 1000 * 60) {
                text = String.format("%d%s", val / 1000, getString(R.string.sec));
            } else {
                text = String.format("%d%s", val / 1000 / 60, getString(R.string.min));
            }

            item = new ListDialogItem(val, 1, text);
            // If the stored interval matches no entry, the first item stays the default selection.
            if (val == selectInterval) {
                item.setSelected(true);
                defaultSeletedIdx = i;
            }
            tmp.add(item);
        }

        // With no entries there is nothing to show, and the current option state is left
        // untouched.
        if (tmp.size() == 0) {
            return;
        }

        if (mOptionDialog != null && mOptionDialog.isVisible()) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL;
        mOptionItemList = tmp;

        String title = getString(R.string.vod_player_option_title);
        DialogFragment dialog = new ListDialog(null, null, title, tmp, defaultSeletedIdx, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonIndex) {
                // The list is read through mOptionItemList, so the index must be checked against
                // what is stored there now.
                if (buttonIndex >= 0 && buttonIndex < mOptionItemList.size()) {

                    int val = mOptionItemList.get(buttonIndex).getId();
                    PrefManager.getInstance().putInt("pref_server_timeshift_interval", val);

                    String text = null;
                    if (val == 0) {
                        text = getString(R.string.auto);
                    } else if (val < 1000 * 60) {
                        text = String.format("%d%s", val / 1000, getString(R.string.sec));
                    } else {
                        text = String.format("%d%s", val / 1000 / 60, getString(R.string.min));
                    }

                    mJumpInterval = val;
                    Toast.makeText(getActivity(), getString(R.string.jump_interval) + " " + text, Toast.LENGTH_LONG).show();
                }
                hideOptionDialog();
            }
        });
        showOptionDialog(dialog, "ListDialog");
    }

    /**
     * A pending auto-exit must not fire while the user decides.
     */
    private void showExitDialog() {
        mHandler.removeMessages(MSG_STOP_AUTO_EXIT);
        String title = getString(R.string.exit);
        String msg = getString(R.string.server_timeshift_exit_message);
        String yesBtnTitle = getString(R.string.ok);
        String noBtnTitle = getString(R.string.cancel);
        DialogFragment dialog = new TwoButtonDialog(title, msg, null, yesBtnTitle, noBtnTitle,
                1, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int index) {
                hideDialog();
                if (index == 0) {
                    gotoLive();
                }
            }
        });

        ((TwoButtonDialog)dialog).setTopIcon(getResources().getDrawable(R.drawable.ic_exit, null));
        showDialog(dialog, "TwoButtonDialog");

    }

    /**
     * The auto-exit message is removed before it is posted again, so only one is ever pending. It
     * fires 10,000 ms later if the dialog gets no answer.
     */
    private void showReachedEndOfTimeDialog() {
        mHandler.removeMessages(MSG_STOP_AUTO_EXIT);
        hideDialog();
        String title = getString(R.string.exit);
        String msg = getString(R.string.server_timeshift_reached_end_message);
        String yesBtnTitle = getString(R.string.ok);
        String noBtnTitle = getString(R.string.cancel);
        DialogFragment dialog = new TwoButtonDialog(title, msg, null, yesBtnTitle, noBtnTitle,
                0, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int index) {
                if (index == 0) {
                    gotoLive();
                }
            }
        });

        ((TwoButtonDialog)dialog).setTopIcon(getResources().getDrawable(R.drawable.ic_info, null));
        showDialog(dialog, "TwoButtonDialog");
        mHandler.sendEmptyMessageDelayed(MSG_STOP_AUTO_EXIT, AUTO_HIDE_DIALOG_TIME);
    }

    private void showInfoDialog() {
        String programName = null;
        String timeInfo;
        String audioFormat;

        mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.INFO;

        // The program length is shown in whole minutes, e.g. 5,400,000 ms shows as 90. A
        // formatting failure falls back to the no-information text.
        if (mEpgInfo != null) {
            programName = mEpgInfo.getName();
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(TimeUtils.getTimeFormat(getActivity()));
                timeInfo = String.format("%s - %s (%s)",
                        dateFormat.format(mEpgInfo.getStartTimeMs()),
                        dateFormat.format(mEpgInfo.getEndTimeMs()),
                        mEpgInfo.getDuration() / 1000 / 60 + getString(R.string.min));
            } catch (Exception e) {
                e.printStackTrace();
                timeInfo = getString(R.string.no_information);
            }
        } else {
            timeInfo = "";
        }

        if (TextUtils.isEmpty(programName)) {
            programName = getString(R.string.unknown);
        }

        // An empty time falls back to unknown, and a literal "n/a" from the data falls back to the
        // no-information text.
        if (TextUtils.isEmpty(timeInfo)) {
            timeInfo = getString(R.string.unknown);
        } else if (timeInfo != null && timeInfo.equalsIgnoreCase("n/a")) {
            timeInfo = getString(R.string.no_information);
        }

        TrackSelection selectedAudioTrack = mPlaybackController.getCurrentTrackSelection(C.TRACK_TYPE_AUDIO);
        if (selectedAudioTrack != null) {
            Format selectedFormat = selectedAudioTrack.getSelectedFormat();
            audioFormat = mPlaybackController.getTrackName(selectedFormat);
        } else {
            audioFormat = getString(R.string.unknown);
        }

        TrackSelection selectedVideoTrack = mPlaybackController.getCurrentTrackSelection(C.TRACK_TYPE_VIDEO);

        String frameRate = Double.toString(getFrameRate());
        String mimeType = mExoTrackUtils.getSampleMimeType(getActivity(), selectedVideoTrack);
        String resolution = mExoTrackUtils.getVideoResolution(getActivity(), selectedVideoTrack);
        String aspectRatio = mExoTrackUtils.getAspectRatio(getActivity(), selectedVideoTrack);
        String bitrate = Long.toString(mPlaybackController.getBitrate());
        String urlAlias = getResources().getString(mPlaybackController.getAliasResId());

        DialogFragment vodPlayerInfoDialog = VodPlayerInfoDialog.newVodPlayerDialog(null, programName, timeInfo, audioFormat, frameRate,
                mimeType, resolution, aspectRatio, bitrate, urlAlias, mDialogDismissListener);

        showDialog(vodPlayerInfoDialog, "VodPlayerInfoDialog");
    }

    /**
     * Only one mDialog exists at a time, so any previous one is dismissed first. A dialog that is
     * not a CommonDialog must be a BaseDialog, or the cast throws.
     */
    private void showDialog(DialogFragment dialog, String dialogTag) {
        hideDialog();

        mDialog = dialog;
        if (mDialog != null) {
            if (dialog instanceof CommonDialog) {
                ((CommonDialog)dialog).showDialog(getActivity().getSupportFragmentManager(), dialogTag, getActivity());
            } else {
                ((BaseDialog)mDialog).disableBlur();
                mDialog.show(getActivity().getSupportFragmentManager(), dialogTag);
            }

            // DialogFragment.show commits asynchronously, so getDialog() may still be null here
            // and the listener is then not attached by this call.
            if (mDialog.getDialog() != null) {
                mDialog.getDialog().setOnDismissListener(mDialogDismissListener);
            }
        }
    }

    private void hideDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * The option dialog is tracked apart from mDialog, so both can be shown together. The dismiss
     * listener clears the reference, and hideOptionDialog relies on it.
     */
    private void showOptionDialog(DialogFragment dialog, String dialogTag) {
        mOptionDialog = dialog;
        if (dialog instanceof CommonDialog) {
            ((CommonDialog) dialog).showDialog(getActivity().getSupportFragmentManager(), dialogTag, getActivity());
            ((CommonDialog) mOptionDialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mOptionDialog = null;
                }
            });
        }
    }

    private void hideOptionDialog() {
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();

        }
    }

    /**
     * The host must be a CloudTimeshiftActivity. Loading that is still shown after 180,000 ms
     * posts MSG_OVERFLOW_LOADING.
     */
    private void showLoading() {
        Clog.r(FRAGMENT_TAG, "showLoading");
        if (getActivity() == null || !isAdded()) {
            return;
        }
        ((CloudTimeshiftActivity)getActivity()).showLoading(true);
        mHandler.sendEmptyMessageDelayed(MSG_OVERFLOW_LOADING, 60000 * 3);
    }

    private void hideLoading() {
        Clog.r(FRAGMENT_TAG, "hideLoading");
        // The timeout is removed before the attachment check, so it is cancelled even when the
        // fragment is already detached.
        mHandler.removeMessages(MSG_OVERFLOW_LOADING);
        if (getActivity() == null || !isAdded()) {
            return;
        }
        ((CloudTimeshiftActivity)getActivity()).hideLoading();
    }

    /**
     * When detached, keys are never blocked.
     */
    private boolean isKeyBlock() {
        if (getActivity() == null || !isAdded()) {
            return false;
        }
        return ((CloudTimeshiftActivity)getActivity()).isBlockByLoading();
    }

    private boolean initTimeShiftInfo(Epg nowEpgInfo) {

        boolean ret = true;
            long timeCurrentUtcMs = System.currentTimeMillis();
            String dateToday = mEpgDateFormat.format(new Date(timeCurrentUtcMs));
            long dateTodayUtcMs;
            long timeDurationMs;
            // Formatting now and parsing it back truncates it to the precision of mEpgDateFormat.
            // The difference is the time elapsed since that point, e.g. 15:30 gives 55,800,000 ms.
            try {
                dateTodayUtcMs = mEpgDateFormat.parse(dateToday).getTime();
                timeDurationMs = timeCurrentUtcMs - dateTodayUtcMs;
            } catch (ParseException e) {
                e.printStackTrace();

                mHandler.sendEmptyMessage(MSG_PROGRAM_NOT_EXIST);
                return false;
            }
            Clog.r(FRAGMENT_TAG, "initTimeshiftInfo current time:" + timeCurrentUtcMs);
            Clog.r(FRAGMENT_TAG, "initTimeshiftInfo today date:" + dateToday);
            Clog.r(FRAGMENT_TAG, "initTimeshiftInfo today duration:" + timeDurationMs);

            // The program is looked up by the current time only when none is passed in. Otherwise
            // the existing mEpgInfo is used as it is.
            if (nowEpgInfo == null) {
                mEpgInfo = getEpgInfo(timeCurrentUtcMs);
            }

            if (mEpgInfo != null) {
                long programStartUtcMs = mEpgInfo.getStartTimeMs();
                String startDate = mEpgDateFormat.format(new Date(programStartUtcMs));
                Clog.r(FRAGMENT_TAG, "initTimeshiftInfo epg start time:" + programStartUtcMs);
                Clog.r(FRAGMENT_TAG, "initTimeshiftInfo epg date:" + startDate);

                // check program exist => date change line. (yesterday 23:xx ~ today 00:xx)
                if (!startDate.equals(dateToday)) {
                    // not today. program start date is yesterday.
                    timeDurationMs = 24 * 60 * 60 * 1000;
                }
                Clog.r(FRAGMENT_TAG, "initTimeshiftInfo epg date duration:" + timeDurationMs);

                try {
                    mDate = startDate;
                    mDateTimeMs = mEpgDateFormat.parse(startDate).getTime();
                    mTodayDurationMs = (int) timeDurationMs;
                    mRequestTimeMs = removeSecond(programStartUtcMs);
                    ret = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_PROGRAM_NOT_EXIST);
                    return false;
                }
            } else {
                // not exist epg info.
                try {
                    mDate = dateToday;
                    mDateTimeMs = mEpgDateFormat.parse(dateToday).getTime();
                    mTodayDurationMs = (int) timeDurationMs;
                    mRequestTimeMs = removeSecond(timeCurrentUtcMs);
                    ret = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_PROGRAM_NOT_EXIST);
                    return false;
                }
            }

            // The first request time is kept so later navigation can refer back to where timeshift
            // began.
            mFirstDurationUtcMs = mRequestTimeMs;
            // This is the offset of the request time from the start of its date. It stays within
            // one day, so the int cast holds.
            mTodayPositionMs = (int) (mRequestTimeMs - mDateTimeMs);
            // 14 days is 1,209,600,000 ms, which fits in int before widening to long. Past 24 days
            // the product would overflow int, so it would need an L suffix.
            mMaxPrevDateMs = mDateTimeMs - 14 * 24 * 60 * 60 * 1000;
            mMaxNextDateMs = mDateTimeMs + 14 * 24 * 60 * 60 * 1000;
            mRequestDateItem = mPlayUrlDateFormat.format(new Date(mRequestTimeMs));

            // The file name embeds the request time in whole seconds, e.g. 1700000040000 ms
            // becomes 1700000040. Locale.US keeps the digits ASCII whatever the device locale is.
            mM3uFileName = String.format(Locale.US, "%s-%d-%s", mM3uFileNameHeader, mRequestTimeMs / 1000, mM3uFileNameTail);
            mM3uUrl = String.format(Locale.US, "%s%s?%s", mM3uUrlPrefix, mM3uFileName, mM3uToken);
            Clog.r(FRAGMENT_TAG, "initTimeshiftInfo " +
                    "date:" + mDate +
                    ", today date time:" + mDateTimeMs +
                    ", today duration:" + mTodayDurationMs +
                    ", today position:" + mTodayPositionMs +
                    ", request time:" + mRequestTimeMs +
                    ", request date:" + mRequestDateItem +
                    ", m3u file name:" + mM3uFileName +
                    ", max prev date time:" + mMaxPrevDateMs +
                    ", max next date time:" + mMaxNextDateMs +
                    ", m3u url:" + mM3uUrl);

            ImageView channelImgV = (ImageView) mEpgTitleView.findViewById(R.id.epg_img);
            TextView channelTitleV = (TextView) mEpgTitleView.findViewById(R.id.epg_channel_title);
            if (mChannelInfo != null) {
                String imageUrl = LiveManager.getInstance().getIconUrl(mChannelInfo);
                if (!TextUtils.isEmpty(imageUrl)) {
                    Glide.with(getActivity()).load(imageUrl).into(channelImgV);
                } else {
                    channelImgV.setImageResource(R.drawable.live_icon_tv);
                }
                String number = LiveManager.getInstance().getChannelDisplayNumber(mChannelInfo);
                String channelTitle = mChannelInfo.getName();
                if (TextUtils.isEmpty(channelTitle)) {
                    channelTitle = number + ". " + mNoInfoStr;
                } else {
                    channelTitle = number + ". " + channelTitle;
                }
                channelTitleV.setText(channelTitle);
            } else {
                channelImgV.setImageResource(R.drawable.live_icon_tv);
                channelTitleV.setText(mNoInfoStr);
            }
            setupEpgUI(mEpgInfo, mEpgTitleView);
            // Any path that reaches here returns true. Failures return false earlier, after
            // posting MSG_PROGRAM_NOT_EXIST.
            return ret;
    }

    /**
     * Steps one fixed 86,400,000 ms from the parsed date. It returns null for an empty input or
     * when parsing fails.
     */
    private String getNextDate(String dateStr) {
        Clog.d(FRAGMENT_TAG, "getNextDate date = " + dateStr);
        if (TextUtils.isEmpty(dateStr)) {
            return null;
        }
        long nextDateMs = 0;
        String nextDate = null;
        try {
            nextDateMs = mEpgDateFormat.parse(dateStr).getTime() + 86400L * 1000;
            nextDate = mEpgDateFormat.format(nextDateMs);
            Clog.d(FRAGMENT_TAG, "getNextDate nextDate = " + nextDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nextDate;
    }

    /**
     * Mirrors getNextDate, stepping back one day. It returns null for an empty input or when
     * parsing fails.
     */
    private String getPrevDate(String dateStr) {
        Clog.d(FRAGMENT_TAG, "getPreviousDate date = " + dateStr);
        if (TextUtils.isEmpty(dateStr)) {
            return null;
        }
        long prevDateMs = 0;
        String prevDate = null;
        try {
            prevDateMs = mEpgDateFormat.parse(dateStr).getTime() - 86400L * 1000;
            prevDate = mEpgDateFormat.format(prevDateMs);
            Clog.d(FRAGMENT_TAG, "getPreviousDate prevDate = " + prevDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return prevDate;
    }

    /**
     * A null week is ignored. Otherwise the old list is cleared before the new date's page is
     * requested, and the returned value is kept in mReqSession.
     */
    private void updateEpgDate(EpgWeek epgWeek) {
        if (epgWeek == null) {
            Clog.r(FRAGMENT_TAG, "updateEpgDate week :" + epgWeek);
            return;
        }

        Clog.r(FRAGMENT_TAG, "updateEpgDate date:" + epgWeek.getDate());

        if (mEpgList != null) {
            mEpgList.clear();
        }

        mEpgWeek = epgWeek;
        mReqSession = loadEpgDateItemPage(mEpgWeek.getDate());
    }

    /**
     * The flag makes this run only once. The playlist, token and EPG work is stopped before the
     * activity finishes.
     */
    public void gotoLive() {
        Clog.r(FRAGMENT_TAG, "gotoLive = " + mIsGotoLive);
        if (mIsGotoLive) {
            return;
        }
        mNeedAfrControl = false;
        mIsGotoLive = true;
        stopUpdatePlaylist();
        stopUpdateToken();
        stopEpgLoadThread();
        String top = MolUtils.getTopActivityName(getActivity());
        Clog.r(FRAGMENT_TAG, "gotoLive top = " + top);
        // The video is stopped only when the top activity is known and is not LiveActivity.
        if (top != null && !top.equals(LiveActivity.class.getName())) {
            stopVideo();
        }
        getActivity().finish();
    }
}
