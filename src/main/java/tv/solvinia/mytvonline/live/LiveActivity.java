/*
 * Hosts live TV and radio playback. It binds to MolService, reacts to its start-up callbacks
 * (plain live start, alarms, recent channels) by connecting a server or showing a live fragment,
 * and drives the LivePlayer held by the application object. Notifications from MOLTvManager are
 * posted to the main-thread handler and become playback requests and fragment callbacks. Examples
 * are service start and stop, and a resolved stream URL. Channel changes go through changeChannel
 * or a delayed ChannelChangeRunnable, which together handle parental PIN dialogs, recording
 * conflicts and error retries. Background listeners live from service connection until release().
 * Foreground listeners live from onStart until onStop.
 */
package tv.solvinia.mytvonline.live;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.BaseMolService;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.MolService;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.OnBoardingActivity;
import tv.solvinia.mytvonline.activate.ActivateManager;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.NetworkManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.manager.ServerRefresher;
import tv.solvinia.mytvonline.common.network.InternetState;
import tv.solvinia.mytvonline.common.network.NetworkState;
import tv.solvinia.mytvonline.common.network.OnNetworkListener;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.exolib.Constant;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleCodecEvaluator;
import tv.solvinia.mytvonline.favoriteeditor.FavoriteEditorActivity;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.manager.LockChannelState;
import tv.solvinia.mytvonline.live.model.BrowseChannelResult;
import tv.solvinia.mytvonline.live.model.DefaultItem;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.model.HistoryChannelInfo;
import tv.solvinia.mytvonline.live.model.RecentVodPendingItem;
import tv.solvinia.mytvonline.live.page.EpgGridFragment;
import tv.solvinia.mytvonline.live.page.EpgSingleFragment;
import tv.solvinia.mytvonline.live.page.LiveClassicListFragment;
import tv.solvinia.mytvonline.live.page.LiveFavoriteSelectGroupDialog;
import tv.solvinia.mytvonline.live.page.LiveFragment;
import tv.solvinia.mytvonline.live.page.LiveFragmentRadio;
import tv.solvinia.mytvonline.live.page.LiveFragmentTv;
import tv.solvinia.mytvonline.live.page.LiveOptionFragment;
import tv.solvinia.mytvonline.live.page.PlaybackPlayerFragment;
import tv.solvinia.mytvonline.live.player.LiveExoPlayer;
import tv.solvinia.mytvonline.live.player.LiveExoPlayerView;
import tv.solvinia.mytvonline.live.player.LivePlayer;
import tv.solvinia.mytvonline.live.player.LiveView;
import tv.solvinia.mytvonline.live.player.PlayerType;
import tv.solvinia.mytvonline.live.player.TsFilter;
import tv.solvinia.mytvonline.live.player.pvr.OnPvrListener;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackTime;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;
import tv.solvinia.mytvonline.live.player.pvr.RecordingStatus;
import tv.solvinia.mytvonline.previewChannel.channels.LiveFavoriteChannel;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectProgressFragment;
import tv.solvinia.mytvonline.register.ConnectionsConstant;
import tv.solvinia.mytvonline.setting.SettingConstants;
import tv.solvinia.mytvonline.timeshift.CloudTsManager;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.tvservice.OnTvStateListener;
import tv.solvinia.mytvonline.vod.VodManager;

public class LiveActivity extends LiveAfrActivity {
    private static final String TAG = "LiveActivity";

    /**
     * Static, so it is shared by every instance of this activity. Registering the power receiver
     * seeds it from the app state, and screen-off sets it. Screen-on reads it to decide whether
     * the wake-up work runs at all.
     */
    private static boolean mIsStandby = false;

    /**
     * Set only when onDisableVideoTrack switched the display power off, so that onEnableVideoTrack
     * restores power it turned off itself and leaves it alone otherwise.
     */
    private boolean isChangedPowerMode;
    /**
     * Non-null while a delayed channel change is scheduled. handleServiceStarted and upDownChannel
     * read it to tell a pending target apart from the channel that is playing now.
     */
    private ChannelChangeRunnable mChannelChangeRunnable;
    /**
     * One shared instance, so that removeCallbacks can cancel any pending retry before a new one
     * is posted. This keeps at most one replay queued at a time.
     */
    private ChannelRetryRunnable mChannelRetryRunnable = new ChannelRetryRunnable();

    private FrameLayout mLiveViewContainer;
    private LiveView mLiveView;

    /**
     * Created without an explicit looper, so it uses the looper of the thread building the
     * activity, which is the main thread. Every posted runnable below therefore runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Reset through initCloudTimeShift in release() when the player and background listeners are
     * torn down.
     */
    public CloudTsManager mCloudTsManager = new CloudTsManager();

    private MolService mMolService;
    private NetworkManager mNetworkManager;

    private BroadcastReceiver mPowerReceiver;
    /**
     * One instance, so the tune listener can cancel a pending check before posting another.
     */
    private TunerNotPlayableRunnable mTunerNotPlayableRunnable = new TunerNotPlayableRunnable();

    /**
     * Holds the launching intent only when its action is one of the reserved actions from
     * isReservedIntent. onCreate uses it to decide whether to tag the service intent as a plain
     * live start. onResume and connectServer clear it so that it is handled once.
     */
    private Intent mReservedIntent;
    /**
     * Any requested channel change cancels a pending replay, so a retry scheduled for the old
     * channel cannot restart it after the user has moved on.
     */
    private BaseLiveManager.OnChannelListener mChannelListener = new BaseLiveManager
            .OnChannelListener() {
        @Override
        public void onChannelChangeRequested(ServiceInfo serviceInfo, GroupItem groupItem, LockChannelState lockChannelState) {
            Clog.r(TAG, "onChannelChangeRequested");
            mHandler.removeCallbacks(mChannelRetryRunnable);
        }

        @Override
        public void onPipStopped() {
        }
    };

    private DvbManager.OnTuneListener mOnTuneListener = new DvbManager.OnTuneListener() {
        @Override
        public void onLockStateChanged(int state, int frequency, int bandwidth, long realFrequency, int realBandwidth) {
            // The previous check is dropped first. Lock states 104 and 102 then post a fresh check
            // at once, and any other state leaves nothing pending.
            mHandler.removeCallbacks(mTunerNotPlayableRunnable);
            if (state == 104) {
                mHandler.post(mTunerNotPlayableRunnable);
            } else if (state == 102) {
                mHandler.post(mTunerNotPlayableRunnable);
            }
        }
    };

    /**
     * When the player view hides its shutter, the shutter flag is switched off through
     * enableLiveExoShutter. That keeps the view and the resumed ILiveFragments in agreement. A
     * shown shutter is not handled here.
     */
    private PlayerView.OnShutterListener mOnShutterListener = new PlayerView.OnShutterListener() {
        @Override
        public void onShutterVisibilityChanged(int visibility) {
            if (visibility != View.VISIBLE) {
                enableLiveExoShutter(false);
            }
        }
    };

    /**
     * Set when the app leaves for the channel editor, another app or the launcher, or when the
     * screen turns off. onStart resets it, and so does a screen-on after standby. isCameBack
     * exposes it.
     */
    private boolean mIsCameBack = false;
    private OnTvStateListener mOnTvStateListener = new OnTvStateListener() {
        @Override
        public void onTvStateChanged(int curState, int prevState) {
            Clog.d(TAG, "onTvStateChanged - state: " + curState);

            // Leaving for the editor, another Android app or the launcher marks the activity as
            // one that will come back, before the switch below decides about playback.
            if (curState == TAppState.STATE_OTT_ChannelEditor || curState == TAppState.STATE_AndroidApp || curState == TAppState.STATE_Launcher) {

                LiveActivity.this.mIsCameBack = true;
            }

            // VOD, series, VOD play, other apps and the launcher stop live playback with true. The
            // recording playlist stops it with false. Other states leave playback untouched.
            // runOnUiThread makes sure the player is touched on the UI thread, whatever thread
            // delivers the callback.
            switch (curState) {
                case TAppState.STATE_OTT_VOD:
                case TAppState.STATE_OTT_Series:
                case TAppState.STATE_OTT_VodPlay:
                case TAppState.STATE_AndroidApp:
                case TAppState.STATE_Launcher:

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getLivePlayer() != null &&
                                    getLivePlayer().isPlaying()) {
                                getLivePlayer().requestStopPlayback(true);
                            }
                        }
                    });

                    break;

                case TAppState.STATE_OTT_RecPlayList:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getLivePlayer() != null &&
                                    getLivePlayer().isPlaying()) {
                                getLivePlayer().requestStopPlayback(false);
                            }
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Each handled message is posted to mHandler, so the work runs on the main thread in arrival
     * order. Messages other than the three below are ignored.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int msg, final Bundle bundle) {
            switch (msg) {

                case TTVNotifyMessage.NOTIFYMSG_SVC_Start:
                    Clog.d(TAG, "NOTIFYMSG_SVC_Start");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleServiceStarted(bundle);
                        }
                    });
                    break;

                case TTVNotifyMessage.NOTIFYMSG_SVC_Stop:
                    Clog.d(TAG, "NOTIFYMSG_SVC_Stop");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleServiceStopped(bundle);
                        }
                    });
                    break;

                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_LiveRealUrl:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each key falls back to a default when absent: -1 for the numbers and
                            // the literal text shown for the URL.
                            int screenType = bundle.getInt("main_sub", -1);
                            int svcType = bundle.getInt("svc_type", -1);
                            int svcIndex = bundle.getInt("svc_index", -1);
                            long svcId = bundle.getLong("svc_id", -1L);
                            String svcUrl = bundle.getString("svc_url", "null val");

                            Clog.r(TAG, "NOTIFYMSG_OTT_INFO_LiveRealUrl - msg : " + msg +
                                    ", screenType : " + screenType +
                                    ", svcType : " + svcType +
                                    ", svcIndex : " + svcIndex +
                                    ", svcId : " + svcId);

                            Clog.d(TAG, "NOTIFYMSG_OTT_INFO_LiveRealUrl - svcUrl : " + svcUrl);

                            handleReceiveLiveRealUrl(screenType, svcType, svcIndex, svcUrl);
                        }
                    });
                    break;
            }
        }
    };

    private FragmentCallback mFragmentCallback = null;

    /**
     * A server refresh stops PIP and drops every pending handler callback when it starts. That
     * covers retries, delayed channel changes and tuner checks, so none of them runs against the
     * old server. A finished refresh with result 1 stops playback and recreates the activity.
     */
    private ServerRefresher.OnRefreshListener mOnRefreshListener = new ServerRefresher.OnRefreshListener() {
        @Override
        public void onStarted(int session, int serverType) {
            Clog.r(TAG, "onStarted session:" + session + ", serverType:" + serverType);

            stopPip();
            mHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onEnded(int session, int serverType, int result) {
            Clog.r(TAG, "onEnded session:" + session + ", serverType:" + serverType + ", result:" + result);

            if (result == 1) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getLivePlayer().requestStopPlayback(true);
                        recreate();
                    }
                });
            }
        }
    };

    /**
     * Installed on the service only while the activity is resumed, through onResume or
     * onServiceConnected, and cleared in onPause. Most callbacks post their work so that fragment
     * transactions happen on the main thread.
     */
    private BaseMolService.OnServiceListener mOnServiceListener = new BaseMolService.OnServiceListener() {
        @Override
        public void hasNoPortal() {
            Clog.r(TAG, "hasNoPortal");

            mHandler.post(() -> {
                Intent intent = new Intent(LiveActivity.this, OnBoardingActivity.class);
                startActivity(intent);
            });
        }

        @Override
        public void hasNoLastConnectedServer() {
            Clog.r(TAG, "hasNoLastConnectedServer");

            mHandler.post(() -> MolUtils.startConnectionsActivity(LiveActivity.this));
        }

        @Override
        public void onStartedByLive(MolServerInfo molServerInfo, int svcType) {
            Clog.r(TAG, "onStartedByLive");

            mHandler.post(() -> {

                // A null server info goes straight to the live page. Otherwise the server is
                // connected first when auto-connect is enabled. When it is disabled, the
                // connections screen opens instead.
                if (molServerInfo == null) {
                    gotoLiveFragment(svcType);
                } else {
                    if (PrefManager.getInstance().isAutoConnectServerEnabled()) {
                        BaseConnectCallback callback = new LiveConnectCallback(svcType);
                        connectServer(molServerInfo, callback);
                    } else {
                        MolUtils.startConnectionsActivity(LiveActivity.this);
                    }
                }
            });
        }

        @Override
        public void onStartedByAlarmReady(MolServerInfo molServerInfo) {
            Clog.r(TAG, "onStartedByAlarmReady");

            mHandler.post(() -> {

                if (molServerInfo == null) {
                    // With no server to connect, the alarm is satisfied in place. It does nothing
                    // if the TV page is on top, pops back from a single-channel EPG page, or opens
                    // the TV page from anywhere else.
                    Fragment fragment = getResumedFragmentTop();

                    if (fragment instanceof LiveFragmentTv) {
                        // already on the live tv page
                    } else if (fragment instanceof EpgSingleFragment) {
                        // POP_BACK_STACK_INCLUSIVE also removes the entry named EpgSingleFragment,
                        // returning to whatever was below it.
                        getSupportFragmentManager().popBackStack("EpgSingleFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        gotoLiveFragment(TVConstants.ServiceType.TV);
                    }
                } else {
                    // The activate mode is taken from the server info before connecting.
                    // LiveConnectCallback(0) then opens service type 0, the value
                    // handleServiceType uses when it forces TV.
                    ActivateManager.getInstance().setActivateMode(
                            ActivateManager.getActivateAppValue(molServerInfo));

                    BaseConnectCallback callback = new LiveConnectCallback(0);
                    connectServer(molServerInfo, callback);
                }
            });
        }

        @Override
        public void onStartedByAlarmFirePlay(ServiceInfo alarmChannel, GroupItem alarmGroup) {
            Clog.r(TAG, "onStartedByAlarmFirePlay alarmChannel:" + alarmChannel
                    + ", alarm channel isLock:" + alarmChannel.isLock());
            mHandler.post(() -> {
                // A locked alarm channel first gets appChannelStop(0) before the switch below.
                if (alarmChannel.isLock()) {
                    MOLTvManager.getInstance().appChannelStop(0);
                }

                // Outside TV mode, the service type is switched with the alarm group and channel
                // preselected and the TV page is rebuilt. In TV mode the channel is changed in
                // place.
                if (LiveManager.getInstance().getServiceType() != TVConstants.ServiceType.TV) {
                    LiveManager.getInstance().changeServiceType(TVConstants.ServiceType.TV, alarmGroup, alarmChannel);
                    gotoLiveFragment(TVConstants.ServiceType.TV);
                } else {
                    changeChannel(alarmChannel, alarmGroup);
                }
            });
        }

        @Override
        public void onAlarmRecordFired(ServiceInfo alarmChannel, GroupItem alarmGroup, AlarmItem alarmItem, int alarmCommand) {
            Clog.r(TAG, "onAlarmRecordFired alarmChannel:" + alarmChannel
                    + ", alarm channel isLock:" + alarmChannel.isLock());

            mHandler.post(() -> {

                // The player may not exist yet, for example before any live page was shown. It is
                // created for the current service type so that the alarm command has a player to
                // act on.
                if (getLivePlayer() == null) {
                    PlayerType playerType = PlayerType.getPlayerType(LiveManager.getInstance().getServiceType());
                    initLivePlayerAndView(playerType);
                }

                if (getLivePlayer() != null) {

                    // Command 1000 stops PIP and command 2001 moves to the alarm channel. Other
                    // commands do nothing.
                    switch (alarmCommand) {
                        case 1000:
                            stopPip();
                            break;
                        case 2001:
                            if (LiveManager.getInstance().getServiceType() != TVConstants.ServiceType.TV) {
                                LiveManager.getInstance().changeServiceType(TVConstants.ServiceType.TV, alarmGroup, alarmChannel);
                                gotoLiveFragment(TVConstants.ServiceType.TV);

                            } else {
                                // Playback is left running when the alarm channel is already the
                                // current channel. Otherwise it is stopped before changeChannel.
                                boolean isRecording = alarmChannel.equals(LiveManager.getInstance().getChannelInfo());
                                if (!isRecording) {
                                    getLivePlayer().requestStopPlayback(true);
                                }

                                changeChannel(alarmChannel, alarmGroup);

                                // The top fragment is told about the alarm-driven change only if
                                // it is a LiveFragment.
                                Fragment fragment = getResumedFragmentTop();
                                if (fragment instanceof LiveFragment) {
                                    ((LiveFragment) fragment).onChannelChangedByAlarmRecord();
                                }
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public void onStartedByRecentChannel(MolServerInfo molServerInfo, final HistoryChannelInfo historyInfo) {
            Clog.r(TAG, "onStartedByRecentChannel");

            mHandler.post(() -> {

                if (molServerInfo == null) {
                    // The stored group id may no longer exist. In that case the all-channels group
                    // is used so that the channel lookup by unique id across every TV channel
                    // still has a group to sit in.
                    GroupItem groupItem = LiveManager.getInstance().getGroup(historyInfo.getGroupId());
                    if (groupItem == null) {
                        groupItem = LiveManager.getInstance().getAllGroup();
                    }

                    Clog.d(TAG, "handleStartedByRecentChannel - groupItem: " + groupItem + " historyInfo: " + historyInfo);

                    ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfoByUniqueIdInAll(TVConstants.ServiceType.TV, historyInfo.getChannelUniqueId());
                    LiveManager.getInstance().changeServiceType(TVConstants.ServiceType.TV, groupItem, serviceInfo);
                    gotoLiveFragment(TVConstants.ServiceType.TV);
                } else {
                    // With a server to connect, the recent channel is applied in
                    // RecentChannelConnectCallback once the connection completes.
                    ActivateManager.getInstance().setActivateMode(
                            ActivateManager.getActivateAppValue(molServerInfo));

                    BaseConnectCallback callback = new RecentChannelConnectCallback(historyInfo);
                    connectServer(molServerInfo, callback);
                }
            });
        }

        @Override
        public void onSystemServiceConnected() {
            Clog.r(TAG, "onSystemServiceConnected");

            // Background listeners first, then foreground ones, once the system service is
            // available.
            initBackgroundListeners();
            initForegroundListeners();
        }
    };

    private ServiceConnection mMolServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Clog.r(TAG, "onServiceConnected - MolService");

            // The binder is cast to MolService's binder to reach the service. The listener is
            // attached now only if the activity is already resumed, and onResume covers the other
            // case.
            mMolService = ((MolService.MolServiceBinder) service).getService();
            if (isResumed()) {
                mMolService.setOnServiceListener(mOnServiceListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Clog.r(TAG, "onServiceDisconnected - MolService");

            // On an unexpected disconnect, playback stops and the background listeners are
            // released through release().
            mMolService = null;
            release();
        }
    };

    /**
     * Forwards a restricted audio codec's MIME type to every resumed ILiveFragment. It is attached
     * to the player in onStart and initLivePlayerAndView and detached in onStop.
     */
    private FlexibleCodecEvaluator.AudioRestrictedListener mAudioRestrictedListener = new FlexibleCodecEvaluator.AudioRestrictedListener() {
        @Override
        public void onCodecRestricted(String mimeType) {

            for (Fragment fragment : getResumedFragments()) {

                if (fragment instanceof ILiveFragment) {
                    ((ILiveFragment) fragment).onCodecRestricted(mimeType);
                }
            }
        }
    };

    /**
     * Counts consecutive playback errors. A stream start and a channel change reset it, and
     * onPlayerError compares it with the retry count preference.
     */
    private int mPlayRetryCount = 0;
    private LivePlayer.OnLivePlayerListener mOnLivePlayerListener = new LivePlayer.OnLivePlayerListener() {
        @Override
        public void onAudioSourceOnly() {
            enableLiveExoShutter(true);
        }

        @Override
        public void onStreamStarted(PlayerType playerType) {
            Clog.r(TAG, "onStreamStarted");

            mPlayRetryCount = 0;
            if (getLiveExoPlayerView() != null) {
                getLiveExoPlayerView().hideErrorView();
            }
        }

        // Example with retry count 3 and interval 5: errors seen while the counter is 0, 1, 2 and
        // 3 each schedule a replay 5000 ms later. The next error sees counter 4, which is more
        // than 3, so nothing is scheduled, but the error view still updates. A retry count of -1
        // never stops the retries.
        @Override
        public void onPlayerError(PlayerType playerType, ExoPlaybackException exception) {
            // Only one replay is kept pending, whichever branch reschedules it below.
            mHandler.removeCallbacks(mChannelRetryRunnable);

            int noRetry = -1;
            // Falling behind the live window replays after 5 seconds. It shows no error view and
            // does not touch the retry counter.
            if (exception.getCause() instanceof BehindLiveWindowException) {
                // behind live window error
                Clog.r(TAG, "onPlayerError - does not show error view");

                mHandler.postDelayed(mChannelRetryRunnable, 5000);

            } else {
                // While the live channel is being recorded, the replay comes every 10 seconds with
                // no limit, ignoring the retry preferences.
                if (((LiveExoPlayer) getLivePlayer()).isLiveChannelRecording()) {
                    Clog.r(TAG, "onPlayerError - replay last channel 10 sec later");
                    mHandler.postDelayed(mChannelRetryRunnable, 10000);
                } else {
                    int retryCount = PrefManager.getInstance().getRetryCount();
                    int retryInterval = PrefManager.getInstance().getRetryInterval();

                    if (retryCount > -1 && (mPlayRetryCount > retryCount)) {
                        Clog.r(TAG, "onPlayerError - retry count reached " + retryCount + ". do not retry");
                    } else {
                        // The interval preference is in seconds. Multiplying by 1000L does the
                        // arithmetic in long milliseconds.
                        mHandler.postDelayed(mChannelRetryRunnable, retryInterval * 1000L);
                        Clog.r(TAG, "onPlayerError - retry " + retryInterval + " sec later, retry count: " + mPlayRetryCount
                                + ", pref retry info: " + retryCount + "/" + retryInterval);
                    }

                }

                // Incremented after the decision, so the first error is judged with a count of 0.
                mPlayRetryCount++;

                if (getLiveExoPlayerView() != null) {
                    // The view gets the updated attempt number. While recording, the maximum is
                    // passed as -1, since those retries have no limit.
                    getLiveExoPlayerView().showErrorView(
                            exception,
                            mPlayRetryCount,
                            !((LiveExoPlayer) getLivePlayer()).isLiveChannelRecording() ? PrefManager.getInstance().getRetryCount() : noRetry,
                            PrefManager.getInstance().getRetryInterval());
                }
            }

            // Every player error goes to Crashlytics with the current channel and the message,
            // including behind-live-window ones. The original cause is kept as the cause of the
            // recorded Throwable.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(new Throwable("onPlayerError - channel: " + LiveManager.getInstance().getChannelInfo()
                    + ", exception msg: " + exception.getMessage(), exception.getCause()));
        }

        @Override
        public void onLivePlayerRecreated(SimpleExoPlayer restartedPlayer) {
            Clog.r(TAG, "onLivePlayerRecreated");

            // The view must be bound to the new ExoPlayer instance, or it would keep rendering the
            // released one.
            LiveExoPlayerView liveExoPlayerView = findViewById(R.id.live_exo_player_view);
            liveExoPlayerView.getExoPlayerView().setPlayer(restartedPlayer);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // AFR starts only from idle, when the top fragment allows it and the channel
                    // is not a dummy placeholder.
                    if (mAfrManager.getAfrState().isIdle()) {
                        Fragment fragment = getAvailableTopFragment();
                        if (isAfrReadyToStart(fragment)) {
                            if (!LiveManager.getInstance().isDummyChannel()) {
                                startAfr();
                            }
                        }
                    }
                }
            });
        }

        // Held in a field of the listener, so removeCallbacks can drop an earlier post and
        // repeated first-frame callbacks lead to one AFR check.
        private Runnable afrRunnable = new Runnable() {
            @Override
            public void run() {
                if (isAfrReadyToStart(getAvailableTopFragment())) {
                    if (!LiveManager.getInstance().isDummyChannel()) {
                        startAfr();
                    }
                }
            }
        };

        @Override
        public void onRenderedFirstFrame() {
            Clog.d(TAG, "onRenderedFirstFrame");

            mHandler.removeCallbacks(this.afrRunnable);
            mHandler.post(this.afrRunnable);
        }
    };

    // forwards pvr events to the resumed fragments on the main thread
    private OnPvrListener mOnPvrListener = new OnPvrListener() {
        @Override
        public void onPlaybackSpeedChanged(int trickMode, int playMode, int speed, int engineId) {
            // Each PVR event is posted and then delivered to the resumed fragments that implement
            // OnPvrListener. The set of resumed fragments is read when the runnable runs, not when
            // the event arrives.
            mHandler.post(() -> {
                for (Fragment fragment : getResumedFragments()) {
                    if (fragment instanceof OnPvrListener) {
                        ((OnPvrListener) fragment).onPlaybackSpeedChanged(trickMode, playMode, speed, engineId);
                    }
                }
            });
        }

        @Override
        public void onRecordStarted(int mode, int engineId, int serviceType, int serviceIndex, String channelUniqueId) {
            mHandler.post(() -> {
                for (Fragment fragment : getResumedFragments()) {
                    if (fragment instanceof OnPvrListener) {
                        ((OnPvrListener) fragment).onRecordStarted(mode, engineId, serviceType, serviceIndex, channelUniqueId);
                    }
                }
            });
        }

        @Override
        public void onRecordStopped(int mode, int engineId, int serviceType, int serviceIndex, String channelUniqueId) {
            mHandler.post(() -> {
                for (Fragment fragment : getResumedFragments()) {
                    if (fragment instanceof OnPvrListener) {
                        ((OnPvrListener) fragment).onRecordStopped(mode, engineId, serviceType, serviceIndex, channelUniqueId);
                    }
                }
            });
        }

        @Override
        public void onRecordTimeUpdated(PlaybackTime playbackTime) {
            mHandler.post(() -> {
                for (Fragment fragment : getResumedFragments()) {
                    if (fragment instanceof OnPvrListener) {
                        ((OnPvrListener) fragment).onRecordTimeUpdated(playbackTime);
                    }
                }
            });
        }

        @Override
        public void onTimeShiftTimeUpdated(PlaybackTime playbackTime) {
            mHandler.post(() -> {
                for (Fragment fragment : getResumedFragments()) {
                    if (fragment instanceof OnPvrListener) {
                        ((OnPvrListener) fragment).onTimeShiftTimeUpdated(playbackTime);
                    }
                }
            });
        }
    };

/**
 * The player is owned by the application object, so it outlives this activity. It can be null
 * until initLivePlayerAndView has asked the application to create it, which is why most callers
 * check for null.
 */
private LivePlayer getLivePlayer() {
    return ((MyTvOnlineApp) getApplication()).getLivePlayer();
}

public boolean isCameBack() {
    return this.mIsCameBack;
}

/**
 * The screen handle from the bundle, MAIN or PIP, is forwarded unchanged to every resumed
 * ILiveFragment.
 */
private void handleServiceStopped(Bundle data) {
    final int screenType = data.getInt("svcHandle");

    Clog.r(TAG, "handleServiceStopped - screenType: " + screenType);

    for (Fragment fragment : getResumedFragments()) {
        if (fragment instanceof ILiveFragment) {
            ((ILiveFragment) fragment).onServiceStopped(screenType);
        }
    }
}

private void handleServiceStarted(Bundle data) {
    final int screenType = data.getInt("svcHandle");
    final int svcType = data.getInt("svcType");
    final int svcIndex = data.getInt("svcIdx");

    Clog.r(TAG, "handleServiceStarted - screenType : " + screenType +
            ", svcType : " + svcType +
            ", svcIndex : " + svcIndex +
            ", url : " + data.getString("url"));

    // The player is resumed before any check, so it resumes even when the message is then rejected
    // for a service type mismatch.
    resumePlayer();

    if (svcType != LiveManager.getInstance().getServiceType()) {
        Clog.e(TAG, "handleServiceStarted error: mismatch svc type -live svcType:" + LiveManager.getInstance().getServiceType());
        return;
    }

    // Only the main screen is handled. LiveManager maps the service index to the now-current
    // channel.
    if (screenType == TVConstants.ScreenType.MAIN) {
        ServiceInfo serviceInfo = LiveManager.getInstance().onChannelChanged(screenType, svcType, svcIndex);
        Clog.r(TAG, "handleServiceStarted - serviceInfo : " + serviceInfo + ", name: " + serviceInfo.getName());
        // When the pending delayed change targets the channel that just started, it is cancelled.
        // mChannelChangeRunnable is then null, and the fragments are notified below.
        if (null != mChannelChangeRunnable &&
                serviceInfo.equals(mChannelChangeRunnable.serviceInfo)) {
            cancelChangeChannel();
        }

        // A DVB channel plays from the tuner URL given by DvbManager. Non-DVB main channels get
        // their playback from handleReceiveLiveRealUrl instead.
        if (serviceInfo.isDvb()) {
            String url = DvbManager.get().getUrl(serviceInfo);

            if (null != url) {
                getLivePlayer().requestStartPlayback(serviceInfo, url);
            } else {
                Clog.r(TAG, "handleServiceStarted - invalid dvb url"
                        + " - serviceInfo: " + serviceInfo.getName() + "/" + serviceInfo.getUniqueId()
                        + ", dvb main channel: " + DvbManager.get().getChannelDataMain());
            }
        }

        // When PIP shows the same channel the main screen just started, PIP is stopped.
        if (BaseLiveManager.equalServiceInfo(
                LiveManager.getInstance().getPipServiceInfo(), serviceInfo)) {
            stopPip();
        }

        // While another delayed change is still pending, fragments are not told about this start.
        // That keeps the UI from jumping to a channel that is about to be left.
        if (null == mChannelChangeRunnable) {
            for (Fragment fragment : getResumedFragments()) {

                if (fragment instanceof ILiveFragment) {
                    ((ILiveFragment) fragment).onServiceStarted(screenType, serviceInfo, LiveManager.getInstance().getGroup());
                }
            }
        } else {
            Clog.r(TAG, "handleServiceStarted - does not update ui");
        }
    } else {
        Clog.r(TAG, "handleServiceStarted - do not handle pip");
    }
}

/**
 * Turns a resolved stream URL into playback. Messages for another service type are ignored, and a
 * channel index missing from every list is thrown as an IllegalArgumentException rather than
 * skipped.
 */
private void handleReceiveLiveRealUrl(int screenType, int svcType, int svcIndex, String url) {
    if (svcType != LiveManager.getInstance().getServiceType()) {
        Clog.e(TAG, "handleReceiveLiveRealUrl error: mismatch svc type");
        Clog.e(TAG, "handleReceiveLiveRealUrl error: svcType:" + svcType);
        Clog.e(TAG, "handleReceiveLiveRealUrl error: live svcType:" + LiveManager.getInstance().getServiceType());
        return;
    }

    ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfoBySvcIndexInAll(svcType, svcIndex);

    if (serviceInfo == null) {
        throw new IllegalArgumentException("handleReceiveLiveRealUrl - couldn't found serviceInfo");
    }

    Clog.d(TAG, "handleReceiveLiveRealUrl - service name: " + serviceInfo.getName() + ", url : " + url);

    // An empty or null URL shows error 1 on the main player view when it belongs to the current
    // channel. When it belongs to the PIP channel, the TV page handles it instead. Nothing starts
    // in either case.
    if (url == null || url.isEmpty()) {

        if (serviceInfo.equals(LiveManager.getInstance().getChannelInfo())) {
            if (getLiveExoPlayerView() != null) {
                getLiveExoPlayerView().showErrorView(1);
            }

        } else if (serviceInfo.equals(LiveManager.getInstance().getPipServiceInfo())) {
            Fragment fragment = getResumedFragmentTop();
            if (fragment instanceof LiveFragmentTv) {
                ((LiveFragmentTv) fragment).handleInvalidUrlPip();
            }
        }

        return;
    }

    // For the main screen, a channel whose PIN is allowed starts playing. A locked one stops any
    // running playback. The URL is stored in LiveManager either way. A PIP URL is not acted on
    // here.
    if (screenType == TVConstants.ScreenType.MAIN) {
        if (LiveManager.getInstance().isLockChannelPinAllowed(serviceInfo)) {
            getLivePlayer().requestStartPlayback(serviceInfo, url);
        } else {
            if (getLivePlayer().isPlaying()) {
                getLivePlayer().requestStopPlayback(true);
            }

            Clog.r(TAG, "handleReceiveLiveRealUrl - " + serviceInfo.getName() + " is locked");
        }

        LiveManager.getInstance().setChannelUrl(serviceInfo, url);
    }
}

/**
 * Drops the currently connected server and clears the reserved intent so a later resume does not
 * reprocess it. Then it connects the given server and reports through connectCallback.
 */
private void connectServer(MolServerInfo serverInfo, BaseConnectCallback connectCallback) {
    Clog.d(TAG, "connectServer - serverInfo: " + serverInfo);

    MolServerInfo disconnectServer = ConnectionsManager.getInstance().getConnectedServerFromStack();

    if (disconnectServer != null) {
        ConnectionsManager.getInstance().disconnectServer(disconnectServer);
    }

    clearIntent();

    LiveManager.getInstance().changeAppState(TAppState.STATE_OTT_ServerPortal);
    // DVB-T2 connects synchronously. Any result other than 20 shows the failure dialog. On 20, the
    // callback gets the server group as its second argument, with no progress fragment.
    if (serverInfo.getType() == MolServerInfo.TYPE_DVB_T2) {
        int result = ConnectionsManager.getInstance().connectDvb(this, serverInfo);

        if (result != 20) {
            showConnectFailDialog(result, null);
            return;
        }

        connectCallback.onComplete(serverInfo, ConnectionsManager.getInstance().getServerGroup());
        return;
    }

    Bundle args = new Bundle();
    args.putParcelable("param_mol_server_info", serverInfo);

    // Other server types connect inside ConnectProgressFragment, which reports success or failure
    // to the callback. BaseConnectCallback pops it by its back-stack name.
    ConnectProgressFragment fragment = new ConnectProgressFragment();
    fragment.setOnConnectResultListener(connectCallback);

    fragment.setArguments(args);

    // commitAllowingStateLoss lets the transaction go through even after the activity state was
    // saved, at the price of it being lost if that state is restored.
    getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.slide_in_left_short, 0, 0, 0)
            .replace(R.id.fragment_container, fragment, "ConnectProgressFragment")
            .addToBackStack("ConnectProgressFragment")
            .commitAllowingStateLoss();
}

public void startLive(int uiSize) {

    Clog.r(TAG, "startLive");
    // The buffer preference holds seconds as text. The first entry of BUFFER_TIME_VALUES is the
    // default. Example: "0.5" gives 500 ms, "2" gives 2000 ms.
    int buffTime = (int) (Float.parseFloat(PrefManager.getInstance().getString("pref_settings_buffer_time",
            SettingConstants.BUFFER_TIME_VALUES[0])) * 1000);

    // Zero turns all three values off. Otherwise the minimum is 300 ms up to 1000 ms and 500 ms
    // above. So 500 ms sends 3000/300/500, and 2000 ms sends 3000/500/2000.
    if (buffTime == 0) {
        MOLTvManager.getInstance().appOttSetBuffTime(0, 0, 0);
    } else {
        int minBuffTime = buffTime <= 1000 ? 300 : 500;
        MOLTvManager.getInstance().appOttSetBuffTime(3000, minBuffTime, buffTime);
    }

    // The uiSize argument only sizes the error view of an ExoPlayer view. A radio view just
    // starts.
    if (null != mLiveView) {
        mLiveView.startVideo();

        if (getLiveExoPlayerView() != null) {
            getLiveExoPlayerView().setPlayErrorUiSize(uiSize);
        }
    }

    if (null != getLivePlayer()) {
        getLivePlayer().getPvrController().registerOnPvrListener(mOnPvrListener);
        getLivePlayer().registerOnLivePlayerListener(mOnLivePlayerListener);

        // A record-filtered DVB service left in DvbManager while the player is not recording is
        // reported as stopped, passing the current channel.
        if (!getLivePlayer().getPvrController().isRecording()) {
            ServiceInfo recInfo = DvbManager.get().getRecordFilteredServiceInfo();

            if (recInfo != null && recInfo.isDvb()) {
                DvbManager.get().handleRecordStopped(
                        LiveManager.getInstance().getChannelInfo());
            }
        }

        // Dummy placeholder channels skip the recreate, time-shift and restore steps.
        if (!LiveManager.getInstance().isDummyChannel()) {
            getLivePlayer().checkLivePlayerRecreated();
            getLivePlayer().refreshTimeShiftRecord();
            getLivePlayer().restoreLivePlayer();
        }
    }
}

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Clog.r(TAG, "onCreate");

    setContentView(R.layout.activity_live);

    // FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    mLiveViewContainer = findViewById(R.id.container_live_exo_player_view);

    // Captured before the version check, so the reserved intent is known even when the method
    // returns early.
    mReservedIntent = isReservedIntent(getIntent()) ? getIntent() : null;

    // With an unsupported system service version, the update screen opens and the service is
    // neither started nor bound.
    if (!MolUtils.isValidSystemServiceVersion(this)) {
        MolUtils.startSwUpdateActivity(this, 0);
        return;
    }

    if (mMolService == null) {
        Intent intent = new Intent(this, MolService.class);
        if (mReservedIntent == null) {
            intent.setAction("ACTION_STARTED_BY_LIVE");
        }

        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy. The action is set only when the activity was not opened by a reserved intent.
        startService(intent);
        bindService(intent, mMolServiceConnection, Context.BIND_AUTO_CREATE);
    } else if (MOLTvManager.getInstance().existTVServiceBinder()) {
        initBackgroundListeners();
    }

    // Network callbacks are delivered on the main looper. The listener itself is attached in
    // initForegroundListeners.
    mNetworkManager = new NetworkManager(this, getMainLooper());

}

@Override
protected void onStart() {
    super.onStart();
    Clog.r(TAG, "onStart");

    // Without a bound service, the back stack is cleared so no stale page stays visible. A page is
    // chosen again from onResume once the service connects.
    if (mMolService == null) {
        Clog.r(TAG, "onStart - system service not connected");
        popAllBackStack();
    } else if (MOLTvManager.getInstance().existTVServiceBinder()) {
        initForegroundListeners();
    }

    // Re-attaches the player listeners that onStop detached.
    if (null != getLivePlayer()) {
        getLivePlayer().registerOnLivePlayerListener(mOnLivePlayerListener);
        ((LiveExoPlayer) getLivePlayer()).mAudioRestrictedCallback = mAudioRestrictedListener;
    }

    mIsCameBack = false;
}

@Override
protected void onResume() {
    super.onResume();
    Clog.r(TAG, "onResume - mol service connected: " + (mMolService != null)
            + ", mReservedIntent: " + mReservedIntent);

    // The service listener is attached on every resume and detached in onPause, so service
    // callbacks only arrive while resumed.
    if (null != mMolService) {
        mMolService.setOnServiceListener(mOnServiceListener);

        // A pending reserved intent is only cleared here and no page is chosen. A later resume
        // then falls through to the channel checks below.
        if (mReservedIntent != null) {
            clearIntent();
        } else if (LiveManager.getInstance().hasChannels()) {

            Fragment fragment = getFragmentTop();
            // The live page is rebuilt only when nothing is shown or the top LiveFragment shows
            // another service type. Other pages on top are left alone.
            if (fragment == null
                    || (fragment instanceof LiveFragment
                    && ((LiveFragment) fragment).getServiceType() != LiveManager.getInstance().getServiceType())) {
                gotoLiveFragment(LiveManager.getInstance().getServiceType());
            }
        } else {
            // With no channels, video stops and the main menu is shown.
            if (mLiveView != null) {
                mLiveView.stopVideo();
            }

            gotoMainMenu();
        }
    }
}

private void clearIntent() {
    // clear intent to prevent to process twice when activity is resumed
    mReservedIntent = null;
    // An empty-action intent makes isReservedIntent false for getIntent() from now on.
    setIntent(new Intent(""));
}

@Override
protected void onPause() {
    super.onPause();
    Clog.r(TAG, "onPause");

    // A pending delayed channel change is cancelled so it cannot fire while the activity is
    // paused.
    cancelChangeChannel();
    if (null != mMolService) {
        mMolService.setOnServiceListener(null);
    }
}

@Override
protected void onStop() {
    super.onStop();
    Clog.r(TAG, "onStop");

    // Everything here needs the service to be connected. The background listeners stay registered
    // until release().
    if (null != mMolService) {
        if (null != mLiveView) {
            mLiveView.stopVideo();
        }

        if (null != getLivePlayer()) {
            ((LiveExoPlayer) getLivePlayer()).mAudioRestrictedCallback = null;
            getLivePlayer().unregisterOnLivePlayerListener(mOnLivePlayerListener);
            getLivePlayer().getPvrController().unregisterOnPvrListener(mOnPvrListener);

            // Only a playing player is paused. handleServiceStarted resumes it through
            // resumePlayer.
            if (getLivePlayer().isPlaying()) {
                pausePlayer();
            }
        }

        releaseForegroundListeners();

        // Passing null removes every pending runnable and message on this handler: retries,
        // delayed channel changes, tuner checks and posted service work.
        mHandler.removeCallbacksAndMessages(null);
    }
}

private void resumePlayer() {
    Clog.d(TAG, "resumePlayer");

    // Both the view and the player must exist. The view is resumed before the player.
    if ((mLiveView != null) &&
            (getLivePlayer() != null)) {
        mLiveView.resumePlayer();
        getLivePlayer().resume();
    }
}

private void pausePlayer() {
    Clog.d(TAG, "pausePlayer");

    if ((mLiveView != null) &&
            (getLivePlayer() != null)) {
        mLiveView.pausePlayer();
        getLivePlayer().pause();
    }
}

private boolean isReservedIntent(Intent intent) {
    // Only these three actions count as reserved intents. Any other action, null included, gives
    // false.
    return "ACTION_ALARM_GOTO_LIVE".equals(intent.getAction()) ||
            "ACTION_STARTED_BY_RECENT_LIVE".equals(intent.getAction()) ||
            "ACTION_STARTED_BY_RECENT_VOD".equals(intent.getAction());
}

@Override
protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Clog.r(TAG, "onNewIntent: " + intent + ", action: " + intent.getAction());
    // A new non-reserved intent clears a previously reserved one. A reserved one clears the back
    // stack so onResume starts from an empty page set.
    mReservedIntent = isReservedIntent(intent) ? intent : null;

    if (mReservedIntent != null) {
        popAllBackStack();
    }
}

@Override
protected void onDestroy() {
    super.onDestroy();
    Clog.r(TAG, "onDestroy");

    // Teardown needs the service connection. Playback is stopped and the background listeners
    // released before unbinding.
    if (null != mMolService) {
        release();

        unbindService(mMolServiceConnection);
        mMolService = null;
    }
}

/**
 * Reaches the hidden static SurfaceControl.getInternalDisplayToken by reflection, so invoke
 * receives a null target. Any reflection failure is printed and null is returned, and callers then
 * skip the power change.
 */
private IBinder getDisplayToken() {
    IBinder displayToken = null;

    try {
        Class<?> surfaceControl = Class.forName("android.view.SurfaceControl");

        Method getInternalDisplayToken = surfaceControl.getMethod("getInternalDisplayToken");
        displayToken = (IBinder) getInternalDisplayToken.invoke(null);
    } catch (ClassNotFoundException | NoSuchMethodException ce) {
        ce.printStackTrace();
    } catch (IllegalAccessException ce) {
        ce.printStackTrace();
    } catch (InvocationTargetException ce) {
        ce.printStackTrace();
    }

    return displayToken;
}

/**
 * Without an ExoPlayer view, for example with the radio view, the shutter is reported as shown.
 */
public boolean isShutterShown() {
    if (getLiveExoPlayerView() != null) {
        return getLiveExoPlayerView().getExoPlayerView().isShutterEnabled();
    }

    return true;
}

@Override
public boolean isReceiveVideoTrackEventUntilOnDestroy() {
    return true;
}

@Override
public void onDisableVideoTrack() {
    Clog.d(TAG, "onDisableVideoTrack");

    // Cleared first, so it only reflects what this call does.
    isChangedPowerMode = false;

    // Only the TV player is handled. When the next frame rate from the AFR manager is below 25,
    // the display is powered off, provided the token lookup succeeds.
    if (getLivePlayer() != null && getLivePlayer().isTv()) {
        if (mAfrManager.getNextFrameRate() < 25) {
            IBinder displayToken = getDisplayToken();

            if (displayToken != null) {
                SurfaceControl.setDisplayPowerMode(displayToken, SurfaceControl.POWER_MODE_OFF);

                isChangedPowerMode = true;
            }
        }

        // Playback stops advancing before the view is detached.
        getLivePlayer().directPlayWhenReady(false);

        // remove and add for releasing the surface.
        mLiveViewContainer.removeView((LiveExoPlayerView) mLiveView);
        mLiveViewContainer.addView((LiveExoPlayerView) mLiveView);

        // Device-specific step, done only when Constant's device check passes.
        if (Constant.isAmlogicGtvDevice()) {
            ((LiveExoPlayer) getLivePlayer()).enableVideoTrack(false);
        }
    }
}

@Override
public void onEnableVideoTrack() {
    Clog.d(TAG, "onEnableVideoTrack");

    // Undoes onDisableVideoTrack in reverse order: the video track first, then playback, then
    // display power. Power is restored only if the disable step turned it off.
    if (getLivePlayer() != null && getLivePlayer().isTv()) {
        if (Constant.isAmlogicGtvDevice()) {
            ((LiveExoPlayer) getLivePlayer()).enableVideoTrack(true);
        }

        getLivePlayer().directPlayWhenReady(true);

        if (isChangedPowerMode) {
            IBinder displayToken = getDisplayToken();

            if (displayToken != null) {
                SurfaceControl.setDisplayPowerMode(displayToken, SurfaceControl.POWER_MODE_NORMAL);
            }
        }
    }
}

/**
 * The player view's shutter and every resumed ILiveFragment get the same flag, so their state
 * matches.
 */
public void enableLiveExoShutter(boolean enable) {
    if (getLiveExoPlayerView() != null) {
        getLiveExoPlayerView().enableShutter(enable);
    }

    for (Fragment fragment : getResumedFragments()) {

        if (fragment instanceof ILiveFragment) {
            ((ILiveFragment) fragment).onShutterEnabled(enable);
        }
    }
}

private void initLivePlayerAndView(final PlayerType playerType) {
    Clog.r(TAG, "initLivePlayerAndView - playerType : " + playerType);

    // The shutter listener is removed from the old view before the application replaces the
    // player, so the old view stops reporting.
    if (getLiveExoPlayerView() != null) {
        getLiveExoPlayerView().getExoPlayerView().unregisterShutterListener(mOnShutterListener);
    }

    ((MyTvOnlineApp) getApplication()).initLivePlayer(playerType);

    // The default branch covers every player type except RADIO_EXO. It binds the ExoPlayer view to
    // the new player and registers the activity's listeners.
    switch (playerType) {
        default:
            LiveExoPlayerView exoView = findViewById(R.id.live_exo_player_view);
            exoView.init();
            exoView.setVisibility(View.VISIBLE);

            mLiveView = exoView;
            enableLiveExoShutter(true);

            exoView.getExoPlayerView().registerShutterListener(mOnShutterListener);
            getLivePlayer().registerOnLivePlayerListener(mOnLivePlayerListener);

            ((LiveExoPlayer) getLivePlayer()).mAudioRestrictedCallback = mAudioRestrictedListener;
            exoView.getExoPlayerView().setPlayer(((LiveExoPlayer) getLivePlayer()).getLiveExoPlayer());

            resumePlayer();

            break;

        // The radio view is only initialised. It gets no shutter or player listeners here.
        case RADIO_EXO:
            mLiveView = (LiveView) findViewById(R.id.video_view_radio);
            mLiveView.init();

            break;
    }

    // Both branches get the PVR listener and start video.
    getLivePlayer().getPvrController().registerOnPvrListener(mOnPvrListener);

    mLiveView.startVideo();
}

/**
 * Places the video at the classic list's margins and size from dimension resources.
 */
private void resizeLiveViewClassic() {
    setLiveViewSize(
            getResources().getDimensionPixelOffset(R.dimen.live_classic_video_margin_left),
            getResources().getDimensionPixelOffset(R.dimen.live_classic_video_margin_top),
            getResources().getDimensionPixelOffset(R.dimen.live_classic_video_width),
            getResources().getDimensionPixelOffset(R.dimen.live_classic_video_height));
}

/**
 * Grid layout keeps x at 0 and takes the top margin and size from dimensions.
 */
private void resizeLiveViewGrid() {
    setLiveViewSize(
            0,
            getResources().getDimensionPixelOffset(R.dimen.epg_grid_video_margin_top),
            getResources().getDimensionPixelOffset(R.dimen.epg_grid_video_width),
            getResources().getDimensionPixelOffset(R.dimen.epg_grid_video_height));
}

/**
 * Full screen uses MATCH_PARENT for both sides at origin 0,0.
 */
private void resizeLiveViewFull() {
    setLiveViewSize(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
}

private void setLiveViewSize(float x, float y, int width, int height) {
    resize(mLiveView.getVideoView(), x, y, width, height);
}

/**
 * The view's own layout params are edited and set back so the new size is applied. setX and setY
 * position the view by translation, relative to where layout put it.
 */
private void resize(View view, float x, float y, int width, int height) {
    ViewGroup.LayoutParams lp = view.getLayoutParams();

    lp.width = width;
    lp.height = height;

    view.setLayoutParams(lp);
    view.setX(x);
    view.setY(y);
}

/**
 * Every player type except RADIO_EXO shrinks under the grid page.
 */
private static boolean needResizeGrid(PlayerType playerType) {
    switch (playerType) {
        case RADIO_EXO:
            return false;
        default:
            return true;
    }
}

/**
 * Only TV_EXO and RADIO_EXO shrink under the classic list page.
 */
private static boolean needResizeClassic(PlayerType playerType) {
    switch (playerType) {
        case TV_EXO:
        case RADIO_EXO:
            return true;
        default:
            return false;
    }
}

@Override
public boolean dispatchKeyEvent(KeyEvent dispatchKeyEvent) {
    // While the service is not bound, every key is consumed and nothing reaches the fragments.
    if (mMolService == null) {
        return true;
    }

    int action = dispatchKeyEvent.getAction();
    int keyCode = dispatchKeyEvent.getKeyCode();

    // The first key after wake-up sets the flag and records key input history with 1. It is done
    // once until something resets the flag.
    if (MOLTvManager.getInstance().existTVServiceBinder()
            && !MOLTvManager.getInstance().isWakeupFirstKeyInput()) {
        MOLTvManager.getInstance().setWakeupFirstKeyInput(true);
        MOLTvManager.getInstance().appSetKeyInputHistory(1);
    }

    Fragment fragment = getResumedFragmentTop();
    if (fragment == null) {
        return true;
    }

    // The top fragment sees the key first. A fragment that implements IDispatchKeyEvent and leaves
    // the key unhandled has MENU releases consumed, but the main menu only opens over a
    // LiveFragment.
    if (fragment instanceof IDispatchKeyEvent) {
        if (((IDispatchKeyEvent) fragment).dispatchKeyEvent(dispatchKeyEvent)) {
            return true;
        }

        if (action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (fragment instanceof LiveFragment) {
                    DialogUtils.showMainMenuDialog(getSupportFragmentManager());
                }
                return true;
            }
        } else if (action == KeyEvent.ACTION_DOWN) {
            // A long press on ESCAPE shows the exit dialog with the current PVR controller. Other
            // keys fall through to the default dispatch.
            if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                if (dispatchKeyEvent.isLongPress()) {
                    Clog.r(TAG, "KEYCODE_ESCAPE long press");

                    DialogUtils dialogUtils = new DialogUtils();
                    dialogUtils.showExitDialog(this, getPvrController());

                    return true;
                }
            }
        }
    }

    return super.dispatchKeyEvent(dispatchKeyEvent);
}

/**
 * Shared by onDestroy and service disconnection. It stops a playing player, drops the background
 * listeners and resets cloud time shift.
 */
private void release() {
    if (null != getLivePlayer() &&
            getLivePlayer().isPlaying()) {
        getLivePlayer().requestStopPlayback(true);
    }

    releaseBackgroundListeners();

    mCloudTsManager.initCloudTimeShift();
}

/**
 * Registering the power receiver and the fragment callbacks has no effect when they are already
 * registered. false registers the callbacks for this manager's fragments only, not nested ones.
 */
private void initBackgroundListeners() {
    registerPowerReceiver();

    if (null == mFragmentCallback) {
        mFragmentCallback = new FragmentCallback();
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(mFragmentCallback, false);
    } else {
        Clog.r(TAG, "FragmentCallback already registered");
    }

    MOLTvManager.getInstance().addTvStateListener(mOnTvStateListener);
}

private void releaseBackgroundListeners() {
    unregisterPowerReceiver();

    if (null != mFragmentCallback) {
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(mFragmentCallback);
        mFragmentCallback = null;
    }

    MOLTvManager.getInstance().removeTvStateListener(mOnTvStateListener);
}

/**
 * Foreground listeners, released in onStop: service notifications, server refreshes, tuner lock
 * changes, channel changes and network changes.
 */
private void initForegroundListeners() {
    MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
    ConnectionsManager.getInstance().registerRefreshListener(mOnRefreshListener);
    DvbManager.get().registerOnTuneListener(mOnTuneListener);
    LiveManager.getInstance().registerOnChannelListener(mChannelListener);

    mNetworkManager.setOnNetworkListener(new OnNetworkListener() {
        @Override
        public void onNetworkChanged(NetworkState networkState, InternetState internetState, int rssi) {
            Clog.r(TAG, "onNetworkChanged - internet connected: " + internetState.isConnected());

            if (internetState.isConnected() &&
                    getLivePlayer() != null) {

                Clog.r(TAG, "onNetworkChanged - isPlaying: " + getLivePlayer().isPlaying()
                        + ", last url == null: " + (getLivePlayer().getLastUrl() == null)
                        + ", is rec channel: " + isRecordingChannel(LiveManager.getInstance().getChannelInfo()));

                // When the internet returns and the player counts as playing but holds no last
                // URL, the last channel is replayed at once. This is skipped for the recording
                // channel.
                if (getLivePlayer().isPlaying() &&
                        getLivePlayer().getLastUrl() == null &&
                        !isRecordingChannel(LiveManager.getInstance().getChannelInfo())) {
                    mHandler.removeCallbacks(mChannelRetryRunnable);
                    mHandler.post(mChannelRetryRunnable);
                }
            }
        }

        @Override
        public void onResponseNetworkState(NetworkState networkState, InternetState internetState, int rssi) {
        }

        @Override
        public void onRssiChanged(int rssi) {
        }
    });
}

private void releaseForegroundListeners() {
    MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
    ConnectionsManager.getInstance().unregisterRefreshListener(mOnRefreshListener);
    DvbManager.get().unregisterOnTuneListener(mOnTuneListener);
    LiveManager.getInstance().unregisterOnChannelListener(mChannelListener);
    mNetworkManager.setOnNetworkListener(null);
}

/**
 * Both must hold: the player reports the channel as playing, and LiveManager has it as the current
 * channel.
 */
private boolean isAlreadyPlaying(ServiceInfo serviceInfo) {
    return getLivePlayer().isAlreadyPlaying(serviceInfo) &&
            serviceInfo.equals(LiveManager.getInstance().getChannelInfo());
}

/**
 * Changes channel with no listener to receive PIN or dismissal events.
 */
public boolean changeChannel(ServiceInfo serviceInfo, GroupItem groupItem) {
    return changeChannel(serviceInfo, groupItem, null);
}

/**
 * Returns true only when a real channel change was started. A dummy channel stops playback and
 * AFR. A channel already playing is re-tuned if it is DVB and resumed. Both of those return false.
 */
public boolean changeChannel(final ServiceInfo serviceInfo, final GroupItem groupItem, final OnChangeChannelListener changeChannelListener) {
    boolean isChannelChanged = false;

    cancelChangeChannel();

    if (BaseLiveManager.isDummyChannel(serviceInfo)) {
        LiveManager.getInstance().changeChannelDummy(serviceInfo);

        getLivePlayer().requestStopPlayback(true);
        mAfrManager.stop();
    } else {
        if (isAlreadyPlaying(serviceInfo)) {
            Clog.r(TAG, "changeChannel - " + serviceInfo.getName() + " already playing");

            if (serviceInfo.isDvb()) {
                DvbManager.get().tuneForPlay(TsFilter.SlotType.MAIN, serviceInfo);
            }

            resumePlayer();
        } else {
            getLivePlayer().requestStopPlayback(true);
            if (getLiveExoPlayerView() != null) {
                getLiveExoPlayerView().hideErrorView();
            }


            Clog.r(TAG, "changeChannel - channel: " + serviceInfo.getName() + ", groupItem: " + groupItem);
            // A channel whose PIN is not allowed puts the player and the view into the locked
            // state and shows the shutter before the switch.
            if (!LiveManager.getInstance().isLockChannelPinAllowed(serviceInfo)) {
                getLivePlayer().onChannelLocked();
                mLiveView.onChannelLocked();

                enableLiveExoShutter(true);
            }

            // LiveManager switches to the channel even when it is locked. The lock state is then
            // read back to decide whether a PIN dialog is needed.
            LiveManager.getInstance().changeChannel(serviceInfo, groupItem);
            LockChannelState lockState = LiveManager.getInstance().getLockChannelState();
            // A new channel starts with a clean retry counter.
            mPlayRetryCount = 0;

            if (changeChannelListener != null) {
                // The listener learns whether a PIN dialog is about to show before it appears.
                changeChannelListener.onPreShowPinDialog(lockState.isLocked());
            }

            if (lockState.isLocked()) {

                // The PIN result is recorded for the channel. A match asks LiveManager to change
                // to it again, now with the PIN accepted.
                PinDialogFragment.OnPinDismissListener onPinDismissListener = new PinDialogFragment.OnPinDismissListener() {
                    @Override
                    public void onDismiss(boolean matched) {
                        Clog.d(TAG, "onDismiss - pinMatched: " + matched
                                + ", changeChannelListener: " + changeChannelListener);

                        if (changeChannelListener != null) {
                            changeChannelListener.onDismiss(serviceInfo, matched);
                        }

                        LiveManager.getInstance().setLockPinResult(serviceInfo, matched);

                        if (matched) {
                            LiveManager.getInstance().changeChannel(serviceInfo, groupItem);
                        }
                    }
                };

                showPinDialog(getResumedFragmentTop().getView(), onPinDismissListener,
                        changeChannelListener, PinDialogFragment.PinType.PARENTAL);
            } else {
                // An unlocked channel removes any PIN dialog still open from an earlier locked
                // channel.
                dismissPinDialog();
            }

            isChannelChanged = true;
        }
    }

    return isChannelChanged;
}

/**
 * Replaces any pending delayed change, so only the latest request runs after its delay in
 * milliseconds.
 */
public void changeChannelDelayed(ServiceInfo serviceInfo, GroupItem groupItem, int delay, OnChangeChannelListener changeChannelListener) {
    cancelChangeChannel();

    mChannelChangeRunnable = new ChannelChangeRunnable(serviceInfo, groupItem,
            changeChannelListener);

    mHandler.postDelayed(mChannelChangeRunnable, delay);
}

public void cancelChangeChannel() {
    // Removing and nulling together keep the field non-null only while a change is really queued.
    mHandler.removeCallbacks(mChannelChangeRunnable);
    mChannelChangeRunnable = null;
}

public BrowseChannelResult upDownChannel(List<ServiceInfo> channelList,
                                         KeyEvent event, ServiceInfo standardChannel,
                                         OnChangeChannelListener changeChannelListener) {
    // Without an explicit reference, browsing starts from the pending target when one exists,
    // otherwise from the current channel. Example: on channel 5, two quick up presses schedule 6,
    // then start from 6 and schedule 7 in place of it.
    if (standardChannel == null) {
        if (mChannelChangeRunnable == null) {
            standardChannel = LiveManager.getInstance().getChannelInfo();
        } else {
            standardChannel = mChannelChangeRunnable.serviceInfo;
        }
    }

    Clog.r(TAG, "upDownChannel - standard channel: " + standardChannel
            + ", " + standardChannel.getName());

    // LiveManager picks the next channel from the list using the key code and the current
    // recording status.
    BrowseChannelResult browseChannelResult = LiveManager.getInstance()
            .browseChannel(channelList,
                    standardChannel,
                    event.getKeyCode(),
                    0,
                    getPvrController().getNowRecordingStatus());

    // A successful browse switches after 100 ms with no group. A failed one only logs its result
    // code.
    if (browseChannelResult.isSuccess()) {
        changeChannelDelayed(browseChannelResult.getChannelInfo(),
                null, 100, changeChannelListener);
    } else {
        Clog.r(TAG, "upDownChannel - invalid next channel errCode:"
                + browseChannelResult.getResultCode());
    }

    return browseChannelResult;
}

public void gotoMainMenu() {
    Clog.d(TAG, "gotoMainMenu");
    DialogUtils.showMainMenuDialog(getSupportFragmentManager());
}

/**
 * The flag reaches the fragment through its arguments, keyed KEY_SEEK_BAR_FOCUSED.
 */
public void gotoPlayback(boolean isSeekBarFocused) {
    Clog.r(TAG, "gotoPlayback - isSeekBarFocused : " + isSeekBarFocused);

    // Tag and back-stack name are the same, so the page can be found and popped by name.
    Fragment fragment = new PlaybackPlayerFragment();

    Bundle args = new Bundle();
    args.putBoolean("KEY_SEEK_BAR_FOCUSED", isSeekBarFocused);

    fragment.setArguments(args);

    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment, "PlaybackPlayerFragment")
            .addToBackStack("PlaybackPlayerFragment")
            .commit();
}

public void gotoClassicList() {
    Fragment fragment = new LiveClassicListFragment();

    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack("LiveClassicListFragment")
            .commit();
}

/**
 * A null channel logs every TV channel and then throws instead of opening an empty page.
 */
public void gotoSingle(ServiceInfo serviceInfo) {
    if (serviceInfo == null) {
        Clog.e(TAG, "gotoSingle - all channel list : " + LiveManager.getInstance().getAllChannelList(TVConstants.ServiceType.TV));
        throw new IllegalArgumentException("gotoSingle - service info was null");
    }

    Fragment fragment = new EpgSingleFragment();

    Bundle args = new Bundle();
    args.putParcelable("KEY_SERVICE_INFO", serviceInfo);
    fragment.setArguments(args);

    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack("EpgSingleFragment")
            .commit();
}

public void gotoGrid() {
    Fragment fragment = new EpgGridFragment();

    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack("EpgGridFragment")
            .commit();
}

public void gotoOption() {
    Fragment fragment = new LiveOptionFragment();

    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack("LiveOptionFragment")
            .commit();
}

/**
 * Does nothing unless a server database id is set, which means dbId is 0 or more. A negative
 * resolved type from handleServiceType opens the main menu instead.
 */
public void gotoLiveFragment(final int svcType) {
    int dbId = ConnectionsManager.getInstance().getDbId();
    Clog.r(TAG, "gotoLiveFragment - serviceType : " + svcType + ", dbId : " + dbId);

    if (dbId >= 0) {
        int liveSvcType = handleServiceType(svcType);

        Clog.r(TAG, "gotoLiveFragment - handledServiceType : " + liveSvcType);
        if (liveSvcType >= 0) {
            // On a type change, fragments hear about the new type before LiveManager switches with
            // no group or channel chosen.
            if (LiveManager.getInstance().getServiceType() != liveSvcType) {
                for (Fragment fragment : getResumedFragments()) {

                    if (fragment instanceof ILiveFragment) {
                        ((ILiveFragment) fragment).onServiceTypeChanged(liveSvcType);
                    }
                }

                LiveManager.getInstance().changeServiceType(liveSvcType, null, null);
            }

            if (null != getLivePlayer()) {
                getLivePlayer().requestStopPlayback(true);
            }

            if (null != mLiveView) {
                mLiveView.stopVideo();
            }

            // The player type depends on both the service type and whether the current channel is
            // DVB, so the player is rebuilt on every visit.
            PlayerType playerType = PlayerType.getPlayerType(liveSvcType, LiveManager.getInstance().getChannelInfo().isDvb());
            initLivePlayerAndView(playerType);

            // The back stack is cleared, so the new live page becomes the only entry.
            popAllBackStack();

            Fragment fragment;
            String tag;
            // Any type other than RADIO gets the TV page.
            if (liveSvcType != TVConstants.ServiceType.RADIO) {
                fragment = new LiveFragmentTv();
                tag = "LiveFragmentTv";
            } else {
                fragment = new LiveFragmentRadio();
                tag = "LiveFragmentRadio";
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        } else {
            gotoMainMenu();
        }
    }
}

private void popAllBackStack() {
    Clog.r(TAG, "popAllBackStack");

    FragmentManager manager = getSupportFragmentManager();

    // The count is taken once and each pop runs synchronously, so the loop empties the stack that
    // existed at entry.
    int backStackCount = manager.getBackStackEntryCount();
    for (int i = 0; i < backStackCount; i++) {
        manager.popBackStackImmediate();
    }
}

/**
 * Returns -1 when there are no channels, or when the top LiveFragment already shows svcType and no
 * forcing below applies. A radio request with no radio channels becomes 0. A non-radio request
 * with no TV channels becomes 1.
 */
private int handleServiceType(int svcType) {
    int liveSvcType = -1;

    if (LiveManager.getInstance().hasChannels()) {
        Fragment fragment = getFragmentTop();
        if (!(fragment instanceof LiveFragment) ||
                svcType != ((LiveFragment) fragment).getServiceType()) {
            liveSvcType = svcType;
        }

        if (svcType == TVConstants.ServiceType.RADIO) {
            if (!LiveManager.getInstance().hasChannels(TVConstants.ServiceType.RADIO)) {
                Clog.r(TAG, "handleServiceType - force change TV");
                liveSvcType = 0;
            }
        } else {
            if (!LiveManager.getInstance().hasChannels(TVConstants.ServiceType.TV)) {
                Clog.r(TAG, "handleServiceType - force change radio");
                liveSvcType = 1;
            }
        }
    } else {
        Clog.e(TAG, "handleServiceType - has no channels");
    }

    return liveSvcType;
}

public void showRecordingStopDialog() {
    final TwoButtonDialog dialog = new TwoButtonDialog(getString(R.string.pvr_stop_recording),
            getString(R.string.pvr_stop_recording_msg), null, getString(R.string.ok), getString(R.string.cancel), 0, null);
    dialog.setButtonEventListener(new CommonDialog.IButtonEventListener() {
        @Override
        public void onButtonClicked(int buttonId) {
            // Button 0 stops recording engine 0. Any button dismisses the dialog.
            if (buttonId == 0) {
                stopRecord(0);
            }
            dialog.dismiss();
        }
    });
    dialog.showDialog(getSupportFragmentManager(), getString(R.string.pvr_recording), this);
}

private void showConnectFailDialog(int errCode, String msg) {
    String title = getString(R.string.error);
    // Without a message, the text comes from ConnectionsConstant for the code. With one, it is the
    // message followed by the code. Example: "timeout", 7 gives "timeout\nCode: 7".
    String message = TextUtils.isEmpty(msg) ? ConnectionsConstant.getConnectErrMsg(this, errCode) : (msg + "\nCode: " + errCode);

    final OneButtonDialog dialog = new OneButtonDialog(title, message, null, getString(R.string.ok), null);
    dialog.setButtonEventListener(new CommonDialog.IButtonEventListener() {
        @Override
        public void onButtonClicked(int buttonId) {
            dialog.dismiss();
        }
    });

    // Dismissing in any way removes the connect progress page and opens the connections screen.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            getSupportFragmentManager().popBackStack("ConnectProgressFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            MolUtils.startConnectionsActivity(LiveActivity.this);
        }
    });

    dialog.showDialog(getSupportFragmentManager(), "OneButtonDialog", this);
}

private void registerPowerReceiver() {
    // Only one receiver exists at a time. A second call leaves the current one in place.
    if (null != mPowerReceiver) {
        Clog.r(TAG, "registerPowerReceiver already registered");
        return;
    }

    mIsStandby = MOLTvManager.getInstance().getAppState() == TAppState.STATE_Standby;
    mPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Screen off marks standby and came-back. With a server connected, an adult channel is
            // dropped by resetting the service type without a channel, and EPG, VOD and the player
            // enter standby.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mIsStandby = true;
                mIsCameBack = true;

                int dbId = ConnectionsManager.getInstance().getDbId();
                if (dbId >= 0) {
                    Clog.d(TAG, "received ACTION_SCREEN_OFF");

                    if ((LiveManager.getInstance().getChannelInfo() != null) &&
                            (LiveManager.getInstance().getChannelInfo().isAdult())) {

                        Clog.r(TAG, "ACTION_SCREEN_OFF - stop adult channel");

                        LiveManager.getInstance().changeServiceType(LiveManager.getInstance().getServiceType(), null, null);
                    }

                    EpgManager.getInstance().standby();
                    VodManager.get().standby();

                    if (null != getLivePlayer()) {
                        getLivePlayer().standby();
                    }
                }

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                Clog.r(TAG, "received ACTION_SCREEN_ON - mIsStandby: " + mIsStandby);

                // Wake-up work runs only after a standby.
                if (mIsStandby) {
                    mIsCameBack = false;
                    int dbId = ConnectionsManager.getInstance().getDbId();
                    if (dbId >= 0) {

                        // When the EPG manager's wakeup returns false, the EPG service is started
                        // again.
                        boolean isLiveEpg = EpgManager.getInstance().wakeup();
                        if (!isLiveEpg) {
                            EpgManager.getInstance().startEpgService(LiveActivity.this);
                        }

                        VodManager.get().wakeup();

                        if (null != getLivePlayer()) {
                            getLivePlayer().wakeup();

                            // A player that is not playing after wake-up gets an immediate replay.
                            // Any pending one is cancelled first.
                            if (!(getLivePlayer().isPlaying())) {
                                mHandler.removeCallbacks(mChannelRetryRunnable);
                                mHandler.post(mChannelRetryRunnable);
                            }

                        }

                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                        // A playback page left on top from before standby is popped.
                        if (fragment instanceof PlaybackPlayerFragment) {
                            getSupportFragmentManager().popBackStackImmediate();
                        }
                    }
                }
            }
        }
    };

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_SCREEN_ON);
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    registerReceiver(mPowerReceiver, intentFilter);
}

private void unregisterPowerReceiver() {

    if (null != mPowerReceiver) {
        unregisterReceiver(mPowerReceiver);
        mPowerReceiver = null;
    }
}

public boolean isTimeShiftReady() {
    // Needs the TV player and a PVR controller that reports time shift ready.
    return getLivePlayer().isTv() &&
            getPvrController().isTimeShiftReady();
}

public int startRecord(String path, boolean isTimeShiftRec) {
    // 2 is the result when there is no player. Any non-zero result shows the record error dialog.
    int result = 2;

    if (null != getLivePlayer()) {
        ServiceInfo channelInfo = LiveManager.getInstance().getChannelInfo();
        // Locked and adult channels are recorded with the lock icon flag.
        boolean hasLockIcon = channelInfo.isLock() || channelInfo.isAdult();

        result = getLivePlayer().getPvrController().startRecord(this, path, isTimeShiftRec, hasLockIcon);
    }

    if (result != 0) {
        showRecordErrorDialog();
    }

    return result;
}

public void stopRecord(int engineId) {
    if (null != getLivePlayer()) {
        getLivePlayer().getPvrController().stopRecord(engineId);
    }
}

public boolean isRecording() {
    if (null != getLivePlayer()) {
        return getLivePlayer().getPvrController().isRecording();
    }

    return false;
}

public boolean isRecordingChannel(ServiceInfo serviceInfo) {
    if (getPvrController() != null &&
            getPvrController().isRecording()) {

        RecordingStatus recStatus = getPvrController().getNowRecordingStatus();
        if (recStatus == null) {
            Clog.r(TAG, "isRecordingChannel - get rec status null - update rec status");
        }

        // A channel counts as recorded if its service index or its name matches the current
        // recording.
        if (recStatus != null) {
            return (recStatus.getRecChannelIdx() == serviceInfo.getServiceIndex() ||
                    recStatus.getRecChannelName().equals(serviceInfo.getName()));
        } else {
            Clog.e(TAG, "isRecordingChannel - get rec status failed");
        }
    }

    return false;
}

public String getStreamInfo(String frameRate, boolean isDvb) {
    if (null != getLivePlayer()) {
        return getLivePlayer().getStreamInfo(frameRate, isDvb);
    }

    return "";
}

/**
 * Each getter below returns a neutral value when there is no player: 0, an empty string or list,
 * false, or a two-element zero array.
 */
public long getLastPtsDiffTime() {
    return null != getLivePlayer() ? getLivePlayer().getLastPtsDiffTime() : 0;
}

public int getStrength() {
    return null != getLivePlayer() ? getLivePlayer().getStrength() : 0;
}

public int getAudioTracksSize() {
    return null != getLivePlayer() ? getLivePlayer().getAudioTracksSize() : 0;
}

public int getSubtitlesSize() {
    return null != getLivePlayer() ? getLivePlayer().getSubtitlesSize() : 0;
}

public List<DefaultItem> getAudioTracks() {
    return null != getLivePlayer() ? getLivePlayer().getAudioTracks(
            ConnectionsManager.getInstance().getDbId(), LiveManager.getInstance().getChannelInfo())
            : new ArrayList<>();
}

public List<DefaultItem> getSubtitles() {
    return null != getLivePlayer() ? getLivePlayer().getSubtitles(
            ConnectionsManager.getInstance().getDbId(), LiveManager.getInstance().getChannelInfo())
            : new ArrayList<>();
}

public boolean setAudioTrack(DefaultItem item) {
    return null != getLivePlayer() ? getLivePlayer().setAudioTrack(
            item, LiveManager.getInstance().getChannelInfo(), ConnectionsManager.getInstance().getDbId()) : false;
}

public boolean setSubtitle(DefaultItem item) {
    return null != getLivePlayer() ? getLivePlayer().setSubtitle(
            item, LiveManager.getInstance().getChannelInfo(), ConnectionsManager.getInstance().getDbId()) : false;
}

public int[] getStreamSize() {
    return null != getLivePlayer() ? getLivePlayer().getStreamSize() : new int[2];
}

public void setRatio(int aspectRatioMode) {
    if (mLiveView != null) {
        mLiveView.setRatio(aspectRatioMode);
    }
}

/**
 * UNKNOWN is returned when no player exists.
 */
public PlayerType getPlayerType() {
    if (null != getLivePlayer()) {
        return getLivePlayer().getPlayerType();
    }

    return PlayerType.UNKNOWN;
}

public void registerOnLivePlayerListener(LivePlayer.OnLivePlayerListener listener) {
    if (null != getLivePlayer()) {
        getLivePlayer().registerOnLivePlayerListener(listener);
    }
}

public void unregisterOnLivePlayerListener(LivePlayer.OnLivePlayerListener listener) {
    if (null != getLivePlayer()) {
        getLivePlayer().unregisterOnLivePlayerListener(listener);
    }
}

public boolean isChannelChangeBlockedByRecord(ServiceInfo serviceInfo) {
    // During recording, a PIP channel needing another connection is blocked. Otherwise the channel
    // at the recording's index is compared with the target, and the change is blocked when
    // LiveManager says the two cannot be used together.
    if (isRecording()) {
        if (LiveManager.getInstance().isPipMode() && isNewConnectionNeeded(serviceInfo)) {
            return true;
        }

        RecordingStatus recStatus = getPvrController().getNowRecordingStatus();
        // No recording status means no block.
        if (recStatus == null) {
            return false;
        }

        ServiceInfo recChannel = LiveManager.getInstance().getChannelInfoBySvcIndexInAll(
                recStatus.getRecChannelIdx());

        if (!(recChannel.equals(serviceInfo))) {
            return LiveManager.getInstance().isNotAvailableAtTheSameTime(
                    serviceInfo, recChannel);
        }
    }

    return false;
}

/**
 * True only when a recording status exists and both its index and its channel number differ from
 * the channel.
 */
public boolean isNewConnectionNeeded(ServiceInfo serviceInfo) {
    RecordingStatus recStatus = getLivePlayer().getPvrController().getNowRecordingStatus();
    return recStatus != null &&
            recStatus.getRecChannelIdx() != serviceInfo.getServiceIndex() &&
            recStatus.getRecChannelNum() != serviceInfo.getNumber();
}

public PvrController getPvrController() {
    return null != getLivePlayer() ? getLivePlayer().getPvrController() : null;
}

/**
 * Shows the live page if there are channels, otherwise the main menu, and then opens the VOD list
 * for the pending item.
 */
public void startVodListActivity(final RecentVodPendingItem vodItem) {
    if (LiveManager.getInstance().hasChannels()) {
        gotoLiveFragment(LiveManager.getInstance().getServiceType());
    } else {
        gotoMainMenu();
    }

    MolUtils.startVodListActivity(this, vodItem);
}

/**
 * Needs VOD or series support from the connected server. During a recording, a warning is shown
 * instead.
 */
public void startVodListActivity(boolean isTvSeries) {
    if (ConnectionsManager.getInstance().isSupportVod(isTvSeries)) {
        boolean doesStartVod = true;

        if (isRecording()) {
            showRecordWarningDialog();
            doesStartVod = false;
        }

        if (doesStartVod) {
            MolUtils.startVodListActivity(this, isTvSeries);
        }
    }
}

/**
 * Every method has an empty default, so callers implement only the events they need.
 */
public interface OnChangeChannelListener extends PinDialogFragment.OnKeyListener {
    default void onPreShowPinDialog(boolean isPinDialogShown) {
    }

    default void onDismiss(ServiceInfo serviceInfo, boolean matched) {
    }

    default void onRunDelayedChannelChange(ServiceInfo serviceInfo, boolean isChannelChanged,
                                           ServiceInfo prevServiceInfo) {
    }

    @Override
    default void onKey(KeyEvent event) {
    }
}

/**
 * A channel change scheduled by changeChannelDelayed. It holds the target channel, its group and
 * the listener to report to.
 */
private class ChannelChangeRunnable implements Runnable {
    ServiceInfo serviceInfo;
    GroupItem groupItem;
    OnChangeChannelListener channelChangeListener;

    ChannelChangeRunnable(ServiceInfo serviceInfo, GroupItem groupItem, OnChangeChannelListener channelChangeListener) {
        this.serviceInfo = serviceInfo;
        this.groupItem = groupItem;
        this.channelChangeListener = channelChangeListener;
    }

    @Override
    public void run() {
        Clog.d(TAG, "ChannelChangeRunnable channel:" + serviceInfo);
        // Cleared first, so handleServiceStarted sees no pending change and updates the fragments
        // for this switch.
        mChannelChangeRunnable = null;
        ServiceInfo prevSvcInfo = LiveManager.getInstance().getChannelInfo();
        // A null target, or one that is already live, is not a channel change.
        boolean isChannelChanged = (serviceInfo != null) && (!LiveManager.getInstance().isLive(serviceInfo));

        if (isChannelChanged) {
            // PIP needing a new connection, or a recording conflict, blocks the change and shows
            // the recording warning instead.
            if ((LiveManager.getInstance().isPipMode() && isNewConnectionNeeded(serviceInfo))
                    || isChannelChangeBlockedByRecord(serviceInfo)) {
                Log.e(TAG, "ChannelChangeRunnable block channel:" + serviceInfo);
                isChannelChanged = false;

                showRecordWarningDialog();
            } else {
                changeChannel(serviceInfo, groupItem, channelChangeListener);
            }
        } else if (serviceInfo != null &&
                groupItem != null &&
                groupItem.getId() != LiveManager.getInstance().getGroup().getId()) {

            LiveManager.getInstance().changeGroup(groupItem, true);
        }

        if (channelChangeListener != null) {
            // The listener gets the outcome and the channel that was current before the run.
            channelChangeListener.onRunDelayedChannelChange(serviceInfo, isChannelChanged, prevSvcInfo);
        }
    }
}

public interface OnOptionChangedListener {
    void onOptionChanged(int flag, ServiceInfo serviceInfo);
}

/**
 * Toggles a lock or favorite flag and then reports to the listener: the channel when something
 * changed, null otherwise. Adult channels are skipped for both flags.
 */
private void changeChannelOption(ServiceInfo serviceInfo, int flagType, OnOptionChangedListener optionChangedListener) {
    boolean isChanged = false;

    switch (flagType) {
        case TVConstants.ServiceFlag.LOCK:
            if (serviceInfo.isAdult()) {
                break;
            }

            // The new lock value is the inverse of the current LOCK flag. The boolean from
            // LiveManager counts as success.
            boolean isLocked = LiveManager.getInstance().setLockChannel(serviceInfo, !serviceInfo.isFlag(TVConstants.ServiceFlag.LOCK));
            isChanged = isLocked;
            break;

        case TVConstants.ServiceFlag.FAV:
            if (serviceInfo.isAdult()) {
                Clog.d(TAG, "changeChannelOption - skip favorite - adult channel");
                break;
            }

            List<GroupItem> favoriteGroupList = LiveManager.getInstance().getFavoriteGroupList();
            if (favoriteGroupList != null && favoriteGroupList.size() > 0) {

                // With one favorite group, the favorite is toggled directly and result 0 counts as
                // success. With more groups, a picker opens and the listener is called now with
                // null.
                if (favoriteGroupList.size() == 1) {
                    int result = LiveManager.getInstance().setFavoriteChannel(
                            LiveManager.getInstance().getServiceType(),
                            favoriteGroupList.get(0).getId(),
                            serviceInfo,
                            !serviceInfo.isFavorite());

                    postSetFavoriteChannel(LiveActivity.this, result);
                    isChanged = result == 0;

                } else {
                    showFavoriteGroupListDialog(serviceInfo, optionChangedListener);
                }

            } else {
                Clog.e(TAG, "changeChannelOption favorite group list empty");
            }
            break;
    }

    Clog.d(TAG, "changeChannelOption - success : " + isChanged);
    optionChangedListener.onOptionChanged(flagType, isChanged ? serviceInfo : null);
}

/**
 * The picker lists the favorite groups for the current service type. An empty list shows nothing.
 */
private void showFavoriteGroupListDialog(final ServiceInfo serviceInfo, OnOptionChangedListener onOptionChangedListener) {
    final int serviceType = LiveManager.getInstance().getServiceType();

    List<GroupItem> groupList = LiveFavoriteManager.getInstance().getGroupList(serviceType);
    if (groupList == null || groupList.size() == 0) {
        Clog.e(TAG, "showFavoriteGroupListDialog group list null");
        return;
    }

    final LiveFavoriteSelectGroupDialog selectGroupDialog = new LiveFavoriteSelectGroupDialog(serviceType, serviceInfo);
    selectGroupDialog.showDialog(getSupportFragmentManager(), "LiveFavoriteSelectGroupDialog", this);
    // Dismissing the picker reports flag 16 with the channel, whatever was chosen.
    selectGroupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            onOptionChangedListener.onOptionChanged(16, serviceInfo);
        }
    });
}

public void changeChannelOptionLock(final ServiceInfo serviceInfo, final OnOptionChangedListener onOptionChangedListener) {
    // Dummy and adult channels are ignored.
    if (BaseLiveManager.isDummyChannel(serviceInfo)) {
        Clog.r(TAG, "changeChannelOptionLock - dummy channel");
        return;
    }

    if (serviceInfo.isAdult()) {
        Clog.r(TAG, "changeChannelOptionLock - do not handle adult channel");
        return;
    }

    // Unlocking a locked channel needs the PIN. After a match, the current channel is changed to
    // again if it is not already playing, so it can start now that it is unlocked.
    if (serviceInfo.isLock()) {

        PinDialogFragment.OnPinDismissListener onPinDismissListener = new PinDialogFragment.OnPinDismissListener() {
            @Override
            public void onDismiss(boolean matched) {
                if (matched) {
                    changeChannelOption(serviceInfo, TVConstants.ServiceFlag.LOCK, onOptionChangedListener);

                    if (serviceInfo.equals(LiveManager.getInstance().getChannelInfo()) &&
                            !(isAlreadyPlaying(serviceInfo))) {
                        changeChannel(serviceInfo, LiveManager.getInstance().getGroup());
                    }
                }
            }
        };

        showPinDialog(getResumedFragmentTop().getView(), onPinDismissListener,
                null, PinDialogFragment.PinType.PARENTAL);

    } else {
        // Locking an unlocked channel needs no PIN.
        changeChannelOption(serviceInfo, TVConstants.ServiceFlag.LOCK, onOptionChangedListener);
    }
}

public void changeChannelOptionFavorite(final ServiceInfo serviceInfo, final OnOptionChangedListener onOptionChangedListener) {
    if (BaseLiveManager.isDummyChannel(serviceInfo)) {
        Clog.r(TAG, "changeChannelOptionFavorite - dummy channel");
    } else {
        changeChannelOption(serviceInfo, TVConstants.ServiceFlag.FAV, onOptionChangedListener);
    }

    // The favorite channel sync runs even for a dummy channel.
    LiveFavoriteChannel.Companion.sync();
}

public static void postSetFavoriteChannel(Context context, int result) {
    String message = null;
    // -2 shows the maximum-size message with 300 as its number and -1 a generic failure. Other
    // results show no toast.
    switch (result) {
        case -2:
            message = context.getString(R.string.msg_add_channel_failed_max_size, String.valueOf(300));
            break;
        case -1:
            message = context.getString(R.string.msg_live_set_favorite_failed);
            break;
    }

    if (message != null) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}

public void startFavoriteEditorActivity() {
    // Menu lock value 1 asks for the MENU PIN before opening the favorite editor.
    boolean isLocked = PrefManager.getInstance().getInt("pref_settings_menu_lock_onoff", 0) == 1;

    if (isLocked) {

        PinDialogFragment.OnPinDismissListener dismissListener = new PinDialogFragment.OnPinDismissListener() {
            @Override
            public void onDismiss(boolean matched) {
                if (matched) {
                    startActivity(new Intent(LiveActivity.this, FavoriteEditorActivity.class));
                }
            }
        };

        showPinDialog(getResumedFragmentTop().getView(), dismissListener, null, PinDialogFragment.PinType.MENU);

    } else {
        startActivity(new Intent(this, FavoriteEditorActivity.class));
    }
}

@Nullable
public LiveExoPlayerView getLiveExoPlayerView() {
    // Null for the radio view or before any view exists.
    if (mLiveView instanceof LiveExoPlayerView) {
        return (LiveExoPlayerView) mLiveView;
    }

    return null;
}

public void stopPip() {
    if (LiveManager.getInstance().isPipMode()) {
        Clog.d(TAG, "stopPip");
        LiveManager.getInstance().stopPip();
    }
}

/**
 * Returns the main player's last URL as it was before the switch, or null without a player. The
 * PIP channel then plays on the main player if its PIN is allowed and its URL is non-empty.
 * Otherwise main playback stops behind the shutter.
 */
public String setPipUrlToLive(ServiceInfo pipServiceInfo, String pipUrl) {
    String url = null;

    if (null != getLivePlayer()) {

        url = getLivePlayer().getLastUrl();

        Clog.r(TAG, "setPipUrlToLive - has valid main url: "
                + !(url == null || url.isEmpty())
                + ", has valid pip url: "
                + !(pipUrl == null || pipUrl.isEmpty())
                + ", pip service: " + pipServiceInfo.getName()
                + ", allow: "
                + LiveManager.getInstance().isLockChannelPinAllowedPip(
                pipServiceInfo));

        if (LiveManager.getInstance().isLockChannelPinAllowedPip(pipServiceInfo) &&
                !(pipUrl == null) &&
                !(pipUrl.isEmpty())) {

            getLivePlayer().requestStartPlayback(pipServiceInfo, pipUrl);
        } else {
            getLivePlayer().requestStopPlayback(true);
            enableLiveExoShutter(true);
        }
    }

    return url;
}

private class ChannelRetryRunnable implements Runnable {
    @Override
    public void run() {
        // Replays whatever LiveManager holds as the last channel.
        LiveManager.getInstance().replayLastChannel();
    }
}

/**
 * Shrinks the video while the classic list or grid page is started and restores full screen when
 * that page stops. Only player types that need resizing are changed.
 */
private class FragmentCallback extends FragmentManager.FragmentLifecycleCallbacks {
    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        Clog.r(TAG, "onFragmentStarted : " + f);

        if (f instanceof LiveClassicListFragment &&
                needResizeClassic(getPlayerType())) {

            Clog.r(TAG, "onFragmentStarted - classic");
            resizeLiveViewClassic();

        } else if (f instanceof EpgGridFragment &&
                needResizeGrid(getPlayerType())) {

            Clog.r(TAG, "onFragmentStarted - grid");
            resizeLiveViewGrid();
        }
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment f) {
        Clog.r(TAG, "onFragmentStopped : " + f);

        if ((f instanceof LiveClassicListFragment &&
                needResizeClassic(getPlayerType())) ||
                (f instanceof EpgGridFragment &&
                        needResizeGrid(getPlayerType()))) {

            resizeLiveViewFull();
        }
    }
}

/**
 * Stops DVB playback the tuner reports as not playable. The main and PIP slots are checked
 * separately.
 */
private class TunerNotPlayableRunnable implements Runnable {
    @Override
    public void run() {
        LivePlayer livePlayer = getLivePlayer();

        final ServiceInfo mainService = LiveManager.getInstance().getChannelInfo();
        final ServiceInfo pipService = LiveManager.getInstance().getPipServiceInfo();

        final ServiceInfo _dvbMainService = DvbManager.get().getChannelDataMain().getServiceInfo();
        final ServiceInfo _dvbPipService = DvbManager.get().getChannelDataPip().getServiceInfo();

        Clog.d(TAG, "TunerNotPlayableRunnable - main service: "
                + ((mainService != null) ? (mainService.getName() + "/" + mainService.getUniqueId()) : "null")
                + ", pipServiceInfo: "
                + ((pipService != null) ? (pipService.getName() + "/" + pipService.getUniqueId()) : "null")
                + ", dvbMainService: "
                + ((_dvbMainService != null) ? (_dvbMainService.getName() + "/" + _dvbMainService.getUniqueId()) : "null")
                + ", dvbPipService: "
                + ((_dvbPipService != null) ? (_dvbPipService.getName() + "/" + _dvbPipService.getUniqueId()) : "null"));

        // The main channel stops only if it is the DVB service in the tuner's main slot, has a
        // last URL, and playback control is available.
        if (mainService != null && mainService.isDvb() && mainService.equals(_dvbMainService)) {
            String lastUrl = livePlayer.getLastUrl();

            if (lastUrl != null && ((LiveExoPlayer) livePlayer).isPlaybackControlAvailable()) {
                Clog.d(TAG, "TunerNotPlayableRunnable - stop main channel");

                livePlayer.requestStopPlayback(true);
                enableLiveExoShutter(true);
            }
        }

        // PIP stops under the same conditions for the tuner's PIP slot, and the TV page then shows
        // its PIP shutter.
        if (pipService != null && pipService.isDvb() && pipService.equals(_dvbPipService)) {
            String lastPipUrl = LiveManager.getInstance().getLastExoPipUrl();

            if (lastPipUrl != null && LiveManager.getInstance().isPipMode()) {
                Clog.d(TAG, "TunerNotPlayableRunnable - stop pip channel");
                LiveManager.getInstance().stopPipPlayback();

                Fragment fragment = getResumedFragmentTop();

                if (fragment instanceof LiveFragmentTv) {
                    ((LiveFragmentTv) fragment).enablePipExoShutter(true);
                }
            }
        }
    }
}

/**
 * Shows the live page for the requested service type after connecting. A negative type uses the
 * current one. Without channels it opens the main menu.
 */
private class LiveConnectCallback extends BaseConnectCallback {
    int svcType = -1;

    public LiveConnectCallback(int serviceType) {
        svcType = serviceType;
    }

    @Override
    public void onComplete(MolServerInfo connectedServerInfo, int satIndex) {
        Log.d("LiveConnectCallback", "onComplete molServerInfo: " + connectedServerInfo
                + " satIndex: " + satIndex);

        if (LiveManager.getInstance().hasChannels()) {
            if (svcType >= 0)
                gotoLiveFragment(svcType);
            else
                gotoLiveFragment(LiveManager.getInstance().getServiceType());
        } else {
            gotoMainMenu();
        }
    }
}

private class RecentChannelConnectCallback extends BaseConnectCallback {
    HistoryChannelInfo info;

    RecentChannelConnectCallback(HistoryChannelInfo info) {
        this.info = info;
    }

    @Override
    public void onComplete(MolServerInfo connectedServerInfo, int satIndex) {
        Log.d("RecentChannelConnectCallback", "onComplete molServerInfo: " + connectedServerInfo
                + " satIndex: " + satIndex);

        // The recent group and channel are applied in LiveManager before the TV page is built, so
        // the page opens on them.
        LiveManager.getInstance().changeGroupNChannelFromRecent(info);
        gotoLiveFragment(TVConstants.ServiceType.TV);
    }
}

private abstract class BaseConnectCallback implements ConnectProgressFragment.OnConnectResultListener {

    @Override
    public void onFail(MolServerInfo connectedServerInfo, int errorCode, String msg) {
        Clog.r("BaseConnectCallback", "onFail errCode = " + errorCode);

        // Error code 1 pops the progress page and shows the main menu without a dialog. Other
        // codes show the failure dialog.
        if (errorCode == 1) {
            getSupportFragmentManager().popBackStack("ConnectProgressFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            gotoMainMenu();
        } else {
            showConnectFailDialog(errorCode, msg);
        }
    }

    @Override
    public void onConnectStatus(MolServerInfo connectedServerInfo, int eventCode) {
        Clog.r("BaseConnectCallback", "onConnectStatus status = " + eventCode);
    }
}
}
