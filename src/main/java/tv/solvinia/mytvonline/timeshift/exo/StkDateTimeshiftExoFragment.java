package tv.solvinia.mytvonline.timeshift.exo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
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
import androidx.leanback.widget.BrowseFrameLayout;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragmentOnce;
import tv.solvinia.mytvonline.common.constant.VodPlayerConstants;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.dialog.TrackRestrictedDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.common.view.MenuIconButton;
import tv.solvinia.mytvonline.epg.CatchupWeekData;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.EpgWeek;
import tv.solvinia.mytvonline.exolib.extractor.SolviniaTsExtractor;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaSeamlessHttpDataSource;
import tv.solvinia.mytvonline.exolib.upstream.SequentialDataSourceListener;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;
import tv.solvinia.mytvonline.exolib.util.NotifyConnector;
import tv.solvinia.mytvonline.exoplayer.PlaybackControllerException;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackControllerFactory;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleTrackNameProvider;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.page.LiveStreamInfoIcon;
import tv.solvinia.mytvonline.live.player.ExoOptionsItem;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftActivity;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.dialog.VodPlayerInfoDialog;

/**
 * The fragment is its own click and focus listener for the control and option buttons, receives
 * keys from the activity through IDispatchKeyEvent, and serves the activity's auto-frame-rate code
 * through IAfrFragmentOnce and FrameRateGetter, which supply the icon views and the current frame
 * rate.
 */
public class StkDateTimeshiftExoFragment extends Fragment implements View.OnClickListener, IDispatchKeyEvent, View.OnFocusChangeListener, IAfrFragmentOnce, FrameRateGetter {
    private LinearLayout mActionContainer;
    private View mActionTopView;
    private MenuIconButton mAspectRatio;
    private MenuIconButton mAudioTrackBtn;
    private BrowseFrameLayout mBrowseFrame;
    /**
     * Auto-hide delay for the control bar in milliseconds: the OSD timeout preference in seconds
     * times 1000. A value of 0 or less means showControlBar never schedules the hide message.
     */
    private int mControlBarTimeout;
    private RelativeLayout mControllerView;
    private TextView mCurrentTimeView;
    private TextView mDebugTextView;
    private DialogFragment mDialog;
    private Epg mEpgInfo;
    private RelativeLayout mEpgTitleView;
    private EpgWeek mEpgWeek;
    private Animation mFadeInAni;
    private Animation mFadeOutAni;
    private FrameLayout mForwordBtn;
    private Animation mHideControlAni;
    private LiveStreamInfoIcon mIconAfr;
    private MenuIconButton mInfoBtn;
    /**
     * Step used by rewind and forward, in milliseconds. Zero or less means "auto", in which case
     * getJumpInterval falls back to getAutoTime.
     */
    private int mJumpInterval;
    private MenuIconButton mJumpIntervalBtn;
    private FrameLayout mNextBtn;
    private DialogFragment mOptionDialog;
    private LinearLayout mOptionView;
    private CloudTimeshiftActivity mParentActivity;
    private FrameLayout mPlayPauseBtn;
    private ImageView mPlayPauseImgView;
    private FrameLayout mPrevBtn;
    /**
     * Tells handleInfoEpgPage what to do when a day's EPG page arrives: 3 means playback has not
     * started yet and waits for the page to choose a start point, 2 means playback already started
     * and the earlier days should now be loaded, and 1 means just refresh the title.
     */
    private int mReqEpgItemType;
    /**
     * Single session id shared by EPG week requests, EPG page requests and timeshift URL requests.
     * Each new request overwrites it, so a late answer to an older request of any kind is dropped
     * by the session checks in the listeners and in handleStkTimeShift.
     */
    private int mReqSession;
    private FrameLayout mRewindBtn;
    private FrameLayout mRootContainer;
    private Animation mScaleAni_1_0;
    private Animation mScaleAni_1_1;
    private SeekBar mSeekBar;
    private ServiceInfo mServiceInfo;
    private Animation mShowControlAni;
    private MenuIconButton mSubtitlesBtn;
    private CommonTitleView mTitleView;
    private TextView mTotalTimeView;
    private RelativeLayout mUIContainer;
    private String mUrlExtension;
    private String mUrlPrefix;
    private String mUrlQueryText;
    /**
     * Duration reported by the player, clamped to 0 when the callback passes a negative value.
     */
    private long mVodDuration;
    ExoCloudTimeshiftTrackUtils mExoTrackUtils;
    private String mExoUserAgent = "Exo";
    /**
     * Null until initPlayer runs and again after releasePlayer; playVideo recreates it when
     * needed, but other methods such as pause, seek and showInfoDialog call it without a null
     * check.
     */
    PlaybackController mPlaybackController = null;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean DEBUG = false;
    /**
     * The fragment's own record of play state, kept by play, pause, stopVideo and handleReady;
     * togglePlayPause and the MEDIA_PLAY key decide by this value, not by the player's state.
     */
    private VodPlayerConstants.PlaybackState mPlaybackState = VodPlayerConstants.PlaybackState.IDLE;
    private VodPlayerConstants.CloudTimeShiftOptions mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
    private VodPlayerConstants.ControlButton mControlBtnPosition = VodPlayerConstants.ControlButton.PLAY_PAUSE;
    private VodPlayerConstants.CloudTimeShiftOptions mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.NONE;
    /**
     * Absolute epoch time, in milliseconds, of the end of the playable window for mDate: the
     * current time when mDate is today, otherwise the following midnight.
     */
    private long mTodayDurationTimeMs;
    private long mTodayPostionTimeMs;
    /**
     * Length of the playable part of mDate in milliseconds since its local midnight, at most
     * 86,400,000; it is drawn as the seek bar's secondary progress and bounds forward jumps.
     */
    private int mTodayDuration;
    /**
     * Playback point in milliseconds since local midnight of mDate. The offset inside the current
     * hour file is mTodayPosition minus mHour times 3,600,000; for example 10:05:00 is 36,300,000,
     * which is 300,000 into the hour-10 file.
     */
    private int mTodayPosition;
    /**
     * Whole hours between the date-hour in the server's file names and the local clock, added to
     * the local hour whenever a file name is built.
     */
    private int mTimeOffsetHour;
    /**
     * Local date and hour of the file being shown, as "yyyyMMdd-HH" together with its two parts;
     * mHour is kept zero-padded and is parsed back to an int for all position arithmetic.
     */
    private String mDateHour;
    private String mDate;
    private String mHour;
    /**
     * Date-hour the player was last confirmed to be playing; handleChangeSeek compares it with
     * mDateHour to decide between a seek within the open file and a new URL request.
     */
    private String mPrevDateHour;
    private String mPrevDate;
    private String mPrevHour;
    private int mUrlErrorCount = 0;
    /**
     * File name, without the query text, of the hour currently selected; buildLastVodUrl turns it
     * into mLastVodUrl, the URL that playVideo opens.
     */
    private String mLastFileName;
    private String mLastVodUrl;
    /**
     * Chain state for the seamless data source: the date, hour and URL of the most recent hour
     * handed over by updateNextVod, cleared by initNextVod whenever playVideo starts a new file.
     */
    private String mNextDateHour;
    private String mNextDate;
    private String mNextHour;
    private String mNextFilename;
    private String mNextVodUrl;
    private ProgressiveMediaSource mMediaSource;
    /**
     * Number of whole hours the player position has passed since playVideo started;
     * handleUpdateSeek advances mHour each time the player moves past a further hour.
     */
    private int mPlayHourCount;
    /**
     * Date and hour at which the current playVideo started; updateNextVod counts on from here when
     * no next hour has been handed out yet.
     */
    private String mStartDateHour;
    private String mStartDate;
    private String mStartHour;
    private String mFirstDate;
    private String mFirstHour;
    private long mFirstDateMs;
    /**
     * Oldest and newest dates, as epoch milliseconds, allowed around mFirstDateMs: 1,209,600,000
     * ms, that is 14 days of 86,400,000 ms, either way. rewind stops at the older bound.
     */
    private long mMaxPrevDateMs;
    private long mMaxNextDateMs;
    private ArrayList<Epg> mEpgList;
    /**
     * Which action is waiting for a timeshift URL answer: 0 none, 1 set by playVideo, 2 next hour
     * for the seamless source (handleNextVod), 3 a jump to another hour (handleChangeSeek).
     * handleStkTimeShift acts on it and resets it to 0.
     */
    private int mLastReqPlayState;
    private int mFirstDuration;
    private int mFirstPostion;
    /**
     * URL from the "url" argument. It must be present: onActivityCreated leaves at once through
     * gotoLive when it is empty, and initTimeShiftInfo parses its last path segment as
     * date-hour.extension.
     */
    private String mFirstUrl;
    /**
     * All three formats use Locale.US and parse in the default time zone; day steps elsewhere add
     * or subtract 86,400,000 ms to a parsed midnight and format the result back.
     */
    private SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyyMMdd-HH", Locale.US);
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private SimpleDateFormat mEpgDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Held by EpgLoadThread while it writes a day's EPG list into mEpgItemMap4EpgDate.
     */
    private Object EPG_PARSE_LOCK = new Object();
    private EpgLoadThread mEpgLoadThread;
    /**
     * Counts hours handed out by updateNextVod since the last initNextVod; it appears only in the
     * log line.
     */
    private int mNextVodCount;
    private String mNoInfoStr;
    /**
     * True until the auto-frame-rate request has been made once; mAfrRunnable clears it after
     * calling startAfr on the activity, and gotoLive clears it so a pending runnable does nothing.
     */
    private boolean mNeedAfrControl;
    /**
     * Seek target to apply when the player next reports ready, or -1 for none; handleReady
     * consumes it and playVideo and stopVideo reset it.
     */
    private int mReqPosition = -1;
    /**
     * Catch-up week entries keyed by their date with dashes removed, so that mDate strings built
     * by mDateFormat can be used to look them up.
     */
    private Map<String, EpgWeek> mEpgWeekMap;
    private ArrayList<EpgWeek> mEpgWeekList;
    /**
     * Loaded EPG lists keyed by EpgWeek.getDate() as received, dashes included if present; values
     * are clones, so later changes to mEpgList do not alter them.
     */
    private Map<String, ArrayList<Epg>> mEpgItemMap4EpgDate;
    private StkExoPlayerListener mExoPlayerListener;
    private StkExoTransferListener mExoTransferListener;
    /**
     * Future returned to the seamless data source by getNextStream; handleStkTimeShift completes
     * it with the next hour's URI, and onDestroyView drops it.
     */
    private CommonFuture<Uri> mNextStreamFuture;
    private FrameLayout mExoPlayerView;
    /**
     * Backing list of the open list dialog; the click callbacks use the clicked index to read an
     * entry from it.
     */
    private ArrayList<ListDialogItem> mOptionItemList;
    /**
     * Turning the screen off leaves timeshift through gotoLive; screen-on is received but does
     * nothing. Registered in powerControllerInit and unregistered in onDestroyView.
     */
    private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Clog.r("StkDateTimeshiftExoFragment", "onReceive action = " + intent.getAction());
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                StkDateTimeshiftExoFragment.this.gotoLive();
            } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            }
        }
    };
    /**
     * After the control bar fades in, focus goes to the seek bar so left and right keys
     * immediately rewind and forward.
     */
    private final Animation.AnimationListener mFadeInAniListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            StkDateTimeshiftExoFragment.this.mSeekBar.requestFocus();
        }
    };
    /**
     * Only when the fade-out ends is the container set GONE and focus handed back to the root, so
     * dispatchKeyEvent's GONE checks stay false during the animation.
     */
    private Animation.AnimationListener mFadeOutAniListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            StkDateTimeshiftExoFragment.this.mUIContainer.setVisibility(View.GONE);
            StkDateTimeshiftExoFragment.this.mRootContainer.requestFocus();
        }
    };
    /**
     * Set by the first gotoLive call so that later calls, for example from onStop after a dialog
     * button, return at once.
     */
    private boolean mIsGotoLive = false;
    private final long UPDATE_TIME_MS = 3540000;
    /**
     * Clears mDialog when a dialog goes away by any path, so hideDialog does not dismiss a dialog
     * that is already gone.
     */
    private DialogInterface.OnDismissListener mDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            StkDateTimeshiftExoFragment.this.mDialog = null;
        }
    };
    /**
     * Holds the fragment weakly; every delayed message and callback below is posted here, and
     * onStop removes all of them.
     */
    private Handler mHandler = new UiHandler(this);
    /**
     * Only the timeshift URL info and error messages pass; their bundle is re-posted to mHandler
     * so handleStkTimeShift and handleStkTimeShiftError run on the handler's thread.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int msgId, Bundle bundle) {
            if (msgId != TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_GetTimeshiftUrl && msgId != TTVNotifyMessage.NOTIFYMSG_OTT_INFO_GetTimeshiftUrl) {
                return;
            }
            StkDateTimeshiftExoFragment.this.mHandler.sendMessage(StkDateTimeshiftExoFragment.this.mHandler.obtainMessage(msgId, bundle));
        }
    };
    /**
     * Week and page results are forwarded only when their session matches mReqSession; the error
     * callbacks are forwarded without a session check and their handlers only log.
     */
    private EpgManager.OnEpgUpdateListener mEpgUpdateListener = new EpgManager.OnEpgUpdateListener() {
        @Override
        public void onCatchupEpgWeekUpdated(int dbId, int session, CatchupWeekData weekData) {
            Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated session = " + session);
            Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated req session = " + StkDateTimeshiftExoFragment.this.mReqSession);
            if (StkDateTimeshiftExoFragment.this.mReqSession != session) {
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated mismatch session");
                return;
            }
            StkDateTimeshiftExoFragment.this.mHandler.sendMessage(StkDateTimeshiftExoFragment.this.mHandler.obtainMessage(20, weekData));
        }

        @Override
        public void onCatchupEpgWeekError(int dbId, int session) {
            StkDateTimeshiftExoFragment.this.mHandler.sendEmptyMessage(21);
        }

        @Override
        public void onCatchupEpgPageUpdated(int dbId, int session, ArrayList<Epg> list) {
            Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgPageUpdated session = " + session);
            Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgPageUpdated req session = " + StkDateTimeshiftExoFragment.this.mReqSession);
            if (StkDateTimeshiftExoFragment.this.mReqSession != session) {
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgPageUpdated mismatch session");
                return;
            }
            StkDateTimeshiftExoFragment.this.mHandler.sendMessage(StkDateTimeshiftExoFragment.this.mHandler.obtainMessage(22, list));
        }

        @Override
        public void onCatchupEpgPageError(int dbId, int session) {
            StkDateTimeshiftExoFragment.this.mHandler.sendEmptyMessage(23);
        }
    };
    private SequentialDataSourceListener mSequentialListener = new SequentialDataSourceListener() {
        @Override
        public boolean onEndOfStream(Uri lastUri) {
            Clog.d("StkDateTimeshiftExoFragment", "onEndOfStream last uri : " + StkDateTimeshiftExoFragment.this.mLastVodUrl);
            if (StkDateTimeshiftExoFragment.this.isCurrentDateHour()) {
                Clog.r("StkDateTimeshiftExoFragment", "onEndOfStream live play");
                return false;
            }
            Clog.r("StkDateTimeshiftExoFragment", "onEndOfStream vod play");
            return true;
        }

        @Override
        public CommonFuture<Uri> getNextStream() {
            StkDateTimeshiftExoFragment.this.handleNextVod();
            StkDateTimeshiftExoFragment.this.mNextStreamFuture = new CommonFuture<>();
            return StkDateTimeshiftExoFragment.this.mNextStreamFuture;
        }
    };
    /**
     * Run 5 seconds after each ready state; the mNeedAfrControl check limits the activity's
     * startAfr call to a single time per fragment.
     */
    private Runnable mAfrRunnable = new Runnable() {
        @Override
        public void run() {
            if (StkDateTimeshiftExoFragment.this.mNeedAfrControl) {
                ((CloudTimeshiftActivity) StkDateTimeshiftExoFragment.this.getActivity()).startAfr();
                StkDateTimeshiftExoFragment.this.mNeedAfrControl = false;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Clog.r("StkDateTimeshiftExoFragment", "onCreate");
        super.onCreate(savedInstanceState);
        initData();
        loadAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mExoTrackUtils.init(getActivity(), ConnectionsManager.getInstance().getDbId(), mServiceInfo);
        View view = inflater.inflate(R.layout.fragment_server_timeshift, container, false);
        initView(view);
        powerControllerInit();
        showLoading();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (TextUtils.isEmpty(this.mFirstUrl)) {
            gotoLive();
            return;
        }
        this.mReqEpgItemType = 3;
        Clog.r("StkDateTimeshiftExoFragment", "onActivityCreated epginfo:" + this.mEpgInfo);
        Epg epg = this.mEpgInfo;
        if (epg != null) {
            if (!initTimeShiftInfo(epg)) {
                Clog.r("StkDateTimeshiftExoFragment", "onActivityCreated init timeshift fail");
                gotoLive();
                return;
            }
            initUI();
            this.mSeekBar.setSecondaryProgress(this.mTodayDuration);
            this.mSeekBar.setProgress(this.mTodayPosition);
            this.mCurrentTimeView.setText(formatTimeSignatureMilliSec(this.mTodayPosition));
            // Converts the day offset into an offset inside the hour file; for example position
            // 20:29:00 (73,740,000) with mHour "20" gives 1,740,000.
            int position = this.mTodayPosition - (Integer.parseInt(this.mHour) * 3600000);
            initPlayer();
            playVideo(position);
            this.mReqEpgItemType = 2;
        }
        Clog.r("StkDateTimeshiftExoFragment", "onActivityCreated mReqEpgItemType:" + this.mReqEpgItemType);
        // Requests the catch-up EPG in both cases; the answers arrive through mEpgUpdateListener,
        // which onStart registers.
        loadEpgDate();
    }

    @Override
    public void onStart() {
        super.onStart();
        EpgManager.getInstance().addOnEpgUpdateListener(this.mEpgUpdateListener);
        MOLTvManager.getInstance().addNotifyListener(this.mNotifyListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        Clog.r("StkDateTimeshiftExoFragment", "onStop");
        super.onStop();
        this.mHandler.removeCallbacksAndMessages(null);
        EpgManager.getInstance().removeOnEpgUpdateListener(this.mEpgUpdateListener);
        MOLTvManager.getInstance().removeNotifyListener(this.mNotifyListener);
        gotoLive();
    }

    @Override
    public void onDestroyView() {
        this.mExoTrackUtils.release();
        this.mHandler.removeCallbacks(this.mAfrRunnable);
        this.mHandler.removeMessages(12);
        this.mHandler.removeMessages(7);
        this.mNextStreamFuture = null;
        try {
            if (this.mDialog != null && this.mDialog.isVisible()) {
                this.mDialog.dismiss();
                this.mDialog = null;
            }
            if (this.mOptionDialog != null && this.mOptionDialog.isVisible()) {
                this.mOptionDialog.dismiss();
                this.mOptionDialog = null;
            }
        } catch (Exception e) {
            Log.e("StkDateTimeshiftExoFragment", "onDestroyView dialog close error = " + e.getMessage());
        }
        // mPowerReceiver is a final field set at construction, so this check passes every time; it
        // relies on powerControllerInit having registered the receiver in onCreateView.
        if (this.mPowerReceiver != null) {
            getActivity().unregisterReceiver(this.mPowerReceiver);
        }
        stopControlTimer();
        stopSeekBar();
        super.onDestroyView();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audiomode_container:
                showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO);
                break;
            case R.id.audiotrack_container:
                showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK);
                break;
            case R.id.forward_container:
                forward();
                break;
            case R.id.info_container:
                showInfoDialog();
                break;
            case R.id.jump_interval_container:
                showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL);
                break;
            case R.id.play_pause_container:
                togglePlayPause();
                break;
            case R.id.rewind_container:
                rewind();
                break;
            case R.id.subtitles_container:
                showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (keyEvent == null) {
            return false;
        }
        int keyAction = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();
        int flags = keyEvent.getFlags();
        Clog.d("StkDateTimeshiftExoFragment", "dispatchKeyEvent keyAction = " + keyAction);
        Clog.d("StkDateTimeshiftExoFragment", "dispatchKeyEvent keyCode = " + keyCode);
        Clog.d("StkDateTimeshiftExoFragment", "dispatchKeyEvent keyFlag = " + flags);
        // Back key releases are always consumed, because the press has already been handled below.
        if (keyAction == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (getView() == null) {
            Clog.r("StkDateTimeshiftExoFragment", "dispatchKeyEvent root view is null - do not key action");
            return true;
        }
        // While the loading overlay blocks input, only back and escape presses act (hide the bar
        // or ask to exit); every other key is consumed and ignored.
        if (isKeyBlock()) {
            if (keyAction == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                if (this.mUIContainer.getVisibility() == View.VISIBLE) {
                    hideControlBar();
                    return true;
                }
                showExitDialog();
                return true;
            }
            Clog.d("StkDateTimeshiftExoFragment", "dispatchKeyEvent loading visible");
            return true;
        }
        // The first switch only brings up the control bar, and restarts its auto-hide timer, for
        // navigation and media keys; the second switch then performs the key's own action.
        if (keyAction == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    showControlBar();
                    break;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    if (this.mUIContainer.getVisibility() == View.VISIBLE) {
                        hideControlBar();
                        return true;
                    }
                    showExitDialog();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Rewind and forward have no click listener, so centre or enter on them is
                    // routed here; returning false still lets the key go on to default handling.
                    if (this.mForwordBtn.hasFocus()) {
                        onClick(this.mForwordBtn);
                        return false;
                    }
                    if (this.mRewindBtn.hasFocus()) {
                        onClick(this.mRewindBtn);
                        return false;
                    }
                    // With the bar hidden, the centre key both shows the bar and toggles play or
                    // pause; with the bar shown it is left to the focused view.
                    if (this.mUIContainer.getVisibility() == View.GONE) {
                        showControlBar();
                        togglePlayPause();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    onClick(this.mPlayPauseBtn);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    rewind();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    forward();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (this.mPlaybackState == VodPlayerConstants.PlaybackState.PAUSED) {
                        play();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                    return true;
                case KeyEvent.KEYCODE_INFO:
                    showInfoDialog();
                    return true;
                // Left and right act as rewind and forward only while the seek bar has focus;
                // elsewhere they stay focus navigation.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (this.mSeekBar.hasFocus()) {
                        rewind();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (this.mSeekBar.hasFocus()) {
                        forward();
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        // Releases of media keys are consumed so that only their presses act.
        if (keyAction == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case -4:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        int id = view.getId();
        if (hasFocus) {
            switch (id) {
                case R.id.audiomode_container:
                    this.mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO;
                    break;
                case R.id.audiotrack_container:
                    this.mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
                    break;
                case R.id.forward_container:
                    this.mControlBtnPosition = VodPlayerConstants.ControlButton.FORWARD;
                    break;
                case R.id.jump_interval_container:
                    this.mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL;
                    break;
                case R.id.next_container:
                    this.mControlBtnPosition = VodPlayerConstants.ControlButton.NEXT;
                    break;
                case R.id.play_pause_container:
                    this.mControlBtnPosition = VodPlayerConstants.ControlButton.PLAY_PAUSE;
                    break;
                case R.id.previous_container:
                    this.mControlBtnPosition = VodPlayerConstants.ControlButton.PREVIOUS;
                    break;
                case R.id.rewind_container:
                    this.mControlBtnPosition = VodPlayerConstants.ControlButton.REWIND;
                    break;
                case R.id.subtitles_container:
                    this.mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE;
                    break;
            }
        }
    }

    /**
     * Resets all timeline and URL state, then reads the launch arguments: "service_info" must be
     * present whenever arguments exist, because its name is logged right after.
     */
    private void initData() {
        this.mParentActivity = (CloudTimeshiftActivity) getActivity();
        this.mControlBarTimeout = PrefManager.getOsdTimeoutSec() * 1000;
        this.mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
        this.mControlBtnPosition = VodPlayerConstants.ControlButton.PLAY_PAUSE;
        new AnimationUtils();
        Animation fadeInAni = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        this.mFadeInAni = fadeInAni;
        fadeInAni.setAnimationListener(this.mFadeInAniListener);
        Animation fadeOutAni = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        this.mFadeOutAni = fadeOutAni;
        fadeOutAni.setAnimationListener(this.mFadeOutAniListener);
        new AnimationUtils();
        this.mShowControlAni = AnimationUtils.loadAnimation(getActivity(), R.anim.show_player_control_bar);
        new AnimationUtils();
        this.mHideControlAni = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_player_control_bar);
        this.mServiceInfo = null;
        this.mFirstDuration = 0;
        this.mFirstPostion = 0;
        this.mFirstUrl = null;
        this.mReqSession = -1;
        this.mUrlPrefix = null;
        this.mUrlExtension = null;
        this.mTimeOffsetHour = 0;
        this.mDateHour = null;
        this.mDate = null;
        this.mHour = null;
        this.mPrevDateHour = null;
        this.mPrevDate = null;
        this.mPrevHour = null;
        this.mTodayDurationTimeMs = 0L;
        this.mTodayDuration = 0;
        this.mTodayPostionTimeMs = 0L;
        this.mTodayPosition = 0;
        this.mLastFileName = null;
        this.mLastVodUrl = null;
        this.mNextDateHour = null;
        this.mNextDate = null;
        this.mNextHour = null;
        this.mNextFilename = null;
        this.mNextVodUrl = null;
        this.mNextStreamFuture = null;
        this.mPlayHourCount = 0;
        this.mStartDateHour = null;
        this.mStartDate = null;
        this.mStartHour = null;
        this.mEpgWeekMap = null;
        this.mEpgWeekList = null;
        this.mEpgList = null;
        this.mEpgInfo = null;
        this.mLastReqPlayState = 0;
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            this.mServiceInfo = (ServiceInfo) arguments.getParcelable("service_info");
            this.mEpgInfo = (Epg) arguments.getSerializable("current_epg");
            // "start" and "duration" are given in seconds and stored in milliseconds.
            this.mFirstDuration = arguments.getInt("start") * 1000;
            this.mFirstPostion = arguments.getInt("duration") * 1000;
            this.mFirstUrl = arguments.getString("url");
            Clog.r("StkDateTimeshiftExoFragment", "initData service name = " + this.mServiceInfo.getName());
            Clog.r("StkDateTimeshiftExoFragment", "initData mFirstDuration = " + this.mFirstDuration);
            Clog.r("StkDateTimeshiftExoFragment", "initData mFirstPostion = " + this.mFirstPostion);
            Clog.r("StkDateTimeshiftExoFragment", "initData mFirstUrl = " + this.mFirstUrl);
        }
        // The stored step is read with 0 as default and raised to at least 60,000 ms, so a saved
        // "auto" (0) or anything under a minute starts as one minute; auto only applies after it
        // is chosen again in the dialog.
        int savedInterval = PrefManager.getInstance().getInt("pref_server_timeshift_interval", 0);
        this.mJumpInterval = savedInterval;
        if (savedInterval < 60000) {
            this.mJumpInterval = 60000;
        }
        this.mReqEpgItemType = 1;
        this.mNoInfoStr = getString(R.string.no_information);
        this.mNeedAfrControl = true;
        this.mReqPosition = -1;
        this.mExoTrackUtils = new ExoCloudTimeshiftTrackUtils();
    }

    /**
     * Both scale animations keep their end state after finishing (setFillAfter), so a view stays
     * at the final scale.
     */
    private void loadAnimation() {
        this.mScaleAni_1_0 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_1_0);
        this.mScaleAni_1_0.setFillAfter(true);
        this.mScaleAni_1_1 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_1_1);
        this.mScaleAni_1_1.setFillAfter(true);
    }

    /**
     * Builds the player overlay in the action container, top to bottom: the EPG title strip, the
     * playback controls and the option buttons. The container stays GONE until showControlBar.
     */
    private void initView(View view) {
        this.mRootContainer = (FrameLayout) view.findViewById(R.id.root_container);
        FrameLayout exoPlayerView = (FrameLayout) view.findViewById(R.id.exo_video_view);
        this.mExoPlayerView = exoPlayerView;
        exoPlayerView.setVisibility(View.VISIBLE);
        this.mBrowseFrame = (BrowseFrameLayout) view.findViewById(R.id.browse_frame);
        this.mUIContainer = (RelativeLayout) view.findViewById(R.id.ui_container);
        this.mActionContainer = (LinearLayout) view.findViewById(R.id.action_container);
        this.mActionTopView = view.findViewById(R.id.action_top_view);
        CommonTitleView commonTitleView = (CommonTitleView) view.findViewById(R.id.top_title_container);
        this.mTitleView = commonTitleView;
        commonTitleView.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        RelativeLayout controllerView = (RelativeLayout) inflater.inflate(R.layout.vod_player_control, this.mActionContainer, false);
        this.mControllerView = controllerView;
        this.mSeekBar = (SeekBar) controllerView.findViewById(R.id.seek_bar);
        // The seek bar always spans a whole day in milliseconds (86,400,000), so a day offset such
        // as mTodayPosition can be used as progress directly.
        this.mSeekBar.setMax(86400000);
        this.mCurrentTimeView = (TextView) this.mControllerView.findViewById(R.id.current_time);
        TextView totalTimeView = (TextView) this.mControllerView.findViewById(R.id.total_time);
        this.mTotalTimeView = totalTimeView;
        totalTimeView.setText(formatTimeSignatureMilliSec(86400000));
        FrameLayout prevBtn = (FrameLayout) this.mControllerView.findViewById(R.id.previous_container);
        this.mPrevBtn = prevBtn;
        // Previous and next buttons are kept INVISIBLE rather than GONE, so the row keeps its
        // layout while they cannot take focus.
        prevBtn.setVisibility(View.INVISIBLE);
        this.mRewindBtn = (FrameLayout) this.mControllerView.findViewById(R.id.rewind_container);
        this.mPlayPauseBtn = (FrameLayout) this.mControllerView.findViewById(R.id.play_pause_container);
        this.mPlayPauseImgView = (ImageView) this.mControllerView.findViewById(R.id.play_pause_icon);
        this.mForwordBtn = (FrameLayout) this.mControllerView.findViewById(R.id.forward_container);
        FrameLayout nextBtn = (FrameLayout) this.mControllerView.findViewById(R.id.next_container);
        this.mNextBtn = nextBtn;
        nextBtn.setVisibility(View.INVISIBLE);
        // Fixes the height of the empty view above the strip so the title and controls sit at a
        // set distance from the top.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.mActionTopView.getLayoutParams();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_epg_empty_view_height);
        this.mActionTopView.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams epgTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        epgTitleParams.topMargin = 0;
        epgTitleParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_margin_left);
        epgTitleParams.width = getResources().getDimensionPixelSize(R.dimen.vod_player_control_width);
        RelativeLayout epgTitleView = (RelativeLayout) inflater.inflate(R.layout.server_timeshift_epg_title, this.mActionContainer, false);
        this.mEpgTitleView = epgTitleView;
        this.mIconAfr = (LiveStreamInfoIcon) epgTitleView.findViewById(R.id.icon_afr);
        this.mEpgTitleView.setLayoutParams(epgTitleParams);
        this.mActionContainer.addView(this.mEpgTitleView);
        LinearLayout.LayoutParams controllerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        controllerParams.topMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_control_epg_margin_top);
        controllerParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_margin_left);
        controllerParams.width = getResources().getDimensionPixelSize(R.dimen.vod_player_control_width);
        controllerParams.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_height);
        this.mControllerView.setLayoutParams(controllerParams);
        this.mActionContainer.addView(this.mControllerView);
        initOptionButton();
        this.mTitleView.hideTitle();
        TextView debugTextView = (TextView) view.findViewById(R.id.debugText);
        this.mDebugTextView = debugTextView;
        if (this.DEBUG) {
            debugTextView.setVisibility(View.VISIBLE);
        }
        initControlBar();
        this.mUIContainer.setVisibility(View.GONE);
    }

    /**
     * Inflates the option row and labels each button; the aspect-ratio button gets its click
     * listener later in initUI, after initTimeShiftInfo has succeeded.
     */
    private void initOptionButton() {
        LinearLayout optionView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.recordings_player_option, this.mActionContainer, false);
        this.mOptionView = optionView;
        MenuIconButton audioTrackBtn = (MenuIconButton) optionView.findViewById(R.id.audiotrack_container);
        this.mAudioTrackBtn = audioTrackBtn;
        audioTrackBtn.setIcon(R.drawable.ic_audiotrack);
        this.mAudioTrackBtn.setText(getString(R.string.audio_track));
        this.mAudioTrackBtn.setOnClickListener(this);
        MenuIconButton aspectRatioBtn = (MenuIconButton) this.mOptionView.findViewById(R.id.audiomode_container);
        this.mAspectRatio = aspectRatioBtn;
        aspectRatioBtn.setIcon(R.drawable.ic_aspectratio);
        this.mAspectRatio.setText(getString(R.string.aspect_ratio));
        MenuIconButton subtitlesBtn = (MenuIconButton) this.mOptionView.findViewById(R.id.subtitles_container);
        this.mSubtitlesBtn = subtitlesBtn;
        subtitlesBtn.setIcon(R.drawable.ic_subtitles);
        this.mSubtitlesBtn.setText(getString(R.string.subtitle));
        this.mSubtitlesBtn.setOnClickListener(this);
        MenuIconButton jumpIntervalBtn = (MenuIconButton) this.mOptionView.findViewById(R.id.jump_interval_container);
        this.mJumpIntervalBtn = jumpIntervalBtn;
        jumpIntervalBtn.setIcon(R.drawable.ic_jump_interval);
        this.mJumpIntervalBtn.setText(getString(R.string.vod_jump_interval));
        this.mJumpIntervalBtn.setOnClickListener(this);
        // Moving right from jump interval goes straight to the info button.
        this.mJumpIntervalBtn.setNextFocusRightId(R.id.info_container);
        MenuIconButton infoBtn = (MenuIconButton) this.mOptionView.findViewById(R.id.info_container);
        this.mInfoBtn = infoBtn;
        infoBtn.setVisibility(View.VISIBLE);
        this.mInfoBtn.setIcon(R.drawable.ic_info);
        this.mInfoBtn.setText(getString(R.string.info));
        int dimensionPixelOffset = getResources().getDimensionPixelOffset(R.dimen.vod_player_option_height);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensionPixelOffset);
        this.mOptionView.setLayoutParams(layoutParams);
        this.mActionContainer.addView(this.mOptionView);
    }

    /**
     * Wires focus routing and listeners. It is called only after initTimeShiftInfo succeeds, so
     * until then the option buttons other than audio track, subtitles and jump interval do not
     * respond.
     */
    private void initUI() {
        this.mBrowseFrame.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                Clog.r("StkDateTimeshiftExoFragment", "onRequestFocusInDescendants direction = " + direction + " rect: " + previouslyFocusedRect);
                return false;
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {
                StkDateTimeshiftExoFragment.this.scrollController();
            }
        });
        this.mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            // Moving down from any control button lands on the last focused option button, and
            // from the seek bar on the last focused control button; moving up from an option
            // returns to the last control button. Returning null leaves the default search in
            // place.
            @Override
            public View onFocusSearch(View focused, int direction) {
                int id = focused.getId();
                View view = null;
                if (direction == View.FOCUS_DOWN) {
                    switch (id) {
                        case R.id.forward_container:
                        case R.id.next_container:
                        case R.id.play_pause_container:
                        case R.id.previous_container:
                        case R.id.rewind_container:
                            Clog.r("StkDateTimeshiftExoFragment", "onFocusSearch option = " + StkDateTimeshiftExoFragment.this.mOptionPosition.ordinal());
                            view = StkDateTimeshiftExoFragment.this.getLastFocusedOptionBtn();
                            break;
                        case R.id.seek_bar:
                            view = StkDateTimeshiftExoFragment.this.getLastFocusedControlBtn();
                            break;
                    }
                } else if (direction == View.FOCUS_UP) {
                    switch (id) {
                        case R.id.audiomode_container:
                        case R.id.audiotrack_container:
                        case R.id.jump_interval_container:
                        case R.id.subtitles_container:
                            Clog.r("StkDateTimeshiftExoFragment", "onFocusSearch btn = " + StkDateTimeshiftExoFragment.this.mControlBtnPosition.ordinal());
                            view = StkDateTimeshiftExoFragment.this.getLastFocusedControlBtn();
                            break;
                    }
                }
                return view;
            }
        });
        // Up from every control button goes to the seek bar.
        this.mPrevBtn.setNextFocusUpId(this.mSeekBar.getId());
        this.mRewindBtn.setNextFocusUpId(this.mSeekBar.getId());
        this.mPlayPauseBtn.setNextFocusUpId(this.mSeekBar.getId());
        this.mForwordBtn.setNextFocusUpId(this.mSeekBar.getId());
        this.mNextBtn.setNextFocusUpId(this.mSeekBar.getId());
        this.mPlayPauseBtn.setOnClickListener(this);
        // Rewind and forward take no clicks; dispatchKeyEvent handles their centre and enter
        // presses itself.
        this.mRewindBtn.setOnClickListener(null);
        this.mForwordBtn.setOnClickListener(null);
        this.mAudioTrackBtn.setOnClickListener(this);
        this.mAspectRatio.setOnClickListener(this);
        this.mSubtitlesBtn.setOnClickListener(this);
        this.mJumpIntervalBtn.setOnClickListener(this);
        this.mInfoBtn.setOnClickListener(this);
        this.mSeekBar.setOnFocusChangeListener(this);
        this.mPlayPauseBtn.setOnFocusChangeListener(this);
        this.mRewindBtn.setOnFocusChangeListener(this);
        this.mForwordBtn.setOnFocusChangeListener(this);
        this.mAudioTrackBtn.setExternalFocusListener(this);
        this.mAspectRatio.setExternalFocusListener(this);
        this.mSubtitlesBtn.setExternalFocusListener(this);
        this.mJumpIntervalBtn.setExternalFocusListener(this);
        this.mInfoBtn.setExternalFocusListener(this);
        this.mSeekBar.setFocusable(true);
        this.mSeekBar.setFocusableInTouchMode(true);
        this.mSeekBar.setSecondaryProgress(0);
        this.mSeekBar.setProgress(0);
        this.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Clog.r("StkDateTimeshiftExoFragment", "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Clog.r("StkDateTimeshiftExoFragment", "onStopTrackingTouch");
            }
        });
        this.mTotalTimeView.setText(formatTimeSignatureMilliSec(86400000));
        this.mCurrentTimeView.setText("");
    }

    /**
     * Same as the typed lookup with type 0, which searches the loaded day, then the previous day,
     * then the next day.
     */
    private Epg getEpgInfo(long time) {
        return getEpgInfo(time, 0);
    }

    /**
     * Looks up the programme airing at the epoch time `time`. It first searches mEpgList, then one
     * neighbouring day (next for type 2, previous otherwise), and for type 0 also the next day.
     * Neighbours are found through mEpgWeekMap by yyyyMMdd and then through mEpgItemMap4EpgDate by
     * the week's own date. Returns null when nothing covers the time.
     */
    private Epg getEpgInfo(long time, int type) {
        try {
            Epg epg = getEpgInfo(time, this.mEpgList);
            if (epg != null) {
                return epg;
            }
            String otherDate = type == 2 ? getNextDate(this.mDate) : getPrevDate(this.mDate);
            if (otherDate != null && this.mEpgWeekMap != null) {
                EpgWeek epgWeek = this.mEpgWeekMap.get(otherDate);
                if (epgWeek != null && epgWeek.getDate() != null) {
                    Clog.r("StkDateTimeshiftExoFragment", "getEpgInfo other 1 egp date = " + epgWeek.getDate());
                    ArrayList<Epg> list = this.mEpgItemMap4EpgDate.get(epgWeek.getDate());
                    if (list != null && list.size() > 0) {
                        epg = getEpgInfo(time, list);
                    }
                }
            }
            if (epg != null) {
                return epg;
            }
            if (epg == null && type == 0) {
                String nextDate = getNextDate(this.mDate);
                if (nextDate != null && this.mEpgWeekMap != null) {
                    EpgWeek nextEpgWeek = this.mEpgWeekMap.get(nextDate);
                    if (nextEpgWeek == null || nextEpgWeek.getDate() == null) {
                        return epg;
                    }
                    Clog.r("StkDateTimeshiftExoFragment", "getEpgInfo other 2 egp date = " + nextEpgWeek.getDate());
                    ArrayList<Epg> nextList = this.mEpgItemMap4EpgDate.get(nextEpgWeek.getDate());
                    if (nextList != null && nextList.size() > 0) {
                        return getEpgInfo(time, nextList);
                    }
                    return epg;
                }
                return epg;
            }
            return epg;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Clog.r("StkDateTimeshiftExoFragment", "getEpgInfo epg is null");
            return null;
        }
    }

    /**
     * Returns the first entry whose half-open range [start, end) contains the time, so a programme
     * ending exactly at `time` is not returned.
     */
    private Epg getEpgInfo(long time, ArrayList<Epg> epgList) {
        if (epgList != null && epgList.size() > 0) {
            Iterator<Epg> it = epgList.iterator();
            while (it.hasNext()) {
                Epg next = it.next();
                long startTimeMs = next.getStartTimeMs();
                long endTimeMs = next.getEndTimeMs();
                if (startTimeMs <= time && endTimeMs > time) {
                    Clog.r("StkDateTimeshiftExoFragment", "getEpgInfo name = " + next.getName());
                    return next;
                }
            }
        } else {
            Clog.r("StkDateTimeshiftExoFragment", "getEpgInfo epg is null");
        }
        return null;
    }

    /**
     * Fills the date and title labels of the strip; the title is taken from mEpgInfo whenever epg
     * is non-null, and the date label shows mDate as yyyyMMdd.
     */
    private void setupEpgUI(Epg epg, RelativeLayout epgView) {
        TextView dateView = (TextView) epgView.findViewById(R.id.epg_date);
        TextView titleView = (TextView) epgView.findViewById(R.id.epg_vod_title);
        String title = this.mNoInfoStr;
        if (epg != null) {
            title = this.mEpgInfo.getName();
        }
        titleView.setText(title);
        dateView.setText(this.mDate);
    }

    private void updateEpgUI() {
        updateEpgUI(0);
    }

    /**
     * Turns the day offset into an absolute time (midnight of mDate plus mTodayPosition), looks up
     * the programme with the given direction hint and stores it in mEpgInfo, which showInfoDialog
     * also reads.
     */
    private void updateEpgUI(int type) {
        try {
            Date date = this.mDateFormat.parse(this.mDate);
            long time = date.getTime() + this.mTodayPosition;
            Epg epgInfo = getEpgInfo(time, type);
            this.mEpgInfo = epgInfo;
            setupEpgUI(epgInfo, this.mEpgTitleView);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Creates a partial wake lock and registers the screen on/off receiver; onDestroyView
     * unregisters the receiver, so these two calls must stay paired.
     */
    private void powerControllerInit() {
        this.mWakeLock = ((PowerManager) getActivity().getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        getActivity().registerReceiver(this.mPowerReceiver, intentFilter);
    }

    /**
     * Turns player callbacks into fragment actions: ready hides loading and starts the UI timers,
     * ended only hides loading, errors open the error dialog.
     */
    public class StkExoPlayerListener extends PlaybackController.AbstractPlaybackListener {
        public StkExoPlayerListener() {
        }

        @Override
        public void onPlayerStateChanged(int prevState, int newState) {
            switch (newState) {
                case Player.STATE_IDLE:
                    Clog.r("StkDateTimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    Clog.r("StkDateTimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_BUFFERING");
                    break;
                case Player.STATE_READY:
                case 7:
                    Clog.r("StkDateTimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_READY");
                    handleReady(prevState, newState);
                    break;
                case Player.STATE_ENDED:
                    Clog.r("StkDateTimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_ENDED");
                    handleEnded();
                    break;
            }
        }

        @Override
        public void onErrorOccurred(PlaybackControllerException e) {
            Clog.r("StkDateTimeshiftExoFragment", "onErrorOccurred e : " + e.getMessage());
            StkDateTimeshiftExoFragment.this.showVideoErrorDialog();
        }

        @Override
        public void onPlayingStatusChanged(boolean isPlaying) {
            Clog.r("StkDateTimeshiftExoFragment", "onPlayingStatusChanged isPlaying : " + isPlaying);
            StkDateTimeshiftExoFragment.this.setPlayPauseResource(isPlaying);
        }

        @Override
        public void onDurationUpdated(long duration) {
            Clog.r("StkDateTimeshiftExoFragment", "onDurationUpdated duration : " + duration);
            StkDateTimeshiftExoFragment.this.mVodDuration = duration;
            if (StkDateTimeshiftExoFragment.this.mVodDuration < 0) {
                StkDateTimeshiftExoFragment.this.mVodDuration = 0L;
            }
        }

        @Override
        public void onTrackChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections, int windowIndex) {
            TrackNameProvider trackNameProvider = new FlexibleTrackNameProvider(StkDateTimeshiftExoFragment.this.getResources());
            for (int i = 0; i < trackSelections.length; i++) {
                TrackSelection trackSelection = trackSelections.get(i);
                for (int j = 0; trackSelection != null && j < trackSelection.length(); j++) {
                    Format selectedFormat = trackSelection.getFormat(j);
                    String trackTypeString = CloudTimeshiftActivity.getTrackTypeString(StkDateTimeshiftExoFragment.this.getResources(), MimeTypes.getTrackType(selectedFormat.sampleMimeType));
                    Clog.r("StkDateTimeshiftExoFragment", "** selection track: " + trackTypeString + " / name: " + trackNameProvider.getTrackName(selectedFormat) + " / " + Format.toLogString(selectedFormat) + " **");
                }
            }
        }

        @Override
        public void onAudioTrackRestricted(String mimeType) {
            Clog.d("StkDateTimeshiftExoFragment", "onTrackRestricted - mimeType: " + mimeType + ", ask: " + PrefManager.getInstance().isAskSwCodecEnabled());
            BaseDialog baseDialog = new TrackRestrictedDialog(StkDateTimeshiftExoFragment.this.getActivity());
            baseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    StkDateTimeshiftExoFragment.this.mDialog = null;
                }
            });
            StkDateTimeshiftExoFragment.this.showDialog(baseDialog, "TrackRestrictedDialog");
        }

        /**
         * Runs on every move to ready, including after each seek. It applies a pending
         * mReqPosition, marks the state PLAYING, shows the bar, restarts the one-second progress
         * tick, schedules AFR and restores the saved audio and subtitle tracks.
         */
        private void handleReady(int preState, int newState) {
            Clog.r("StkDateTimeshiftExoFragment", "handleReady preState : " + preState);
            Clog.r("StkDateTimeshiftExoFragment", "handleReady newState : " + newState);
            Clog.r("StkDateTimeshiftExoFragment", "handleReady mReqPosition : " + StkDateTimeshiftExoFragment.this.mReqPosition);
            StkDateTimeshiftExoFragment.this.hideLoading();
            if (StkDateTimeshiftExoFragment.this.mReqPosition != -1) {
                StkDateTimeshiftExoFragment.this.mPlaybackController.seekTo(StkDateTimeshiftExoFragment.this.mReqPosition);
                StkDateTimeshiftExoFragment.this.mReqPosition = -1;
            }
            StkDateTimeshiftExoFragment.this.mPlaybackState = VodPlayerConstants.PlaybackState.PLAYING;
            StkDateTimeshiftExoFragment stkDateTimeshiftExoFragment = StkDateTimeshiftExoFragment.this;
            stkDateTimeshiftExoFragment.updatePlayButton(stkDateTimeshiftExoFragment.mPlaybackState);
            StkDateTimeshiftExoFragment.this.showControlBar();
            StkDateTimeshiftExoFragment.this.restartSeekBar();
            StkDateTimeshiftExoFragment.this.startAfr();
            StkDateTimeshiftExoFragment.this.restoreTrack();
        }

        private void handleEnded() {
            Clog.r("StkDateTimeshiftExoFragment", "handleEnded");
            StkDateTimeshiftExoFragment.this.hideLoading();
        }
    }

    /**
     * Logs data transfer start, end and setup; bytes transferred are not counted.
     */
    public class StkExoTransferListener implements TransferListener {
        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        }

        public StkExoTransferListener() {
        }

        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            Clog.r("StkDateTimeshiftExoFragment", "onTransferInitializing");
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            Clog.r("StkDateTimeshiftExoFragment", "onTransferStart");
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            Clog.r("StkDateTimeshiftExoFragment", "onTransferEnd");
        }
    }

    /**
     * Builds the controller with fixed type and buffer settings, registers the state listener,
     * attaches the debug overlay and puts the player view into the video frame.
     */
    private void initPlayer() {
        Clog.r("StkDateTimeshiftExoFragment", "initPlayer");
        this.mExoPlayerListener = new StkExoPlayerListener();
        this.mExoTransferListener = new StkExoTransferListener();
        this.mPlaybackController = new PlaybackControllerFactory().setContext(getActivity()).setType(926).setBufferPerformance(326).create();
        this.mPlaybackController.registerListener(this.mExoPlayerListener);
        this.mPlaybackController.startDebug(this.mDebugTextView);
        this.mExoPlayerView.addView(this.mPlaybackController.getPlayerView());
    }

    /**
     * Unregisters before release so no callback reaches the fragment during teardown; all player
     * references are dropped so playVideo will build a new player.
     */
    private void releasePlayer() {
        PlaybackController playbackController = this.mPlaybackController;
        if (playbackController != null) {
            playbackController.stopDebug();
            this.mPlaybackController.unregisterListener(this.mExoPlayerListener);
            this.mPlaybackController.release();
            this.mExoPlayerListener = null;
            this.mExoTransferListener = null;
            this.mPlaybackController = null;
            if (this.mMediaSource != null) {
                this.mMediaSource = null;
            }
        }
    }

    /**
     * Wraps mSequentialListener in the seamless HTTP source, so when one hour file ends the source
     * asks onEndOfStream and getNextStream whether and where to continue. The extractor and the
     * source share one NotifyConnector.
     */
    private ProgressiveMediaSource buildMediaSource4(String url) {
        Uri parse = Uri.parse(url);
        NotifyConnector<List> notifyConnector = new NotifyConnector<>();
        SolviniaTsExtractor.Factory factory = new SolviniaTsExtractor.Factory();
        factory.setNotifyConnector(notifyConnector);
        return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(getActivity(), new SolviniaSeamlessHttpDataSource.Factory(this.mExoUserAgent, null, this.mSequentialListener, true).setNotifyConnector(notifyConnector)), factory).createMediaSource(parse);
    }

    /**
     * Opens mLastVodUrl at `position` milliseconds into the hour file; negative positions are
     * clamped to 0. The current date-hour becomes the start, previous and reference point for the
     * next-hour chain, and the hour counter restarts at 0.
     */
    private void playVideo(int position) {
        Clog.r("StkDateTimeshiftExoFragment", "playVideo position = " + position);
        Clog.r("StkDateTimeshiftExoFragment", "playVideo mPlaybackState = " + this.mPlaybackState);
        if (position < 0) {
            Clog.e("StkDateTimeshiftExoFragment", "playVideo change position:0 -> 0");
            position = 0;
        }
        // stopVideo only resets the fragment's state and button; the running player is replaced by
        // the controller's start call below.
        if (this.mPlaybackState == VodPlayerConstants.PlaybackState.PLAYING || this.mPlaybackState == VodPlayerConstants.PlaybackState.PAUSED) {
            stopVideo();
        }
        if (this.mPlaybackController == null) {
            initPlayer();
        }
        initNextVod();
        this.mPlayHourCount = 0;
        String date = this.mDate;
        this.mPrevDate = date;
        this.mStartDate = date;
        String hour = this.mHour;
        this.mPrevHour = hour;
        this.mStartHour = hour;
        String dateHour = this.mDateHour;
        this.mPrevDateHour = dateHour;
        this.mStartDateHour = dateHour;
        this.mLastReqPlayState = 1;
        this.mReqPosition = -1;
        this.mMediaSource = buildMediaSource4(this.mLastVodUrl);
        this.mPlaybackController.start(position, this.mMediaSource);
    }

    /**
     * Resets only the fragment's state, the pending seek and the button icon; it does not call the
     * player.
     */
    private void stopVideo() {
        Clog.r("StkDateTimeshiftExoFragment", "stopVideo");
        this.mReqPosition = -1;
        this.mPlaybackState = VodPlayerConstants.PlaybackState.IDLE;
        updatePlayButton(this.mPlaybackState);
    }

    /**
     * Resuming also shows the bar and restarts the progress tick; pause does the opposite by
     * stopping the bar's auto-hide timer while leaving the tick running.
     */
    private void play() {
        this.mPlaybackState = VodPlayerConstants.PlaybackState.PLAYING;
        updatePlayButton(this.mPlaybackState);
        this.mPlaybackController.resume();
        showControlBar();
        restartSeekBar();
    }

    private void pause() {
        this.mPlaybackController.pause();
        this.mPlaybackState = VodPlayerConstants.PlaybackState.PAUSED;
        updatePlayButton(this.mPlaybackState);
        stopControlTimer();
    }

    /**
     * Position is milliseconds within the currently open hour file.
     */
    private void seek(int position) {
        Clog.r("StkDateTimeshiftExoFragment", "seek position = " + position);
        this.mPlaybackController.seekTo(position);
    }

    /**
     * Clears the next-hour chain, so the next updateNextVod counts on from mStartDate and
     * mStartHour.
     */
    private void initNextVod() {
        this.mNextDateHour = null;
        this.mNextDate = null;
        this.mNextHour = null;
        this.mNextFilename = null;
        this.mNextVodUrl = null;
        this.mNextVodCount = 0;
    }

    /**
     * Works out the hour after the last one handed to the data source (or after the start hour),
     * rolling to hour "0" of the next date after 23, then builds that hour's server file name and
     * URL and stores them as the new end of the chain. Date parse errors send message 9, which
     * leaves timeshift.
     */
    private void updateNextVod() {
        Clog.r("StkDateTimeshiftExoFragment", "updateNextVod start date:" + this.mStartDate + ", start hour:" + this.mStartHour + ", next date:" + this.mNextDate + ", next hour:" + this.mNextHour + ", play date:" + this.mDate + ", play hour:" + this.mHour);
        int nextHour = 0;
        int currentHour = 0;
        String nextDate;
        try {
            if (this.mNextHour != null) {
                currentHour = Integer.parseInt(this.mNextHour);
                nextDate = this.mNextDate;
            } else {
                currentHour = Integer.parseInt(this.mStartHour);
                nextDate = this.mStartDate;
            }
            nextHour = currentHour + 1;
        } catch (Exception e) {
            e.printStackTrace();
            nextDate = null;
        }
        Clog.r("StkDateTimeshiftExoFragment", "updateNextVod currentHour:" + currentHour + ", nextHour:" + nextHour + ", date:" + nextDate);
        String tempHour;
        String tempDateHour;
        try {
            // For example, a chain at hour 23 gives nextHour 24, so the date moves forward
            // 86,400,000 ms and the hour becomes "0".
            if (nextHour >= 24) {
                nextDate = this.mDateFormat.format(Long.valueOf(this.mDateFormat.parse(nextDate).getTime() + 86400000L));
                tempHour = "0";
                tempDateHour = nextDate + "-0";
            } else {
                tempHour = String.valueOf(nextHour);
                tempDateHour = nextDate + "-" + tempHour;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            this.mHandler.sendEmptyMessage(9);
            return;
        }
        Clog.r("StkDateTimeshiftExoFragment", "updateNextVod tempDate:" + nextDate + ", tempHour:" + tempHour + ", tempDateHour:" + tempDateHour);
        try {
            long time = this.mDateFormat.parse(nextDate).getTime();
            // The server hour is the local hour plus mTimeOffsetHour, wrapped into 0..23 with the
            // server date moved a day; for example local hour 23 with offset 2 gives 25, which
            // becomes hour 1 of the following date.
            int serverHour = Integer.parseInt(tempHour) + this.mTimeOffsetHour;
            Clog.r("StkDateTimeshiftExoFragment", "updateNextVod 1 serverHour:" + serverHour + ", 1 serverDate:" + nextDate);
            String serverDate;
            if (serverHour >= 24) {
                serverHour -= 24;
                serverDate = this.mDateFormat.format(new Date(time + 86400000L));
            } else if (serverHour < 0) {
                serverHour += 24;
                serverDate = this.mDateFormat.format(new Date(time - 86400000L));
            } else {
                serverDate = nextDate;
            }
            Clog.r("StkDateTimeshiftExoFragment", "updateNextVod 2 serverHour:" + serverHour + ", 2 serverDate:" + serverDate);
            // Server hours below 10 get a leading zero, so the name is always date-HH followed by
            // the extension taken from the first URL.
            String fileName = serverHour < 10 ? serverDate + "-0" + serverHour + this.mUrlExtension : serverDate + "-" + serverHour + this.mUrlExtension;
            String vodUrl = buildLastVodUrl(fileName);
            Clog.r("StkDateTimeshiftExoFragment", "updateNextVod 2 fileName:" + fileName + ", 2 vodUrl:" + vodUrl + ", 2 position:" + (++this.mNextVodCount * 3600000));
            this.mNextDate = nextDate;
            this.mNextHour = tempHour;
            this.mNextDateHour = tempDateHour;
            this.mNextVodUrl = vodUrl;
            this.mNextFilename = fileName;
            Clog.r("StkDateTimeshiftExoFragment", "updateNextVod 2 mNextDate:" + this.mNextDate + ", 2 mNextHour:" + this.mNextHour + ", 2 mNextDateHour:" + this.mNextDateHour + ", 2 mNextVodUrl:" + this.mNextVodUrl + ", 2 mNextFilename:" + this.mNextFilename);
        } catch (ParseException e) {
            e.printStackTrace();
            this.mHandler.sendEmptyMessage(9);
        }
    }

    /**
     * Moves the timeline back by the jump step and only updates fields and the seek bar right
     * away. The player is touched 1 s after the last press, when message 8 reaches
     * handleChangeSeek, so fast repeated presses add up and need a single request. Ignored unless
     * the player is ready.
     */
    private void rewind() {
        Clog.r("StkDateTimeshiftExoFragment", "rewind");
        if (!isReadyState()) {
            Clog.r("StkDateTimeshiftExoFragment", "rewind state is not ready");
            return;
        }
        this.mHandler.removeMessages(8);
        stopSeekBar();
        int jumpInterval = getJumpInterval();
        int todayPosition = this.mTodayPosition - jumpInterval;
        Clog.r("StkDateTimeshiftExoFragment", "rewind seek = " + jumpInterval);
        Clog.r("StkDateTimeshiftExoFragment", "rewind todayPosition = " + todayPosition);
        // 1: same hour, 2: hour changed, 3: date changed
        int type = 1;
        // Going below midnight switches to the previous date. For example, 00:03:00 (180,000)
        // minus 600,000 gives -420,000, which becomes 85,980,000 (23:53:00) on the previous day
        // with hour "23".
        if (todayPosition < 0) {
            type = 3;
            try {
                long time = this.mDateFormat.parse(this.mDate).getTime() - 86400000L;
                Clog.r("StkDateTimeshiftExoFragment", "rewind changeDate date = " + time);
                // If the previous date is at or before the 14-day bound, the position instead
                // stays on the current date at 00:00 and a toast explains the limit.
                if (this.mMaxPrevDateMs >= time) {
                    this.mHour = "00";
                    this.mDateHour = this.mDate + "-" + this.mHour;
                    this.mTodayPosition = 0;
                    MolUtils.showToast(getActivity(), getString(R.string.server_timeshift_max_date), Toast.LENGTH_SHORT);
                } else {
                    this.mDate = this.mDateFormat.format(new Date(time));
                    this.mHour = "23";
                    this.mDateHour = this.mDate + "-" + this.mHour;
                    this.mTodayDuration = 86400000;
                    this.mTodayPosition = 86400000 + todayPosition;
                    // Uses the previous day's EPG if it has been loaded; otherwise updateEpgDate
                    // clears mEpgList and requests that day's page.
                    EpgWeek epgWeek = this.mEpgWeekMap != null ? this.mEpgWeekMap.get(this.mDate) : null;
                    ArrayList<Epg> list = epgWeek != null ? this.mEpgItemMap4EpgDate.get(epgWeek.getDate()) : null;
                    if (list != null && list.size() > 0) {
                        this.mEpgList = list;
                        this.mEpgWeek = epgWeek;
                    } else {
                        updateEpgDate(epgWeek);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
                this.mHandler.sendEmptyMessage(9);
                return;
            }
        } else {
            int currentHour = Integer.parseInt(this.mHour);
            int timeMs = currentHour * 3600000;
            Clog.r("StkDateTimeshiftExoFragment", "rewind changeHour currentHour = " + currentHour);
            Clog.r("StkDateTimeshiftExoFragment", "rewind changeHour timeMs = " + timeMs);
            // Crossing back over the start of the current hour picks the hour from the new
            // position. For example, 10:05 (36,300,000) minus 600,000 is 35,700,000, which is
            // below 36,000,000, so mHour becomes "09".
            if (todayPosition < timeMs) {
                int nextHour = todayPosition / 3600000;
                this.mHour = nextHour < 10 ? "0" + nextHour + "" : nextHour + "";
                Clog.r("StkDateTimeshiftExoFragment", "rewind changeHour mHour:" + this.mHour);
                this.mDateHour = this.mDate + "-" + this.mHour;
                type = 2;
            }
            this.mTodayPosition = todayPosition;
        }
        Clog.r("StkDateTimeshiftExoFragment", "rewind 1 mTodayPosition = " + this.mTodayPosition);
        // Drops the seconds so each jump lands on a whole minute; for example, 35,723,000 becomes
        // 35,700,000.
        this.mTodayPosition = removeSecond(this.mTodayPosition);
        // Only a change of hour or date needs a new file name; within the same hour the open file
        // is simply seeked.
        if (type == 3 || type == 2) {
            try {
                long time2 = this.mDateFormat.parse(this.mDate).getTime();
                int serverHour = Integer.valueOf(this.mHour).intValue() + this.mTimeOffsetHour;
                String serverDate = this.mDate;
                Clog.r("StkDateTimeshiftExoFragment", "rewind 1 serverHour = " + serverHour);
                Clog.r("StkDateTimeshiftExoFragment", "rewind 1 serverDate = " + serverDate);
                if (serverHour >= 24) {
                    serverHour -= 24;
                    serverDate = this.mDateFormat.format(new Date(86400000L + time2));
                } else if (serverHour < 0) {
                    serverHour += 24;
                    serverDate = this.mDateFormat.format(new Date(time2 - 86400000L));
                }
                Clog.r("StkDateTimeshiftExoFragment", "rewind 2 serverHour = " + serverHour);
                Clog.r("StkDateTimeshiftExoFragment", "rewind 2 serverDate = " + serverDate);
                if (serverHour < 10) {
                    this.mLastFileName = serverDate + "-0" + serverHour + this.mUrlExtension;
                } else {
                    this.mLastFileName = serverDate + "-" + serverHour + this.mUrlExtension;
                }
                this.mLastVodUrl = buildLastVodUrl(this.mLastFileName);
                Clog.r("StkDateTimeshiftExoFragment", "rewind mHour = " + this.mHour);
            } catch (ParseException e2) {
                e2.printStackTrace();
                this.mHandler.sendEmptyMessage(9);
                return;
            }
        }
        Clog.r("StkDateTimeshiftExoFragment", "rewind mDate = " + this.mDate);
        Clog.r("StkDateTimeshiftExoFragment", "rewind mHour = " + this.mHour);
        Clog.r("StkDateTimeshiftExoFragment", "rewind mTodayDuration = " + this.mTodayDuration);
        Clog.r("StkDateTimeshiftExoFragment", "rewind mTodayPosition = " + this.mTodayPosition);
        Clog.r("StkDateTimeshiftExoFragment", "rewind mLastFileName = " + this.mLastFileName);
        Clog.r("StkDateTimeshiftExoFragment", "rewind mLastVodUrl = " + this.mLastVodUrl);
        this.mSeekBar.setProgress(this.mTodayPosition);
        this.mSeekBar.setSecondaryProgress(this.mTodayDuration);
        this.mCurrentTimeView.setText(formatTimeSignatureMilliSec(this.mTodayPosition));
        // Type 1 makes the EPG lookup try the previous day when the current day has nothing for
        // the new time.
        updateEpgUI(1);
        Handler handler = this.mHandler;
        // Debounce: any earlier pending message 8 was removed at the top, so handleChangeSeek runs
        // once, 1 s after the last press.
        handler.sendMessageDelayed(handler.obtainMessage(8, 0, 0), 1000L);
    }

    private void togglePlayPause() {
        if (this.mPlaybackState == VodPlayerConstants.PlaybackState.PAUSED) {
            play();
        } else {
            pause();
        }
    }

    /**
     * True only when a controller exists and reports STATE_READY or state 7; rewind and forward do
     * nothing otherwise.
     */
    private boolean isReadyState() {
        if (this.mPlaybackController != null) {
            Clog.r("StkDateTimeshiftExoFragment", "isReadyState state:" + this.mPlaybackController.getState());
            if (this.mPlaybackController.getState() == Player.STATE_READY || this.mPlaybackController.getState() == 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the timeline forward by the jump step, with the same delayed apply through message 8
     * as rewind.
     */
    private void forward() {
        Clog.r("StkDateTimeshiftExoFragment", "forward");
        if (!isReadyState()) {
            Clog.r("StkDateTimeshiftExoFragment", "forward state is not ready");
            return;
        }
        this.mHandler.removeMessages(8);
        stopSeekBar();
        int jumpInterval = getJumpInterval();
        int todayPosition = this.mTodayPosition + jumpInterval;
        Clog.r("StkDateTimeshiftExoFragment", "forward seek = " + jumpInterval);
        Clog.r("StkDateTimeshiftExoFragment", "forward todayPosition = " + todayPosition);
        String todayDate = getTodayDate();
        Clog.r("StkDateTimeshiftExoFragment", "forward mDate = " + this.mDate);
        Clog.r("StkDateTimeshiftExoFragment", "forward mHour = " + this.mHour);
        Clog.r("StkDateTimeshiftExoFragment", "forward todayDate = " + todayDate);
        // 1: same hour, 2: hour changed, 3: date changed
        int type = 1;
        // On today's date the target may come no closer than one minute to now; it is clamped and
        // the end-of-time dialog is shown. For example, at 15:20 (duration 55,200,000) a target of
        // 55,180,000 becomes 55,140,000, which is 15:19.
        if (todayDate.equals(this.mDate) && ((long) todayPosition) >= this.mTodayDuration - 60000L) {
            int i = (int) (this.mTodayDuration - 60000L);
            if (this.mTodayDuration < 60000L) {
                i = 0;
            }
            todayPosition = i;
            showReachedEndOfTimeDialog();
        }
        // Passing the end of a past day moves to 00:00 of the next date; the overflow beyond
        // midnight is dropped, and the new date's duration is either up to now (if it is today) or
        // a full day.
        if (todayPosition > this.mTodayDuration) {
            type = 3;
            try {
                long time = this.mDateFormat.parse(this.mDate).getTime() + 86400000L;
                Clog.r("StkDateTimeshiftExoFragment", "forward changeDate dateMs = " + time);
                this.mDate = this.mDateFormat.format(new Date(time));
                this.mHour = "00";
                this.mDateHour = this.mDate + "-" + this.mHour;
                Clog.r("StkDateTimeshiftExoFragment", "forward changeDate mDateHour = " + this.mDateHour);
                long currentTimeMillis = System.currentTimeMillis();
                String currentDate = this.mDateFormat.format(new Date(currentTimeMillis));
                if (this.mDate.equals(currentDate)) {
                    this.mTodayDuration = (int) (currentTimeMillis - this.mDateFormat.parse(this.mDate).getTime());
                } else {
                    this.mTodayDuration = 86400000;
                }
                this.mTodayPosition = 0;
                EpgWeek epgWeek = this.mEpgWeekMap != null ? this.mEpgWeekMap.get(this.mDate) : null;
                Clog.r("StkDateTimeshiftExoFragment", "forward week = " + epgWeek);
                ArrayList<Epg> list = epgWeek != null ? this.mEpgItemMap4EpgDate.get(epgWeek.getDate()) : null;
                if (list != null && list.size() > 0) {
                    Clog.r("StkDateTimeshiftExoFragment", "forward epgList size = " + list.size());
                    this.mEpgList = list;
                    this.mEpgWeek = epgWeek;
                } else {
                    updateEpgDate(epgWeek);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                this.mHandler.sendEmptyMessage(9);
                return;
            }
        } else {
            // Reaching or passing the start of the next hour picks the hour from the new position;
            // for example, 09:55 (35,700,000) plus 600,000 is 36,300,000, at least 36,000,000, so
            // mHour becomes "10".
            int nextHour = Integer.parseInt(this.mHour) + 1;
            int timeMs = nextHour * 3600000;
            Clog.r("StkDateTimeshiftExoFragment", "forward nextHour = " + nextHour);
            Clog.r("StkDateTimeshiftExoFragment", "forward timeMs = " + timeMs);
            if (todayPosition >= timeMs) {
                int targetHour = todayPosition / 3600000;
                this.mHour = targetHour < 10 ? "0" + targetHour + "" : targetHour + "";
                Clog.r("StkDateTimeshiftExoFragment", "forward changeHour mHour:" + this.mHour);
                this.mDateHour = this.mDate + "-" + this.mHour;
                type = 2;
            }
            this.mTodayPosition = todayPosition;
        }
        Clog.r("StkDateTimeshiftExoFragment", "forward 1 mTodayPosition = " + this.mTodayPosition);
        this.mTodayPosition = removeSecond(this.mTodayPosition);
        if (type == 3 || type == 2) {
            try {
                long time2 = this.mDateFormat.parse(this.mDate).getTime();
                int serverHour = Integer.valueOf(this.mHour).intValue() + this.mTimeOffsetHour;
                String serverDate = this.mDate;
                Clog.r("StkDateTimeshiftExoFragment", "forward 1 serverHour = " + serverHour);
                Clog.r("StkDateTimeshiftExoFragment", "forward 1 serverDate = " + serverDate);
                if (serverHour >= 24) {
                    serverHour -= 24;
                    serverDate = this.mDateFormat.format(new Date(86400000L + time2));
                } else if (serverHour < 0) {
                    serverHour += 24;
                    serverDate = this.mDateFormat.format(new Date(time2 - 86400000L));
                }
                Clog.r("StkDateTimeshiftExoFragment", "forward 2 serverHour = " + serverHour);
                Clog.r("StkDateTimeshiftExoFragment", "forward 2 serverDate = " + serverDate);
                if (serverHour < 10) {
                    this.mLastFileName = serverDate + "-0" + serverHour + this.mUrlExtension;
                } else {
                    this.mLastFileName = serverDate + "-" + serverHour + this.mUrlExtension;
                }
                this.mLastVodUrl = buildLastVodUrl(this.mLastFileName);
                Clog.r("StkDateTimeshiftExoFragment", "forward mHour = " + this.mHour);
            } catch (ParseException e2) {
                e2.printStackTrace();
                this.mHandler.sendEmptyMessage(9);
                return;
            }
        }
        Clog.r("StkDateTimeshiftExoFragment", "forward mDate = " + this.mDate);
        Clog.r("StkDateTimeshiftExoFragment", "forward mHour = " + this.mHour);
        Clog.r("StkDateTimeshiftExoFragment", "forward mTodayDuration = " + this.mTodayDuration);
        Clog.r("StkDateTimeshiftExoFragment", "forward mTodayPosition = " + this.mTodayPosition);
        Clog.r("StkDateTimeshiftExoFragment", "forward mLastFileName = " + this.mLastFileName);
        Clog.r("StkDateTimeshiftExoFragment", "forward mLastVodUrl = " + this.mLastVodUrl);
        this.mSeekBar.setProgress(this.mTodayPosition);
        this.mSeekBar.setSecondaryProgress(this.mTodayDuration);
        this.mCurrentTimeView.setText(formatTimeSignatureMilliSec(this.mTodayPosition));
        // Type 0 lets the EPG lookup try the previous day and then the next day.
        updateEpgUI(0);
        Handler handler = this.mHandler;
        handler.sendMessageDelayed(handler.obtainMessage(8, 0, 0), 1000L);
    }

    private void setPlayPauseResource(boolean isPlaying) {
        this.mPlayPauseImgView.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * Buffering or other states leave the icon unchanged.
     */
    private void updatePlayButton(VodPlayerConstants.PlaybackState playbackState) {
        if (playbackState == VodPlayerConstants.PlaybackState.PLAYING) {
            this.mPlayPauseImgView.setImageResource(R.drawable.ic_pause);
        } else if (playbackState == VodPlayerConstants.PlaybackState.PAUSED || playbackState == VodPlayerConstants.PlaybackState.IDLE) {
            this.mPlayPauseImgView.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Resets the bar to an empty 24-hour day.
     */
    private void initControlBar() {
        this.mSeekBar.setProgress(0);
        this.mSeekBar.setSecondaryProgress(0);
        this.mSeekBar.setMax(86400000);
        this.mCurrentTimeView.setText("");
        this.mTotalTimeView.setText(formatTimeSignatureMilliSec(86400000));
    }

    /**
     * Every call restarts the auto-hide timer (message 1); the fade-in animations and the EPG
     * title refresh run only when the container was GONE.
     */
    private void showControlBar() {
        Clog.r("StkDateTimeshiftExoFragment", "showControlBar 1");
        this.mHandler.removeMessages(1);
        int timeout = this.mControlBarTimeout;
        if (timeout > 0) {
            this.mHandler.sendEmptyMessageDelayed(1, timeout);
        }
        RelativeLayout uiContainer = this.mUIContainer;
        if (uiContainer != null && uiContainer.getVisibility() == View.GONE) {
            Clog.r("StkDateTimeshiftExoFragment", "showControlBar 2");
            this.mUIContainer.setVisibility(View.VISIBLE);
            this.mUIContainer.startAnimation(this.mFadeInAni);
            RelativeLayout epgTitleView = this.mEpgTitleView;
            if (epgTitleView != null) {
                epgTitleView.startAnimation(this.mShowControlAni);
            }
            this.mControllerView.startAnimation(this.mShowControlAni);
            this.mOptionView.startAnimation(this.mShowControlAni);
            updateEpgUI();
        }
    }

    private void stopControlTimer() {
        this.mHandler.removeMessages(1);
    }

    /**
     * Message 2 repeats itself every second from UiHandler, so removing it first keeps a single
     * tick running.
     */
    private void restartSeekBar() {
        Clog.r("StkDateTimeshiftExoFragment", "restartSeekBar");
        stopSeekBar();
        this.mHandler.sendEmptyMessageDelayed(2, 1000L);
    }

    private void stopSeekBar() {
        Clog.r("StkDateTimeshiftExoFragment", "stopSeekBar");
        this.mHandler.removeMessages(2);
    }

    /**
     * Formats milliseconds as HH:MM:SS with hours not wrapped, so 86,400,000 shows as 24:00:00 and
     * 3,723,000 as 01:02:03; zero or negative values give 00:00:00.
     */
    private String formatTimeSignatureMilliSec(int timeSignature) {
        if (timeSignature > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", Long.valueOf(TimeUnit.MILLISECONDS.toHours(timeSignature)), Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(timeSignature) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeSignature))), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(timeSignature) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeSignature))));
        }
        return "00:00:00";
    }

    private void updateSeekBar() {
        this.mSeekBar.setProgress(this.mTodayPosition);
        this.mSeekBar.setSecondaryProgress(this.mTodayDuration);
        this.mCurrentTimeView.setText(formatTimeSignatureMilliSec(this.mTodayPosition));
    }

    /**
     * When a control button takes focus, scrolls the action container back toward 0 in growing
     * steps, sleeping 50 ms between steps on the calling thread. For example, from 100 it scrolls
     * to 100, 70, 10 and then -80, where the loop stops.
     */
    private void scrollController() {
        RelativeLayout relativeLayout = this.mControllerView;
        if (relativeLayout != null && relativeLayout.getFocusedChild() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
            try {
                int scrollY = this.mActionContainer.getScrollY();
                for (int i = 0; scrollY >= 0; i++) {
                    scrollY -= i * 30;
                    this.mActionContainer.scrollTo(0, scrollY);
                    Thread.sleep(50L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides loading and cancels the end-of-time and loading timeouts before showing a
     * non-cancelable dialog whose only button leaves timeshift.
     */
    private void showVideoErrorDialog() {
        hideLoading();
        this.mHandler.removeMessages(12);
        String title = getResources().getString(R.string.error);
        String message = getResources().getString(R.string.video_error_can_not_play) + getResources().getString(R.string.video_error_try_later);
        String ok = getResources().getString(R.string.ok);
        this.mHandler.removeMessages(7);
        CommonDialog.IButtonEventListener iButtonEventListener = new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int position) {
                StkDateTimeshiftExoFragment.this.hideDialog();
                StkDateTimeshiftExoFragment.this.gotoLive();
            }
        };
        DialogFragment oneButtonDialog = new OneButtonDialog(title, message, null, ok, iButtonEventListener);
        oneButtonDialog.setCancelable(false);
        showDialog(oneButtonDialog, "OneButtonDialog");
    }

    /**
     * Hides the bar and closes any open option dialog before opening the chosen list.
     */
    private void showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions optionPosition) {
        hideControlBar();
        DialogFragment dialogFragment = this.mOptionDialog;
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            this.mOptionDialog = null;
        }
        if (optionPosition == VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK) {
            showOptionListDialog(optionPosition, C.TRACK_TYPE_AUDIO);
        } else if (optionPosition == VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO) {
            showAspectRatioListDialog();
        } else if (optionPosition == VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE) {
            showOptionListDialog(optionPosition, C.TRACK_TYPE_TEXT);
        } else if (optionPosition == VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL) {
            showJumpIntervalListDialog();
        }
    }

    /**
     * Lists the player's tracks of one renderer type. Real tracks are numbered from 1 while "off"
     * and "auto" entries keep their own names; for example [off, A, B] shows off, then track 1 A,
     * then track 2 B. A click applies the track to the player and stores it.
     */
    private void showOptionListDialog(VodPlayerConstants.CloudTimeShiftOptions optionPosition, final int rendererType) {
        this.mHandler.removeMessages(12);
        DialogFragment dialogFragment = this.mOptionDialog;
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            this.mOptionDialog = null;
        }
        final List<ExoOptionsItem> trackItems = this.mExoTrackUtils.getTrackItems(this.mPlaybackController, rendererType);
        ArrayList<ListDialogItem> arrayList = new ArrayList<>();
        CommonDialog.IButtonEventListener iButtonEventListener;
        if (trackItems.isEmpty()) {
            arrayList.add(new ListDialogItem(0, 1, getResources().getString(R.string.vod_player_menu_item_none)));
            iButtonEventListener = new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(int position) {
                    StkDateTimeshiftExoFragment.this.hideOptionDialog();
                }
            };
        } else {
            iButtonEventListener = new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(int btn) {
                    StkDateTimeshiftExoFragment.this.hideOptionDialog();
                    ExoOptionsItem exoOptionsItem = trackItems.get(btn);
                    String string = rendererType == C.TRACK_TYPE_TEXT ? StkDateTimeshiftExoFragment.this.getString(R.string.subtitle) + " " + exoOptionsItem.getText() : StkDateTimeshiftExoFragment.this.getString(R.string.audio_track) + " " + exoOptionsItem.getText();
                    Toast.makeText(StkDateTimeshiftExoFragment.this.getActivity(), string, Toast.LENGTH_SHORT).show();
                    StkDateTimeshiftExoFragment.this.mExoTrackUtils.setTrackToPlayer(StkDateTimeshiftExoFragment.this.mPlaybackController, exoOptionsItem, rendererType);
                    StkDateTimeshiftExoFragment.this.mExoTrackUtils.setTrackToDb(exoOptionsItem, rendererType);
                }
            };
        }
        String title = getString(R.string.vod_player_option_title);
        String storedTrackId = this.mExoTrackUtils.getStoredTrackId(rendererType);
        int selected = 0;
        int trackNum = 1;
        // The selected row is the last entry whose id equals the stored track id, or row 0 when
        // none matches.
        for (int i = 0; i < trackItems.size(); i++) {
            ExoOptionsItem exoOptionsItem = trackItems.get(i);
            String displayName = (exoOptionsItem.isOff() || exoOptionsItem.isAuto()) ? exoOptionsItem.getDisplayName() : getResources().getString(R.string.track_display_format, Integer.valueOf(trackNum), exoOptionsItem.getDisplayName());
            if (!exoOptionsItem.isOff() && !exoOptionsItem.isAuto()) {
                trackNum++;
            }
            ListDialogItem listDialogItem = new ListDialogItem(i, 1, displayName);
            if (storedTrackId != null && storedTrackId.equals(trackItems.get(i).getId())) {
                selected = i;
                listDialogItem.setSelected(true);
            }
            arrayList.add(listDialogItem);
        }
        this.mOptionItemList = arrayList;
        showOptionDialog(new ListDialog(null, null, title, arrayList, selected, iButtonEventListener), "ListDialog");
    }

    /**
     * The stored format preference is 2 (16:9) or 0 (full); any other value is treated as 2. The
     * list shows 16:9 first, so index 1 means full. A click passes the item id to the activity's
     * setRatio.
     */
    private void showAspectRatioListDialog() {
        this.mHandler.removeMessages(12);
        int videoFormat = PrefManager.getInstance().getInt("pref_live_video_format", 2);
        if (videoFormat != 0 && videoFormat != 2) {
            videoFormat = 2;
        }
        ArrayList<ListDialogItem> optionItems = new ArrayList<>();
        ListDialogItem item16_9 = new ListDialogItem(2, 1, getContext().getString(R.string.vformat_16_9));
        ListDialogItem itemFull = new ListDialogItem(0, 1, getContext().getString(R.string.vformat_full));
        int selectedIndex = 0;
        if (videoFormat == 2) {
            item16_9.setSelected(true);
        } else {
            itemFull.setSelected(true);
            selectedIndex = 1;
        }
        Clog.r("StkDateTimeshiftExoFragment", "showAspectRatioListDialog selected:" + selectedIndex);
        optionItems.add(item16_9);
        optionItems.add(itemFull);
        DialogFragment dialogFragment = this.mOptionDialog;
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            this.mOptionDialog = null;
        }
        this.mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO;
        this.mOptionItemList = optionItems;
        showDialog(new ListDialog(null, null, getString(R.string.vod_player_option_title), optionItems, selectedIndex, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int btn) {
                if (btn >= 0 && btn < StkDateTimeshiftExoFragment.this.mOptionItemList.size()) {
                    ListDialogItem selectedItem = StkDateTimeshiftExoFragment.this.mOptionItemList.get(btn);
                    ((CloudTimeshiftActivity) StkDateTimeshiftExoFragment.this.getActivity()).setRatio((PlayerView) StkDateTimeshiftExoFragment.this.mPlaybackController.getPlayerView(), selectedItem.getId());
                }
                StkDateTimeshiftExoFragment.this.hideOptionDialog();
            }
        }), "ListDialog");
    }

    /**
     * Builds the list from the activity's interval table: 0 is labelled auto, values under 60,000
     * ms in seconds (30,000 gives 30 sec), others in minutes (300,000 gives 5 min). The stored
     * value, defaulting to 60,000 here, is marked selected.
     */
    private void showJumpIntervalListDialog() {
        this.mHandler.removeMessages(12);
        ArrayList<ListDialogItem> arrayList = new ArrayList<>();
        int savedInterval = PrefManager.getInstance().getInt("pref_server_timeshift_interval", 60000);
        String text = null;
        int index = 0;
        int selectedIndex = 0;
        while (true) {
            int[] intervals = CloudTimeshiftActivity.JUMP_INTERVAL;
            if (index >= intervals.length) {
                break;
            }
            int interval = intervals[index];
            if (interval == 0) {
                text = getString(R.string.auto);
            } else if (interval < 60000) {
                text = String.format("%d%s", Integer.valueOf(interval / 1000), getString(R.string.sec));
            } else {
                text = String.format("%d%s", Integer.valueOf(interval / 60000), getString(R.string.min));
            }
            ListDialogItem listDialogItem = new ListDialogItem(interval, 1, text);
            if (interval == savedInterval) {
                selectedIndex = index;
                listDialogItem.setSelected(true);
            }
            arrayList.add(listDialogItem);
            index++;
        }
        if (arrayList.size() == 0) {
            return;
        }
        DialogFragment dialogFragment = this.mOptionDialog;
        if (dialogFragment != null && dialogFragment.isVisible()) {
            this.mOptionDialog.dismiss();
            this.mOptionDialog = null;
        }
        this.mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL;
        this.mOptionItemList = arrayList;
        showOptionDialog(new ListDialog(null, null, getString(R.string.vod_player_option_title), arrayList, selectedIndex, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int btn) {
                if (btn >= 0 && btn < StkDateTimeshiftExoFragment.this.mOptionItemList.size()) {
                    int id = StkDateTimeshiftExoFragment.this.mOptionItemList.get(btn).getId();
                    PrefManager.getInstance().putInt("pref_server_timeshift_interval", id);
                    String intervalText;
                    if (id == 0) {
                        intervalText = StkDateTimeshiftExoFragment.this.getString(R.string.auto);
                    } else if (id < 60000) {
                        intervalText = String.format("%d%s", Integer.valueOf(id / 1000), StkDateTimeshiftExoFragment.this.getString(R.string.sec));
                    } else {
                        intervalText = String.format("%d%s", Integer.valueOf(id / 60000), StkDateTimeshiftExoFragment.this.getString(R.string.min));
                    }
                    // The new step takes effect at once and is also stored, so it is reused next
                    // time, apart from the one-minute floor that initData applies.
                    StkDateTimeshiftExoFragment.this.mJumpInterval = id;
                    Toast.makeText(StkDateTimeshiftExoFragment.this.getActivity(), StkDateTimeshiftExoFragment.this.getString(R.string.jump_interval) + " " + intervalText, Toast.LENGTH_LONG).show();
                }
                StkDateTimeshiftExoFragment.this.hideOptionDialog();
            }
        }), "ListDialog");
    }

    /**
     * Position 0 is the OK button; cancel only closes the dialog.
     */
    private void showExitDialog() {
        this.mHandler.removeMessages(12);
        String title = getString(R.string.exit);
        String message = getString(R.string.server_timeshift_exit_message);
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);
        CommonDialog twoButtonDialog = new TwoButtonDialog(title, message, null, ok, cancel, 1, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int position) {
                StkDateTimeshiftExoFragment.this.hideDialog();
                if (position == 0) {
                    StkDateTimeshiftExoFragment.this.gotoLive();
                }
            }
        });
        twoButtonDialog.setTopIcon(getResources().getDrawable(R.drawable.ic_exit, null));
        showDialog(twoButtonDialog, "TwoButtonDialog");
    }

    /**
     * Shown when forward hits the live edge; OK leaves timeshift, and message 12 closes the dialog
     * by itself after 10 seconds.
     */
    private void showReachedEndOfTimeDialog() {
        this.mHandler.removeMessages(12);
        hideDialog();
        String title = getString(R.string.exit);
        String message = getString(R.string.server_timeshift_reached_end_message);
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);
        CommonDialog twoButtonDialog = new TwoButtonDialog(title, message, null, ok, cancel, 0, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int position) {
                if (position == 0) {
                    StkDateTimeshiftExoFragment.this.gotoLive();
                }
            }
        });
        twoButtonDialog.setTopIcon(getResources().getDrawable(R.drawable.ic_info, null));
        showDialog(twoButtonDialog, "TwoButtonDialog");
        this.mHandler.sendEmptyMessageDelayed(12, 10000L);
    }

    /**
     * Shows the current programme's time range, such as "start - end (N min)" with N the duration
     * divided by 60,000, together with the player's audio track, frame rate, codec, resolution,
     * aspect ratio, bitrate and alias; missing values show as unknown or no-information.
     */
    private void showInfoDialog() {
        String time;
        this.mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.INFO;
        String name = null;
        Epg epg = this.mEpgInfo;
        if (epg != null) {
            name = epg.getName();
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TimeUtils.getTimeFormat(getActivity()));
                time = String.format("%s - %s (%s)", simpleDateFormat.format(Long.valueOf(this.mEpgInfo.getStartTimeMs())), simpleDateFormat.format(Long.valueOf(this.mEpgInfo.getEndTimeMs())), (this.mEpgInfo.getDuration() / 60000L) + getString(R.string.min));
            } catch (Exception e) {
                e.printStackTrace();
                time = getString(R.string.no_information);
            }
        } else {
            time = "";
        }
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.unknown);
        }
        if (TextUtils.isEmpty(time)) {
            time = getString(R.string.unknown);
        } else if (time != null && time.equalsIgnoreCase("n/a")) {
            time = getString(R.string.no_information);
        }
        TrackSelection audioTrackSelection = this.mPlaybackController.getCurrentTrackSelection(C.TRACK_TYPE_AUDIO);
        String audioTrackName = audioTrackSelection != null ? this.mPlaybackController.getTrackName(audioTrackSelection.getSelectedFormat()) : getString(R.string.unknown);
        TrackSelection videoTrackSelection = this.mPlaybackController.getCurrentTrackSelection(C.TRACK_TYPE_VIDEO);
        String sampleMimeType = this.mExoTrackUtils.getSampleMimeType(getActivity(), videoTrackSelection);
        showDialog(VodPlayerInfoDialog.newVodPlayerDialog(null, name, time, audioTrackName, Double.toString(getFrameRate()), sampleMimeType, this.mExoTrackUtils.getVideoResolution(getActivity(), videoTrackSelection), this.mExoTrackUtils.getAspectRatio(getActivity(), videoTrackSelection), Long.toString(this.mPlaybackController.getBitrate()), getResources().getString(this.mPlaybackController.getAliasResId()), this.mDialogDismissListener), "VodPlayerInfoDialog");
    }

    /**
     * mDialog holds one dialog at a time, and a new one replaces the previous. A dialog that is
     * not a CommonDialog must be a BaseDialog, because of the cast used to turn off its blur.
     */
    private void showDialog(DialogFragment dialog, String tag) {
        hideDialog();
        this.mDialog = dialog;
        if (dialog != null) {
            if (dialog instanceof CommonDialog) {
                ((CommonDialog) this.mDialog).showDialog(getActivity().getSupportFragmentManager(), tag, getActivity());
            } else {
                ((BaseDialog) this.mDialog).disableBlur();
                this.mDialog.show(getActivity().getSupportFragmentManager(), tag);
            }
            if (this.mDialog.getDialog() != null) {
                this.mDialog.getDialog().setOnDismissListener(this.mDialogDismissListener);
            }
        }
    }

    private void hideDialog() {
        if (this.mDialog != null) {
            this.mDialog.dismiss();
            this.mDialog = null;
        }
    }

    /**
     * Option lists use their own slot, mOptionDialog, so they do not close mDialog; only
     * CommonDialog instances are shown, and the dismiss listener clears the slot.
     */
    private void showOptionDialog(DialogFragment dialog, String tag) {
        this.mOptionDialog = dialog;
        if (this.mOptionDialog instanceof CommonDialog) {
            ((CommonDialog) this.mOptionDialog).showDialog(getActivity().getSupportFragmentManager(), tag, getActivity());
            ((CommonDialog) this.mOptionDialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    StkDateTimeshiftExoFragment.this.mOptionDialog = null;
                }
            });
        }
    }

    /**
     * Dismisses the option dialog; the field itself is cleared by the dismiss listener set in
     * showOptionDialog.
     */
    private void hideOptionDialog() {
        DialogFragment dialogFragment = this.mOptionDialog;
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Also arms a 180-second timeout (message 7) that ends in the video error dialog unless
     * hideLoading cancels it first.
     */
    private void showLoading() {
        Clog.r("StkDateTimeshiftExoFragment", "showLoading");
        if (getActivity() != null && isAdded()) {
            ((CloudTimeshiftActivity) getActivity()).showLoading(true);
            this.mHandler.sendEmptyMessageDelayed(7, 180000L);
        }
    }

    private void hideLoading() {
        Clog.r("StkDateTimeshiftExoFragment", "hideLoading");
        this.mHandler.removeMessages(7);
        if (getActivity() != null && isAdded()) {
            ((CloudTimeshiftActivity) getActivity()).hideLoading();
        }
    }

    /**
     * Input is blocked while the activity says its loading overlay blocks it; a detached fragment
     * never blocks.
     */
    private boolean isKeyBlock() {
        if (getActivity() != null && isAdded()) {
            return ((CloudTimeshiftActivity) getActivity()).isBlockByLoading();
        }
        return false;
    }

    /**
     * For today the duration is the time since local midnight; for any other date it is a full
     * day. A parse error zeroes both fields and sends message 9, which leaves timeshift.
     */
    private void setTodayDuration(String date) {
        try {
            Date now = new Date();
            String today = this.mDateFormat.format(Long.valueOf(now.getTime()));
            if (today != null && today.equals(date)) {
                this.mTodayDurationTimeMs = System.currentTimeMillis();
                this.mTodayDuration = (int) (this.mTodayDurationTimeMs - this.mDateFormat.parse(date).getTime());
            } else {
                this.mTodayDurationTimeMs = this.mDateFormat.parse(date).getTime() + 86400000L;
                this.mTodayDuration = 86400000;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            this.mTodayDurationTimeMs = 0L;
            this.mTodayDuration = 0;
            this.mHandler.sendEmptyMessage(9);
        }
    }

    /**
     * Converts an offset inside the current hour file back into a day offset and an absolute time;
     * for example mHour "14" and position 125,000 give 50,525,000.
     */
    private void setTodayPostion(int position) {
        this.mTodayPosition = (Integer.parseInt(this.mHour) * 3600000) + position;
        try {
            this.mTodayPostionTimeMs = this.mDateFormat.parse(this.mDate).getTime() + this.mTodayPosition;
        } catch (ParseException e) {
            e.printStackTrace();
            this.mHandler.sendEmptyMessage(9);
        }
    }

    /**
     * Joins the URL prefix, a date-hour file name and the query text that was split off the last
     * URL from the server.
     */
    private String buildLastVodUrl(String fileName) {
        return String.format(Locale.US, "%s%s%s", this.mUrlPrefix, fileName, this.mUrlQueryText);
    }

    /**
     * Sets up the timeline from the first URL and an EPG entry. The last path segment of mFirstUrl
     * must read date-HH.extension, optionally followed by ?query. Returns false only when a
     * date-hour fails to parse, after sending message 9; a differently shaped segment throws
     * instead.
     */
    private boolean initTimeShiftInfo(Epg epg) {
        this.mTodayDurationTimeMs = System.currentTimeMillis();
        this.mDateHour = this.mDateTimeFormat.format(new Date(this.mTodayDurationTimeMs));
        String[] dateHourParts = this.mDateHour.split("-");
        this.mDate = dateHourParts[0];
        this.mHour = dateHourParts[1];
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 1 mTodayDurationTimeMs = " + this.mTodayDurationTimeMs);
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 1 mDateHour = " + this.mDateHour);
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 1 mDate = " + this.mDate);
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 1 mHour = " + this.mHour);
        // Everything up to and including the last slash becomes the prefix, which is reused for
        // every hour's file.
        int lastSlashIndex = this.mFirstUrl.lastIndexOf("/");
        this.mUrlPrefix = this.mFirstUrl.substring(0, lastSlashIndex + 1);
        String firstFileName = this.mFirstUrl.substring(lastSlashIndex + 1);
        int dotIndex = firstFileName.lastIndexOf(".");
        String firstServerDateHour = firstFileName.substring(0, dotIndex);
        String[] serverDateHourParts = firstServerDateHour.split("-");
        String firstServerDate = serverDateHourParts[0];
        String firstServerHour = serverDateHourParts[1];
        // The extension runs from the last dot up to '?', and the query text is everything from
        // '?' on; for "X-07.ts?a=b" the extension is ".ts" and the query "?a=b".
        int queryIndex = firstFileName.indexOf("?");
        if (queryIndex != -1) {
            this.mLastFileName = firstFileName.substring(0, queryIndex);
            this.mUrlExtension = firstFileName.substring(dotIndex, queryIndex);
            this.mUrlQueryText = firstFileName.substring(queryIndex);
        } else {
            this.mLastFileName = firstFileName;
            this.mUrlExtension = firstFileName.substring(dotIndex);
            this.mUrlQueryText = "";
        }
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mUrlPrefix = " + this.mUrlPrefix);
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo firstFileName = " + firstFileName);
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo firstServerDateHour = " + firstServerDateHour);
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo firstServerDate = " + firstServerDate);
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo firstServerHour = " + firstServerHour);
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mUrlExtension = " + this.mUrlExtension);
        Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mUrlQueryText = " + this.mUrlQueryText);
        try {
            // hour difference between the server's file naming and the local clock
            long serverHourMs = this.mDateTimeFormat.parse(firstServerDateHour).getTime();
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo serverHourMs = " + serverHourMs);
            long dateHourMs = this.mDateTimeFormat.parse(this.mDateHour).getTime();
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo dateHourMs = " + dateHourMs);
            // Subtracting the local date-hour from the server's file date-hour, both parsed the
            // same way, gives the offset; for example a server file for hour 14 while the local
            // clock reads hour 12 of the same day gives 2.
            this.mTimeOffsetHour = (int) ((serverHourMs - dateHourMs) / 3600000L);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mTimeOffsetHour = " + this.mTimeOffsetHour);
            // Without a given entry, looks up the programme airing now in whatever EPG has been
            // loaded.
            if (epg == null) {
                this.mEpgInfo = getEpgInfo(this.mTodayDurationTimeMs);
            }
            Epg epgInfo = this.mEpgInfo;
            if (epgInfo != null) {
                long startTimeMs = epgInfo.getStartTimeMs();
                String epgDateHour = this.mDateTimeFormat.format(Long.valueOf(startTimeMs));
                String[] epgDateHourParts = epgDateHour.split("-");
                String epgDate = epgDateHourParts[0];
                String epgHour = epgDateHourParts[1];
                Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo epg start = " + startTimeMs);
                Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo epg date = " + epgDate);
                Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo epg hour = " + epgHour);
                // A programme on an earlier date gives a full 24-hour day; one on today's date
                // gives a day that ends now.
                if (!this.mDate.equals(epgDate)) {
                    this.mDateHour = epgDateHour;
                    this.mDate = epgDate;
                    this.mHour = epgHour;
                    this.mTodayDurationTimeMs = this.mDateFormat.parse(epgDate).getTime() + 86400000L;
                    this.mTodayDuration = 86400000;
                } else if (!this.mHour.equals(epgHour)) {
                    this.mDateHour = epgDateHour;
                    this.mDate = epgDate;
                    this.mHour = epgHour;
                    this.mTodayDuration = (int) (this.mTodayDurationTimeMs - this.mDateFormat.parse(this.mDate).getTime());
                } else {
                    this.mTodayDuration = (int) (this.mTodayDurationTimeMs - this.mDateFormat.parse(this.mDate).getTime());
                }
                this.mTodayPostionTimeMs = startTimeMs;
                int position = (int) (startTimeMs - this.mDateFormat.parse(this.mDate).getTime());
                this.mTodayPosition = position;
                // Starts one minute before the programme, but never before midnight; for example,
                // a start at 20:30 (73,800,000) gives 73,740,000, which is 20:29.
                this.mTodayPosition = position < 60000 ? 0 : position - 60000;
                long dateMs = this.mDateFormat.parse(this.mDate).getTime();
                // The file name for the programme's hour comes from the same offset-and-wrap rule
                // as elsewhere, and it replaces the first URL's file name.
                int serverHour = Integer.valueOf(this.mHour).intValue() + this.mTimeOffsetHour;
                String serverDate = this.mDate;
                Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 1 serverHour = " + serverHour);
                Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 1 serverDate = " + serverDate);
                if (serverHour >= 24) {
                    serverHour -= 24;
                    serverDate = this.mDateFormat.format(new Date(dateMs + 86400000L));
                } else if (serverHour < 0) {
                    serverHour += 24;
                    serverDate = this.mDateFormat.format(new Date(dateMs - 86400000L));
                }
                Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 2 serverHour = " + serverHour);
                Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 2 serverDate = " + serverDate);
                if (serverHour < 10) {
                    this.mLastFileName = serverDate + "-0" + serverHour + this.mUrlExtension;
                } else {
                    this.mLastFileName = serverDate + "-" + serverHour + this.mUrlExtension;
                }
                this.mLastVodUrl = buildLastVodUrl(this.mLastFileName);
            } else {
                int duration = (int) (this.mTodayDurationTimeMs - this.mDateFormat.parse(this.mDate).getTime());
                this.mTodayDuration = duration;
                this.mTodayPostionTimeMs = this.mTodayDurationTimeMs;
                this.mTodayPosition = duration < 60000 ? 0 : duration - 60000;
                this.mLastVodUrl = this.mFirstUrl;
            }
            this.mPrevDateHour = this.mDateHour;
            String date = this.mDate;
            this.mFirstDate = date;
            this.mPrevDate = date;
            String hour = this.mHour;
            this.mFirstHour = hour;
            this.mPrevHour = hour;
            try {
                // Sets the 14-day bounds around the starting date; rewind refuses to step to a
                // date at or before the lower bound.
                this.mFirstDateMs = this.mDateFormat.parse(date).getTime();
                this.mMaxPrevDateMs = this.mFirstDateMs - 1209600000L;
                this.mMaxNextDateMs = this.mFirstDateMs + 1209600000L;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 2 mDateHour = " + this.mDateHour);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 2 mDate = " + this.mDate);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 2 mHour = " + this.mHour);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 2 mTodayDurationTimeMs = " + this.mTodayDurationTimeMs);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 2 mTodayDuration = " + this.mTodayDuration);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 2 mTodayPostionTimeMs = " + this.mTodayPostionTimeMs);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo 2 mTodayPosition = " + this.mTodayPosition);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mLastVodUrl = " + this.mLastVodUrl);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mLastFileName = " + this.mLastFileName);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mFirstDate = " + this.mFirstDate);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mFirstHour = " + this.mFirstHour);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mFirstDateMs = " + this.mFirstDateMs);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mMaxPrevDateMs = " + this.mMaxPrevDateMs);
            Clog.r("StkDateTimeshiftExoFragment", "initTimeShiftInfo mMaxNextDateMs = " + this.mMaxNextDateMs);
            // Fills the channel header: the icon from LiveManager loaded with Glide or a default
            // image, and "number. name" with a no-information text if the name is empty.
            ImageView imageView = (ImageView) this.mEpgTitleView.findViewById(R.id.epg_img);
            TextView textView = (TextView) this.mEpgTitleView.findViewById(R.id.epg_channel_title);
            if (this.mServiceInfo != null) {
                String iconUrl = LiveManager.getInstance().getIconUrl(this.mServiceInfo);
                if (!TextUtils.isEmpty(iconUrl)) {
                    Glide.with(getActivity()).load(iconUrl).into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.live_icon_tv);
                }
                String channelDisplayNumber = LiveManager.getInstance().getChannelDisplayNumber(this.mServiceInfo);
                String name = this.mServiceInfo.getName();
                if (TextUtils.isEmpty(name)) {
                    textView.setText(channelDisplayNumber + ". " + this.mNoInfoStr);
                } else {
                    textView.setText(channelDisplayNumber + ". " + name);
                }
            } else {
                imageView.setImageResource(R.drawable.live_icon_tv);
                textView.setText(this.mNoInfoStr);
            }
            setupEpgUI(this.mEpgInfo, this.mEpgTitleView);
            return true;
        } catch (ParseException e2) {
            e2.printStackTrace();
            this.mHandler.sendEmptyMessage(9);
            return false;
        }
    }

    /**
     * Returns the yyyyMMdd date one day after `date`, or null for empty or unparsable input;
     * getPrevDate works the same way in the other direction.
     */
    private String getNextDate(String date) {
        Clog.r("StkDateTimeshiftExoFragment", "getNextDate date = " + date);
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            long time = this.mDateFormat.parse(date).getTime() + 86400000L;
            String nextDate = this.mDateFormat.format(Long.valueOf(time));
            Clog.r("StkDateTimeshiftExoFragment", "getNextDate nextDate = " + nextDate);
            return nextDate;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String getPrevDate(String date) {
        Clog.r("StkDateTimeshiftExoFragment", "getPreviousDate date = " + date);
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            long time = this.mDateFormat.parse(date).getTime() - 86400000L;
            String prevDate = this.mDateFormat.format(Long.valueOf(time));
            Clog.r("StkDateTimeshiftExoFragment", "getPreviousDate prevDate = " + prevDate);
            return prevDate;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes `epgWeek` the current day, empties the current list so the title shows no information
     * until the page arrives, and requests that day's page; mReqSession is overwritten so any
     * older page answer is dropped.
     */
    private void updateEpgDate(EpgWeek epgWeek) {
        Clog.r("StkDateTimeshiftExoFragment", "updateEpgDate week:" + epgWeek);
        this.mEpgWeek = epgWeek;
        ArrayList<Epg> arrayList = this.mEpgList;
        if (arrayList != null) {
            arrayList.clear();
        }
        if (epgWeek != null) {
            Clog.r("StkDateTimeshiftExoFragment", "updateEpgDate date:" + epgWeek.getDate());
            this.mReqSession = loadEpgDateItemPage(this.mEpgWeek.getDate());
        }
    }

    /**
     * Runs once per fragment: it stops the background EPG loader, resets play state when another
     * activity is on top, and finishes the hosting activity.
     */
    public void gotoLive() {
        Clog.r("StkDateTimeshiftExoFragment", "gotoLive = " + this.mIsGotoLive);
        if (this.mIsGotoLive) {
            return;
        }
        this.mNeedAfrControl = false;
        this.mIsGotoLive = true;
        stopEpgLoadThread();
        String topActivityName = MolUtils.getTopActivityName(getActivity());
        Clog.r("StkDateTimeshiftExoFragment", "gotoLive top = " + topActivityName);
        if (topActivityName != null && !topActivityName.equals(LiveActivity.class.getName())) {
            stopVideo();
        }
        getActivity().finish();
    }

    /**
     * Asks the TV manager for a fresh timeshift URL for this channel with session hashCode(); true
     * means the request was accepted (result 0), and the answer arrives later as a notify message
     * handled by handleStkTimeShift.
     */
    private boolean updateStkTimeShiftInfo() {
        ServiceInfo serviceInfo = this.mServiceInfo;
        if (serviceInfo != null && serviceInfo.getSvcId() != -1) {
            this.mReqSession = hashCode();
            int dbId = ConnectionsManager.getInstance().getDbId();
            Bundle bundle = MOLTvManager.getInstance().appOttGetLiveTimeshiftUrl(dbId, this.mReqSession, this.mServiceInfo.getSvcId());
            if (bundle != null && bundle.getInt("result") == 0) {
                return true;
            }
            Clog.r("StkDateTimeshiftExoFragment", "updateStkTimeShiftInfo cloud timeshift load fail");
            return false;
        }
        Clog.r("StkDateTimeshiftExoFragment", "updateStkTimeShiftInfo service info error");
        return false;
    }

    /**
     * For server type 0 the catch-up week list is requested and the chain continues in
     * handleInfoEpgWeek. Other server types take the channel EPG straight from EpgManager into
     * mEpgList and collect the start times of entries on the same calendar day as the first one
     * into a local list.
     */
    private void loadEpgDate() {
        int serverType = ConnectionsManager.getInstance().getServerType();
        int dbId = ConnectionsManager.getInstance().getDbId();
        if (serverType == 0) {
            this.mReqSession = EpgManager.getInstance().requestCatchupEpgWeek(dbId);
            return;
        }
        this.mEpgList = EpgManager.getInstance().getChannelEpg(this.mServiceInfo);
        ArrayList<Long> arrayList = new ArrayList<>();
        long lastStartTimeMs = 0;
        for (int i = 0; i < this.mEpgList.size(); i++) {
            Epg epg = this.mEpgList.get(i);
            if (lastStartTimeMs == 0 || TextUtils.equals(this.mEpgDateFormat.format(Long.valueOf(epg.getStartTimeMs())), this.mEpgDateFormat.format(Long.valueOf(lastStartTimeMs)))) {
                lastStartTimeMs = epg.getStartTimeMs();
                arrayList.add(Long.valueOf(lastStartTimeMs));
            }
        }
    }

    /**
     * The request id returned here is what the caller stores as a session to match the page answer
     * against.
     */
    private int loadEpgDateItemPage(String date) {
        Clog.r("StkDateTimeshiftExoFragment", "loadEpgDateItemPage date = " + date);
        return EpgManager.getInstance().requestCatchupEpgPage(ConnectionsManager.getInstance().getDbId(), this.mServiceInfo.getSvcId(), date);
    }

    private String getTodayDate() {
        String today = this.mDateFormat.format(new Date(System.currentTimeMillis()));
        Clog.r("StkDateTimeshiftExoFragment", "getTodayDate date = " + today);
        return today;
    }

    /**
     * Returns the button for the remembered option position, or null, which leaves focus search to
     * its default.
     */
    private View getLastFocusedOptionBtn() {
        if (this.mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK) {
            return this.mAudioTrackBtn;
        }
        if (this.mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO) {
            return this.mAspectRatio;
        }
        if (this.mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE) {
            return this.mSubtitlesBtn;
        }
        if (this.mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL) {
            return this.mJumpIntervalBtn;
        }
        if (this.mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.INFO) {
            return this.mInfoBtn;
        }
        return null;
    }

    private View getLastFocusedControlBtn() {
        if (this.mControlBtnPosition == VodPlayerConstants.ControlButton.PREVIOUS) {
            return this.mPrevBtn;
        }
        if (this.mControlBtnPosition == VodPlayerConstants.ControlButton.REWIND) {
            return this.mRewindBtn;
        }
        if (this.mControlBtnPosition == VodPlayerConstants.ControlButton.PLAY_PAUSE) {
            return this.mPlayPauseBtn;
        }
        if (this.mControlBtnPosition == VodPlayerConstants.ControlButton.FORWARD) {
            return this.mForwordBtn;
        }
        if (this.mControlBtnPosition == VodPlayerConstants.ControlButton.NEXT) {
            return this.mNextBtn;
        }
        return null;
    }

    /**
     * Cancels the auto-hide timer and starts the fade-out; the container becomes GONE only in
     * mFadeOutAniListener when the animation ends.
     */
    private void hideControlBar() {
        Clog.r("StkDateTimeshiftExoFragment", "hideControlBar");
        this.mHandler.removeMessages(1);
        this.mUIContainer.startAnimation(this.mFadeOutAni);
        RelativeLayout relativeLayout = this.mEpgTitleView;
        if (relativeLayout != null) {
            relativeLayout.startAnimation(this.mHideControlAni);
        }
        this.mControllerView.startAnimation(this.mHideControlAni);
        this.mOptionView.startAnimation(this.mHideControlAni);
    }

    /**
     * Static with a weak reference so queued messages do not keep the fragment alive; every case
     * dereferences it without a null check, which depends on onStop clearing the queue first.
     */
    private static class UiHandler extends Handler {
        WeakReference<StkDateTimeshiftExoFragment> weakFragment;

        UiHandler(StkDateTimeshiftExoFragment fragment) {
            this.weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    this.weakFragment.get().hideControlBar();
                    break;
                case 2:
                    this.weakFragment.get().handleUpdateSeek();
                    // Message 2 re-posts itself each second, so a single tick keeps running until
                    // stopSeekBar or onStop removes it.
                    sendEmptyMessageDelayed(2, 1000L);
                    break;
                case 3:
                    MolUtils.showToast(this.weakFragment.get().getActivity(), this.weakFragment.get().getString(R.string.server_timeshift_end_of_file_msg), Toast.LENGTH_SHORT);
                    this.weakFragment.get().gotoLive();
                    break;
                case 7:
                    this.weakFragment.get().handleLoadingTimeout();
                    break;
                case 8:
                    this.weakFragment.get().handleChangeSeek();
                    break;
                case 9:
                    this.weakFragment.get().gotoLive();
                    break;
                case 10:
                    this.weakFragment.get().handleLoadEpgAllProgress();
                    break;
                case 11:
                    this.weakFragment.get().handleLoadEpgAllFinish();
                    break;
                case 12:
                    Clog.r("StkDateTimeshiftExoFragment", "HANDLE_REACHED_END_OF_VIDEO_TIMEOUT");
                    this.weakFragment.get().hideDialog();
                    break;
                case 20:
                    this.weakFragment.get().handleInfoEpgWeek((CatchupWeekData) msg.obj);
                    break;
                case 21:
                    this.weakFragment.get().handleErrorEpgWeek();
                    break;
                case 22:
                    this.weakFragment.get().handleInfoEpgPage((ArrayList<Epg>) msg.obj);
                    break;
                case 23:
                    this.weakFragment.get().handleErrorEpgPage();
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_GetTimeshiftUrl:
                    this.weakFragment.get().handleStkTimeShiftError();
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_GetTimeshiftUrl:
                    this.weakFragment.get().handleStkTimeShift((Bundle) msg.obj);
                    break;
            }
        }
    }

    /**
     * Runs every second to follow playback across the hourly files. It treats the player position
     * as counting across the appended files, so each whole hour past mPlayHourCount moves mHour on
     * by one and rebuilds the current file name. The remainder within the hour is then converted
     * back into the day offset and the bar is redrawn.
     */
    private void handleUpdateSeek() {
        int currentPos = this.mTodayPosition - (Integer.parseInt(this.mHour) * 3600000);
        if (this.DEBUG) {
            Clog.r("StkDateTimeshiftExoFragment", "handleUpdateSeek mTodayPosition = " + this.mTodayPosition);
            Clog.r("StkDateTimeshiftExoFragment", "handleUpdateSeek Before currentPos = " + currentPos);
        }
        long currentVideoPosition = this.mPlaybackController.getPosition();
        Clog.r("StkDateTimeshiftExoFragment", "handleUpdateSeek position = " + currentVideoPosition);
        if (currentVideoPosition > -1) {
            // For example, after starting in hour 22, a position of 3,650,000 gives playHour 1, so
            // mHour becomes "23", and the offset in the hour is 50,000, that is 23:00:50.
            int playHour = (int) (currentVideoPosition / 3600000L);
            if (playHour > this.mPlayHourCount) {
                if (this.DEBUG) {
                    Clog.d("StkDateTimeshiftExoFragment", "handleUpdateSeek change prev hour:" + this.mPlayHourCount);
                }
                this.mPlayHourCount = playHour;
                if (this.DEBUG) {
                    Clog.d("StkDateTimeshiftExoFragment", "handleUpdateSeek change hour:" + this.mPlayHourCount);
                }
                try {
                    int nextHour = Integer.parseInt(this.mHour) + 1;
                    Clog.d("StkDateTimeshiftExoFragment", "handleUpdateSeek nextHour:" + nextHour);
                    // Moving past hour 23 rolls to "00" of the next date, with position 0 and a
                    // full-day duration until setTodayDuration below recalculates it.
                    if (nextHour >= 24) {
                        if (this.DEBUG) {
                            Clog.d("StkDateTimeshiftExoFragment", "handleUpdateSeek change date");
                        }
                        long time = this.mDateFormat.parse(this.mDate).getTime() + 86400000L;
                        this.mDate = this.mDateFormat.format(Long.valueOf(time));
                        this.mHour = "00";
                        this.mDateHour = this.mDate + "-" + this.mHour;
                        this.mTodayDuration = 86400000;
                        this.mTodayPosition = 0;
                    } else {
                        this.mHour = nextHour < 10 ? "0" + nextHour + "" : nextHour + "";
                        if (this.DEBUG) {
                            Clog.d("StkDateTimeshiftExoFragment", "handleUpdateSeek chage hour:" + this.mHour);
                        }
                        this.mDateHour = this.mDate + "-" + this.mHour;
                        updateEpgUI();
                    }
                    int serverHour = Integer.valueOf(this.mHour).intValue() + this.mTimeOffsetHour;
                    String serverDate = this.mDate;
                    long time2 = this.mDateFormat.parse(serverDate).getTime();
                    if (this.DEBUG) {
                        Clog.d("StkDateTimeshiftExoFragment", "handleUpdateSeek 1 serverHour = " + serverHour);
                        Clog.d("StkDateTimeshiftExoFragment", "handleUpdateSeek 1 serverDate = " + serverDate);
                    }
                    if (serverHour >= 24) {
                        serverHour -= 24;
                        serverDate = this.mDateFormat.format(new Date(86400000L + time2));
                    } else if (serverHour < 0) {
                        serverHour += 24;
                        serverDate = this.mDateFormat.format(new Date(time2 - 86400000L));
                    }
                    if (this.DEBUG) {
                        Clog.d("StkDateTimeshiftExoFragment", "handleUpdateSeek 2 serverHour = " + serverHour);
                        Clog.d("StkDateTimeshiftExoFragment", "handleUpdateSeek 2 serverDate = " + serverDate);
                    }
                    if (serverHour < 10) {
                        this.mLastFileName = serverDate + "-0" + serverHour + this.mUrlExtension;
                    } else {
                        this.mLastFileName = serverDate + "-" + serverHour + this.mUrlExtension;
                    }
                    this.mLastVodUrl = buildLastVodUrl(this.mLastFileName);
                    // Marks the new hour as confirmed, so a later jump within it is handled as a
                    // plain seek by handleChangeSeek.
                    this.mPrevDateHour = this.mDateHour;
                    this.mPrevDate = this.mDate;
                    this.mPrevHour = this.mHour;
                    updateEpgUI();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            currentPos = (int) (currentVideoPosition % 3600000L);
        }
        if (this.DEBUG) {
            Clog.d("StkDateTimeshiftExoFragment", "handleUpdateSeek After currentPos = " + currentPos);
        }
        // Refreshing the duration every tick makes the secondary progress on today's date grow
        // with the clock.
        setTodayDuration(this.mDate);
        setTodayPostion(currentPos);
        updateSeekBar();
    }

    private void handleLoadingTimeout() {
        showVideoErrorDialog();
    }

    /**
     * Applies a rewind or forward once the 1-second debounce has passed. When the target date-hour
     * differs from the one confirmed as playing, or from the end of the next-hour chain, it
     * requests a fresh URL (state 3) and handleStkTimeShift restarts playback there; otherwise it
     * seeks inside the open file.
     */
    private void handleChangeSeek() {
        Clog.r("StkDateTimeshiftExoFragment", "handleChangeSeek mPrevDateHour = " + this.mPrevDateHour + ", mDateHour = " + this.mDateHour + ", mPrevDate = " + this.mPrevDate + ", mDate = " + this.mDate + ", mPrevHour = " + this.mPrevHour + ", mHour = " + this.mHour);
        this.mParentActivity.showLoading(false);
        this.mHandler.removeMessages(8);
        int position = this.mTodayPosition - (Integer.parseInt(this.mHour) * 3600000);
        Clog.r("StkDateTimeshiftExoFragment", "handleChangeSeek position = " + position);
        // For example, a jump from 10:05 to 09:55 changes mDateHour to "…-09", so a new URL is
        // requested, whereas 10:05 to 10:15 stays in hour 10 and only seeks to 900,000.
        if (TextUtils.isEmpty(this.mPrevDateHour) || !this.mPrevDateHour.equals(this.mDateHour) || (this.mNextDateHour != null && !this.mNextDateHour.equals(this.mDateHour))) {
            this.mHandler.removeMessages(1);
            this.mLastReqPlayState = 3;
            if (!updateStkTimeShiftInfo()) {
                showVideoErrorDialog();
                return;
            }
            return;
        }
        seek(position);
        this.mPrevDateHour = this.mDateHour;
        this.mPrevDate = this.mDate;
        this.mPrevHour = this.mHour;
        restartSeekBar();
        showControlBar();
    }

    private void handleLoadEpgAllProgress() {
        updateEpgUI();
    }

    private void handleLoadEpgAllFinish() {
        updateEpgUI();
    }

    /**
     * Rebuilds the week map, the per-day cache and the week list from scratch; when the data is
     * empty all three stay empty and no page request is made.
     */
    private void handleInfoEpgWeek(CatchupWeekData weekData) {
        if (this.mEpgWeekMap == null) {
            this.mEpgWeekMap = new HashMap<>();
        } else {
            this.mEpgWeekMap.clear();
        }
        if (this.mEpgItemMap4EpgDate == null) {
            this.mEpgItemMap4EpgDate = new HashMap<>();
        } else {
            this.mEpgItemMap4EpgDate.clear();
        }
        if (this.mEpgWeekList == null) {
            this.mEpgWeekList = new ArrayList<>();
        } else {
            this.mEpgWeekList.clear();
        }
        if (weekData == null || weekData.epgDateArray == null || weekData.epgDateArray.size() == 0 || weekData.epgWeekArray == null || weekData.epgWeekArray.size() == 0) {
            Clog.e("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated data is empty");
            return;
        }
        ArrayList<EpgWeek> arrayList = weekData.epgWeekArray;
        for (int i = 0; i < arrayList.size(); i++) {
            EpgWeek epgWeek = arrayList.get(i);
            if (epgWeek != null) {
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated week[" + i + "] date = " + epgWeek.getDate());
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated week[" + i + "] human = " + epgWeek.getF_human());
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated week[" + i + "] mysql = " + epgWeek.getF_mysql());
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated week[" + i + "] time = " + epgWeek.getTime());
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated week[" + i + "] today = " + epgWeek.getToday());
                if (epgWeek.getToday() == 1) {
                    this.mEpgWeek = epgWeek;
                }
                String date = epgWeek.getDate();
                if (date != null) {
                    // Removing the dashes makes keys such as "yyyy-MM-dd" line up with the
                    // yyyyMMdd strings of mDate.
                    date = date.replaceAll("-", "");
                }
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated week[" + i + "] dateStr = " + date);
                this.mEpgWeekMap.put(date, epgWeek);
                this.mEpgWeekList.add(epgWeek);
            } else {
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgWeekUpdated week[" + i + "] is null");
            }
        }
        // The entry flagged as today becomes current and its page is requested first; the earlier
        // days follow through loadPreviousAllEpg once it arrives.
        if (this.mEpgWeek != null) {
            this.mReqSession = loadEpgDateItemPage(this.mEpgWeek.getDate());
        }
    }

    private void handleErrorEpgWeek() {
        Clog.r("StkDateTimeshiftExoFragment", "handleErrorEpgWeek");
    }

    /**
     * Handles the page for mEpgWeek. A null page while playback is still waiting (type 3) starts
     * playback without EPG; a real page is cached and either starts playback (type 3), starts
     * loading earlier days (type 2) or just refreshes the title.
     */
    private void handleInfoEpgPage(ArrayList<Epg> list) {
        Clog.r("StkDateTimeshiftExoFragment", "handleInfoEpgPage mReqEpgItemType:" + this.mReqEpgItemType);
        if (list == null) {
            Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgPageUpdated data is empty");
            if (this.mReqEpgItemType == 3) {
                Clog.r("StkDateTimeshiftExoFragment", "handleUpdateEpgList finish all");
                this.mReqEpgItemType = 1;
                if (initTimeShiftInfo(null)) {
                    initUI();
                    this.mSeekBar.setSecondaryProgress(this.mTodayDuration);
                    this.mSeekBar.setProgress(this.mTodayPosition);
                    this.mCurrentTimeView.setText(formatTimeSignatureMilliSec(this.mTodayPosition));
                    playVideo(this.mTodayPosition - (Integer.parseInt(this.mHour) * 3600000));
                    restartSeekBar();
                    return;
                }
                return;
            }
            return;
        }
        try {
            this.mEpgList = list;
            Clog.r("StkDateTimeshiftExoFragment", "handleUpdateEpgList finish (" + this.mEpgWeek.getDate() + ")");
            // Requires handleInfoEpgWeek to have created the cache and set mEpgWeek; if it has
            // not, the exception is caught and the page is dropped.
            this.mEpgItemMap4EpgDate.put(this.mEpgWeek.getDate(), (ArrayList<Epg>) this.mEpgList.clone());
            // With the page loaded, initTimeShiftInfo(null) finds the programme airing now and
            // starts playback one minute before it began.
            if (this.mReqEpgItemType == 3) {
                if (initTimeShiftInfo(null)) {
                    initUI();
                    this.mSeekBar.setSecondaryProgress(this.mTodayDuration);
                    this.mSeekBar.setProgress(this.mTodayPosition);
                    this.mCurrentTimeView.setText(formatTimeSignatureMilliSec(this.mTodayPosition));
                    playVideo(this.mTodayPosition - (Integer.parseInt(this.mHour) * 3600000));
                    restartSeekBar();
                }
                this.mReqEpgItemType = 1;
                loadPreviousAllEpg(false);
                return;
            }
            if (this.mReqEpgItemType == 2) {
                this.mReqEpgItemType = 1;
                loadPreviousAllEpg(false);
            } else {
                updateEpgUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorEpgPage() {
        Clog.r("StkDateTimeshiftExoFragment", "handleErrorEpgPage");
    }

    /**
     * Called from the data source's getNextStream: requests a fresh URL for the next hour (state
     * 2), or shows the error dialog when the request cannot be sent.
     */
    private void handleNextVod() {
        Clog.r("StkDateTimeshiftExoFragment", "handleNextVod");
        this.mLastReqPlayState = 2;
        if (updateStkTimeShiftInfo()) {
            return;
        }
        showVideoErrorDialog();
    }

    /**
     * Handles the TV manager's answer to updateStkTimeShiftInfo. It ignores answers for another
     * session, replaces the URL prefix, extension and query with those of the returned URL, and
     * rebuilds the current hour's URL from mLastFileName. Depending on mLastReqPlayState it then
     * restarts playback or completes the next-hour future.
     */
    private void handleStkTimeShift(Bundle data) {
        Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift");
        if (data == null) {
            Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift data is null");
            showVideoErrorDialog();
            return;
        }
        int session = data.getInt("session");
        Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift mReqSession = " + this.mReqSession);
        Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift session = " + session);
        if (this.mReqSession != session) {
            Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift session mismatch");
            return;
        }
        int duration = data.getInt("duration");
        int startPos = data.getInt("start");
        String url = data.getString("url");
        Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift duration = " + duration);
        Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift startPos = " + startPos);
        Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift url = " + url);
        if (TextUtils.isEmpty(url)) {
            Clog.e("StkDateTimeshiftExoFragment", "handleStkTimeShift url is empty");
            showVideoErrorDialog();
            return;
        }
        String trimmedUrl = url.trim();
        if (TextUtils.isEmpty(trimmedUrl)) {
            Clog.e("StkDateTimeshiftExoFragment", "handleStkTimeShift url is empty");
            showVideoErrorDialog();
            return;
        }
        int lastSlashIndex = trimmedUrl.lastIndexOf("/");
        try {
            Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift before prefix = " + this.mUrlPrefix);
            Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift before url = " + this.mLastVodUrl);
            // Only the prefix, extension and query of the returned URL are kept; the hour still
            // comes from mLastFileName, so the answer must refer to the same folder layout.
            this.mUrlPrefix = trimmedUrl.substring(0, lastSlashIndex + 1);
            String fileName = trimmedUrl.substring(lastSlashIndex + 1);
            int dotIndex = fileName.lastIndexOf(".");
            int queryIndex = fileName.indexOf("?");
            if (queryIndex != -1) {
                this.mUrlExtension = fileName.substring(dotIndex, queryIndex);
                this.mUrlQueryText = fileName.substring(queryIndex);
            } else {
                this.mUrlExtension = fileName.substring(dotIndex);
                this.mUrlQueryText = "";
            }
            Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift fileName:" + fileName);
            Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift mUrlExtension:" + this.mUrlExtension);
            Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift mUrlQueryText:" + this.mUrlQueryText);
            this.mLastVodUrl = buildLastVodUrl(this.mLastFileName);
            Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift after prefix = " + this.mUrlPrefix);
            Clog.r("StkDateTimeshiftExoFragment", "handleStkTimeShift after url = " + this.mLastVodUrl);
            // States 1 and 3 restart playback at the current offset inside the hour, for example
            // 900,000 for 10:15 in hour 10.
            if (this.mLastReqPlayState == 1 || this.mLastReqPlayState == 3) {
                playVideo(this.mTodayPosition - (Integer.parseInt(this.mHour) * 3600000));
            } else if (this.mLastReqPlayState == 2) {
                // State 2 extends the chain by one hour and hands its URI to the waiting data
                // source; if the future has already been dropped, nothing is played.
                if (this.mNextStreamFuture != null) {
                    updateNextVod();
                    this.mNextStreamFuture.put(Uri.parse(this.mNextVodUrl));
                } else {
                    Clog.e("StkDateTimeshiftExoFragment", "handleStkTimeShift mNextStreamFuture is null:cannot play to next vod" + this.mNextVodUrl);
                }
            }
            this.mLastReqPlayState = 0;
        } catch (Exception e) {
            e.printStackTrace();
            showVideoErrorDialog();
        }
    }

    private void handleStkTimeShiftError() {
        Clog.e("StkDateTimeshiftExoFragment", "handleStkTimeShiftError");
        showVideoErrorDialog();
    }

    /**
     * Showing the AFR icon is part of handing its image view to the caller.
     */
    @Override
    public ImageView getAfrIconView() {
        Clog.r("StkDateTimeshiftExoFragment", "getAfrIconView");
        this.mIconAfr.setVisibility(View.VISIBLE);
        return this.mIconAfr.getImageView();
    }

    @Override
    public ImageView getAfrFrameRateIconView() {
        Clog.r("StkDateTimeshiftExoFragment", "getAfrFrameRateIconView");
        return this.mIconAfr.getImageViewFrameRate();
    }

    /**
     * Background looper thread that loads the EPG pages of the days held in its stack, one request
     * at a time, and reports each stored page to the fragment's handler.
     */
    private class EpgLoadThread extends Thread {
        private volatile Handler mEpgHandler;
        private Stack<EpgWeek> mStack;
        private ArrayList<Epg> mEpgThreadList = null;
        private int mEpgThreadSession;
        private EpgWeek mWeek;
        /**
         * Pages and errors are accepted only for this thread's current request id; an error stops
         * the whole thread.
         */
        private EpgManager.OnEpgUpdateListener mEpgListener = new EpgManager.OnEpgUpdateListener() {
            @Override
            public void onCatchupEpgPageUpdated(int dbId, int session, ArrayList<Epg> list) {
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgPageUpdated session = " + session);
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgPageUpdated req session = " + EpgLoadThread.this.mEpgThreadSession);
                if (EpgLoadThread.this.mEpgThreadSession != session) {
                    Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgPageUpdated session mismatch");
                } else {
                    EpgLoadThread.this.mEpgHandler.sendMessage(EpgLoadThread.this.mEpgHandler.obtainMessage(1, list));
                }
            }

            @Override
            public void onCatchupEpgError(int dbId, int session, long channelId, String requestedDate) {
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgError session = " + session);
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgError req session = " + EpgLoadThread.this.mEpgThreadSession);
                if (EpgLoadThread.this.mEpgThreadSession != session) {
                    Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgError session mismatch");
                    return;
                }
                Clog.r("StkDateTimeshiftExoFragment", "onCatchupEpgError");
                EpgLoadThread.this.quit();
            }
        };

        public EpgLoadThread(Stack<EpgWeek> stack) {
            this.mStack = stack;
        }

        @Override
        public void run() {
            Clog.r("StkDateTimeshiftExoFragment", "EpgLoadThread mStack = " + this.mStack);
            if (this.mStack == null || this.mStack.size() == 0) {
                return;
            }
            this.mWeek = this.mStack.pop();
            if (this.mWeek == null) {
                return;
            }
            // Looper.prepare lets this thread own mEpgHandler; loop blocks until quit() stops the
            // looper. The handler exists before the listener is registered, so a response or
            // quit() always finds it; a quit() that came before it can only have interrupted.
            Looper.prepare();
            this.mEpgHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            EpgLoadThread.this.handleEpg((ArrayList<Epg>) msg.obj);
                            break;
                        case 2:
                            EpgLoadThread.this.quit();
                            break;
                    }
                }
            };
            // A quit() that ran before the handler existed could only interrupt the thread, so
            // this check ends run before anything is registered.
            if (isInterrupted()) {
                return;
            }
            EpgManager.getInstance().addOnEpgUpdateListener(this.mEpgListener);
            this.mEpgThreadSession = loadEpgDateItemPage(this.mWeek.getDate());
            Looper.loop();
            EpgManager.getInstance().removeOnEpgUpdateListener(this.mEpgListener);
            Clog.r("StkDateTimeshiftExoFragment", "EpgLoadThread exit run");
        }

        private int loadEpgDateItemPage(String date) {
            Clog.r("StkDateTimeshiftExoFragment", "loadEpgDateItemPage date = " + date);
            return EpgManager.getInstance().requestCatchupEpgPage(ConnectionsManager.getInstance().getDbId(), StkDateTimeshiftExoFragment.this.mServiceInfo.getSvcId(), date);
        }

        /**
         * Stores a clone of the page for its day under EPG_PARSE_LOCK, tells the UI (message 10),
         * then requests the next day from the stack or, when none is left, reports completion
         * (message 11) and quits through message 2. A null page ends the thread.
         */
        private void handleEpg(ArrayList<Epg> list) {
            if (list == null) {
                Clog.r("StkDateTimeshiftExoFragment", "handleEpg epgList is null");
                quit();
                return;
            }
            try {
                synchronized (StkDateTimeshiftExoFragment.this.EPG_PARSE_LOCK) {
                    this.mEpgThreadList = list;
                    Clog.r("StkDateTimeshiftExoFragment", "handleEpg finish (" + this.mWeek.getDate() + ")");
                    StkDateTimeshiftExoFragment.this.mEpgItemMap4EpgDate.put(this.mWeek.getDate(), (ArrayList<Epg>) this.mEpgThreadList.clone());
                    StkDateTimeshiftExoFragment.this.mHandler.sendEmptyMessage(10);
                    // Clearing the received list is harmless to the cache, because the cache holds
                    // the clone made above.
                    this.mEpgThreadList.clear();
                    if (this.mStack.size() > 0) {
                        this.mWeek = this.mStack.pop();
                        this.mEpgThreadSession = loadEpgDateItemPage(this.mWeek.getDate());
                    } else {
                        StkDateTimeshiftExoFragment.this.mHandler.sendEmptyMessage(11);
                        this.mEpgHandler.sendEmptyMessage(2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Safe to call from any thread and more than once: it detaches the listener, interrupts
         * the thread and stops its looper if the handler exists.
         */
        public void quit() {
            EpgManager.getInstance().removeOnEpgUpdateListener(this.mEpgListener);
            interrupt();
            if (this.mEpgHandler != null) {
                this.mEpgHandler.getLooper().quit();
            }
        }
    }

    /**
     * Stops any running loader and stacks the week entries that come before the current day in
     * mEpgWeekList order, plus the current day when needToday is set. Being a stack, the entry
     * just before the current day is loaded first.
     */
    private void loadPreviousAllEpg(boolean needToday) {
        stopEpgLoadThread();
        if (this.mEpgWeekList == null || this.mEpgWeekList.size() == 0 || this.mEpgWeek == null || TextUtils.isEmpty(this.mEpgWeek.getDate())) {
            Clog.r("StkDateTimeshiftExoFragment", "loadPreviousAllEpg fail");
            return;
        }
        Stack<EpgWeek> stack = new Stack<>();
        for (int i = 0; i < this.mEpgWeekList.size(); i++) {
            EpgWeek epgWeek = this.mEpgWeekList.get(i);
            Clog.r("StkDateTimeshiftExoFragment", "week date = " + epgWeek.getDate());
            if (!epgWeek.getDate().equals(this.mEpgWeek.getDate())) {
                stack.push(epgWeek);
            } else {
                if (needToday) {
                    stack.push(epgWeek);
                }
                break;
            }
        }
        if (stack.size() > 0) {
            this.mEpgLoadThread = new EpgLoadThread(stack);
            this.mEpgLoadThread.start();
        }
    }

    /**
     * Called before starting a new loader and from gotoLive, so at most one loader runs at a time.
     */
    private void stopEpgLoadThread() {
        if (this.mEpgLoadThread != null) {
            this.mEpgLoadThread.quit();
            this.mEpgLoadThread = null;
        }
    }

    /**
     * A positive stored step is used as is; 0 or less selects the automatic step.
     */
    public int getJumpInterval() {
        int i = this.mJumpInterval;
        return i <= 0 ? getAutoTime() : i;
    }

    /**
     * Takes the part of the day's duration inside its last, unfinished hour, divides it by 30 and
     * returns at least 10,000 ms. For a full day the remainder is 0, so the step is 10,000; at
     * 10:30 today it is 1,800,000 / 30 = 60,000.
     */
    public int getAutoTime() {
        if (this.mSeekBar == null) {
            return 0;
        }
        int duration = this.mTodayDuration % 3600000;
        Clog.r("StkDateTimeshiftExoFragment", "getAutoTime duration = " + duration);
        int interval = duration / 30;
        return interval > 10000 ? interval : 10000;
    }

    /**
     * Rounds down to a whole minute; for example, 35,723,000 becomes 35,700,000.
     */
    private int removeSecond(int posMs) {
        return posMs - (posMs % 60000);
    }

    /**
     * True when the date-hour being played equals the wall-clock date-hour, which onEndOfStream
     * treats as the live hour that has no next file yet.
     */
    private boolean isCurrentDateHour() {
        String currentDateHour = this.mDateTimeFormat.format(Long.valueOf(System.currentTimeMillis()));
        Clog.r("StkDateTimeshiftExoFragment", "isCurrentDateHour play date hour:" + this.mDateHour + ", current date hour:" + currentDateHour);
        return this.mDateHour.equals(currentDateHour);
    }

    /**
     * Each call posts the runnable again; mNeedAfrControl inside it keeps the activity call to
     * one.
     */
    private void startAfr() {
        Clog.r("StkDateTimeshiftExoFragment", "startAfr need afr:" + this.mNeedAfrControl);
        this.mHandler.postDelayed(this.mAfrRunnable, 5000L);
    }

    @Override
    public double getFrameRate() {
        return this.mExoTrackUtils.getFrameRate(this.mPlaybackController);
    }

    /**
     * Restores the saved audio and subtitle choices after each ready state, so they survive file
     * changes and restarts.
     */
    private void restoreTrack() {
        this.mExoTrackUtils.restoreTrack(this.mPlaybackController, C.TRACK_TYPE_AUDIO);
        this.mExoTrackUtils.restoreTrack(this.mPlaybackController, C.TRACK_TYPE_TEXT);
    }
}
