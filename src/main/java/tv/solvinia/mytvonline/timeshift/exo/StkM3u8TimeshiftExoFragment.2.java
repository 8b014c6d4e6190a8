package tv.solvinia.mytvonline.timeshift.exo;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragmentOnce;
import tv.solvinia.mytvonline.common.constant.VodPlayerConstants;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.common.view.MenuIconButton;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.EpgWeek;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;
import tv.solvinia.mytvonline.live.page.LiveStreamInfoIcon;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftActivity;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftStkVariant;

/**
 * Timeshift playback screen whose control bar shows a seek bar spanning one fixed day in
 * milliseconds, with an option row beneath it. Remote keys arrive through dispatchKeyEvent rather
 * than the normal view key path.
 */
public class StkM3u8TimeshiftExoFragment extends Fragment
        implements View.OnClickListener, IDispatchKeyEvent, View.OnFocusChangeListener, IAfrFragmentOnce, FrameRateGetter {
    private boolean DEBUG = false;
    ExoCloudTimeshiftTrackUtils mExoTrackUtils;
    private long mMaxNextDateMs;
    private int mControlBarTimeout; // time for show control bar ui.
    private Animation mShowControlAni;
    private Animation mHideControlAni;
    private RelativeLayout mUIContainer;
    private CommonTitleView mTitleView;
    private FrameLayout mRootContainer;
    private LinearLayout mOptionView;
    private FrameLayout mExoPlayerView;
    private FrameLayout mForwordBtn;
    private FrameLayout mPrevBtn;
    private FrameLayout mNextBtn;
    private FrameLayout mRewindBtn;
    private FrameLayout mPlayPauseBtn;
    private ImageView mPlayPauseImgView;
    private MenuIconButton mAspectRatio;
    private MenuIconButton mSubtitlesBtn;
    private MenuIconButton mAudioTrackBtn;
    private MenuIconButton mJumpIntervalBtn;
    private MenuIconButton mInfoBtn;
    private RelativeLayout mControllerView;
    private RelativeLayout mEpgTitleView;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private SeekBar mSeekBar;
    private LinearLayout mActionContainer;
    private View mActionTopView;
    private VodPlayerConstants.PlaybackState mPlaybackState = VodPlayerConstants.PlaybackState.IDLE;
    private CloudTimeshiftActivity mParentActivity;
    private int mType;
    private Animation mFadeInAni;
    private Animation mFadeOutAni;

    private VodPlayerConstants.ControlButton mControlBtnPosition = VodPlayerConstants.ControlButton.PLAY_PAUSE;
    private VodPlayerConstants.CloudTimeShiftOptions mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
    private Animation mScaleAni_1_0;
    private Animation mScaleAni_1_1;
    private int mJumpInterval;
    private String mStartUrl;
    private int mStartDuration;
    private int mStartPosition;
    private ServiceInfo mChannelInfo;
    private String mM3uUrl;
    private String mM3uUrlPrefix;
    private String mM3uFileName;
    private String mM3uFileNameHeader;
    private String mM3uFileNameTail;
    private String mM3uToken;
    private String mM3uFileExtension;
    private int mTimeOffsetHour;
    private String mLastPlayUrl;
    private long mPlayTimeMs;
    private int mEpgCheckCount4Seek;
    private int mTodayDurationMs;
    private int mTodayPositionMs;
    private String mDate;
    private int mReqPosition;
    private CommonFuture<Uri> mNextStreamFuture;
    private Map<String, EpgWeek> mEpgWeekMap;
    private ArrayList<EpgWeek> mEpgWeekList;
    private ArrayList<Epg> mEpgList;
    private Epg mEpgInfo;
    private int mReqEpgItemType;
    private CopyOnWriteArrayList<String> mPlaylist;
    private String mNoInfoStr;
    private CloudTimeshiftStkVariant mResolutionVariant;
    private String mLiveStreamResolution;
    private BrowseFrameLayout mBrowseFrame;
    private TextView mDebugTextView;
    private long mMaxPrevDateMs;
    private long mRequestTimeMs;
    private int mReqSession;
    private int mLastReqPlayState;
    private long mFirstDurationUtcMs;
    private long mFirstPositionUtcMs;
    private boolean mNeedAfrControl;

    private LiveStreamInfoIcon mIconAfr;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event == null) {
            return false;
        }

        int keyAction = event.getAction();
        int keyCode = event.getKeyCode();
        int keyFlag = event.getFlags();

        Clog.d("StkM3u8TimeshiftExoFragment", "dispatchKeyEvent keyAction = " + keyAction);
        Clog.d("StkM3u8TimeshiftExoFragment", "dispatchKeyEvent keyCode = " + keyCode);
        Clog.d("StkM3u8TimeshiftExoFragment", "dispatchKeyEvent keyFlag = " + keyFlag);

        // BACK is acted on when pressed, so its release is always consumed here. This check runs
        // before the view check so the release never reaches default back handling, even while the
        // view is gone.
        if (keyAction == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        // Without a view the widgets used below may not exist, so every key is swallowed rather
        // than acted on.
        if (getView() == null) {
            Clog.r("StkM3u8TimeshiftExoFragment", "dispatchKeyEvent root view is null - do not key action");
            return true;
        }

        // While blocked, only BACK or ESCAPE presses do anything: they close the control bar or
        // open the exit dialog. Every other key, including releases, is consumed with no effect.
        if (isKeyBlock()) {
            if (keyAction == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                if (mUIContainer.getVisibility() == View.VISIBLE) {
                    hideControlBar();
                } else {
                    showExitDialog();
                }
            } else {
                Clog.d("StkM3u8TimeshiftExoFragment", "dispatchKeyEvent loading visible");
            }
            return true;
        }

        // The first switch only brings up the control bar for navigation and transport keys. The
        // second switch then handles the same key, so for these keys the bar is always shown
        // before the action runs.
        if (keyAction == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    showControlBar();
                }
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    // A centre press on forward or rewind runs the click here but returns false,
                    // so the event is not reported as consumed.
                    if (mForwordBtn.hasFocus()) {
                        onClick(mForwordBtn);
                        return false;
                    } else if (mRewindBtn.hasFocus()) {
                        onClick(mRewindBtn);
                        return false;
                    }
                    // With the bar hidden, a centre press both reveals the bar and toggles play or
                    // pause. With the bar visible the key is left to the focused view.
                    if (mUIContainer.getVisibility() == View.GONE) {
                        showControlBar();
                        togglePlayPause();
                        return true;
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    onClick(mPlayPauseBtn);
                    return true;
                }
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    rewind();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    forward();
                    return true;

                // PLAY only resumes from PAUSED. In any other state it is ignored but still
                // consumed.
                case KeyEvent.KEYCODE_MEDIA_PLAY: {
                    if (mPlaybackState == VodPlayerConstants.PlaybackState.PAUSED) {
                        play();
                    }
                }
                return true;
                // RECORD is swallowed so it has no effect on this screen.
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                    return true;
                case KeyEvent.KEYCODE_INFO: {
                    showInfoDialog();
                }
                return true;
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    if (mUIContainer.getVisibility() == View.VISIBLE) {
                        hideControlBar();
                    } else {
                        showExitDialog();
                    }
                    return true;
                // LEFT and RIGHT seek only while the seek bar holds focus. Otherwise false lets
                // normal focus movement between buttons happen.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mSeekBar.hasFocus()) {
                        rewind();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mSeekBar.hasFocus()) {
                        forward();
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        } else if (keyAction == KeyEvent.ACTION_UP) {
            // Releases of media keys are consumed to match their presses. Any other release is
            // passed on.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                case -4:
                    return true;
                default:
                    return false;
            }
        }

        // Reached for actions other than down and up, which are never consumed.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        int id = view.getId();
        // Records the last focused control button and option. Focus loss is ignored, so the
        // position keeps the last control that had focus.
        if (hasFocus) {
            switch (id) {
                case R.id.play_pause_container: {
                    mControlBtnPosition = VodPlayerConstants.ControlButton.PLAY_PAUSE;
                }
                break;
                case R.id.next_container: {
                    mControlBtnPosition = VodPlayerConstants.ControlButton.NEXT;
                }
                break;
                case R.id.forward_container: {
                    mControlBtnPosition = VodPlayerConstants.ControlButton.FORWARD;
                }
                break;
                case R.id.rewind_container: {
                    mControlBtnPosition = VodPlayerConstants.ControlButton.REWIND;
                }
                break;
                case R.id.previous_container: {
                    mControlBtnPosition = VodPlayerConstants.ControlButton.PREVIOUS;
                }
                break;
                // The aspect ratio button is looked up by audiomode_container in initOptionButton,
                // so this id maps to ASPECT_RATIO. The info button is not tracked.
                case R.id.audiomode_container: {
                    mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO;
                }
                break;
                case R.id.audiotrack_container: {
                    mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
                }
                break;
                case R.id.jump_interval_container: {
                    mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL;
                }
                break;
                case R.id.subtitles_container: {
                    mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE;
                }
                break;
            }
        }
    }

    private final Animation.AnimationListener mFadeInAniListener;

    private Animation.AnimationListener mFadeOutAniListener;

    private void initData() {
        mParentActivity = (CloudTimeshiftActivity) getActivity();
        // The preference is in seconds and timers need milliseconds; a 5 s setting gives 5000.
        mControlBarTimeout = PrefManager.getOsdTimeoutSec() * 1000;

        mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
        mControlBtnPosition = VodPlayerConstants.ControlButton.PLAY_PAUSE;
        AnimationUtils animationUtil = new AnimationUtils();
        mFadeInAni = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mFadeInAni.setAnimationListener(mFadeInAniListener);

        mFadeOutAni = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        mFadeOutAni.setAnimationListener(mFadeOutAniListener);

        animationUtil = new AnimationUtils();
        mShowControlAni = AnimationUtils.loadAnimation(getActivity(), R.anim.show_player_control_bar);
        animationUtil = new AnimationUtils();
        mHideControlAni = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_player_control_bar);
        // Every per-stream field is reset here so a fresh setup starts from empty state even if
        // the fragment object is reused.
        mChannelInfo = null;
        mStartDuration = 0;
        mStartPosition = 0;
        mStartUrl = null;
        mType = 0;
        mResolutionVariant = null;
        mLiveStreamResolution = null;
        mM3uUrl = null;
        mM3uUrlPrefix = null;
        mM3uFileName = null;
        mM3uToken = null;
        mM3uFileExtension = null;
        mM3uFileNameHeader = null;
        mM3uFileNameTail = null;
        mTimeOffsetHour = 0;
        mLastPlayUrl = null;
        mRequestTimeMs = 0;
        mReqSession = -1;
        mMaxPrevDateMs = 0;
        mMaxNextDateMs = 0;
        mFirstDurationUtcMs = 0;
        mFirstPositionUtcMs = 0;
        mTodayDurationMs = 0;
        mTodayPositionMs = 0;
        mPlayTimeMs = 0;
        mEpgCheckCount4Seek = 0;
        mDate = null;
        mNextStreamFuture = null;
        mEpgWeekMap = null;
        mEpgWeekList = null;
        mEpgList = null;
        mEpgInfo = null;
        mLastReqPlayState = 0;

        if (getArguments() != null) {
            Bundle arguments = getArguments();
            mChannelInfo = arguments.getParcelable("service_info");
            mEpgInfo = (Epg) arguments.getSerializable("current_epg");
            // Bundle values are in seconds and are stored in milliseconds, e.g. 90 becomes 90000.
            mStartDuration = arguments.getInt("start") * 1000;
            mStartPosition = arguments.getInt("duration") * 1000;
            mStartUrl = arguments.getString("url");
            mType = arguments.getInt("type", 0);
            mResolutionVariant = arguments.getParcelable("variant");
            mLiveStreamResolution = arguments.getString("live_stream_resolution");

            Clog.r("StkM3u8TimeshiftExoFragment", "initData service name = " + mChannelInfo.getName());
            Clog.r("StkM3u8TimeshiftExoFragment", "initData start duration:" + mStartDuration);
            Clog.r("StkM3u8TimeshiftExoFragment", "initData start postion:" + mStartPosition);
            Clog.r("StkM3u8TimeshiftExoFragment", "initData start url:" + mStartUrl);

            // Parsing runs after the reset block above, so the URL parts it fills are not cleared
            // again by that reset.
            parseServerUrl(mStartUrl);
        }

        // The jump step is kept at no less than one minute. A missing preference (0) or 30000 both
        // become 60000.
        mJumpInterval = PrefManager.getInstance().getInt("pref_server_timeshift_interval", 0);
        if (mJumpInterval < 60 * 1000) {
            mJumpInterval = 60 * 1000;
        }

        mReqEpgItemType = 1;
        mNoInfoStr = getString(R.string.no_information);
        mNeedAfrControl = true;
        mReqPosition = -1;

        mExoTrackUtils = new ExoCloudTimeshiftTrackUtils();
        // Copy-on-write lets the playlist be read while another thread replaces entries, without a
        // concurrent modification error.
        mPlaylist = new CopyOnWriteArrayList<String>();
    }


    private void loadAnimation() {
        mScaleAni_1_0 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_1_0);
        // Fill-after keeps the scaled size once the animation ends instead of snapping back.
        mScaleAni_1_0.setFillAfter(true);

        mScaleAni_1_1 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_1_1);
        mScaleAni_1_1.setFillAfter(true);
    }

    private void initView(View view) {
        mRootContainer = view.findViewById(R.id.root_container);
        mExoPlayerView = view.findViewById(R.id.exo_video_view);
        mExoPlayerView.setVisibility(View.VISIBLE);

        mBrowseFrame = (BrowseFrameLayout) view.findViewById(R.id.browse_frame);
        mUIContainer = view.findViewById(R.id.ui_container);
        mActionContainer = view.findViewById(R.id.action_container);
        mActionTopView = view.findViewById(R.id.action_top_view);
        mTitleView = view.findViewById(R.id.top_title_container);
        mTitleView.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated against the container for its layout params but not attached. It is added
        // explicitly later, after the EPG title, so the title sits above it.
        mControllerView = (RelativeLayout) inflater.inflate(R.layout.vod_player_control, mActionContainer, false);
        mSeekBar = mControllerView.findViewById(R.id.seek_bar);
        // 24 hours in milliseconds
        mSeekBar.setMax(86400000);
        mCurrentTimeView = mControllerView.findViewById(R.id.current_time);
        mTotalTimeView = mControllerView.findViewById(R.id.total_time);
        // The total label matches the seek bar maximum, so it always reads one full day whatever
        // is playing.
        mTotalTimeView.setText(formatTimeSignatureMilliSec(86400000));
        mPrevBtn = mControllerView.findViewById(R.id.previous_container);
        // INVISIBLE rather than GONE keeps the button's space, so the remaining transport buttons
        // do not shift.
        mPrevBtn.setVisibility(View.INVISIBLE);
        mRewindBtn = mControllerView.findViewById(R.id.rewind_container);
        mPlayPauseBtn = mControllerView.findViewById(R.id.play_pause_container);
        mPlayPauseImgView = mControllerView.findViewById(R.id.play_pause_icon);
        mForwordBtn = mControllerView.findViewById(R.id.forward_container);
        mNextBtn = mControllerView.findViewById(R.id.next_container);
        mNextBtn.setVisibility(View.INVISIBLE);

        // The spacer above the controls gets a fixed height from resources, overriding the layout
        // value.
        LinearLayout.LayoutParams empyViewParam = (LinearLayout.LayoutParams) mActionTopView.getLayoutParams();
        empyViewParam.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_epg_empty_view_height);
        mActionTopView.setLayoutParams(empyViewParam);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_margin_left);
        params.width = getResources().getDimensionPixelSize(R.dimen.vod_player_control_width);
        mEpgTitleView = (RelativeLayout) inflater.inflate(R.layout.server_timeshift_epg_title, mActionContainer, false);
        mIconAfr = mEpgTitleView.findViewById(R.id.icon_afr);

        // The title is added first, then the controller, then the option row from
        // initOptionButton. This call order sets their vertical order in the container.
        mEpgTitleView.setLayoutParams(params);
        mActionContainer.addView(mEpgTitleView);

        // A new params object is needed: the previous one now belongs to the EPG title, and
        // changing it would resize the title too.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_control_epg_margin_top);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_margin_left);
        params.width = getResources().getDimensionPixelSize(R.dimen.vod_player_control_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_height);

        mControllerView.setLayoutParams(params);
        mActionContainer.addView(mControllerView);

        initOptionButton();
        mTitleView.hideTitle();
        mDebugTextView = view.findViewById(R.id.debugText);
        if (DEBUG) {
            mDebugTextView.setVisibility(View.VISIBLE);
        }
        // The control bar is set up while the container is still in its inflated state, then
        // hidden. Key handling treats GONE as the bar being closed.
        initControlBar();
        mUIContainer.setVisibility(View.GONE);
    }

    private void initOptionButton() {
        mOptionView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.recordings_player_option, mActionContainer, false);

        mAudioTrackBtn = mOptionView.findViewById(R.id.audiotrack_container);
        mAudioTrackBtn.setIcon(R.drawable.ic_audiotrack);
        mAudioTrackBtn.setText(getString(R.string.audio_track));
        // Only audio track, subtitles and jump interval send clicks to this fragment. Aspect ratio
        // and info get icon and text only.
        mAudioTrackBtn.setOnClickListener(this);

        mAspectRatio = mOptionView.findViewById(R.id.audiomode_container);
        mAspectRatio.setIcon(R.drawable.ic_aspectratio);
        mAspectRatio.setText(getString(R.string.aspect_ratio));

        mSubtitlesBtn = mOptionView.findViewById(R.id.subtitles_container);
        mSubtitlesBtn.setIcon(R.drawable.ic_subtitles);
        mSubtitlesBtn.setText(getString(R.string.subtitle));
        mSubtitlesBtn.setOnClickListener(this);

        mJumpIntervalBtn = mOptionView.findViewById(R.id.jump_interval_container);
        mJumpIntervalBtn.setIcon(R.drawable.ic_jump_interval);
        mJumpIntervalBtn.setText(getString(R.string.vod_jump_interval));
        mJumpIntervalBtn.setOnClickListener(this);
        // Moving right from jump interval lands on the info button.
        mJumpIntervalBtn.setNextFocusRightId(R.id.info_container);

        mInfoBtn = mOptionView.findViewById(R.id.info_container);
        mInfoBtn.setVisibility(View.VISIBLE);
        mInfoBtn.setIcon(R.drawable.ic_info);
        mInfoBtn.setText(getString(R.string.info));

        // The option row width follows the container while its height is fixed from resources.
        int height = getResources().getDimensionPixelOffset(R.dimen.vod_player_option_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        mOptionView.setLayoutParams(params);

        mActionContainer.addView(mOptionView);
    }

}
