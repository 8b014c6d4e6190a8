/*
 * Binds the app to an external TV system service and wires MOLTvManager to it once the binder
 * passes a liveness check. bindTVService either announces an existing binder with the
 * ACTION_SYSTEM_CONNECTED broadcast or starts a bind. onServiceConnected then retries the bind
 * every second while the service is not alive. Once it is alive, it migrates saved last-server
 * values, registers notify, state and storage listeners, broadcasts the connected action, calls
 * the registered listener and starts the record and timeshift path check. That check retries
 * through MainHandler every three seconds up to a limit, and unbindTVService cancels every pending
 * retry before releasing the binder.
 */
package tv.solvinia.mytvonline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolStorageUtils;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.installer.InstallerManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.tvservice.OnTvStorageListener;

public class SystemServiceBindManager {
    /**
     * Held weakly, so each use dereferences it directly and the caller must keep the context valid
     * while bound.
     */
    private WeakReference<Context> mWeakContext;
    private OnSystemConnectionListener mSystemConnectionCallback;
    private MainHandler mHandler;
    /**
     * Counts path-check attempts since the last success or connection. updateRecordPath gives up
     * once it exceeds 3.
     */
    private int mUpdateRecordingPathCount;

    public interface OnSystemConnectionListener {
        void onSystemServiceConnected();
    }

    /**
     * Holds the manager weakly, so a queued retry message does not keep it reachable. Message 1 is
     * the delayed updateRecordPath retry.
     */
    private static class MainHandler extends Handler {
        private WeakReference<SystemServiceBindManager> weakRef;

        MainHandler(SystemServiceBindManager context) {
            weakRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    weakRef.get().updateRecordPath();
                    break;
            }
        }
    }

    public SystemServiceBindManager(Context context) {
        mUpdateRecordingPathCount = 0;
        mWeakContext = new WeakReference<Context>(context);
        mHandler = new MainHandler(this);
    }

    public void bindTVService() {
        Clog.r("SystemServiceBindManager", "bindTVService");
        // When MOLTvManager already holds a binder, no new bind is made. The connected broadcast
        // is sent again so receivers still learn the service is ready.
        if (MOLTvManager.getInstance().existTVServiceBinder()) {
            final Intent intent = new Intent("tv.solvinia.mytvonline.ACTION_SYSTEM_CONNECTED");
            mWeakContext.get().sendBroadcast(intent);
            return;
        }
        Intent intent = new Intent("tv.solvinia.service.BIND_TV_SERVICE");
        intent.setPackage("tv.solvinia.service.real");
        mWeakContext.get().bindService(intent, mTvServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindTVService() {
        Clog.r("SystemServiceBindManager", "unbindTVService");
        // Drops pending path-check retries and any delayed rebind posted by onServiceConnected, so
        // none of them runs after the binder is released.
        mHandler.removeCallbacksAndMessages(null);

        MOLTvManager.getInstance().removeStorageListener(mStorageListener);
        if (MOLTvManager.getInstance().existTVServiceBinder()) {
            MOLTvManager.getInstance().removeStorageListener(mStorageListener);
            MOLTvManager.getInstance().removeNotifyListener();
            MOLTvManager.getInstance().removeTvStateListener();
            MOLTvManager.getInstance().removeStorageListener();
        }

        // release runs even when no binder exists, and unbindService follows it.
        MOLTvManager.getInstance().release();
        mWeakContext.get().unbindService(mTvServiceConnection);
    }

    public boolean isTvServiceBound() {
        return MOLTvManager.getInstance().existTVServiceBinder();
    }

    public void setOnSystemConnectionListener(OnSystemConnectionListener l) {
        mSystemConnectionCallback = l;
    }

    private ServiceConnection mTvServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Clog.r("SystemServiceBindManager", "onServiceConnected name:" + name);
            MOLTvManager.getInstance().refreshTvServiceBinder(ISystemAppService.Stub.asInterface(service));
            // The binder is stored in MOLTvManager first because the liveness check goes through
            // it. On failure, unbindTVService clears the handler before the rebind is posted, so
            // the rebind survives. The cycle repeats every 1000 ms until the service answers.
            if (!checkSystemServiceAvailable()) {
                Clog.r("SystemServiceBindManager", "onServiceConnected - system service error");
                unbindTVService();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindTVService();
                    }
                }, 1000);
            } else {
                // Runs before the connected broadcast, so the migrated values are already in
                // system properties when it goes out.
                initLastMolServerDbId();
                InstallerManager.getInstance().init(mWeakContext.get());
                final Intent intent = new Intent("tv.solvinia.mytvonline.ACTION_SYSTEM_CONNECTED");
                mWeakContext.get().sendBroadcast(intent);

                // Reset here so each new connection gets the full set of path-check attempts.
                mUpdateRecordingPathCount = 0;
                // The no-argument registrations come first, then this class's own notify and
                // storage listeners are added.
                MOLTvManager.getInstance().addNotifyListener();
                MOLTvManager.getInstance().addTvStateListener();
                MOLTvManager.getInstance().addStorageListener();

                MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
                MOLTvManager.getInstance().addStorageListener(mStorageListener);

                if (mSystemConnectionCallback != null) {
                    mSystemConnectionCallback.onSystemServiceConnected();
                }
                // The first path check runs one second after the connection.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateRecordPath();
                    }
                }, 1000);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Clog.r("SystemServiceBindManager", "onServiceDisconnected name = " + name);
            MOLTvManager.getInstance().release();
        }

        // Any exception from the liveness call counts as not alive, which sends onServiceConnected
        // into the rebind cycle.
        private boolean checkSystemServiceAvailable() {
            boolean ret = false;
            try {
                ret = MOLTvManager.getInstance().isAliveCheck();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    };

    /**
     * Copies a saved last live type and last server id into persistent system properties when each
     * is above -1, then resets that preference to -1 so it is copied only once. For example, a
     * stored id of 7 goes to the property and the preference becomes -1.
     */
    private void initLastMolServerDbId() {
        int lastServerType = PrefManager.getInstance().getInt("pref_last_live_type", -1);
        int lastServerDbId = PrefManager.getInstance().getInt("pref_last_connect_server_id", -1);
        if (lastServerType > -1) {
            SysPropertyUtils.setPersistAloysLastServerType(lastServerType);
            PrefManager.getInstance().putInt("pref_last_live_type", -1);
        }
        if (lastServerDbId > -1) {
            SysPropertyUtils.setPersistAloysLastServerDbId(lastServerDbId);
            PrefManager.getInstance().putInt("pref_last_connect_server_id", -1);
        }
    }

    // update record local, timeshift path
    private void updateRecordPath() {
        Clog.r("SystemServiceBindManager", "updateRecordPath count:" + mUpdateRecordingPathCount);
        // Clears any queued retry, so at most one is pending. The counter check lets calls with
        // counts 0 through 3 run, four attempts in all, and the next call returns. The count then
        // stays at 4 until a new connection resets it.
        mHandler.removeMessages(1);
        if (mUpdateRecordingPathCount > 3) {
            return;
        }
        ++mUpdateRecordingPathCount;
        try {
            List<StorageInfo> storageInfos = MOLTvManager.getInstance().getStorageInfoList();
            Clog.r("SystemServiceBindManager", "updateRecordPath storageInfos:" + storageInfos);
            boolean recordCheck = false;
            boolean timeshiftCheck = false;

            // Both checks always run, even when the first fails, so each logs its own failure.
            recordCheck = MolStorageUtils.checkRecordPath(storageInfos);
            if (!recordCheck) {
                Clog.r("SystemServiceBindManager", "updateRecordPath - check record path failed");
            }

            timeshiftCheck = MolStorageUtils.checkLocalTimeshiftPath(storageInfos);
            if (!timeshiftCheck) {
                Clog.r("SystemServiceBindManager", "updateRecordPath - check timeshift path failed");
            }

            // Only when both paths check out does the counter reset with no retry scheduled. A
            // failed check or a RuntimeException falls through to a retry in three seconds via
            // message 1.
            if (recordCheck && timeshiftCheck) {
                Clog.r("SystemServiceBindManager", "updateRecordPath success");
                mUpdateRecordingPathCount = 0;
                return;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Clog.r("SystemServiceBindManager", "updateRecordPath exception count:" + mUpdateRecordingPathCount);
        }
        mHandler.sendEmptyMessageDelayed(1, 3 * 1000);
    }


    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int notifyId, Bundle b) {
            switch (notifyId) {
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_LiveChannel:
                    handleOttInfoLiveChannel(b);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_SVC_Stop:
                    Clog.r("SystemServiceBindManager", "NOTIFYMSG_SVC_Stop");
                    // A missing bundle or a svcHandle of 0 turns CC support off in LiveManager; a
                    // nonzero handle leaves it unchanged.
                    int renderId = b != null ? b.getInt("svcHandle", 0) : 0;
                    if (renderId == 0) {
                        LiveManager.getInstance().setSupportCC(false);
                    }
                    break;
            }
        }
    };

    /**
     * On each mount or unmount both paths are rechecked against the new storage list. The results
     * are ignored and no retry is scheduled.
     */
    private OnTvStorageListener mStorageListener = new OnTvStorageListener() {
        @Override
        public void onMediaMounted(List<StorageInfo> storageInfos) {
            Clog.r("SystemServiceBindManager", "onMediaMounted");
            MolStorageUtils.checkRecordPath(storageInfos);
            MolStorageUtils.checkLocalTimeshiftPath(storageInfos);
        }

        @Override
        public void onMediaUnmounted(List<StorageInfo> storageInfos) {
            Clog.r("SystemServiceBindManager", "onMediaUnmounted");
            MolStorageUtils.checkRecordPath(storageInfos);
            MolStorageUtils.checkLocalTimeshiftPath(storageInfos);
        }
    };

    /**
     * Missing keys read as 0, and the bundle itself must be non-null here. The bundle's dbId is
     * only logged. satIndex becomes the server group only while ConnectionsManager holds a
     * connection, that is, a dbId other than -1.
     */
    private static void handleOttInfoLiveChannel(Bundle b) {
        int dbId = b.getInt("db_id");
        int satIndex = b.getInt("ip_sat_index");

        Clog.r("SystemServiceBindManager", "NOTIFYMSG_OTT_INFO_LiveChannel dbId = " + dbId);
        Clog.r("SystemServiceBindManager", "NOTIFYMSG_OTT_INFO_LiveChannel satIndex = " + satIndex);

        boolean isConnected = ConnectionsManager.getInstance().getDbId() != -1;
        Clog.r("SystemServiceBindManager", "NOTIFYMSG_OTT_INFO_LiveChannel isConnected = " + isConnected);
        if (isConnected) {
            ConnectionsManager.getInstance().setServerGroup(satIndex);
        }
    }
}
