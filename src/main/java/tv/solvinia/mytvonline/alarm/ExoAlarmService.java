/*
 * Carries out a fired recording alarm as a short-lived started service. onStartCommand reads the
 * alarm item, channel, group and command from the intent, and handleAlarm picks a path by command.
 * The background commands get a stream URL, either by tuning the DVB tuner or by asking the TV
 * manager for an OTT live URL, and then start a background recording. The live commands wait for
 * the application's live player to play the alarm channel and record from it. Listener callbacks
 * are posted to one handler, success calls stopSelf, failAlarm aborts the alarm and stops the
 * service, and a two-minute timeout stops it if no path finishes first.
 */
package tv.solvinia.mytvonline.alarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolStorageUtils;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.player.LivePlayer;
import tv.solvinia.mytvonline.live.player.PlayerType;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

public class ExoAlarmService extends Service {

    /**
     * Two minutes (2 * 60 * 1000 = 120000 ms), counted from the first accepted start command,
     * before message 1 stops the service.
     */
    private static final int FINISHER_TIMEOUT_MILISEC = (60 * 2) * 1000;

    /**
     * Stays null until an intent is accepted. onStartCommand uses it to ignore later alarms, and
     * failAlarm reads the alarm number from it.
     */
    private AlarmItem mAlarmItem;
    /**
     * The channel the alarm must record. Every callback compares the reported or tuned channel
     * with it using equals before recording.
     */
    private ServiceInfo mAlarmChannelInfo;
    /**
     * The application-wide player. It is fetched, or created, in handleAlarm.
     */
    private LivePlayer mLivePlayer;

    private UiHandler mHandler;

    /**
     * Registered only by commands 2000 and 2001. The first channel change either starts the live
     * recording, when the live channel equals the alarm channel, or fails the alarm with flag 9.
     */
    private LivePlayer.OnLivePlayerListener mLivePlayerListener
            = new LivePlayer.OnLivePlayerListener() {
        @Override
        public void onChannelChanged() {
            ServiceInfo liveChannel = LiveManager.getInstance().getChannelInfo();
            Clog.r(TAG, "onChannelChanged liveChannel:" + liveChannel);

            if (liveChannel != null && liveChannel.equals(mAlarmChannelInfo)) {
                startLiveRecording();
            } else {
                failAlarm(9,
                        "onChannelChanged - mismatch channel");
            }
        }
    };

    private static final String TAG = "ExoAlarmService";
    @Override
    public void onCreate() {
        super.onCreate();
        Clog.r(TAG, "onCreate");

        // Must exist before onStartCommand, which queues the timeout message on it.
        mHandler = new UiHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Clog.r(TAG, "onStartCommand - intent: " + intent);
        // A null intent is a sticky restart by the system. If no alarm is held, message 100 stops
        // the service; if one is in progress, it is left running.
        if (intent != null) {
            // Only one alarm is handled per service instance, so later intents that arrive while
            // an alarm is held are logged and dropped.
            if (mAlarmItem == null) {
                // message 1: alarm fire timeout
                mHandler.removeMessages(1);
                // The timeout is armed before handling starts, so a path that never gets a
                // callback still ends the service. removeMessages keeps at most one timeout
                // pending.
                mHandler.sendEmptyMessageDelayed(1,
                        FINISHER_TIMEOUT_MILISEC);
                mAlarmItem = intent.getParcelableExtra("EXTRA_KEY_ALARM_ITEM");
                mAlarmChannelInfo = intent.getParcelableExtra("EXTRA_KEY_ALARM_CHANNEL");
                GroupItem alarmGroup = intent.getParcelableExtra("EXTRA_KEY_ALARM_GROUP");
                // An intent without a command falls back to 1000, a background recording.
                int command = intent.getIntExtra("EXTRA_KEY_COMMAND", 1000);
                handleAlarm(mAlarmChannelInfo, alarmGroup, command);
            } else {
                Clog.e(TAG, "already running. ignore" + " alarm");
            }
        } else {
            // intent == null 은 OS 에 의해서 죽었다가 다시 살아난 upstart 형태
            // intent 가 널인 경우 같으면서 뭔가를 처리하고 있는 중이라면 (mAlarmItem != null) 그대로 둔다
            if (mAlarmItem == null) {
                // message 100: invalid service state
                mHandler.sendEmptyMessage(100);
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the branch
        // above handles.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        Clog.r(TAG, "onDestroy");
        // Drops the timeout and any posted runnables so nothing runs after destruction. It then
        // unregisters all three listeners, even those that were never registered for this command.
        mHandler.removeCallbacksAndMessages(null);
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        if (mLivePlayer != null) {
            mLivePlayer.unregisterOnLivePlayerListener(mLivePlayerListener);
        }
        DvbManager.get().unregisterOnTuneListener(mOnTuneListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Makes sure a live player exists, then either starts the work for the command or registers
     * the listener whose callback will continue it. Each path later ends in startLiveRecording,
     * startBackGroundRecording or failAlarm.
     */
    private void handleAlarm(ServiceInfo alarmChannel, GroupItem alarmGroup, int command) {
        Clog.r(TAG, "handleAlarm alarm channel: " + alarmChannel
                + ", alarm group: " + alarmGroup
                + ", command:" + commandToString(command));

        // If the application has no player yet, one is created for the current live service type.
        mLivePlayer = ((MyTvOnlineApp) getApplication()).getLivePlayer();
        if (mLivePlayer == null) {
            ((MyTvOnlineApp) getApplication()).initLivePlayer(PlayerType.getPlayerType
                    (LiveManager.getInstance().getServiceType()));
            mLivePlayer = ((MyTvOnlineApp) getApplication()).getLivePlayer();
        }

        switch (command) {
            case 1000: {
                // tuneForBackgroundRecord returns a URL when one is available at once. A null
                // result means the URL has to wait for the tuner lock callback.
                if (alarmChannel.isDvb()) {
                    String tuneUrl = DvbManager.get().tuneForBackgroundRecord(alarmChannel);

                    if (tuneUrl == null) {
                        DvbManager.get().registerOnTuneListener(mOnTuneListener);
                    } else {
                        startBackGroundRecording(tuneUrl);
                    }
                } else {
                    // The listener is added before the request so the reply cannot arrive unheard.
                    // If the request returns nonzero, the listener is removed and the alarm fails
                    // with flag 11.
                    MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
                    int retCode = MOLTvManager.getInstance().appOttGetRealLiveUrl(
                            0,
                            alarmChannel.getServiceIndex());
                    if (retCode != 0) {
                        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
                        failAlarm(11,
                                " COMMAND_BG_REC - request failed result:" + retCode);
                    }
                }
                break;
            }
            // Switches the live channel and records in the background. A DVB channel whose PIN is
            // not allowed waits for the tuner lock, and any other channel waits for notify
            // messages such as service start or a real URL.
            case 1001: {
                if (alarmChannel.isDvb() && LiveManager.getInstance().
                        isLockChannelPinAllowed(alarmChannel) == false) {
                    DvbManager.get().registerOnTuneListener(mOnTuneListener);
                } else {
                    MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
                }

                int retCode = LiveManager.getInstance().changeChannel(alarmChannel, alarmGroup);
                // When the change is rejected, both listeners are removed, whichever one was
                // added, before failing with flag 11.
                if (retCode != 0) {
                    MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
                    DvbManager.get().unregisterOnTuneListener(mOnTuneListener);
                    failAlarm(11, " COMMAND_BG_REC_WITH_CHANGE_CHANNEL - request failed result:" + retCode);
                }
                break;
            }
            case 2000: {
                Clog.r(TAG, "start live recording");
                // If the player is already playing, recording starts at once. Otherwise the
                // listener waits for the player's next channel change.
                if (mLivePlayer.isPlaying()) {
                    startLiveRecording();
                } else {
                    Clog.r(TAG, "wait for live play");
                    mLivePlayer.registerOnLivePlayerListener(mLivePlayerListener);
                }
                break;
            }
            case 2001: {
                Clog.r(TAG, "prepare live changed channel recording");
                // When the channel PIN is allowed, the service waits for the player. A locked
                // channel falls back to the same waits as a background recording, but no channel
                // change is requested here.
                if (LiveManager.getInstance().isLockChannelPinAllowed(alarmChannel)) {
                    mLivePlayer.registerOnLivePlayerListener(mLivePlayerListener);
                } else {
                    Clog.r(TAG, "channel locked. prepare bg rec");
                    if (alarmChannel.isDvb()) {
                        DvbManager.get().registerOnTuneListener(mOnTuneListener);
                    } else {
                        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
                    }
                }
                break;
            }
            // An unknown command starts nothing, so only the timeout ends the service.
            default:
                break;
        }

    }

    /**
     * Records the live player's stream. An empty record path fails with flag 1, a nonzero recorder
     * result fails with flag 18, and success stops the service.
     */
    private void startLiveRecording() {
        String recordPath = getAlarmFireRecordPath();

        if (TextUtils.isEmpty(recordPath)) {
            failAlarm(1, "startLiveRecording - invalid record path");
        } else {
            int retCode = mLivePlayer.getPvrController().startAlarmRecord(this,
                    recordPath, mAlarmItem, mAlarmChannelInfo, MOLTvManager.getExtraRecordingTimeMinute());

            if (retCode != 0) {
                failAlarm(18, "startLiveRecording - rec failed");
            } else {
                stopSelf();
            }
        }
    }

    /**
     * Storage is checked before the URL, so a missing storage reports flag 1 even when the URL is
     * also empty.
     */
    private void startBackGroundRecording(String url) {
        Clog.r(TAG, "startBackGroundRecording - url: " + url);
        String recordPath = getAlarmFireRecordPath();

        if (TextUtils.isEmpty(recordPath)) {
            failAlarm(1, "startBackGroundRecording - invalid storage");
        } else if (url == null || url.isEmpty()) {
            failAlarm(12, "startBackGroundRecording - invalid url");
        } else {
            int retCode = mLivePlayer.getPvrController().startAlarmRecordBg(this,
                    recordPath, mAlarmItem, mAlarmChannelInfo, MOLTvManager.getExtraRecordingTimeMinute(), url);

            if (retCode == 0) {
                stopSelf();
            } else {
                // result 2 is reported as a storage error
                int failFlag;
                // Recorder result 2 becomes flag 1, the empty-storage message, and any other
                // nonzero result becomes flag 18; for example, result 5 gives flag 18.
                if (retCode == 2) {
                    failFlag = 1;
                } else {
                    failFlag = 18;
                }
                failAlarm(failFlag, "startBackGroundRecording - rec failed");
            }
        }
    }

    /**
     * Handles the reply to appOttGetRealLiveUrl. The checks run in order and the first one that
     * fails sets the flag; for example, the right channel reported on a non-main screen gives flag
     * 10, and only a reply that passes every check records.
     */
    private void handleReceiveLiveRealUrl(Bundle bundle) {
        int reqScreen = bundle.getInt("main_sub", -1);
        int reqSvcType = bundle.getInt("svc_type", -1);
        int reqSvcIndex = bundle.getInt("svc_index", -1);
        long reqSvcId = bundle.getLong("svc_id", -1);
        String url = bundle.getString("svc_url", null);

        Clog.r(TAG, "handleReceiveLiveRealUrl - screen type : " + reqScreen + ", svcType : " + reqSvcType + ", svcIndex : " + reqSvcIndex + ", svcId : " + reqSvcId);
        Clog.d(TAG, "handleReceiveLiveRealUrl - svcUrl : " + url);

        String errMsg = "";
        // -1 means no error. Any flag of 0 or more sends the alarm to failAlarm.
        int alarmFireErrFlag = -1;

        if (reqSvcType != LiveManager.getInstance().getServiceType()) {
            alarmFireErrFlag = 7;
            errMsg = "handleReceiveLiveRealUrl - invalid service type";
        } else {
            // The channel is looked up by service type and index across all channels, then
            // compared with the alarm channel.
            ServiceInfo realChannel = LiveManager.getInstance().getChannelInfoBySvcIndexInAll(reqSvcType, reqSvcIndex);
            if (realChannel == null) {
                alarmFireErrFlag = 8;
                errMsg = "handleReceiveLiveRealUrl - invalid channel";
            } else if (realChannel.equals(mAlarmChannelInfo) == false) {
                alarmFireErrFlag = 9;
                errMsg = "handleReceiveLiveRealUrl - mismatch channel info : alarm:" + mAlarmChannelInfo + ", change:" + realChannel;
            } else if (reqScreen != TVConstants.ScreenType.MAIN) {
                // only the main screen is accepted
                alarmFireErrFlag = 10;
                errMsg = "handleReceiveLiveRealUrl - invalid screen type";
            } else if (TextUtils.isEmpty(url)) {
                alarmFireErrFlag = 6;
                errMsg = "handleReceiveLiveRealUrl - invalid url";
            }
        }

        if (alarmFireErrFlag >= 0) {
            failAlarm(alarmFireErrFlag, errMsg);
        } else {
            startBackGroundRecording(url);
        }
    }

    /**
     * Callbacks are re-posted to mHandler so the handlers run on the handler's thread, one after
     * another. Messages other than the three below are ignored.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(final int msg, final Bundle bundle) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (msg) {
                        case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_LiveRealUrl: {
                            handleReceiveLiveRealUrl(bundle);
                            break;
                        }

                        case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_NotifyRealUrl:
                            handleNotifyRealUrl(bundle);
                            break;

                        case TTVNotifyMessage.NOTIFYMSG_SVC_Start: {
                            handleServiceStarted(bundle);
                            break;
                        }

                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * Same checks as handleReceiveLiveRealUrl, with three differences: the index key is "svc_idx",
     * a channel mismatch reports flag 15 instead of 9, and there is no screen-type check.
     */
    private void handleNotifyRealUrl(Bundle bundle) {
        int dbId = bundle.getInt("db_id");
        int reqSvcType = bundle.getInt("svc_type", -1);
        int reqSvcIdx = bundle.getInt("svc_idx", -1);
        long reqSvcId = bundle.getLong("svc_id", -1);
        String url = bundle.getString("svc_url", null);

        String errMsg = "";
        int alarmFireErrFlag = -1;

        Clog.r(TAG, "handleNotifyRealUrl" + " dbId:" + dbId + ", svcType:" + reqSvcType + ", svcIdx:" + reqSvcIdx + ", svcId:" + reqSvcId);
        Clog.d(TAG, "handleNotifyRealUrl" + " svcUrl:" + url);

        if (reqSvcType != LiveManager.getInstance().getServiceType()) {
            alarmFireErrFlag = 7;
            errMsg = "handleNotifyRealUrl - invalid service type";
        } else {
            ServiceInfo realChannel = LiveManager.getInstance().getChannelInfoBySvcIndexInAll(reqSvcType, reqSvcIdx);
            if (realChannel == null) {
                alarmFireErrFlag = 8;
                errMsg = "handleNotifyRealUrl - invalid channel";
            } else if (realChannel.equals(mAlarmChannelInfo) == false) {
                alarmFireErrFlag = 15;
                errMsg = "handleNotifyRealUrl - mismatch channel info : alarm:" + mAlarmChannelInfo + ", change:" + realChannel;
            } else if (TextUtils.isEmpty(url)) {
                alarmFireErrFlag = 6;
                errMsg = "handleNotifyRealUrl - invalid url";
            }
        }

        if (alarmFireErrFlag >= 0) {
            failAlarm(alarmFireErrFlag, errMsg);
        } else {
            startBackGroundRecording(url);
        }
    }

    /**
     * Reacts to a service start on the main screen. It passes the start to
     * LiveManager.onChannelChanged, and if the result is the DVB alarm channel, records from its
     * tuner URL. Starts of another service type or on PIP are only logged.
     */
    private void handleServiceStarted(Bundle bundle) {
        int screenType = bundle.getInt("svcHandle");
        int svcType = bundle.getInt("svcType");
        int svcIndex = bundle.getInt("svcIdx");

        Clog.r(TAG, "handleServiceStarted - screenType : "
                + screenType + ", svcType : " + svcType + ", svcIndex : "
                + svcIndex);

        // 라이브 서비스 타입 체크(라이브가 아닌경우 return)
        if (svcType != LiveManager.getInstance().getServiceType()) {
            Clog.e(TAG, "handleServiceStarted error: mismatch svc type -live svcType:" + LiveManager.getInstance().getServiceType());
            return;
        }

        if (screenType == TVConstants.ScreenType.PIP) {
            Clog.r(TAG, "handleServiceStarted - do not handle pip");
        } else if (screenType == TVConstants.ScreenType.MAIN) {

            // 채널 변경됨
            ServiceInfo serviceInfo = LiveManager.getInstance().onChannelChanged(screenType,
                    svcType, svcIndex);

            Clog.r(TAG, "handleServiceStarted - serviceInfo : " + serviceInfo);

            // Only a DVB alarm channel records here; non-DVB channels record through the URL
            // notifications, and any other channel is ignored.
            if (serviceInfo.isDvb() == true && serviceInfo.equals(mAlarmChannelInfo)) {
                String url = DvbManager.get().getUrl(serviceInfo);
                // A null DVB URL is only logged, so the timeout is what ends the service in that
                // case.
                if (url != null) {
                    Clog.r(TAG, "handleServiceStarted - dvbUrl : " + url);
                    startBackGroundRecording(url);
                } else {
                    Clog.r(TAG, "invalid dvb url");
                }
            }
        }
    }

    /**
     * Only the lock state is used. The frequency and bandwidth values are ignored.
     */
    private DvbManager.OnTuneListener mOnTuneListener = new DvbManager.OnTuneListener() {
        @Override
        public void onLockStateChanged(final int lockState, final int frequency,
                                       final int bandwidth, final long realFrequency, final int realBandwidth) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleTunerLocked(lockState);
                }
            });
        }
    };


    /**
     * The alarm channel may be on the main tuner or on the record tuner, so main is checked first
     * and then record. If neither matches, the target becomes null and the alarm fails with flag
     * 9.
     */
    private void handleTunerLocked(int state) {
        ServiceInfo targetChannel = DvbManager.get().getChannelDataMain().getServiceInfo();
        if (mAlarmChannelInfo.equals(targetChannel) == false) {
            targetChannel = DvbManager.get().getChannelDataRecord().getServiceInfo();
            if (mAlarmChannelInfo.equals(targetChannel) == false) {
                targetChannel = null;
            }
        }

        Clog.r(TAG, "handleTunerLocked - state: " + DvbManager.stateToString(state) + ", target channel:" + targetChannel);

        if (mAlarmChannelInfo.equals(targetChannel)) {
            // 101: tuner locked
            if (state == 101) {
                startBackGroundRecording(DvbManager.get().getUrl(targetChannel));
            } else {
                failAlarm(100, "handleTunerLocked - tuner lock failed");
            }
        } else {
            failAlarm(9, "handleTunerLocked - mismatch channel");
        }
    }

    /**
     * Builds the user-facing text: the base error string plus a detail chosen by flag. Some groups
     * also append the flag in parentheses; for example, flag 7 gives the base, a space, the
     * live-URL text and "(7)". Flags not listed, such as 9 or 15, give the base text alone.
     */
    public static String getAlarmErrorMessage(Context context, int alarmFireErrFlag) {
        String failMsg = context.getString(R.string.alarm_fire_error);

        Clog.r(TAG, "getAlarmErrorMessage errCode:" + alarmFireErrFlag);
        switch (alarmFireErrFlag) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                failMsg = failMsg + " " + context.getString(R.string.alarm_fire_error_live_real_url) + "(" + alarmFireErrFlag + ")";
                break;
            case 2:
                failMsg = failMsg + " " + context.getString(R.string.alarm_fire_error_not_enough_memory);
                break;
            case 100:
                failMsg = failMsg + " " + context.getString(R.string.alarm_fire_error_dvb_tuner_lock) + "(" + alarmFireErrFlag + ")";
                break;
            case 1:
            case 19:
                failMsg = failMsg + " " + context.getString(R.string.alarm_fire_error_empty_storage);
                break;
            case 3:
                failMsg = failMsg + " " + context.getString(R.string.alarm_fire_error_schedule_item);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
                failMsg = failMsg + " " + context.getString(R.string.alarm_fire_error_bg_channel_url) + "(" + alarmFireErrFlag + ")";
                break;
            case 4:
                failMsg = failMsg + " " + context.getString(R.string.alarm_fire_error_empty_channel);
                break;
            case 17:
            case 18:
                failMsg = failMsg + " " + context.getString(R.string.alarm_fire_error_exo_alarm_rec) + "(" + alarmFireErrFlag + ")";
                break;
        }
        return failMsg;
    }

    /**
     * Static so that it can be called without a service instance. It logs, aborts the alarm by
     * number through the TV manager and shows a long toast.
     */
    public static void failAlarm(Context context, int alarmNo, int alarmFireErrFlag, String logMsg) {
        Clog.e(TAG, "fail errCode:" + alarmFireErrFlag + ", log:" + logMsg);
        String failMsg = getAlarmErrorMessage(context, alarmFireErrFlag);

        Clog.e(TAG, "fail msg:" + failMsg);
        MOLTvManager.getInstance().appAlarmAbort(alarmNo);
        MolUtils.showToast(context, failMsg, Toast.LENGTH_LONG);
    }

    /**
     * Needs mAlarmItem to be set, since it reads the alarm number from it. Message 10 then stops
     * the service after the failure is reported.
     */
    private void failAlarm(int errType, String logMsg) {
        failAlarm(this, mAlarmItem.getAlarm().getNumber(), errType, logMsg);
        // message 10: alarm fire failed
        mHandler.sendEmptyMessage(10);
    }

    /**
     * Uses the temporary record preferences as a whole set when the main record path is empty.
     * Returns null when no matching storage is mounted, or when the mount path exists with less
     * than 512 MiB (536870912 bytes) free. If the mount path does not exist, the preference path
     * is still returned.
     */
    public static String getAlarmFireRecordPath() {
        PrefManager prefManager = PrefManager.getInstance();
        String recordPath = prefManager.getString("pref_record_path", null);
        String providerName = prefManager.getString("pref_record_device_name", null);
        int deviceType = prefManager.getInt("pref_record_device_type", -1);
        if (TextUtils.isEmpty(recordPath)) {
            recordPath = prefManager.getString("pref_temp_record_path", null);
            providerName = prefManager.getString("pref_temp_record_device_name", null);
            deviceType = prefManager.getInt("pref_temp_record_device_type", -1);
        }

        StorageInfo mountedStorageInfo = MolStorageUtils.getMountedStorageInfo
                (MOLTvManager.getInstance().getStorageInfoList(),
                        recordPath, providerName, deviceType);

        Clog.r(TAG, "getAlarmFireRecordPath mount storage = " + mountedStorageInfo);

        if (mountedStorageInfo == null) {
            Clog.e(TAG, "getAlarmFireRecordPath empty mounted storage");
            return null;
        } else {
            File storage = new File(mountedStorageInfo.getMountPath());
            Clog.r(TAG, "getAlarmFireRecordPath storage exist:" + storage.exists());
            if (storage.exists()) {
                // The free-space test, and the logging of total, usable and free space, runs only
                // when the mount directory exists.
                if (storage.getFreeSpace() < 512 * 1024 * 1024) {
                    Clog.e(TAG, "getAlarmFireRecordPath storage path:" + mountedStorageInfo.getMountPath());
                    Clog.e(TAG, "getAlarmFireRecordPath storage total:" + storage.getTotalSpace());
                    Clog.e(TAG, "getAlarmFireRecordPath storage usable:" + storage.getUsableSpace());
                    Clog.e(TAG, "getAlarmFireRecordPath storage free:" + storage.getFreeSpace());
                    return null;
                }
            }
        }
        return recordPath;
    }

    /**
     * Used only to make log lines readable.
     */
    private static String commandToString(int command) {
        switch (command) {
            case 1000:
                return "COMMAND_BG_REC";
            case 1001:
                return "COMMAND_BG_REC_WITH_CHANGE_CHANNEL";
            case 2000:
                return "COMMAND_LIVE_REC";
            case 2001:
                return "COMMAND_LIVE_REC_WITH_CHANGE_CHANNEL";
            default:
                break;
        }
        return "unkown";
    }

    /**
     * Holds the service through a WeakReference so that queued messages do not keep it reachable.
     * Messages 1 (timeout), 100 (invalid state) and 10 (failure) each call stopSelf.
     */
    private static class UiHandler extends Handler {

        WeakReference<ExoAlarmService> weakRef;

        UiHandler(ExoAlarmService ref) {
            weakRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    Clog.r(TAG, "alarm timeout. stop alarm service");
                    weakRef.get().stopSelf();
                    break;
                case 100:
                    Clog.r(TAG, "invalid state. stop alarm service");
                    weakRef.get().stopSelf();
                    break;
                case 10:
                    Clog.r(TAG, "alarm failed. stop alarm service");
                    weakRef.get().stopSelf();
                default:
                    break;
            }
        }
    }

}
