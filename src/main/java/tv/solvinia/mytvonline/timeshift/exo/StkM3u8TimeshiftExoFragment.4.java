package tv.solvinia.mytvonline.timeshift.exo;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragmentOnce;
import tv.solvinia.mytvonline.common.constant.VodPlayerConstants;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.EpgWeek;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.live.player.ExoOptionsItem;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftActivity;

/**
 * Plays a stream one day at a time. The seek bar spans a single day, and the current point is kept
 * as mDateTimeMs plus an offset of mTodayPositionMs, so a seek request is the absolute time
 * mDateTimeMs + mTodayPositionMs.
 */
public class StkM3u8TimeshiftExoFragment extends Fragment
        implements IDispatchKeyEvent, View.OnClickListener, View.OnFocusChangeListener, IAfrFragmentOnce,
        FrameRateGetter {

    private static final String TAG = "StkM3u8TimeshiftExoFragment";

    /**
     * Handler message whose obj holds the absolute request time of a jump. rewind and forward
     * clear any pending one before posting a new one a second later, so several quick key presses
     * end in a single seek.
     */
    private static final int TIMEMSG_JUMP = 8;

    /**
     * One day is 86,400,000 ms. That fits in an int, which is why the day position, the duration
     * and the seek bar max are ints.
     */
    private static final long MAX_DURATION_TIME = TimeUnit.DAYS.toMillis(1);

    private static final String TAG_VIDEO_ERROR_DIALOG = "OneButtonDialog";
    private static final String TAG_OPTION_DIALOG = "ListDialog";

    private Animation mFadeInAni;
    private Animation mShowControlAni;

    private RelativeLayout mUIContainer;
    private RelativeLayout mControllerView;
    private RelativeLayout mEpgTitleView;
    private LinearLayout mActionContainer;
    private LinearLayout mOptionView;
    private ImageView mPlayPauseImgView;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private SeekBar mSeekBar;

    PlaybackController mPlaybackController;

    private int mControlBarTimeout;

    /**
     * Offset in ms from mDateTimeMs, from 0 to mTodayDurationMs.
     */
    private int mTodayPositionMs;
    private int mTodayDurationMs;

    private long mDateTimeMs;
    private long mMaxPrevDateMs;

    private Handler mHandler;
    private DialogFragment mOptionDialog;
    private ArrayList<ListDialogItem> mOptionItemList;
    private VodPlayerConstants.PlaybackState mPlaybackState = VodPlayerConstants.PlaybackState.IDLE;

    ExoCloudTimeshiftTrackUtils mExoTrackUtils;

    private VodPlayerConstants.CloudTimeShiftOptions mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.NONE;

    private SimpleDateFormat mEpgDateFormat;
    private String mDate;

    private ArrayList<Epg> mEpgList;

    private Map<String, EpgWeek> mEpgWeekMap;
    private Map<String, ArrayList<Epg>> mEpgItemMap4EpgDate;
    private EpgWeek mEpgWeek;

    private void rewind() {
        Clog.r(TAG, "rewind");
        if (!isReadyState()) {
            Clog.r(TAG, "rewind state is not ready");
            return;
        }
        mHandler.removeMessages(TIMEMSG_JUMP);
        stopSeekBar();

        int seek = getJumpInterval();
        int seekTodayPosition = mTodayPositionMs - seek;
        Clog.r(TAG, "rewind seek = " + seek);
        Clog.r(TAG, "rewind todayPosition = " + seekTodayPosition);

        long requestTimeMills;
        // The jump goes back past the start of the shown day.
        if (seekTodayPosition < 0) {
            long prevDateTimeMs = (mDateTimeMs - MAX_DURATION_TIME);
            Clog.r(TAG, "rewind prev date time:" + prevDateTimeMs);
            Clog.r(TAG, "rewind prev position:" + (seekTodayPosition + MAX_DURATION_TIME));
            // The previous day would be at or before the earliest allowed date, so stay on this
            // day, clamp to its start and tell the user.
            if (mMaxPrevDateMs >= prevDateTimeMs) {
                mTodayPositionMs = 0;
                mTodayDurationMs = (int) MAX_DURATION_TIME;
                requestTimeMills = mDateTimeMs;
                MolUtils.showToast(getActivity(), getString(R.string.server_timeshift_max_date), Toast.LENGTH_SHORT);
            } else {
                // 23 h = 82,800,000 ms. Crossing midnight always lands at 23:00 of the previous
                // day, not at the exact overshoot. For example, 00:05:00 minus a 10 min jump gives
                // 23:00:00, not 23:55:00.
                final int RESUME_FACTOR = (int) (TimeUnit.HOURS.toMillis(1) * 23);

                mDate = mEpgDateFormat.format(prevDateTimeMs);
                mDateTimeMs = prevDateTimeMs;

                mTodayDurationMs = (int) MAX_DURATION_TIME;
                mTodayPositionMs = RESUME_FACTOR;
                requestTimeMills = (mDateTimeMs + mTodayPositionMs);

                Clog.r(TAG, "rewind change date:" + mDate);
                Clog.r(TAG, "rewind change date timems:" + mDateTimeMs);
                Clog.r(TAG, "rewind change today duration:" + mTodayDurationMs);
                Clog.r(TAG, "rewind change today position:" + mTodayPositionMs);
                Clog.r(TAG, "rewind change request timems:" + requestTimeMills);

                ArrayList<Epg> epgList = null;
                EpgWeek week = null;
                // Reuse the cached EPG list for the new date when it is non-empty; otherwise
                // updateEpgDate is asked for it, even when no week was found.
                if (mEpgWeekMap != null) {
                    week = mEpgWeekMap.get(mDate);
                    if (week != null) {
                        epgList = mEpgItemMap4EpgDate.get(week.getDate());
                    }
                }
                Clog.r(TAG, "rewind change week:" + week);
                if (epgList != null && epgList.size() > 0) {
                    mEpgList = epgList;
                    mEpgWeek = week;
                } else {
                    updateEpgDate(week);
                }
            }
        } else {
            mTodayPositionMs = removeSecond(seekTodayPosition);
            requestTimeMills = (mDateTimeMs + mTodayPositionMs);
        }

        mSeekBar.setProgress(mTodayPositionMs);
        mSeekBar.setSecondaryProgress(mTodayDurationMs);
        mCurrentTimeView.setText(formatTimeSignatureMilliSec(mTodayPositionMs));

        updateEpgUI(1);

        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEMSG_JUMP, requestTimeMills), 1000);
    }

    /**
     * Every state except PAUSED counts as playing here, so IDLE leads to pause().
     */
    private void togglePlayPause() {
        if (mPlaybackState == VodPlayerConstants.PlaybackState.PAUSED) {
            play();
        } else {
            pause();
        }
    }

    private boolean isReadyState() {
        boolean ready = false;
        if (mPlaybackController != null) {
            Clog.r(TAG, "isReadyState state:" + mPlaybackController.getState());
            if (mPlaybackController.getState() == Player.STATE_READY || mPlaybackController.getState() == 7) {
                ready = true;
            }
        }

        return ready;
    }

    private void forward() {
        Clog.r(TAG, "forward");
        if (!isReadyState()) {
            Clog.r(TAG, "forward state is not ready");
            return;
        }

        long requestTimeMills;
        mHandler.removeMessages(TIMEMSG_JUMP);
        stopSeekBar();

        int seek = getJumpInterval();
        int seekTodayPosition = mTodayPositionMs + seek;

        String todayDate = getTodayDate();

        Clog.d(TAG, "forward seek:" + seek + ", seek today position:" + seekTodayPosition + ", todayDate:" + todayDate);
        // On today's date the jump cannot pass the available duration. Clamping to exactly
        // mTodayDurationMs also keeps the next check false, so today never rolls over to a next
        // day.
        if (todayDate.equals(mDate) && seekTodayPosition >= mTodayDurationMs) {
            seekTodayPosition = mTodayDurationMs;
            showReachedEndOfTimeDialog();
        }

        // Only past days get here. Passing the end of the day moves to the start (position 0) of
        // the following day.
        if (seekTodayPosition > mTodayDurationMs) {
            mDateTimeMs = mDateTimeMs + MAX_DURATION_TIME;
            mDate = mEpgDateFormat.format(mDateTimeMs);

            mTodayDurationMs = (int) MAX_DURATION_TIME;
            mTodayPositionMs = 0;
            requestTimeMills = (mDateTimeMs + mTodayPositionMs);

            EpgWeek week = mEpgWeekMap.get(mDate);
            Clog.d(TAG, "forward week = " + week.getDate());
            ArrayList<Epg> epgList = mEpgItemMap4EpgDate.get(week.getDate());
            if (epgList != null && epgList.size() > 0) {
                Clog.d(TAG, "forward epgList size = " + epgList.size());
                mEpgList = epgList;
                mEpgWeek = week;
            } else {
                updateEpgDate(week);
            }
        } else {
            mTodayPositionMs = seekTodayPosition;
            mTodayPositionMs = removeSecond(seekTodayPosition);
            requestTimeMills = (mDateTimeMs + mTodayPositionMs);
        }

        mSeekBar.setProgress(mTodayPositionMs);
        mSeekBar.setSecondaryProgress(mTodayDurationMs);
        mCurrentTimeView.setText(formatTimeSignatureMilliSec(mTodayPositionMs));

        updateEpgUI(0);

        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEMSG_JUMP, requestTimeMills), 1000);
    }

    /**
     * States other than PLAYING, PAUSED and IDLE leave the icon as it is.
     */
    private void updatePlayButton(VodPlayerConstants.PlaybackState playbackState) {
        if (playbackState == VodPlayerConstants.PlaybackState.PLAYING) {
            mPlayPauseImgView.setImageResource(R.drawable.ic_pause);
        } else if (playbackState == VodPlayerConstants.PlaybackState.PAUSED ||
                playbackState == VodPlayerConstants.PlaybackState.IDLE) {
            mPlayPauseImgView.setImageResource(R.drawable.ic_play);
        }
    }

    private void initControlBar() {
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        // Seek bar units are milliseconds into the day, so its maximum is one day.
        mSeekBar.setMax((int) MAX_DURATION_TIME);
        mCurrentTimeView.setText("");
        mTotalTimeView.setText(formatTimeSignatureMilliSec((int) MAX_DURATION_TIME));
    }

    /**
     * The hide timer (message 1) restarts on every call. When mControlBarTimeout is 0 or less, no
     * timer is set. The fade-in animations and the EPG refresh run only when the container was
     * GONE, so calls made while it is visible only re-arm the timer.
     */
    private void showControlBar() {
        Clog.r(TAG, "showControlBar 1");
        int message = 1;
        mHandler.removeMessages(message);
        if (mControlBarTimeout > 0) {
            mHandler.sendEmptyMessageDelayed(message, mControlBarTimeout);
        }
        if (mUIContainer != null && mUIContainer.getVisibility() == View.GONE) {
            Clog.r(TAG, "showControlBar 2");
            mUIContainer.setVisibility(View.VISIBLE);
            mUIContainer.startAnimation(mFadeInAni);
            if (mEpgTitleView != null) {
                mEpgTitleView.startAnimation(mShowControlAni);
            }
            mControllerView.startAnimation(mShowControlAni);
            mOptionView.startAnimation(mShowControlAni);
            updateEpgUI();
        }
    }

    private void stopControlTimer() {
        // Same message id 1 that showControlBar schedules.
        int message = 1;
        mHandler.removeMessages(message);
    }

    private void restartSeekBar() {
        Clog.r(TAG, "restartSeekBar");
        // Clears any pending update (message 2) first, so only one tick is queued at a time.
        stopSeekBar();
        mHandler.sendEmptyMessageDelayed(2, 1000);
    }

    private void stopSeekBar() {
        Clog.r(TAG, "stopSeekBar");
        int message = 2;
        mHandler.removeMessages(message);
    }

    /**
     * Values of 0 or less give "00:00:00". For example, 3,723,000 ms gives "01:02:03", and one
     * full day gives "24:00:00".
     */
    private String formatTimeSignatureMilliSec(int timeMiliSecond) {
        String timeSignature = "00:00:00";
        if (timeMiliSecond > 0) {
            timeSignature = String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(timeMiliSecond),
                    TimeUnit.MILLISECONDS.toMinutes(timeMiliSecond) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeMiliSecond)),
                    TimeUnit.MILLISECONDS.toSeconds(timeMiliSecond) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMiliSecond)));
        }
        return timeSignature;
    }

    private void updateSeekBar() {
        mSeekBar.setProgress(mTodayPositionMs);
        mSeekBar.setSecondaryProgress(mTodayDurationMs);
        mCurrentTimeView.setText(formatTimeSignatureMilliSec(mTodayPositionMs));
    }

    // while a controller child has focus, scroll the action container back up step by step
    private void scrollController() {
        if (mControllerView == null || mControllerView.getFocusedChild() == null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        t.start();

        try {
            int i = 0;
            int pos = mActionContainer.getScrollY();
            while (pos >= 0) {
                pos = pos - (i * 30);
                i += 1;
                mActionContainer.scrollTo(0, pos);
                Thread.sleep(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showVideoErrorDialog() {
        Clog.d(TAG, "showVideoErrorDialog");
        hideLoading();
        mHandler.removeMessages(12);
        String title = getResources().getString(R.string.error);
        String subTitle = getResources().getString(R.string.video_error_can_not_play) +
                          getResources().getString(R.string.video_error_try_later);
        String positiveString = getResources().getString(R.string.ok);
        mHandler.removeMessages(7);

        CommonDialog.IButtonEventListener listener = new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int which) {
                hideDialog();
                gotoLive();
            }
        };
        // Not cancelable, so the only way out is the button, which closes the dialog and goes to
        // live.
        DialogFragment dialog = new OneButtonDialog(title, subTitle, null, positiveString, listener);
        dialog.setCancelable(false);
        showDialog(dialog, TAG_VIDEO_ERROR_DIALOG);
    }

    private void showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions option) {
        hideControlBar();
        // Only one option dialog is open at a time. Any earlier one is dismissed before another
        // opens.
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }
        if (option == VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK) {
            showOptionListDialog(option, C.TRACK_TYPE_AUDIO);
        } else if (option == VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO) {
            showAspectRatioListDialog();
        } else if (option == VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE) {
            showOptionListDialog(option, C.TRACK_TYPE_TEXT);
        } else if (option == VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL) {
            showJumpIntervalListDialog();
        }
    }

    private void showOptionListDialog(VodPlayerConstants.CloudTimeShiftOptions items, final int type) {
        mHandler.removeMessages(12);
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        final List<ExoOptionsItem> optionsItems = mExoTrackUtils.getTrackItems(mPlaybackController, type);
        ArrayList<ListDialogItem> itemList = new ArrayList<>();

        CommonDialog.IButtonEventListener listener;
        // With no tracks, the dialog shows a single "none" entry whose click only closes it.
        if (optionsItems.isEmpty()) {
            itemList.add(new ListDialogItem(0, 1,
                    getResources().getString(R.string.vod_player_menu_item_none)));
            listener = new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(int which) {
                    hideOptionDialog();
                }
            };
        } else {
            listener = new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(final int which) {
                    hideOptionDialog();
                    // The dialog adds exactly one item per option at the same index, so which
                    // indexes optionsItems directly.
                    ExoOptionsItem selectedItem = optionsItems.get(which);

                    String hint = type == C.TRACK_TYPE_TEXT ? getString(R.string.subtitle) + " " + selectedItem.getText()
                            : getString(R.string.audio_track) + " " + selectedItem.getText();
                    Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();

                    mExoTrackUtils.setTrackToPlayer(mPlaybackController, selectedItem, type);
                    mExoTrackUtils.setTrackToDb(selectedItem, type);
                }
            };
        }
        String title = getString(R.string.vod_player_option_title);

        // Stays at 0 when no stored track id matches.
        int selectedIndex = 0;
        String storedTrackId = mExoTrackUtils.getStoredTrackId(type);

        int trackCount = 0;
        for (int i = 0; i < optionsItems.size(); ++i) {
            final String itemText;
            // Only real tracks are numbered, counting 1, 2, ... and skipping the off and auto
            // entries.
            if (!optionsItems.get(i).isOff() && !optionsItems.get(i).isAuto()) {
                itemText = getResources().getString(R.string.track_display_format,
                        ++trackCount, optionsItems.get(i).getDisplayName());
            } else {
                itemText = optionsItems.get(i).getDisplayName();
            }

            ListDialogItem listDialogItem = new ListDialogItem(i, 1, itemText);

            if (storedTrackId != null && storedTrackId.equals(optionsItems.get(i).getId())) {
                listDialogItem.setSelected(true);
                selectedIndex = i;
            }

            itemList.add(listDialogItem);
        }

        mOptionItemList = itemList;
        showOptionDialog(new ListDialog(null, null, title, itemList, selectedIndex, listener), TAG_OPTION_DIALOG);
    }

    private void showAspectRatioListDialog() {
        mHandler.removeMessages(12);
        int selected = 0; // 0: 16:9 item, 1: full item
        // stored video format: 2 = 16:9, 0 = full
        final int format = PrefManager.getInstance().getInt("pref_live_video_format", 2);

        int videoFormat = format;
        if (videoFormat != 0 && videoFormat != 2) {
            videoFormat = 2;
        }
        ArrayList<ListDialogItem> optionsItemList = new ArrayList<>();

        // Each item id is the stored format value (2 or 0), and that id is passed to setRatio. The
        // list positions (0 = 16:9, 1 = full) are a separate thing.
        ListDialogItem optionItem16_9 = new ListDialogItem(
                2, 1, getContext().getString(R.string.vformat_16_9));
        ListDialogItem optionItemFull = new ListDialogItem(
                0, 1, getContext().getString(R.string.vformat_full));

        if (videoFormat == 2) {
            optionItem16_9.setSelected(true);
            selected = 0;
        } else {
            optionItemFull.setSelected(true);
            selected = 1;
        }

        optionsItemList.add(optionItem16_9);
        optionsItemList.add(optionItemFull);

        Clog.r(TAG, "showAspectRatioListDialog selected:" + selected);

        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO;
        mOptionItemList = optionsItemList;
        String title = getString(R.string.vod_player_option_title);
        CommonDialog.IButtonEventListener listener = new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int which) {
                // The listener reads mOptionItemList when it is clicked, so it uses whatever list
                // was stored there last. The bounds check ignores any index outside that list.
                if (which >= 0 && which < mOptionItemList.size()) {
                    ListDialogItem item = mOptionItemList.get(which);
                    ((CloudTimeshiftActivity) getActivity()).setRatio((PlayerView) mPlaybackController.getPlayerView(), item.getId());
                }
                hideOptionDialog();
            }
        };
        showDialog(new ListDialog(null, null, title, optionsItemList, selected, listener), TAG_OPTION_DIALOG);
    }

}
