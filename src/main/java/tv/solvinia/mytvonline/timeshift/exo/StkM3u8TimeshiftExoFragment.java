package tv.solvinia.mytvonline.timeshift.exo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragmentOnce;
import tv.solvinia.mytvonline.common.constant.VodPlayerConstants;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.common.view.MenuIconButton;
import tv.solvinia.mytvonline.epg.CatchupWeekData;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.EpgWeek;
import tv.solvinia.mytvonline.exolib.upstream.SequentialDataSourceListener;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.live.page.LiveStreamInfoIcon;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftActivity;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftStkVariant;
import tv.solvinia.mytvonline.timeshift.HLSCheckThread;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

/**
 * Plays a channel's timeshift from an m3u8 playlist in the Exo player, with the control bar,
 * option menus and EPG week and page loading.
 */
public class StkM3u8TimeshiftExoFragment extends Fragment implements View.OnClickListener, IDispatchKeyEvent,
        View.OnFocusChangeListener, IAfrFragmentOnce, FrameRateGetter {

    private Animation mFadeInAni;
    private Animation mFadeOutAni;
    private Animation mShowControlAni;
    private Animation mHideControlAni;
    private Animation mScaleAni_1_1;
    private Animation mScaleAni_1_0;

    private RelativeLayout mEpgTitleView;
    private CommonTitleView mTitleView;

    private boolean DEBUG = false;

    private int mType;

    private String mStartUrl;
    private String mLastPlayUrl;
    private String mLastUpdateUrl;
    private String mLastUpdateDate4Play;

    private String mM3uUrl;
    private String mRequestDateItem;
    private int mRetryTokenUpdateCount = 0;
    private int mUpdateTokenCheckCount = 0;

    private ArrayList<ListDialogItem> mOptionItemList; // control dialog items

    private RelativeLayout mUIContainer;
    private View mActionTopView;
    private LinearLayout mActionContainer;
    private MenuIconButton mAudioTrackBtn;
    private MenuIconButton mSubtitlesBtn;
    private MenuIconButton mAspectRatio;
    private MenuIconButton mJumpIntervalBtn;
    private MenuIconButton mInfoBtn;

    private FrameLayout mRootContainer;
    private RelativeLayout mControllerView;
    private LinearLayout mOptionView;
    private SeekBar mSeekBar;
    private FrameLayout mRewindBtn;
    private FrameLayout mPrevBtn;
    private FrameLayout mPlayPauseBtn;
    private FrameLayout mNextBtn;
    private FrameLayout mForwordBtn;
    private ImageView mPlayPauseImgView;

    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;

    private VodPlayerConstants.PlaybackState mPlaybackState = VodPlayerConstants.PlaybackState.IDLE;

    private VodPlayerConstants.CloudTimeShiftOptions mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
    private VodPlayerConstants.ControlButton mControlBtnPosition = VodPlayerConstants.ControlButton.PLAY_PAUSE;
    private VodPlayerConstants.CloudTimeShiftOptions mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.NONE;
    private DialogFragment mDialog;
    private DialogFragment mOptionDialog;

    /**
     * Locale.US keeps digits and separators fixed whatever the device locale is. Every field is
     * zero padded and hours are 24-hour. SimpleDateFormat is not thread-safe, so an instance must
     * not be used from two threads at once.
     */
    private SimpleDateFormat mPlayUrlDateFormat = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss", Locale.US);
    private SimpleDateFormat mEpgDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private Object EPG_PARSE_LOCK = new Object();

    private String mLiveStreamResolution;
    private LiveStreamInfoIcon mIconAfr;

    private BrowseFrameLayout mBrowseFrame;

    private FrameLayout mExoPlayerView;
    ExoCloudTimeshiftTrackUtils mExoTrackUtils;
    private int mUrlErrorCount = 0;
    PlaybackController mPlaybackController = null;
    private String mExoUserAgent = "Exo";
    private TextView mDebugTextView;

    // EPG
    private EpgWeek mEpgWeek;
    private ArrayList<EpgWeek> mEpgWeekList;
    private Map<String, EpgWeek> mEpgWeekMap;

    private Epg mEpgInfo;
    private ArrayList<Epg> mEpgList;
    private Map<String, ArrayList<Epg>> mEpgItemMap4EpgDate;
    private int mReqEpgItemType;
    private EpgLoadThread mEpgLoadThread;

    private int mReqPosition = -1;
    private String mM3uFileNameHeader;
    private String mM3uFileNameTail;
    private String mM3uFileExtension;
    private String mM3uToken;
    private ServiceInfo mChannelInfo;
    private String mM3uFileName;
    private String mM3uUrlPrefix;

    private int mReqSession;
    private PowerManager.WakeLock mWakeLock = null;

    public StkM3u8TimeshiftExoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
      super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Clog.r("StkM3u8TimeshiftExoFragment", "onCreate");
        super.onCreate(savedInstanceState);

        initData();

        loadAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mExoTrackUtils.init(getActivity(), ConnectionsManager.getInstance().getDbId(), mChannelInfo);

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

        // With no start URL there is nothing to play, so return to live before any UI or EPG
        // setup.
        if (TextUtils.isEmpty(mStartUrl)) {
          gotoLive();
          return;
        }

        // Type 3 stays only when no EPG entry was given. Once playback has been requested it
        // becomes 2, before loadEpgDate runs in either case.
        mReqEpgItemType = 3;

        Clog.r("StkM3u8TimeshiftExoFragment", "onActivityCreated epginfo:" + mEpgInfo);

        if (mEpgInfo != null) {
            // A failed timeshift setup for the given EPG entry also falls back to live.
            if (!initTimeShiftInfo(mEpgInfo)) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onActivityCreated init timeshift fail");
                gotoLive();
                return;
            }

            initUI();

            // The seek bar gets today's duration and position before the first playlist request,
            // so the bar shows the start point while loading.
            mSeekBar.setSecondaryProgress(mTodayDurationMs);
            mSeekBar.setProgress(mTodayPositionMs);
            mCurrentTimeView.setText(formatTimeSignatureMilliSec(mTodayPositionMs));

            // Set before updatePlaylist so the request state is already in place when playlist
            // handling starts.
            mLastReqPlayState = 1;

            updatePlaylist(mM3uUrl);

            mReqEpgItemType = 2;
        }

        Clog.r("StkM3u8TimeshiftExoFragment", "onActivityCreated mReqEpgItemType:" + mReqEpgItemType);

        // EPG dates are loaded whether or not playback was started above.
        loadEpgDate();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so updates arrive only while the fragment
        // is started.
        EpgManager.getInstance().addOnEpgUpdateListener(mEpgUpdateListener);
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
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
        Clog.r("StkM3u8TimeshiftExoFragment", "onStop");
        super.onStop();
        // Every pending handler message and callback is dropped before the listeners are removed.
        // Stopping always ends timeshift and returns to live, so nothing queued here may run
        // afterwards.
        mHandler.removeCallbacksAndMessages(null);

        EpgManager.getInstance().removeOnEpgUpdateListener(mEpgUpdateListener);
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);

        gotoLive();
    }

    @Override
    public void onDestroyView() {
        stopUpdatePlaylist();
        stopUpdateToken();
        mExoTrackUtils.release();
        // The AFR runnable and queued messages are removed here so they do not run after the view
        // is gone.
        mHandler.removeCallbacks(mAfrRunnable);
        mHandler.removeMessages(12);
        mHandler.removeMessages(7);
        if (mHLSCheckThread != null) {
            mHLSCheckThread.setCancel();
            mHLSCheckThread = null;
        }
        // Dropping the future leaves getNextStream as the only place that sets it again.
        mNextStreamFuture = null;
        // Dismissal errors are logged and swallowed so the rest of the teardown still runs.
        try {
            // Only visible dialogs are dismissed and cleared; a dialog that is not visible keeps
            // its reference.
            if (mDialog != null && mDialog.isVisible()) {
                mDialog.dismiss();
                mDialog= null;
            }
            if (mOptionDialog != null && mOptionDialog.isVisible()) {
                mOptionDialog.dismiss();
                mOptionDialog= null;
            }
        } catch (Exception ex) {
            Log.e("StkM3u8TimeshiftExoFragment", "onDestroyView dialog close error = " + ex.getMessage());
        }

        if (mPowerReceiver != null) {
            getActivity().unregisterReceiver(mPowerReceiver);
        }

        stopControlTimer();
        stopSeekBar();

        // The player is released last, after the handler, threads and dialogs have been stopped.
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
    public void onClick(View v) {
      switch (v.getId()) {
          case R.id.play_pause_container:
              togglePlayPause();
              break;

          case R.id.forward_container:
              forward();
              break;

          case R.id.rewind_container:
              rewind();
              break;

          case R.id.audiotrack_container:
              showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK);
              break;

          case R.id.subtitles_container:
              showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE);
              break;

          case R.id.audiomode_container:
              showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO);
              break;

          case R.id.jump_interval_container:
              showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL);
              break;

          case R.id.info_container:
              showInfoDialog();
              break;

          default:
              break;
      }
    }

    /**
     * All cross-thread events are delivered through this handler.
     */
    private Handler mHandler = new UiHandler(this);

    private String mNoInfoStr;

    private CloudTimeshiftStkVariant mResolutionVariant; // for exo player resolution
    private UpdatePlaylistThread mUpdatePlaylistThread;

    private CloudTimeshiftActivity mParentActivity;
    private int mJumpInterval;
    private int mStartDuration;
    private int mStartPosition;
    private int mTimeOffsetHour;
    private long mDateTimeMs;
    private int mTodayDurationMs;
    private int mTodayPositionMs;
    private String mDate;
    private int mControlBarTimeout;
    private MediaSource mMediaSource;

    private int mEpgCheckCount4Seek;
    private int mLastReqPlayState;
    private long mPlayTimeMs;
    private long mRequestTimeMs;
    private long mFirstDurationUtcMs;
    private long mFirstPositionUtcMs;
    private long mMaxNextDateMs;
    private long mMaxPrevDateMs;

    private boolean mNeedAfrControl;

    private long mFirstPlayRequestTimeMs;

    /**
     * Readers iterate over a snapshot, so a list changed by another thread never throws
     * ConcurrentModificationException for them.
     */
    private CopyOnWriteArrayList<String> mPlaylist;

    private HLSCheckThread mHLSCheckThread;
    private CommonFuture<Uri> mNextStreamFuture;

    private StkM3uExoTransferListener mExoTransferListener;
    private StkM3uExoPlayerListener mExoPlayerListener;

    private final Animation.AnimationListener mFadeInAniListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        // Once the controls have faded in, the seek bar takes focus so key input lands on it.
        @Override
        public void onAnimationEnd(Animation animation) {
            mSeekBar.requestFocus();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        };

    private Animation.AnimationListener mFadeOutAniListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        // Focus moves to the root container because views inside the now hidden container can no
        // longer hold it.
        @Override
        public void onAnimationEnd(Animation animation) {
            mUIContainer.setVisibility(View.GONE);
            mRootContainer.requestFocus();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Every callback is empty; this class only fulfils the TransferListener contract.
     */
    public class StkM3uExoTransferListener implements TransferListener {

        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {

        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }
    }

    private boolean mIsGotoLive = false;
    private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onReceive action = " + intent.getAction());
            // Screen off leaves timeshift and returns to live; screen on needs no action.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                gotoLive();

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // nothing to do on screen on
            }
        }
    };

    private Runnable mAfrRunnable = new Runnable() {
        @Override
        public void run() {

            // AFR is started at most once per request: the flag is cleared after the call. This
            // assumes the host activity is a CloudTimeshiftActivity.
            if (mNeedAfrControl) {
                CloudTimeshiftActivity activity = (CloudTimeshiftActivity )getActivity();
                activity.startAfr();
                mNeedAfrControl = false;
            }
        }
    };

    private DialogInterface.OnDismissListener mDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clearing the reference keeps mDialog pointing only at a dialog still on screen.
            mDialog = null;
        }
    };

    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int msgId, Bundle bundle) {
            switch(msgId) {
                case 4117:
                case 4632:
                    // Only these two notify ids are forwarded, with their bundle as the message
                    // object; all others are ignored.
                    mHandler.sendMessage(mHandler.obtainMessage(msgId, bundle));
                    break;
            }
        }
    };

    private EpgManager.OnEpgUpdateListener mEpgUpdateListener = new EpgManager.OnEpgUpdateListener() {

        @Override
        public void onCatchupEpgWeekUpdated(int dbId, int reqSession, CatchupWeekData tmpWeekInfo) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgWeekUpdated session = " + reqSession);
            Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgWeekUpdated req session = " + mReqSession);
            // Only responses to the latest request session are forwarded; results from an earlier
            // request are dropped here.
            if (mReqSession != reqSession) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgWeekUpdated mismatch session");
                return;
            }

            // EPG callbacks are posted to mHandler as messages 20 to 23 instead of being handled
            // on the calling thread.
            mHandler.sendMessage(mHandler.obtainMessage(20, tmpWeekInfo));
        }

        @Override
        public void onCatchupEpgWeekError(int dbId, int reqSession) {
            mHandler.sendEmptyMessage(21);
        }

        @Override
        public void onCatchupEpgPageUpdated(int dbId, int reqSession, ArrayList<Epg> epgList) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgPageUpdated session = " + reqSession);
            Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgPageUpdated req session = " + mReqSession);
            // Page results use the same session filter as week results.
            if (mReqSession != reqSession) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgPageUpdated mismatch session");
                return;
            }

            mHandler.sendMessage(mHandler.obtainMessage(22, epgList));
        }

        @Override
        public void onCatchupEpgPageError(int dbId, int reqSession) {
            mHandler.sendEmptyMessage(23);
        }
    };

    ExtractorsFactory mExtractorsFactory = new DefaultExtractorsFactory();

    private SequentialDataSourceListener mSequentialListener = new SequentialDataSourceListener() {
        @Override
        public boolean onEndOfStream(Uri endUrl) {
          Clog.r("StkM3u8TimeshiftExoFragment", "onEndOfStream last uri : " + mLastPlayUrl);
          return true;
        }

        // The future is kept in mNextStreamFuture so onDestroyView can drop it.
        @Override
        public CommonFuture<Uri> getNextStream() {
            mNextStreamFuture = updateNextVodUrl();
            Clog.r("StkM3u8TimeshiftExoFragment", "getNextStream mNextVodCommonFuture:" + mNextStreamFuture);
            return mNextStreamFuture;

        }
    };

}
