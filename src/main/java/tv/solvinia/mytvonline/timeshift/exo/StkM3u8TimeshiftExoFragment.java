/*
 * Plays a channel's server-side timeshift on an ExoPlayer controller. It builds a playlist URL
 * from a prefix, a header-seconds-tail file name and a token, downloads the playlist on
 * UpdatePlaylistThread and queues the segment paths in mPlaylist. A seamless data source then
 * pulls those segments one after another through getNextStream. All UI-side work is serialized
 * through the UiHandler message codes, which cover playlist batches, scheduled refreshes, token
 * refresh and its timeout, seek debounce, EPG replies and loading timeouts. A day-long seek bar
 * plus rewind and forward move the play point by rebuilding the URL from a new absolute request
 * time, within a 14-day window. EPG week and day pages are loaded to show the current program
 * title. A separate looper thread walks back through the earlier days.
 */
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

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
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
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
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
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.dialog.TrackRestrictedDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.exolib.extractor.SolviniaTsExtractor;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaSeamlessHttpDataSource;
import tv.solvinia.mytvonline.exolib.util.NotifyConnector;
import tv.solvinia.mytvonline.exoplayer.PlaybackControllerException;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackControllerFactory;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleTrackNameProvider;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.player.ExoOptionsItem;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftStkVariantData;
import tv.solvinia.mytvonline.timeshift.HLSCheckCallback;
import tv.solvinia.mytvonline.vod.dialog.VodPlayerInfoDialog;
import tv.solvinia.netlib.BaseDownloader;
import tv.solvinia.netlib.OkDownloader;

/**
 * Fragment hosted only by CloudTimeshiftActivity; it casts getActivity() to that class for
 * loading, AFR, ratio and key-block calls. It receives keys through IDispatchKeyEvent rather than
 * a focused view, and reports frame rate and AFR icon views to the AFR code. Lifecycle order
 * matters: initData fills arguments and URL parts in onCreate, views exist after onCreateView, and
 * onActivityCreated starts either playback or the EPG loading that will start it.
 */
public class StkM3u8TimeshiftExoFragment extends Fragment implements View.OnClickListener, IDispatchKeyEvent,
        View.OnFocusChangeListener, IAfrFragmentOnce, FrameRateGetter {
    private static final String TAG = "StkM3u8TimeshiftExoFragment";
    /**
     * Handler code carrying a boxed absolute request time in ms. Rewind and forward remove any
     * pending one and post a new one 1000 ms later, so a burst of presses reloads the stream only
     * once, for the last target.
     */
    private static final int TIMEMSG_JUMP = 8;
    /**
     * 86,400,000 ms. It is the seek bar maximum, the full playable length of a past day, and the
     * step rewind and forward take when they cross midnight.
     */
    private static final long MAX_DURATION_TIME = TimeUnit.DAYS.toMillis(1);
    private static final String TAG_VIDEO_ERROR_DIALOG = "OneButtonDialog";
    private static final String TAG_OPTION_DIALOG = "ListDialog";
    private static final String FRAGMENT_TAG = "StkM3u8TimeshiftExoFragment";
    /**
     * Posted 180,000 ms after showLoading; hideLoading removes it. If it still fires,
     * handleLoadingTimeout opens the video error dialog.
     */
    private static final int MSG_OVERFLOW_LOADING = 7;
    /**
     * Shares code 9 with MSG_VOW_DIALOG_SCREEN; UiHandler maps 9 to gotoLive, so a date string
     * that cannot be parsed ends timeshift.
     */
    private static final int MSG_PROGRAM_NOT_EXIST = 9;
    /**
     * Closes the end-of-time dialog after AUTO_HIDE_DIALOG_TIME. Every other dialog opener removes
     * it first, so a pending timer cannot dismiss the dialog shown after it.
     */
    private static final int MSG_STOP_AUTO_EXIT = 12 ;
    private static final int AUTO_HIDE_DIALOG_TIME = 10000;
    /**
     * Code 1; showControlBar reposts it with the OSD timeout on each key press, and the handler
     * then calls hideControlBar.
     */
    private static final int MSG_CONTROL_BAR_HIDE_TIMEOUT = 1;
    private static final int MSG_CREATE_PLAYER = 8;
    private static final int MSG_VOW_DIALOG_SCREEN = 9;
    // search mode passed to updateEpgUI(int) while seeking
    private static final int EPG_PROGRAM_ONLY = 2;
    /**
     * Values of mLastReqPlayState that handleM3uParseSuccess treats as "start a new player with
     * the first queued segment"; the full set of states is described on that field.
     */
    private static final int LAST_REQ_PLAY_STATE_READY = 1;
    private static final int LAST_REQ_PLAY_STATE_NONE = 3;
    /**
     * Tells handleInfoEpgPage what to do after storing a day page: NONE only refreshes the title,
     * PREVIOUS starts loading earlier days, and ALL first starts playback from the current time
     * and then loads earlier days.
     */
    private static final int EPG_ITEM_TYPE_NONE = 1;
    private static final int EPG_ITEM_TYPE_PREVIOUS = 2;
    private static final int EPG_ITEM_TYPE_ALL = 3;


    /**
     * Fade animations for the whole UI container; their listeners move focus to the seek bar when
     * fade-in ends and to the root container when fade-out ends.
     */
    private Animation mFadeInAni;
    private Animation mFadeOutAni;
    private Animation mShowControlAni;
    private Animation mHideControlAni;
    /**
     * Scale animations loaded in loadAnimation with fill-after set, so a view keeps the end scale
     * when one finishes.
     */
    private Animation mScaleAni_1_1;
    private Animation mScaleAni_1_0;

    private RelativeLayout mEpgTitleView;
    private CommonTitleView mTitleView;

    /**
     * When true, shows the debug text overlay fed by the controller and logs the player position
     * on every seek tick.
     */
    private boolean DEBUG = false;

    /**
     * Taken from the "type" argument. The value 3 makes handleStkTimeShift route a fresh timeshift
     * URL through checkHLS; any other value parses the URL directly. checkHLS itself sets 3 once
     * it has switched to a variant track.
     */
    private int mType;

    /**
     * "url" argument; parsed in initData, and when empty onActivityCreated returns to live without
     * building the player.
     */
    private String mStartUrl;
    /**
     * Segment URL handed to the player by playVideo, taken from the head of mPlaylist.
     */
    private String mLastPlayUrl;
    /**
     * Last segment URL delivered to the data source through a next-stream future.
     */
    private String mLastUpdateUrl;
    /**
     * Raw playlist item last removed by getNextUrl. Its date stamp lets restartPlay and
     * handleM3uUrlUpdate work out where playback had reached.
     */
    private String mLastUpdateDate4Play;

    /**
     * Playlist URL in the form prefix + header-seconds-tail + "?" + token. It is rebuilt whenever
     * the request time or the token changes.
     */
    private String mM3uUrl;
    /**
     * mRequestTimeMs written with mPlayUrlDateFormat; also the string parsed back into
     * mRequestTimeMs when resuming from a playlist item.
     */
    private String mRequestDateItem;
    /**
     * Number of token requests in a row that hit the 30-second timeout; above 10,
     * handleTokenUpdateTimeout stops everything and shows the error dialog.
     */
    private int mRetryTokenUpdateCount = 0;
    /**
     * Playlist downloads since the last token refresh, counted in requestPlaylist. Above 2000, the
     * next UpdatePlaylistThread requests a token instead of downloading; at the 10-second refresh
     * pace that is at least about five and a half hours.
     */
    private int mUpdateTokenCheckCount = 0;

    /**
     * Click listeners index this list with the position the dialog reports, so it must be the same
     * list the open dialog was built from.
     */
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

    /**
     * Play/pause flag kept by the fragment itself. play, pause, stopVideo and handleReady set it;
     * togglePlayPause and MEDIA_PLAY read it instead of asking the player.
     */
    private VodPlayerConstants.PlaybackState mPlaybackState = VodPlayerConstants.PlaybackState.IDLE;

    /**
     * Last focused option button and control button, recorded by onFocusChange. Vertical focus
     * search returns to them, so moving between the two rows lands where the user left off.
     */
    private VodPlayerConstants.CloudTimeShiftOptions mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
    private VodPlayerConstants.ControlButton mControlBtnPosition = VodPlayerConstants.ControlButton.PLAY_PAUSE;
    /**
     * Set to the option whose dialog was opened last (aspect ratio, jump interval or info).
     */
    private VodPlayerConstants.CloudTimeShiftOptions mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.NONE;
    /**
     * The one main dialog. showDialog dismisses the previous one before storing the new one, and
     * the dismiss listener clears the field.
     */
    private DialogFragment mDialog;
    /**
     * Track or jump-interval list dialog, tracked apart from mDialog so an option list and a main
     * dialog are closed independently.
     */
    private DialogFragment mOptionDialog;

    /**
     * Parses the date stamp found inside playlist items. handleM3uUrlUpdate and restartPlay set it
     * to UTC before parsing; the zone then stays set on this shared instance for later format
     * calls.
     */
    private SimpleDateFormat mPlayUrlDateFormat = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss", Locale.US);
    /**
     * Day key in the default time zone. parse(format(t)) yields local midnight of t, which is the
     * base of every day offset in the fragment.
     */
    private SimpleDateFormat mEpgDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Held by EpgLoadThread while it stores a finished day page into mEpgItemMap4EpgDate.
     */
    private Object EPG_PARSE_LOCK = new Object();

    /**
     * Resolution argument; checkHLS prefers the variant with this resolution and falls back to the
     * highest one.
     */
    private String mLiveStreamResolution;
    private LiveStreamInfoIcon mIconAfr;

    private BrowseFrameLayout mBrowseFrame;

    private FrameLayout mExoPlayerView;
    /**
     * Track helper created in initData, bound to the activity, db id and channel in onCreateView,
     * and released in onDestroyView.
     */
    ExoCloudTimeshiftTrackUtils mExoTrackUtils;
    private int mUrlErrorCount = 0;
    /**
     * Created lazily by playVideo and released by each handleChangeSeek and by onDestroyView, so
     * every seek starts from a fresh player.
     */
    PlaybackController mPlaybackController = null;
    private String mExoUserAgent = "Exo";
    private TextView mDebugTextView;

    // EPG
    private EpgWeek mEpgWeek;
    /**
     * Days from the week reply, in the order received; loadPreviousAllEpg walks it to find the
     * days before the current one.
     */
    private ArrayList<EpgWeek> mEpgWeekList;
    /**
     * Same days keyed by EpgWeek.getDate(); rewind, forward and getEpgInfo look them up with
     * mDate-style "yyyy-MM-dd" strings.
     */
    private Map<String, EpgWeek> mEpgWeekMap;

    /**
     * Program at the current play point. It comes first from the "current_epg" argument, is then
     * replaced by updateEpgUI, and is the source of the title and of the info dialog.
     */
    private Epg mEpgInfo;
    /**
     * Program list of the day being watched; it is the first list getEpgInfo searches.
     */
    private ArrayList<Epg> mEpgList;
    /**
     * Day key to program list, filled with clones by handleInfoEpgPage on the UI thread and by
     * EpgLoadThread on its own thread.
     */
    private Map<String, ArrayList<Epg>> mEpgItemMap4EpgDate;
    private int mReqEpgItemType;
    private EpgLoadThread mEpgLoadThread;

    /**
     * Position to seek to when the player next becomes ready; -1 means none, and playVideo and
     * stopVideo reset it.
     */
    private int mReqPosition = -1;
    /**
     * Parts of the playlist URL, filled by parseServerUrl and handleStkTimeshift4Parse. The header
     * and tail surround the request time in seconds, and the token is the query string without
     * "?".
     */
    private String mM3uFileNameHeader;
    private String mM3uFileNameTail;
    private String mM3uFileExtension;
    private String mM3uToken;
    private ServiceInfo mChannelInfo;
    private String mM3uFileName;
    private String mM3uUrlPrefix;

    /**
     * Id of the latest EPG week, EPG page or timeshift-URL request. All three share it, so only
     * the reply to whichever request was made last passes the session checks.
     */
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

        if (TextUtils.isEmpty(mStartUrl)) {
          gotoLive();
          return;
        }

        mReqEpgItemType = 3;

        Clog.r("StkM3u8TimeshiftExoFragment", "onActivityCreated epginfo:" + mEpgInfo);

        if (mEpgInfo != null) {
            if (!initTimeShiftInfo(mEpgInfo)) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onActivityCreated init timeshift fail");
                gotoLive();
                return;
            }

            initUI();

            mSeekBar.setSecondaryProgress(mTodayDurationMs);
            mSeekBar.setProgress(mTodayPositionMs);
            mCurrentTimeView.setText(formatTimeSignatureMilliSec(mTodayPositionMs));

            mLastReqPlayState = 1;

            updatePlaylist(mM3uUrl);

            mReqEpgItemType = 2;
        }

        Clog.r("StkM3u8TimeshiftExoFragment", "onActivityCreated mReqEpgItemType:" + mReqEpgItemType);

        loadEpgDate();
    }


    @Override
    public void onStart() {
        super.onStart();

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
        mHandler.removeCallbacks(mAfrRunnable);
        mHandler.removeMessages(MSG_STOP_AUTO_EXIT);
        mHandler.removeMessages(MSG_OVERFLOW_LOADING);
        if (mHLSCheckThread != null) {
            mHLSCheckThread.setCancel();
            mHLSCheckThread = null;
        }
        mNextStreamFuture = null;
        try {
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
     * Bound to the looper of the thread that constructs the fragment. Every message code in
     * UiHandler runs here, including those posted from UpdatePlaylistThread, EpgLoadThread and the
     * listeners.
     */
    private Handler mHandler = new UiHandler(this);

    private String mNoInfoStr;

    private CloudTimeshiftStkVariant mResolutionVariant; // for exo player resolution
    /**
     * At most one runs; updatePlaylist cancels and drops the previous thread before starting a new
     * one.
     */
    private UpdatePlaylistThread mUpdatePlaylistThread;

    private CloudTimeshiftActivity mParentActivity;
    /**
     * Jump step in ms from the preference. initData raises anything below 60,000 to 60,000, so the
     * automatic step is used only after the jump dialog stores 0.
     */
    private int mJumpInterval;
    private int mStartDuration;
    private int mStartPosition;
    private int mTimeOffsetHour;
    /**
     * Local midnight of mDate in ms; adding mTodayPositionMs gives the absolute play time.
     */
    private long mDateTimeMs;
    /**
     * Playable length of mDate: the ms from midnight to now when mDate is today, otherwise
     * 86,400,000. It drives the seek bar's secondary progress and the forward limit.
     */
    private int mTodayDurationMs;
    /**
     * Offset of the play point from midnight of mDate, shown as seek bar progress and as the
     * current time text.
     */
    private int mTodayPositionMs;
    private String mDate;
    /**
     * OSD preference in seconds times 1000; 0 keeps the control bar up until it is hidden by a
     * key.
     */
    private int mControlBarTimeout;
    private MediaSource mMediaSource;

    /**
     * Seek ticks since the last playVideo. The EPG title is refreshed on the tenth tick only,
     * since the counter is reset only by initPlayVod.
     */
    private int mEpgCheckCount4Seek;
    /**
     * Playback request state: 0 means nothing pending; 1 means start on the first playlist batch;
     * 2 means the data source waits on mNextStreamFuture for a segment; 3 means start after a
     * seek; 4 means that, after an error, the next batch triggers a full reload from
     * mRequestTimeMs.
     */
    private int mLastReqPlayState;
    private long mPlayTimeMs;
    /**
     * Absolute time the playlist is requested from, always cut to a whole minute before it is
     * placed into the file name as seconds.
     */
    private long mRequestTimeMs;
    private long mFirstDurationUtcMs;
    private long mFirstPositionUtcMs;
    /**
     * Midnight of the first day minus 14 days (1,209,600,000 ms); rewind stops moving to earlier
     * days at this bound.
     */
    private long mMaxNextDateMs;
    private long mMaxPrevDateMs;

    /**
     * True until the AFR runnable has run once or gotoLive has cleared it, so AFR starts at most
     * once per fragment.
     */
    private boolean mNeedAfrControl;

    /**
     * Request time of the media source now playing; handleUpdateSeek adds the player position to
     * it to get the absolute play time.
     */
    private long mFirstPlayRequestTimeMs;

    /**
     * Queue of segment paths still to play. handleM3uParseSuccess appends to it, and getNextUrl
     * removes its head, including when called through the data source's getNextStream callback.
     */
    private CopyOnWriteArrayList<String> mPlaylist;

    private HLSCheckThread mHLSCheckThread;
    /**
     * Future last returned to the data source. If it was returned empty, handleM3uParseSuccess
     * fills it when new items arrive while the state is 2.
     */
    private CommonFuture<Uri> mNextStreamFuture;

    private StkM3uExoTransferListener mExoTransferListener;
    private StkM3uExoPlayerListener mExoPlayerListener;

    /**
     * When fade-in ends the seek bar takes focus, so left and right keys act as rewind and forward
     * straight away.
     */
    private final Animation.AnimationListener mFadeInAniListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mSeekBar.requestFocus();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        };

    /**
     * Fade-out only animates, so the container is set GONE here; focus moves to the root so keys
     * still reach dispatchKeyEvent.
     */
    private Animation.AnimationListener mFadeOutAniListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mUIContainer.setVisibility(View.GONE);
            mRootContainer.requestFocus();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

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
    /**
     * Registered in powerControllerInit and unregistered in onDestroyView. Screen off leaves
     * timeshift through gotoLive; screen on does nothing.
     */
    private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onReceive action = " + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                gotoLive();

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // nothing to do on screen on
            }
        }
    };

    /**
     * Posted 5 s after each ready state. The flag makes it start AFR on the activity only once,
     * and gotoLive clears the flag so it does nothing after leaving.
     */
    private Runnable mAfrRunnable = new Runnable() {
        @Override
        public void run() {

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
            mDialog = null;
        }
    };

    /**
     * Forwards only the two timeshift-URL notifications, using the notify id as the handler's what
     * and the bundle as obj. UiHandler dispatches them to handleStkTimeShift and
     * handleStkTimeShiftError.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int msgId, Bundle bundle) {
            switch(msgId) {
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_GetTimeshiftUrl:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_GetTimeshiftUrl:
                    mHandler.sendMessage(mHandler.obtainMessage(msgId, bundle));
                    break;
            }
        }
    };

    /**
     * Week and page replies whose session equals mReqSession are passed to the UI handler as what
     * 20 and 22; the error callbacks post 21 and 23 without a session check.
     */
    private EpgManager.OnEpgUpdateListener mEpgUpdateListener = new EpgManager.OnEpgUpdateListener() {

        @Override
        public void onCatchupEpgWeekUpdated(int dbId, int reqSession, CatchupWeekData tmpWeekInfo) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgWeekUpdated session = " + reqSession);
            Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgWeekUpdated req session = " + mReqSession);
            if (mReqSession != reqSession) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgWeekUpdated mismatch session");
                return;
            }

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

    /**
     * Attached to every media source built by buildMediaSource. The data source calls
     * getNextStream when it needs the next segment, so the player moves across segments without a
     * new source.
     */
    private SequentialDataSourceListener mSequentialListener = new SequentialDataSourceListener() {
        @Override
        public boolean onEndOfStream(Uri endUrl) {
          Clog.r("StkM3u8TimeshiftExoFragment", "onEndOfStream last uri : " + mLastPlayUrl);
          return true;
        }

        @Override
        public CommonFuture<Uri> getNextStream() {
            // The future is already filled when a segment is queued. Otherwise it stays empty and
            // the state becomes 2, so the next playlist batch fills it in handleM3uParseSuccess.
            mNextStreamFuture = updateNextVodUrl();
            Clog.r("StkM3u8TimeshiftExoFragment", "getNextStream mNextVodCommonFuture:" + mNextStreamFuture);
            return mNextStreamFuture;

        }
    };


    /**
     * Returns true when the key is consumed. Media and navigation keys first show the control bar,
     * then act; a false return lets the focused view handle the key as well.
     */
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

        // Back acts on key down, so the matching up event is swallowed to stop it reaching the
        // activity.
        if (keyAction == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        // Without a root view the control views cannot be touched, so every key is consumed and
        // ignored.
        if (getView() == null) {
            Clog.r("StkM3u8TimeshiftExoFragment", "dispatchKeyEvent root view is null - do not key action");
            return true;
        }

        // While the activity's loading block is up, only back or escape down acts (hiding the bar
        // or opening the exit dialog); all other keys are swallowed.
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

        // The first switch only shows the control bar and falls through to the second, which
        // performs the action.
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
                    // Forward and rewind have no click listener (initUI clears them), so Enter on
                    // them is handled here; false is returned so the focused view still sees the
                    // key.
                    if (mForwordBtn.hasFocus()) {
                        onClick(mForwordBtn);
                        return false;
                    } else if (mRewindBtn.hasFocus()) {
                        onClick(mRewindBtn);
                        return false;
                    }
                    // With the bar hidden, Enter both reveals it and toggles play/pause in one
                    // press.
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

                // Play only resumes from the paused state; in any other state the key is consumed
                // with no effect.
                case KeyEvent.KEYCODE_MEDIA_PLAY: {
                    if (mPlaybackState == VodPlayerConstants.PlaybackState.PAUSED) {
                        play();
                    }
                }
                return true;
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
                // Left and right step in time only while the seek bar has focus; elsewhere they
                // return false so focus moves normally.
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

        return false;
    }


    /**
     * Records which control or option button gained focus. Focus search later returns to it; focus
     * loss is ignored.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        int id = view.getId();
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


    /**
     * Runs in onCreate. It resets every session field, then reads the arguments and splits the
     * start URL, because later steps read the URL parts before any server reply.
     */
    private void initData() {
        mParentActivity = (CloudTimeshiftActivity) getActivity();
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

        // Without arguments the start URL stays null, and onActivityCreated then returns to live.
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            mChannelInfo = arguments.getParcelable("service_info");
            mEpgInfo = (Epg) arguments.getSerializable("current_epg");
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
            // again by that reset. Without a URL onActivityCreated returns to live.
            if (!TextUtils.isEmpty(mStartUrl)) {
                parseServerUrl(mStartUrl);
            }
        }

        // A stored interval below one minute, including the default 0, is raised to 60,000 ms
        // here.
        mJumpInterval = PrefManager.getInstance().getInt("pref_server_timeshift_interval", 0);
        if (mJumpInterval < 60 * 1000) {
            mJumpInterval = 60 * 1000;
        }

        // Placeholder; onActivityCreated always replaces it with ALL or PREVIOUS before the first
        // EPG reply.
        mReqEpgItemType = 1;
        mNoInfoStr = getString(R.string.no_information);
        mNeedAfrControl = true;
        mReqPosition = -1;

        // Created here rather than in onCreateView because onCreateView calls init on it before
        // inflating.
        mExoTrackUtils = new ExoCloudTimeshiftTrackUtils();
        mPlaylist = new CopyOnWriteArrayList<String>();
    }



    /**
     * Fill-after keeps the scaled size after the animation ends instead of snapping back.
     */
    private void loadAnimation() {
        mScaleAni_1_0 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_1_0);
        mScaleAni_1_0.setFillAfter(true);

        mScaleAni_1_1 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_1_1);
        mScaleAni_1_1.setFillAfter(true);
    }


    /**
     * Builds the control overlay inside action_container in this order: EPG title row, controller
     * with the seek bar, then the option row. It ends with the overlay hidden.
     */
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
        mControllerView = (RelativeLayout) inflater.inflate(R.layout.vod_player_control, mActionContainer, false);
        mSeekBar = mControllerView.findViewById(R.id.seek_bar);
        // 24 hours in milliseconds
        mSeekBar.setMax(86400000);
        mCurrentTimeView = mControllerView.findViewById(R.id.current_time);
        mTotalTimeView = mControllerView.findViewById(R.id.total_time);
        mTotalTimeView.setText(formatTimeSignatureMilliSec(86400000));
        mPrevBtn = mControllerView.findViewById(R.id.previous_container);
        // Previous and next stay invisible; only rewind, play/pause and forward act, though focus
        // search can still return them.
        mPrevBtn.setVisibility(View.INVISIBLE);
        mRewindBtn = mControllerView.findViewById(R.id.rewind_container);
        mPlayPauseBtn = mControllerView.findViewById(R.id.play_pause_container);
        mPlayPauseImgView = mControllerView.findViewById(R.id.play_pause_icon);
        mForwordBtn = mControllerView.findViewById(R.id.forward_container);
        mNextBtn = mControllerView.findViewById(R.id.next_container);
        mNextBtn.setVisibility(View.INVISIBLE);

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

        mEpgTitleView.setLayoutParams(params);
        mActionContainer.addView(mEpgTitleView);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_control_epg_margin_top);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_margin_left);
        params.width = getResources().getDimensionPixelSize(R.dimen.vod_player_control_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_height);

        // Both rows get fixed widths from dimensions, so the title row and the controller line up
        // on the left margin.
        mControllerView.setLayoutParams(params);
        mActionContainer.addView(mControllerView);

        initOptionButton();
        mTitleView.hideTitle();
        mDebugTextView = view.findViewById(R.id.debugText);
        if (DEBUG) {
            mDebugTextView.setVisibility(View.VISIBLE);
        }
        // Resets the seek bar to 0..86,400,000 with empty progress before any time is known.
        initControlBar();
        mUIContainer.setVisibility(View.GONE);
    }


    /**
     * Inflates the option row and labels its five buttons. Aspect ratio and info get their click
     * listeners only in initUI, so they do nothing before initUI runs.
     */
    private void initOptionButton() {
        mOptionView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.recordings_player_option, mActionContainer, false);

        mAudioTrackBtn = mOptionView.findViewById(R.id.audiotrack_container);
        mAudioTrackBtn.setIcon(R.drawable.ic_audiotrack);
        mAudioTrackBtn.setText(getString(R.string.audio_track));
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
        mJumpIntervalBtn.setNextFocusRightId(R.id.info_container);

        mInfoBtn = mOptionView.findViewById(R.id.info_container);
        mInfoBtn.setVisibility(View.VISIBLE);
        mInfoBtn.setIcon(R.drawable.ic_info);
        mInfoBtn.setText(getString(R.string.info));

        int height = getResources().getDimensionPixelOffset(R.dimen.vod_player_option_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        mOptionView.setLayoutParams(params);

        mActionContainer.addView(mOptionView);
    }


    /**
     * Wires focus, clicks and seek bar listeners. It is called only once timeshift info is ready,
     * from onActivityCreated or handleInfoEpgPage, so controls become active only when a start
     * time exists.
     */
    private void initUI() {
        mBrowseFrame.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onRequestFocusInDescendants direction = " + direction + " rect: " + previouslyFocusedRect);
                return false;
            }

            @Override
            public void onRequestChildFocus(View view, View view1) {
                // Any child focus change inside the frame runs scrollController.
                scrollController();
            }
        });

        // Overrides vertical focus moves between the rows so they return to the last focused
        // button of the target row. Returning null keeps the default search.
        mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                int id = focused.getId();

                if (direction == View.FOCUS_DOWN) {
                    switch (id) {
                        case R.id.previous_container:
                        case R.id.rewind_container:
                        case R.id.play_pause_container:
                        case R.id.forward_container:
                        case R.id.next_container:
                            Clog.r("StkM3u8TimeshiftExoFragment", "onFocusSearch option = " + mOptionPosition.ordinal());
                            return getLastFocusedOptionBtn();
                        case R.id.seek_bar:
                            return getLastFocusedControlBtn();
                    }
                } else if (direction == View.FOCUS_UP) {
                    switch (id) {
                        case R.id.audiotrack_container:
                        case R.id.audiomode_container:
                        case R.id.subtitles_container:
                        case R.id.jump_interval_container:
                            Clog.r("StkM3u8TimeshiftExoFragment", "onFocusSearch btn = " + mControlBtnPosition.ordinal());
                            return getLastFocusedControlBtn();
                    }
                }

                return null;
            }
        });

        // Up from any control button goes to the seek bar.
        mPrevBtn.setNextFocusUpId(mSeekBar.getId());
        mRewindBtn.setNextFocusUpId(mSeekBar.getId());
        mPlayPauseBtn.setNextFocusUpId(mSeekBar.getId());
        mForwordBtn.setNextFocusUpId(mSeekBar.getId());
        mNextBtn.setNextFocusUpId(mSeekBar.getId());

        mPlayPauseBtn.setOnClickListener(this);
        // Rewind and forward take no click listener; dispatchKeyEvent calls onClick on them itself
        // when Enter arrives while they have focus.
        mRewindBtn.setOnClickListener(null);
        mForwordBtn.setOnClickListener(null);

        mAudioTrackBtn.setOnClickListener(this);
        mAspectRatio.setOnClickListener(this);
        mSubtitlesBtn.setOnClickListener(this);
        mJumpIntervalBtn.setOnClickListener(this);
        mInfoBtn.setOnClickListener(this);

        mSeekBar.setOnFocusChangeListener(this);
        mPlayPauseBtn.setOnFocusChangeListener(this);
        mRewindBtn.setOnFocusChangeListener(this);
        mForwordBtn.setOnFocusChangeListener(this);

        mAudioTrackBtn.setExternalFocusListener(this);
        mAspectRatio.setExternalFocusListener(this);
        mSubtitlesBtn.setExternalFocusListener(this);
        mJumpIntervalBtn.setExternalFocusListener(this);
        mInfoBtn.setExternalFocusListener(this);

        mSeekBar.setFocusable(true);
        mSeekBar.setFocusableInTouchMode(true);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setProgress(0);
        // Touch-drag on the seek bar only logs; position changes come from rewind and forward.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onStopTrackingTouch");
            }
        });

        // 24 hours in milliseconds
        mTotalTimeView.setText(formatTimeSignatureMilliSec(86400000));
        // Empty until onActivityCreated or handleInfoEpgPage writes the first position.
        mCurrentTimeView.setText("");
    }


    /**
     * Splits a timeshift URL into prefix, file name, token and extension, and reads the request
     * time from the file name. For "<prefix>/<h>-90-<t>.m3u8?<token>", the prefix keeps the
     * trailing "/", the token is the text after "?", and 90 s becomes 90,000 ms, then 60,000 after
     * removeSecond.
     */
    private void parseServerUrl(String url) {
        mM3uUrl = url;
        mM3uUrlPrefix = mM3uUrl.substring(0, mM3uUrl.lastIndexOf("/") + 1);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl prefix = " + mM3uUrlPrefix);

        mM3uFileName = mM3uUrl.substring(mM3uUrl.lastIndexOf("/") + 1);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl 1 fileName = " + mM3uFileName);

        // Only the first "?" splits file and token; a URL without one gets an empty token, and
        // rebuilt URLs then end with a bare "?".
        String[] split = mM3uFileName.split("\\?");
        mM3uFileName = split[0];

        if (split.length > 1) {
            mM3uToken = split[1];
        } else {
            mM3uToken = "";
        }

        // The extension includes the dot; the file name must contain a dot, or substring receives
        // -1 and throws.
        mM3uFileExtension = mM3uFileName.substring(mM3uFileName.lastIndexOf("."));

        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl 2 fileName = " + mM3uFileName);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl extension = " + mM3uFileExtension);
        Clog.d("StkM3u8TimeshiftExoFragment", "parseServerUrl 2 token = " + mM3uToken);

        Date dateNow = new Date();
        long dateTimeMs = dateNow.getTime();
        Clog.r("StkM3u8TimeshiftExoFragment", "initData dateTimeMs = " + dateTimeMs);

        // file name format: header-<request time in seconds>-tail
        long requestTimeS;
        // The name must have at least three "-" separated parts, the middle one numeric; otherwise
        // the array access or parseLong throws out of onCreate.
        String[] timeInfos = mM3uFileName.split("-");
        mM3uFileNameHeader = timeInfos[0];
        mM3uFileNameTail = timeInfos[2];

        requestTimeS = Long.parseLong(timeInfos[1]);

        mRequestTimeMs = (requestTimeS * 1000L);

        // The request time is always cut to a whole minute before use.
        mRequestTimeMs = removeSecond(mRequestTimeMs);

        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl header = " + mM3uFileNameHeader);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl tail = " + mM3uFileNameTail);

        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl req time ms = " + mRequestTimeMs);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl sever timeMs = " + requestTimeS);

        mTimeOffsetHour = (int) (requestTimeS - (dateTimeMs / 1000)) / (60 * 60 * 1000);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl time offset = " + mTimeOffsetHour);
    }


    /**
     * Mode 0: searches the current day first, then the previous day, then the next day.
     */
    private Epg getEpgInfo(long timeMs) {
        return getEpgInfo(timeMs, 0);
    }


    /**
     * Searches mEpgList, then one neighbouring day from mEpgItemMap4EpgDate. Mode 2 tries the next
     * day; modes 0 and 1 try the previous day. Mode 0 alone then also tries the next day, so a
     * position just past midnight still finds its program.
     */
    private Epg getEpgInfo(long timeMs, int mode) {
        try {
            Epg epg = getEpgInfo(timeMs, mEpgList);
            if (epg != null) return epg;

            String date;
            if (mode == 2) {
                date = getNextDate(mDate);
            } else {
                date = getPrevDate(mDate);
            }

            // getNextDate and getPrevDate return null on an empty or unparsable mDate, and then
            // the neighbour search is skipped.
            if (date != null) {
                if (mEpgWeekMap != null) {
                    EpgWeek egpWeek = mEpgWeekMap.get(date);
                    if (egpWeek != null && egpWeek.getDate() != null) {
                        Clog.r("StkM3u8TimeshiftExoFragment", "getEpgInfo other 1 egp date = " + egpWeek.getDate());
                        ArrayList<Epg> epgList = mEpgItemMap4EpgDate.get(egpWeek.getDate());
                        if (epgList != null && epgList.size() > 0)
                            epg = getEpgInfo(timeMs, epgList);
                    }
                }
            }


            if (epg != null) return epg;

            // The null check is already settled by the return above, so only the mode decides
            // whether the second neighbour is searched.
            if (epg == null && mode == 0) {
                date = getNextDate(mDate);

                if (date != null) {
                    if (mEpgWeekMap != null) {
                        EpgWeek egpWeek = mEpgWeekMap.get(date);
                        if (egpWeek != null && egpWeek.getDate() != null) {
                            Clog.r("StkM3u8TimeshiftExoFragment", "getEpgInfo other 2 egp date = " + egpWeek.getDate());
                            ArrayList<Epg> epgList = mEpgItemMap4EpgDate.get(egpWeek.getDate());
                            if (epgList != null && epgList.size() > 0)
                                epg = getEpgInfo(timeMs, epgList);
                        }
                    }
                }
            }

            // A NullPointerException, for instance from mEpgItemMap4EpgDate before any week reply,
            // is logged and turned into null.
            return epg;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Clog.r("StkM3u8TimeshiftExoFragment", "getEpgInfo epg is null");
        }

        return null;
    }


    /**
     * Returns the first program with start <= timeMs < end. A program ending exactly at timeMs is
     * skipped, so at a boundary the next program wins.
     */
    private Epg getEpgInfo(long timeMs, ArrayList<Epg> epgList) {
        if (epgList != null && epgList.size() > 0) {
            for (Epg e : epgList) {
                long start = e.getStartTimeMs();
                long end = e.getEndTimeMs();

                if (start <= timeMs && end > timeMs) {
                    Clog.r("StkM3u8TimeshiftExoFragment", "getEpgInfo name = " + e.getName());
                    return e;
                }
            }
        } else {
            Clog.r("StkM3u8TimeshiftExoFragment", "getEpgInfo epg is null");
            return null;
        }

        return null;
    }


    /**
     * Writes the program title and mDate into the title row. Both callers pass mEpgInfo, so
     * reading the field's name gives the passed program; null shows the no-information text.
     */
    private void setupEpgUI(Epg epg, RelativeLayout viewHolderView) {
        TextView dateTV = viewHolderView.findViewById(R.id.epg_date);
        TextView titleTV = viewHolderView.findViewById(R.id.epg_vod_title);

        String noEpgInfoStr = mNoInfoStr;
        String title = noEpgInfoStr;
        if (epg != null) {
            title = mEpgInfo.getName();
        }

        titleTV.setText(title);
        dateTV.setText(mDate);
    }


    private void updateEpgUI() {
        updateEpgUI(0);
    }


    /**
     * Looks up the program at mDateTimeMs + mTodayPositionMs, stores it in mEpgInfo and redraws
     * the title row. Mode picks which neighbouring day is searched: 1 for rewind, 2 during
     * playback ticks, 0 otherwise.
     */
    private void updateEpgUI(int mode) {
        long time = mDateTimeMs + mTodayPositionMs;
        mEpgInfo = getEpgInfo(time, mode);
        setupEpgUI(mEpgInfo, mEpgTitleView);
    }


    /**
     * Creates a partial wake lock kept in mWakeLock and registers mPowerReceiver for screen on and
     * off, which onDestroyView undoes.
     */
    private void powerControllerInit() {
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        getActivity().registerReceiver(mPowerReceiver, intentFilter);
    }


    /**
     * Builds the controller through the factory and puts its player view into the video frame with
     * a transparent shutter. It registers mExoPlayerListener for state, error and track callbacks,
     * and starts the debug feed into the debug text view.
     */
    private void initPlayer() {
        mExoPlayerListener = new StkM3uExoPlayerListener();
        mExoTransferListener = new StkM3uExoTransferListener();

        mPlaybackController = new PlaybackControllerFactory()
                .setContext(getActivity())
                .setType(926)
                .setBufferPerformance(326)
                .create();

        mExoPlayerView.addView(mPlaybackController.getPlayerView());
        ((PlayerView) mPlaybackController.getPlayerView()).setShutterBackgroundColor(Color.TRANSPARENT);
        mPlaybackController.registerListener(mExoPlayerListener);

        mPlaybackController.startDebug(mDebugTextView);
    }


    /**
     * Stops debug output, unregisters the listener and releases the controller, then nulls all
     * player fields. This way playVideo builds a new one on the next start.
     */
    private void releasePlayer() {
        if (mPlaybackController != null) {
            mPlaybackController.stopDebug();
            mPlaybackController.unregisterListener(mExoPlayerListener);
            mPlaybackController.release();
            mExoPlayerListener = null;
            mExoTransferListener = null;
            mPlaybackController = null;
            mMediaSource = null;
        }
    }


    /**
     * Chains a seamless HTTP data source, which asks mSequentialListener for each next segment,
     * with the Solvinia TS extractor in a progressive source. Both factories share one
     * NotifyConnector, linking the data source and the extractor of this source.
     */
    private MediaSource buildMediaSource(String url) {
        Uri uri = Uri.parse(url);

        NotifyConnector<List> notifyConnector = new NotifyConnector<>();

        // Create a data source factory.
        DataSource.Factory dataSourceFactory =
                new SolviniaSeamlessHttpDataSource.Factory(mExoUserAgent,
                        /* listener= */ null,
                        mSequentialListener, true)
                        .setNotifyConnector(notifyConnector);

        // This is the MediaSource representing the media to be played.
        SolviniaTsExtractor.Factory factory = new SolviniaTsExtractor.Factory();
        factory.setNotifyConnector(notifyConnector);
        return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(getActivity(), dataSourceFactory), factory)
                .createMediaSource(uri);
    }


    /**
     * Starts playback of mLastPlayUrl, creating the player if needed. The position argument is
     * only logged. mFirstPlayRequestTimeMs is set from mRequestTimeMs so seek ticks can turn
     * player positions into absolute times.
     */
    private void playVideo(int position) {
        Clog.r("StkM3u8TimeshiftExoFragment", "playVideo position = " + position);
        Clog.r("StkM3u8TimeshiftExoFragment", "playVideo mPlaybackState = " + mPlaybackState);

        Clog.r("StkM3u8TimeshiftExoFragment", "playVideo url:" + mLastPlayUrl);
        Clog.r("StkM3u8TimeshiftExoFragment", "playVideo play request time:" + mRequestTimeMs);

        if (mPlaybackController == null) {
            initPlayer();
        }
        initPlayVod();

        mFirstPlayRequestTimeMs = mRequestTimeMs;

        mReqPosition = -1;

        mMediaSource = buildMediaSource(mLastPlayUrl);
        mPlaybackController.start(Long.MIN_VALUE + 1, mMediaSource);
    }


    /**
     * Only resets fields and the play icon; the player is left to releasePlayer.
     */
    private void stopVideo() {
        Clog.r("StkM3u8TimeshiftExoFragment", "stopVideo");
        mReqPosition = -1;
        mPlaybackState = VodPlayerConstants.PlaybackState.IDLE;
        updatePlayButton(mPlaybackState);
    }


    /**
     * Resumes the player, brings up the bar and restarts the 1-second seek tick.
     */
    private void play() {
        mPlaybackState = VodPlayerConstants.PlaybackState.PLAYING;
        updatePlayButton(mPlaybackState);
        mPlaybackController.resume();

        showControlBar();
        restartSeekBar();
    }


    /**
     * Stops the bar's hide timer so the paused bar stays up; the seek tick keeps running.
     */
    private void pause() {
        mPlaybackController.pause();
        mPlaybackState = VodPlayerConstants.PlaybackState.PAUSED;
        updatePlayButton(mPlaybackState);
        stopControlTimer();
    }


    private void initPlayVod() {
        mPlayTimeMs = 0;
        mEpgCheckCount4Seek = 0;
    }


    /**
     * Hands the data source the next queued segment in an already filled future. With an empty
     * queue, the future stays empty and state 0 becomes 2, so handleM3uParseSuccess fills
     * mNextStreamFuture when the next batch arrives.
     */
    private CommonFuture updateNextVodUrl() {
        CommonFuture<Uri> future = new CommonFuture<>();
        String nextPlayUrl = getNextUrl();
        Clog.r("StkM3u8TimeshiftExoFragment", "updateNextVodUrl url:" + nextPlayUrl);
        if (!TextUtils.isEmpty(nextPlayUrl)) {
            mLastUpdateUrl = nextPlayUrl;
            future.put(Uri.parse(nextPlayUrl));
        } else {
            Clog.r("StkM3u8TimeshiftExoFragment", "updateNextVodUrl mLastReqPlayState:" + mLastReqPlayState);
            if (mLastReqPlayState == 0) {
                mLastReqPlayState = 2;
            }
        }

        return future;
    }


    /**
     * Moves the play point back by one jump interval on the seek bar at once, and schedules the
     * real reload 1 s later. It does nothing unless the player is ready. Going below midnight
     * moves to the previous day unless that passes the 14-day bound.
     */
    private void rewind() {
        Clog.r(TAG, "rewind");
        if (!isReadyState()) {
            Clog.r(TAG, "rewind state is not ready");
            return;
        }
        // Removing the pending jump and stopping the tick keeps an older target or a tick from
        // overwriting the new position before the reload.
        mHandler.removeMessages(TIMEMSG_JUMP);
        stopSeekBar();

        int seek = getJumpInterval();
        int seekTodayPosition = mTodayPositionMs - seek;
        Clog.r(TAG, "rewind seek = " + seek);
        Clog.r(TAG, "rewind todayPosition = " + seekTodayPosition);

        long requestTimeMills;
        // Example: a position of 30,000 ms (00:00:30) with a 60,000 ms step gives -30,000, so the
        // day changes.
        if (seekTodayPosition < 0) {
            long prevDateTimeMs = (mDateTimeMs - MAX_DURATION_TIME);
            Clog.r(TAG, "rewind prev date time:" + prevDateTimeMs);
            Clog.r(TAG, "rewind prev position:" + (seekTodayPosition + MAX_DURATION_TIME));
            // Past the 14-day bound the position clamps to midnight of the current day, and a
            // toast tells the user.
            if (mMaxPrevDateMs >= prevDateTimeMs) {
                mTodayPositionMs = 0;
                mTodayDurationMs = (int) MAX_DURATION_TIME;
                requestTimeMills = mDateTimeMs;
                MolUtils.showToast(getActivity(), getString(R.string.server_timeshift_max_date), Toast.LENGTH_SHORT);
            } else {
                // A step across midnight always lands at 23:00 of the previous day (82,800,000
                // ms), not at the exact earlier time.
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

                // Uses the stored program list of the new day when present; otherwise
                // updateEpgDate requests it and the title updates when the reply comes.
                ArrayList<Epg> epgList = null;
                EpgWeek week = null;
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
            // Within the day, the new position is cut to a whole minute: 33,330,000 - 60,000 =
            // 33,270,000 becomes 33,240,000.
            mTodayPositionMs = removeSecond(seekTodayPosition);
            requestTimeMills = (mDateTimeMs + mTodayPositionMs);
        }

        mSeekBar.setProgress(mTodayPositionMs);
        mSeekBar.setSecondaryProgress(mTodayDurationMs);
        mCurrentTimeView.setText(formatTimeSignatureMilliSec(mTodayPositionMs));

        updateEpgUI(1);

        // The absolute time goes to handleChangeSeek after 1 s; another press within that second
        // replaces it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEMSG_JUMP, requestTimeMills), 1000);
    }


    /**
     * Any state other than PAUSED, including IDLE, pauses.
     */
    private void togglePlayPause() {
        if (mPlaybackState == VodPlayerConstants.PlaybackState.PAUSED) {
            play();
        } else {
            pause();
        }
    }


    /**
     * True for Player.STATE_READY and for controller state 7, which the player listener also
     * handles as ready; false while no player exists.
     */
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


    /**
     * Moves the play point forward by one jump interval; a seek while not ready is ignored. On
     * today the step clamps at the present moment and offers to return to live. On an earlier day,
     * passing its end moves to midnight of the next day.
     */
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
        // Example on today: duration 37,800,000 (10:30), position 37,780,000 + 60,000 =
        // 37,840,000. That clamps to 37,800,000 and shows the end dialog; equality then takes the
        // same-day branch below.
        if (todayDate.equals(mDate) && seekTodayPosition >= mTodayDurationMs) {
            seekTodayPosition = mTodayDurationMs;
            showReachedEndOfTimeDialog();
        }

        // For a past day the duration is 86,400,000: position 86,370,000 + 60,000 = 86,430,000
        // exceeds it, so playback moves to the next day at 00:00.
        if (seekTodayPosition > mTodayDurationMs) {
            mDateTimeMs = mDateTimeMs + MAX_DURATION_TIME;
            mDate = mEpgDateFormat.format(mDateTimeMs);

            mTodayDurationMs = (int) MAX_DURATION_TIME;
            mTodayPositionMs = 0;
            requestTimeMills = (mDateTimeMs + mTodayPositionMs);

            // The new day's stored list is used when present; otherwise updateEpgDate requests it.
            EpgWeek week = mEpgWeekMap != null ? mEpgWeekMap.get(mDate) : null;
            Clog.d(TAG, "forward week = " + week);
            ArrayList<Epg> epgList = week != null ? mEpgItemMap4EpgDate.get(week.getDate()) : null;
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


    /**
     * Sets the seek bar to one day and blanks the current time.
     */
    private void initControlBar() {
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setMax((int) MAX_DURATION_TIME);
        mCurrentTimeView.setText("");
        mTotalTimeView.setText(formatTimeSignatureMilliSec((int) MAX_DURATION_TIME));
    }


    /**
     * Each call restarts the hide timer, so any key keeps the bar up for the full timeout. The
     * fade-in and the title refresh run only when the bar was hidden.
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
        int message = 1;
        mHandler.removeMessages(message);
    }


    /**
     * Removes any pending tick and posts a new one 1 s later; UiHandler reposts code 2 each second
     * until stopSeekBar.
     */
    private void restartSeekBar() {
        Clog.r(TAG, "restartSeekBar");
        stopSeekBar();
        mHandler.sendEmptyMessageDelayed(2, 1000);
    }


    private void stopSeekBar() {
        Clog.r(TAG, "stopSeekBar");
        int message = 2;
        mHandler.removeMessages(message);
    }


    /**
     * Formats ms as HH:MM:SS with hours unbounded: 3,723,000 gives "01:02:03" and 86,400,000 gives
     * "24:00:00". Zero and negatives give "00:00:00".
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


    /**
     * Copies the day fields to the seek bar and the time text without changing them.
     */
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


    /**
     * Used for loading timeout, playlist download failure and repeated token failure. It clears
     * loading and the pending timers; its only button returns to live, and it cannot be cancelled.
     */
    private void showVideoErrorDialog() {
        Clog.d(TAG, "showVideoErrorDialog");
        hideLoading();
        mHandler.removeMessages(MSG_STOP_AUTO_EXIT);
        String title = getResources().getString(R.string.error);
        String subTitle = getResources().getString(R.string.video_error_can_not_play) +
                          getResources().getString(R.string.video_error_try_later);
        String positiveString = getResources().getString(R.string.ok);
        mHandler.removeMessages(MSG_OVERFLOW_LOADING);

        CommonDialog.IButtonEventListener listener = new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int which) {
                hideDialog();
                gotoLive();
            }
        };
        DialogFragment dialog = new OneButtonDialog(title, subTitle, null, positiveString, listener);
        dialog.setCancelable(false);
        showDialog(dialog, TAG_VIDEO_ERROR_DIALOG);
    }


    /**
     * Hides the bar and closes an open option list before opening the list for the chosen option;
     * INFO and NONE open nothing here.
     */
    private void showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions option) {
        hideControlBar();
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


    /**
     * Lists audio or text tracks from the player and preselects the one whose id matches the
     * stored id, else the first. Picking one applies it to the player and stores it. With no
     * tracks a single "none" entry is shown, which only closes the dialog.
     */
    private void showOptionListDialog(VodPlayerConstants.CloudTimeShiftOptions items, final int type) {
        mHandler.removeMessages(MSG_STOP_AUTO_EXIT);
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        final List<ExoOptionsItem> optionsItems = mExoTrackUtils.getTrackItems(mPlaybackController, type);
        ArrayList<ListDialogItem> itemList = new ArrayList<>();

        CommonDialog.IButtonEventListener listener;
        // The empty case keeps the item list non-empty, since the dialog is built from it either
        // way.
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

        int selectedIndex = 0;
        String storedTrackId = mExoTrackUtils.getStoredTrackId(type);

        int trackCount = 0;
        // Off and auto entries keep their own names; real tracks are numbered from 1 in list
        // order, so the first real track after an off entry shows as 1.
        for (int i = 0; i < optionsItems.size(); ++i) {
            final String itemText;
            if (!optionsItems.get(i).isOff() && !optionsItems.get(i).isAuto()) {
                itemText = getResources().getString(R.string.track_display_format,
                        ++trackCount, optionsItems.get(i).getDisplayName());
            } else {
                itemText = optionsItems.get(i).getDisplayName();
            }

            ListDialogItem listDialogItem = new ListDialogItem(i, 1, itemText);

            // When several items match the stored id, the last one ends up selected.
            if (storedTrackId != null && storedTrackId.equals(optionsItems.get(i).getId())) {
                listDialogItem.setSelected(true);
                selectedIndex = i;
            }

            itemList.add(listDialogItem);
        }

        mOptionItemList = itemList;
        showOptionDialog(new ListDialog(null, null, title, itemList, selectedIndex, listener), TAG_OPTION_DIALOG);
    }


    /**
     * Offers 16:9 and full. The stored format 2 means 16:9, 0 means full, and any other value is
     * shown as 16:9. The chosen item's id (2 or 0) is passed to the activity's setRatio.
     */
    private void showAspectRatioListDialog() {
        mHandler.removeMessages(MSG_STOP_AUTO_EXIT);
        int selected = 0; // 0: 16:9 item, 1: full item
        // stored video format: 2 = 16:9, 0 = full
        final int format = PrefManager.getInstance().getInt("pref_live_video_format", 2);

        int videoFormat = format;
        if (videoFormat != 0 && videoFormat != 2) {
            videoFormat = 2;
        }
        ArrayList<ListDialogItem> optionsItemList = new ArrayList<>();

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
                // An index outside the list only closes the dialog.
                if (which >= 0 && which < mOptionItemList.size()) {
                    ListDialogItem item = mOptionItemList.get(which);
                    ((CloudTimeshiftActivity) getActivity()).setRatio((PlayerView) mPlaybackController.getPlayerView(), item.getId());
                }
                hideOptionDialog();
            }
        };
        // Shown through showDialog, so it is tracked in mDialog rather than mOptionDialog.
        showDialog(new ListDialog(null, null, title, optionsItemList, selected, listener), TAG_OPTION_DIALOG);
    }


    /**
     * Lists CloudTimeshiftActivity.JUMP_INTERVAL with labels and marks the stored value. Choosing
     * one saves it to the preference and uses it at once as mJumpInterval.
     */
    private void showJumpIntervalListDialog() {

        mHandler.removeMessages(MSG_STOP_AUTO_EXIT);
        ListDialogItem item;
        int defaultSeletedIdx = 0;
        ArrayList<ListDialogItem> tmp = new ArrayList<>();

        int selectInterval = PrefManager.getInstance().getInt("pref_server_timeshift_interval", 60000);

        String text;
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
            // Selection matches the stored ms value exactly; with no match the first entry is
            // preselected.
            if (val == selectInterval) {
                item.setSelected(true);
                defaultSeletedIdx = i;
            }
            tmp.add(item);
        }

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
                if (buttonIndex >= 0 && buttonIndex < mOptionItemList.size()) {

                    // Item ids are the interval values in ms, so the id is stored directly; 0
                    // later makes getJumpInterval use getAutoTime.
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
     * Button index 0 (OK) returns to live; the other button only closes the dialog.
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
     * Shown when forward reaches the present on today. OK returns to live; the dialog closes by
     * itself after AUTO_HIDE_DIALOG_TIME through MSG_STOP_AUTO_EXIT.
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


    /**
     * Gathers program name and time span, audio format, frame rate, mime type, resolution, aspect
     * ratio, bitrate and the source alias from the player and the helper, and shows them in one
     * dialog. Missing values become the unknown text.
     */
    private void showInfoDialog() {
        String programName = null;
        String timeInfo;
        String audioFormat;

        mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.INFO;

        if (mEpgInfo != null) {
            programName = mEpgInfo.getName();
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(TimeUtils.getTimeFormat(getActivity()));
                // Time span example: a program from 09:00 to 10:30 reads "09:00 - 10:30 (90" plus
                // the minutes label, in the device's time format.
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
     * Keeps one main dialog: the old one is dismissed first. CommonDialog subclasses use their own
     * show; anything else must be a BaseDialog and is shown with blur off.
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

            // The dismiss listener is attached only when the dialog object already exists after
            // show.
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
     * Only CommonDialog instances are shown; the dismiss listener clears mOptionDialog when the
     * list closes.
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


    /**
     * The field is cleared by the dismiss listener set in showOptionDialog, not here.
     */
    private void hideOptionDialog() {
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();

        }
    }


    /**
     * Shows the activity's blocking loader and arms a 3-minute timeout. Nothing happens when the
     * fragment is detached.
     */
    private void showLoading() {
        Clog.r(FRAGMENT_TAG, "showLoading");
        if (getActivity() == null || !isAdded()) {
            return;
        }
        ((CloudTimeshiftActivity)getActivity()).showLoading(true);
        mHandler.sendEmptyMessageDelayed(MSG_OVERFLOW_LOADING, 60000 * 3);
    }


    /**
     * The timeout is removed before the attach check, so it is cancelled even while detached.
     */
    private void hideLoading() {
        Clog.r(FRAGMENT_TAG, "hideLoading");
        mHandler.removeMessages(MSG_OVERFLOW_LOADING);
        if (getActivity() == null || !isAdded()) {
            return;
        }
        ((CloudTimeshiftActivity)getActivity()).hideLoading();
    }


    /**
     * False while detached, so keys are then processed normally.
     */
    private boolean isKeyBlock() {
        if (getActivity() == null || !isAdded()) {
            return false;
        }
        return ((CloudTimeshiftActivity)getActivity()).isBlockByLoading();
    }


    /**
     * Fixes the day, day length, position and request time the first play starts from, then builds
     * the playlist URL and fills the channel header. With a program, playback starts at its start
     * minute; without one, at the current minute. A parse failure posts code 9 (back to live) and
     * returns false.
     */
    private boolean initTimeShiftInfo(Epg nowEpgInfo) {

        boolean ret = true;
            long timeCurrentUtcMs = System.currentTimeMillis();
            String dateToday = mEpgDateFormat.format(new Date(timeCurrentUtcMs));
            long dateTodayUtcMs;
            long timeDurationMs;
            try {
                // Local midnight of today; the difference to now is the playable part of today,
                // e.g. 37,800,000 ms at 10:30.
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

            // Only a null argument makes it look up the program at the current time; otherwise
            // mEpgInfo, set from the arguments, is used.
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
                    // A program started before midnight sets the day to its own date with a full
                    // 86,400,000 ms length; the position is then its start time within that day.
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
                    // Without a program, playback starts at the current minute of today.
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

            mFirstDurationUtcMs = mRequestTimeMs;
            // Example: midnight plus a program start of 09:15:40 is cut to 09:15:00, giving a
            // position of 33,300,000 ms.
            mTodayPositionMs = (int) (mRequestTimeMs - mDateTimeMs);
            // 14 days is 1,209,600,000 ms, which still fits the int arithmetic used here.
            mMaxPrevDateMs = mDateTimeMs - 14 * 24 * 60 * 60 * 1000;
            mMaxNextDateMs = mDateTimeMs + 14 * 24 * 60 * 60 * 1000;
            mRequestDateItem = mPlayUrlDateFormat.format(new Date(mRequestTimeMs));

            // The file name carries the request time in seconds between the header and tail taken
            // from the start URL.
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

            // The channel header shows the channel logo or a default icon, and "number. name", or
            // the no-information text in place of the name.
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
            return ret;
    }


    /**
     * Returns the day after dateStr as "yyyy-MM-dd" by adding 86,400,000 ms to its local midnight;
     * null on empty input or parse failure.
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
     * Mirror of getNextDate, subtracting one day.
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
     * Clears the shown program list and requests the page for epgWeek's date; handleInfoEpgPage
     * stores it when the reply with the new session arrives. A null week is ignored.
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
     * Runs its body once per fragment. It stops playlist refresh, token timers and EPG loading,
     * and finishes the activity. stopVideo runs only when the top activity is not LiveActivity; it
     * resets state and the play icon.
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
        if (top != null && !top.equals(LiveActivity.class.getName())) {
            stopVideo();
        }
        getActivity().finish();
    }


    /**
     * Asks MOLTvManager for a fresh timeshift URL for the channel. mReqSession is set to this
     * fragment's hash code so handleStkTimeShift can match the reply. Returns true only when the
     * immediate result is 0; the URL itself arrives later through mNotifyListener.
     */
    private boolean updateStkTimeShiftInfo() {
        Clog.r(TAG, "updateStkTimeShiftInfo");
        if (mChannelInfo == null || mChannelInfo.getSvcId() == -1) {
            Clog.r(TAG, "updateStkTimeShiftInfo service info error");
            return false;
        }
        mReqSession = hashCode();
        int dbId = ConnectionsManager.getInstance().getDbId();
        Bundle bundle = MOLTvManager.getInstance().appOttGetLiveTimeshiftUrl(dbId, mReqSession, mChannelInfo.getSvcId());
        if (bundle != null) {
            int result = bundle.getInt("result");
            if (result == 0) {
                return true;
            }
        }

        Clog.r(TAG, "updateStkTimeShiftInfo cloud timeshift load fail");
        return false;
    }


    /**
     * Requests the catchup week; its reply, matched on mReqSession, reaches handleInfoEpgWeek as
     * code 20.
     */
    private void loadEpgDate() {
        ConnectionsManager.getInstance().getServerType();
        int dbId = ConnectionsManager.getInstance().getDbId();
        mReqSession = EpgManager.getInstance().requestCatchupEpgWeek(dbId);
    }


    /**
     * Requests the program page of one date for the channel and returns the session id the reply
     * will carry.
     */
    private int loadEpgDateItemPage(String date) {
        Clog.r(TAG, "loadEpgDateItemPage date = " + date);
        int dbId = ConnectionsManager.getInstance().getDbId();
        return EpgManager.getInstance().requestCatchupEpgPage(dbId, mChannelInfo.getSvcId(), date);
    }


    /**
     * Today's day key in the default time zone, compared with mDate by forward.
     */
    private String getTodayDate() {
        Date date = new Date(System.currentTimeMillis());
        String dateText = mEpgDateFormat.format(date);
        Clog.d(TAG, "getTodayDate date = " + dateText);

        return dateText;
    }


    /**
     * Target of downward focus moves from the control buttons; null when the recorded option has
     * no button.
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
     * Target of focus moves into the control row from the seek bar or the option row.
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


    /**
     * Starts the fade-out; the container becomes GONE only when the fade-out listener fires.
     */
    private void hideControlBar() {
        Clog.r(TAG, "hideControlBar");
        mHandler.removeMessages(MSG_CONTROL_BAR_HIDE_TIMEOUT);
        mUIContainer.startAnimation(mFadeOutAni);
        if (mEpgTitleView != null) {
            mEpgTitleView.startAnimation(mHideControlAni);
        }

        mControllerView.startAnimation(mHideControlAni);
        mOptionView.startAnimation(mHideControlAni);
    }


    /**
     * Runs every second. The absolute play time is mFirstPlayRequestTimeMs plus the player
     * position, and from it come the day and the offset from midnight. Example: a request at 23:00
     * of the previous day plus 3,900,000 ms gives 00:05 today, so mDate moves to today and the
     * position becomes 300,000.
     */
    private void handleUpdateSeek() {
        long position = mPlaybackController.getPosition();
        if (DEBUG)
            Clog.d(TAG, "handleUpdateSeek position:" + position);

        // -1 if position is unknown.
        if (position > -1) {
            mPlayTimeMs = position;
            long timeMs = mFirstPlayRequestTimeMs + position;
            String date = mEpgDateFormat.format(timeMs);
            Clog.d(TAG, "handleUpdateSeek timeMs:" + timeMs);
            Clog.d(TAG, "handleUpdateSeek date:" + date);
            long elapsedTime = 0;
            try {
                elapsedTime = mEpgDateFormat.parse(date).getTime();
                mTodayPositionMs = (int) (timeMs - elapsedTime);
            } catch (ParseException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(MSG_VOW_DIALOG_SCREEN);
                return;
            }
            Clog.d(TAG, "handleUpdateSeek today position:" + mTodayPositionMs);
            // On a day change the day length is the elapsed part of today if the new day is today,
            // else a full 86,400,000 ms.
            if (!mDate.equals(date)) {
                long today = System.currentTimeMillis();
                String time = mEpgDateFormat.format(today);
                try {
                    elapsedTime = mEpgDateFormat.parse(time).getTime();
                    elapsedTime = today - elapsedTime;
                    if (date.equals(time)) {
                        mTodayDurationMs = (int) elapsedTime;
                    } else {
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
            // Counts to 10 once per playVideo, so the title is refreshed once, about 10 s after
            // playback starts, searching the next day too.
            mEpgCheckCount4Seek++;
            if (mEpgCheckCount4Seek == 10) {
                updateEpgUI(EPG_PROGRAM_ONLY);
            }
        }

        // Recomputes the day length on every tick, so today's length keeps growing with the clock.
        setTodayDuration(mDate);
        updateSeekBar();
    }


    /**
     * Sets mTodayDurationMs from a day key: the ms since midnight when it is today, else
     * 86,400,000. A parse failure posts code 9 and returns to live.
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


    /**
     * Reloads from an absolute time: shows loading, drops the player, timers, refreshes and the
     * segment queue, and rebuilds the playlist URL with the new time. It then requests the
     * playlist in state 3, so the first new batch starts a fresh player.
     */
    private void handleChangeSeek(long request) {
        Clog.d(TAG, "handleChangeSeek mDate:" + mDate + ", request time:" + request
                + ", mDateTimeMs:" + mDate + ", mDateTimeMs:" + mDateTimeMs
                + ", mPlayTimeMs:" + mPlayTimeMs + ", mTodayDurationMs:" + mTodayDurationMs
                + ", mTodayPositionMs:" + mTodayPositionMs);

        showLoading();
        releasePlayer();
        stopUpdateToken();
        stopUpdatePlaylist();
        stopSeekBar();
        mPlaylist.clear();
        mHandler.removeMessages(MSG_CREATE_PLAYER);
        mHandler.removeMessages(MSG_CONTROL_BAR_HIDE_TIMEOUT);
        // State 3 makes handleM3uParseSuccess call playVideo with the first segment of the new
        // playlist.
        mLastReqPlayState = LAST_REQ_PLAY_STATE_NONE;

        mNextStreamFuture = null;
        mLastPlayUrl = null;
        mLastUpdateDate4Play = null;
        mLastUpdateUrl = null;

        // The request time is used as given; rewind and forward have already cut it to a whole
        // minute.
        mRequestTimeMs = request;
        mRequestDateItem = mPlayUrlDateFormat.format(new Date(mRequestTimeMs));
        mM3uFileName = String.format(Locale.US, "%s-%d-%s", mM3uFileNameHeader, (mRequestTimeMs / 1000), mM3uFileNameTail);
        mM3uUrl = String.format(Locale.US, "%s%s?%s", mM3uUrlPrefix, mM3uFileName, mM3uToken);
        // Both counters restart, so a seek gives the token a fresh retry budget and a fresh
        // download count.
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
     * Rebuilds the week list and map, and empties the stored pages. The day flagged today becomes
     * mEpgWeek, whose page is then requested; with no today flag nothing more is loaded. Empty or
     * missing data leaves the containers empty.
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

        // Containers are cleared before this check, so an empty reply also drops earlier week
        // data.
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
            // If several days are flagged today the last one wins; if none is, mEpgWeek keeps its
            // earlier value.
            if (week.getToday() == 1) {
                mEpgWeek = week;
            }
            String dateStr = week.getDate();
            Clog.r(TAG, "handleInfoEpgWeek week[" + i + "] dateStr = " + dateStr);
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


    /**
     * Stores a day page under mEpgWeek's date. Under ALL it also starts playback from the current
     * time and queues earlier days; under PREVIOUS it only queues earlier days; otherwise it
     * refreshes the title.
     */
    private void handleInfoEpgPage(ArrayList<Epg> data) {
        Clog.r(TAG, "handleInfoEpgPage mReqEpgItemType:" + mReqEpgItemType);

        // A null page still starts playback under ALL, then without a program, from the current
        // minute.
        if (data == null) {
            Clog.r(TAG, "onCatchupEpgPageUpdated data is empty");
            if (mReqEpgItemType == EPG_ITEM_TYPE_ALL) {
                Clog.r(TAG, "handleUpdateEpgList finish all");
                mReqEpgItemType = EPG_ITEM_TYPE_NONE;
                boolean result = initTimeShiftInfo(null);
                if (result) {
                    initUI();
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
            Clog.r(TAG, "handleUpdateEpgList finish (" + mEpgWeek.getDate() + ")");
            // A clone is stored so later changes to mEpgList do not change the stored page.
            mEpgItemMap4EpgDate.put(mEpgWeek.getDate(), (ArrayList<Epg>) mEpgList.clone());
            // Under ALL playback starts here, after the page is stored, so initTimeShiftInfo can
            // find the program running now.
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


    /**
     * Merges a batch of segment paths into the queue and acts on mLastReqPlayState. States 1 or 3
     * start a new player with the first queued segment; 2 fills a waiting next-stream future; 4
     * reloads everything from mRequestTimeMs. An empty batch changes nothing but still runs the
     * state step.
     */
    private void handleM3uParseSuccess(String[] playlist) {
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uParseSuccess main playlist size:"
                + (mPlaylist != null ? mPlaylist.size() : 0));
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uParseSuccess new playlist size:"
                + (playlist != null ? playlist.length : 0));
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uParseSuccess req state:" + mLastReqPlayState);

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
                // Each new item is compared with every queued one, so a refresh that repeats items
                // already queued adds only the new ones; items already played are no longer in the
                // queue.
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

        // Playback starts only once a segment exists; with an empty queue the state stays for the
        // next batch.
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


    /**
     * Handles a timeshift-URL reply. It is accepted only when the session equals mReqSession and
     * the trimmed URL is not empty; then it is either checked through checkHLS or parsed at once.
     * Returns true when a path was started.
     */
    private boolean handleStkTimeShift(Bundle bundle) {
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeShift");
        if (bundle == null) {
            Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeShift data is null");
            return false;
        }

        int session = bundle.getInt("session");
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeShift mReqSession = " + mReqSession);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeShift session = " + session);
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
            String trimmedUrl = url.trim();
            if (TextUtils.isEmpty(trimmedUrl)) {
                Clog.e("StkM3u8TimeshiftExoFragment", "handleStkTimeShift url is empty");
                return false;
            }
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


    /**
     * Takes prefix, header, tail and token from a fresh server URL but keeps the current
     * mRequestTimeMs. Playback then resumes at the same time under the new token. It resets the
     * retry counters, cancels the pending token timeout and requests the playlist.
     */
    private void handleStkTimeshift4Parse(String url) {
        int prefixEnd = url.lastIndexOf("/") + 1;
        String prefix = url.substring(0, prefixEnd);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse prefix = " + prefix);
        String query = url.substring(prefixEnd);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleStkTimeshift4Parse 1 fileName = " + query);

        // "<header>-<time>-<tail>?<token>"; with no query the token is empty
        String[] fileAndToken = query.split("\\?");
        String fileName = fileAndToken[0];
        String token = fileAndToken.length > 1 ? fileAndToken[1] : "";
        // The file name must contain a dot and at least three "-" parts, or this throws;
        // handleStkTimeShift catches it and returns false.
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

        // stopUpdateToken removes the 30-second timeout, which counts as a successful token
        // refresh.
        mRetryTokenUpdateCount = 0;
        mUpdateTokenCheckCount = 0;
        stopUpdateToken();
        updatePlaylist(mM3uUrl);
    }


    /**
     * Runs HLSCheckThread on the URL. When it reports a change, a variant track is chosen and
     * mM3uUrl becomes the track path in the checked URL's directory. The parse is then posted to
     * mHandler so the fields are used on the handler's thread.
     */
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
                    // The variant matching the live stream's resolution wins; without a match or a
                    // resolution the highest resolution track is used.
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
                    String trackUrl = track.replaceAll("3600", "now");
                    int index = m3uUrl.lastIndexOf("/");
                    mM3uUrl = String.format(Locale.US, "%s%s", m3uUrl.substring(0, index + 1), trackUrl);
                    mType = 3;
                    mResolutionVariant = variant;
                    Clog.r("StkM3u8TimeshiftExoFragment", "onComplete index:" + index);
                    Clog.r("StkM3u8TimeshiftExoFragment", "onComplete trackUrl:" + trackUrl);
                    Clog.r("StkM3u8TimeshiftExoFragment", "onComplete newUrl:" + mM3uUrl);
                }
                // The thread reference is dropped before posting, so onDestroyView finds nothing
                // left to cancel.
                mHLSCheckThread = null;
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


    /**
     * Makes the AFR icon visible before handing its image view to the AFR code.
     */
    @Override
    public ImageView getAfrIconView() {
        Clog.r("StkM3u8TimeshiftExoFragment", "getAfrIconView");
        mIconAfr.setVisibility(View.VISIBLE);
        return mIconAfr.getImageView();
    }


    @Override
    public ImageView getAfrFrameRateIconView() {
        Clog.r("StkM3u8TimeshiftExoFragment", "getAfrFrameRateIconView");
        return mIconAfr.getImageViewFrameRate();
    }


    /**
     * Queues every day listed before mEpgWeek's date, plus that date when todayLoad is true, on a
     * new EpgLoadThread. Any running loader is stopped first. The stack pops the last pushed day
     * first, so loading starts with the day listed just before the current one.
     */
    private void loadPreviousAllEpg(boolean todayLoad) {
        stopEpgLoadThread();
        if (mEpgWeekList == null || mEpgWeekList.size() == 0 || mEpgWeek == null || TextUtils.isEmpty(mEpgWeek.getDate())) {
            Clog.r("StkM3u8TimeshiftExoFragment", "loadPreviousAllEpg fail");
            return;
        }

        Stack<EpgWeek> stack = new Stack<>();
        for (int i = 0; i < mEpgWeekList.size(); i++) {
            final EpgWeek epgWeek = mEpgWeekList.get(i);
            Clog.r("StkM3u8TimeshiftExoFragment", "week date = " + epgWeek.getDate());
            // Days are compared by date string; once the current day is reached, later entries are
            // not queued.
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


    /**
     * A positive stored interval is used as is; 0 or below uses getAutoTime.
     */
    public int getJumpInterval() {
        return (mJumpInterval <= 0) ? getAutoTime() : mJumpInterval;
    }


    /**
     * Returns the remainder of the day length within one hour divided by 30, with at least 10,000
     * ms. Example: 5,400,000 ms (1.5 h) leaves 1,800,000, giving 60,000; a full 86,400,000 leaves
     * 0, giving 10,000. Returns 0 before the views exist.
     */
    public int getAutoTime() {
        if (mSeekBar == null)   {
            return 0;
        }

        // remainder of the duration within one hour
        int duration = mTodayDurationMs % 3600000;
        Clog.r("StkM3u8TimeshiftExoFragment", "getAutoTime duration = " + duration);
        int div = duration / 30;
        return div > 10000 ? div : 10000;
    }


    /**
     * Cuts a time down to a whole minute: 125,000 becomes 120,000.
     */
    private long removeSecond(long time) {
        return time - time % 60000L;
    }


    /**
     * int form used for day positions, which are non-negative where it is called.
     */
    private int removeSecond(int time) {
        return time - time % 60000;
    }


    /**
     * Follows the player's own playing flag, so the icon also changes when playback stops or
     * resumes without a key press.
     */
    private void setPlayPauseResource(boolean isPlaying) {
        if (isPlaying) {
            mPlayPauseImgView.setImageResource(R.drawable.ic_pause);
        } else {
            mPlayPauseImgView.setImageResource(R.drawable.ic_play);
        }
    }


    /**
     * Each ready state posts the AFR runnable again after 5 s; the runnable acts only while
     * mNeedAfrControl is true.
     */
    private void startAfr() {
        Clog.r("StkM3u8TimeshiftExoFragment", "startAfr need afr:" + mNeedAfrControl);
        mHandler.postDelayed(mAfrRunnable, 5000);
    }


    @Override
    public double getFrameRate() {
        return mExoTrackUtils.getFrameRate(mPlaybackController);
    }


    /**
     * Reapplies the stored audio and subtitle choices after each ready state, since every seek
     * builds a new player.
     */
    private void restoreTrack() {
        mExoTrackUtils.restoreTrack(mPlaybackController, C.TRACK_TYPE_AUDIO);
        mExoTrackUtils.restoreTrack(mPlaybackController, C.TRACK_TYPE_TEXT);
    }


    /**
     * Runs 10 s after each playlist download. It moves the request time to the date stamp of the
     * last queued segment, or of the last played one when the queue is empty, and downloads the
     * playlist again from there. Exceptions are logged and stop this refresh cycle.
     */
    private void handleM3uUrlUpdate() {
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate last playlist item:" + mLastUpdateDate4Play);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate last request time:" + mRequestTimeMs);
        Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate last request date:" + mRequestDateItem);

        try {
            if (mPlaylist.size() == 0) {
                if (!TextUtils.isEmpty(mLastUpdateDate4Play)) {
                    Clog.r("StkM3u8TimeshiftExoFragment", "handleM3uUrlUpdate playlist empty");
                    mPlayUrlDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    mRequestTimeMs = mPlayUrlDateFormat.parse(
                            convertToDateFormat(mLastUpdateDate4Play)).getTime();
                    mRequestDateItem = mPlayUrlDateFormat.format(new Date(mRequestTimeMs));
                }
            } else {
                // A stamp that cannot be parsed posts code 9 and returns to live.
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


    /**
     * The reply arrives later; handleTokenUpdateTimeout fires 30 s after reserveUpdateToken unless
     * handleStkTimeshift4Parse removes it first.
     */
    private void handleTokenUpdate() {
        Clog.d("StkM3u8TimeshiftExoFragment", "handleTokenUpdate");
        updateStkTimeShiftInfo();
    }


    /**
     * Retries until the count exceeds 10, so the error dialog appears on the twelfth timeout,
     * about 6 minutes after the first request.
     */
    private void handleTokenUpdateTimeout() {
        Clog.d("StkM3u8TimeshiftExoFragment", "handleTokenUpdateTimeout mRetryTokenUpdateCount:" + mRetryTokenUpdateCount);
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


    /**
     * Cancels any running or scheduled download and starts one thread for the URL.
     */
    private void updatePlaylist(final String url) {
        Clog.d("StkM3u8TimeshiftExoFragment", "updatePlaylist url:" + url);
        stopUpdatePlaylist();
        if (mUpdatePlaylistThread == null) {
            mUpdatePlaylistThread = new UpdatePlaylistThread(url);
            mUpdatePlaylistThread.start();
        }
    }


    /**
     * Removes the pending refresh (code 24) and flags the running thread to stop at its next
     * check; the thread is not joined.
     */
    private void stopUpdatePlaylist() {
        // what 24: scheduled playlist refresh
        mHandler.removeMessages(24);

        if (mUpdatePlaylistThread != null) {
            mUpdatePlaylistThread.cancel();
            mUpdatePlaylistThread = null;
        }
    }


    /**
     * Keeps at most one refresh pending by removing the previous one first.
     */
    private void reserveUpdatePlaylist() {
        Clog.r("StkM3u8TimeshiftExoFragment", "reserveUpdatePlaylist");
        mHandler.removeMessages(24);
        mHandler.sendEmptyMessageDelayed(24, 10000L);
    }


    /**
     * Stops playlist downloads while the token is renewed: code 25 requests it now, and code 26
     * counts a timeout after 30 s.
     */
    private void reserveUpdateToken() {
        Clog.r("StkM3u8TimeshiftExoFragment", "reserveUpdateToken");
        stopUpdatePlaylist();
        // what 25 requests a new token, what 26 fires if it does not arrive in time
        mHandler.sendEmptyMessage(25);
        mHandler.sendEmptyMessageDelayed(26, 30000L);
    }


    private void stopUpdateToken() {
        mHandler.removeMessages(25);
        mHandler.removeMessages(26);
    }


    /**
     * Downloads one playlist on a worker thread and posts its segment paths to the UI handler in
     * batches. It then schedules the next refresh, unless cancelled.
     */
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

            // After more than 2000 downloads, the token is renewed instead; the playlist is
            // requested again once the new URL arrives.
            if (mUpdateTokenCheckCount > 2000) {
                Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread update token");
                mUpdateTokenCheckCount = 0;
                reserveUpdateToken();
                return;
            }

            // A non-empty return means the playlist pointed to another playlist; its relative path
            // is resolved against the prefix. The URL parts are reparsed from it and that playlist
            // is downloaded once.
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

        /**
         * Returns a line naming a nested playlist, or null after posting the segment paths as code
         * 13 in batches of 50 plus a final batch. An IOException posts code 14 (error dialog).
         * Every exit closes the reader and, unless cancelled, schedules the next refresh.
         */
        String requestPlaylist() {
            InputStream inputStream = null;
            BufferedReader br = null;
            String line = null;

            try {
                Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread requestPlaylist");
                // Counted before the download, so failed attempts also count toward the token
                // refresh.
                mUpdateTokenCheckCount++;
                Clog.r("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread" + "requestPlaylist download start");
                BaseDownloader downloader = new OkDownloader(m3uUrl);
                // A failed connection or any status other than 200 ends this attempt quietly; the
                // finally block still schedules a retry in 10 s.
                if (!downloader.isConnectSuccess() || downloader.getStatusCode() != 200) {
                    Clog.e("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread error http code:" + downloader.getStatusCode());
                    ((OkDownloader) downloader).disconnect();
                    return null;
                }

                inputStream = downloader.getInputStream();
                if (inputStream != null) {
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
                            // A line containing "now.m3u" ends parsing at once and is returned to
                            // run, without posting the paths collected so far.
                            if (!line.contains("now.m3u")) {
                                int index;
                                index = line.indexOf("?");
                                // Lines with a query string are segment entries; only the path
                                // before "?" is kept, since getNextUrl appends the current token.
                                if (index > -1) {
                                    itemNew = line.substring(0, index);
                                    Clog.d("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread itemNew:" + itemNew);
                                    itemPathList.add(itemNew);
                                } else if (!getDurationInfo && line.startsWith("#EXTINF:")) {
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

                                // Every 50 paths are posted and the thread pauses 2 s, so playback
                                // can start before a long playlist is fully read.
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
                    // The remaining paths are posted once the stream ends.
                    if (itemPathList.size() > 0) {
                        String data[] = itemPathList.toArray(new String[itemPathList.size()]);
                        mHandler.sendMessage(mHandler.obtainMessage(13, data));
                    }
                } else {
                    Clog.e("StkM3u8TimeshiftExoFragment", "UpdatePlaylistThread error stream:" + (inputStream == null ? "null" : "not null"));
                }
            } catch (IOException e) {
                e.printStackTrace();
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
                // A cancelled thread also removes batches it already posted, so a stale playlist
                // is not merged after a new request.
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


    /**
     * Removes the head of the queue and returns prefix + path + "?" + token, recording the path in
     * mLastUpdateDate4Play. Returns null when the queue is empty.
     */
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
                    return String.format(Locale.US, "%s%s?%s", mM3uUrlPrefix, mLastUpdateDate4Play, mM3uToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Recovers from a player error or the end of the stream. It resumes from the date stamp of the
     * last played segment, renews the token first, and sets state 4, so the first batch after the
     * token arrives triggers a full reload at that time.
     */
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
            // Without a played segment the previous mRequestTimeMs is kept; a stamp that cannot be
            // parsed is logged and also keeps it.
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

        mRetryTokenUpdateCount = 0;
        mLastReqPlayState = 4;
        stopSeekBar();
        reserveUpdateToken();
    }


    /**
     * Strips the text before the first digit and after the last "-". For a path of the form "seg"
     * + "yyyy/MM/dd/HH/mm/ss" + "-" + suffix, only the date stamp remains for mPlayUrlDateFormat.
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


    /**
     * Loads earlier days' program pages one at a time on its own looper. Each reply is matched on
     * its own session, stored in mEpgItemMap4EpgDate, and then the next day is requested. When the
     * stack is empty, or on error or quit, the looper stops.
     */
    private class EpgLoadThread extends Thread {
        private volatile Handler mEpgHandler;
        private int mEpgThreadSession;
        private Stack<EpgWeek> mStack;
        private EpgWeek mWeek;
        private ArrayList<Epg> mEpgThreadList;

        public EpgLoadThread(Stack<EpgWeek> stack) {
            mStack = stack;
            mEpgThreadList = null;
        }

        @Override
        public void run() {
            Clog.r("StkM3u8TimeshiftExoFragment", "EpgLoadThread mStack = " + mStack);
            if ((mStack == null) || (mStack.size() == 0)) {
                return;
            }

            // The first day is popped before the looper exists; later days are popped in
            // handleEpg.
            mWeek = mStack.pop();
            if (mWeek == null) {
                return;
            }

            // The handler exists before the listener is registered, so a response or quit()
            // always finds it. A quit() that came before it can only have interrupted.
            Looper.prepare();
            mEpgHandler =
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 1:
                                    handleEpg((ArrayList<Epg>) msg.obj);
                                    break;
                                case 2:
                                    quit();
                                    break;
                            }
                        }
                    };
            if (isInterrupted()) {
                return;
            }

            // The listener is added after the handler exists, so a reply always has a handler to
            // post to.
            EpgManager.getInstance().addOnEpgUpdateListener(mEpgListener);

            mEpgThreadSession = loadEpgDateItemPage(mWeek.getDate());

            // Blocks until quit() stops the looper; the listener is removed again afterwards.
            Looper.loop();
            EpgManager.getInstance().removeOnEpgUpdateListener(mEpgListener);

            Clog.r("StkM3u8TimeshiftExoFragment", "EpgLoadThread exit run");
        }

        private int loadEpgDateItemPage(final String date) {
            Clog.r("StkM3u8TimeshiftExoFragment", "loadEpgDateItemPage date = " + date);

            final int dbId = ConnectionsManager.getInstance().getDbId();

            int session =
                    EpgManager.getInstance()
                            .requestCatchupEpgPage(
                                    dbId, mChannelInfo.getSvcId(), date);

            return session;
        }

        /**
         * A null page stops the whole loader. Otherwise the clone is stored under the day, code 10
         * tells the UI to refresh the title, and the next day is requested. After the last day,
         * code 11 is posted and the loader quits itself.
         */
        private void handleEpg(ArrayList<Epg> epgList) {
            if (epgList == null) {
                Clog.r("StkM3u8TimeshiftExoFragment", "handleEpg epgList is null");
                quit();
                return;
            }

            try {
                synchronized (EPG_PARSE_LOCK) {
                    mEpgThreadList = epgList;

                    Clog.r("StkM3u8TimeshiftExoFragment", "handleEpg finish" + " (" + mWeek.getDate() + ")");

                    // A clone is stored because the received list is cleared right after.
                    mEpgItemMap4EpgDate.put(mWeek.getDate(), (ArrayList<Epg>) mEpgThreadList.clone());

                    mHandler.sendEmptyMessage(10);

                    mEpgThreadList.clear();

                    if (mStack.size() > 0) {
                        mWeek = mStack.pop();
                        mEpgThreadSession = loadEpgDateItemPage(mWeek.getDate());
                    } else {
                        mHandler.sendEmptyMessage(11);
                        mEpgHandler.sendEmptyMessage(2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Safe to call before the looper runs: it removes the listener and interrupts, and it
         * quits the looper only once the handler exists.
         */
        public void quit() {
            EpgManager.getInstance().removeOnEpgUpdateListener(mEpgListener);

            interrupt();
            if (mEpgHandler != null) {
                mEpgHandler.getLooper().quit();
            }
        }

        /**
         * Only replies carrying the loader's own session are used; the fragment's own listener may
         * see the same replies and ignore them by session.
         */
        private EpgManager.OnEpgUpdateListener
                mEpgListener =
                new EpgManager.OnEpgUpdateListener() {
                    @Override
                    public void onCatchupEpgPageUpdated(
                            int dbId, int session, ArrayList<Epg> list) {
                        Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgPageUpdated session = " + session);
                        Clog.r(
                                "StkM3u8TimeshiftExoFragment", "onCatchupEpgPageUpdated req session = " + mEpgThreadSession);

                        if (mEpgThreadSession != session) {
                            Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgPageUpdated session mismatch");
                            return;
                        }
                        mEpgHandler.sendMessage(mEpgHandler.obtainMessage(1, list));
                    }

                    @Override
                    public void onCatchupEpgError(
                            int dbId, int session, long svcid, String date) {
                        Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgError session = " + session);
                        Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgError req session = " + mEpgThreadSession);

                        if (mEpgThreadSession != session) {
                            Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgError session mismatch");
                            return;
                        }

                        Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgError");

                        quit();
                    }
                };
    }


    /**
     * Turns controller callbacks into fragment actions: ready starts the UI and seek ticks, ended
     * and errors restart from the last played segment, and the playing flag updates the icon.
     */
    public class StkM3uExoPlayerListener extends PlaybackController.AbstractPlaybackListener {
        @Override
        public void onPlayerStateChanged(int prevState, int playerState) {
            switch (playerState) {
                case Player.STATE_READY:
                    Clog.r("StkM3u8TimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_READY");
                    handleReady(prevState, playerState);
                    break;

                case Player.STATE_BUFFERING:
                    Clog.r("StkM3u8TimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_BUFFERING");
                    break;

                case Player.STATE_ENDED:
                    Clog.r("StkM3u8TimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_ENDED");
                    handleEnded();
                    break;

                case Player.STATE_IDLE:
                    Clog.r("StkM3u8TimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_IDLE");
                    break;

                // Controller state handled the same way as STATE_READY
                case 7:
                    Clog.r("StkM3u8TimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_READY");
                    handleReady(prevState, playerState);
                    break;

                default:
                    break;
            }
        }

        /**
         * Every player error takes the restart path, renewing the token before reloading.
         */
        @Override
        public void onErrorOccurred(PlaybackControllerException e) {
            Clog.e("StkM3u8TimeshiftExoFragment", "onErrorOccurred e : " + e.getMessage());
            restartPlay();
        }

        @Override
        public void onPlayingStatusChanged(boolean isPlaying) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onPlayingStatusChanged isPlaying : " + isPlaying);
            setPlayPauseResource(isPlaying);
        }

        @Override
        public void onDurationUpdated(long duration) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onDurationUpdated duration : " + duration);
        }

        @Override
        public void onTrackChanged(
                TrackGroupArray trackGroups, TrackSelectionArray trackSelections, int windowIndex) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onTrackChanged window index : " + windowIndex);

            // Logs each selected format with its track type and name; nothing is changed.
            TrackNameProvider trackNameProvider = new FlexibleTrackNameProvider(getResources());
            for (int i = 0; i < trackSelections.length; i++) {
                TrackSelection selection = trackSelections.get(i);
                for (int j = 0; (selection != null) && (j < selection.length()); j++) {
                    Format format = selection.getFormat(j);

                    String title = CloudTimeshiftActivity.getTrackTypeString(getResources(), MimeTypes.getTrackType(format.sampleMimeType));

                    Clog.r("StkM3u8TimeshiftExoFragment",
                            "** selection track: " + title + " / name: "
                                    + trackNameProvider.getTrackName(format) + " / "
                                    + Format.toLogString(format) + " **");
                }
            }
        }

        @Override
        public void onAudioTrackRestricted(String mimeType) {
            Clog.d("StkM3u8TimeshiftExoFragment", "onTrackRestricted - mimeType: "
                    + mimeType
                    + ", ask: "
                    + PrefManager.getInstance().isAskSwCodecEnabled());
            // The fragment's own dismiss listener clears mDialog when this dialog closes.
            BaseDialog dialog = new TrackRestrictedDialog(getActivity());
            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mDialog = null;
                        }
                    });
            showDialog(dialog, "TrackRestrictedDialog");
        }

        /**
         * Runs on every ready state, including after rebuffering. It hides loading, applies a
         * pending seek, marks playing, shows the bar, restarts the seek tick, schedules AFR and
         * restores tracks.
         */
        private void handleReady(int preState, int newState) {
            Clog.r("StkM3u8TimeshiftExoFragment", "handleReady preState : " + preState);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleReady newState : " + newState);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleReady mReqPosition : " + mReqPosition);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleReady duration : " + mPlaybackController.getDuration());

            hideLoading();

            // The pending seek is cleared after use so a later ready does not jump back.
            if (mReqPosition != -1) {
                mPlaybackController.seekTo(mReqPosition);
                mReqPosition = -1;
            }

            mPlaybackState = VodPlayerConstants.PlaybackState.PLAYING;
            updatePlayButton(mPlaybackState);

            showControlBar();

            restartSeekBar();

            startAfr();

            restoreTrack();
        }

        /**
         * The end of the stream is handled like an error: playback resumes from the last played
         * segment after a token renewal.
         */
        private void handleEnded() {
            Clog.r("StkM3u8TimeshiftExoFragment", "handleEnded");

            hideLoading();

            restartPlay();
        }
    }


    /**
     * Holds the fragment through a WeakReference, so queued messages do not keep it reachable.
     * Every case dereferences it directly.
     */
    private static class UiHandler extends Handler {
        WeakReference<StkM3u8TimeshiftExoFragment> weakFragment;

        UiHandler(StkM3u8TimeshiftExoFragment fragment) {
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONTROL_BAR_HIDE_TIMEOUT:
                    weakFragment.get().hideControlBar();
                    break;
                // The seek tick reposts itself every second after updating; stopSeekBar removes
                // it.
                case 2:
                    weakFragment.get().handleUpdateSeek();
                    sendEmptyMessageDelayed(2, 1000);
                    break;
                case MSG_OVERFLOW_LOADING:
                    weakFragment.get().handleLoadingTimeout();
                    break;
                // Code 8 carries the boxed absolute time posted by rewind or forward.
                case TIMEMSG_JUMP:
                    weakFragment.get().handleChangeSeek((long) msg.obj);
                    break;
                case 9:
                    weakFragment.get().gotoLive();
                    break;
                case 10:
                    weakFragment.get().handleLoadEpgAllProgress();
                    break;
                case 11:
                    weakFragment.get().handleLoadEpgAllFinish();
                    break;
                case 22:
                    weakFragment.get().handleInfoEpgPage((ArrayList<Epg>) msg.obj);
                    break;
                case 23:
                    weakFragment.get().handleErrorEpgPage();
                    break;
                case 20:
                    weakFragment.get().handleInfoEpgWeek((CatchupWeekData) msg.obj);
                    break;
                case 21:
                    weakFragment.get().handleErrorEpgWeek();
                    break;
                case MSG_STOP_AUTO_EXIT:
                    Clog.r("StkM3u8TimeshiftExoFragment", "HANDLE_REACHED_END_OF_VIDEO_TIMEOUT");
                    weakFragment.get().hideDialog();
                    break;
                case 13:
                    weakFragment.get().handleM3uParseSuccess((String[]) msg.obj);
                    break;
                case 14:
                    weakFragment.get().handleM3uParseFail();
                    break;
                case 3:
                    MolUtils.showToast(weakFragment.get().getActivity(), weakFragment.get().getString(R.string.server_timeshift_end_of_file_msg), Toast.LENGTH_SHORT);
                    weakFragment.get().gotoLive();
                    break;
                // Notification ids are used as message codes, so they must not equal any other
                // code handled here.
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_GetTimeshiftUrl:
                    weakFragment.get().handleStkTimeShift((Bundle) msg.obj);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_GetTimeshiftUrl:
                    weakFragment.get().handleStkTimeShiftError();
                    break;
                // Codes 24 to 26 are the playlist refresh, the token request and the token
                // timeout, posted by reserveUpdatePlaylist and reserveUpdateToken.
                case 24:
                    weakFragment.get().handleM3uUrlUpdate();
                    break;
                case 25:
                    weakFragment.get().handleTokenUpdate();
                    break;
                case 26:
                    weakFragment.get().handleTokenUpdateTimeout();
                    break;

            }
        }
    }
}
