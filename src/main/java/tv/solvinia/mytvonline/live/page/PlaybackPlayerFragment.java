/*
 * Runs a playback overlay on top of the live activity for timeshift and recorded content. It shows
 * a control bar (seek bar, previous, rewind, play/pause, forward, next) and an option row (audio
 * track, audio mode, subtitle, jump interval). PVR callbacks arrive through OnPvrListener and
 * redraw the seek bar, the play/pause icon and a short speed or jump badge. Left and right presses
 * on the focused seek bar add up an offset in mSeekValue, and a delayed handler message applies it
 * once presses stop for a second. Each handled key, and each option-dialog dismissal, restarts an
 * OSD countdown; when it fires, the views animate out and the fragment pops itself off the back
 * stack, which onPause also does.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.BrowseFrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.config.TPlayMode;
import tv.solvinia.formulerlib.config.TRecMode;
import tv.solvinia.formulerlib.config.TTrickMode;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.IAfrExcludedFragment;
import tv.solvinia.mytvonline.common.constant.SolviniaConfig;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.util.MolStorageUtils;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.common.view.MenuIconButton;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.DefaultItem;
import tv.solvinia.mytvonline.live.player.ExoOptionsItem;
import tv.solvinia.mytvonline.live.player.pvr.OnPvrListener;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackStatus;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackTime;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;
import tv.solvinia.mytvonline.live.player.pvr.RecordingStatus;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * The hosting activity must be a LiveActivity: nearly every method casts getActivity() to it to
 * reach the PvrController, the track lists and the recording calls.
 */
public class PlaybackPlayerFragment extends Fragment implements View.OnClickListener, IDispatchKeyEvent, OnPvrListener, IAfrExcludedFragment {
    private static final String TAG = "PlaybackPlayerFragment";

    /**
     * Back-stack name that onPause and the hide-animation end listener pop inclusively to remove
     * this overlay.
     */
    public static final String TAG_PLAYBACK_PLAYER_FRAGMENT = "PlaybackPlayerFragment";
    /**
     * Argument key read in onCreate; when true, the fade-in end listener focuses the seek bar
     * instead of the play/pause button.
     */
    public static final String KEY_SEEK_BAR_FOCUSED = "KEY_SEEK_BAR_FOCUSED";

    /**
     * Selects which list dialog showOptionMenu builds; each value matches one option-row button
     * handled in onClick.
     */
    private enum PlaybackOptions {
        AUDIO_TRACK, AUDIO_MODE, SUBTITLE, JUMP_INTERVAL
    }

    /**
     * Delivers the two delayed UI messages on the looper of the thread that constructs the
     * fragment, and holds the fragment through a WeakReference so a queued message does not keep
     * it reachable; onPause removes all pending messages.
     */
    private static class UiHandler extends Handler {
        WeakReference<PlaybackPlayerFragment> weakFragment;

        UiHandler(PlaybackPlayerFragment fragment) {
            weakFragment = new WeakReference<>(fragment);
        }

        /**
         * Posted by reservePopWithAnimation after the OSD timeout; runs popWithAnimation.
         */
        static final int MSG_HIDE_CONTROL_PANEL = 0;
        /**
         * Posted one second after each left or right step on the seek bar; runs handlePvrMoveSeek
         * to apply the offset built up so far.
         */
        static final int MSG_MOVE_SEEK_BAR = 18;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_CONTROL_PANEL:
                    weakFragment.get().popWithAnimation();
                    break;
                case MSG_MOVE_SEEK_BAR:
                    weakFragment.get().handlePvrMoveSeek();
                    break;
            }
        }
    }

    /**
     * Receives focus when the fade-out ends, so no hidden control keeps it.
     */
    private RelativeLayout mRootContainer;
    /**
     * Vertical container into which initUI adds the control bar first and the option row second.
     */
    private LinearLayout mActionContainer;

    /**
     * Holds the whole OSD; it starts GONE, and its visibility decides whether showControlBar
     * animates it in and whether MEDIA_PLAY acts.
     */
    private RelativeLayout mUIContainer;
    private RelativeLayout mControllerView;
    private LinearLayout mOptionView;
    //for setting animation
    private RelativeLayout mSettingAniContainer;
    private ImageView mSettingAniImg;
    private TextView mSettingAniText;
    /**
     * Pending seek offset in seconds relative to the current playback time. Left and right steps
     * change it, handlePvrMoveSeek and resetPvrUi zero it, and handlePvrUpdateSeek adds it to the
     * thumb position so the thumb moves before the real seek happens.
     */
    private int mSeekValue = 0;
    /**
     * Jump step in seconds, loaded from the saved preference; 0 or less means the automatic step
     * from getAutoTime.
     */
    private int mJumpInterval = 0;
    //
    private Animation mFadeInAni, mFadeOutAni, mSettingAni, mShowControlAni, mHideControlAni;

    /**
     * Seconds until the OSD hides itself, reread in each onStart; 0 or less disables the automatic
     * hide.
     */
    private long mOsdTimeoutSec;

    /**
     * The option list dialog currently shown, if any; showOptionMenu replaces it, so at most one
     * is open.
     */
    private DialogFragment mOptionDialog;
    /**
     * Dismissed in onDestroyView while visible; mDialogDismissListener sets it back to null when
     * it closes.
     */
    private CommonDialog mWarningDialog;
    private UiHandler mUiHandler;

    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private SeekBar mSeekBar;
    private FrameLayout mPlayPauseBtn;
    private ImageView mPlayPauseImgView;
    /**
     * Read once by the fade-in end listener to pick the first focused view, then reset to false.
     * Left or right pressed while the OSD is hidden set it again, so the next fade-in focuses the
     * seek bar.
     */
    private boolean mIsSeekBarFocused = false;
    private ImageView mRecordIcon;

    /**
     * The handler is created here so it exists before any lifecycle callback posts hide or seek
     * messages to it.
     */
    public PlaybackPlayerFragment() {
        mUiHandler = new UiHandler(this);
    }

    /**
     * Clears the warning-dialog reference once that dialog closes, so onDestroyView does not
     * dismiss it a second time.
     */
    private DialogInterface.OnDismissListener mDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            mWarningDialog = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With caption support turned off, showSubtitleListDialog takes its subtitle-track branch
        // unless something turns caption support back on later.
        LiveManager.getInstance().setSupportCC(false);

        // Animations are loaded before any view exists; their listeners touch views only when an
        // animation ends, by which time initUI has run.
        loadAnimation();
        mJumpInterval = PrefManager.getInstance().getInt("pref_pvr_timeshift_interval", 0);

        // The fragment expects an arguments bundle; KEY_SEEK_BAR_FOCUSED defaults to false when it
        // is absent.
        Bundle arguments = getArguments();
        mIsSeekBarFocused = arguments.getBoolean(KEY_SEEK_BAR_FOCUSED, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playback_player, container, false);
        initUI(rootView);

        // The first play/pause icon follows the controller's trick mode: pause while playing
        // normally, play in any other mode. handlePvrUpdateStatus applies the same rule on later
        // changes.
        int trickMode = ((LiveActivity) getActivity()).getPvrController().getTrickMode();
        mPlayPauseImgView.setImageResource(trickMode == TTrickMode.TRICKMODE_Normal ? R.drawable.ic_pause : R.drawable.ic_play);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reading the timeout on each start lets a changed preference take effect the next time
        // the OSD opens, before showControlBar schedules the first hide.
        mOsdTimeoutSec = PrefManager.getOsdTimeoutSec();
        showControlBar();

        // The record indicator and the seek-bar colours start from the activity's recording state,
        // and the bar itself is cleared until the first time update arrives.
        boolean isRecording = ((LiveActivity) getActivity()).isRecording();
        setSeekBarImage(isRecording);
        enableRecord(isRecording);

        resetPvrUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the app state back to normal and turns off the live player view's shutter while the
        // overlay is in the foreground.
        LiveManager.getInstance().changeAppState(TAppState.STATE_Normal);
        ((LiveActivity) getActivity()).enableLiveExoShutter(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((LiveActivity) getActivity()).enableLiveExoShutter(((LiveActivity) getActivity()).getLiveExoPlayerView().isShutterEnabled());
        // Removing every pending message stops a queued hide or seek from running after the
        // overlay goes away; an offset that was not yet applied is dropped.
        mUiHandler.removeCallbacksAndMessages(null);
        // The dismiss listener is detached first, so closing the dialog here does not schedule a
        // new hide timer through reservePopWithAnimation.
        if (mOptionDialog != null && mOptionDialog.isVisible()) {
            ((CommonDialog) mOptionDialog).setOnDismissListener(null);
            mOptionDialog.dismiss();
        }
        // Popping inclusively removes this overlay on pause, so it does not come back on its own
        // when the activity resumes.
        getActivity().getSupportFragmentManager().popBackStack(TAG_PLAYBACK_PLAYER_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The dialog is closed before the views go, and the reference is dropped so nothing points
        // at it afterwards.
        if (mWarningDialog != null && mWarningDialog.isVisible()) {
            mWarningDialog.dismiss();
            mWarningDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Option-row buttons open their dialogs; control-bar buttons call the PvrController directly.
     * None of these branches restarts the OSD timer itself; dispatchKeyEvent already did that for
     * the confirming key.
     */
    @Override
    public void onClick(View v) {
        PvrController pvrController = ((LiveActivity) getActivity()).getPvrController();
        switch (v.getId()) {
            //top
            case R.id.subtitles_container:
                showOptionMenu(PlaybackOptions.SUBTITLE);
                break;
            case R.id.audiotrack_container:
                showOptionMenu(PlaybackOptions.AUDIO_TRACK);
                break;
            case R.id.audiomode_container:
                showOptionMenu(PlaybackOptions.AUDIO_MODE);
                break;
            case R.id.jump_interval_container:
                showOptionMenu(PlaybackOptions.JUMP_INTERVAL);
                break;
            // bottom
            case R.id.rewind_container:
                pvrController.setTrickMode(TTrickMode.TRICKMODE_Rewind);
                break;
            case R.id.forward_container:
                pvrController.setTrickMode(TTrickMode.TRICKMODE_Forward);
                break;
            case R.id.play_pause_container:
                // Sends -1 while playing normally and 0 in any other mode. The icon does not
                // change here; handlePvrUpdateStatus changes it when the controller reports a
                // speed change.
                if (pvrController.getTrickMode() == TTrickMode.TRICKMODE_Normal)
                    pvrController.setPlaybackStatus(-1);
                else
                    pvrController.setPlaybackStatus(0);
                break;
            case R.id.next_container:
                // Next jumps to the live position only while timeshift playback is running;
                // otherwise the press does nothing.
                if (pvrController.isPlaybackRunning()) {
                    pvrController.gotoLivePosition();
                }
                break;
            case R.id.previous_container:
                // Previous calls setPlaybackPosition(0, -1), the same call the MEDIA_PREVIOUS key
                // makes.
                pvrController.setPlaybackPosition(0, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Any existing option dialog is dismissed and dropped before the requested one is built, so
     * two option dialogs are never open together.
     */
    private void showOptionMenu(final PlaybackOptions name) {
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }
        switch (name) {
            case SUBTITLE:
                showSubtitleListDialog();
                break;
            case AUDIO_TRACK:
                showAudioTrackDialog();
                break;
            case AUDIO_MODE:
                showAudioModeDialog();
                break;
            case JUMP_INTERVAL:
                showJumpIntervalDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses but keeps the reference; dismissing triggers the listener set in showOptionDialog,
     * which restarts the hide countdown.
     */
    private void hideOptionDialog() {
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
        }
    }

    /**
     * Lists the activity's audio tracks by display name, with each item id equal to its list
     * index. The last activated track is preselected, or index 0 when none is active. Each entry
     * must be an ExoOptionsItem for the cast to hold.
     */
    private void showAudioTrackDialog() {

        final ArrayList<ListDialogItem> itemList = new ArrayList<>();

        List<DefaultItem> audioTracks = ((LiveActivity) getActivity()).getAudioTracks();

        int currentSelectIndex = 0;
        int trackCount = audioTracks.size();
        for (int i = 0; i < trackCount; i++) {
            ExoOptionsItem optionItem = (ExoOptionsItem) audioTracks.get(i);
            itemList.add(new ListDialogItem(i, 1, optionItem.getDisplayName()));
            if (optionItem.isActivated())
                currentSelectIndex = i;
        }

        // With no tracks, no dialog opens and the call simply returns.
        if (itemList.size() == 0) {
            return;
        }

        if (mOptionDialog != null && mOptionDialog.isVisible()) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        String titleStr = getString(R.string.vod_player_option_title);
        showOptionDialog(new ListDialog(null, null, titleStr, itemList, currentSelectIndex, new CommonDialog.IButtonEventListener() {

            @Override
            public void onButtonClicked(int selected) {
                // The track is taken again from the activity by the selected position, so the
                // track list is expected to stay the same while the dialog is open.
                if (selected >= 0 && selected < itemList.size()) {
                    int ret;
                    ListDialogItem item = itemList.get(selected);

                    DefaultItem optionItem = ((LiveActivity) getActivity()).getAudioTracks().get(selected);
                    // Success maps to 0 and failure to 2; only 0 shows the confirmation toast
                    // naming the track.
                    ret = ((LiveActivity) getActivity()).setAudioTrack(optionItem) ? 0 : 2;
                    if (ret == 0) {
                        String str = getString(R.string.audio_track) + " " + item.getStrValue1();
                        Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
                    }
                }
                // Runs for every button event, also for an out-of-range selection, so the dialog
                // always closes and the hide countdown restarts.
                hideOptionDialog();
            }
        }), "ListDialog");
    }

    /**
     * Offers four fixed modes with ids 0 to 3 whenever the sound-mode bundle is available,
     * preselecting its sound_mode_idx entry. A null bundle leaves the list empty, so no dialog
     * opens.
     */
    private void showAudioModeDialog() {
        final ArrayList<ListDialogItem> itemList = new ArrayList<>();

        int currentSelectIndex = 0;

        Bundle modeInfo = MOLTvManager.getInstance().appGetSoundMode();
        if (modeInfo != null) {
            itemList.add(new ListDialogItem(0, 1, getString(R.string.audio_mode_stereo)));
            itemList.add(new ListDialogItem(1, 1, getString(R.string.audio_mode_mono)));
            itemList.add(new ListDialogItem(2, 1, getString(R.string.audio_mode_left)));
            itemList.add(new ListDialogItem(3, 1, getString(R.string.audio_mode_right)));

            currentSelectIndex = modeInfo.getInt("sound_mode_idx");
        }

        if (itemList.size() == 0) {
            return;
        }

        if (mOptionDialog != null && mOptionDialog.isVisible()) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        String titleStr = getString(R.string.vod_player_option_title);
        showOptionDialog(new ListDialog(null, null, titleStr, itemList, currentSelectIndex, new CommonDialog.IButtonEventListener() {

            @Override
            public void onButtonClicked(int selected) {
                if (selected >= 0 && selected < itemList.size()) {
                    ListDialogItem item = itemList.get(selected);
                    // The item id from 0 to 3 goes straight to appSetSoundMode; a return of 0
                    // counts as success and shows a toast.
                    int ret = MOLTvManager.getInstance().appSetSoundMode(item.getId());
                    if (ret == 0) {
                        String str = getString(R.string.audio_mode) + " " + item.getStrValue1();
                        Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
                    }
                }
                hideOptionDialog();
            }
        }), "ListDialog");
    }

    /**
     * Takes one of two sources: with caption support on, the entries come from the
     * closed_caption_option array; otherwise they are the activity's subtitle tracks, built like
     * the audio-track list.
     */
    private void showSubtitleListDialog() {
        ArrayList<ListDialogItem> itemList = new ArrayList<>();

        int currentSelectIndex = 0;

        if (LiveManager.getInstance().isSupportCC()) {
            String[] subtitleArray = getResources().getStringArray(R.array.closed_caption_option);
            // Preselects index 1 when caption config is disabled and index 0 when it is enabled.
            currentSelectIndex = (MOLTvManager.getInstance().isCcConfigEnabled() == false) ? 1 : 0;
            for (int i = 0; i < subtitleArray.length; i++) {
                itemList.add(new ListDialogItem(i, 1, subtitleArray[i]));
            }
        } else {
            List<DefaultItem> subtitles = ((LiveActivity) getActivity()).getSubtitles();
            int trackCount = subtitles.size();
            for (int i = 0; i < trackCount; i++) {
                ExoOptionsItem optionItem = (ExoOptionsItem) subtitles.get(i);
                itemList.add(new ListDialogItem(i, 1, optionItem.getDisplayName()));
                if (optionItem.isActivated())
                    currentSelectIndex = i;
            }
        }

        if (itemList.size() == 0) {
            return;
        }

        if (mOptionDialog != null && mOptionDialog.isVisible()) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        // Copied into a final local so the anonymous listener below can capture the list.
        final ArrayList<ListDialogItem> finalItemList = itemList;
        String titleStr = getString(R.string.vod_player_option_title);
        showOptionDialog(new ListDialog(null, null, titleStr, finalItemList, currentSelectIndex, new CommonDialog.IButtonEventListener() {

            @Override
            public void onButtonClicked(int selected) {
                if (selected >= 0 && selected < finalItemList.size()) {
                    int ret;
                    ListDialogItem item = finalItemList.get(selected);
                    // The choice is applied by position through the activity's subtitle list and
                    // setSubtitle; success maps to 0, failure to 2, and only 0 shows the toast.
                    DefaultItem optionItem = ((LiveActivity) getActivity()).getSubtitles().get(selected);
                    ret = ((LiveActivity) getActivity()).setSubtitle(optionItem) ? 0 : 2;

                    if (ret == 0) {
                        String str = getString(R.string.subtitle) + " " + item.getStrValue1();
                        Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
                    }
                }
                hideOptionDialog();
            }
        }), "ListDialog");
    }

    /**
     * Builds one item per PlaybackStatus.JUMP_INTERVAL entry, using the seconds value itself as
     * the item id. Labels: 0 reads Auto, values under 60 show seconds, and 60 or more show whole
     * minutes by integer division, so 30 shows 30 plus the seconds unit, 120 shows 2 plus the
     * minutes unit, and 90 would show 1 minute.
     */
    private void showJumpIntervalDialog() {
        final ArrayList<ListDialogItem> itemList = new ArrayList<>();

        PrefManager prefMgr = PrefManager.getInstance();

        // Read from preferences rather than from mJumpInterval; if the stored value matches no
        // entry, the first item stays preselected.
        int currentTimeshiftIntervalSec = prefMgr.getInt("pref_pvr_timeshift_interval", 0);
        int currentSelectIndex = 0;

        for (int i = 0; i < PlaybackStatus.JUMP_INTERVAL.length; i++) {
            int value = PlaybackStatus.JUMP_INTERVAL[i];
            String str;

            if (value == 0) {
                str = getString(R.string.auto);
            } else if (value < 60) {
                str = String.format("%d%s", value, getString(R.string.sec));
            } else {
                str = String.format("%d%s", value / 60, getString(R.string.min));
            }

            itemList.add(new ListDialogItem(value, 1, str));

            if (value == currentTimeshiftIntervalSec)
                currentSelectIndex = i;
        }

        if (itemList.size() == 0) {
            return;
        }

        if (mOptionDialog != null && mOptionDialog.isVisible()) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        String titleStr = getString(R.string.vod_player_option_title);

        showOptionDialog(new ListDialog(null, null, titleStr, itemList, currentSelectIndex, new CommonDialog.IButtonEventListener() {

            @Override
            public void onButtonClicked(int selected) {
                if (selected >= 0 && selected < itemList.size()) {
                    int id = itemList.get(selected).getId();

                    // Stored in preferences for later sessions and copied into mJumpInterval, so
                    // the very next left or right step already uses the new interval.
                    PrefManager.getInstance().putInt("pref_pvr_timeshift_interval", id);

                    // Builds the toast label with the same Auto, seconds and minutes rule used for
                    // the list items.
                    String str;
                    if (id == 0) {
                        str = getString(R.string.auto);
                    } else if (id < 60) {
                        str = String.format("%d%s", id, getString(R.string.sec));
                    } else {
                        str = String.format("%d%s", id / 60, getString(R.string.min));
                    }

                    mJumpInterval = id;
                    Toast.makeText(getActivity(), getString(R.string.jump_interval) + " " + str, Toast.LENGTH_LONG).show();
                }
                hideOptionDialog();
            }
        }), "ListDialog");
    }

    /**
     * Stops the hide countdown while the dialog is up, shows it on the activity's fragment
     * manager, then attaches a dismiss listener that restarts the countdown, so the OSD stays a
     * full timeout after the dialog closes. The fragment passed in must be a CommonDialog.
     */
    private void showOptionDialog(DialogFragment fragment, String tag) {
        mOptionDialog = fragment;
        if (mOptionDialog != null) {
            mUiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROL_PANEL);
            ((CommonDialog) mOptionDialog).showDialog(getActivity().getSupportFragmentManager(), tag, getActivity());
            ((CommonDialog) mOptionDialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    reservePopWithAnimation();
                }
            });
        }
    }

    /**
     * Adds or subtracts one jump step to mSeekValue and reschedules the seek one second later, so
     * quick repeated presses merge into one seek. Before the step, the offset is clamped so
     * current plus offset stays between begin and max. Example: begin 100, current 400, offset
     * -500 gives 400-100-500 = -200, so the offset becomes 100-400 = -300; a left step of 30 makes
     * it -330, and handlePvrMoveSeek later raises 400-330 = 70 to begin, 100.
     */
    private boolean handleKeyCodeDownLeftRight(boolean keyCodeRight) {
        // Removing the pending seek first is what lets several presses add up before a single seek
        // is sent.
        mUiHandler.removeMessages(UiHandler.MSG_MOVE_SEEK_BAR);
        LiveActivity activity = (LiveActivity) getActivity();
        PvrController pvrController = activity.getPvrController();
        PlaybackTime time = pvrController.getTimeShiftPlaybackTime();
        // Without timeshift time nothing is scheduled, but the key still counts as consumed.
        if (time != null) {
            int seekValue = time.getCurrentTimeSec() - time.getBeginTimeSec() + mSeekValue;
            if (seekValue < 0) {
                mSeekValue = time.getBeginTimeSec() - time.getCurrentTimeSec();
                seekValue = 0;
            }
            // The upper clamp sets the offset so the target lands exactly on max; a following
            // right step may go past it, and handlePvrMoveSeek then goes to live.
            if (seekValue > time.getMaxTimeSec() - time.getBeginTimeSec()) {
                mSeekValue = time.getMaxTimeSec() - time.getCurrentTimeSec();
            }

            // The step is taken after clamping, so the badge always shows the full interval even
            // when the offset ends past a bound.
            int seek = getJumpInterval();
            if (keyCodeRight) {
                showSettingJumpAni(false, seek);
                mSeekValue += seek;
            } else {
                showSettingJumpAni(true, seek);
                mSeekValue -= seek;
            }

            mUiHandler.sendEmptyMessageDelayed(UiHandler.MSG_MOVE_SEEK_BAR, 1000);
        }
        return true;
    }

    /**
     * Works in two passes. On key down, navigation and media keys first restart the OSD hide
     * countdown. The second pass acts on down and up separately and returns whether the key was
     * consumed; actions other than down and up, and keys not listed, return false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }

        boolean consumed = true;

        final int keyCode = event.getKeyCode();
        final int keyFlag = event.getFlags();

        Clog.d(TAG, "dispatchKeyEvent keyAction = " + event.getAction());
        Clog.d(TAG, "dispatchKeyEvent keyCode = " + keyCode);
        Clog.d(TAG, "dispatchKeyEvent keyFlag = " + keyFlag);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // A long press seen on a down event is remembered until the next key up, which reads
            // and clears it; a long RECORD press then starts nothing.
            if (event.isLongPress()) {
                mIsLongPress = true;
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    reservePopWithAnimation();
                    break;
                default:
                    break;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            PvrController pvrController = ((LiveActivity) getActivity()).getPvrController();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    pvrController.setTrickMode(TTrickMode.TRICKMODE_Rewind);
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    pvrController.setTrickMode(TTrickMode.TRICKMODE_Forward);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // Acts only while the OSD is shown: in normal play the press closes the OSD,
                    // otherwise it sends status 0, the same value the play/pause button sends in
                    // that case.
                    if (mUIContainer.isShown()) {
                        if (pvrController.getTrickMode() == TTrickMode.TRICKMODE_Normal) {
                            popWithAnimation();
                        } else {
                            pvrController.setPlaybackStatus(0);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Always sends -1, unlike the play/pause button, which chooses between -1 and
                    // 0 by trick mode.
                    pvrController.setPlaybackStatus(-1);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP: {
                    LiveActivity activity = (LiveActivity) getActivity();
                    // Stop returns to live while timeshift playback runs; if only a recording is
                    // active, the activity's stop dialog asks first.
                    if (pvrController.isPlaybackRunning()) {
                        pvrController.gotoLivePosition();
                    } else if (pvrController.isRecording()) {
                        activity.showRecordingStopDialog();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    pvrController.setPlaybackPosition(0, -1);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (pvrController.isPlaybackRunning()) {
                        pvrController.gotoLivePosition();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // With the OSD hidden, left or right mark the seek bar for focus on the next
                    // fade-in. The key acts on the seek bar only when it holds focus; otherwise it
                    // stays unconsumed so normal focus movement between buttons can take it.
                    if (mUIContainer.getVisibility() == View.GONE) {
                        mIsSeekBarFocused = true;
                    }
                    if (mSeekBar.hasFocus()) {
                        consumed = handleKeyCodeDownLeftRight(false);
                    } else {
                        consumed = false;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mUIContainer.getVisibility() == View.GONE) {
                        mIsSeekBarFocused = true;
                    }
                    if (mSeekBar.hasFocus()) {
                        consumed = handleKeyCodeDownLeftRight(true);
                    } else {
                        consumed = false;
                    }
                    break;
                // Back and Escape are consumed on key down and acted on at key up.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // closing is handled on key up
                    break;
                default:
                    consumed = false;
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // The flag is copied and cleared so it applies to this one release only.
            boolean isLongPress = mIsLongPress;
            mIsLongPress = false;

            switch (event.getKeyCode()) {
                // Media key releases are consumed because the matching key down already did the
                // work.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    consumed = true;
                    break;
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK: {
                    popWithAnimation();
                    consumed = true;
                }
                break;

                case KeyEvent.KEYCODE_MEDIA_RECORD: {
                    // Recording from this overlay is only started for TV services; for other
                    // service types the key just ends here with consumed still true.
                    if (LiveManager.getInstance().getServiceType() != TVConstants.ServiceType.TV) {
                        break;
                    }

                    // A short press starts a recording only when none is running; a long press or
                    // a running recording leaves the key consumed with no action.
                    if (!isLongPress && !((LiveActivity) getActivity()).isRecording()) {

                        List<StorageInfo> storageInfoList = MOLTvManager.getInstance().getStorageInfoList();

                        // No usable storage at all: a warning toast is shown and no recording
                        // starts.
                        if (storageInfoList == null || storageInfoList.size() == 0) {
                            /* There's not even one usable storages. */
                            Clog.r(TAG, "KEYCODE_RECORD storage list is null");
                            MolUtils.showToast(getContext(), getString(R.string.warning) + ": " + getString(R.string.storage_disconnected), Toast.LENGTH_LONG);
                            break;
                        }

                        // Storage choice uses the saved record path, device name and device type;
                        // when no path is saved, the temporary-record settings are used instead.
                        PrefManager prefMgr = PrefManager.getInstance();
                        String recordPath = prefMgr.getString("pref_record_path", null);
                        String recordDeviceName = prefMgr.getString("pref_record_device_name", null);
                        int recordDeviceType = prefMgr.getInt("pref_record_device_type", -1);

                        if (TextUtils.isEmpty(recordPath)) {
                            // No record path set: fall back to the temporary record storage.
                            recordPath = prefMgr.getString("pref_temp_record_path", null);
                            recordDeviceName = prefMgr.getString("pref_temp_record_device_name", null);
                            recordDeviceType = prefMgr.getInt("pref_temp_record_device_type", -1);
                        }

                        // Matches the chosen path and device against the current storage list; a
                        // null result means that storage is not mounted now.
                        StorageInfo mountedStorage = MolStorageUtils.getMountedStorageInfo(storageInfoList, recordPath, recordDeviceName, recordDeviceType);

                        Clog.r(TAG, "KEYCODE_RECORD mount storage = " + mountedStorage);

                        if (mountedStorage != null) {
                            // The saved storage is mounted, record to it directly
                            ((LiveActivity) getActivity()).startRecord(recordPath, true);
                        } else {
                            // Let the user select a mounted storage from the list
                            DialogUtils dialogUtils = new DialogUtils();
                            // When the saved storage is not mounted, the user picks one from the
                            // storage list, and the chosen mount path becomes the record path;
                            // alias and storage type are not used.
                            dialogUtils.showSelectStorageDialog(getActivity(), storageInfoList, 0, 2001, new DialogUtils.ISelectStorageListener() {
                                @Override
                                public void onStorageSelected(String mntPath, String alias, int storageType) {
                                    ((LiveActivity) getActivity()).startRecord(mntPath, true);
                                }
                            });
                        }
                    }
                    break;
                }

                // Previous and next releases are consumed because their key down already acted.
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    consumed = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    consumed = true;
                    break;
                default:
                    consumed = false;
                    break;
            }
        } else {
            // Actions other than down and up, such as multiple-key events, are left to other
            // handlers.
            consumed = false;
        }
        return consumed;
    }

    /**
     * Set by a long-press key down and read and cleared by the next key up in dispatchKeyEvent.
     */
    private boolean mIsLongPress = false;

    /*********************************************************************************
     * Only for view initialization
     */

    private void initUI(View rootView) {
        // Builds the OSD: the control bar and the option row are inflated separately and added to
        // mActionContainer in that order, then focus is wired so the title icons and every control
        // button move up or down to the seek bar.
        mRootContainer = rootView.findViewById(R.id.root_container);

        BrowseFrameLayout frameLayout = (BrowseFrameLayout) rootView.findViewById(R.id.browse_frame);
        // The listener returns false from onRequestFocusInDescendants, so the frame reports that
        // no descendant took focus; the fade-in end listener sets focus explicitly instead.
        frameLayout.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public void onRequestChildFocus(View child, View focused) {
            }

            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                return false;
            }
        });

        mUIContainer = (RelativeLayout) rootView.findViewById(R.id.ui_container);
        // The container starts GONE so that showControlBar's visibility check runs the fade-in on
        // the first show.
        mUIContainer.setVisibility(View.GONE);
        mActionContainer = (LinearLayout) rootView.findViewById(R.id.action_container);

        View topViewGap = rootView.findViewById(R.id.action_top_view);
        CommonTitleView titleView = (CommonTitleView) rootView.findViewById(R.id.top_title_container);
        titleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                popWithAnimation();
            }
        });

        mSettingAniContainer = (RelativeLayout) rootView.findViewById(R.id.setting_ani_container);
        mSettingAniImg = (ImageView) rootView.findViewById(R.id.setting_image);
        mSettingAniText = (TextView) rootView.findViewById(R.id.setting_text);

        // Inflated with mActionContainer only as the layout-params parent and not attached; it is
        // added below after its size is set.
        mControllerView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.vod_player_control, mActionContainer, false);
        mSeekBar = (SeekBar) mControllerView.findViewById(R.id.seek_bar);
        mCurrentTimeView = (TextView) mControllerView.findViewById(R.id.current_time);
        mTotalTimeView = (TextView) mControllerView.findViewById(R.id.total_time);

        FrameLayout previousBtn = (FrameLayout) mControllerView.findViewById(R.id.previous_container);
        previousBtn.setOnClickListener(this);
        FrameLayout rewindBtn = (FrameLayout) mControllerView.findViewById(R.id.rewind_container);
        rewindBtn.setOnClickListener(this);
        mPlayPauseBtn = (FrameLayout) mControllerView.findViewById(R.id.play_pause_container);
        mPlayPauseBtn.setOnClickListener(this);
        mPlayPauseImgView = (ImageView) mControllerView.findViewById(R.id.play_pause_icon);
        FrameLayout forwardBtn = (FrameLayout) mControllerView.findViewById(R.id.forward_container);
        forwardBtn.setOnClickListener(this);
        FrameLayout nextBtn = (FrameLayout) mControllerView.findViewById(R.id.next_container);
        nextBtn.setOnClickListener(this);

        mSeekBar.setFocusable(true);
        mSeekBar.setFocusableInTouchMode(true);

        // Down from the title icons and up from each control button all lead to the seek bar, so
        // it is reachable from both rows.
        RelativeLayout iconContainer = (RelativeLayout) titleView.findViewById(R.id.common_title_icon_container);
        iconContainer.setNextFocusDownId(mSeekBar.getId());
        previousBtn.setNextFocusUpId(mSeekBar.getId());
        rewindBtn.setNextFocusUpId(mSeekBar.getId());
        mPlayPauseBtn.setNextFocusUpId(mSeekBar.getId());
        forwardBtn.setNextFocusUpId(mSeekBar.getId());
        nextBtn.setNextFocusUpId(mSeekBar.getId());

        // Sets the empty gap above the controls to its fixed height.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topViewGap.getLayoutParams();
        lp.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_vod_empty_view_height);
        topViewGap.setLayoutParams(lp);

        // Gives the control bar a fixed width and height with a left margin and no top margin.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = 0;
        lp2.leftMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_margin_left);
        lp2.width = getResources().getDimensionPixelSize(R.dimen.vod_player_control_width);
        lp2.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_height);
        mControllerView.setLayoutParams(lp2);

        mActionContainer.addView(mControllerView);

        initOptionButton();

        mUIContainer.setVisibility(View.GONE);

        // Record indicator shown and blinked by enableRecord while a recording is active.
        mRecordIcon = (ImageView) rootView.findViewById(R.id.live_record_icon);
    }

    /**
     * Shows the blinking record icon, or hides it.
     */
    private void enableRecord(boolean record) {
        if (record) {
            mRecordIcon.setVisibility(View.VISIBLE);
            // A blink animation is loaded each time the icon is shown; on hide, clearAnimation
            // stops it before the view goes GONE.
            Animation recordAni = AnimationUtils.loadAnimation(getContext(), R.anim.record_icon_blink);
            mRecordIcon.startAnimation(recordAni);
        } else {
            mRecordIcon.clearAnimation();
            mRecordIcon.setVisibility(View.GONE);
        }
    }

    /**
     * menu item for some features
     */
    private void initOptionButton() {
        // Inflates the option row and appends it under the control bar; each visible button routes
        // its click to onClick, where its id opens the matching dialog.
        mOptionView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.
                recordings_player_option, mActionContainer, false);

        MenuIconButton audioTrackView = (MenuIconButton) mOptionView.findViewById(R.id.audiotrack_container);
        audioTrackView.setIcon(R.drawable.ic_audiotrack);
        audioTrackView.setText(getString(R.string.audio_track));
        audioTrackView.setOnClickListener(this);

        MenuIconButton audioModeView = (MenuIconButton) mOptionView.findViewById(R.id.audiomode_container);
        // The audio mode option is hidden when SolviniaConfig.EXO is set. Otherwise it is shown
        // and opens the audio mode dialog.
        if (SolviniaConfig.EXO) {
            audioModeView.setVisibility(View.GONE);
        } else {
            audioModeView.setIcon(R.drawable.ic_audiotrack);
            audioModeView.setText(getString(R.string.audio_mode));
            audioModeView.setOnClickListener(this);
        }

        MenuIconButton subTitleView = (MenuIconButton) mOptionView.findViewById(R.id.subtitles_container);
        subTitleView.setIcon(R.drawable.ic_subtitles);
        subTitleView.setText(getString(R.string.subtitle));
        subTitleView.setOnClickListener(this);

        MenuIconButton jumpView = (MenuIconButton) mOptionView.findViewById(R.id.jump_interval_container);
        jumpView.setIcon(R.drawable.ic_jump_interval);
        jumpView.setText(getString(R.string.vod_jump_interval));
        jumpView.setOnClickListener(this);

        // The option row fills the width at a fixed height.
        int h = getResources().getDimensionPixelOffset(R.dimen.vod_player_option_height);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);

        mOptionView.setLayoutParams(lp);

        mActionContainer.addView(mOptionView);
    }

    /**
     * Each animation is loaded once and reused; the listeners change visibility, focus or the back
     * stack only when an animation ends.
     */
    private void loadAnimation() {
        mFadeInAni = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mFadeInAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                /* would not be used */
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Focuses the seek bar if requested, otherwise play/pause, and then clears the
                // request so later fade-ins default to play/pause.
                if (mIsSeekBarFocused) {
                    mSeekBar.requestFocus();
                } else {
                    mPlayPauseBtn.requestFocus();
                }
                mIsSeekBarFocused = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                /* would not be used */
            }
        });

        mFadeOutAni = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        mFadeOutAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                /* would not be used */
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the container once it has faded out and moves focus to the root container.
                mUIContainer.setVisibility(View.GONE);
                mRootContainer.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                /* would not be used */
            }
        });

        mSettingAni = AnimationUtils.loadAnimation(getActivity(), R.anim.recordings_play_setting_ani);
        mSettingAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                /* would not be used */
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the speed or jump badge once its animation ends.
                mSettingAniContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                /* would not be used */
            }
        });

        // The same show and hide animation objects are started on both the control bar and the
        // option row.
        mShowControlAni = AnimationUtils.loadAnimation(getActivity(), R.anim.show_player_control_bar);
        mHideControlAni = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_player_control_bar);
        mHideControlAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                /* would not be used */
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the slide-out ends, the fragment pops itself inclusively and then commits
                // an empty transaction added to the back stack under TRACE_PLAYBACK_POPPED.
                getActivity().getSupportFragmentManager().popBackStack(TAG_PLAYBACK_PLAYER_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack("TRACE_PLAYBACK_POPPED")
                        .commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                /* would not be used */
            }
        });
    }

    /**
     * Restarts the hide countdown. The old message is removed first, so only the latest key
     * counts: with a 5 second timeout, keys at 0 s and 3 s hide the OSD at 8 s. A timeout of 0 or
     * less sends nothing, and the OSD stays until closed.
     */
    private void reservePopWithAnimation() {
        mUiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROL_PANEL);
        if (mOsdTimeoutSec > 0) {
            mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(UiHandler.MSG_HIDE_CONTROL_PANEL), mOsdTimeoutSec * 1000);
        }
    }

    /**
     * Restarts the countdown even when the OSD is already visible; the show animations run only
     * from the hidden state.
     */
    private void showControlBar() {
        Clog.d(TAG, "showControlBar - osd timeout sec: " + mOsdTimeoutSec);
        reservePopWithAnimation();
        if (mUIContainer.getVisibility() == View.GONE) {
            mUIContainer.setVisibility(View.VISIBLE);
            mUIContainer.startAnimation(mFadeInAni);
            mControllerView.startAnimation(mShowControlAni);
            mOptionView.startAnimation(mShowControlAni);
        }
    }

    /**
     * Removes the pending auto-hide so it cannot start the animations a second time, then fades
     * the container and slides both bars out; the fragment is removed in the hide animation's end
     * listener.
     */
    private void popWithAnimation() {
        Clog.d(TAG, "popWithAnimation");
        mUiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROL_PANEL);
        mUIContainer.startAnimation(mFadeOutAni);
        mControllerView.startAnimation(mHideControlAni);
        mOptionView.startAnimation(mHideControlAni);

    }

    /**
     * Forward and slow share the fast-forward icon; -1 means no icon, which showSettingAni turns
     * into an empty image.
     */
    private static int getTrickResId(int trickMode) {
        switch (trickMode) {
            case TTrickMode.TRICKMODE_Forward:
            case TTrickMode.TRICKMODE_Slow:
                return R.drawable.ic_fast_forward;
            case TTrickMode.TRICKMODE_Rewind:
                return R.drawable.ic_fast_rewind;
            default:
                return -1;
        }
    }

    /**
     * Resets the horizontal mirror that showSettingJumpAni may have left, since both methods share
     * the same image view.
     */
    private void showSettingAni(int trickMode, int speed) {
        Clog.r(TAG, "showSettingAni");
        // The badge text is the speed as formatted by PlaybackStatus.speedToString.
        String speedStr = PlaybackStatus.speedToString(speed);
        mSettingAniText.setText(speedStr);
        mSettingAniImg.setScaleX(1f);
        int resId = getTrickResId(trickMode);
        if (resId != -1) {
            mSettingAniImg.setImageResource(resId);
        } else {
            mSettingAniImg.setImageDrawable(null);
        }
        mSettingAniContainer.setVisibility(View.VISIBLE);
        mSettingAniContainer.startAnimation(mSettingAni);
    }

    /**
     * One jump icon serves both directions: scaleX 1 for rewind and -1, mirrored, for forward. The
     * text is the step in seconds without a unit.
     */
    private void showSettingJumpAni(boolean isRewind, int seek) {
        Clog.r(TAG, "showSettingJumpAni isRewind = " + isRewind);
        Clog.r(TAG, "showSettingJumpAni seek = " + seek);
        String seekStr = seek + "";
        mSettingAniText.setText(seekStr);
        if (isRewind) {
            mSettingAniImg.setScaleX(1f);
            mSettingAniImg.setImageResource(R.drawable.ic_jump_interval_ani);
        } else {
            mSettingAniImg.setScaleX(-1f);
            mSettingAniImg.setImageResource(R.drawable.ic_jump_interval_ani);
        }
        mSettingAniContainer.setVisibility(View.VISIBLE);
        mSettingAniContainer.startAnimation(mSettingAni);
    }

    /**
     * Uses record-coloured progress and thumb only when a recording is active and its channel
     * equals the currently selected channel; every other case uses the playback drawables.
     */
    private void setSeekBarImage(boolean isRecording) {
        boolean myChannelRecording = false;
        if (isRecording) {// need to check if current recording is my channel or not.
            RecordingStatus recordingStatus = ((LiveActivity) getActivity()).getPvrController().getNowRecordingStatus();
            // Without a recording status the check stays false, so the playback drawables are
            // used.
            if (recordingStatus != null) {
                ServiceInfo recChannel = LiveManager.getInstance().getChannelInfoBySvcIndex(recordingStatus.getRecChannelIdx()); // RecChannel id.
                ServiceInfo selectedChannel = LiveManager.getInstance().getChannelInfo(); // currently selected channel.
                myChannelRecording = selectedChannel.equals(recChannel);
            }
        }
        Clog.r(TAG, "setSeekBarImage - isRecording : " + isRecording + ", isCurrentChannelRecording: " + myChannelRecording);
        int progressDrawable;
        int thumbDrawable;
        if (myChannelRecording) {
            progressDrawable = R.drawable.selector_timeshift_record_progress;
            thumbDrawable = R.drawable.selector_player_rec_thumb;
        } else {
            progressDrawable = R.drawable.selector_timeshift_playback_progress;
            thumbDrawable = R.drawable.selector_player_thumb;
        }
        // Drawables are applied only while an activity is attached, since getResources needs one.
        if (getActivity() != null) {
            mSeekBar.setProgressDrawable(getResources().getDrawable(progressDrawable, null));
            mSeekBar.setThumb(getResources().getDrawable(thumbDrawable, null));
        }
    }

    /**
     * A positive interval from the preference or the jump dialog wins; 0 or less falls back to the
     * automatic step.
     */
    public int getJumpInterval() {
        return mJumpInterval <= 0 ? getAutoTime() : mJumpInterval;
    }

    /**
     * The automatic step is one thirtieth of the seek-bar range in seconds, at least 10: a max of
     * 1800 gives 60, and a max of 240 gives 8, raised to 10. Before the views exist it returns 0.
     */
    public int getAutoTime() {
        if (mSeekBar == null) {
            return 0;
        }
        int s = mSeekBar.getMax() / 30;
        if (s > 10) {
            return s;
        }
        return 10;
    }

    /**
     * Maps a time update onto the seek bar, with all values in seconds from the begin time. The
     * secondary bar shows how far the content reaches, the thumb is the playback point plus any
     * pending offset, and the bar's max depends on the play mode.
     */
    private void handlePvrUpdateSeek(PlaybackTime playbackTime) {
        int current = playbackTime.getCurrentTimeSec() - playbackTime.getBeginTimeSec() + mSeekValue;
        int playMode = playbackTime.getMode();
        RecordingStatus recStatus;
        int recMode = 0;
        int progress, secProgress, seekBarMax;

        PvrController pvrController = ((LiveActivity) getActivity()).getPvrController();
        switch (playMode) {
            // While a recording plays, the reach is max minus begin, and the bar's max is the
            // recording's duration when its status is known, otherwise the same reach.
            case TPlayMode.PLAYMODE_RecPlaying:
                recStatus = pvrController.getRecStatus(playbackTime.getEngineId());
                progress = playbackTime.getMaxTimeSec() - playbackTime.getBeginTimeSec();
                seekBarMax = progress;
                if (recStatus != null) {
                    seekBarMax = recStatus.getDuration();
                }
                secProgress = seekBarMax;
                break;

            // For a temporary buffer, the bar's max is the reach rounded up by
            // getTempRecordingMaxTime: 450 seconds buffered gives a 600 second bar.
            case TPlayMode.PLAYMODE_TempPlaying:
                progress = secProgress = playbackTime.getMaxTimeSec() - playbackTime.getBeginTimeSec();
                seekBarMax = getTempRecordingMaxTime(progress);
                break;

            // With no playback: nothing recording gives an empty bar; while recording, max and the
            // total label use the recording duration and progress is the current point; any other
            // record mode is treated like a temporary buffer.
            case TPlayMode.PLAYMODE_None:
                recStatus = pvrController.getRecStatus(playbackTime.getEngineId());
                recMode = recStatus != null ? recStatus.getRecMode() : TRecMode.RECMODE_None;

                if (recMode == TRecMode.RECMODE_None) {
                    progress = secProgress = seekBarMax = 0;
                } else if (recMode == TRecMode.RECMODE_Recording) {
                    secProgress = seekBarMax = recStatus.getDuration();
                    progress = playbackTime.getCurrentTimeSec() - playbackTime.getBeginTimeSec();
                } else {
                    progress = secProgress = playbackTime.getMaxTimeSec() - playbackTime.getBeginTimeSec();
                    seekBarMax = getTempRecordingMaxTime(progress);
                }
                break;

            // Other modes use the current point as progress and the full reach as both max and
            // total.
            default:
                progress = playbackTime.getCurrentTimeSec() - playbackTime.getBeginTimeSec();
                seekBarMax = secProgress = playbackTime.getMaxTimeSec() - playbackTime.getBeginTimeSec();
                break;
        }
        // Keeps the thumb between the start and the reachable content even with a large offset:
        // begin 0, current 500, max 700 and offset +300 give 800, clamped to 700.
        if (current < 0) {
            current = 0;
        } else if (current > progress) {
            current = progress;
        }

        Clog.d(TAG, "handlePvrUpdateSeek - engineId : " + playbackTime.getEngineId()
                + ", playbackMode : " + PlaybackStatus.playModeToString(playMode)
                + ", recMode : " + RecordingStatus.modeToString(recMode)
                + ", playbackTime : " + playbackTime
                + ", progress : " + current
                + ", secProgress : " + progress
                + ", max : " + secProgress
                + ", seekBarMax : " + seekBarMax
                + ", mSeekValue : " + mSeekValue
        );

        // The max is set before the progress values, so they are checked against the new range
        // rather than the old one.
        mSeekBar.setMax(seekBarMax);
        mSeekBar.setProgress(current);
        mSeekBar.setSecondaryProgress(progress);
        mCurrentTimeView.setText(RecordingStatus.recordingTimeToString(current));
        // The total label shows secProgress, which differs by mode, for example the recording
        // duration while recording.
        mTotalTimeView.setText(RecordingStatus.recordingTimeToString(secProgress));
    }

    /**
     * Rewind, forward and slow show the speed badge, and any other mode hides it at once. The
     * play/pause icon shows play for every mode except normal.
     */
    private void handlePvrUpdateStatus(PlaybackStatus status) {
        int trickMode = status.getTrickMode();
        int speed = status.getSpeed();
        Clog.d(TAG, "handlePvrUpdateStatus trickMode = " + trickMode);
        Clog.d(TAG, "handlePvrUpdateStatus mSpeed = " + speed);
        if (trickMode == TTrickMode.TRICKMODE_Rewind
                || trickMode == TTrickMode.TRICKMODE_Forward
                || trickMode == TTrickMode.TRICKMODE_Slow) {
            showSettingAni(trickMode, speed);
        } else {
            mSettingAniContainer.setVisibility(View.GONE);
        }

        if (trickMode != TTrickMode.TRICKMODE_Normal) {
            mPlayPauseImgView.setImageResource(R.drawable.ic_play);
        } else {
            mPlayPauseImgView.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * Applies the offset built up by left and right presses and resets it to 0 first, so a later
     * time update does not add it twice. Targets before begin are raised to begin, and targets
     * past max go to live instead of seeking: begin 100, current 900, max 1000 and offset +150
     * give 1050, so playback goes to live.
     */
    private void handlePvrMoveSeek() {
        LiveActivity activity = (LiveActivity) getActivity();
        PvrController pvrController = activity.getPvrController();

        PlaybackTime time = pvrController.getTimeShiftPlaybackTime();
        if (time != null) {
            int seekTime = time.getCurrentTimeSec() + mSeekValue;
            mSeekValue = 0;

            if (time.getBeginTimeSec() > seekTime) {
                seekTime = time.getBeginTimeSec();
            }
            if (time.getMaxTimeSec() < seekTime) {
                pvrController.setPlaybackPositionToLive();
            } else {
                pvrController.setPlaybackPosition(seekTime, -1);
            }
        }
    }

    /**
     * Drops any pending offset and shows an empty 0 to 100 bar with zero times until the next time
     * update sets real values.
     */
    private void resetPvrUi() {
        mSeekValue = 0;
        mSeekBar.setMax(100);
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        mCurrentTimeView.setText(RecordingStatus.recordingTimeToString(0));
        mTotalTimeView.setText(RecordingStatus.recordingTimeToString(0));
    }

    @Override
    public void onPlaybackSpeedChanged(int trickMode, int playMode, int speed, int engineId) {
        // Wraps the callback values in a PlaybackStatus and redraws the badge and play/pause icon.
        handlePvrUpdateStatus(new PlaybackStatus(trickMode, playMode, speed, engineId));
    }

    @Override
    public void onRecordStarted(int mode, int engineId, int serviceType, int serviceIndex, String channelUniqueId) {
        // Only mode 1 counts as a recording: it turns on the blinking icon and the channel check
        // for record colours. Other modes get playback colours, and the icon is left as it was.
        boolean isRecording = (1 == mode);
        setSeekBarImage(isRecording);
        if (isRecording) {
            enableRecord(true);
        }
        resetPvrUi();
    }

    @Override
    public void onRecordStopped(int mode, int engineId, int serviceType, int serviceIndex, String channelUniqueId) {
        // Mode 1 hides the record icon, but setSeekBarImage(true) still checks the controller's
        // current recording status, so record colours stay only if it still reports one for the
        // selected channel.
        boolean isRecording = (1 == mode);
        setSeekBarImage(isRecording);
        if (isRecording) {
            enableRecord(false);
        }
        resetPvrUi();
    }

    @Override
    public void onTimeShiftTimeUpdated(PlaybackTime playbackTime) {
        // Each time update redraws the seek bar and the time labels.
        handlePvrUpdateSeek(playbackTime);
    }

    /**
     * Rounds a buffered length up to the next bar size: 300, 600, then every 600 seconds up to
     * 7200, which is also the cap. Bounds are inclusive: 300 gives 300, 301 gives 600, 3601 gives
     * 4200, and anything above 6600 gives 7200.
     */
    private int getTempRecordingMaxTime(int max) {
        if (max < 301)
            max = 300;
        else if (max < 601)
            max = 600;
        else if (max < 1201)
            max = 1200;
        else if (max < 1801)
            max = 1800;
        else if (max < 2401)
            max = 2400;
        else if (max < 3001)
            max = 3000;
        else if (max < 3601)
            max = 3600;
        else if (max < 4201)
            max = 4200;
        else if (max < 4801)
            max = 4800;
        else if (max < 5401)
            max = 5400;
        else if (max < 6001)
            max = 6000;
        else if (max < 6601)
            max = 6600;
        else
            max = 7200;

        return max;
    }
}
