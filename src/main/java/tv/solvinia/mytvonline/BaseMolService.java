/*
 * Abstract Android service that decides, on each start, what the app does next: report that no
 * portal exists, reconnect to the last server, handle an alarm, or resume a recent live channel or
 * VOD item. onStartCommand first gets the subclass services bound and holds a reserved intent in
 * mLastIntent until handleServiceBounded replays it. checkConditions turns an intent into a
 * CheckedConditions record, and startProcess acts on it, either through the OnServiceListener or
 * by starting activities. When startProcess returns false, the record stays in mCheckedConditions
 * and is retried when setOnServiceListener registers a listener or when checkConditions runs
 * again. A broadcast receiver stops this service and starts MolService on an "fserver_restart"
 * action, and forwards system shutdown to onShutDown.
 */
package tv.solvinia.mytvonline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import tv.solvinia.formulerlib.config.TAlarmType;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.activate.ActivateManager;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.alarm.model.AlarmNotifyItem;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.ConnectionsManagerBase;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteProvider;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.model.HistoryChannelInfo;
import tv.solvinia.mytvonline.live.model.PendingItem;
import tv.solvinia.mytvonline.live.model.RecentVodPendingItem;
import tv.solvinia.mytvonline.live.player.PlayerType;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.vod.VodListActivity;
import tv.solvinia.mytvonline.vod.VodManager;

public abstract class BaseMolService extends Service {

    private final static String TAG = "BaseMolService";

    /**
     * Callbacks to the client registered through setOnServiceListener, invoked from startProcess.
     * Most condition types cannot complete until one is set.
     */
    public interface OnServiceListener {
        void hasNoPortal();
        void hasNoLastConnectedServer();

        // started by alarm
        void onStartedByAlarmReady(MolServerInfo connectedServer);
        void onStartedByAlarmFirePlay(ServiceInfo alarmChannel, GroupItem alarmGroup);
        void onAlarmRecordFired(ServiceInfo channel, GroupItem group, AlarmItem item, int rootUid);

        // started by live or recent channel
        void onSystemServiceConnected();
        void onStartedByLive(MolServerInfo toConnectServer, int serviceType);
        void onStartedByRecentChannel(MolServerInfo toConnectServer, HistoryChannelInfo historyChannel);
    }

    /**
     * Null until setOnServiceListener is called. While it is null, several startProcess branches
     * return false, so the pending condition is kept for a later retry.
     */
    OnServiceListener mServiceCallback = null;

    /**
     * Result of checkConditions. It holds the start type chosen from the intent action, the server
     * still to be connected (null when it is already the stacked connected server or none
     * applies), and the item to resume, which startProcess casts according to the type.
     */
    private static class CheckedConditions {
        private int type;
        private MolServerInfo molServerInfo;
        private PendingItem pendingItem;

        @Override
        public String toString() {
            return "CheckedConditions{" +
                    "startType=" + type +
                    ", molServerInfo=" + molServerInfo +
                    ", pendingItem=" + pendingItem +
                    '}';
        }
    }

    /**
     * Condition not yet handled. It survives across calls until startProcess returns true, is
     * replaced whenever an intent with an action reaches checkConditions, and is dropped in
     * onDestroy.
     */
    private CheckedConditions mCheckedConditions;

    /**
     * Hooks supplied by the concrete service. onInitialize runs in onCreate before the receiver is
     * registered. bindServices is called from onStartCommand whenever isServicesBound reports
     * false. handleServiceBounded is the method that replays the held intent once binding is done.
     */
    protected abstract void onInitialize();
    protected abstract void bindServices();
    protected abstract boolean isServicesBound();
    protected abstract void onRelease();
    protected abstract IBinder getBinder();

    protected abstract void onShutDown();
    protected abstract void onPreAlarmReady();
    protected abstract void onPostAlarmReady();

    /**
     * Reached only for a fired alarm whose type is Alarm_Play's recording counterpart
     * (Alarm_Recording), and it runs whether or not a listener is set.
     */
    protected abstract void onAlarmRecordFired(ServiceInfo channel, GroupItem group, AlarmItem item);
    /**
     * Both receive the alarm id from handleAlarmFireConditions. The first is called when the alarm
     * is missing from the reloaded list, the second when its channel cannot be found in the live
     * data.
     */
    abstract void handleInvalidAlarmItem(int rootUid);
    abstract void handleInvalidAlarmChannel(int rootUid);

    @Override
    public void onCreate() {
        super.onCreate();
        Clog.r(TAG, "onCreate");

        onInitialize();

        // The receiver is registered at system high priority for the restart and shutdown actions,
        // and is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("fserver_restart");
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Runs once the subclass services are bound. It starts the activation check if it has not been
     * done, then processes the intent held back by onStartCommand. A null held intent still lets
     * an earlier pending condition be retried.
     */
    protected void handleServiceBounded() {
        Clog.r(TAG, "handleServiceBounded");

        if (!ActivateManager.getInstance().isActivateChecked()) {
            ActivateManager.getInstance().checkActivate();
        }

        checkConditions(mLastIntent);
        // Cleared after use so that a later bind does not replay the same intent.
        mLastIntent = null;
    }

    /**
     * Reserved intent that arrived while the services were unbound. Only the latest one is kept,
     * so an earlier held intent is overwritten before it is processed.
     */
    private Intent mLastIntent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With an invalid system service version, no intent is processed and nothing is bound.
        // Only a toast is shown, yet START_STICKY is still returned.
        if (MolUtils.isValidSystemServiceVersion(this)) {
            boolean isServicesBound = isServicesBound();
            boolean isReservedIntent = isReservedIntent(intent);

            Clog.r(TAG, "onStartCommand - intent : " + intent
                    + ", flags = " + flags + ", startId = " + startId
                    + ", isSystemServiceBound: " + isServicesBound + ", isReservedIntent: " + isReservedIntent);

            // While bound, reserved intents are handled at once and all other intents are ignored.
            // While unbound, a reserved intent is held and binding is requested; for example, an
            // ACTION_ALARM_FIRE that arrives before binding is handled later in
            // handleServiceBounded. A non-reserved intent still triggers binding, after which
            // handleServiceBounded sees a null intent.
            if (isServicesBound) {
                if (isReservedIntent) {
                    mLastIntent = null;
                    checkConditions(intent);
                }
            } else {
                if (isReservedIntent) {
                    Clog.r(TAG, "onStartCommand - reserved intent received: " + intent);
                    mLastIntent = intent;
                }
                bindServices();
            }
        } else {
            Clog.e(TAG, "onStartCommand - inValidSystemServiceVersion");
            Toast.makeText(this,
                    "System version mismatch",
                    Toast.LENGTH_SHORT).show();
        }

        // START_STICKY makes the system recreate the service after it is killed. The intent passed
        // in then is null, which isReservedIntent treats as not reserved.
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Clog.r(TAG, "onDestroy");

        // The pending condition is dropped here so that a later listener registration cannot act
        // on it after destruction.
        unregisterReceiver(mReceiver);
        mCheckedConditions = null;
        onRelease();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Clog.r(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * NEW_TASK is needed because the activity is started from a service context. CLEAR_TOP
     * together with SINGLE_TOP reuses an existing LiveActivity on top instead of stacking a second
     * one, and the action tells it why it was opened.
     */
    protected Intent getLiveIntent(String action) {
        Intent intent = new Intent(BaseMolService.this, LiveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        return intent;
    }

    /**
     * Carries the resume item and the server to connect, which is null when that server is already
     * connected. It is launched only after the live intent in startActivities, so the VOD list
     * sits above LiveActivity.
     */
    protected Intent getVodIntent(MolServerInfo molInfo, RecentVodPendingItem recentVodInfo) {
        Intent intent = new Intent(this, VodListActivity.class);
        intent.putExtra("solvinia.intent.extra.EXTRA_RECENT_VOD_PENDING_ITEM", recentVodInfo);
        intent.putExtra("solvinia.intent.extra.EXTRA_NEED_TO_CONNECT_SERVER", molInfo);
        return intent;
    }

    /**
     * Maps the intent action to a condition and then tries to run it. When no server is registered
     * at all, any action gives type 10. For example, ACTION_STARTED_BY_RECENT_LIVE with server_id
     * 3 gives type 120, server 3 unless it is already the stacked connected server, and a
     * HistoryChannelInfo to resume.
     */
    private void checkConditions(Intent intent) {
        Clog.r(TAG, "checkConditions - intent: " + intent);

        // without a usable intent, conditions kept from earlier are still processed
        if (intent != null && intent.getAction() != null) {
            // A fresh record discards any condition still pending from an earlier intent, even one
            // that was never run.
            mCheckedConditions = new CheckedConditions();

            if (hasRegisteredServer()) {
                MolServerInfo lastConnectedServer;
                switch (intent.getAction()) {
                    // Type 110 takes its server from the bundle's db_id and reloads the alarm
                    // list. onPreAlarmReady runs only when a different server has to be connected
                    // while some connection is currently up.
                    case "ACTION_ALARM_GOTO_LIVE":
                        mCheckedConditions.type = 110;
                        mCheckedConditions.molServerInfo = checkServerToConnect(getAlarmReadyServer(intent.getBundleExtra("EXTRA_ALARM_GOTO_LIVE")));

                        AlarmManager.getInstance().updateAlarmList();

                        if (mCheckedConditions.molServerInfo != null
                                && ConnectionsManager.getInstance().isServerConnected()) {
                            onPreAlarmReady();
                        }
                        break;
                    case "ACTION_ALARM_FIRE":
                        // Type 111 resolves the bundle into an AlarmNotifyItem, or null when any
                        // check fails. The bundle is cleared afterwards, once its values have been
                        // read.
                        mCheckedConditions.type = 111;

                        Bundle bundle = intent.getBundleExtra("EXTRA_ALARM_FIRE");
                        mCheckedConditions.pendingItem = handleAlarmFireConditions(bundle);
                        bundle.clear();
                        break;
                    case "ACTION_STARTED_BY_RECENT_LIVE":
                        // Type 120 reads its values from the intent extras. A missing server_id or
                        // group_id falls back to -1, and the unique id and url may be null.
                        mCheckedConditions.type = 120;

                        Bundle recentLiveInfo = intent.getExtras();
                        int dbId = recentLiveInfo.getInt("server_id", -1);
                        int groupId = recentLiveInfo.getInt("group_id", -1);
                        String uniqueId = recentLiveInfo.getString("unique_channel_id");
                        String url = recentLiveInfo.getString("url");

                        Clog.r(TAG, "buildStartHistoryChannelCondition dbId:" + dbId + ", groupId:" + groupId
                                + ", uniqueId:" + uniqueId);

                        mCheckedConditions.molServerInfo = checkServerToConnect(MOLTvManager.getInstance().molGetServerInfo(dbId));
                        mCheckedConditions.pendingItem = new HistoryChannelInfo(groupId, uniqueId, url);
                        break;
                    case "ACTION_STARTED_BY_RECENT_VOD":
                        // Type 121 takes both the resume item and its server from the parcelable
                        // extra.
                        Bundle extras = intent.getExtras();
                        RecentVodPendingItem recentVodInfo = extras.getParcelable("EXTRA_STARTED_BY_RECENT_VOD");
                        lastConnectedServer = MOLTvManager.getInstance().molGetServerInfo(recentVodInfo.getDbId());
                        mCheckedConditions.molServerInfo = checkServerToConnect(lastConnectedServer);
                        mCheckedConditions.type = 121;
                        mCheckedConditions.pendingItem = recentVodInfo;
                        break;
                    // Of the reserved actions, only ACTION_STARTED_BY_LIVE reaches this branch,
                    // because mLastIntent and the intents passed in hold only reserved actions. It
                    // gives type 11 without a last server and type 100 with one.
                    // getLastConnectedServer can throw while in activate mode.
                    default:
                        lastConnectedServer = getLastConnectedServer();

                        if (lastConnectedServer == null) {
                            mCheckedConditions.type = 11;
                        } else {
                            mCheckedConditions.type = 100;
                            mCheckedConditions.molServerInfo = checkServerToConnect(lastConnectedServer);
                        }

                        break;
                }
            } else {
                // No registered server and no recorded last server type means type 10 whatever the
                // action, so even an alarm intent ends in hasNoPortal.
                mCheckedConditions.type = 10;
                mCheckedConditions.molServerInfo = null;
            }
        }

        // The condition is cleared only when startProcess reports it as done. Otherwise it waits
        // for setOnServiceListener or the next call here.
        if (mCheckedConditions != null && startProcess(mCheckedConditions)) {
            mLastIntent = null;
            mCheckedConditions = null;
        }
    }

    /**
     * Dispatches on the condition type and returns false when the work still needs a listener.
     * Types 110 and 120 run a fallback without a listener (onPostAlarmReady, or launching
     * LiveActivity) but still return false, so the listener is called later as well. Types 111 and
     * 121 never need a listener and always return true.
     */
    private boolean startProcess(CheckedConditions checkedCondition) {
        Clog.r(TAG, "startProcess: " + checkedCondition);

        switch (checkedCondition.type) {
            case 10:
                if (mServiceCallback == null) {
                    return false;
                }
                mServiceCallback.hasNoPortal();
                break;
            case 11:
                if (mServiceCallback == null) {
                    return false;
                }
                mServiceCallback.hasNoLastConnectedServer();
                break;
            case 110:
                if (mServiceCallback == null) {
                    onPostAlarmReady();
                    return false;
                } else {
                    mServiceCallback.onStartedByAlarmReady(checkedCondition.molServerInfo);
                }
                break;
            case 111:
                // The item is null when handleAlarmFireConditions rejected the alarm. The
                // condition still counts as done and is not retried.
                AlarmNotifyItem alarmNotifyItem = (AlarmNotifyItem)checkedCondition.pendingItem;
                if (alarmNotifyItem == null) {
                    break;
                }

                switch (alarmNotifyItem.getAlarmItem().getAlarm().getType()) {
                    case TAlarmType.Alarm_Play:
                        if (mServiceCallback != null) {
                            mServiceCallback.onStartedByAlarmFirePlay(alarmNotifyItem.getAlarmChannel(), alarmNotifyItem.getAlarmGroup());
                        }
                        break;
                    case TAlarmType.Alarm_Recording:
                        onAlarmRecordFired(alarmNotifyItem.getAlarmChannel(), alarmNotifyItem.getAlarmGroup(), alarmNotifyItem.getAlarmItem());
                        break;
                    default:
                        Clog.e(TAG, "TYPE_ALARM_FIRE - do not handle - alarm type:" + alarmNotifyItem.getAlarmItem().getAlarm().getType());
                        break;
                }
                break;
            case 120:
                if (mServiceCallback == null) {
                    // The live player is created if missing, using the player type for the current
                    // service type, before LiveActivity is launched.
                    if (((MyTvOnlineApp)getApplication()).getLivePlayer() == null) {
                        ((MyTvOnlineApp)getApplication()).initLivePlayer(PlayerType.getPlayerType(LiveManager.getInstance().getServiceType()));
                    }

                    startActivity(getLiveIntent("ACTION_STARTED_BY_RECENT_LIVE"));
                    return false;
                } else {
                    mServiceCallback.onStartedByRecentChannel(checkedCondition.molServerInfo, (HistoryChannelInfo) checkedCondition.pendingItem);
                }
                break;
            case 121:
                // Both activities are started in this order, so going back from the VOD list lands
                // on LiveActivity. The live intent carries an empty action.
                startActivities(new Intent[] {
                        getLiveIntent(""),
                        getVodIntent(checkedCondition.molServerInfo, (RecentVodPendingItem) checkedCondition.pendingItem)
                });
                break;
            case 100:
                if (mServiceCallback == null) {
                    return false;
                }
                // A null server means the last server is already the stacked connected one, so the
                // current service type is used. Otherwise the service type of that server's last
                // channel is used.
                int serviceType = checkedCondition.molServerInfo == null ? LiveManager.getInstance().getServiceType()
                        : LiveManager.getInstance().getLastChannelInfo(checkedCondition.molServerInfo.getId()).getServiceType();
                mServiceCallback.onStartedByLive(checkedCondition.molServerInfo, serviceType);
                break;
            default:
                Clog.r(TAG, "startProcess - invalid condition");
                break;
        }

        return true;
    }

    /**
     * In activate mode it returns the activation server and throws IllegalArgumentException if
     * there is none. Otherwise it returns the last connected server from ConnectionsManager, which
     * may be null.
     */
    public static MolServerInfo getLastConnectedServer() {
        MolServerInfo molInfo;

        if (ActivateManager.getInstance().isActivateMode()) {
            molInfo = ActivateManager.getInstance().getActivateMolServerInfo();
            if (molInfo == null) {
                throw new IllegalArgumentException("getLastConnectedServer - couldn't found activate server");
            }
        } else {
            molInfo = ConnectionsManager.getInstance().getLastConnectedMolServerInfo();
        }

        Clog.r(TAG, "getLastConnectedServer - ret: " + (molInfo != null ? molInfo.getId() + "/" + molInfo.getName() : "null"));
        return molInfo;
    }

    /**
     * Returns null when the target is already the server on the connection stack, meaning no new
     * connection is needed. In that case the server's data is reloaded first if
     * ConnectionsManager's db id differs. For example, with stack server 5, target 5 and db id 2,
     * the data is refreshed and null is returned; with target 7, server 7 is returned.
     */
    private MolServerInfo checkServerToConnect(MolServerInfo serverToConnect) {
        MolServerInfo connectedServer = ConnectionsManager.getInstance().getConnectedServerFromStack();

        Clog.d(TAG, "checkServerToConnect - stack connected server: " + ConnectionsManagerBase.molServerInfoToSimpleString(connectedServer)
                + ", ConnectionsManager db id: " + ConnectionsManager.getInstance().getDbId()
                + ", serverToConnect: " + ConnectionsManagerBase.molServerInfoToSimpleString(serverToConnect));

        if (connectedServer != null && serverToConnect != null && connectedServer.getId() == serverToConnect.getId()) {
            if (ConnectionsManager.getInstance().getDbId() != serverToConnect.getId()) {
                refreshConnectedServerData(serverToConnect);
            }
            return null;
        }

        return serverToConnect;
    }

    private MolServerInfo getAlarmReadyServer(Bundle alarmGotoLive) {
        int dbId = alarmGotoLive.getInt("db_id", -1);
        // A missing db_id gives -1, so the result is null and type 110 continues with no server.
        if (dbId >= 0) {
            return MOLTvManager.getInstance().molGetServerInfo(dbId);
        } else {
            Clog.r(TAG, "buildAlarmReadyItem - invalid db id");
        }
        return null;
    }

    /**
     * Checks the fired alarm step by step and returns null at the first failure: a negative db id,
     * an id above 60, an alarm missing from the list, or a missing channel. The last two also call
     * the matching abstract handler.
     */
    private AlarmNotifyItem handleAlarmFireConditions(Bundle alarmFireItemData) {
        int dbId = alarmFireItemData.getInt("db_id", -1);
        int rootUid = alarmFireItemData.getInt("alarm_id", -1);

        Clog.r(TAG, "handleAlarmFireConditions - dbId: " + dbId
                + ", alarmType: " + alarmFireItemData.getInt("alarm_type", -1)
                + ", groupId: " + alarmFireItemData.getInt("group_id", -2)
                + ", svcId: " + alarmFireItemData.getLong("svc_id", -1L)
                + ", tsId: " + alarmFireItemData.getInt("ts_id", -1)
                + ", netId: " + alarmFireItemData.getInt("net_id", -1)
                + ", tpId: " + alarmFireItemData.getInt("tp_id", -1));

        if (dbId < 0) {
            Clog.r(TAG, "handleAlarmFireConditions - invalid db id: " + dbId);
            return null;
        }

        // Alarm ids above 60 are dropped before any lookup.
        if (rootUid > 60) {
            Clog.r(TAG, "handleAlarmFireConditions - ignore instance record alarm");
            return null;
        }

        // The list is reloaded before the lookup so that an alarm stored since the last load can
        // be found.
        AlarmManager.getInstance().updateAlarmList();

        AlarmItem alarmItem = AlarmManager.getInstance().getAlarm(rootUid);
        if (alarmItem == null) {
            handleInvalidAlarmItem(rootUid);
            return null;
        }

        // Syncs the manager data with the stacked connected server before the channel lookup, so
        // the search runs against that server's channels. When nothing is connected, the lookup
        // uses whatever data is already loaded.
        MolServerInfo currentConnectedServer = ConnectionsManager.getInstance().getConnectedServerFromStack();
        if (currentConnectedServer == null) {
            Clog.r(TAG, "handleAlarmFireConditions - server disconnected");
        } else {
            if (ConnectionsManager.getInstance().getDbId() != currentConnectedServer.getId()) {
                Clog.r(TAG, "handleAlarmFireConditions - refresh connected server data");
                refreshConnectedServerData(currentConnectedServer);
            }
        }

        // The channel is searched with a first argument of 0 and the alarm channel's id, ts, net
        // and tp ids.
        ServiceInfo alarmChannel = LiveManager.getInstance().getChannelInfoInAll(0, alarmItem.getChannel().getId(),
                                                                                    alarmItem.getChannel().getTsId(), alarmItem.getChannel().getNetId(),
                                                                                    alarmItem.getChannel().getTpId());
        if (alarmChannel == null) {
            Clog.r(TAG, "handleAlarmFireConditions - couldn't found alarm channel - " + alarmItem);
            handleInvalidAlarmChannel(rootUid);
            return null;
        }

        GroupItem alarmGroup = LiveManager.getInstance().getGroup(alarmItem.getChannel().getGroupId());

        // If the stored group no longer exists, group 65535 is used for OTT DVB channels and the
        // all-channels group otherwise. The chosen id is written back into the alarm's channel.
        if (alarmGroup == null) {
            if (LiveManager.getInstance().isOttDvbChannel(alarmChannel)) {
                alarmGroup = LiveManager.getInstance().getGroup(65535);
            } else {
                alarmGroup = LiveManager.getInstance().getAllGroup();
            }

            alarmItem.getChannel().setGroupId(alarmGroup.getId());
        }

        Clog.d(TAG, "handleAlarmFireConditions alarmChannel: " + alarmChannel + ", alarmItem: " + alarmItem + ", alarmGroup: " + alarmGroup + ", maxConnection: " + ConnectionsManager.getInstance().getMaxConnection() + ", connectedServer: " + ConnectionsManager.getInstance().connectedServerToString());

        return new AlarmNotifyItem(rootUid, alarmItem, alarmChannel, alarmGroup);
    }

    /**
     * For portal and playlist servers, the stacked connection bundle is required. Favorites,
     * connection info, live data, EPG and VOD are then reloaded in that order for the server. A
     * DVB-T2 server is reconnected instead, and any other type is left untouched.
     */
    protected void refreshConnectedServerData(MolServerInfo molInfo) {
        Clog.r(TAG, "refreshConnectedServerData - serviceType : " + LiveManager.getInstance().getServiceType());

        if (molInfo.getType() == MolServerInfo.TYPE_PORTAL
                || molInfo.getType() == MolServerInfo.TYPE_PLAYLIST) {

            Bundle bundle = ConnectionsManagerBase.getStackConnectedServerInfo(molInfo);
            if (bundle != null) {
                LiveFavoriteProvider.getInstance().init(getApplicationContext(), molInfo.getId(), molInfo.getType());
                ConnectionsManager.getInstance().refreshServerInfo(molInfo, bundle);

                LiveManager.getInstance().refreshServerData(molInfo.getId());

                EpgManager.getInstance().startEpgService(this);

                VodManager.get().start(molInfo.getId(), molInfo.getType());
            } else {
                Clog.r(TAG, "refreshConnectedServerData - failed to load connected server info");
            }

        } else if (molInfo.getType() == MolServerInfo.TYPE_DVB_T2) {
            ConnectionsManager.getInstance().connectDvb(this, molInfo);
        }
    }

    private static boolean hasRegisteredServer() {
        Clog.r(TAG, "hasRegisteredServer");
        // True when the TV manager has registered servers or when a last connected server type has
        // been recorded, meaning a value of 0 or more.
        return MOLTvManager.getInstance().hasRegisteredServers() || (ConnectionsManager.getInstance().getLastConnectedMolServerType() >= 0);
    }

    /**
     * Setting a listener reports the system service connection if its binder exists, then retries
     * the pending condition. Passing null only clears the listener.
     */
    public void setOnServiceListener(OnServiceListener listener) {
        Clog.d(TAG, "setOnServiceListener");

        mServiceCallback = listener;

        if (mServiceCallback != null) {
            if (MOLTvManager.getInstance().existTVServiceBinder()) {
                mServiceCallback.onSystemServiceConnected();
            }

            if (mCheckedConditions != null && startProcess(mCheckedConditions)) {
                mLastIntent = null;
                mCheckedConditions = null;
            }
        }
    }

    /**
     * Exactly five actions count as reserved. A null intent or a null action is not reserved.
     */
    private boolean isReservedIntent(Intent intent) {
        boolean isReservedIntent = false;
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals("ACTION_ALARM_GOTO_LIVE")
                    || action.equals("ACTION_ALARM_FIRE")
                    || action.equals("ACTION_STARTED_BY_LIVE")
                    || action.equals("ACTION_STARTED_BY_RECENT_LIVE")
                    || action.equals("ACTION_STARTED_BY_RECENT_VOD")) {
                isReservedIntent = true;
            }
        }

        return isReservedIntent;
    }

    /**
     * Actions are compared ignoring case. A restart stops this service and starts MolService; a
     * shutdown calls onShutDown.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Clog.r(TAG, "onReceive action = " + intent.getAction());

            if (intent.getAction().equalsIgnoreCase("fserver_restart")) {
                stopSelf();
                startService(new Intent(context, MolService.class));
            } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
                onShutDown();
            }
        }
    };
}
