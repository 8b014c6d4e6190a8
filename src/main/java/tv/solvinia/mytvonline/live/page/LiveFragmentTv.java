/*
 * Runs the TV variant of the live screen on top of LiveFragment. It overrides key handling and the
 * channel-list and info-bar hooks to add picture-in-picture browsing, recording control, local
 * time-shift entry, cloud time-shift entry and a sports-mode button. Listeners are registered in
 * onStart and removed in onStop. A HandlerThread created in onCreate and quit in onDestroy builds
 * the stream detail text, posting it to mUiHandler and repeating every five seconds while the info
 * bar is shown. PIP channel changes are debounced through one ChangePipChannelRunnable on
 * mUiHandler. For isStalker() servers, cloud time-shift is two-phase: a request stores the pending
 * channel, and a later Bundle whose session matches that channel's service index completes or
 * fails it.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.config.TRecMode;
import tv.solvinia.formulerlib.config.TTrickMode;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.afr.AfrActivity;
import tv.solvinia.mytvonline.afr.AfrManager;
import tv.solvinia.mytvonline.afr.IAfrFragment;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.dialog.TrackRestrictedDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonWithCheckBoxDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.manager.ServerRefresher;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.util.MolStorageUtils;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.live.BaseSportModeHandler;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.SportsModeHandler;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.pip.PipView;
import tv.solvinia.mytvonline.live.player.ChannelZapperPip;
import tv.solvinia.mytvonline.live.player.pvr.OnPvrListener;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackTime;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;
import tv.solvinia.mytvonline.live.player.pvr.RecordingStatus;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.rec.RecordingsManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnTvStateListener;

/**
 * Implementing OnPvrListener routes recording start, stop and time callbacks into the record icon
 * and button. Implementing IAfrFragment exposes the AFR icon views kept by the base class.
 */
public class LiveFragmentTv extends LiveFragment implements OnPvrListener, IAfrFragment {

    /**
     * What code for mWorkHandler's only message. arg1 carries 1 when LiveManager reported a DVB
     * group or connection at scheduling time and 0 otherwise; each run passes the same flag to the
     * next delayed message.
     */
    private static final int WORK_INFO_DETAIL_VIEW = 0x1000;

    /**
     * Bound to mHandlerThread's looper, so handleMessage runs off the main thread and must post
     * any view change through mUiHandler.
     */
    private WorkHandler mWorkHandler;
    private HandlerThread mHandlerThread;

    /**
     * Shown with a blinking animation by enableRecord(true) and hidden with the animation cleared
     * by enableRecord(false).
     */
    private ImageView mRecordIcon;
    /**
     * Looked up in the activity's view hierarchy rather than this fragment's root view.
     */
    private PipView mPipView;

    /**
     * Kept so each new PIP toast can cancel the previous one instead of queueing behind it.
     */
    private Toast mPipToast;

    /**
     * Created on the main looper in onCreate. It is stopped when the TV state leaves the normal,
     * service-list and EPG states, when the service type is not TV, and in onDestroy.
     */
    private SportsModeHandler mSportsModeHandler;

    /**
     * The last delayed PIP change posted on mUiHandler, or null before the first one. Main channel
     * changes, channel clicks and PIP stop remove it so a stale PIP switch cannot fire afterwards.
     */
    private ChangePipChannelRunnable mChangePipChannelRunnable;

    /**
     * Countdown started by a long press of play; it ends by calling onClickCloudTsBtn unless reset
     * first.
     */
    private DelayedCouldTimeshiftRunnable mDelayedCouldTimeshiftRunnable = new DelayedCouldTimeshiftRunnable();

    /**
     * Resolution badge in the info bar, chosen by getResolutionIcon from the current stream size.
     */
    private LiveStreamInfoIcon mStreamIconTvQuality;

    /**
     * Channel whose cloud time-shift URL was requested on an isStalker() server and not yet
     * answered; a response is accepted only when its session equals this channel's service index.
     */
    private ServiceInfo mStkCloudTimeshiftChannelInfo;
    private String mStkCloudTimeshiftUrl;
    /**
     * 0 after a reset or a failed parse, 1 for the date-style URL and 2 for the token-style URL,
     * as returned by getStkCloudTimeShiftType.
     */
    int mStkCloudTimeshiftType = 0;

    /**
     * Stops sports mode whenever the app enters any state other than normal playback, the service
     * list or the EPG.
     */
    private OnTvStateListener mOnTvStateListener = new OnTvStateListener() {
        @Override
        public void onTvStateChanged(int state, int prevState) {
            if (state != TAppState.STATE_Normal
                    && state != TAppState.STATE_SvcList
                    && state != TAppState.STATE_Epg) {
                mSportsModeHandler.stop();
            }
        }
    };

    /**
     * Reacts only when the AFR change also changed the output format, re-showing the simple info
     * bar on the UI thread.
     */
    private AfrManager.OnAfrListener mOnAfrListener = new AfrManager.OnAfrListener() {
        @Override
        public void onAfrStateChanged(int newState, double requestedFrameRate, double convertedFrameRate, boolean formatChanged) {
            if (formatChanged) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bar is shown only if it is hidden or an auto-hide is already queued,
                        // so an info bar open with no hide timer is left as it is.
                        if (!mInfoLayout.isShown() || mUiHandler.hasMessages(HIDE_LIVE_INFO)) {
                            // Raises short positive timeouts to 5 seconds: 3 becomes 5 while 10
                            // stays 10. A value of 0 or below fails the first test and is passed
                            // on unchanged.
                            int osdAutoHideSec = PrefManager.getOsdTimeoutSec();
                            if (0 < osdAutoHideSec && osdAutoHideSec < 5) {
                                osdAutoHideSec = 5;
                            }
                            showInfoLayoutSimple(LiveManager.getInstance().getChannelInfo(), osdAutoHideSec);
                        }
                    }
                });
            }
        }
    };

    /**
     * Pauses sports mode for the length of a server refresh.
     */
    private ServerRefresher.OnRefreshListener mOnRefreshListener = new ServerRefresher.OnRefreshListener() {

        @Override
        public void onStarted(int dbId, int serverType) {
            mSportsModeHandler.stopRunning();
        }

        @Override
        public void onEnded(int dbId, int serverType, int resultCode) {
            Clog.r("LiveFragmentTv", "onEnded session:" + dbId + ", serverType:" + serverType + ", result:" + resultCode);
            // Only a resultCode of 1 re-runs initSportsMode; any other result leaves sports mode
            // stopped until the next start or channel event.
            if (resultCode == 1) {
                initSportsMode();
            }
        }
    };

    /**
     * Creates the worker thread and sports-mode handler once per fragment instance; both are
     * released in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thread must be started before getLooper is called, otherwise no looper exists for
        // WorkHandler to bind to.
        mHandlerThread = new HandlerThread("LiveFragmentTv_HandlerThread");
        mHandlerThread.start();
        mWorkHandler = new WorkHandler(mHandlerThread.getLooper());

        // Bound to the main looper, so its internal messages run on the UI thread; the listener
        // still posts button changes to mUiHandler.
        mSportsModeHandler = new SportsModeHandler(Looper.getMainLooper());
    }

    /**
     * Binds the views this subclass adds, wires the detail-layout and sports-mode listeners, and
     * shows the EPG navigation button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mRecordIcon = rootView.findViewById(R.id.live_record_icon);

        mStreamIconTvQuality = rootView.findViewById(R.id.live_info_stream_info_icon_tv_quality);
        // Starts with the HD image; updateStreamIcons later shows or hides it from the measured
        // stream size.
        mStreamIconTvQuality.setImage(R.drawable.new_ic_hd);

        // When the detail layout disappears, the refresh spinner is hidden and the five-second
        // detail refresh loop is cancelled.
        DetailLayout detailLayout = mInfoContainer.findViewById(R.id.live_info_detail_layout);
        detailLayout.setOnVisibilityChangedListener(new DetailLayout.OnVisibilityChangedListener() {
            @Override
            public void onDetailLayoutGone() {
                mInfoContainer.hideRefreshProgress();
                mWorkHandler.removeMessages(WORK_INFO_DETAIL_VIEW);
            }
        });

        // getActivity() must be non-null here, since the PIP view is found in the activity layout.
        mPipView = getActivity().findViewById(R.id.live_pip_view);
        mButtonContainer.showNavigationEpgButton(true);

        // The listener reads signal strength from LiveActivity. Availability callbacks are posted
        // to mUiHandler before touching the button.
        mSportsModeHandler.setSportsModeListener(new BaseSportModeHandler.SportsModeListener() {
            @Override
            public int getStrength() {
                return ((LiveActivity) getActivity()).getStrength();
            }

            @Override
            public void onSportsModeAvailable() {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Clog.r("LiveFragmentTv", "onSportsModeAvailable");
                        mButtonContainer.setSportsModeButtonEnable(true);
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * Every registration here has a matching removal in onStop, so each visible period holds
     * exactly one registration of each listener.
     */
    @Override
    public void onStart() {
        super.onStart();

        Clog.d("LiveFragmentTv", "onStart");

        // The AFR icon is only made visible here; nothing in this class hides it again.
        if (AfrManager.isAfrSettingsEnabled()) {
            mStreamInfoIconAfr.setVisibility(View.VISIBLE);
        }
        ((AfrActivity) getActivity()).registerAfrListener(mOnAfrListener);
        MOLTvManager.getInstance().addTvStateListener(mOnTvStateListener);

        // Refreshes the short EPG for the current channel, subject to the server-type rules in
        // requestShortEpg.
        requestShortEpg(LiveManager.getInstance().getChannelInfo());

        // Re-applies the stored video format, defaulting to 2 when none is stored.
        int ratio = PrefManager.getInstance().getInt("pref_live_video_format", 2);
        ((LiveActivity) getActivity()).setRatio(ratio);

        ConnectionsManager.getInstance().registerRefreshListener(mOnRefreshListener);

        // Runs after the refresh listener is registered, so a refresh that ends with result 1 can
        // call initSportsMode again.
        initSportsMode();
    }

    /**
     * Sets the sports-mode button from the current channel and, for a non-dummy, non-DVB channel,
     * starts the handler's check.
     */
    private void initSportsMode() {
        ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();

        if (serviceInfo != null) {
            PvrController pvrController = ((LiveActivity) getActivity()).getPvrController();
            // The button is hidden for DVB channels and during time-shift playback. Otherwise it
            // is shown and enabled only if the handler already reports sports mode as available.
            if (serviceInfo.isDvb() || pvrController.isPlaybackRunning()) {
                mButtonContainer.showSportsModeButton(false);
            } else {
                mButtonContainer.showSportsModeButton(true);
                mButtonContainer.setSportsModeButtonEnable(mSportsModeHandler.isRunSportsModeAvailable());
            }
        } else {
            mButtonContainer.showSportsModeButton(false);
        }

        // The check still starts during time-shift playback as long as the channel is non-dummy
        // and non-DVB, even though the button is hidden.
        if (serviceInfo != null && !BaseLiveManager.isDummyChannel(serviceInfo) && !serviceInfo.isDvb()) {
            mSportsModeHandler.startCheck(serviceInfo);
        }
    }

    /**
     * Refreshes on each resume the UI that may have changed while paused: the cloud time-shift
     * button, video ratio, record indicator and PIP button.
     */
    @Override
    public void onResume() {
        super.onResume();
        Clog.d("LiveFragmentTv", "onResume");

        ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();
        // The cloud time-shift button tracks whether the current channel, possibly null, supports
        // cloud time-shift.
        if (getCloudTsManager().isCanCloudTimeShift(serviceInfo)) {
            mButtonContainer.showCloudTimeShiftButton(true);
        } else {
            mButtonContainer.showCloudTimeShiftButton(false);
        }
        int ratio = PrefManager.getInstance().getInt("pref_live_video_format", 2);
        ((LiveActivity) getActivity()).setRatio(ratio);

        // Syncs the record icon and button with LiveActivity's recording state, which may have
        // changed while the fragment was paused.
        boolean isRecording = ((LiveActivity) getActivity()).isRecording();
        enableRecord(isRecording);

        refreshPipButton();
    }

    /**
     * Drops every queued worker message, which ends the detail refresh loop, and resets the cloud
     * time-shift countdown so no toast or switch fires while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Clog.d("LiveFragmentTv", "onPause");

        mWorkHandler.removeCallbacksAndMessages(null);
        mInfoContainer.hideRefreshProgress();
        mDelayedCouldTimeshiftRunnable.reset();
    }

    /**
     * PIP is stopped before super.onStop runs; the remaining calls undo the registrations made in
     * onStart.
     */
    @Override
    public void onStop() {
        Clog.d("LiveFragmentTv", "onStop - MOLTvManager.getInstance().getAppState(): " + MOLTvManager.getInstance().getAppState());
        ((LiveActivity) getActivity()).stopPip();

        super.onStop();

        ConnectionsManager.getInstance().unregisterRefreshListener(mOnRefreshListener);

        // stopRunning is used here, while onDestroy calls stop and clears the listener.
        mSportsModeHandler.stopRunning();

        ((AfrActivity) getActivity()).unregisterAfrListener(mOnAfrListener);
        MOLTvManager.getInstance().removeTvStateListener(mOnTvStateListener);
    }

    /**
     * Stops the worker thread after clearing its queue.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // removeCallbacksAndMessages(null) removes every message and runnable regardless of its
        // what value or token.
        mWorkHandler.removeCallbacksAndMessages(null);
        // quitSafely lets messages already due finish before the looper exits; any message posted
        // afterwards is dropped.
        mHandlerThread.quitSafely();

        mSportsModeHandler.stop();
        mSportsModeHandler.setSportsModeListener(null);
    }

    /**
     * With no overlay shown, left or right enters time-shift playback only when storage exists and
     * LiveActivity reports time-shift ready.
     */
    @Override
    void handleKeyDownLeftRightInNoViewShown() {
        if (checkTimeShiftReady()) {
            ((LiveActivity) getActivity()).gotoPlayback(true);
        }
    }

    /**
     * Right in the info bar opens the single-channel view for the current channel.
     */
    @Override
    void handleKeyDownRightInInfoBar() {
        ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();
        ((LiveActivity) getActivity()).gotoSingle(serviceInfo);
    }

    /**
     * Requests the short EPG again after the base class handles screen-on.
     */
    @Override
    void handleScreenOn() {
        super.handleScreenOn();
        requestShortEpg(LiveManager.getInstance().getChannelInfo());
    }

    /**
     * Drops any pending PIP switch because a main channel change is starting. The short EPG for
     * the target is requested before the base class performs the change.
     */
    @Override
    public void handleChannelChangeRequested(ServiceInfo serviceInfo, GroupItem groupItem) {
        mUiHandler.removeCallbacks(mChangePipChannelRunnable);
        if (serviceInfo != null) {
            requestShortEpg(serviceInfo);
        }
        super.handleChannelChangeRequested(serviceInfo, groupItem);
    }

    /**
     * Shows the PIP error view with code 1.
     */
    public void handleInvalidUrlPip() {
        Clog.r("LiveFragmentTv", "handleInvalidUrlPip");
        mPipView.showErrorView(1);
    }

    /**
     * Clears PIP UI state: the pending PIP switch, the PIP view, a channel list opened for PIP,
     * and the enabled state of the PIP button.
     */
    @Override
    void handlePipStopped() {
        Clog.r("LiveFragmentTv", "handlePipStopped");

        mUiHandler.removeCallbacks(mChangePipChannelRunnable);

        mPipView.hide();
        if (mChannelListLayout.isPipChannelListShown()) {
            hideChannelList();
        }

        mButtonContainer.setPipButtonEnable(false);
    }

    /**
     * Handles the action buttons this subclass adds and passes every other id to the base class.
     */
    @Override
    void handleActionButtonClick(int id) {
        switch (id) {
            case R.id.live_action_button_pip:
                // The PIP button toggles: it stops PIP when active, otherwise startPip tries to
                // open one.
                if (LiveManager.getInstance().isPipMode()) {
                    ((LiveActivity) getActivity()).stopPip();
                } else {
                    startPip();
                }
                break;

            case R.id.live_action_button_epg:
                Clog.r("LiveFragmentTv", "live_button_epg");
                gotoGrid();
                break;

            case R.id.live_action_button_record:
                // Recording is refused for dummy channels; the click is only logged.
                if (LiveManager.getInstance().isDummyChannel()) {
                    Clog.r("LiveFragmentTv", "live_action_button_record - dummy channel");
                    break;
                }

                handleRecordEvent();
                break;

            case R.id.live_action_button_cloud_time_shift:
                onClickCloudTsBtn();
                break;

            case R.id.live_action_button_sports_mode:
                Clog.d("LiveFragmentTv", "live_action_button_sports_mode");
                // The button is disabled only when runSportsMode returns true. The call gets the
                // current channel, the activity's last PTS difference time and the app's live
                // player.
                if (mSportsModeHandler.runSportsMode(LiveManager.getInstance().getChannelInfo(), ((LiveActivity) getActivity()).getLastPtsDiffTime(), ((MyTvOnlineApp) getActivity().getApplication()).getLivePlayer())) {
                    mButtonContainer.setSportsModeButtonEnable(false);
                }
                break;

            default:
                super.handleActionButtonClick(id);
                break;
        }
    }

    /**
     * Returns true when a key is consumed. Several media keys return true even when their
     * precondition fails, so the base class never sees them.
     */
    @Override
    boolean onKeyDown(KeyEvent event) {
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left pressed while the group list has focus opens the favorites editor instead
                // of moving focus.
                if (mChannelListLayout.isGroupShown() && mChannelListLayout.hasGroupListFocus()) {
                    ((LiveActivity) getActivity()).startFavoriteEditorActivity();
                    return true;
                }
                return super.onKeyDown(event);

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // A long press of OK or Enter opens PIP or its channel list. A short press breaks
                // out to the final super.onKeyDown.
                if (event.isLongPress()) {
                    handleOkLongKey();
                    return true;
                }
                break;

            // F5 flips the stored format between 0 and 2 and toasts the new name, then still lets
            // the base class process the key.
            case KeyEvent.KEYCODE_F5:
                toggleVFormat();
                int selectedRatio = PrefManager.getInstance().getInt("pref_live_video_format", 2);
                // The array is indexed by the stored format value (0 or 2 after toggling), so
                // vformat_list must have at least three entries.
                String[] vformatArrays = getActivity().getResources().getStringArray(R.array.vformat_list);
                MolUtils.showToast(requireContext(), getString(R.string.vformat, vformatArrays[selectedRatio]), Toast.LENGTH_LONG);

                return super.onKeyDown(event);

            // A long press starts the three-second cloud time-shift countdown. The short-press
            // action lives in onKeyUp, so the down event is always consumed.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (event.isLongPress()) {
                    mDelayedCouldTimeshiftRunnable.start();
                }
                return true;

            // Stop returns to the live position during time-shift playback. Otherwise, if a
            // recording is running, it offers to stop the recording.
            case KeyEvent.KEYCODE_MEDIA_STOP: {
                LiveActivity liveActivity = (LiveActivity) getActivity();
                if (checkTimeShiftReady() && liveActivity.getPvrController().isPlaybackRunning()) {
                    liveActivity.getPvrController().gotoLivePosition();
                } else if (liveActivity.getPvrController().isRecording()) {
                    liveActivity.showRecordingStopDialog();
                }
            }
            return true;

            // Next jumps to the live position and opens the playback screen, but only while
            // time-shift playback is already running.
            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                if (checkTimeShiftReady() && ((LiveActivity) getActivity()).getPvrController().isPlaybackRunning()) {
                    ((LiveActivity) getActivity()).getPvrController().gotoLivePosition();
                    ((LiveActivity) getActivity()).gotoPlayback(false);
                }
            }
            return true;

            // Previous seeks to position 0 (second argument -1) and opens the playback screen;
            // unlike Next, it does not require playback to be running.
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                if (checkTimeShiftReady()) {
                    ((LiveActivity) getActivity()).getPvrController().setPlaybackPosition(0, -1);
                    ((LiveActivity) getActivity()).gotoPlayback(false);
                }
            }
            return true;

            // Rewind needs only time-shift readiness, while Fast Forward below also requires
            // playback to be running.
            case KeyEvent.KEYCODE_MEDIA_REWIND: {
                if (checkTimeShiftReady()) {
                    ((LiveActivity) getActivity()).getPvrController().setTrickMode(TTrickMode.TRICKMODE_Rewind);
                    ((LiveActivity) getActivity()).gotoPlayback(false);
                }
            }
            return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                if (checkTimeShiftReady() && ((LiveActivity) getActivity()).getPvrController().isPlaybackRunning()) {
                    ((LiveActivity) getActivity()).getPvrController().setTrickMode(TTrickMode.TRICKMODE_Forward);
                    ((LiveActivity) getActivity()).gotoPlayback(false);
                }
            }
            return true;

            // KEYCODE_DVR and code 298 open the recordings screen once RecordingsManager confirms
            // a storage; cancel and error results do nothing.
            case KeyEvent.KEYCODE_DVR:
            case 298:
                RecordingsManager.getInstance().checkRecordingsEnable((BaseActivity) getActivity(), new RecordingsManager.ICheckRecordingsCallback() {
                    @Override
                    public void onStorageSelected() {
                        MolUtils.startRecordingsActivity(getActivity());
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(int result) {

                    }
                });
                return true;

            // A long press of the red key swaps PIP and main only while PIP is active, and shows
            // the recording warning instead when a recording is running.
            case KeyEvent.KEYCODE_PROG_RED:
                if (event.isLongPress() && LiveManager.getInstance().isPipMode()) {
                    if (((LiveActivity) getActivity()).isRecording()) {
                        ((LiveActivity) getActivity()).showRecordWarningDialog();
                    } else {
                        swapPip();
                    }
                }
                return true;

            // A long press of code 249 opens the VOD list with both extra flags set, when the
            // connection supports VOD; the short press is handled in onKeyUp.
            case 249:
                if (ConnectionsManager.getInstance().isSupportVod(false)) {
                    if (event.isLongPress()) {
                        if (((LiveActivity) getActivity()).isRecording()) {
                            ((LiveActivity) getActivity()).showRecordWarningDialog();
                        } else {
                            MolUtils.startVodListActivity(getActivity(), true, true);
                        }
                    }
                }
                return true;

        }
        return super.onKeyDown(event);
    }

    /**
     * Branches that test handled skip their short-press action when it is true, then return or
     * fall through to the base class.
     */
    @Override
    boolean onKeyUp(KeyEvent event, boolean handled) {
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            // Escape offers to stop the recording only when a recording runs, the connection has a
            // dbId of 0 or more, a channel is set, and neither the channel list nor the info bar
            // is shown. In that case the key is consumed even when handled is true.
            case KeyEvent.KEYCODE_ESCAPE:
                if (((LiveActivity) getActivity()).isRecording() && ConnectionsManager.getInstance().getDbId() >= 0 && LiveManager.getInstance().getChannelInfo() != null) {
                    if (!mChannelListLayout.isShown() && !mInfoLayout.isShown()) {
                        if (!handled) {
                            ((LiveActivity) getActivity()).showRecordingStopDialog();
                        } else {
                            Clog.r("LiveFragmentTv", "ignore " + KeyEvent.keyCodeToString(event.getKeyCode()) + " / " + KeyEvent.actionToString(event.getAction()));
                        }
                        return true;
                    }
                }
                break;

            // Record is consumed either way; when not already handled, it starts or manages
            // recording unless the channel is a dummy.
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                if (handled) {
                    return true;
                } else {
                    if (LiveManager.getInstance().isDummyChannel()) {
                        Clog.r("LiveFragmentTv", "KEYCODE_RECORD - dummy channel");
                    } else {
                        handleRecordEvent();
                    }
                }
                return true;

            // All three key codes open the grid EPG, which stops PIP first.
            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_12:
            case 297:
                gotoGrid();
                return true;

            // A short press of code 249 shows the recording warning during a recording. Otherwise
            // it opens the VOD list when supported, then breaks to the base class.
            case 249:
                if (handled) {
                    return true;
                } else {
                    if (((LiveActivity) getActivity()).isRecording()) {
                        ((LiveActivity) getActivity()).showRecordWarningDialog();
                        return true;
                    }
                    if (ConnectionsManager.getInstance().isSupportVod(false)) {
                        MolUtils.startVodListActivity(getActivity(), false);
                    }
                }
                break;

            // When handled is true, the countdown is reset, cancelling its toast and pending
            // ticks. Otherwise the key tries cloud time-shift from the channel list first, then
            // local time-shift playback when the channel list lacks focus.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (handled) {
                    mDelayedCouldTimeshiftRunnable.reset();
                } else {
                    // checkCloudTs4PlayKey returns true once a cloud request was sent or the
                    // dialog or switch ran; only then is the channel list closed here.
                    if (checkCloudTs4PlayKey()) {
                        hideChannelList();
                    } else if (!mChannelListLayout.hasChannelListFocus()) {
                        if (checkTimeShiftReady()) {
                            ((LiveActivity) getActivity()).getPvrController().setPlaybackStatus(1);
                            ((LiveActivity) getActivity()).gotoPlayback(false);
                            hideChannelList();
                        }
                    }
                }
                break;

        }
        return super.onKeyUp(event, handled);
    }

    /**
     * Hides the PIP help overlay together with the channel list while PIP is active.
     */
    @Override
    void hideChannelList() {
        if (LiveManager.getInstance().isPipMode()) {
            mPipView.hideHelpView();
        }
        super.hideChannelList();
    }

    /**
     * While the list shows PIP channels, a click switches the PIP stream instead of the main one;
     * any delayed PIP switch is cancelled first in both cases.
     */
    @Override
    void handleChannelClick(final GroupItem groupItem, final ServiceInfo serviceInfo) {
        mUiHandler.removeCallbacks(mChangePipChannelRunnable);
        if (mChannelListLayout.isPipChannelListShown()) {
            onPipChannelClick(groupItem, serviceInfo);
        } else {
            super.handleChannelClick(groupItem, serviceInfo);
        }
    }

    /**
     * Starts the detail refresh loop 200 ms after the detail view opens; WorkHandler then repeats
     * it every 5000 ms while the info bar is shown.
     */
    @Override
    void showInfoDetailView(ServiceInfo serviceInfo) {
        boolean serviceIsDvb = LiveManager.getInstance().isDvbGroupOrConnected();
        mWorkHandler.sendMessageDelayed(mWorkHandler.obtainMessage(WORK_INFO_DETAIL_VIEW, serviceIsDvb ? 1 : 0, 0), 200);
        super.showInfoDetailView(serviceInfo);
    }

    /**
     * While a different channel is being recorded, the record button description names the
     * recording channel, or the unknown string if no status is found.
     */
    @Override
    void showInfoLayoutSimple(ServiceInfo serviceInfo, int autoHideSec, boolean isFirstChannelChanged) {
        if (((LiveActivity) getActivity()).getPvrController().isRecording() && !((LiveActivity) getActivity()).isRecordingChannel(serviceInfo)) {
            RecordingStatus recStatus = ((LiveActivity) getActivity()).getPvrController().getNowRecordingStatus();
            Clog.r("LiveFragmentTv", "showInfoLayoutSimple - in recording - " + recStatus);

            String channelName = "";

            if (recStatus != null) {
                channelName += recStatus.getRecChannelName();
            } else {
                Clog.r("LiveFragmentTv", "showInfoLayoutSimple - couldn't found recording status");
                channelName = getContext().getResources().getString(R.string.unknown);
            }

            mButtonContainer.setRecordButtonDescription(channelName);
        }

        super.showInfoLayoutSimple(serviceInfo, autoHideSec, isFirstChannelChanged);
    }

    /**
     * The PIP help overlay follows the live layout's visibility, but only while PIP is active.
     */
    @Override
    void setLiveLayoutVisibility(int visibility) {
        super.setLiveLayoutVisibility(visibility);
        if (LiveManager.getInstance().isPipMode()) {
            if (visibility == View.VISIBLE) {
                mPipView.showHelpView(LiveManager.getInstance().getPipServiceInfo(), false);
            } else {
                mPipView.hideHelpView();
            }
        }
    }

    /**
     * Stops the detail refresh before the info bar hides.
     */
    @Override
    public void hideInfoLayout(boolean goLive) {
        mWorkHandler.removeMessages(WORK_INFO_DETAIL_VIEW);
        super.hideInfoLayout(goLive);
    }

    /**
     * In the PIP list, each call removes the previous pending switch and posts a new one. Only the
     * last selection made within the delay is applied.
     */
    @Override
    void changeChannelDelayed(ServiceInfo serviceInfo, GroupItem groupItem, int delayed) {
        if (mChannelListLayout.isPipChannelListShown()) {
            mUiHandler.removeCallbacks(mChangePipChannelRunnable);

            // pip change channel
            mChangePipChannelRunnable = new ChangePipChannelRunnable(serviceInfo, groupItem.getId());
            // The group id is stored as groupIndex and later resolved with
            // LiveManager.getGroup(groupIndex).
            mUiHandler.postDelayed(mChangePipChannelRunnable, delayed);
        } else {
            // main change channel
            super.changeChannelDelayed(serviceInfo, groupItem, delayed);
        }
    }

    /**
     * The PIP list is filled from LiveManager's PIP channel list and marks the current PIP channel
     * as selected.
     */
    @Override
    void setChannels(GroupItem serviceGroupItem) {
        if (mChannelListLayout.isPipChannelListShown()) {
            mChannelListLayout.setChannelsPip(serviceGroupItem, LiveManager.getInstance().getChannelListPip(serviceGroupItem.getId()));
            mChannelListLayout.setSelectedChannel(LiveManager.getInstance().getPipServiceInfo());
        } else {
            super.setChannels(serviceGroupItem);
        }
    }

    /**
     * The list's live channel and live group become the PIP ones while the PIP list is shown, so
     * highlighting follows the PIP stream.
     */
    @Override
    ServiceInfo getLiveChannelForChannelList() {
        if (mChannelListLayout.isPipChannelListShown()) {
            return LiveManager.getInstance().getPipServiceInfo();
        }
        return super.getLiveChannelForChannelList();
    }

    @Override
    GroupItem getLiveGroupForChannelList() {
        if (mChannelListLayout.isPipChannelListShown()) {
            return LiveManager.getInstance().getPipGroup();
        }
        return super.getLiveGroupForChannelList();
    }

    /**
     * Adds the resolution badge to the base icons; it is hidden for dummy channels and when
     * getResolutionIcon returns -1.
     */
    @Override
    void updateStreamIcons() {
        super.updateStreamIcons();

        // The badge shows only for a positive resource id; -1 means no usable size.
        if (!LiveManager.getInstance().isDummyChannel()) {
            int tvIcon = getResolutionIcon();
            if (0 < tvIcon) {
                mStreamIconTvQuality.show(tvIcon);
            } else {
                mStreamIconTvQuality.hide();
            }
        } else {
            mStreamIconTvQuality.hide();
        }
    }

    /**
     * Hides the resolution badge together with the base class's stream icons.
     */
    @Override
    void hideStreamIconsInternal() {
        super.hideStreamIconsInternal();
        mStreamIconTvQuality.hide();
    }

    /**
     * The PIP button is enabled only in PIP mode. It is shown either in PIP mode or when
     * LiveManager reports PIP as available.
     */
    private void refreshPipButton() {
        Clog.d("LiveFragmentTv", "refreshPipButton");

        boolean isPipMode = LiveManager.getInstance().isPipMode();
        mButtonContainer.setPipButtonEnable(isPipMode);

        mButtonContainer.showPipButton(isPipMode || LiveManager.getInstance().isPipAvailable());
    }

    /**
     * Picks a badge from the stream size, testing boxes from small to large. For example, 1024x576
     * fails the three SD boxes on width and matches 1280x720, giving HD. 1280x1080 fails that box
     * on height and gives FHD, and 3840x2160 gives 4K.
     */
    private int getResolutionIcon() {
        int[] videoSize = ((LiveActivity) getActivity()).getStreamSize();
        int videoWidth = videoSize[0];
        int videoHeight = videoSize[1];

        // A zero or negative width or height skips all tests and returns -1.
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth <= 720 && videoHeight <= 480) {
                return R.drawable.new_ic_sd;
            } else if (videoWidth <= 768 && videoHeight <= 576) {
                return R.drawable.new_ic_sd;
            } else if (videoWidth <= 960 && videoHeight <= 544) {
                return R.drawable.new_ic_sd;
            } else if (videoWidth <= 1280 && videoHeight <= 720) {
                return R.drawable.new_ic_hd;
            } else if (videoWidth <= 1920 && videoHeight <= 1080) {
                return R.drawable.new_ic_fhd;
            } else if (videoWidth <= 4096 && videoHeight <= 2160) {
                return R.drawable.new_ic_4k;
            } else if (videoWidth <= 8192 && videoHeight <= 4320) {
                return R.drawable.new_ic_4k;
            }
        }
        // Also reached when the size exceeds 8192x4320.
        return -1;
    }

    /**
     * Closes the info bar, shows the PIP help overlay, and opens the channel list in PIP mode with
     * the current PIP channel selected.
     */
    private void showChannelListPip(GroupItem serviceGroupItem, ServiceInfo serviceInfo) {
        Clog.r("LiveFragmentTv", "showChannelListPip");
        hideInfoLayout(false);
        mPipView.showHelpView(serviceInfo, true);
        // The same group is passed twice to showChannelListPip.
        mChannelListLayout.showChannelListPip(serviceGroupItem, serviceGroupItem, LiveManager.getInstance().getChannelListPip(serviceGroupItem.getId()), LiveManager.getInstance().getPipServiceInfo());
    }

    /**
     * Time-shift is refused whenever no storage exists; the warning toast appears only if
     * time-shift is enabled in the TV config.
     */
    private boolean checkTimeShiftReady() {
        if (!MolStorageUtils.existStorage()) {
            if (MOLTvManager.isTimeShiftConfigEnabled()) {
                MolUtils.showToast(getContext(), getString(R.string.warning) + ": " + getString(R.string.storage_disconnected), Toast.LENGTH_LONG);
            }
            return false;
        }

        // With storage present, readiness is decided by LiveActivity.
        return ((LiveActivity) getActivity()).isTimeShiftReady();
    }

    /**
     * Sends cloud time-shift for the channel selected in the list when the server is
     * isXtreamCode() or isStalker(). It returns true when the request was sent or runCloudTs
     * succeeded, and false otherwise so the caller falls back to local time-shift.
     */
    private boolean checkCloudTs4PlayKey() {
        //지원서버는 XtreamCode, STK만
        if (ConnectionsManager.getInstance().isXtreamCode() || ConnectionsManager.getInstance().isStalker()) {
            cancelCloudTimeShift();

            if (mChannelListLayout.isShown()) {
                ServiceInfo service = mChannelListLayout.getSelectedChannel();
                if (getCloudTsManager().isCanCloudTimeShift(service)) {

                    //STK는 메시지로 받기때문에 비동기. 요청만 보내고 기다린다.
                    if (ConnectionsManager.getInstance().isStalker()) {
                        loadStkTimeShiftInfoForPlayKey(service);
                    } else {
                        return runCloudTs(service);
                    }

                    //요청 보내고 메시지로 데이터가 오면 동작
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses the playing channel instead of the list selection. Its return value is ignored by both
     * callers, the action button and the countdown.
     */
    private boolean onClickCloudTsBtn() {
        //지원서버는 XtreamCode, STK만
        if (ConnectionsManager.getInstance().isXtreamCode() || ConnectionsManager.getInstance().isStalker()) {
            cancelCloudTimeShift();

            ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();
            if (getCloudTsManager().isCanCloudTimeShift(serviceInfo)) {

                //STK는 메시지로 받기때문에 비동기. 요청만 보내고 기다린다.
                if (ConnectionsManager.getInstance().isStalker()) {
                    loadStkTimeShiftInfoForPlayKey(serviceInfo);
                } else {
                    return runCloudTs(serviceInfo);
                }

                //요청 보내고 메시지로 데이터가 오면 동작
                return true;
            }
        }
        return false;
    }

    /**
     * Asks whether to switch to a channel that is not live before its cloud time-shift starts. It
     * returns false without a dialog for unsupported servers or channels.
     */
    private boolean showCloudTimeShiftDialog(final ServiceInfo serviceInfo) {
        if (!(ConnectionsManager.getInstance().isXtreamCode() || ConnectionsManager.getInstance().isStalker())) {
            Clog.r("LiveFragmentTv", "showCloudTimeShiftDialog connect server = " + ConnectionsManager.getInstance().getServerType());
            return false;
        }

        if (!getCloudTsManager().isCanCloudTimeShift(serviceInfo)) {
            Clog.r("LiveFragmentTv", "showCloudTimeShiftDialog not support");
            return false;
        }

        String title = getString(R.string.confirm);
        String message = getString(R.string.server_timeshift_enter_message);
        String yes = getString(R.string.ok);
        String no = getString(R.string.cancel);

        // Positional arguments: title, message, a null third value, the two button labels, the int
        // 1 and the click listener.
        TwoButtonDialog dialog = new TwoButtonDialog(title,
                message,
                null,
                yes,
                no,
                1,
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int result) {
                        // Result 0 records the target and starts a channel change;
                        // onServiceStarted later sees mCloudTimeShiftServiceInfo and calls
                        // goTimeShift.
                        if (result == 0) {
                            //timeshift으로 가려고 하는 상태면 무시
                            if (mCloudTimeShiftServiceInfo != null) {
                                return;
                            }
                            // Setting this before changeChannel matters: a second confirmation
                            // while it is non-null returns early.
                            mCloudTimeShiftServiceInfo = serviceInfo;
                            changeChannel(mCloudTimeShiftServiceInfo, mChannelListLayout.getChannelAdapterGroup(), true);

                            //pin check가 필요한 경우는 pin 화면이 나와야하기 때문에 dialog를 닫지 않음.
                            if (!LiveManager.getInstance().isLockChannelPinAllowed(serviceInfo)) {
                                hideDialog();
                            }
                        } else {
                            hideDialog();
                        }
                    }
                }
        );
        dialog.setTopIcon(getResources().getDrawable(R.drawable.ic_info, null));
        dialog.setHoldLastSelectMode(true);
        // Clears mDialog on dismissal so showLiveRecordDialog and other code see no open dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });

        showDialog(dialog, "TwoButtonDialog");

        return true;
    }

    /**
     * Swaps the main and PIP channels. It first cancels any pending main channel change, then
     * refreshes the channel list, info bar and PIP label from LiveManager's swapped state.
     */
    private void swapPip() {
        // Swapping is blocked when the current channel would need a new connection, with the
        // recording warning shown instead.
        if (((LiveActivity) getActivity()).isNewConnectionNeeded(LiveManager.getInstance().getChannelInfo())) {
            ((LiveActivity) getActivity()).showRecordWarningDialog();
            return;
        }

        ((LiveActivity) getActivity()).cancelChangeChannel();

        // setup url
        String requestedPipUrl = ((LiveActivity) getActivity()).setPipUrlToLive(LiveManager.getInstance().getPipServiceInfo(), LiveManager.getInstance().getLastExoPipUrl());

        // A null PIP URL from setPipUrlToLive is passed as an empty string.
        boolean zapSuccess = LiveManager.getInstance().swapPip(requestedPipUrl != null ? requestedPipUrl : "");

        // On failure the PIP shutter is enabled so the PIP view does not show the old frame.
        if (!zapSuccess) {
            mPipView.enablePipExoShutter(true);
        }

        mPipView.hideErrorView();

        Clog.r("LiveFragmentTv", "swapPip"
                + " - call swap pip"
                + " - zapSuccess : " + zapSuccess
                + ", live service info : " + LiveManager.getInstance().getChannelInfo()
                + ", name: " + LiveManager.getInstance().getChannelInfo().getName()
                + ", live group item : " + LiveManager.getInstance().getGroup()
                + ", pip service info : " + LiveManager.getInstance().getPipServiceInfo()
                + ", name: " + LiveManager.getInstance().getPipServiceInfo().getName()
                + ", pip group item : " + LiveManager.getInstance().getPipGroup()
        );

        if (mChannelListLayout.isShown()) {
            hideChannelList();
        }

        // After the swap, getGroup returns the former PIP group, so the list's selected group
        // follows the new main channel.
        mChannelListLayout.setSelectedGroup(LiveManager.getInstance().getGroup());

        // An autoHideSec of 0 is passed when showing the info bar for the new main channel.
        showInfoLayoutSimple(LiveManager.getInstance().getChannelInfo(), 0);

        // Moves the PIP label and the list's live marker to the channel now in PIP.
        updatePipChannelInfo(LiveManager.getInstance().getPipServiceInfo());
    }

    public void enablePipExoShutter(boolean enabled) {
        mPipView.enablePipExoShutter(enabled);
    }

    /**
     * Cancels any earlier PIP toast so rapid failures show one message at a time.
     */
    private void showPipToast(int resId) {

        if (mPipToast != null) {
            mPipToast.cancel();
        }

        mPipToast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        mPipToast.show();
    }

    /**
     * Handles a click in the PIP list. The live main channel cannot also be the PIP channel and
     * only produces a toast.
     */
    private void onPipChannelClick(GroupItem serviceGroupItem, ServiceInfo serviceInfo) {
        Clog.r("LiveFragmentTv", "onPipChannelClick");

        if (!LiveManager.getInstance().isLive(serviceInfo)) {
            // Clicking the channel already in PIP closes the list and only updates the PIP group
            // when the group id differs.
            if (LiveManager.getInstance().isCurrentPipServiceInfo(serviceInfo)) {
                hideChannelList();
                if (LiveManager.getInstance().getPipGroup().getId() != serviceGroupItem.getId()) {
                    LiveManager.getInstance().setPipGroup(serviceGroupItem);
                }
            } else {
                // The number input overlay is hidden before switching, and number search is closed
                // on the chosen channel afterwards.
                mNumberInputLayout.setVisibility(View.GONE);
                changeChannelPip(serviceInfo, serviceGroupItem);
                updatePipChannelInfo(serviceInfo);
                mChannelListLayout.handleNumberSearchEnded(serviceInfo);
            }
        } else {
            showPipToast(R.string.server_timeshift_not_support);
        }
    }

    /**
     * Switches PIP to a channel. When a PIN is required, PIP playback stops behind a shutter until
     * the PIN dialog closes.
     */
    private void changeChannelPip(final ServiceInfo serviceInfo, final GroupItem serviceGroupItem) {
        if (serviceInfo != null) {
            Clog.r("LiveFragmentTv", "changeChannelPip"
                    + " - service: " + serviceInfo.getName()
            );

            // The switch is requested before the PIN check, and needPinCheckPip decides afterwards
            // whether playback must be stopped.
            LiveManager.getInstance().changeChannelPip(serviceInfo, serviceGroupItem);

            if (mChannelListLayout.isPipChannelListShown()) {
                mChannelListLayout.setLiveGroup(serviceGroupItem);
            }

            mPipView.hideErrorView();

            if (LiveManager.getInstance().needPinCheckPip(serviceInfo)) {
                //Pin check
                LiveManager.getInstance().stopPipPlayback();
                mPipView.enablePipExoShutter(true);
                ((LiveActivity) getActivity()).showPinDialog(getView(), new PinDialogFragment.OnPinDismissListener() {
                    @Override
                    public void onDismiss(boolean matched) {
                        // The PIN result is stored before the switch is requested again, so the
                        // second changeChannelPip sees it.
                        LiveManager.getInstance().setLockPinResultPip(serviceInfo, matched);
                        LiveManager.getInstance().changeChannelPip(serviceInfo, serviceGroupItem);
                    }
                }, null, PinDialogFragment.PinType.PARENTAL);
            }
        }
    }

    /**
     * PIP is stopped before leaving for the classic list, and likewise before the grid below.
     */
    @Override
    void gotoClassicList() {
        ((LiveActivity) getActivity()).stopPip();
        super.gotoClassicList();
    }

    private void gotoGrid() {
        ((LiveActivity) getActivity()).stopPip();
        ((LiveActivity) getActivity()).gotoGrid();
    }

    /**
     * Ignored while the channel list is shown. Otherwise the info bar closes and the long press
     * either starts PIP, when available, or opens the PIP channel list.
     */
    private void handleOkLongKey() {
        if (!mChannelListLayout.isShown()) {
            hideInfoLayout(false);

            if (!LiveManager.getInstance().isPipMode()) {
                if (LiveManager.getInstance().isPipAvailable()) {
                    startPip();
                }
            } else {
                GroupItem serviceGroupItem = LiveManager.getInstance().getPipGroup();
                int serviceType = LiveManager.getInstance().getServiceType();
                Clog.r("LiveFragmentTv", "handleOkLongKey"
                        + " - group Id : " + serviceGroupItem.getId()
                        + ", group name: " + serviceGroupItem.getName()
                        + ", service type:" + serviceType
                );

                ServiceInfo pipServiceInfo = LiveManager.getInstance().getPipServiceInfo();

                // With PIP mode on but no PIP channel, nothing opens and the event is only logged.
                if (pipServiceInfo == null) {
                    Clog.r("LiveFragmentTv", "handleOkLongKey - couldn't found sub channel");
                } else {
                    showChannelListPip(serviceGroupItem, pipServiceInfo);
                }
            }
        }
    }

    /**
     * During a recording, opens the recording dialog. Otherwise it finds a storage for a new
     * recording: the saved record path, else the temporary one, else a storage picked in a dialog.
     */
    private void handleRecordEvent() {
        Clog.d("LiveFragmentTv", "handleRecordEvent");

        if (((LiveActivity) getActivity()).isRecording()) {
            showLiveRecordDialog();
        } else {
            // A null or empty storage list stops here with the storage-disconnected warning.
            List<StorageInfo> storageList = MOLTvManager.getInstance().getStorageInfoList();
            if (storageList == null || storageList.size() == 0) {
                Clog.r("LiveFragmentTv", "handleRecordEvent storage list is null");
                MolUtils.showToast(getContext(), getString(R.string.warning) + ": " + getString(R.string.storage_disconnected), Toast.LENGTH_LONG);
                return;
            }

            PrefManager prefManager = PrefManager.getInstance();
            String activeRecordPath = prefManager.getString("pref_record_path", null);
            String activeRecordDeviceName = prefManager.getString("pref_record_device_name", null);
            int activeRecordDeviceType = prefManager.getInt("pref_record_device_type", -1);

            // Only an empty saved path switches all three values to the temporary preferences; the
            // device name and type are never mixed between the two sets.
            if (TextUtils.isEmpty(activeRecordPath)) {
                activeRecordPath = prefManager.getString("pref_temp_record_path", null);
                activeRecordDeviceName = prefManager.getString("pref_temp_record_device_name", null);
                activeRecordDeviceType = prefManager.getInt("pref_temp_record_device_type", -1);
            }

            // Recording starts directly only when the chosen path matches a mounted storage;
            // otherwise the user picks one and startRecord receives that path.
            StorageInfo storage = MolStorageUtils.getMountedStorageInfo(storageList, activeRecordPath, activeRecordDeviceName, activeRecordDeviceType);
            Clog.r("LiveFragmentTv", "handleRecordEvent mount storage = " + storage);

            if (storage != null) {
                startRecord(activeRecordPath);
            } else {
                DialogUtils helper = new DialogUtils();
                helper.showSelectStorageDialog(getActivity(), storageList, 0, 2001, new DialogUtils.ISelectStorageListener() {
                    @Override
                    public void onStorageSelected(String path, String deviceName, int level) {
                        startRecord(path);
                    }
                });
            }
        }
    }

    /**
     * Reuses an open LiveRecordDialogFragment. Any other visible dialog is dismissed before a new
     * one is created and stored in mDialog.
     */
    private void showLiveRecordDialog() {
        final LiveRecordDialogFragment liveRecordDialog;
        boolean createDialog = true;
        // If the record dialog is already mDialog, nothing is shown again and no listeners are
        // re-attached.
        if (mDialog instanceof LiveRecordDialogFragment) {
            createDialog = false;
        } else {
            if (mDialog != null && mDialog.isVisible()) {
                mDialog.dismiss();
            }
        }

        if (createDialog) {
            liveRecordDialog = new LiveRecordDialogFragment();
            mDialog = liveRecordDialog;
            liveRecordDialog.show(getActivity().getSupportFragmentManager(), "LiveRecordDialogFragment");

            liveRecordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;
                }
            });
            liveRecordDialog.setOnGoToLiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks up the recording channel by its index across all channels.
                    ServiceInfo info = LiveManager.getInstance().getChannelInfoBySvcIndexInAll(((LiveActivity) getActivity()).getPvrController().getNowRecordingStatus().getRecChannelIdx());

                    Clog.r("LiveFragmentTv", "go to live onClick - channel lock:" + (info.isLock() ? 1 : 0));

                    // The target group is the current group when the channel is found there by
                    // unique id, the server group for an OTT DVB channel, or else the all-channels
                    // group.
                    GroupItem serviceGroup;
                    if (LiveManager.getInstance().getChannelInfoByUniqueId(info.getUniqueId()) != null) {
                        serviceGroup = LiveManager.getInstance().getGroup();
                    } else if (LiveManager.getInstance().isOttDvbChannel(info)) {
                        serviceGroup = LiveManager.getInstance().getGroup(info.getServerGroupId());
                    } else {
                        serviceGroup = LiveManager.getInstance().getAllGroup();
                    }

                    // Passes true as the third changeChannel argument, as the cloud time-shift
                    // dialog also does.
                    changeChannel(info, serviceGroup, true);
                    liveRecordDialog.dismiss();
                }
            });
        }
    }

    /**
     * Opens PIP on a channel chosen by LiveManager, wires the PIP player callbacks, shows the PIP
     * view and opens the PIP channel list.
     */
    private void startPip() {
        LiveActivity liveActivity = (LiveActivity) getActivity();
        if (liveActivity.isNewConnectionNeeded(LiveManager.getInstance().getChannelInfo())) {
            liveActivity.showRecordWarningDialog();
            return;
        }

        // browsePipChannel receives the current recording status, which may be null when nothing
        // records.
        BaseLiveManager.BrowsePipResult result = LiveManager.getInstance().browsePipChannel(liveActivity.getPvrController().getNowRecordingStatus());
        // PIP starts only on success and when the chosen channel is neither the live main channel
        // nor a dummy; every other case logs and shows a not-available toast.
        if (result.isSuccess() && !LiveManager.getInstance().isLive(result.getChannelInfo()) && !BaseLiveManager.isDummyChannel(result.getChannelInfo())) {
            Clog.d("LiveFragmentTv", "startPip - " + result.getChannelInfo().getName());

            changeChannelPip(result.getChannelInfo(), result.getGroupItem());

            // The player callbacks keep the surface hidden from each playback request until the
            // player is READY, and restart the PIP channel when its stream ends.
            LiveManager.getInstance().initPipExoPlayer(getContext(), new Player.EventListener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Clog.d("LiveFragmentTv", "onPlayerError - pip: " + error.getCause().getClass().getSimpleName());

                    mPipView.showErrorView(error);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        // An ended PIP stream is replayed on the same PIP channel and group.
                        case Player.STATE_ENDED:
                            Clog.d("LiveFragmentTv", "onPlayer ENDED - pip");
                            // skip if a pip channel change is still pending
                            if (LiveManager.getInstance().isPipMode() && (mChangePipChannelRunnable == null || !mUiHandler.hasCallbacks(mChangePipChannelRunnable))) {
                                LiveManager.getInstance().changeChannelPip(LiveManager.getInstance().getPipServiceInfo(), LiveManager.getInstance().getPipGroup());
                            }
                            break;

                        // READY shows the surface that onPlaybackRequested hid, so frames appear
                        // only once playback can render.
                        case Player.STATE_READY:
                            Clog.d("LiveFragmentTv", "onPlayerStateChanged - pip - show video surface");
                            mPipView.setVideoSurfaceVisibility(View.VISIBLE);
                            break;
                    }
                }
            }, new ChannelZapperPip.OnPipPlaybackListener() {
                @Override
                public void onPlaybackRequested() {
                    Clog.d("LiveFragmentTv", "onPlaybackRequested - pip - hide video surface");
                    mPipView.setVideoSurfaceVisibility(View.INVISIBLE);
                }
            });

            // The view is shown with LiveManager's PIP player after initPipExoPlayer has set it
            // up.
            mPipView.show(result.getChannelInfo(), LiveManager.getInstance().getPipExoPlayer());
            mButtonContainer.setPipButtonEnable(true);
            showChannelListPip(result.getGroupItem(), result.getChannelInfo());

        } else {
            Clog.e("LiveFragmentTv", "startPip - failed to start pip - serviceInfo : " +
                    (result.getChannelInfo() == null ? "null" : "id : " + result.getChannelInfo().getSvcId() + ", name: " + result.getChannelInfo().getName() + ", isLive : " + LiveManager.getInstance().isLive(result.getChannelInfo())));
            showPipToast(R.string.msg_not_available);
        }
    }

    /**
     * Any multi-view state change stops PIP.
     */
    @Override
    void handleMultiViewStateChanged() {
        ((LiveActivity) getActivity()).stopPip();
    }

    /**
     * Moves the channel list's live marker to the PIP channel and updates the PIP label; null
     * input is ignored.
     */
    private void updatePipChannelInfo(ServiceInfo serviceInfo) {
        if (serviceInfo != null) {
            // The old live marker is cleared before the new one is set, so only one channel stays
            // marked.
            mChannelListLayout.clearLiveChannel();

            mPipView.setChannelName(serviceInfo);

            Clog.r("LiveFragmentTv", "updatePipChannelInfo"
                    + " - pip change : " + serviceInfo.getServiceIndex() + " " + serviceInfo.getName()
            );

            mChannelListLayout.setLiveChannel(serviceInfo);
        }
    }

    private void startRecord(String path) {
        ((LiveActivity) getActivity()).startRecord(path, false);
    }

    /**
     * The record button's enabled state follows the same flag as the blinking icon.
     */
    private void enableRecord(boolean enable) {
        Clog.d("LiveFragmentTv", "enableRecord - isRecording: " + enable);
        mButtonContainer.setRecordButtonEnable(enable);

        // The blink animation is loaded again on each enable; clearAnimation on disable stops it
        // before hiding.
        if (enable) {
            mRecordIcon.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.record_icon_blink);
            mRecordIcon.startAnimation(animation);
        } else {
            mRecordIcon.clearAnimation();
            mRecordIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the record time only for TV service, when the engine has a status, and when the
     * channel on screen is the one being recorded.
     */
    private void handleRecordTime(PlaybackTime playbackTime) {
        if (LiveManager.getInstance().isTv()) {
            RecordingStatus entity = ((LiveActivity) getActivity()).getPvrController().getRecStatus(playbackTime.getEngineId());
            if (entity != null) {
                if (((LiveActivity) getActivity()).isRecordingChannel(LiveManager.getInstance().getChannelInfo())) {
                    mButtonContainer.updateRecord(true, playbackTime.getMaxTimeSec());
                }
            }
        }
    }

    /**
     * Flips the stored format: 2 becomes 0, and any other stored value, such as 0 or 1, becomes 2.
     * The result is saved, then applied to the player.
     */
    public void toggleVFormat() {
        int selectedRatio = PrefManager.getInstance().getInt("pref_live_video_format", 2);
        selectedRatio = (selectedRatio == 2) ? 0 : 2;

        PrefManager.getInstance().putInt("pref_live_video_format", selectedRatio);

        ((LiveActivity) getActivity()).setRatio(selectedRatio);
    }

    /**
     * isStalker() servers batch short EPG requests for the channels on the visible list page;
     * other servers request just the selected channel.
     */
    @Override
    void handleChannelSelected(ServiceInfo serviceInfo) {
        super.handleChannelSelected(serviceInfo);

        if (ConnectionsManager.getInstance().isStalker()) {
            ArrayList<Long> epgList = mChannelListLayout.getServicesNeedRequestShortEpg();
            if (!epgList.isEmpty()) {
                EpgManager.getInstance().requestShortEpgs(epgList);
            } else {
                Clog.r("LiveFragmentTv", "handleChannelSelected - no need to request at this page");
            }
        } else {
            requestShortEpg(serviceInfo);
        }
    }

    /**
     * Short EPG is requested only for a non-null, non-dummy, non-DVB channel. It is always
     * requested on isStalker() servers, and on isXtreamCode() servers only when the
     * catch-up-in-grid setting is on.
     */
    private static void requestShortEpg(ServiceInfo serviceInfo) {
        boolean requestEpg = false;
        if (serviceInfo != null && !BaseLiveManager.isDummyChannel(serviceInfo)) {
            if (!serviceInfo.isDvb()) {
                if (ConnectionsManager.getInstance().isStalker()) {
                    requestEpg = true;
                } else if (ConnectionsManager.getInstance().isXtreamCode()) {
                    if (!ConnectionsManager.getInstance().isRequestCatchupInGridSettingsOn()) {
                        Clog.d("LiveFragmentTv", "requestShortEpg - short epg option disabled");
                    } else {
                        requestEpg = true;
                    }
                } else {
                    Clog.r("LiveFragmentTv", "requestShortEpg - invalid server type");
                }
            }
        } else {
            Clog.r("LiveFragmentTv", "requestShortEpg - invalid service");
        }

        if (requestEpg) {
            EpgManager.getInstance().requestShortEpg(serviceInfo);
        }
    }

    /**
     * Main-screen service starts refresh the channel list, the cloud time-shift state and sports
     * mode; other screen types only reach the base class and the log.
     */
    @Override
    public void onServiceStarted(int screenType, ServiceInfo serviceInfo, GroupItem serviceGroupItem) {
        super.onServiceStarted(screenType, serviceInfo, serviceGroupItem);

        Clog.r("LiveFragmentTv", ""
                + "onServiceStarted - screenType : " + screenType
                + ", serviceInfo : " + serviceInfo
                + ", id : " + serviceInfo.getSvcId() + ", name: " + serviceInfo.getName()
                + ", group item : " + serviceGroupItem
        );

        if (screenType == TVConstants.ScreenType.MAIN) {
            // When the main screen now plays the PIP channel, the PIP list is closed.
            if (BaseLiveManager.equalServiceInfo(serviceInfo, LiveManager.getInstance().getPipServiceInfo())
                    && mChannelListLayout.isPipChannelListShown()) {
                hideChannelList();
            }

            // The list is reloaded when it has no group, or when it shows main channels from a
            // different group than the one just started.
            if (mChannelListLayout.getChannelAdapterGroup() == null ||
                    (!(mChannelListLayout.isPipChannelListShown()) && mChannelListLayout.getChannelAdapterGroup().getId() != serviceGroupItem.getId())) {
                requestSetChannels(serviceGroupItem, false, true);
                mInfoContainer.setGroupName(serviceGroupItem.getDisplayName(getContext()));
            }

            // skipped while a pin check is pending
            if (LiveManager.getInstance().isLockChannelPinAllowed(serviceInfo)) {
                // A pending cloud target from the confirmation dialog is entered here once the new
                // channel runs. Unsupported channels reset the cloud manager instead.
                if (getCloudTsManager().isCanCloudTimeShift(serviceInfo)) {
                    mButtonContainer.showCloudTimeShiftButton(true);
                    if (mCloudTimeShiftServiceInfo != null) {
                        getCloudTsManager().goTimeShift(getActivity(), mCloudTimeShiftServiceInfo, null);
                    }
                } else {
                    mButtonContainer.showCloudTimeShiftButton(false);
                    getCloudTsManager().initCloudTimeShift();
                }

                //관련 pending이 있을 수 있으니 cancel한다
                cancelCloudTimeShift();
            }

            // ditital 이 아니면서 dummy가 아니면서 Pin체크를 통과한 서비스만 로딩한다.
            if (!serviceInfo.isDvb() && !BaseLiveManager.isDummyChannel(serviceInfo) && LiveManager.getInstance().isLockChannelPinAllowed(serviceInfo)) {
                // The button is shown disabled until the handler's check reports availability
                // through onSportsModeAvailable.
                mSportsModeHandler.startCheck(serviceInfo);
                mButtonContainer.showSportsModeButton(true);
                mButtonContainer.setSportsModeButtonEnable(false);
            } else {
                mButtonContainer.showSportsModeButton(false);
            }
        }
    }

    /**
     * When the main service stops, the sports button is disabled and the handler's check is
     * cleared.
     */
    @Override
    public void onServiceStopped(int screenType) {
        Clog.r("LiveFragmentTv", "onServiceStopped - screenType:" + screenType);

        if (screenType == TVConstants.ScreenType.MAIN) {
            mButtonContainer.setSportsModeButtonEnable(false);
            mSportsModeHandler.clearCheck();
        }
    }

    /**
     * Sports mode stops for any service type other than TV.
     */
    @Override
    public void onServiceTypeChanged(int serviceType) {
        if (serviceType != TVConstants.ServiceType.TV) {
            mSportsModeHandler.stop();
        }
    }

    /**
     * Return the AFR icon views held by the base class's stream info icon.
     */
    @Override
    public ImageView getAfrIconView() {
        return mStreamInfoIconAfr.getImageView();
    }

    @Override
    public ImageView getAfrFrameRateIconView() {
        return mStreamInfoIconAfr.getImageViewFrameRate();
    }

    /**
     * Always reports TV as this fragment's service type.
     */
    @Override
    public int getServiceType() {
        return TVConstants.ServiceType.TV;
    }

    /**
     * Only recording mode 1, a user or alarm recording, toggles the record icon and button.
     */
    @Override
    public void onRecordStarted(int mode, int engineId, int serviceType, int serviceIndex, final String channelUniqueId) {
        if (TRecMode.RECMODE_Recording == mode) {
            enableRecord(true);
        }
    }

    /**
     * Only a stop in RECMODE_Recording turns the indicator off, mirroring onRecordStarted.
     */
    @Override
    public void onRecordStopped(int mode, int engineId, int serviceType, int serviceIndex, final String channelUniqueId) {
        if (TRecMode.RECMODE_Recording == mode) {
            enableRecord(false);
        }
    }

    /**
     * Forwards recording progress to handleRecordTime, which filters by service type and channel.
     */
    @Override
    public void onRecordTimeUpdated(PlaybackTime playbackTime) {
        handleRecordTime(playbackTime);
    }

    /**
     * Shows at most one codec-restriction dialog; later calls are ignored until its dismiss
     * listener clears the field.
     */
    @Override
    public void onCodecRestricted(String mimeType) {
        Clog.d("LiveFragmentTv", "onCodecRestricted"
                + " - mimeType: " + mimeType
                + ", ask: " + PrefManager.getInstance().isAskSwCodecEnabled()
        );

        if (mRestrictedDialog == null) {
            mRestrictedDialog = new TrackRestrictedDialog(getActivity());
            mRestrictedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mRestrictedDialog = null;
                }
            });
            mRestrictedDialog.showDialog(getActivity().getSupportFragmentManager(), "TrackRestrictedDialog", getActivity());
        }
    }

    /**
     * Non-null exactly while a restriction dialog created by onCodecRestricted is open.
     */
    TwoButtonWithCheckBoxDialog mRestrictedDialog;


    /**
     * Delayed PIP switch captured by changeChannelDelayed.
     */
    private class ChangePipChannelRunnable implements Runnable {

        ServiceInfo serviceInfo;
        /**
         * Holds the group id passed in, later resolved through LiveManager.getGroup.
         */
        int groupIndex;

        ChangePipChannelRunnable(ServiceInfo serviceInfo, int groupIndex) {
            this.serviceInfo = serviceInfo;
            this.groupIndex = groupIndex;
        }

        @Override
        public void run() {
            Clog.d("LiveFragmentTv", "ChangePipChannelRunnable - run");

            // The number input overlay is hidden even when the switch is refused.
            mNumberInputLayout.setVisibility(View.GONE);

            // The live main channel is refused for PIP with a toast, the same rule
            // onPipChannelClick applies.
            if (!LiveManager.getInstance().isLive(serviceInfo)) {

                if (serviceInfo != null) {
                    changeChannelPip(serviceInfo, LiveManager.getInstance().getGroup(groupIndex));
                    updatePipChannelInfo(serviceInfo);
                }

                // Number search ends on the requested channel or, when that is null, on the
                // current PIP channel.
                mChannelListLayout.handleNumberSearchEnded((serviceInfo != null) ? serviceInfo : LiveManager.getInstance().getPipServiceInfo());
            } else {
                showPipToast(R.string.server_timeshift_not_support);
            }
        }
    }

    /**
     * Counts down three seconds before cloud time-shift starts. Each tick shows the remaining
     * count and reposts itself after 1000 ms: the toasts show 3, 2 and 1, and the fourth run calls
     * onClickCloudTsBtn.
     */
    private class DelayedCouldTimeshiftRunnable implements Runnable {

        private Toast mDelayedCloudTimeshiftToast;
        /**
         * Restored to 3 on completion and by reset, so every countdown starts from 3.
         */
        private int timeoutCount = 3;

        private DelayedCouldTimeshiftRunnable() {

        }

        /**
         * The count is read and then decremented in the same call, so the toast shows 3 before the
         * counter becomes 2.
         */
        @Override
        public void run() {
            if (timeoutCount > 0) {
                String message = getString(R.string.msg_toast_start_cloud_timeshift, timeoutCount--);
                showToast(message);
                // Reposts the shared field instance, which is the same runnable that reset removes
                // from mUiHandler.
                mUiHandler.postDelayed(mDelayedCouldTimeshiftRunnable, 1000);
            } else {
                // Restores the counter before the click so a later long press counts down from 3
                // again.
                timeoutCount = 3;
                onClickCloudTsBtn();
            }
        }

        /**
         * The first tick runs immediately; a channel without cloud support gets only the
         * not-supported toast.
         */
        private void start() {
            ServiceInfo info = LiveManager.getInstance().getChannelInfo();
            if (getCloudTsManager().isCanCloudTimeShift(info)) {
                run();
            } else {
                String message = getString(R.string.server_timeshift_not_support);
                showToast(message);
            }
        }

        /**
         * Safe to call when no countdown runs; it just restores the counter and removes nothing.
         */
        private void reset() {
            if (mDelayedCloudTimeshiftToast != null) {
                mDelayedCloudTimeshiftToast.cancel();
            }
            timeoutCount = 3;
            // Removes the pending tick so no further toast shows and onClickCloudTsBtn is not
            // reached.
            mUiHandler.removeCallbacks(mDelayedCouldTimeshiftRunnable);
        }

        /**
         * Cancels the earlier countdown toast so each count replaces the last one on screen.
         */
        private void showToast(String message) {

            if (mDelayedCloudTimeshiftToast != null) {
                mDelayedCloudTimeshiftToast.cancel();
            }

            mDelayedCloudTimeshiftToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            mDelayedCloudTimeshiftToast.show();
        }
    }

    /**
     * Runs on mHandlerThread. It builds the stream info text there and posts the view update to
     * mUiHandler.
     */
    private class WorkHandler extends Handler {

        WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WORK_INFO_DETAIL_VIEW:
                    // Restores the DVB flag that showInfoDetailView or the previous run packed
                    // into arg1.
                    boolean serviceIsDvb = (msg.arg1 == 1);

                    // getActivity() is called on the worker thread, and the frame-rate string
                    // comes from AfrActivity.
                    String msgText = ((LiveActivity) getActivity()).getStreamInfo(((AfrActivity) getActivity()).getFrameRateToString(), serviceIsDvb);

                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The next refresh is scheduled only while the info bar is shown, so
                            // the loop ends once the bar hides.
                            if (mInfoLayout.isShown()) {
                                mInfoContainer.updateDetailLayout(msgText);
                                mWorkHandler.sendMessageDelayed(mWorkHandler.obtainMessage(WORK_INFO_DETAIL_VIEW, serviceIsDvb ? 1 : 0, 0), 5000);
                            }
                        }
                    });
                    break;
            }
        }
    }


    /**
     * Cloud time-shift replies from the base class are routed to the play-key handlers in this
     * class.
     */
    @Override
    protected void handleStkTimeShift(Bundle data) {
        handleStkTimeShiftForPlayKey(data);
    }

    @Override
    protected void errorLoadCloudTimeShift(Bundle data) {
        errorLoadCloudTimeShiftForPlayKey(data);
    }

    /**
     * Asks the TV service for the channel's cloud time-shift URL. A result of 0 only means the
     * request was accepted; the URL arrives later in handleStkTimeShiftForPlayKey.
     */
    void loadStkTimeShiftInfoForPlayKey(ServiceInfo serviceInfo) {
        boolean result = false;

        Clog.r("LiveFragmentTv", "loadStkTimeShiftInfoForPlayKey serviceInfo:" + serviceInfo);
        // Clears the URL and type from any earlier request; the pending channel is set only after
        // validation.
        initStkCloudTimeshiftInfo();

        // A null channel or a service id of -1 fails immediately with the not-supported toast.
        if (serviceInfo == null || serviceInfo.getSvcId() == -1) {
            Clog.r("LiveFragmentTv", "loadStkTimeShiftInfoForPlayKey service info error");
            mStkCloudTimeshiftChannelInfo = null;
            failStkCloudTimeshift();
            return;
        }

        mStkCloudTimeshiftChannelInfo = serviceInfo;
        // The request carries the connection dbId and the channel's service index and service id;
        // the service index is what the reply's session is matched against.
        Bundle bundle = MOLTvManager.getInstance().appOttGetLiveTimeshiftUrl(ConnectionsManager.getInstance().getDbId(), serviceInfo.getServiceIndex(), serviceInfo.getSvcId());

        // A null bundle or a nonzero result counts as failure and clears the pending channel.
        if (bundle != null && bundle.getInt("result") == 0) {
            result = true;
        }

        if (!result) {
            Clog.r("LiveFragmentTv", "loadStkTimeShiftInfoForPlayKey cloud timeshift load fail");
            mStkCloudTimeshiftChannelInfo = null;
            failStkCloudTimeshift();
        }
    }

    /**
     * Completes a pending request from its reply Bundle. Replies with null data or no pending
     * channel only reset the URL state.
     */
    private void handleStkTimeShiftForPlayKey(Bundle data) {
        if (data == null) {
            Clog.r("LiveFragmentTv", "handleStkTimeShiftForPlayKey data is null");
            initStkCloudTimeshiftInfo();
            return;
        }

        if (mStkCloudTimeshiftChannelInfo == null) {
            Clog.r("LiveFragmentTv", "handleStkTimeShiftForPlayKey req service is null");
            initStkCloudTimeshiftInfo();
            return;
        }

        int session = data.getInt("session");
        int duration = data.getInt("duration");
        int start = data.getInt("start");
        String url = data.getString("url");

        Clog.r("LiveFragmentTv", "handleStkTimeShiftForPlayKey req session:" + mStkCloudTimeshiftChannelInfo.getServiceIndex());

        // A reply for another session is ignored and leaves the pending channel in place for a
        // matching reply.
        if (mStkCloudTimeshiftChannelInfo.getServiceIndex() != session) {
            Clog.r("LiveFragmentTv", "handleStkTimeShiftForPlayKey mismatch response session:" + session);
            return;
        }

        Clog.r("LiveFragmentTv", "handleStkTimeShiftForPlayKey session = " + session + ", duration:" + duration + ", startPos:" + start + ", url:" + url);
        // A null or empty URL is kept as is; any other URL is trimmed before parsing.
        mStkCloudTimeshiftUrl = TextUtils.isEmpty(url) ? url : url.trim();

        // Types 1 and 2 store the URL in the cloud manager and run time-shift. Type 0 from a
        // failed parse fails with a toast.
        mStkCloudTimeshiftType = getStkCloudTimeShiftType(mStkCloudTimeshiftUrl);
        // 1: date type, 2: token type
        if (mStkCloudTimeshiftType == 1
                || mStkCloudTimeshiftType == 2) {
            getCloudTsManager().updateStkTimeShift(mStkCloudTimeshiftUrl);
            runCloudTs(mStkCloudTimeshiftChannelInfo);
        } else {
            failStkCloudTimeshift();
        }

        // The pending channel is cleared after any matching reply, whether it succeeded or failed.
        mStkCloudTimeshiftChannelInfo = null;
    }

    /**
     * Resets only the URL and type; callers clear mStkCloudTimeshiftChannelInfo themselves.
     */
    private void initStkCloudTimeshiftInfo() {
        mStkCloudTimeshiftUrl = null;
        mStkCloudTimeshiftType = 0;
    }

    /**
     * Fails the request only when the error's session matches the pending channel; errors for
     * other sessions are logged and dropped.
     */
    private void errorLoadCloudTimeShiftForPlayKey(Bundle data) {
        Clog.e("LiveFragmentTv", "errorLoadCloudTimeShiftForPlayKey");

        if (data == null) {
            Clog.e("LiveFragmentTv", "errorLoadCloudTimeShiftForPlayKey bundle is null");
            return;
        }

        int session = data.getInt("session");
        Clog.r("LiveFragmentTv", "errorLoadCloudTimeShiftForPlayKey session:" + session);

        // failStkCloudTimeshift resets the URL and type but does not clear the pending channel.
        if (mStkCloudTimeshiftChannelInfo != null && mStkCloudTimeshiftChannelInfo.getServiceIndex() == session) {
            failStkCloudTimeshift();
        }
    }

    /**
     * Classifies a cloud time-shift URL by its last path segment and returns 0 whenever any
     * parsing step throws. The offsets it computes are only logged.
     */
    public int getStkCloudTimeShiftType(String url) {
        int result = 0;
        try {
            // With no slash, lastIndexOf returns -1 and startIdx becomes 0, so the whole URL is
            // treated as the file name.
            int startIdx = url.lastIndexOf("/") + 1;
            Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType prefix = " + url.substring(0, startIdx));
            String file = url.substring(startIdx);
            Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType 1 file = " + file);
            // Token style: a segment such as name-12345.ts?token=a&now=b drops its query to
            // name-12345.ts, takes .ts as the extension and parses 12345 from after the first
            // hyphen, giving 2.
            if (file.contains("token") && file.contains("now")) {
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType support token type");
                file = file.split("\\?")[0];
                String extension = file.substring(file.lastIndexOf("."));
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType 2 file = " + file);
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType extension = " + extension);
                int dateTimeMs = (int) (new Date().getTime() / 1000);
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType dateTimeMs = " + dateTimeMs);
                // A segment without a hyphen or a dot, or with a non-numeric part after the
                // hyphen, throws here, and the method returns 0.
                String temp = file.substring(0, file.lastIndexOf(".")).split("-")[1];
                int serverTimeMs = Integer.parseInt(temp);
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType sever timeMs = " + serverTimeMs);
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType offset = " + ((serverTimeMs - dateTimeMs) / 3600));
                result = 2;
            } else {
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType support date type");
                // Date style: the part before the last dot must parse with yyyyMMdd-HH in
                // Locale.US, otherwise parse throws and the result stays 0.
                int idx = file.lastIndexOf(".");
                String date = file.substring(0, idx);
                String extension = file.substring(idx);
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType date = " + date);
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH", Locale.US);
                Date serverTime = format.parse(date);
                long serverHourMs = serverTime.getTime();
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType serverHourMs = " + serverHourMs);
                Date dateTime = new Date();
                long dateTimeMs = dateTime.getTime();
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType dateTimeMs = " + dateTimeMs);
                long test = (serverHourMs - dateTimeMs) / 3600000;
                Clog.r("LiveFragmentTv", "getStkCloudTimeShiftType offset = " + test);
                result = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Clog.e("LiveFragmentTv", "getStkCloudTimeShiftType exception:" + e.getMessage());
        }
        return result;
    }

    /**
     * Resets the URL state and shows the not-supported toast; used for every cloud time-shift
     * failure on isStalker() servers.
     */
    private void failStkCloudTimeshift() {
        Clog.e("LiveFragmentTv", "failStkCloudTimeshift");
        initStkCloudTimeshiftInfo();
        String message = getString(R.string.server_timeshift_not_support);
        MolUtils.showToast(getActivity(), message, Toast.LENGTH_LONG);
    }

    /**
     * Starts cloud time-shift, or asks first to switch channel. It returns false while recording
     * or when no dialog could be shown.
     */
    private boolean runCloudTs(final ServiceInfo serviceInfo) {
        if (((LiveActivity) getActivity()).isRecording()) {
            ((LiveActivity) getActivity()).showRecordWarningDialog();
            return false;
        }

        // For the channel already playing, time-shift starts immediately without a confirmation
        // dialog.
        if (LiveManager.getInstance().isLive(serviceInfo)) {
            getCloudTsManager().goTimeShift(getActivity(), serviceInfo, null);
            return true;
        } else {
            // For any other channel, the confirmation dialog decides. When it is shown, the number
            // input overlay is hidden so it does not cover the dialog.
            if (showCloudTimeShiftDialog(serviceInfo)) {
                if (mNumberInputLayout.isShown()) {
                    mNumberInputLayout.setVisibility(View.GONE);
                }
                return true;
            }
        }
        return false;
    }

}
