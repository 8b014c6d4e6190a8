/*
 * Plays a TV channel's catch-up archive one programme at a time, as a continuous stream stitched
 * together from time-windowed catch-up URLs. Startup requests the channel's listing. The reply is
 * a notify message naming a JSON file, which is parsed into a time-ordered programme list with gap
 * fillers. From that list the start programme, its playable window and an hour offset are derived,
 * and a catch-up URL is requested. URL replies are matched by session id and start the player,
 * whose data source later asks for each following window. Seeks, programme changes and progress
 * ticks all run through one handler that owns the shared position, duration and window fields.
 */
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
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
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
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.common.view.MenuIconButton;
import tv.solvinia.mytvonline.epg.EpgArranger;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.XtEpg;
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
 * Handles key dispatch for the host, click and focus events for the control bar, and the icon and
 * frame-rate hooks used by automatic frame-rate switching. Several methods cast getActivity() to
 * CloudTimeshiftActivity, so the fragment only works inside that host.
 */
public class XtcTimeshiftExoFragment extends Fragment
    implements View.OnClickListener, IDispatchKeyEvent, View.OnFocusChangeListener, IAfrFragmentOnce, FrameRateGetter
{
    /**
     * Gates verbose logging and whether the on-screen debug text is visible. The debug view's
     * visibility is set only once, in initView.
     */
    private boolean DEBUG = false;

    private static final String TAG = "XtcTimeshiftExoFragment";

    private static final int MSG_CONTROL_BAR_TIMEOUT        = 1;
    private static final int MSG_UPDATE_SEEK                = 2;
    private static final int MSG_END_OF_FILE                = 3;
    private static final int MSG_LOADING_TIMEOUT            = 7;
    private static final int MSG_CHANGE_SEEK                = 8;
    private static final int MSG_NEXT_VOD_READY             = 9;
    private static final int MSG_HANDLE_ERROR               = 10;
    private static final int MSG_ERROR_DIALOG_CLOSE         = 11;
    private static final int MSG_EPG_CATCH_UP_UPDATE        = 32;
    private static final int MSG_EPG_CATCH_UP_ERROR         = 33;
    /**
     * Reuses the notify-message id so that mNotifyListener can forward the notification under the
     * same what value and UiHandler can dispatch it. It must stay distinct from every other MSG_
     * code in that switch.
     */
    private static final int MSG_ON_NOTIFY_MESSAGE_RECEIVED = TTVNotifyMessage.NOTIFYMSG_OTT_INFO_EpgCatchup;

    // last catch-up url request
    private static final int REQ_PLAY_STATE_NONE     = 0;
    /**
     * Stored in mLastReqPlayState just before a catch-up URL is requested. handleCatchupUrlUpdate
     * branches on it to start playback, to fill the pending next-stream future, or otherwise to
     * append the programme duration to the URL.
     */
    private static final int REQ_PLAY_STATE_START    = 1;
    private static final int REQ_PLAY_STATE_NEXT_VOD = 2;

    /**
     * Number of cards at the right end of the programme grid that take a right margin instead of a
     * left one. Grids with at most this many cards plus one keep both margins fixed.
     */
    private static final int EPG_GRID_RIGHT_ITEM_COUNT = 2;

    /**
     * getAutoTime divides the part of mDuration within the current hour by this value to get the
     * automatic jump step.
     */
    private static final int AUTO_JUMP_DIVIDER = 30;
    /**
     * Lower bound for the automatic jump step, so even short durations still move by ten seconds.
     */
    private static final int AUTO_JUMP_CONTROL_MIN_TIME = 10000; // 10 sec
    /**
     * Safety gap behind real time. Windows on a running programme end this far before now, a
     * programme counts as finished only once it ended at least this long ago, and one that started
     * less than this long ago has nothing playable yet.
     */
    private static final int LIVE_DURATION_LIMIT = 360000; // 6 minutes
    /**
     * In forward(), a target on a finished programme is pulled back to at least this far before
     * the programme's end.
     */
    private static final int CATCH_UP_DURATION_LIMIT = 120000; // 2 minutes

    /**
     * Jump step in ms for rewind and forward; 0 selects the automatic step from getAutoTime.
     * initData raises any stored value below one minute to one minute, so 0 only takes effect once
     * it is picked in the jump interval dialog during this session.
     */
    private int mJumpInterval;

    /**
     * Playable length in ms of the current programme, drawn as the seek bar's secondary progress.
     * For a running programme this is the elapsed time rather than the listed duration.
     */
    private int     mDuration;
    /**
     * Offset in ms into the current programme, drawn as seek bar progress. Seek keys change it
     * locally, and the delayed change-seek message then turns it into a new window request.
     */
    private int     mPosition;
    /**
     * Programme currently played or targeted. Programme comparisons across lists match on start
     * and end ms, not on object identity.
     */
    private Epg     mEpgInfo;
    /**
     * Programme passed in the arguments as the place to start. When null, the listing entry
     * flagged as now playing is used instead.
     */
    private Epg     mStartEpgInfo;
    /**
     * Day of the current programme in yyyy-MM-dd, shown in the title view. When the title is set
     * without a programme, the previous day string stays.
     */
    private String  mEpgDate;
    private Map<String, ArrayList<Epg>> mEpgDateMap;
    private ArrayList<Epg> mAllEpgList;
    /**
     * Index of the current programme in mAllEpgList, or -1 when none is known. updateAllEpgNoInfo
     * recomputes it after filler entries are inserted.
     */
    private int     mSelectedEpgIndex;
    private ServiceInfo mServiceInfo;
    /**
     * Programmes shown as grid cards. The adapter holds this same list instance, so every append
     * must be followed by an adapter notification.
     */
    private ArrayList<Epg> mEpgCardItemList;

    private Animation mScaleAni_1_0;
    private Animation mScaleAni_1_1;

    private FrameLayout mRootContainer;
    private RelativeLayout mUIContainer;
    private LinearLayout mActionContainer;
    private View mActionTopViw;
    private CommonTitleView mTitleView;
    private RelativeLayout mControllerView;
    private RelativeLayout mEpgTitleView;
    private TextView mTotalTimeView, mCurrentTimeView;
    private SeekBar mSeekBar;
    private FrameLayout mPrevBtn, mNextBtn, mRewindBtn, mForwordBtn, mPlayPauseBtn;
    private ImageView mPlayPauseImgView;

    private LinearLayout mEpgListContainer;
    private TextView mEpgListTitleView;

    private LinearLayout mOptionView;
    private MenuIconButton mAudioTrackBtn;
    private MenuIconButton mAspectRatio;
    private MenuIconButton mSubtitlesBtn;
    private MenuIconButton mJumpIntervalBtn;
    private MenuIconButton mInfoBtn;

    private FrameLayout mExoPlayerView;
    private BrowseFrameLayout mBrowseFrame;
    private Animation mFadeInAni, mFadeOutAni;
    private Animation mShowControlAni, mHideControlAni;
    private ArrayList<ListDialogItem> mOptionItemList;

    /**
     * Catch-up URL replies, listing notifications, delayed seeks, progress ticks and deferred next
     * windows are all posted here. As a result, the shared position and window fields are changed
     * only from this handler's thread.
     */
    private Handler mHandler = new UiHandler(this);

    /**
     * The single general dialog shown through showDialog. Showing another one dismisses it first,
     * and the shared dismiss listener clears this field.
     */
    private DialogFragment mDialog;
    /**
     * The track and jump-interval list dialog, tracked separately from mDialog. Its own dismiss
     * listener clears this field.
     */
    private DialogFragment mOptionDialog;

    /**
     * Control bar auto-hide delay in ms, taken from the OSD timeout preference. Zero or less
     * schedules no timeout, so the bar stays until a key hides it.
     */
    private int mControlBarTimeout;

    /**
     * Request session ids derived from this fragment's hash with offsets 0, 1 and 2, so they
     * differ from each other. mSession tags requests made after a seek or programme change. The
     * foreground id tags the first listing request and decides whether initUI runs.
     */
    private int mSession;
    private int mInitForgroundSession;
    private int mInitBackgroundSession;

    /**
     * Owns track selection and track storage. It is created in initData, initialised in
     * onCreateView, released in onDestroyView and dropped in onDestroy, so it is usable only
     * between those calls.
     */
    ExoCloudTimeshiftTrackUtils mExoTrackUtils;

    private TextView mDebugTextView;

    private LiveStreamInfoIcon mIconAfr;

    private CloudTimeshiftActivity mParentActivity;

    /**
     * Lets the delayed AFR runnable act once. It is set in initData and after a grid click, and
     * cleared when the runnable fires or when gotoLive runs.
     */
    private boolean mNeedAfrControl;

    /**
     * Last focused option button and last focused control button. Focus search uses them so that
     * moving between rows lands back on the button last used in that row.
     */
    private VodPlayerConstants.CloudTimeShiftOptions mOptionPosition;
    private VodPlayerConstants.ControlButton mControlBtnPosition;

    private VodPlayerConstants.CloudTimeShiftOptions mVideoOption;

    /**
     * Formats programme days as yyyy-MM-dd with US digits, for the title, the cards and the day
     * chosen in updateAllEpg.
     */
    private SimpleDateFormat mEpgDateFormat;
    /**
     * Parses and writes programme start strings as yyyy-MM-dd HH:mm:ss in the device's default
     * zone. Comparing its parse of a start string with the programme's epoch start gives
     * mTimeOffsetHour.
     */
    private SimpleDateFormat mEpgStartTimeFormat;
    private SimpleDateFormat mEpgListItemTimeFormat;
    /**
     * Writes a window start as yyyy-MM-dd:HH-mm, the form placed after start= in next-window URLs.
     */
    private SimpleDateFormat mEpgStartParamFormat;

    /**
     * URL that playVideo hands to buildMediaSource. It is set only from a catch-up reply.
     */
    private String mLastVodUrl;
    PlaybackController mPlaybackController = null;
    private VodPlayerConstants.PlaybackState mPlaybackState;
    private String mExoUserAgent = "Exo";

    private MediaSource mMediaSource;

    /**
     * Whole hours by which a programme's parsed start string is ahead of its epoch start ms. It is
     * added to the floored current time when elapsed play time is measured against window starts
     * derived from those strings.
     */
    private int mTimeOffsetHour;

    /**
     * Part of the first catch-up URL before start=, reused to build every following window's URL.
     */
    private String mUpdateUrlPrefix;
    private String mUpdateLastVodUrl;
    /**
     * Start of the most recently requested window, kept as a string, as epoch ms and as the start=
     * parameter. The next window begins at that ms value plus mUpdateVodLastDurationMs.
     */
    private String mUpdateVodLastStartDate;
    private long   mUpdateVodLastStartDateMs;
    /**
     * Length in ms of the most recently requested window. loadLiveCatchupUrl and getNextVodUrl
     * send it as whole minutes, so any sub-minute part is dropped.
     */
    private int    mUpdateVodLastDurationMs;
    private String mUpdateVodLastStartParamDate;
    /**
     * Sum of the lengths of the windows requested before the latest one. It is reset to 0 whenever
     * playback restarts from a fresh request.
     */
    private int    mUpdateVodTotalDurationMs;
    /**
     * Programme that the latest window belongs to. updateNextVodUrl compares it with the programme
     * found at the next window start to decide how far the next window reaches.
     */
    private Epg    mUpdateLastEpg;

    /**
     * Session id of the one outstanding request. Replies carrying any other session are ignored,
     * so a reply to a superseded request cannot start playback.
     */
    private int mReqSession;

    /**
     * Position to seek to once the player reports ready, or -1 for none. playVideo and stopVideo
     * both clear it.
     */
    private int mReqPosition = -1;

    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Player position in ms at which the current programme begins within the continuous stream.
     * handleUpdateSeek subtracts it from the player position, and advances it by one programme's
     * duration when playback crosses into the next programme.
     */
    private int mPlayTimeMs;

    /**
     * Card index last marked as now playing, so updateNowPlaying can redraw that card when the
     * mark moves.
     */
    private int mNowPlayingIndex;
    private HorizontalGridView mEpgGridView;
    private XtcTimeShiftEpgAdapter mEpgGridAdapter;

    private int mLastReqPlayState;

    /**
     * Only logs screen on and off. It is registered in powerControllerInit and unregistered in
     * onDestroyView.
     */
    private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                Log.w(TAG, "recevie Intent.ACTION_SCREEN_OFF");
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                Log.w(TAG, "recevie Intent.ACTION_SCREEN_ON");
            }
        }
    };

    private XtcExoPlayerListener mExoPlayerListener;
    private XtcExoTransferListener mExoTransferListener;

    /**
     * Set on the UI thread before a scroll starts and cleared by the scroll worker thread.
     */
    private volatile boolean mIsControlbarScrolling = false;

    private int mEpgGridViewLeftRightMargin;

    private final Animation.AnimationListener mFadeInAniListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Moves focus to the seek bar once the bar has faded in, so the first left or right
            // press jumps within the programme.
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

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding waits for the fade to finish so the animation is visible. Focus then returns
            // to the root, so key events keep reaching dispatchKeyEvent with nothing focused
            // inside the hidden container.
            mUIContainer.setVisibility(View.GONE);

            mRootContainer.requestFocus();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    private Object EPG_PARSE_LOCK = new Object();

    /**
     * Future returned by the last getNextStream call. When the next window has to wait,
     * handleNextVodReady fills this future later.
     */
    CommonFuture<Uri> mNextVodCommonFuture = null;

    private int mUrlErrorCount = 0;

    /**
     * Set by the first gotoLive call, so later calls from errors, onStop or the end of the listing
     * return at once.
     */
    private boolean mIsGotoLive = false;

    /**
     * Clears mDialog whenever the dialog is dismissed by any path, so hideDialog and showDialog do
     * not act on a dialog that is already gone.
     */
    private DialogInterface.OnDismissListener mDialogDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;
                }
            };

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The host is kept for the loading overlay call in handleChangeSeek and is cleared in
        // onDestroy.
        mParentActivity = (CloudTimeshiftActivity) getActivity();

        // initData reads the arguments and creates the track helper that onCreateView needs, so it
        // must run first.
        initData();
        loadAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Uses the service info that initData took from the arguments. A missing service still
        // reaches this point and is only handled in onActivityCreated.
        mExoTrackUtils.init(getActivity(), ConnectionsManager.getInstance().getDbId(), mServiceInfo);
        View view = inflater.inflate(R.layout.fragment_server_timeshift, container, false);

        initView(view);

        // Registers the screen receiver. onDestroyView unregisters it, so the two calls must stay
        // paired.
        powerControllerInit();

        // The loading overlay stays up until handleReady hides it or the fragment leaves.
        // dispatchKeyEvent separately checks the host's loading block and then lets only back and
        // escape act.
        showLoading();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without a channel there is nothing to look up, so the session ends straight away.
        if (mServiceInfo == null)
        {
            // can not play timeshift
            gotoLive();
            return;
        }

        mAllEpgList = new ArrayList<Epg>();
        mEpgDateMap = new HashMap<String, ArrayList<Epg>>();

        // Starts the listing request. The reply comes back as a notify message through
        // mNotifyListener, which onStart registers, and handleEpgCatchup continues from there.
        loadEpgDateItem(mInitForgroundSession);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // These listeners are active only from onStart to onStop, so URL and listing replies that
        // arrive while stopped are not received.
        EpgManager.getInstance().addOnEpgUpdateListener(mEpgUpdateListener);
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        EpgManager.getInstance().removeOnEpgUpdateListener(mEpgUpdateListener);
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);

        super.onStop();

        // Leaving the foreground ends the timeshift session by finishing the host. The mIsGotoLive
        // guard turns this into a no-op if the session has already ended.
        gotoLive();
    }

    @Override
    public void onDestroyView()
    {
        mExoTrackUtils.release();

        // Pending AFR, loading-timeout, change-seek and dialog-close messages are dropped so that
        // none of them runs against a torn-down view.
        mHandler.removeCallbacks(mAfrRunnable);
        mHandler.removeMessages(MSG_LOADING_TIMEOUT);
        mHandler.removeMessages(MSG_CHANGE_SEEK);
        mHandler.removeMessages(MSG_ERROR_DIALOG_CLOSE);

        try
        {
            if (mDialog != null && mDialog.isVisible())
            {
                mDialog.dismiss();
                mDialog = null;
            }

            if (mOptionDialog != null && mOptionDialog.isVisible())
            {
                mOptionDialog.dismiss();
                mOptionDialog = null;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "onDestroyView dialog close error = " + e.getMessage());
        }

        if (mPowerReceiver != null)
        {
            getActivity().unregisterReceiver(mPowerReceiver);
        }

        // The auto-hide and progress tick messages are removed as well, since both touch views
        // that are being torn down.
        stopControlTimer();
        stopSeekBar();

        super.onDestroyView();

        // The player is released last, after the view is gone. playVideo creates a new player if
        // playback starts again.
        releasePlayer();
    }

    @Override
    public void onDestroy()
    {
        mExoTrackUtils = null;

        mParentActivity = null;

        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onClick(View v)
    {
        // Rewind and forward have no click listener (initUI passes null for them). Their cases
        // here are reached only when dispatchKeyEvent calls onClick directly for a centre or enter
        // press.
        switch (v.getId())
        {
            case R.id.play_pause_container:
                togglePlayPause();
                break;

            case R.id.previous_container:
                prevEpgVod();
                break;

            case R.id.rewind_container:
                rewind();
                break;

            case R.id.forward_container:
                forward();
                break;

            case R.id.next_container:
                nextEpgVod();
                break;

            case R.id.audiotrack_container:
                showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK);
                break;

            case R.id.audiomode_container:
                showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO);
                break;

            case R.id.subtitles_container:
                showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE);
                break;

            case R.id.jump_interval_container:
                showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL);
                break;

            case R.id.info_container:
                showInfoDialog();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event == null)
        {
            return false;
        }

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        int flags = event.getFlags();

        // Consumes every key while there is no view, so nothing acts on views that do not exist.
        if (getView() == null)
        {
            Clog.r(TAG, "dispatchKeyEvent root view is null - do not key action");
            return true;
        }

        // While the host reports a loading block, only back and escape act, either hiding the bar
        // or asking to exit. Every other key, down or up, is swallowed.
        if (isKeyBlock())
        {
            if (action == KeyEvent.ACTION_DOWN) {
                switch (keyCode)
                {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    if (mUIContainer.getVisibility() == View.VISIBLE)
                    {
                        hideControlBar();
                        return true;
                    }
                    else
                    {
                        showExitDialog();
                        return true;
                    }
                }
            }

            Clog.d(TAG, "dispatchKeyEvent key blocked");
            return true;
        }

        // The first switch only reveals the bar and restarts its auto-hide timer; the second
        // switch acts on the key. A navigation or media key therefore both shows the bar and,
        // where handled, moves or seeks.
        if (action == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                showControlBar();
                break;
            }

            View view = null;
            switch (event.getKeyCode())
            {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Routed through onClick so the remote key and a click on the button share the
                // same toggle.
                onClick(mPlayPauseBtn);
                return true;

            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                if (mUIContainer.getVisibility() == View.VISIBLE)
                {
                    hideControlBar();
                    return true;
                }
                else
                {
                    showExitDialog();
                    return true;
                }

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left and right seek only while the seek bar has focus. Elsewhere they return
                // false, and normal focus movement applies.
                if (mSeekBar.hasFocus())
                {
                    forward();
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mSeekBar.hasFocus())
                {
                    rewind();
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // The play key resumes only from paused. In any other state it is consumed with no
                // effect.
                if (mPlaybackState == VodPlayerConstants.PlaybackState.PAUSED)
                    play();

                return true;

            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // With forward or rewind focused, the press is handled through onClick but still
                // returns false. With the bar hidden, the press both reveals the bar and toggles
                // playback.
                if (mForwordBtn.hasFocus() == true)
                {
                    view = mForwordBtn;
                    onClick(view);
                }
                else if (mRewindBtn.hasFocus() == true)
                {
                    view = mRewindBtn;
                    onClick(view);
                }
                else if (mUIContainer.getVisibility() == View.GONE)
                {
                    // 1. Show ui container.
                    showControlBar();

                    // 2. Toggle pause and play
                    togglePlayPause();
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                forward();
                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                rewind();
                return true;

            case KeyEvent.KEYCODE_INFO:
                showInfoDialog();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                prevEpgVod();
                return true;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                nextEpgVod();
                return true;
            }
        }
        else if (action == KeyEvent.ACTION_UP)
        {
            // Up events of media keys are consumed, so they do not reach other handlers after the
            // matching down event was acted on.
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return true;
            }
        }

        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        int id = view.getId();

        if (hasFocus)
        {
            switch (id)
            {
                case R.id.previous_container:
                    mControlBtnPosition = VodPlayerConstants.ControlButton.PREVIOUS;
                    break;

                case R.id.rewind_container:
                    mControlBtnPosition = VodPlayerConstants.ControlButton.REWIND;
                    break;

                case R.id.play_pause_container:
                    mControlBtnPosition = VodPlayerConstants.ControlButton.PLAY_PAUSE;
                    break;

                case R.id.forward_container:
                    mControlBtnPosition = VodPlayerConstants.ControlButton.FORWARD;
                    break;

                case R.id.next_container:
                    mControlBtnPosition = VodPlayerConstants.ControlButton.NEXT;
                    break;

                case R.id.audiotrack_container:
                    mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
                    break;

                case R.id.audiomode_container:
                    mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO;
                    break;

                case R.id.subtitles_container:
                    mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE;
                    break;

                case R.id.jump_interval_container:
                    mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL;
                    break;
            }
        }
    }

    private void initData()
    {
        // Card and info times use the user's clock format, read once here.
        mEpgListItemTimeFormat = new SimpleDateFormat(TimeUtils.getTimeFormat(getActivity()));

        mControlBarTimeout = PrefManager.getOsdTimeoutSec() * 1000;

        mOptionPosition = VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK;
        mControlBtnPosition = VodPlayerConstants.ControlButton.PLAY_PAUSE;

        AnimationUtils animEngine = new AnimationUtils();
        mFadeInAni = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mFadeInAni.setAnimationListener(mFadeInAniListener);
        mFadeOutAni = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        mFadeOutAni.setAnimationListener(mFadeOutAniListener);

        animEngine = new AnimationUtils();
        mShowControlAni = AnimationUtils.loadAnimation(getActivity(), R.anim.show_player_control_bar);
        animEngine = new AnimationUtils();
        mHideControlAni = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_player_control_bar);

        mServiceInfo = null;
        // The three ids differ by their offsets, so within this fragment a reply tagged with one
        // can never be taken for another.
        mSession = this.hashCode();
        mInitForgroundSession = this.hashCode() + 1;
        mInitBackgroundSession = this.hashCode() + 2;

        mDuration = 0;
        mPosition = 0;

        mLastVodUrl = null;

        mPlaybackState = VodPlayerConstants.PlaybackState.IDLE;

        mEpgDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mEpgStartTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mEpgStartParamFormat = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        mEpgDate = null;
        mAllEpgList = null;
        mEpgInfo = null;
        mStartEpgInfo = null;
        mSelectedEpgIndex = -1;
        mNowPlayingIndex = -1;

        mNeedAfrControl = true;

        mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.NONE;

        // Clears the chain of requested windows, so the first request starts from empty totals.
        initNextVod();

        mLastReqPlayState = REQ_PLAY_STATE_NONE;

        // Arguments carry the channel under service_info and an optional start programme under
        // start_epg. Without arguments mServiceInfo stays null, and onActivityCreated leaves at
        // once.
        if (getArguments() != null)
        {
            Bundle arguments = getArguments();
            mServiceInfo = arguments.getParcelable("service_info");
            mStartEpgInfo = (Epg) arguments.getSerializable("start_epg");

            Clog.r(TAG, "initData service name = " + mServiceInfo.getName());
        }

        // The stored interval defaults to one minute. A stored 30000 becomes 60000 here, and a
        // stored 0 (auto) also becomes 60000.
        mJumpInterval = PrefManager.getInstance().getInt("pref_server_timeshift_interval", 60 * 1000);

        if (mJumpInterval < 60 * 1000) {
            mJumpInterval = 60 * 1000;
        }

        // Created here rather than in onCreateView, because onCreateView calls init on it before
        // inflating the layout.
        mExoTrackUtils = new ExoCloudTimeshiftTrackUtils();
    }

    private void loadAnimation()
    {
        // Fill-after keeps each scale animation's end state once the animation finishes.
        mScaleAni_1_0 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_1_0);
        mScaleAni_1_0.setFillAfter(true);

        mScaleAni_1_1 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_1_1);
        mScaleAni_1_1.setFillAfter(true);
    }

    private void initView(View rootView)
    {
        mRootContainer = (FrameLayout) rootView.findViewById(R.id.root_container);

        mExoPlayerView = (FrameLayout) rootView.findViewById(R.id.exo_video_view);
        mExoPlayerView.setVisibility(View.VISIBLE);

        mBrowseFrame = (BrowseFrameLayout) rootView.findViewById(R.id.browse_frame);

        mUIContainer = (RelativeLayout) rootView.findViewById(R.id.ui_container);
        mActionContainer = (LinearLayout) rootView.findViewById(R.id.action_container);
        mActionTopViw = rootView.findViewById(R.id.action_top_view);
        mTitleView = rootView.findViewById(R.id.top_title_container);
        mTitleView.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The control row is inflated on its own and added after the title. The addView calls
        // here, in initOptionButton and in addEpgListView set the top-to-bottom order of the rows,
        // which scrollController and the focus search rely on.
        mControllerView = (RelativeLayout) inflater.inflate(R.layout.vod_player_control, mActionContainer, false);
        mSeekBar = (SeekBar) mControllerView.findViewById(R.id.seek_bar);
        mCurrentTimeView = (TextView) mControllerView.findViewById(R.id.current_time);
        mTotalTimeView = (TextView) mControllerView.findViewById(R.id.total_time);
        mPrevBtn = (FrameLayout) mControllerView.findViewById(R.id.previous_container);
        mRewindBtn = (FrameLayout) mControllerView.findViewById(R.id.rewind_container);
        mPlayPauseBtn = (FrameLayout) mControllerView.findViewById(R.id.play_pause_container);
        mPlayPauseImgView = (ImageView) mControllerView.findViewById(R.id.play_pause_icon);
        mForwordBtn = (FrameLayout) mControllerView.findViewById(R.id.forward_container);
        mNextBtn = (FrameLayout) mControllerView.findViewById(R.id.next_container);

        // The empty spacer above the title keeps the controls low on screen; its height comes from
        // a dimension resource.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mActionTopViw.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.server_timeshift_xtc_control_epg_empty_view_height);
        mActionTopViw.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_margin_left);
        params.width = getResources().getDimensionPixelSize(R.dimen.vod_player_control_width);
        mEpgTitleView = (RelativeLayout) inflater.inflate(R.layout.server_timeshift_epg_title, mActionContainer, false);
        mEpgTitleView.setLayoutParams(params);
        mActionContainer.addView(mEpgTitleView);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_control_epg_margin_top);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_margin_left);
        params.width = getResources().getDimensionPixelSize(R.dimen.vod_player_control_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_height);
        mControllerView.setLayoutParams(params);
        mActionContainer.addView(mControllerView);

        mIconAfr = (LiveStreamInfoIcon) mEpgTitleView.findViewById(R.id.icon_afr);

        initOptionButton();

        mTitleView.hideTitle();
        initControlBar();

        // The whole overlay starts hidden. showControlBar reveals it on the first key press or
        // when playback becomes ready.
        mUIContainer.setVisibility(View.GONE);

        mDebugTextView = (TextView) rootView.findViewById(R.id.debugText);
        // DEBUG is read here only once for this view, so setting it later does not reveal the
        // debug text.
        if (DEBUG) {
            mDebugTextView.setVisibility(View.VISIBLE);
        }
    }

    private void initOptionButton()
    {
        mOptionView = (LinearLayout) LayoutInflater.from(getActivity()).
                inflate(R.layout.recordings_player_option, mActionContainer, false);
        mAudioTrackBtn = (MenuIconButton) mOptionView.findViewById(R.id.audiotrack_container);
        mAudioTrackBtn.setIcon(R.drawable.ic_audiotrack);
        mAudioTrackBtn.setText(getString(R.string.audio_track));
        mAspectRatio = (MenuIconButton) mOptionView.findViewById(R.id.audiomode_container);
        mAspectRatio.setIcon(R.drawable.ic_aspectratio);
        mAspectRatio.setText(getString(R.string.aspect_ratio));
        mSubtitlesBtn = (MenuIconButton) mOptionView.findViewById(R.id.subtitles_container);
        mSubtitlesBtn.setIcon(R.drawable.ic_subtitles);
        mSubtitlesBtn.setText(getString(R.string.subtitle));
        mJumpIntervalBtn = (MenuIconButton) mOptionView.findViewById(R.id.jump_interval_container);
        mJumpIntervalBtn.setIcon(R.drawable.ic_jump_interval);
        mJumpIntervalBtn.setText(getString(R.string.vod_jump_interval));
        // Right from the jump interval button goes to the info button, which follows it in the
        // row.
        mJumpIntervalBtn.setNextFocusRightId(R.id.info_container);
        mInfoBtn = (MenuIconButton) mOptionView.findViewById(R.id.info_container);
        mInfoBtn.setVisibility(View.VISIBLE);
        mInfoBtn.setIcon(R.drawable.ic_info);
        mInfoBtn.setText(getString(R.string.info));

        int itemHeight = getResources().getDimensionPixelOffset(R.dimen.vod_player_option_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        mOptionView.setLayoutParams(params);

        mActionContainer.addView(mOptionView);
    }

    /**
     * Wires focus routing and the seek bar and button listeners. handleEpgCatchup calls it only
     * for the reply to the first listing request.
     */
    private void initUI()
    {
        mBrowseFrame.setOnChildFocusListener( new BrowseFrameLayout.OnChildFocusListener()
        {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
            {
                Clog.r(TAG, "onRequestFocusInDescendants direction = " + direction + " rect: " + previouslyFocusedRect);
                return false;
            }

            @Override
            public void onRequestChildFocus(View child, View focused)
            {
                // Any child taking focus scrolls the action container so that the focused row,
                // controls or programme grid, comes into view.
                scrollController();
            }
        });

        // Returning null falls back to the default focus search. Otherwise, down from the control
        // row lands on the last option used, down from the seek bar on the last control used, and
        // up from the grid or the option row on the last option or control used.
        mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction)
            {
                View view = null;
                int id = focused.getId();

                if (direction == View.FOCUS_DOWN)
                {
                    switch (id)
                    {
                        case R.id.play_pause_container:
                        case R.id.forward_container:
                        case R.id.next_container:
                        case R.id.previous_container:
                        case R.id.rewind_container:
                        {
                            Clog.r(TAG, "onFocusSearch option = " + mOptionPosition.ordinal());

                            view = getLastFocusedOptionBtn();
                            break;
                        }

                        case R.id.seek_bar:
                        {
                            view = getLastFocusedControlBtn();
                            break;
                        }
                    }
                }
                else if (direction == View.FOCUS_UP)
                {
                    // Up from the grid goes to the option row before any per-id check, because the
                    // grid cards are not among the ids listed below.
                    if (mEpgListContainer.getFocusedChild() != null)
                    {
                        view = getLastFocusedOptionBtn();
                    }
                    else
                    {
                        switch (id)
                        {
                            case R.id.jump_interval_container:
                            case R.id.audiotrack_container:
                            case R.id.audiomode_container:
                            case R.id.subtitles_container:
                            {
                                view = getLastFocusedControlBtn();
                                break;
                            }
                        }
                    }
                }

                return view;
            }
        });

        // The seek bar must be focusable for dispatchKeyEvent's left and right seeking to apply.
        mSeekBar.setFocusable(true);
        mSeekBar.setFocusableInTouchMode(true);
        mSeekBar.setOnFocusChangeListener(this);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Clog.r(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Clog.r(TAG, "onStopTrackingTouch");
            }
        });

        // Up from any control button goes straight to the seek bar.
        mPrevBtn.setNextFocusUpId(mSeekBar.getId());
        mRewindBtn.setNextFocusUpId(mSeekBar.getId());
        mPlayPauseBtn.setNextFocusUpId(mSeekBar.getId());
        mForwordBtn.setNextFocusUpId(mSeekBar.getId());
        mNextBtn.setNextFocusUpId(mSeekBar.getId());

        mPlayPauseBtn.setOnClickListener(this);
        mPlayPauseBtn.setOnFocusChangeListener(this);
        mPrevBtn.setOnClickListener(this);
        mPrevBtn.setOnFocusChangeListener(this);
        mRewindBtn.setOnClickListener(null);
        mRewindBtn.setOnFocusChangeListener(this);
        mForwordBtn.setOnClickListener(null);
        mForwordBtn.setOnFocusChangeListener(this);
        mNextBtn.setOnClickListener(this);
        mNextBtn.setOnFocusChangeListener(this);
        mAudioTrackBtn.setOnClickListener(this);
        mAudioTrackBtn.setExternalFocusListener(this);
        mAspectRatio.setOnClickListener(this);
        mAspectRatio.setExternalFocusListener(this);
        mSubtitlesBtn.setOnClickListener(this);
        mSubtitlesBtn.setExternalFocusListener(this);
        mJumpIntervalBtn.setOnClickListener(this);
        mJumpIntervalBtn.setExternalFocusListener(this);
        mInfoBtn.setOnClickListener(this);
        mInfoBtn.setExternalFocusListener(this);

        // Placeholder range until a programme is known. handleEpgCatchup and playVideo set the
        // real maximum from the programme's duration.
        mSeekBar.setMax(1000000);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setProgress(0);
        mTotalTimeView.setText("");
        mCurrentTimeView.setText("");
    }

    /**
     * Fills the title area with the programme name and its day. With no programme it shows the
     * no-information text and keeps the last day string.
     */
    private void setupEpgUI(Epg epgInfo, RelativeLayout epgLayout)
    {
        TextView epgDate = (TextView) epgLayout.findViewById(R.id.epg_date);
        TextView epgTitle = (TextView) epgLayout.findViewById(R.id.epg_vod_title);
        String name = getString(R.string.no_information);

        if (epgInfo != null)
        {
            name = mEpgInfo.getName();
            if (!TextUtils.isEmpty(epgInfo.getStartDate()))
            {
                // The day is taken from the current programme's start ms, not from its start
                // string.
                mEpgDate = mEpgDateFormat.format(new Date(mEpgInfo.getStartTimeMs()));
            }
            epgDate.setText(mEpgDate);
        }
        epgTitle.setText(name);

        if (mEpgDate != null)
            epgDate.setText(mEpgDate);
        else
            epgDate.setText("");
    }

    private void powerControllerInit()
    {
        PowerManager pm = (PowerManager)getActivity().getSystemService(
                Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());

        // Register for power receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // Receives the screen on and off broadcasts, which are only logged.
        getActivity().registerReceiver(mPowerReceiver, filter);
    }

    /**
     * Bounds-checked lookup: negative or past-the-end indexes return null instead of throwing.
     */
    private Epg getEpg(int index, ArrayList<Epg> cardItemList)
    {
        Clog.r(TAG, "getEpg index = " + index);
        Epg epg = null;
        if (index >= 0 && index < cardItemList.size())
        {
            epg = cardItemList.get(index);
        }

        return epg;
    }

    /**
     * Return codes here and in nextEpgVod and changeEpgVod follow handleError: 0 done, 1 start
     * string unparsable, 2 no such programme, 3 not yet playable. The key and button callers
     * ignore the value.
     */
    private int prevEpgVod()
    {
        // More than one minute into the programme, previous restarts the current programme from
        // zero instead of moving back. At 90000 ms it seeks to 0; at 45000 ms it moves to the
        // previous card.
        if (mPosition > 60000)
        {
            mHandler.removeMessages(MSG_CHANGE_SEEK);

            stopSeekBar();

            mPosition = 0;

            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(mDuration);
            mCurrentTimeView.setText(formatTimeSignatureMilliSec(mPosition));

            // The restart is applied by handleChangeSeek one second later. Each press first
            // removes the pending message, so a burst of presses issues only one request.
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(MSG_CHANGE_SEEK, 0, 0), 1000);

            return 0;
        }

        if (mEpgCardItemList == null || mEpgCardItemList.size() <= 0)
        {
            return 2;
        }

        // The grid's selection follows the playing programme, so the previous programme is one
        // card to the left of it. With no selection there is nothing to step from.
        int index = mEpgGridView.getSelectedPosition();

        if (index == -1)
        {
            return 2;
        }

        int prevIndex = index - 1;

        if (prevIndex < 0 || prevIndex >= mEpgCardItemList.size())
        {
            return 2;
        }

        return changeEpgVod(prevIndex, mEpgCardItemList);
    }

    /**
     * Moves the target position back by one jump step and schedules the reload. Nothing happens
     * unless a programme is set and the player is ready or has finished seeking.
     */
    private void rewind()
    {
        Clog.r(TAG, "rewind");
        if (mEpgInfo == null)
        {
            Clog.r(TAG, "rewind epg info is null");
            return;
        }

        if (isReadyState() == false)
        {
            Clog.r(TAG, "rewind state is not ready");
            return;
        }

        mHandler.removeMessages(MSG_CHANGE_SEEK);

        // A running programme with six minutes or less available leaves no room to seek.
        if (isLive(mEpgInfo) == true)
        {
            if (mDuration <= LIVE_DURATION_LIMIT)
            {
                Clog.r(TAG, "duration limit 2 minitues");
                return;
            }
        }

        stopSeekBar();

        int seek = getJumpInterval();

        int position = mPosition - seek;
        // Positions are floored to whole minutes because windows are requested in minutes. For
        // example, 754000 ms minus a 60000 step is 694000, floored to 660000.
        position = removeSecond(position);

        Clog.r(TAG, "rewind seek = " + seek);
        Clog.r(TAG, "rewind position = " + position);

        if (position < 0)
        {
            position = 0;
        }

        // Only the local position and the seek bar change here; the reload happens in
        // handleChangeSeek after the one-second delay.
        mPosition = position;

        mSeekBar.setProgress(mPosition);
        mSeekBar.setSecondaryProgress(mDuration);
        mCurrentTimeView.setText(formatTimeSignatureMilliSec(mPosition));

        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_CHANGE_SEEK, 0, 0), 1000);
    }

    private void togglePlayPause()
    {
        // Any state other than paused, including idle while loading, is treated as playing and
        // leads to a pause.
        if (mPlaybackState == VodPlayerConstants.PlaybackState.PAUSED)
            play();
        else
            pause();
    }

    private boolean isReadyState()
    {
        // Seeking is accepted only in the two states checked below. Buffering, idle or a missing
        // controller reject it.
        if (mPlaybackController != null)
        {
            Clog.r(TAG, "isReadyState state:" + mPlaybackController.getState());

            // 3: ready, 7: seeking completed
            if (mPlaybackController.getState() == Player.STATE_READY
                    || mPlaybackController.getState() == 7)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the target position forward by one jump step, clamped to stay behind real time on a
     * running programme and short of the end on a finished one, then schedules the reload.
     */
    private void forward()
    {
        Clog.r(TAG, "forward");
        if (mEpgInfo == null)
        {
            Clog.r(TAG, "forward epg info is null");
            return;
        }

        if (isReadyState() == false)
        {
            Clog.r(TAG, "forward state is not ready");
            return;
        }

        int seek = getJumpInterval();

        int position = mPosition + seek;
        position = removeSecond(position);

        boolean isLiveEpg = isLive(mEpgInfo);

        Clog.r(TAG, "forward seek = " + seek);
        Clog.r(TAG, "forward position = " + position);
        Clog.r(TAG, "forward isLiveEpg = " + isLiveEpg);
        Clog.r(TAG, "forward duration = " + mDuration);

        if (isLiveEpg == true)
        {
            if (mDuration <= LIVE_DURATION_LIMIT)
            {
                Clog.r(TAG, "duration limit 2 minitues");
                return;
            }

            mHandler.removeMessages(MSG_CHANGE_SEEK);

            stopSeekBar();

            // On a running programme the target stops six minutes before the playable end. With
            // mDuration 1800000 and a target of 1500000, the target becomes 1440000.
            if (position > mDuration - LIVE_DURATION_LIMIT)
            {
                position = mDuration - LIVE_DURATION_LIMIT;
                position = removeSecond(position);
                if (position < 0)
                {
                    // can not at this case
                    position = 0;
                }
            }

            Clog.r(TAG, "forward live position = " + position);
        }
        else
        {
            mHandler.removeMessages(MSG_CHANGE_SEEK);

            stopSeekBar();

            // On a finished programme the target stops two minutes before the end. A duration of
            // 3600000 and a target of 3600000 give 3480000.
            if (position > mDuration - CATCH_UP_DURATION_LIMIT)
            {
                position = mDuration - CATCH_UP_DURATION_LIMIT;
                position = removeSecond(position);
            }

            Clog.r(TAG, "forward vod position = " + position);
        }

        mPosition = position;

        Clog.r(TAG, "forward mPosition = " + mPosition);
        mSeekBar.setProgress(mPosition);
        mSeekBar.setSecondaryProgress(mDuration);
        mCurrentTimeView.setText(formatTimeSignatureMilliSec(mPosition));

        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_CHANGE_SEEK, 0, 0), 1000);
    }

    /**
     * Moves to the card right of the current selection. Unlike prevEpgVod it has no restart rule,
     * and on the last card it returns 2.
     */
    private int nextEpgVod()
    {
        if (mEpgCardItemList == null || mEpgCardItemList.size() <= 0)
        {
            return 2;
        }

        int index = mEpgGridView.getSelectedPosition();

        if (index == -1)
        {
            return 2;
        }

        int nextIndex = index + 1;

        if (nextIndex < 0 || nextIndex >= mEpgCardItemList.size())
        {
            return 2;
        }

        return changeEpgVod(nextIndex, mEpgCardItemList);
    }

    /**
     * Switches playback to the card at index. It computes the new window and seek range, resets
     * the title and the grid selection, and requests a catch-up URL under mSession.
     */
    private int changeEpgVod(int index, ArrayList<Epg> cardItemList)
    {
        Clog.r(TAG, "changeEpgVod index = " + index);

        Epg epg = getEpg(index, cardItemList);
        if (epg == null)
        {
            return 2;
        }

        long timeMs = System.currentTimeMillis();

        // A card whose start is still ahead of now is rejected with 3, before any parsing.
        if (timeMs <= epg.getStartTimeMs())
        {
            Clog.r(TAG, "changeEpgVod current is live");
            return 3;
        }

        timeMs = getCurrentTimeRemoveSec();

        try {
            // The start string is parsed in the default zone and floored to the minute. The
            // window's start string and start= parameter are rebuilt from that value.
            mUpdateVodLastStartDateMs = mEpgStartTimeFormat.parse(epg.getStartDate()).getTime();
            mUpdateVodLastStartDateMs = removeSecond(mUpdateVodLastStartDateMs);
            mUpdateVodLastStartDate = mEpgStartTimeFormat.format(new Date(mUpdateVodLastStartDateMs));
            mUpdateVodLastStartParamDate = mEpgStartParamFormat.format(new Date(mUpdateVodLastStartDateMs));
        } catch (ParseException e) {
            e.printStackTrace();
            return 1;
        }

        // Elapsed play time is the floored now plus the hour offset minus the parsed start. If the
        // start string is one hour ahead of the epoch start and the offset is 1, the two cancel,
        // so 1800000 ms after the programme began gives 1800000.
        long playTime = timeMs + mTimeOffsetHour * 3600000 -
                mUpdateVodLastStartDateMs;
        playTime = removeSecond(playTime);

        long endTime = epg.getEndTimeMs();
        endTime = removeSecond(endTime);

        Clog.r(TAG, "changeEpgVod mUpdateVodLastStartDateMs = " + mUpdateVodLastStartDateMs);
        Clog.r(TAG, "changeEpgVod mUpdateVodLastStartDate = " + mUpdateVodLastStartDate);
        Clog.r(TAG, "changeEpgVod mUpdateVodLastStartParamDate = " + mUpdateVodLastStartParamDate);
        Clog.r(TAG, "changeEpgVod timeMs = " + timeMs);
        Clog.r(TAG, "changeEpgVod playTime = " + playTime);
        Clog.r(TAG, "changeEpgVod endTime = " + endTime);

        // vod
        if (timeMs > endTime + LIVE_DURATION_LIMIT)
        {
            // The programme ended at least six minutes ago, so its whole listed duration, floored
            // to the minute, is requested and played from zero.
            mDuration = (int) epg.getDuration();
            mDuration = removeSecond(mDuration);
            mUpdateVodLastDurationMs = mDuration;
            mUpdateVodTotalDurationMs = 0;
            mDuration = mUpdateVodLastDurationMs;
            mPosition = 0;
        }
        else
        {
            // future epg
            if (playTime <= LIVE_DURATION_LIMIT)
            {
                // The programme started six minutes ago or less, so nothing of it is available yet
                // and the change is refused.
                Clog.r(TAG, "changeEpgVod error future");
                return 3;
            }

            // Running programme: the window is the elapsed time minus six minutes. With 1800000
            // elapsed it requests 1440000 ms, while mDuration shows 1800000.
            mUpdateVodLastDurationMs = (int) playTime;
            mUpdateVodLastDurationMs -= LIVE_DURATION_LIMIT;
            mUpdateVodTotalDurationMs = 0;
            mDuration = (int) playTime;
            mPosition = 0;
        }

        Clog.r(TAG, "changeEpgVod mUpdateVodLastDurationMs = " + mUpdateVodLastDurationMs);
        Clog.r(TAG, "changeEpgVod mUpdateVodLastStartParamDate = " + mUpdateVodLastStartParamDate);

        // The loading overlay goes up before the state is reset, and stays until the player
        // reports ready.
        showLoading();

        stopVideo();
        stopSeekBar();

        mEpgInfo = epg;
        mUpdateLastEpg = mEpgInfo;
        // The full-list index is looked up by start and end ms, since the card list is only a
        // filtered subset.
        mSelectedEpgIndex = findAllEpgIndex(epg);

        setupEpgUI(mEpgInfo, mEpgTitleView);

        // Here the seek bar range is the listed duration, while the secondary progress shows only
        // the playable part.
        int duration = (int) mEpgInfo.getDuration();
        duration = removeSecond(duration);
        mSeekBar.setMax(duration);
        mTotalTimeView.setText(formatTimeSignatureMilliSec(duration));

        mSeekBar.setSecondaryProgress(mDuration);
        mSeekBar.setProgress(0);
        mCurrentTimeView.setText(formatTimeSignatureMilliSec(mPosition));

        // Selecting the card keeps prevEpgVod and nextEpgVod stepping from the new programme.
        mEpgGridView.setSelectedPosition(index);

        // START makes the reply restart the player at mPosition and take the URL prefix used for
        // later windows.
        mLastReqPlayState = REQ_PLAY_STATE_START;
        loadLiveCatchupUrl(epg, mSession, mUpdateVodLastStartDate, mUpdateVodLastDurationMs);

        Clog.r(TAG, "changeEpgVod selected index = " + mSelectedEpgIndex);
        Clog.r(TAG, "changeEpgVod duration = " + mDuration);
        Clog.r(TAG, "changeEpgVod position = " + mPosition);
        Clog.r(TAG, "changeEpgVod epg name = " + mEpgInfo.getName());
        Clog.r(TAG, "changeEpgVod epg start = " + mEpgInfo.getStartDate());
        Clog.r(TAG, "changeEpgVod epg duration min = " + mEpgInfo.getDurationMin());

        return 0;
    }

    /**
     * Linear search of the full list by start and end ms. The first match wins, and -1 means the
     * programme is absent or the list is empty.
     */
    private int findAllEpgIndex(Epg epg)
    {
        if (epg == null || mAllEpgList == null ||
                mAllEpgList.size() == 0)
        {
            return -1;
        }

        for (int nIndex = 0; nIndex < mAllEpgList.size(); nIndex++)
        {
            Epg item = mAllEpgList.get(nIndex);
            if (epg.getStartTimeMs() == item.getStartTimeMs() &&
                    epg.getEndTimeMs() == item.getEndTimeMs())
            {
                Clog.r(TAG, "findAllEpgIndex epg name = " + item.getName());
                return nIndex;
            }
        }

        return -1;
    }

    /**
     * Same matching rule as findAllEpgIndex, applied to the grid cards.
     */
    private int findCardEpgIndex(Epg epg)
    {
        if (epg == null || mEpgCardItemList == null ||
                mEpgCardItemList.size() == 0)
        {
            return -1;
        }

        for (int nIndex = 0; nIndex < mEpgCardItemList.size(); nIndex++)
        {
            Epg item = mEpgCardItemList.get(nIndex);
            if (epg.getStartTimeMs() == item.getStartTimeMs() &&
                    epg.getEndTimeMs() == item.getEndTimeMs())
            {
                Clog.r(TAG, "findCardEpgIndex epg name = " + item.getName());
                return nIndex;
            }
        }

        return -1;
    }

    /**
     * Only playing, paused and idle change the icon; any other state keeps the current one.
     */
    private void updatePlayButton(VodPlayerConstants.PlaybackState state)
    {
        if (state == VodPlayerConstants.PlaybackState.PLAYING)
        {
            mPlayPauseImgView.setImageResource(R.drawable.ic_pause);
        }
        else if (state == VodPlayerConstants.PlaybackState.PAUSED || state == VodPlayerConstants.PlaybackState.IDLE)
        {
            mPlayPauseImgView.setImageResource(R.drawable.ic_play);
        }
    }

    private void initControlBar()
    {
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setMax(1000000);
        mCurrentTimeView.setText("");
        mTotalTimeView.setText("");
    }

    /**
     * Each call restarts the auto-hide timer. The reveal animations run only while the overlay is
     * gone, so repeated key presses do not replay them.
     */
    private void showControlBar()
    {
        mHandler.removeMessages(MSG_CONTROL_BAR_TIMEOUT);
        if (mControlBarTimeout > 0)
        {
            mHandler.sendEmptyMessageDelayed(MSG_CONTROL_BAR_TIMEOUT, mControlBarTimeout);
        }

        if (mUIContainer != null && mUIContainer.getVisibility() == View.GONE)
        {
            mUIContainer.setVisibility(View.VISIBLE);
            mUIContainer.startAnimation(mFadeInAni);

            if (mEpgTitleView != null)
            {
                mEpgTitleView.startAnimation(mShowControlAni);
            }
            mControllerView.startAnimation(mShowControlAni);
            mOptionView.startAnimation(mShowControlAni);
            if (mEpgListContainer != null)
            {
                mEpgListContainer.startAnimation(mShowControlAni);
            }
        }
    }

    private void hideControlBar()
    {
        // Cancelling the timer first stops a pending timeout from starting a second fade-out. The
        // overlay becomes gone only when the fade-out listener fires.
        mHandler.removeMessages(MSG_CONTROL_BAR_TIMEOUT);
        if (mUIContainer.getVisibility() == View.VISIBLE)
        {
            mUIContainer.startAnimation(mFadeOutAni);
            if (mEpgTitleView != null)
            {
                mEpgTitleView.startAnimation(mHideControlAni);
            }
            mControllerView.startAnimation(mHideControlAni);
            mOptionView.startAnimation(mHideControlAni);
            if (mEpgGridView != null)
            {
                mEpgGridView.startAnimation(mHideControlAni);
            }
        }
    }

    private void stopControlTimer()
    {
        mHandler.removeMessages(MSG_CONTROL_BAR_TIMEOUT);
    }

    private void restartSeekBar()
    {
        stopSeekBar();
        // The first progress update comes after one second. UiHandler then reschedules it every
        // second until stopSeekBar removes it.
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK, 1000);
    }

    private void stopSeekBar()
    {
        mHandler.removeMessages(MSG_UPDATE_SEEK);
    }

    /**
     * Formats ms as HH:mm:ss without wrapping hours at 24. For example, 5025000 gives 01:23:45,
     * and zero or a negative value gives 00:00:00.
     */
    private String formatTimeSignatureMilliSec(int duration)
    {
        String timeSignature = "00:00:00";
        if (duration > 0)
        {
            timeSignature = String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                    TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        }
        return timeSignature;
    }

    private void updateSeekBar()
    {
        mSeekBar.setProgress(mPosition);
        mSeekBar.setSecondaryProgress(mDuration);
        mCurrentTimeView.setText(formatTimeSignatureMilliSec(mPosition));
    }

    /**
     * Runs every second while playing. It turns the player position into an offset within the
     * current programme, advances to the next programme when the stream has crossed the current
     * one's end, and refreshes the playable length of a running programme.
     */
    private void handleUpdateSeek()
    {
        long timeMs = mPlaybackController.getPosition();
        if (DEBUG) { Clog.d(TAG, "handleUpdateSeek position:" + timeMs); }
        // A negative position from the controller skips the whole update.
        if (timeMs > -1)
        {
            long offsetMs = timeMs - mPlayTimeMs;
            if (DEBUG) { Clog.d(TAG, "handleUpdateSeek 1 totalPosition:" + offsetMs);
                Clog.d(TAG, "handleUpdateSeek 1 mPlayTimeMs:" + mPlayTimeMs); }

            // Example of the crossing check: with a 1800000 ms programme, mPlayTimeMs 0 and a
            // player position of 1850000, the offset becomes 50000 and mPlayTimeMs becomes 1800000
            // for the next programme.
            if (mEpgInfo != null && offsetMs > mEpgInfo.getDuration())
            {
                offsetMs -= mEpgInfo.getDuration();
                mPlayTimeMs += mEpgInfo.getDuration();
                if (DEBUG) { Clog.d(TAG, "handleUpdateSeek change prev epg totalPosition:" + offsetMs);
                    Clog.d(TAG, "handleUpdateSeek change prev epg duration = " + mEpgInfo.getDuration());
                    Clog.d(TAG, "handleUpdateSeek change prev epg name = " + mEpgInfo.getName()); }

                int epgIndex = findCardEpgIndex(mEpgInfo);
                if (DEBUG) { Clog.d(TAG, "handleUpdateSeek change prev epg index = " + epgIndex);}

                if (epgIndex != -1)
                {
                    epgIndex++;

                    if (DEBUG) {Clog.d(TAG, "handleUpdateSeek change next epg index = " + epgIndex); }

                    // The next programme is looked for among the cards first. Failing that, it is
                    // taken from the full list and appended as a new card.
                    Epg nextCardEpg = getEpg(epgIndex, mEpgCardItemList);
                    if (nextCardEpg != null)
                    {
                        mSelectedEpgIndex = findAllEpgIndex(nextCardEpg);
                        mEpgGridView.setSelectedPosition(epgIndex);
                        updateNowPlaying();

                        if (DEBUG) { Clog.d(TAG, "handleUpdateSeek change next epg (card) selected index = " + mSelectedEpgIndex);
                            Clog.d(TAG, "handleUpdateSeek change next epg (card):" + nextCardEpg); }
                    }
                    else
                    {
                        epgIndex = findAllEpgIndex(mEpgInfo);
                        if (epgIndex != -1)
                        {
                            epgIndex++;

                            nextCardEpg = getEpg(epgIndex, mAllEpgList);

                            if (nextCardEpg != null)
                            {
                                // Appending to the list the adapter holds and then notifying the
                                // insert keeps the grid in step without rebuilding it.
                                mEpgCardItemList.add(nextCardEpg);
                                mEpgGridAdapter.notifyItemInserted(mEpgCardItemList.size() - 1);
                                mSelectedEpgIndex = epgIndex;
                                mEpgGridView.setSelectedPosition(mEpgCardItemList.size() - 1);
                                updateNowPlaying();

                                if (DEBUG) {
                                    Clog.d(TAG, "handleUpdateSeek change next epg (all) selected index = " + mSelectedEpgIndex);
                                    Clog.d(TAG, "handleUpdateSeek change next epg (all):" + nextCardEpg);
                                }
                            }
                        }
                    }

                    // No following programme in either list means the archive has run out, so the
                    // session ends.
                    if (nextCardEpg == null)
                    {
                        MolUtils.showToast(getActivity(), getString(R.string.server_timeshift_end_of_file_msg), Toast.LENGTH_SHORT);
                        gotoLive();
                        return;
                    }

                    mEpgInfo = nextCardEpg;
                }

                if (mEpgInfo != null)
                {
                    setupEpgUI(mEpgInfo, mEpgTitleView);

                    mEpgDate = mEpgDateFormat.format(mEpgInfo.getStartTimeMs());

                    mDuration = (int) mEpgInfo.getDuration();
                    mDuration = removeSecond(mDuration);
                    mSeekBar.setMax(mDuration);
                    mTotalTimeView.setText(formatTimeSignatureMilliSec(mDuration));

                    if (DEBUG) { Clog.d(TAG, "handleUpdateSeek change final duration:" + mDuration); }
                }
            }

            if (mEpgInfo != null)
            {
                // For a programme still running, the playable length is the elapsed time floored
                // to the minute, capped at the listed duration. For example, 2260000 ms after the
                // start gives 2220000.
                long currentTime = System.currentTimeMillis();
                if (currentTime >= mEpgInfo.getStartTimeMs() &&
                        currentTime < mEpgInfo.getEndTimeMs())
                {
                    mDuration = (int) (currentTime - mEpgInfo.getStartTimeMs());
                    mDuration = removeSecond(mDuration);
                    int epgDuration = (int) mEpgInfo.getDuration();
                    epgDuration = removeSecond(epgDuration);
                    if (mDuration > epgDuration)
                    {
                        mDuration = epgDuration;
                    }
                }
            }

            // Assigned after any crossing, so the offset is relative to the programme now shown.
            mPosition = (int) offsetMs;

            updateSeekBar();
        }
    }

    private void handleLoadingTimeout()
    {
        // The error dialog's only button returns to live.
        showVideoErrorDialog();
    }


    /**
     * Turns the debounced target in mPosition into a new window request for the current programme;
     * playback restarts when the reply arrives.
     */
    private void handleChangeSeek()
    {
        Clog.r(TAG, "handleChangeSeek mPosition = " + mPosition);
        mParentActivity.showLoading(false);
        mHandler.removeMessages(MSG_CHANGE_SEEK);

        if (mEpgInfo == null)
        {
            return;
        }

        long timeMs = getCurrentTimeRemoveSec();
        long endTime = mEpgInfo.getEndTimeMs();
        endTime = removeSecond(endTime);

        Clog.r(TAG, "handleChangeSeek timeMs = " + timeMs);
        Clog.r(TAG, "handleChangeSeek endTime = " + endTime);

        // vod
        if (timeMs > endTime + LIVE_DURATION_LIMIT)
        {
            // Finished programme: the whole duration is requested, and playback resumes at
            // mPosition within it.
            try {
                mDuration = (int) mEpgInfo.getDuration();
                mDuration = removeSecond(mDuration);
                Clog.r(TAG, "handleChangeSeek catcup vod duration = " + mDuration);
                mUpdateVodLastStartDateMs = mEpgStartTimeFormat.parse(mEpgInfo.getStartDate()).getTime();
                mUpdateVodLastStartDateMs = removeSecond(mUpdateVodLastStartDateMs);
                mUpdateVodLastStartDate = mEpgStartTimeFormat.format(mUpdateVodLastStartDateMs);
                mUpdateVodLastStartParamDate = mEpgStartParamFormat.format(mUpdateVodLastStartDateMs);
                mUpdateVodLastDurationMs = mDuration;
                mUpdateVodTotalDurationMs = 0;
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparsable start string is reported as error 1, which opens the error dialog.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_HANDLE_ERROR, 1, 0));
                return;
            }
        }
        else
        {
            // live epg & vod
            long playTime = timeMs - removeSecond(mEpgInfo.getStartTimeMs());
            Clog.r(TAG, "handleChangeSeek live vod playTime = " + playTime);

            // Running programme with six minutes or less elapsed: the seek is dropped and nothing
            // is requested.
            if (playTime <= LIVE_DURATION_LIMIT)
            {
                Clog.r(TAG, "handleChangeSeek error future");
                return;
            }

            try
            {
                mUpdateVodLastStartDateMs = mEpgStartTimeFormat.parse(mEpgInfo.getStartDate()).getTime();
                mUpdateVodLastStartDateMs = removeSecond(mUpdateVodLastStartDateMs);
                mUpdateVodLastStartDate = mEpgStartTimeFormat.format(mUpdateVodLastStartDateMs);
                mUpdateVodLastStartParamDate = mEpgStartParamFormat.format(mUpdateVodLastStartDateMs);
                mUpdateVodLastDurationMs = (int) playTime;
                mUpdateVodLastDurationMs -= LIVE_DURATION_LIMIT;
                mUpdateVodTotalDurationMs = 0;
                mDuration = (int) playTime;
                mDuration = removeSecond(mDuration);
                Clog.r(TAG, "handleChangeSeek live 1 mPosition:" + mPosition);
                // On a running programme, a resume point past the first minute moves back one more
                // minute, so 600000 becomes 540000.
                if (mPosition > 60000) {
                    mPosition -= 60000;
                }
                Clog.r(TAG, "handleChangeSeek live 2 mPosition:" + mPosition);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                mHandler.sendMessage(mHandler.obtainMessage(MSG_HANDLE_ERROR, 1, 0));
                return;
            }
        }

        // Cancelling the auto-hide timer keeps the bar up while the reload is in progress.
        mHandler.removeMessages(MSG_CONTROL_BAR_TIMEOUT);

        stopVideo();
        stopSeekBar();

        // START makes the reply restart the player at mPosition. loadLiveCatchupUrl then replaces
        // mReqSession with the id the EPG manager returns, so earlier requests stop matching.
        mLastReqPlayState = REQ_PLAY_STATE_START;
        loadLiveCatchupUrl(mEpgInfo, mSession, mUpdateVodLastStartDate, mUpdateVodLastDurationMs);
    }

    /**
     * Completes a deferred next window once enough new content exists. The window runs from
     * startTime to six minutes before now, and the pending future receives its URL.
     */
    private void handleNextVodReady(long startTime)
    {
        long timeMs = getCurrentTimeRemoveSec();
        // Example: if startTime lies 420000 ms behind the floored now plus offset, the window is
        // 60000 ms, which is one minute.
        long playTime = timeMs + mTimeOffsetHour * 3600000 -
                startTime;

        Clog.r(TAG, "handleNextVodReady reqStartMs = " + startTime);
        Clog.r(TAG, "handleNextVodReady timeMs = " + timeMs);
        Clog.r(TAG, "handleNextVodReady playTime = " + playTime);

        Clog.r(TAG, "handleNextVodReady epgEndTimeMs = " +
                removeSecond(getEpg(startTime - mTimeOffsetHour * 3600000).getEndTimeMs()));

        // The previous window's length is added to the running total before that length is
        // replaced.
        mUpdateVodTotalDurationMs += mUpdateVodLastDurationMs;

        mUpdateVodLastStartDate = mEpgStartTimeFormat.format(new Date(startTime));
        mUpdateVodLastStartParamDate = mEpgStartParamFormat.format(new Date(startTime));
        mUpdateVodLastStartDateMs = startTime;
        mUpdateVodLastDurationMs = (int) playTime;
        mUpdateVodLastDurationMs -= LIVE_DURATION_LIMIT;
        mUpdateLastVodUrl = getNextVodUrl(mUpdateVodLastStartParamDate, mUpdateVodLastDurationMs);

        Clog.r(TAG, "handleNextVodReady mUpdateLastVodUrl:" + mUpdateLastVodUrl);
        // Fills the future that getNextStream returned earlier, so the waiting data source can
        // continue.
        mNextVodCommonFuture.put(Uri.parse(mUpdateLastVodUrl));
    }

    private void handleError(int error)
    {
        Clog.r(TAG, "handleError error = " + error);

        // Code 3 only shows a toast and playback goes on. Every other code opens the error dialog.
        switch (error)
        {
            // parse error
            case 1:
                showVideoErrorDialog();
                break;

            // future epg
            case 3:
                MolUtils.showToast(getActivity(), getString(R.string.server_timeshift_future_epg_message), Toast.LENGTH_SHORT);
                break;

            // epg not found
            case 2:
                showVideoErrorDialog();
                break;

            default:
                showVideoErrorDialog();
                break;
        }
    }

    private void showVideoErrorDialog()
    {
        String title = getResources().getString(R.string.error);
        String message = getResources().getString(R.string.video_error_can_not_play) +
                getResources().getString(R.string.video_error_try_later);
        String ok = getResources().getString(R.string.ok);

        // The loading timeout is cancelled so it cannot open a second error dialog.
        mHandler.removeMessages(MSG_LOADING_TIMEOUT);

        CommonDialog.IButtonEventListener eventListener = new CommonDialog.IButtonEventListener()
        {
            @Override
            public void onButtonClicked(int buttonId)
            {
                mHandler.removeMessages(MSG_ERROR_DIALOG_CLOSE);

                hideDialog();

                gotoLive();
            }
        };

        DialogFragment dialog = new OneButtonDialog(title, message, null, ok, eventListener);
        // The dialog cannot be cancelled, so its button is the only way out, and that button
        // returns to live.
        dialog.setCancelable(false);
        showDialog(dialog, "OneButtonDialog");
    }

    private void showOptionMenu(VodPlayerConstants.CloudTimeShiftOptions option)
    {
        // The bar is hidden and any open option dialog is dismissed before a new one opens.
        hideControlBar();

        if (mOptionDialog != null)
        {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        if (option == VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK)
        {
            showOptionListDialog(VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK, C.TRACK_TYPE_AUDIO);
        }
        else if (option == VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO)
        {
            showAspectRatioListDialog();
        }
        else if (option == VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE)
        {
            showOptionListDialog(VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE, C.TRACK_TYPE_TEXT);
        }
        else if (option == VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL)
        {
            showJumpIntervalListDialog();
        }
    }

    /**
     * Lists the player's tracks of one renderer type. Choosing one applies it to the player,
     * stores it, and confirms with a toast.
     */
    private void showOptionListDialog(VodPlayerConstants.CloudTimeShiftOptions option, final int rendererType)
    {
        if (mOptionDialog != null)
        {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        List<ExoOptionsItem> exoOptionsItems = mExoTrackUtils.getTrackItems(mPlaybackController, rendererType);

        final List<ExoOptionsItem> optionsItems = exoOptionsItems;

        ArrayList<ListDialogItem> items = new ArrayList<>();

        CommonDialog.IButtonEventListener listener;
        // With no tracks, a single none entry is shown, and choosing it only closes the dialog.
        if (optionsItems.isEmpty()) {
            items.add(new ListDialogItem(0, 1,
                    getResources().getString(R.string.vod_player_menu_item_none)));

            listener =  new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(int buttonId)
                {
                    hideOptionDialog();
                }
            };
        }
        else {
            listener = new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(int buttonIdx)
                {
                    hideOptionDialog();
                    // The button index is the list position. It matches optionsItems because the
                    // entries are added in the same order.
                    ExoOptionsItem selectedItem = optionsItems.get(buttonIdx);
                    String toastMsg;
                    if (rendererType == C.TRACK_TYPE_TEXT) {
                        toastMsg = getString(R.string.subtitle) + " "
                                + selectedItem.getText();
                    }
                    else {
                        toastMsg = getString(R.string.audio_track) + " "
                                + selectedItem.getText();
                    }

                    Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();

                    mExoTrackUtils.setTrackToPlayer(mPlaybackController, selectedItem, rendererType);
                    mExoTrackUtils.setTrackToDb(selectedItem, rendererType);
                }
            };
        }

        int initialPos = 0;
        int dialogItemPosition = 1;
        int selectedItemPos = 0;

        String header = getString(R.string.vod_player_option_title);
        String storedId = mExoTrackUtils.getStoredTrackId(rendererType);

        for (int i = 0; i < optionsItems.size(); i++) {
            String displayName;
            ExoOptionsItem exoItem = optionsItems.get(i);

            // Off and auto entries keep their own names; other entries are numbered from 1 in
            // order. So Off, English, French shows Off, then 1 and 2 in the resource's format.
            if (exoItem.isOff() || exoItem.isAuto()) {
                displayName = exoItem.getDisplayName();
            }
            else {
                displayName = getResources().getString(
                        R.string.track_display_format,
                        dialogItemPosition++, exoItem.getDisplayName());
            }

            ListDialogItem listItem = new ListDialogItem(initialPos + i, 1, displayName);

            // The track whose id matches the stored id is preselected. With no match, the first
            // entry is preselected.
            if (storedId != null && storedId.equals(optionsItems.get(i).getId()) == true)
            {
                listItem.setSelected(true);
                selectedItemPos = i;
            }
            items.add(listItem);
        }

        mOptionItemList = items;
        DialogFragment dlg = new ListDialog(null, null, header, items, selectedItemPos, listener);

        showOptionDialog(dlg, "ListDialog");
    }

    /**
     * Offers 16:9 and full. The chosen item's id, 2 or 0, goes to the host's setRatio together
     * with the player view. Any other stored value is treated as 16:9.
     */
    private void showAspectRatioListDialog()
    {
        int selectedItem = 1;
        ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();

        // 0: full, 2: 16:9
        int videoFormat = PrefManager.getInstance().getInt("pref_live_video_format", 2);

        if (videoFormat != 0 &&
                videoFormat != 2)
        {
            videoFormat = 2;
        }

        // 16:9 is listed first, so it sits at index 0 and full at index 1. That is why
        // selectedItem is 0 for 16:9.
        ListDialogItem item1 = new ListDialogItem(2, 1,
                getContext().getString(R.string.vformat_16_9));
        ListDialogItem item2 = new ListDialogItem(0, 1,
                getContext().getString(R.string.vformat_full));

        if (videoFormat == 2)
        {
            item1.setSelected(true);
            selectedItem = 0;
        }
        else
        {
            item2.setSelected(true);
            selectedItem = 1;
        }

        items.add(item1);
        items.add(item2);

        Clog.r(TAG, "showAspectRatioListDialog selected:" + selectedItem);
        if (mOptionDialog != null)
        {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO;

        mOptionItemList = items;
        String header = getString(R.string.vod_player_option_title);
        DialogFragment dlg = new ListDialog(null, null, header, items, selectedItem, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonIdx) {
                if (buttonIdx >= 0 && buttonIdx < mOptionItemList.size())
                {
                    ListDialogItem item = mOptionItemList.get(buttonIdx);
                    int id = item.getId();

                    CloudTimeshiftActivity parent = (CloudTimeshiftActivity) getActivity();
                    parent.setRatio((PlayerView) mPlaybackController.getPlayerView(), id);
                }
                hideOptionDialog();
            }
        });

        // Shown through showDialog, so it takes the general dialog slot rather than mOptionDialog.
        showDialog(dlg, "ListDialog");
    }

    /**
     * Lists the host's jump intervals. The chosen id is stored, used at once as mJumpInterval, and
     * confirmed with a toast.
     */
    private void showJumpIntervalListDialog()
    {
        ArrayList<ListDialogItem> items = new ArrayList<>();

        int PREF_INTERVAL = PrefManager.getInstance().getInt("pref_server_timeshift_interval", 60 * 1000);
        int initialPos = 0;
        int selectedItemPos = 0;

        for (int i = 0; i < CloudTimeshiftActivity.JUMP_INTERVAL.length; i++) {
            int id = CloudTimeshiftActivity.JUMP_INTERVAL[i];
            String displayName;

            // 0 shows auto, values under a minute show seconds, and larger values show minutes. So
            // 30000 gives 30 with the seconds label, and 120000 gives 2 with the minutes label.
            if (id == 0) {
                displayName = getString(R.string.auto);
            }
            else if (id < 60 * 1000) {
                displayName = String.format("%d%s", id / 1000, getString(R.string.sec));
            }
            else {
                displayName = String.format("%d%s", id / 60 / 1000, getString(R.string.min));
            }

            ListDialogItem listItem = new ListDialogItem(id, 1, displayName);

            if (id == PREF_INTERVAL) {
                listItem.setSelected(true);
                selectedItemPos = i;
            }
            items.add(listItem);
        }

        // An empty interval table opens no dialog.
        if (items.size() == 0) return;

        if (mOptionDialog != null && mOptionDialog.isVisible()) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }

        mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL;

        mOptionItemList = items;
        String header = getString(R.string.vod_player_option_title);
        DialogFragment dlg = new ListDialog(null, null, header, items, selectedItemPos, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonIdx) {
                if (buttonIdx >= 0 && buttonIdx < mOptionItemList.size()) {
                    ListDialogItem selectedItem = mOptionItemList.get(buttonIdx);
                    int id = selectedItem.getId();
                    // Stored as chosen. The next time the fragment is created, initData raises any
                    // stored value under a minute to one minute.
                    PrefManager.getInstance().putInt("pref_server_timeshift_interval", id);

                    String displayName;

                    if (id == 0) {
                        displayName = getString(R.string.auto);
                    }
                    else if (id < 60 * 1000) {
                        displayName = String.format("%d%s", id / 1000, getString(R.string.sec));
                    }
                    else {
                        displayName = String.format("%d%s", id / 60 / 1000, getString(R.string.min));
                    }

                    mJumpInterval =  id;

                    String toastMsg = getString(R.string.jump_interval) + " " + displayName;

                    Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
                }
                hideOptionDialog();
            }
        });

        showOptionDialog(dlg, "ListDialog");
    }

    private void showExitDialog()
    {
        String exit = getString(R.string.exit);
        String message = getString(R.string.server_timeshift_exit_message);
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);

        CommonDialog dlg = new TwoButtonDialog(exit, message, null, ok, cancel, 1,
                new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonIdx)
            {
                hideDialog();

                // Button 0 confirms and returns to live; any other button just closes the dialog.
                if (buttonIdx == 0)
                {
                    gotoLive();
                }
            }
        });
        dlg.setTopIcon(getResources().getDrawable(R.drawable.ic_exit, null));
        showDialog(dlg, "TwoButtonDialog");
    }

    /**
     * Gathers the programme name, time range, audio track name, frame rate, video format,
     * resolution, aspect ratio, bitrate and the controller's alias text into the info dialog.
     */
    private void showInfoDialog()
    {
        mVideoOption = VodPlayerConstants.CloudTimeShiftOptions.INFO;

        String program = null;
        String duration = "";
        if (mEpgInfo != null) {
            program = mEpgInfo.getName();
            try {
                SimpleDateFormat timeFormat = new SimpleDateFormat(TimeUtils.getTimeFormat(getActivity()));
                // The range reads start - end (minutes), for example 20:00 - 21:30 (90 with the
                // minutes label). A formatting error shows the no-information text instead.
                duration = String.format("%s - %s (%s)",
                        timeFormat.format(mEpgInfo.getStartTimeMs()),
                        timeFormat.format(mEpgInfo.getEndTimeMs()),
                        mEpgInfo.getDuration() / 60000L + getString(R.string.min));
            } catch (Exception e) {
                e.printStackTrace();
                duration = getString(R.string.no_information);
            }
        }

        if (TextUtils.isEmpty(program)) {
            program = getString(R.string.unknown);
        }

        // An empty range becomes unknown, and the literal n/a becomes no information.
        if (TextUtils.isEmpty(duration)) {
            duration = getString(R.string.unknown);
        }
        else if (duration != null && duration.equalsIgnoreCase("n/a")) {
            duration = getString(R.string.no_information);
        }

        String audio = getString(R.string.unknown);
        TrackSelection audioSelction = mPlaybackController.getCurrentTrackSelection(C.TRACK_TYPE_AUDIO);

        if (audioSelction != null) {
            audio = mPlaybackController.getTrackName(audioSelction.getSelectedFormat());
        }

        TrackSelection videoSelection = mPlaybackController.getCurrentTrackSelection(C.TRACK_TYPE_VIDEO);
        String videoMime = mExoTrackUtils.getSampleMimeType(getActivity(), videoSelection);
        String resolution = mExoTrackUtils.getVideoResolution(getActivity(), videoSelection);
        String aspectRatio = mExoTrackUtils.getAspectRatio(getActivity(), videoSelection);

        DialogFragment dlg = VodPlayerInfoDialog.newVodPlayerDialog(null, program,
                duration, audio, Double.toString(getFrameRate()),
                videoMime, resolution, aspectRatio,
                Long.toString(mPlaybackController.getBitrate()),
                getResources().getString(mPlaybackController.getAliasResId()),
                mDialogDismissListener);

        showDialog(dlg, "VodPlayerInfoDialog");
    }

    /**
     * Shows one general dialog at a time, dismissing the previous one first. CommonDialog
     * instances use their own show method; any other dialog must be a BaseDialog and is shown
     * without blur.
     */
    private void showDialog(DialogFragment dialog, String tag)
    {
        hideDialog();
        mDialog = dialog;

        if (mDialog != null) {
            if (mDialog instanceof CommonDialog) {
                CommonDialog dlg = (CommonDialog)mDialog;
                dlg.showDialog(getActivity().getSupportFragmentManager(), tag, getActivity());
            }
            else {
                BaseDialog dlg = (BaseDialog) mDialog;
                dlg.disableBlur();
                mDialog.show(getActivity().getSupportFragmentManager(), tag);
            }

            // The dismiss listener can only be attached if the underlying Dialog already exists
            // right after show.
            if (mDialog.getDialog() != null) {
                mDialog.getDialog().setOnDismissListener(mDialogDismissListener);
            }
        }
    }

    private void hideDialog()
    {
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Only a CommonDialog is actually shown here, and its dismiss clears mOptionDialog.
     */
    private void showOptionDialog(DialogFragment dialog, String tag)
    {
        mOptionDialog = dialog;

        if (mOptionDialog instanceof CommonDialog) {
            CommonDialog dlg = (CommonDialog)mOptionDialog;
            dlg.showDialog(getActivity().getSupportFragmentManager(), tag, getActivity());

            ((CommonDialog) mOptionDialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mOptionDialog = null;
                }
            });
        }
    }

    /**
     * Leaves mOptionDialog set; the dismiss listener attached in showOptionDialog clears it.
     */
    private void hideOptionDialog()
    {
        if (mOptionDialog != null)
        {
            mOptionDialog.dismiss();
        }
    }

    private void showLoading()
    {
        Clog.r(TAG, "showLoading");
        // Does nothing when the fragment is not attached to a host.
        if (getActivity() == null || !isAdded())
        {
            return;
        }

        CloudTimeshiftActivity activity = (CloudTimeshiftActivity) getActivity();
        activity.showLoading(true);
    }

    private void hideLoading()
    {
        Clog.r(TAG, "hideLoading");
        if (getActivity() == null || !isAdded())
        {
            return;
        }

        CloudTimeshiftActivity activity = (CloudTimeshiftActivity) getActivity();
        activity.hideLoading();
    }

    /**
     * Keys are blocked exactly while the host's isBlockByLoading is true. A detached fragment is
     * not blocked.
     */
    private boolean isKeyBlock()
    {
        if (getActivity() == null || !isAdded())
        {
            return false;
        }

        CloudTimeshiftActivity activity = (CloudTimeshiftActivity) getActivity();
        return activity.isBlockByLoading();
    }

    /**
     * Works out where playback starts: the hour offset, the starting programme, the first window
     * and the position, then fills the channel header and title. Returns false when any of these
     * cannot be derived.
     */
    private boolean initTimeShiftInfo()
    {
        Clog.r(TAG, "initTimeShiftInfo 1 mEpgInfo:" + mEpgInfo);
        Clog.r(TAG, "initTimeShiftInfo mStartEpgInfo:" + mStartEpgInfo);

        if (mEpgInfo == null)
        {
            Clog.r(TAG, "initTimeShiftInfo epg info is null");
            return false;
        }

        if (!setTimeOffsetHour(mEpgInfo))
        {
            Clog.r(TAG, "initTimeShiftInfo setTimeOffsetHour fail");
            return false;
        }

        Clog.r(TAG, "initTimeShiftInfo mTimeOffsetHour:" + mTimeOffsetHour);

        // A start programme from the arguments replaces the listing's now-playing one when a
        // listed programme contains its start time.
        if (mStartEpgInfo != null)
        {
            mSelectedEpgIndex = getEpgIndex(mStartEpgInfo.getStartTimeMs(), mAllEpgList);
            if (mSelectedEpgIndex != -1) {
                mEpgInfo = getEpg(mSelectedEpgIndex, mAllEpgList);
            }
        }

        Clog.r(TAG, "initTimeShiftInfo 2 mEpgInfo:" + mEpgInfo);

        if (mEpgInfo == null || mSelectedEpgIndex == -1)
        {
            Clog.r(TAG, "initTimeShiftInfo epg error:" + mEpgInfo);
            Clog.r(TAG, "initTimeShiftInfo epg error index:" + mSelectedEpgIndex);
            return false;
        }

        long currentTimeMs = getCurrentTimeRemoveSec();
        long watchingTime = currentTimeMs - removeSecond(mEpgInfo.getStartTimeMs());

        Clog.r(TAG, "initTimeShiftInfo currentTime:" + currentTimeMs + ", play time:" + watchingTime +
                ", time offset:" + mTimeOffsetHour);

        // If the chosen programme started six minutes ago or less, nothing of it is playable yet.
        // The previous programme plays instead, starting six minutes before its end.
        if (watchingTime <= LIVE_DURATION_LIMIT)
        {
            mSelectedEpgIndex--;

            mEpgInfo = mAllEpgList.get(mSelectedEpgIndex);
            mDuration = (int) mEpgInfo.getDuration();
            mDuration = removeSecond(mDuration);

            Clog.r(TAG, "initTimeShiftInfo live change epg: " + mEpgInfo);
            Clog.r(TAG, "initTimeShiftInfo live change mSelectedEpgIndex:" + mSelectedEpgIndex);
            Clog.r(TAG, "initTimeShiftInfo live change mDuration:" + mDuration);

            try
            {
                long startMs = mEpgStartTimeFormat.parse(mEpgInfo.getStartDate()).getTime();
                startMs = removeSecond(startMs);
                mUpdateVodLastStartDate = mEpgStartTimeFormat.format(startMs);
                mUpdateVodLastStartParamDate = mEpgStartParamFormat.format(startMs);
                mUpdateVodLastStartDateMs = startMs;
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                return false;
            }

            // Example: a 3600000 ms previous programme requests 3240000 ms and starts at 3240000,
            // six minutes before its end. A previous programme of six minutes or less is requested
            // whole and played from zero.
            if (mDuration > LIVE_DURATION_LIMIT)
            {
                mUpdateVodLastDurationMs = mDuration - LIVE_DURATION_LIMIT;
                mPosition = mDuration - LIVE_DURATION_LIMIT;
                if (mPosition < 0)
                {
                    mPosition = 0;
                }
            }
            else
            {
                mUpdateVodLastDurationMs = mDuration;
                mPosition = 0;
            }

            mUpdateVodTotalDurationMs = 0;
        }
        else
        {
            try
            {
                long startMs = mEpgStartTimeFormat.parse(mEpgInfo.getStartDate()).getTime();
                startMs = removeSecond(startMs);
                mUpdateVodLastStartDate = mEpgStartTimeFormat.format(startMs);
                mUpdateVodLastStartParamDate = mEpgStartParamFormat.format(startMs);
                mUpdateVodLastStartDateMs = startMs;
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                return false;
            }

            // A programme that ended at least six minutes ago is requested whole. Otherwise the
            // window is the elapsed time minus six minutes, so 1800000 elapsed gives 1440000. In
            // both cases play starts at zero and mDuration equals the window.
            if (watchingTime >= mEpgInfo.getDuration() + LIVE_DURATION_LIMIT) {
                mUpdateVodLastDurationMs = (int) mEpgInfo.getDuration();
            }
            else {
                mUpdateVodLastDurationMs = (int) watchingTime;
                mUpdateVodLastDurationMs -= LIVE_DURATION_LIMIT;
            }

            mUpdateVodTotalDurationMs = 0;
            mDuration = mUpdateVodLastDurationMs;
            mPosition = 0;
        }

        // Marks the programme of the first window for updateNextVodUrl.
        mUpdateLastEpg = mEpgInfo;

        Clog.r(TAG, "initTimeShiftInfo mUpdateVodLastStartDate = " + mUpdateVodLastStartDate);
        Clog.r(TAG, "initTimeShiftInfo mUpdateVodLastStartParamDate = " + mUpdateVodLastStartParamDate);
        Clog.r(TAG, "initTimeShiftInfo mUpdateVodLastStartDateMs = " + mUpdateVodLastStartDateMs);
        Clog.r(TAG, "initTimeShiftInfo mUpdateVodLastDurationMs = " + mUpdateVodLastDurationMs);
        Clog.r(TAG, "initTimeShiftInfo mUpdateVodTotalDurationMs = " + mUpdateVodTotalDurationMs);
        Clog.r(TAG, "initTimeShiftInfo mSelectedEpgIndex  = " + mSelectedEpgIndex);
        Clog.r(TAG, "initTimeShiftInfo mDuration  = " + mDuration);
        Clog.r(TAG, "initTimeShiftInfo mPosition  = " + mPosition);

        ImageView epgImg = (ImageView) mEpgTitleView.findViewById(R.id.epg_img);
        TextView channelTitle = (TextView) mEpgTitleView.findViewById(R.id.epg_channel_title);

        if (mServiceInfo != null)
        {
            // The channel icon is loaded with Glide when the live manager has a URL for it;
            // otherwise a default TV icon is shown.
            String iconUrl = LiveManager.getInstance().getIconUrl(mServiceInfo);
            if (!TextUtils.isEmpty(iconUrl))
            {
                Glide.with(getActivity()).load(iconUrl).into(epgImg);
            }
            else
            {
                epgImg.setImageResource(R.drawable.live_icon_tv);
            }

            // The header reads the display number, a period and the channel name.
            String channelId = LiveManager.getInstance().getChannelDisplayNumber(mServiceInfo);
            String channelName = mServiceInfo.getName();

            if (TextUtils.isEmpty(channelName))
            {
                channelTitle.setText(channelId + ". " + getString(R.string.no_information));
            }
            else
            {
                channelTitle.setText(channelId + ". " + channelName);
            }
        }
        else
        {
            epgImg.setImageResource(R.drawable.live_icon_tv);
            channelTitle.setText(getString(R.string.no_information));
        }

        setupEpgUI(mEpgInfo, mEpgTitleView);

        return true;
    }

    /**
     * Handles a catch-up URL reply. It drops the reply unless the session matches, ends the
     * session on an empty URL, and otherwise acts on mLastReqPlayState.
     */
    private void handleCatchupUrlUpdate(int dbId, int session, String url)
    {
        Clog.r(TAG, "handleCatchupUrlUpdate session = " + session);
        Clog.r(TAG, "handleCatchupUrlUpdate playUrl = " + url);
        if (mReqSession != session)
        {
            Clog.r(TAG, "handleCatchupUrlUpdate mReqSession = "  + mReqSession);
            return;
        }

        if (TextUtils.isEmpty(url))
        {
            MolUtils.showToast(getActivity(), "Video load fail", Toast.LENGTH_SHORT);
            gotoLive();
            return;
        }

        // NEXT_VOD: the URL answers a deferred next-stream request, so it goes into the pending
        // future instead of restarting playback.
        if (mLastReqPlayState == REQ_PLAY_STATE_NEXT_VOD)
        {
            mUpdateLastVodUrl = url;
            Clog.r(TAG, "handleCatchupUrlUpdate update position = " + mUpdateVodTotalDurationMs);
            Clog.r(TAG, "handleCatchupUrlUpdate update mUpdateLastVodUrl = " + mUpdateLastVodUrl);
            Clog.r(TAG, "handleCatchupUrlUpdate update mUpdateVodLastStartDate = " + mUpdateVodLastStartDate);
            Clog.r(TAG, "handleCatchupUrlUpdate update mUpdateVodLastStartDateMs = " + mUpdateVodLastStartDateMs);
            Clog.r(TAG, "handleCatchupUrlUpdate update mUpdateVodLastDurationMs = " + mUpdateVodLastDurationMs);
            Clog.r(TAG, "handleCatchupUrlUpdate update mUpdateVodTotalDurationMs = " + mUpdateVodTotalDurationMs);
            Clog.r(TAG, "handleCatchupUrlUpdate update mDuration = " + mDuration);
            Clog.r(TAG, "handleCatchupUrlUpdate update mPosition = " + mPosition);

            if (mNextVodCommonFuture == null)
            {
                MolUtils.showToast(getActivity(), "Video load fail", Toast.LENGTH_SHORT);
                gotoLive();
                return;
            }

            mNextVodCommonFuture.put(Uri.parse(mUpdateLastVodUrl));
        }
        else if (mLastReqPlayState == REQ_PLAY_STATE_START)
        {
            // START: everything before start= becomes the prefix for later windows, and the player
            // restarts at mPosition with this URL.
            mUpdateUrlPrefix = url.substring(0, url.indexOf("start="));
            mLastVodUrl = url;
            mUpdateLastVodUrl = url;

            Clog.r(TAG, "handleCatchupUrlUpdate mUpdateUrlPrefix = " + mUpdateUrlPrefix);
            Clog.r(TAG, "handleCatchupUrlUpdate start " +
                    "live mUpdateLastVodUrl = " + mUpdateLastVodUrl);
            Clog.r(TAG, "handleCatchupUrlUpdate start " +
                    "live mUpdateVodLastStartDate = " + mUpdateVodLastStartDate);
            Clog.r(TAG, "handleCatchupUrlUpdate start " +
                    "live mUpdateVodLastStartDateMs = " + mUpdateVodLastStartDateMs);
            Clog.r(TAG, "handleCatchupUrlUpdate start " +
                    "live mUpdateVodLastDurationMs = " + mUpdateVodLastDurationMs);
            Clog.r(TAG, "handleCatchupUrlUpdate start " +
                    "live mUpdateVodTotalDurationMs = " + mUpdateVodTotalDurationMs);

            Clog.r(TAG, "handleCatchupUrlUpdate start live mDuration = " + mDuration);
            Clog.r(TAG, "handleCatchupUrlUpdate start live mPosition = " + mPosition);

            playVideo(mPosition);
        }
        else
        {
            // Any other state: buildEpgUrl appends the programme duration before playing.
            mUpdateLastVodUrl = mLastVodUrl = buildEpgUrl(url, mEpgInfo);

            Clog.r(TAG, "handleCatchupUrlUpdate start url = " + mLastVodUrl);
            Clog.r(TAG, "handleCatchupUrlUpdate start position = " + mPosition);
            Clog.r(TAG, "handleCatchupUrlUpdate start duration = " + mDuration);
            playVideo(mPosition);
        }
    }

    private void handleCatchupUrlError(int dbId, int session)
    {
        Clog.r(TAG, "handleCatchupUrlError session = " + session);
        Clog.r(TAG, "handleCatchupUrlError mReqSession = "  + mReqSession);
        // Errors for superseded sessions are ignored; a matching error ends the session.
        if (mReqSession == session)
        {
            MolUtils.showToast(getActivity(), "Video load fail", Toast.LENGTH_SHORT);
            gotoLive();
        }
    }

    /**
     * Continues startup once the listing is ready. It parses the listing, checks that a current
     * programme exists, inserts gap fillers, derives the start window, builds the grid and
     * requests the first catch-up URL.
     */
    private void handleEpgCatchup(Bundle bundle)
    {
        if (bundle == null)
        {
            Clog.r(TAG, "handleEpgCatchup bundle is null");
            MolUtils.showToast(getActivity(), getString(R.string.server_timeshift_not_support), Toast.LENGTH_SHORT);
            gotoLive();
            return;
        }

        // A missing session reads as -1 and is dropped like any other mismatch.
        int session = bundle.getInt("session", -1);
        Clog.r(TAG, "handleEpgCatchup session = " + session);
        if (session != mReqSession)
        {
            Clog.r(TAG, "handleEpgCatchup mismatch session");
            return;
        }

        // path names the downloaded listing file, which updateAllEpg deletes after reading.
        int dbId = bundle.getInt("db_id", -1);
        String path = bundle.getString("path", null);
        int pageCount = bundle.getInt("page_count", -1);
        int code = bundle.getInt("code", -1);

        Clog.r(TAG, "handleEpgCatchup path = " + path);
        Clog.r(TAG, "handleEpgCatchup pageCount = " + pageCount);
        Clog.r(TAG, "handleEpgCatchup code = " + code);

        updateAllEpg(dbId, path);

        // An empty list, including the one left by a parse failure, means the channel has no
        // usable archive.
        if (mAllEpgList == null || mAllEpgList.size() == 0)
        {
            hideLoading();
            MolUtils.showToast(getActivity(), getString(R.string.server_timeshift_not_support), Toast.LENGTH_SHORT);
            gotoLive();
            return;
        }

        if (mEpgInfo == null || mSelectedEpgIndex == -1)
        {
            Clog.r(TAG, "handleEpgCatchup mEpgInfo = " + mEpgInfo);
            Clog.r(TAG, "handleEpgCatchup mSelectedEpgIndex = " + mSelectedEpgIndex);
            MolUtils.showToast(getActivity(),
                    getString(R.string.server_timeshift_not_support_epg), Toast.LENGTH_SHORT);
            gotoLive();
            return;
        }

        // Fillers are inserted only after the current-programme check, and mSelectedEpgIndex is
        // recomputed against the filled list.
        updateAllEpgNoInfo(dbId);

        boolean result = initTimeShiftInfo();
        if (!result)
        {
            MolUtils.showToast(getActivity(), "Video load fail", Toast.LENGTH_SHORT);
            gotoLive();
            return;
        }

        // UI wiring happens only for the reply to the first listing request.
        if (session == mInitForgroundSession)
        {
            initUI();
        }

        if (mEpgInfo != null)
        {
            // The range is the listed duration, not floored here.
            mSeekBar.setMax((int) mEpgInfo.getDuration());
            mTotalTimeView.setText(formatTimeSignatureMilliSec((int) mEpgInfo.getDuration()));
        }

        mSeekBar.setProgress(mPosition);
        mSeekBar.setSecondaryProgress(mDuration);
        mCurrentTimeView.setText(formatTimeSignatureMilliSec(mPosition));

        addEpgListView();

        // The first URL request uses the listing's session id, which loadLiveCatchupUrl then
        // replaces with the manager's id.
        mLastReqPlayState = REQ_PLAY_STATE_START;
        loadLiveCatchupUrl(mEpgInfo, session, mUpdateVodLastStartDate, mUpdateVodLastDurationMs);
    }

    /**
     * Adds the programme duration in ms as an extra query parameter. If either input is null, the
     * URL is returned unchanged.
     */
    private String buildEpgUrl(String url, Epg epgInfo)
    {
        if (url != null && epgInfo != null)
        {
            Clog.r(TAG, "buildEpgUrl before url = " + url);

            Clog.r(TAG, "buildEpgUrl epg duration = " + epgInfo.getDuration());

            StringBuilder epgUrlBuilder;

            // Icone model with no query in the vod url: keep the url unchanged
            if (SysPropertyUtils.isIconeModel() == true && false == url.contains("?"))
            {
                Clog.r(TAG, "buildEpgUrl nothing query");
                return url;
            }
            else
            {
                epgUrlBuilder = new StringBuilder(url);
                epgUrlBuilder.append("&");
                epgUrlBuilder.append("xuration=");
                epgUrlBuilder.append(epgInfo.getDuration());
                url = epgUrlBuilder.toString();
                Clog.r(TAG, "buildEpgUrl after url = " + url);
            }
        }

        return url;
    }

    /**
     * Returns the first programme whose start is at or before time and whose end is after it, or
     * null if none matches.
     */
    private Epg getEpg(long time)
    {
        Clog.r(TAG, "getEpg serverTimeMs:" + time);

        for (int i = 0; i < mAllEpgList.size(); i++)
        {
            Epg epg = mAllEpgList.get(i);

            long startTime = epg.getStartTimeMs();
            long endTime = epg.getEndTimeMs();

            if (time >= startTime && time < endTime)
            {
                Clog.r(TAG, "getEpg epg:" + epg);
                return epg;
            }
        }

        return null;
    }

    /**
     * Index form of the same containment search over any list; returns -1 if no programme contains
     * the time.
     */
    private int getEpgIndex(long time, ArrayList<Epg> epgListItem)
    {
        for (int i = 0; i < epgListItem.size(); i++)
        {
            Epg epg = epgListItem.get(i);

            long startTime = epg.getStartTimeMs();
            long endTime = epg.getEndTimeMs();

            if (time >= startTime && time < endTime)
            {
                Clog.r(TAG, "getEpgIndex epg = " + epg.getName());
                return i;
            }
        }

        return -1;
    }

    /**
     * Derives mTimeOffsetHour from one programme. The play-time terms cancel, leaving the parsed
     * start string minus the floored epoch start.
     */
    private boolean setTimeOffsetHour(Epg epg)
    {
        if (epg == null)
        {
            return false;
        }

        long currentTimeMs = getCurrentTimeRemoveSec();
        long playTime = currentTimeMs - removeSecond(epg.getStartTimeMs());

        try {
            long startTimeMs = mEpgStartTimeFormat.parse(epg.getStartDate()).getTime();

            long timeOffsetMs = startTimeMs + playTime - currentTimeMs;
            // Integer division truncates: a difference of 3600000 ms gives 1, 5400000 also gives
            // 1, and 1800000 gives 0.
            mTimeOffsetHour = (int) (timeOffsetMs / (1000 * 60 * 60));
        } catch (ParseException e) {
            e.printStackTrace();
            mTimeOffsetHour = 0;
            return false;
        }

        return true;
    }

    /**
     * Builds a window URL from the stored prefix, the start parameter and the length in whole
     * minutes. For example, 1440000 ms becomes duration=24, and 90000 becomes 1.
     */
    private String getNextVodUrl(String startDate, int duration)
    {
        int min = duration / (1000 * 60);
        Clog.r(TAG, "getNextVodUrl durationMs:" + duration);
        Clog.r(TAG,"getNextVodUrl min:" + min);
        String nexVodUrl = mUpdateUrlPrefix + String.format(Locale.US,
                "start=%s&duration=%d", startDate, min);
        return nexVodUrl;
    }

    /**
     * Answers the data source's request for the next stream. The next window starts where the last
     * one ended, and its length depends on whether the programme there has finished. A future is
     * returned even on error or deferral, filled either now or later.
     */
    private CommonFuture<Uri> updateNextVodUrl()
    {
        CommonFuture<Uri> future = new CommonFuture<>();

        // Example: a window starting at S with length 1440000 makes the next request start at S
        // plus 1440000.
        long reqStartMs = mUpdateVodLastStartDateMs + mUpdateVodLastDurationMs;

        long timeMs = getCurrentTimeRemoveSec();
        long playTime = timeMs + mTimeOffsetHour * 3600000 -
                reqStartMs;

        Clog.r(TAG, "updateNextVodUrl reqStartMs = " + reqStartMs);
        Clog.r(TAG, "updateNextVodUrl timeMs = " + timeMs);
        Clog.r(TAG, "updateNextVodUrl playTime = " + playTime);
        Clog.r(TAG, "updateNextVodUrl current epg : " + mEpgInfo);

        // look up the epg 30 seconds after the requested start
        Epg nextEpg = getEpg(reqStartMs - mTimeOffsetHour * 3600000 + 30000L);

        // Without a programme at that point, or without a programme for the last window, the error
        // dialog opens and the future stays empty.
        if (nextEpg == null || mUpdateLastEpg == null)
        {
            Clog.e(TAG, "updateNextVodUrl epg error1 = " + nextEpg);
            Clog.e(TAG, "updateNextVodUrl epg error2 = " + mUpdateLastEpg);
            showVideoErrorDialog();
            return future;
        }

        long epgEndTimeMs = nextEpg.getEndTimeMs();
        epgEndTimeMs = removeSecond(epgEndTimeMs);
        // next vod
        Clog.r(TAG, "updateNextVodUrl epgEndTimeMs = " + epgEndTimeMs);
        // The programme at the new start ended at least six minutes ago, so a window of fixed
        // length is requested.
        if (timeMs >= epgEndTimeMs + LIVE_DURATION_LIMIT)
        {
            Clog.r(TAG, "updateNextVodUrl last epg = " + mUpdateLastEpg.getEpgId());
            Clog.r(TAG, "updateNextVodUrl epg = " + nextEpg.getEpgId());

            mUpdateVodTotalDurationMs += mUpdateVodLastDurationMs;

            // Same programme as the last window: the window runs to that programme's end shifted
            // by the hour offset, extended by however far playTime already exceeds six minutes.
            if (mUpdateLastEpg.getStartTimeMs() == nextEpg.getStartTimeMs() &&
                    mUpdateLastEpg.getEndTimeMs() == nextEpg.getEndTimeMs()) {
                long updateEndTime = nextEpg.getEndTimeMs() +
                        mTimeOffsetHour * 3600000;
                updateEndTime = removeSecond(updateEndTime);

                // Example: playTime 420000 gives a margin of -60000, so 60000 ms more is added to
                // the window.
                int playMargin = (int) (LIVE_DURATION_LIMIT - playTime);
                Clog.r(TAG, "updateNextVodUrl updateEndTime = " + updateEndTime);
                Clog.r(TAG, "updateNextVodUrl playMargin = " + playMargin);

                if (playMargin >= 0)
                {
                    mUpdateVodLastDurationMs = (int) (updateEndTime - reqStartMs);
                }
                else
                {
                    mUpdateVodLastDurationMs = (int) (updateEndTime - reqStartMs - playMargin);
                }
            }
            else {
                // Different programme: its whole listed duration, floored to the minute.
                mUpdateVodLastDurationMs = (int) (nextEpg.getDuration());
                mUpdateVodLastDurationMs = removeSecond(mUpdateVodLastDurationMs);
            }

            mUpdateVodLastStartDateMs = reqStartMs;
            mUpdateVodLastStartDate = mEpgStartTimeFormat.format(new Date(reqStartMs));
            mUpdateVodLastStartParamDate = mEpgStartParamFormat.format(new Date(reqStartMs));
        }
        // live ...
        else
        {
            // Running programme: only content lying six minutes or more behind now is requested.
            playTime -= LIVE_DURATION_LIMIT;

            // With under a minute available, a MSG_NEXT_VOD_READY carrying the start fires once
            // the shortfall has passed. For example, 400000 ms of play time leaves 40000, so the
            // message waits 20000 ms.
            if (playTime < 60000)
            {
                int delay = (int) (60000 - playTime);
                Clog.r(TAG, "updateNextVodUrl delay = " + delay);
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_NEXT_VOD_READY;
                Bundle bundle = msg.getData();
                bundle.putLong("start_ms", reqStartMs);
                msg.setData(bundle);
                mHandler.sendMessageDelayed(msg, delay);
                return future;
            }

            mUpdateVodTotalDurationMs += mUpdateVodLastDurationMs;
            mUpdateVodLastStartDate = mEpgStartTimeFormat.format(new Date(reqStartMs));
            mUpdateVodLastStartParamDate = mEpgStartParamFormat.format(new Date(reqStartMs));
            mUpdateVodLastStartDateMs = reqStartMs;
            mUpdateVodLastDurationMs = (int) playTime;
            Clog.r(TAG, "updateNextVodUrl live playtime:" + playTime);
            Clog.r(TAG, "updateNextVodUrl live mUpdateVodLastDurationMs:" + mUpdateVodLastDurationMs);
        }

        // The URL goes both into mUpdateLastVodUrl and into the returned future.
        mUpdateLastVodUrl = getNextVodUrl(mUpdateVodLastStartParamDate, mUpdateVodLastDurationMs);
        Clog.r(TAG, "updateNextVodUrl mUpdateLastVodUrl:" + mUpdateLastVodUrl);
        future.put(Uri.parse(mUpdateLastVodUrl));

        return future;
    }

    /**
     * Ends the session once. It disables AFR, stops the timers, resets the playback state unless
     * the live screen is on top, and finishes the host activity.
     */
    public void gotoLive()
    {
        Clog.r(TAG, "gotoLive = " + mIsGotoLive);

        if (mIsGotoLive == true)
        {
            return;
        }

        mNeedAfrControl = false;

        mIsGotoLive = true;

        stopSeekBar();
        stopControlTimer();

        String top = MolUtils.getTopActivityName(getActivity());
        Clog.r(TAG, "gotoLive top = " + top);
        // The top activity's name is compared with the live activity's class name.
        if (top != null && top.equals(LiveActivity.class.getName()) == false)
        {
            stopVideo();
        }
        getActivity().finish();
    }

    /**
     * Records the session and asks the TV manager for the channel's whole catch-up listing; the
     * reply arrives later as a notify message.
     */
    private void loadEpgDateItem(int session)
    {
        Clog.r(TAG, "loadEpgDateItem session = " + session);
        mReqSession = session;
        int dbId = ConnectionsManager.getInstance().getDbId();
        MOLTvManager.getInstance().getOttEpgCatchup(dbId, session, mServiceInfo.getSvcId(),
                "*", 0);
    }

    /**
     * Requests a catch-up URL for one programme window, sending the length in whole minutes. The
     * EPG manager's returned id replaces mReqSession, so only the reply to this request is
     * accepted.
     */
    private void loadLiveCatchupUrl(Epg epgInfo, int session,
                                    String start, int duration)
    {
        Clog.r(TAG, "loadLiveCatchupUrl start = " + start);
        Clog.r(TAG, "loadLiveCatchupUrl 1 duration = " + duration);
        Clog.r(TAG, "loadLiveCatchupUrl 2 duration = " + duration);
        int dbId = ConnectionsManager.getInstance().getDbId();
        mReqSession = session;

        // For example, 1440000 ms becomes 24, and anything under a minute becomes 0.
        duration = (duration / (1000 * 60));

        Clog.r(TAG, "loadLiveCatchupUrl 3 duration = " + duration);
        Integer requestedSession =
                EpgManager.getInstance().requestCatchupVod(
                        dbId, epgInfo, start, duration);

        // A null id means the request was not made, which ends the session.
        if (requestedSession == null)
        {
            MolUtils.showToast(getActivity(), "Video load fail", Toast.LENGTH_SHORT);
            gotoLive();
            return;
        }

        mReqSession = requestedSession;
    }

    private String getTodayDate()
    {
        long currentTime = System.currentTimeMillis();
        String date = mEpgDateFormat.format(new Date(currentTime));
        Clog.r(TAG, "getTodayDate date = " + date);

        return date;
    }

    private String getEpgDate(Epg epg)
    {
        String date = mEpgDateFormat.format(new Date(epg.getStartTimeMs()));
        Clog.r(TAG, "getEpgDate date = " + date);

        return date;
    }

    /**
     * Keeps the current programme and every programme that started before now, dropping future
     * ones. The order follows mAllEpgList.
     */
    private ArrayList<Epg> filterEpgCardItemList()
    {
        ArrayList<Epg> epgCardItemList = new ArrayList<Epg>();

        if (mAllEpgList != null && mAllEpgList.size() > 0)
        {
            long currentTimeMs = System.currentTimeMillis();
            Clog.r(TAG, "filterEpgCardItemList today time = " + currentTimeMs);
            for (Epg epg : mAllEpgList)
            {
                // This check only logs the running programme when DEBUG is set; programmes are
                // added by the checks below.
                if (currentTimeMs > epg.getStartTimeMs() &&
                        currentTimeMs < epg.getEndTimeMs())
                {
                    if (DEBUG) {
                        Clog.r(TAG, "filterEpgCardItemList live epg name = " + epg.getName());
                        Clog.r(TAG, "filterEpgCardItemList live epg start time = " + epg.getStartTimeMs());
                        Clog.r(TAG, "filterEpgCardItemList live epg start = " + epg.getStartDate());
                    }
                }

                if (mEpgInfo != null &&
                        mEpgInfo.getStartTimeMs() == epg.getStartTimeMs() &&
                        mEpgInfo.getEndTimeMs() == epg.getEndTimeMs())
                {
                    if (DEBUG) {
                        Clog.r(TAG, "filterEpgCardItemList nowPlaying epg name = " + epg.getName());
                        Clog.r(TAG, "filterEpgCardItemList nowPlaying epg start time = " + epg.getStartTimeMs());
                        Clog.r(TAG, "filterEpgCardItemList nowPlaying epg start = " + epg.getStartDate());
                    }

                    epgCardItemList.add(epg);
                }
                else if (epg.getStartTimeMs() < currentTimeMs)
                {
                    if (DEBUG) {
                        Clog.r(TAG, "filterEpgCardItemList epg name = " + epg.getName());
                        Clog.r(TAG, "filterEpgCardItemList epg start time = " + epg.getStartTimeMs());
                        Clog.r(TAG, "filterEpgCardItemList epg start = " + epg.getStartDate());
                    }

                    epgCardItemList.add(epg);
                }
            }
        }

        return epgCardItemList;
    }

    /**
     * Builds the programme grid from the filtered cards and adds it below the options. With no
     * cards, no grid is created and mEpgGridView stays null.
     */
    private void addEpgListView()
    {
        mEpgCardItemList = filterEpgCardItemList();
        if (mEpgCardItemList == null || mEpgCardItemList.size() == 0)
        {
            Clog.r(TAG, "addEpgListView item size 0");
            return;
        }

        mEpgListContainer = (LinearLayout) getActivity().getLayoutInflater().
                inflate(R.layout.vod_player_horizontal_grid, mActionContainer, false);

        mEpgListTitleView = (TextView) mEpgListContainer.findViewById(R.id.episode_title);
        mEpgListTitleView.setText(getString(R.string.program));
        mEpgListTitleView.setVisibility(View.VISIBLE);

        mEpgGridViewLeftRightMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_episode_list_margin_left);

        mEpgGridView = (HorizontalGridView) mEpgListContainer.findViewById(R.id.episode_gridview);

        // left,top, right, bottom
        mEpgGridView.setPadding(mEpgGridView.getPaddingLeft(), 0,
                mEpgGridView.getPaddingRight(), mEpgGridView.getPaddingBottom());

        // For scroll the focused item into valid range
        mEpgGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);
                Clog.r(TAG, "onChildViewHolderSelected position = " + position);
                Clog.r(TAG, "onChildViewHolderSelected subposition = " + subposition);

                // Short grids keep the fixed margins set further down, so selection changes do not
                // touch them.
                if (mEpgCardItemList.size() <= EPG_GRID_RIGHT_ITEM_COUNT + 1)
                {
                    return;
                }

                LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) (mEpgGridView.getLayoutParams());

                int leftMargin = params.leftMargin;
                int rightMargin = params.rightMargin;

                // The first two cards get a left margin only, the last two a right margin only,
                // and the rest none. With 10 cards, position 8 or 9 gets the right margin and
                // position 4 gets none.
                if ((position == 0 || position == 1) && leftMargin == 0)
                {
                    params.leftMargin = mEpgGridViewLeftRightMargin;
                    params.rightMargin = 0;
                    // The new layout params are applied in a posted runnable, after the current
                    // selection callback returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mEpgGridView.setLayoutParams(params);
                        }
                    });
                }
                else if (position >=
                        mEpgCardItemList.size() - EPG_GRID_RIGHT_ITEM_COUNT)
                {
                    params.leftMargin = 0;
                    params.rightMargin = mEpgGridViewLeftRightMargin;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mEpgGridView.setLayoutParams(params);
                        }
                    });
                }
                else if (position > 1)
                {
                    if (rightMargin != 0 || leftMargin != 0)
                    {
                        params.leftMargin = 0;
                        params.rightMargin = 0;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mEpgGridView.setLayoutParams(params);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition);
            }
        });

        LinearLayout.LayoutParams epgGridParam =
                (LinearLayout.LayoutParams) (mEpgGridView.getLayoutParams());
        // Grids of three cards or fewer take margins on both sides. Longer grids start with none,
        // and the selection listener adjusts them.
        if (mEpgCardItemList.size() <= EPG_GRID_RIGHT_ITEM_COUNT + 1) {
            epgGridParam.leftMargin = mEpgGridViewLeftRightMargin;
            epgGridParam.rightMargin = mEpgGridViewLeftRightMargin;
            mEpgGridView.setLayoutParams(epgGridParam);
        }
        else
        {
            epgGridParam.leftMargin = 0;
            epgGridParam.rightMargin = 0;
            mEpgGridView.setLayoutParams(epgGridParam);
        }

        int itemSpacing = getResources().getDimensionPixelOffset(
                R.dimen.vod_player_episode_list_item_horizontal_spacing);

        mEpgGridView.setHorizontalSpacing(itemSpacing);

        mEpgGridView.setClickable(true);
        // The adapter keeps this exact list, which handleUpdateSeek appends to.
        mEpgGridAdapter = new XtcTimeShiftEpgAdapter(mEpgCardItemList);
        mEpgGridView.setAdapter(mEpgGridAdapter);
        // Selects the current programme's card; -1 when that programme is not among the cards.
        int initialPos = findCardEpgIndex(mEpgInfo);
        mEpgGridView.setSelectedPosition(initialPos);

        mActionContainer.addView(mEpgListContainer);
    }

    /**
     * One second later, marks the card matching the current programme as now playing and redraws
     * both the old and the new card.
     */
    private void updateNowPlaying()
    {
        Clog.r(TAG, "updateNowPlaying");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mEpgGridView != null)
                {
                    Clog.r(TAG, "updateNowPlaying nowplaying index = " + mNowPlayingIndex);
                    int position = findCardEpgIndex(mEpgInfo);

                    mEpgGridAdapter.setNowPlayingPosition(position);

                    if (mNowPlayingIndex != -1)
                    {
                        mEpgGridView.getAdapter().notifyItemChanged(mNowPlayingIndex);
                    }
                    mEpgGridView.getAdapter().notifyItemChanged(position);

                    mNowPlayingIndex = position;
                }
            }
        }, 1000);
    }

    /**
     * Animates the action container's vertical scroll on a worker thread. With the controls
     * focused it scrolls back towards the top; with the grid focused it scrolls down. The volatile
     * flag stops two scrolls from running at once, and each step is posted to the UI thread 30 ms
     * apart.
     */
    private void scrollController()
    {
        if (mControllerView != null && mControllerView.getFocusedChild() != null)
        {
            if (mIsControlbarScrolling == true)
            {
                return;
            }

            mIsControlbarScrolling = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int scrollCount = 0;
                        int scrollY = mActionContainer.getScrollY();

                        while (scrollY >= 0)
                        {
                            scrollY -= (scrollCount * 30);
                            final int value = scrollY;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActionContainer.scrollTo(0, value);
                                }
                            });

                            Thread.sleep(30);
                            scrollCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mIsControlbarScrolling = false;
                }
            }).start();
        }
        else if (mEpgGridView != null && mEpgGridView.getFocusedChild() != null)
        {
            if (mIsControlbarScrolling == true)
            {
                return;
            }

            mIsControlbarScrolling = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int scrollCount = 0;
                        int scrollY = mActionContainer.getScrollY();

                        // Steps grow by 30 each time. Going down from 0, the posted values are 0,
                        // 30, 90, 180 and 300, and the loop stops once the value passes 200.
                        while (scrollY <= 200)
                        {
                            scrollY += (scrollCount * 30);
                            final int value = scrollY;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActionContainer.scrollTo(0, value);
                                }
                            });

                            Thread.sleep(30);
                            scrollCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mIsControlbarScrolling = false;
                }
            }).start();
        }
    }

    /**
     * Maps the remembered option to its button. Returns null when none matches, leaving focus
     * search to the default.
     */
    private View getLastFocusedOptionBtn()
    {
        View view = null;

        if (mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.AUDIO_TRACK)
        {
            view = mAudioTrackBtn;
        }
        else if (mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.ASPECT_RATIO)
        {
            view = mAspectRatio;
        }
        else if (mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.SUBTITLE)
        {
            view = mSubtitlesBtn;
        }
        else if (mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.JUMP_INTERVAL)
        {
            view = mJumpIntervalBtn;
        }
        else if (mOptionPosition == VodPlayerConstants.CloudTimeShiftOptions.INFO)
        {
            view = mInfoBtn;
        }

        return view;
    }

    /**
     * Maps the remembered control to its button. Returns null when none matches, letting the
     * default focus search decide.
     */
    private View getLastFocusedControlBtn()
    {
        View view = null;

        if (mControlBtnPosition == VodPlayerConstants.ControlButton.PREVIOUS)
        {
            view = mPrevBtn;
        }
        else if (mControlBtnPosition == VodPlayerConstants.ControlButton.REWIND)
        {
            view = mRewindBtn;
        }
        else if (mControlBtnPosition == VodPlayerConstants.ControlButton.PLAY_PAUSE)
        {
            view = mPlayPauseBtn;
        }
        else if (mControlBtnPosition == VodPlayerConstants.ControlButton.FORWARD)
        {
            view = mForwordBtn;
        }
        else if (mControlBtnPosition == VodPlayerConstants.ControlButton.NEXT)
        {
            view = mNextBtn;
        }

        return view;
    }

    /**
     * True while now is at or after the start and before the end. The time is not floored to the
     * minute here.
     */
    private boolean isLive(Epg epg)
    {
        boolean result = false;

        long currentTime = System.currentTimeMillis();

        if (currentTime >= epg.getStartTimeMs() &&
                currentTime < epg.getEndTimeMs())
        {
                result = true;
        }

        return result;
    }

    /**
     * Reads the listing JSON at path into mAllEpgList: each epg_listings entry becomes a
     * programme, and the list is sorted and arranged. mEpgInfo and mSelectedEpgIndex are set to
     * the running programme. The file is deleted afterwards whatever happens, and any exception
     * leaves an empty list.
     */
    private void updateAllEpg(int dbId, String path)
    {
        File epgFile = null;
        try
        {
            // mEpgDate becomes the start programme's day when one was passed, otherwise today.
            if (mStartEpgInfo != null)
            {
                mEpgDate = getEpgDate(mStartEpgInfo);
            }
            else
            {
                mEpgDate = getTodayDate();
            }

            Clog.r(TAG, "updateAllEpg epg date = " + mEpgDate);

            epgFile = new File(path);

            JsonElement jsonEle;
            FileReader epgReader = new FileReader(epgFile);
            try
            {
                jsonEle = new JsonParser().parse(epgReader);
            }
            finally
            {
                epgReader.close();
            }
            Gson gson = new GsonBuilder().create();
            if ( (jsonEle != null) &&
                    (jsonEle.getAsJsonObject() != null) )
            {
                XtEpg[] xtEpgs = gson.fromJson(jsonEle.getAsJsonObject().get("epg_listings"), XtEpg[].class);
                ArrayList<Epg> allItemList = new ArrayList<Epg>();

                for (int i = 0; i < xtEpgs.length; i++)
                {
                    XtEpg xtc = xtEpgs[i];
                    // Titles and descriptions arrive Base64-encoded and are decoded as UTF-8.
                    byte[] bytes = Base64.decode(xtc.getTitle(), 0);
                    String epgName = new String(bytes, "UTF-8");
                    // Start and stop timestamps arrive as seconds since the epoch and are scaled
                    // to ms.
                    long startDate = Long.parseLong(xtc.getStart_timestamp()) * 1000L;
                    long durationRaw = Long.parseLong(xtc.getStop_timestamp()) * 1000L;
                    bytes = Base64.decode(xtc.getDescription(), 0);
                    String desc = new String(bytes, "UTF-8");
                    String startTime = xtc.getStart();
                    boolean playing = xtc.getNow_playing() == 1;
                    boolean hasArchive = xtc.getHas_archive() == 1;
                    // A programme id joins the channel id, start ms and stop ms with underscores.
                    String epgId = String.format(Locale.US, "%d_%d_%d", mServiceInfo.getSvcId(),
                                    startDate, durationRaw);

                    Epg epg = new Epg(epgId, mServiceInfo.getSvcId(), xtc.getChannel_id(),
                                        epgName, startDate, durationRaw);

                        epg.setTpId(mServiceInfo.getTpId());
                        epg.setTsId(mServiceInfo.getTsId());
                        epg.setOrgNetId(mServiceInfo.getOrgNetId());
                        epg.setDescription(desc);
                        epg.setStartDate(startTime);
                        epg.setCatchup(hasArchive);

                    // An entry flagged as now playing becomes the current programme; a later
                    // flagged entry replaces an earlier one.
                    if (playing == true)
                    {
                        mEpgInfo = epg;
                    }

                    allItemList.add(epg);
                }

                Clog.r(TAG, "updateAllEpg mEpgInfo = " + mEpgInfo);

                ArrayList<Epg> sortEpgItemList = null;
                // Sorting is limited to a window of 14 days.
                if (allItemList.size() > 0)
                {
                    // sort 14 days in epg date
                    sortEpgItemList = EpgArranger.sort(allItemList, 14 * 24 * 60 * 60 * 1000L);

                    mAllEpgList = EpgArranger.arrange(sortEpgItemList);

                    long currentTime = System.currentTimeMillis();
                    Clog.r(TAG, "updateAllEpg current : " + currentTime);
                    Epg prevEpg = null;
                    // Among programmes running now, the one with the latest start wins. With two
                    // running programmes starting at 20:00 and 20:30, the 20:30 one is selected;
                    // on equal starts the earlier index is kept.
                    for (int i = 0; i < mAllEpgList.size(); i++)
                    {
                        Epg epg = mAllEpgList.get(i);
                        long startTime = epg.getStartTimeMs();
                        long endTime = epg.getEndTimeMs();
                        if (currentTime >= startTime && currentTime < endTime)
                        {
                            if (prevEpg != null)
                            {
                                long duration = prevEpg.getStartTimeMs() - epg.getStartTimeMs();
                                // keep the latest starting live epg
                                if (duration >= 0)
                                {
                                    continue;
                                }
                                else
                                {
                                    mSelectedEpgIndex = i;
                                }
                            }
                            else
                            {
                                mSelectedEpgIndex = i;
                            }

                            prevEpg = epg;
                        }
                    }
                    if (prevEpg != null)
                    {
                        mEpgInfo = prevEpg;
                    }
                }

                Clog.r(TAG, "updateAllEpg epg index = " + mSelectedEpgIndex);
                Clog.r(TAG, "updateAllEpg mEpgInfo = " + mEpgInfo);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            mAllEpgList = new ArrayList<Epg>();
        }
        finally
        {
            // The listing file is removed after every attempt, successful or not.
            if (epgFile != null && epgFile.exists())
            {
                epgFile.delete();
            }
        }
    }

    /**
     * Rebuilds mAllEpgList with a no-information filler between any two consecutive programmes
     * separated by a gap, and finds the current programme's index again in the new list.
     */
    private void updateAllEpgNoInfo(int dbId)
    {
        long serviceId = mEpgInfo.getChannelId();
        mEpgInfo.getEpgId();
        String epgName = getString(R.string.no_information);
        String startTime = null;

        ArrayList<Epg> newEpgList = new ArrayList<Epg>();
        for (int i = 0; i < mAllEpgList.size(); i++)
        {
            Epg epg = mAllEpgList.get(i);

            newEpgList.add(epg);
            if (DEBUG) {
                Clog.r(TAG, "updateAllEpgNoInfo epg name = " + epg.getName());
                Clog.r(TAG, "updateAllEpgNoInfo epg start = " + epg.getStartDate());
                Clog.r(TAG, "updateAllEpgNoInfo epg start = " + epg.getStartTimeMs());
                Clog.r(TAG, "updateAllEpgNoInfo epg org start = " + epg.getStartTimeMs(false));
                Clog.r(TAG, "updateAllEpgNoInfo epg end = " + epg.getEndTimeMs());
                Clog.r(TAG, "updateAllEpgNoInfo end org end = " + epg.getEndTimeMs(false));
            }

            if (i < mAllEpgList.size() - 1)
            {
                Epg nextEpg = mAllEpgList.get(i + 1);
                long epgStartNoInfo = epg.getEndTimeMs();
                long epgEndNoInfo = nextEpg.getStartTimeMs();
                // The gap in ms between this programme's end and the next one's start. Overlapping
                // or back-to-back programmes give zero or less and add nothing.
                int checkTime = (int) (epgEndNoInfo - epgStartNoInfo);
                Clog.r(TAG, "updateAllEpgNoInfo 1 checkTime =  " + checkTime);

                if (mEpgInfo != null &&
                        mEpgInfo.getStartTimeMs() == epg.getStartTimeMs() &&
                        mEpgInfo.getEndTimeMs() == epg.getEndTimeMs())
                {
                    mSelectedEpgIndex = newEpgList.size() - 1;

                    if (DEBUG)
                    {
                        Clog.r(TAG, "updateAllEpgNoInfo now index = " + mSelectedEpgIndex);
                        Clog.r(TAG, "updateAllEpgNoInfo now epg name = " + epg.getName());
                        Clog.r(TAG, "updateAllEpgNoInfo now epg start = " + epg.getStartDate());
                        Clog.r(TAG, "updateAllEpgNoInfo now epg start = " + epg.getStartTimeMs());
                        Clog.r(TAG, "updateAllEpgNoInfo now epg org start = " + epg.getStartTimeMs(false));
                        Clog.r(TAG, "updateAllEpgNoInfo now epg end = " + epg.getEndTimeMs());
                        Clog.r(TAG, "updateAllEpgNoInfo now end org end = " + epg.getEndTimeMs(false));
                    }
                }

                // fill the gap between two epgs with a "no information" epg
                if (checkTime > 0)
                {
                    // The gap is rounded up to whole minutes: 90000 becomes 120000, while 120000
                    // stays as it is.
                    int remainSec = checkTime % 60000;

                    if (remainSec != 0)
                    {
                        checkTime = (checkTime / 60000);
                        checkTime += 1;
                        checkTime *= 60000;
                    }
                    else
                    {
                        checkTime = (checkTime / 60000);
                        checkTime *= 60000;
                    }

                    if (DEBUG) { Clog.r(TAG, "updateAllEpgNoInfo 2 checkTime =  " + checkTime); }

                    try {
                        // The filler's start string is this programme's start string plus the
                        // rounded gap, floored to the minute.
                        long startTimeL = mEpgStartTimeFormat.parse(epg.getStartDate()).getTime();
                        startTimeL += checkTime;
                        startTimeL = removeSecond(startTimeL);
                        startTime = mEpgStartTimeFormat.format(new Date(startTimeL));

                        // The filler's start and end ms come from the getters called with false.
                        // Its id joins channel id, start and end in the same way as other
                        // programmes.
                        long duration = epg.getEndTimeMs(false);
                        long endTime = nextEpg.getStartTimeMs(false);
                        String epgChannelId = epg.getEpgChannelId();
                        String favId = String.format(Locale.US, "%d_%d_%d", serviceId,
                                duration, endTime);

                        Epg noInfoEpg = new Epg(favId, serviceId, epgChannelId, epgName,
                                duration, endTime);

                        noInfoEpg.setTpId(mServiceInfo.getTpId());
                        noInfoEpg.setTsId(mServiceInfo.getTsId());
                        noInfoEpg.setOrgNetId(mServiceInfo.getOrgNetId());
                        noInfoEpg.setStartDate(startTime);

                        newEpgList.add(noInfoEpg);

                        if (DEBUG) {
                            Clog.r(TAG, "updateAllEpgNoInfo add epg name = " + noInfoEpg.getName());
                            Clog.r(TAG, "updateAllEpgNoInfo add epg start = " + noInfoEpg.getStartDate());
                            Clog.r(TAG, "updateAllEpgNoInfo add epg start = " + noInfoEpg.getStartTimeMs());
                            Clog.r(TAG, "updateAllEpgNoInfo add epg org start = " + noInfoEpg.getStartTimeMs(false));
                            Clog.r(TAG, "updateAllEpgNoInfo add epg end = " + noInfoEpg.getEndTimeMs());
                            Clog.r(TAG, "updateAllEpgNoInfo add end org end = " + noInfoEpg.getEndTimeMs(false));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        mAllEpgList = newEpgList;
    }

    /**
     * Maps controller callbacks to UI reactions. Ready, or the seeking-complete state, starts the
     * playing UI; ended only hides loading; errors open the error dialog.
     */
    public class XtcExoPlayerListener extends PlaybackController.AbstractPlaybackListener
    {
        @Override
        public void onPlayerStateChanged(int prevState, int newState)
        {
            switch (newState)
            {
                case Player.STATE_IDLE:
                {
                    Clog.r(TAG, "onPlayerStateChanged playbackState STATE_IDLE");
                    break;
                }
                case Player.STATE_BUFFERING:
                {
                    Clog.r(TAG, "onPlayerStateChanged playbackState STATE_BUFFERING");
                    break;
                }
                case Player.STATE_READY:
                case 7:
                {
                    Clog.r(TAG, "onPlayerStateChanged playbackState STATE_READY");
                    handleReady(prevState, newState);
                    break;
                }
                case Player.STATE_ENDED:
                {
                    Clog.r(TAG, "onPlayerStateChanged playbackState STATE_ENDED");
                    handleEnded();
                    break;
                }
                default:
            }
        }

        @Override
        public void onErrorOccurred(PlaybackControllerException e)
        {
            Clog.r(TAG, "onErrorOccurred e : " + e.getMessage());
            showVideoErrorDialog();
        }

        @Override
        public void onPlayingStatusChanged(boolean isPlaying) {
            Clog.r(TAG, "onPlayingStatusChanged isPlaying : " + isPlaying);
            setPlayPauseResource(isPlaying);
        }

        @Override
        public void onDurationUpdated(long duration)
        {
            Clog.r(TAG, "onDurationUpdated duration : " + duration);
        }

        /**
         * Runs on each ready transition. It hides loading, applies any pending seek, marks the
         * state playing, shows the bar, starts the progress ticks, refreshes the now-playing card,
         * schedules AFR and restores the stored tracks.
         */
        private void handleReady(int prevState, int newState)
        {
            Clog.r(TAG, "handleReady preState : " + prevState);
            Clog.r(TAG, "handleReady newState : " + newState);
            Clog.r(TAG, "handleReady mReqPosition : " + mReqPosition);
            Clog.r(TAG, "handleReady duration : " + mPlaybackController.getDuration());

            hideLoading();

            // A pending seek is applied once and then cleared.
            if (mReqPosition != -1)
            {
                mPlaybackController.seekTo(mReqPosition);
                mReqPosition = -1;
            }

            mPlaybackState = VodPlayerConstants.PlaybackState.PLAYING;
            updatePlayButton(mPlaybackState);

            showControlBar();
            restartSeekBar();
            updateNowPlaying();
            startAfr();

            restoreTrack();
        }

        private void handleEnded()
        {
            Clog.r(TAG, "handleEnded");
            hideLoading();
        }

        /**
         * Opens the restricted-track dialog in the general dialog slot.
         */
        @Override
        public void onAudioTrackRestricted(String mimeType) {
            Clog.d(TAG, "onTrackRestricted - mimeType: " + mimeType + ", ask: " +
                    PrefManager.getInstance().isAskSwCodecEnabled());

            BaseDialog dlg = new TrackRestrictedDialog(getActivity());
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;
                }
            });

            showDialog(dlg, "TrackRestrictedDialog");
        }

        /**
         * Logs each selected format with its kind and display name, without changing any state.
         */
        @Override
        public void onTrackChanged(TrackGroupArray trackGroups,
                                   TrackSelectionArray trackSelections, int windowIdx) {
            Clog.r(TAG, "onTrackChanged window index : " + windowIdx);

            TrackNameProvider trackProvider = new FlexibleTrackNameProvider(getResources());

            for (int i = 0; i < trackSelections.length; i++) {
                TrackSelection selection = trackSelections.get(i);
                for (int j = 0; selection != null && j < selection.length(); j++) {
                    Format format = selection.getFormat(j);
                    int trackType = MimeTypes.getTrackType(format.sampleMimeType);
                    String trackName = trackProvider.getTrackName(format);
                    String trackKind = CloudTimeshiftActivity.getTrackTypeString(getResources(), trackType);

                    Clog.r(TAG, "** selection track: " + trackKind + " / name: " + trackName + " / "
                            + Format.toLogString(format) + " **");
                }
            }
        }
    }

    /**
     * All transfer callbacks are left empty.
     */
    public class XtcExoTransferListener implements TransferListener
    {
        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork)
        {
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork)
        {
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred)
        {
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork)
        {
        }
    }

    /**
     * Creates the controller through the factory with this code's type and buffer settings,
     * registers the state listener, attaches debug output and adds the player view to the video
     * container.
     */
    private void initPlayer()
    {
        mExoPlayerListener = new XtcExoPlayerListener();
        mExoTransferListener = new XtcExoTransferListener();

        PlaybackControllerFactory factory = new PlaybackControllerFactory();

        mPlaybackController = factory.setContext(getActivity())
                .setType(926)
                .setBufferPerformance(326)
                .create();

        mPlaybackController.registerListener(mExoPlayerListener);

        mPlaybackController.startDebug(mDebugTextView);

        mExoPlayerView.addView(mPlaybackController.getPlayerView());
    }

    /**
     * Drops the listeners and the controller, so the next playVideo builds a fresh player.
     */
    private void releasePlayer()
    {
        if (mPlaybackController != null)
        {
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
     * Builds a progressive source over a seamless HTTP data source and a custom TS extractor,
     * which share one notify connector. Through the sequential listener the data source asks for
     * the next window's URL when a window's stream ends, so playback carries on across windows.
     */
    private MediaSource buildMediaSource(String uri)
    {
        Uri contentUri = Uri.parse(uri);

        SolviniaTsExtractor.Factory extractorFactory = null;
        NotifyConnector<List> notifyConnector = new NotifyConnector<>();

        extractorFactory = new SolviniaTsExtractor.Factory();
        extractorFactory.setNotifyConnector(notifyConnector);

        DefaultDataSourceFactory httpDataSourceFactory =
                new DefaultDataSourceFactory(getActivity(),
                        new SolviniaSeamlessHttpDataSource.Factory(mExoUserAgent,
                                null, mSequentialListener, true)
                                .setNotifyConnector(notifyConnector));

        MediaSource mediaSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory, extractorFactory)
            .createMediaSource(contentUri);

        return mediaSource;
    }

    /**
     * Creates the player on first use and resets mPlayTimeMs so offsets start at this programme.
     * It then sets the seek range and starts mLastVodUrl at position.
     */
    private void playVideo(int position)
    {
        Clog.r(TAG, "playVideo position = " + position);
        Clog.r(TAG, "playVideo mPlaybackState = " + mPlaybackState);

        if (mPlaybackController == null)
        {
            initPlayer();
        }

        initPlayVod();

        if (mEpgInfo != null)
        {
            mSeekBar.setMax((int) mEpgInfo.getDuration());
            mTotalTimeView.setText(formatTimeSignatureMilliSec((int) mEpgInfo.getDuration()));
        }

        mMediaSource = buildMediaSource(mLastVodUrl);
        mReqPosition = -1;

        mPlaybackController.start(position, mMediaSource);
    }

    /**
     * Clears the pending seek and marks the state idle with the play icon.
     */
    private void stopVideo()
    {
        mReqPosition = -1;
        mPlaybackState = VodPlayerConstants.PlaybackState.IDLE;
        updatePlayButton(mPlaybackState);
    }

    private void play()
    {
        mPlaybackState = VodPlayerConstants.PlaybackState.PLAYING;
        updatePlayButton(mPlaybackState);
        mPlaybackController.resume();
        showControlBar();
        restartSeekBar();
    }

    /**
     * Pausing stops the auto-hide timer, so the bar stays visible while paused.
     */
    private void pause()
    {
        mPlaybackController.pause();
        mPlaybackState = VodPlayerConstants.PlaybackState.PAUSED;
        updatePlayButton(mPlaybackState);
        stopControlTimer();
    }

    private void initPlayVod()
    {
        mPlayTimeMs = 0;
    }

    private void initNextVod()
    {
        mUpdateLastVodUrl = null;
        mUpdateVodLastStartDate = null;
        mUpdateVodLastStartDateMs = 0;
        mUpdateVodLastDurationMs = 0;
        mUpdateVodLastStartParamDate = null;
        mUpdateVodTotalDurationMs = 0;
        mUpdateLastEpg = null;
    }

    private void setPlayPauseResource(boolean isPlaying) {
        mPlayPauseImgView.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * Holds the fragment through a weak reference so queued messages do not keep it alive, and
     * dispatches each message to the matching method.
     */
    private static class UiHandler extends Handler {
        WeakReference<XtcTimeshiftExoFragment> weakFragment;
        UiHandler(XtcTimeshiftExoFragment reference) {
            this.weakFragment = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONTROL_BAR_TIMEOUT: {
                    weakFragment.get().hideControlBar();
                    break;
                }
                case MSG_UPDATE_SEEK: {
                    weakFragment.get().handleUpdateSeek();
                    // The progress tick reschedules itself every second until stopSeekBar removes
                    // it.
                    sendEmptyMessageDelayed(MSG_UPDATE_SEEK, 1000);
                    break;
                }
                case MSG_END_OF_FILE: {
                    MolUtils.showToast(weakFragment.get().getActivity(),
                            weakFragment.get().getString(R.string.server_timeshift_end_of_file_msg), Toast.LENGTH_SHORT);
                    weakFragment.get().gotoLive();
                    break;
                }
                case MSG_LOADING_TIMEOUT: {
                    weakFragment.get().handleLoadingTimeout();
                    break;
                }
                case MSG_CHANGE_SEEK: {
                    weakFragment.get().handleChangeSeek();
                    break;
                }
                // The deferred window's start travels in the message data under start_ms.
                case MSG_NEXT_VOD_READY: {
                    Bundle bundle = msg.getData();
                    long startTime = bundle.getLong("start_ms");
                    weakFragment.get().handleNextVodReady(startTime);
                    break;
                }
                case MSG_HANDLE_ERROR: {
                    int error = msg.arg1;
                    weakFragment.get().handleError(error);
                    break;
                }
                case MSG_ERROR_DIALOG_CLOSE: {
                    weakFragment.get().hideDialog();
                    weakFragment.get().gotoLive();
                    break;
                }
                case MSG_EPG_CATCH_UP_UPDATE: {
                    int dbId = msg.arg1;
                    int session = msg.arg2;
                    String playUrl = (String) msg.obj;
                    weakFragment.get().handleCatchupUrlUpdate(dbId, session, playUrl);
                    break;
                }
                case MSG_EPG_CATCH_UP_ERROR: {
                    int dbId = msg.arg1;
                    int session = msg.arg2;
                    weakFragment.get().handleCatchupUrlError(dbId, session);
                    break;
                }
                case MSG_ON_NOTIFY_MESSAGE_RECEIVED: {
                    weakFragment.get().handleEpgCatchup((Bundle) msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Forwards only the catch-up listing notification to the handler, with its bundle as the
     * message object.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int what, Bundle bundle) {

            switch (what) {
                case MSG_ON_NOTIFY_MESSAGE_RECEIVED: {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_NOTIFY_MESSAGE_RECEIVED, bundle));
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shows the focus border and the focused gradient on whichever card holds focus.
     */
    private View.OnFocusChangeListener mEpgItemFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (v.getTag() != null && (v.getTag() instanceof ViewHolder))
            {
                ViewHolder holder = (ViewHolder) v.getTag();

                if (hasFocus)
                {
                    holder.getTitleMask().setBackgroundResource(R.drawable.shape_episode_img_gradient_focused);
                    holder.getFocusView().setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.getTitleMask().setBackgroundResource(R.drawable.shape_episode_img_gradient_normal);
                    holder.getFocusView().setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Card click: ignores clicks on the programme already playing, switches to the selected card,
     * and reports a failure through the handler's error path. On success it re-arms AFR.
     */
    private View.OnClickListener mEpgItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            int position = mEpgGridView.getSelectedPosition();
            Clog.r(TAG,"onItemClick position = " + position);

            if (position == -1)
            {
                return;
            }

            Epg nextEpg = getEpg(position, mEpgCardItemList);
            if (mEpgInfo != null && nextEpg != null &&
                    mEpgInfo.getStartTimeMs() == nextEpg.getStartTimeMs() &&
                    mEpgInfo.getEndTimeMs() == nextEpg.getEndTimeMs())
            {
                Clog.r(TAG, "onItemClick same epg");
                return;
            }

            hideControlBar();

            // The position is also checked against the size of the full list before switching.
            if (mAllEpgList == null ||
                    position >= mAllEpgList.size())
            {
                Clog.r(TAG,"next play error");
                return;
            }

            int result = changeEpgVod(position, mEpgCardItemList);
            Clog.r(TAG,"onItemClick change epg result = " + result);
            if (result != 0)
            {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_HANDLE_ERROR;
                msg.arg1 = result;
                mHandler.sendMessage(msg);
            }
            else
            {
                initAfr();
            }
        }
    };

    /**
     * Posts catch-up URL results and errors to the handler, with the db id and session carried in
     * the message args.
     */
    private EpgManager.OnEpgUpdateListener mEpgUpdateListener = new EpgManager.OnEpgUpdateListener()
    {
        @Override
        public void onCatchupVodUpdated(int dbId, int session, String url)
        {
            mHandler.sendMessage(
                    mHandler.obtainMessage(MSG_EPG_CATCH_UP_UPDATE, dbId, session, url));
        }

        @Override
        public void onCatchupVodError(int dbId, int session)
        {
            mHandler.sendMessage(
                    mHandler.obtainMessage(MSG_EPG_CATCH_UP_ERROR, dbId, session));
        }
    };

    ExtractorsFactory mExtractorsFactory = new DefaultExtractorsFactory();

    private SequentialDataSourceListener mSequentialListener = new SequentialDataSourceListener() {

        @Override
        public boolean onEndOfStream(Uri uri) {
            Clog.r(TAG, "onEndOfStream last uri : " + mUpdateLastVodUrl);
            return true;
        }

        @Override
        public CommonFuture<Uri> getNextStream() {

            // Each request for the next stream computes a new window and keeps its future, so a
            // deferred window can be filled later.
            mNextVodCommonFuture = updateNextVodUrl();
            Clog.r(TAG, "getNextStream mNextVodCommonFuture:" + mNextVodCommonFuture);
            Clog.r(TAG, "getNextStream next vod url:" + mUpdateLastVodUrl);

            return mNextVodCommonFuture;
        }
    };

    @Override
    public ImageView getAfrIconView() {
        return mIconAfr.getImageView();
    }

    @Override
    public ImageView getAfrFrameRateIconView() {
        return mIconAfr.getImageViewFrameRate();
    }

    /**
     * A positive interval is used as it is; zero or less falls back to the automatic step.
     */
    public int getJumpInterval() {
        int interval = mJumpInterval;
        if (mJumpInterval <= 0) {
            interval = getAutoTime();
        }
        return interval;
    }

    /**
     * Takes mDuration modulo one hour, divides by 30 and raises the result to at least 10000. For
     * example, 5400000 gives 1800000 and then 60000, 600000 gives 20000, and a whole hour gives 0
     * and then 10000. Returns 0 before the view exists.
     */
    public int getAutoTime() {
        if (mSeekBar == null) {
            return 0;
        }
        int duration = mDuration % 3600000;
        Clog.r(TAG, "getAutoTime duration = " + duration);
        int autoTime = duration / AUTO_JUMP_DIVIDER;
        if (autoTime <= AUTO_JUMP_CONTROL_MIN_TIME) {
            autoTime = AUTO_JUMP_CONTROL_MIN_TIME;
        }

        return autoTime;
    }

    private long getCurrentTimeRemoveSec()
    {
        long currentTime = System.currentTimeMillis();
        currentTime = removeSecond(currentTime);
        return currentTime;
    }

    /**
     * Floors a value to a whole minute, so 754321 becomes 720000. Java's remainder keeps the sign,
     * so negative values move towards zero: -90000 becomes -60000.
     */
    private long removeSecond(long time)
    {
        time = time - (time % (60 * 1000));
        return time;
    }

    /**
     * Int overload with the same rule, used for positions and durations.
     */
    private int removeSecond(int time)
    {
        time = time - (time % (60 * 1000));
        return time;
    }

    /**
     * Holds the views of one programme card. The card's tag points back to the holder, so the
     * focus listener can restyle the card.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImgView;
        private View mTitleMask;
        private LinearLayout mTextContainer;
        private TextView mTitleView;
        private TextView mDateView;
        private TextView mTimeView;
        private LinearLayout mNowPlayingView;
        private View mFocusView;

        public ViewHolder(View itemView) {
            super(itemView);

            mImgView = itemView.findViewById(R.id.timeshift_img);
            mTitleMask = itemView.findViewById(R.id.timeshift_title_mask);
            mTextContainer = itemView.findViewById(R.id.timeshift_text_container);
            mTitleView = itemView.findViewById(R.id.timeshift_title);
            mDateView = itemView.findViewById(R.id.timeshift_date);
            mTimeView = itemView.findViewById(R.id.timeshift_time);
            mNowPlayingView = itemView.findViewById(R.id.vod_player_episode_now_playing_container);
            mFocusView = itemView.findViewById(R.id.episode_focus_border);
        }

        public ImageView getImgView() {
            return mImgView;
        }

        public View getTitleMask() {
            return mTitleMask;
        }

        public TextView getTitleView() {
            return mTitleView;
        }

        public TextView getDateView() {
            return mDateView;
        }

        public TextView getTimeView() {
            return mTimeView;
        }

        public LinearLayout getNowPlayingView() {
            return mNowPlayingView;
        }

        public View getFocusView() {
            return mFocusView;
        }
    }

    /**
     * Adapter over the shared card list. One position can carry the now-playing mark.
     */
    class XtcTimeShiftEpgAdapter extends RecyclerView.Adapter
    {
        private ArrayList<Epg> mItemList;
        private int mAdapterNowPlayingPosition;

        public final String TAG = "XtcTimeShiftEpgAdapter";

        public XtcTimeShiftEpgAdapter(ArrayList<Epg> cardItemList)
        {
            mItemList = cardItemList;
            mAdapterNowPlayingPosition = -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            Clog.r(TAG, "onCreateViewHolder");
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.timeshift_epg_list_item, parent, false);

            // Cards are made focusable so that D-pad selection and clicks work.
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);

            ViewHolder holder = new ViewHolder(root);

            holder.getImgView().setClipToOutline(true);
            holder.getTitleMask().setBackgroundResource(R.drawable.shape_episode_img_gradient_normal);
            holder.getFocusView().setVisibility(View.INVISIBLE);

            root.setOnFocusChangeListener(mEpgItemFocusChangeListener);
            root.setOnClickListener(mEpgItemClickListener);

            root.setTag(holder);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ViewHolder cardViewHolder = (ViewHolder) holder;

            Object object = mItemList.get(position);

            if (object != null && (object instanceof Epg))
            {
                ImageView imgView = cardViewHolder.getImgView();
                Epg epg = (Epg) object;

                String epgName = epg.getName();

                Clog.r(TAG, "onBindViewHolder mAdapterNowPlayingPosition = " + mAdapterNowPlayingPosition);
                Clog.r(TAG, "onBindViewHolder position = " + position);
                // The now-playing container is shown only on the marked position; -1 hides it on
                // every card.
                if (mAdapterNowPlayingPosition != -1)
                {
                    if (mAdapterNowPlayingPosition == position)
                    {
                        cardViewHolder.getNowPlayingView().setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        cardViewHolder.getNowPlayingView().setVisibility(View.GONE);
                    }
                }
                else
                {
                    cardViewHolder.getNowPlayingView().setVisibility(View.GONE);
                }
                cardViewHolder.getTitleView().setText(epgName);

                String date = mEpgDateFormat.format(new Date(epg.getStartTimeMs()));
                if (TextUtils.isEmpty(date))
                {
                    cardViewHolder.getDateView().setText("");
                }
                else
                {
                    cardViewHolder.getDateView().setText(date);
                }

                // Example time line: 20:00 - 21:30 (90 with the minutes label), in the user's
                // clock format.
                cardViewHolder.getTimeView().setText(String.format("%s - %s (%s)",
                        mEpgListItemTimeFormat.format(epg.getStartTimeMs()),
                        mEpgListItemTimeFormat.format(epg.getEndTimeMs()),
                        (epg.getDuration() / 60000L) + getString(R.string.min)));
            }
        }

        @Override
        public int getItemCount()
        {
            if (mItemList == null || mItemList.size() == 0)
            {
                return 0;
            }

            return mItemList.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public void setNowPlayingPosition(int position)
        {
            mAdapterNowPlayingPosition = position;
        }
    }

    /**
     * Re-arms the one-shot AFR runnable for the next ready transition.
     */
    private void initAfr() {
        Clog.r(TAG, "initAfr");
        mNeedAfrControl = true;
    }

    /**
     * Asks the host to start AFR at most once per arming.
     */
    private Runnable mAfrRunnable = new Runnable() {
        @Override
        public void run() {
            if (mNeedAfrControl == true) {
                CloudTimeshiftActivity timeshiftActivity =
                        (CloudTimeshiftActivity) getActivity();
                timeshiftActivity.startAfr();
                mNeedAfrControl = false;
            }
        }
    };

    private void startAfr()
    {
        Clog.r(TAG, "startAfr need afr:" + mNeedAfrControl);
        // Runs five seconds after ready; onDestroyView removes it if it is still pending.
        mHandler.postDelayed(mAfrRunnable, 5000L);
    }

    /**
     * Frame rate of the current video track, as computed by the track helper.
     */
    @Override
    public double getFrameRate()
    {
        return mExoTrackUtils.getFrameRate(mPlaybackController);
    }

    /**
     * Reapplies the stored audio choice and then the stored subtitle choice after each ready
     * transition.
     */
    private void restoreTrack()
    {
        mExoTrackUtils.restoreTrack(mPlaybackController, C.TRACK_TYPE_AUDIO);
        mExoTrackUtils.restoreTrack(mPlaybackController, C.TRACK_TYPE_TEXT);
    }
}
