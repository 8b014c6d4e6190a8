/*
 * Refreshes one server's data and reports the start and end of each run to registered listeners.
 * refreshServer records the server's id and type and announces the start. Two seconds later it
 * arms a 180-second timeout, subscribes to MOLTvManager notifications and starts the work. For a
 * portal that work is an OTT reload; for a playlist it is a copy or download followed by an m3u
 * scan and reload. Notifications reach UiHandler two seconds late and become success or failure.
 * Every end path stops the timeout and subscription and refreshes VOD; when a server is connected
 * it also clears EPG before listeners get onEnded.
 */
package tv.solvinia.mytvonline.common.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.FileUtils;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.register.ConnectionsConstant;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.netlib.OkDownloadListener;
import tv.solvinia.netlib.OkDownloadManager;

public class ServerRefresher {

    /**
     * Download target for http and https playlists; the file is copied from here into the playlist
     * temp path that the scan reads.
     */
    public static final String MAINMENU_TEMP_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getPath() + "/main_temp_playlist.m3u";

    /**
     * Passed to onStarted and onEnded so listeners can pair them; it comes from hashCode(), so
     * every refresh by this instance reuses it.
     */
    private int mSession;
    private int mServerType;
    private int mDbId;
    /**
     * Created without an explicit Looper, so it uses the constructing thread's Looper; the delayed
     * start, the timeout and the notification handling all run there.
     */
    private Handler mHandler = new UiHandler(this);
    /**
     * Copy-on-write lets the lists be iterated while listeners change; the synchronized blocks
     * make the contains-then-add in registerRefreshListener atomic.
     */
    private final CopyOnWriteArrayList<OnRefreshListener> mOnRefreshListeners = new CopyOnWriteArrayList<OnRefreshListener>();

    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int what, Bundle bundle) {
            switch (what) {
                case TTVNotifyMessage.NOTIFYMSG_SCAN_End:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_Reloaded:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_Reloaded:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveGroupList:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveChannelList:
                    // Only these five messages are acted on; each is re-sent to mHandler two
                    // seconds later with the Bundle as obj.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(what, bundle), 2000L);
                    break;
            }
        }
    };

    boolean refreshServer(Context context, MolServerInfo info) {
        mDbId = info.getId();
        mServerType = info.getType();
        mSession = hashCode();

        Clog.d("ServerRefresher", "refreshServer - server: " + ConnectionsManagerBase.molServerInfoToSimpleString(info) +
                ", session : " + mSession);

        // 0: API server, 1: playlist server
        if (mServerType != MolServerInfo.TYPE_PORTAL &&
                mServerType != MolServerInfo.TYPE_PLAYLIST) {
            // Other types return before any listener hears onStarted, so no onEnded follows
            // either.
            return false;
        }

        synchronized (mOnRefreshListeners) {
            for (final OnRefreshListener l : mOnRefreshListeners) {
                l.onStarted(mSession, mServerType);
            }
        }

        // Work starts two seconds after onStarted. The timeout (what 1) is armed first, so without
        // an earlier end the refresh fails with RESULT_FAIL_TIMEOUT about 182 seconds after this
        // call.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessageDelayed(1,
                        180000L);
                // Subscribing before the reload is triggered means a quick completion message
                // still arrives.
                MOLTvManager.getInstance().addNotifyListener(mNotifyListener);

                if (mServerType == MolServerInfo.TYPE_PORTAL) {
                    // A portal run ends through NOTIFYMSG_OTT_INFO_Reloaded or an OTT error
                    // message; a playlist run ends through NOTIFYMSG_SCAN_End or a failure call.
                    MOLTvManager.getInstance().appOttReload(mDbId, mSession);
                } else if(mServerType == MolServerInfo.TYPE_PLAYLIST) {
                    refreshPlayList(context, mDbId);
                }
            }
        }, 2000);

        return true;
    }

    void registerRefreshListener(OnRefreshListener l) {
        synchronized (mOnRefreshListeners) {
            // Registering the same listener twice has no effect.
            if (!mOnRefreshListeners.contains(l)) {
                mOnRefreshListeners.add(l);
            }
        }
    }

    void unregisterRefreshListener(OnRefreshListener l) {
        synchronized (mOnRefreshListeners) {
            mOnRefreshListeners.remove(l);
        }
    }

    private void refreshPlayList(Context context, final int dbId) {
        // Any exception here, including the one thrown for an empty URL, reaches the catch and
        // reports a playlist failure.
        Clog.r("ServerRefresher", "refreshPlayList dbId = " + dbId);
        try {
            MolServerInfo server = MOLTvManager.getInstance().molGetServerInfo(dbId);
            String url = server.getUrl();

            Clog.d("ServerRefresher", "refreshPlayList url = " + url);
            if (TextUtils.isEmpty(url)) {
                throw new NullPointerException("refreshPlayList url is empty");
            } else {
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    File file = new File(url);

                    if (!file.exists()) {
                        throw new FileNotFoundException("refreshPlayList not exist path = " + url);
                    }

                    // The old temp copy is deleted first so the existence check after
                    // FileUtils.copy reflects this copy.
                    File tempFile = new File(BaseDataPath.get().getPlaylistTempSavePath());
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    FileUtils.copy(url, BaseDataPath.get().getPlaylistTempSavePath());
                    tempFile = new File(BaseDataPath.get().getPlaylistTempSavePath());

                    if(!tempFile.exists()) {
                        handleRefreshFailedPlaylist();
                        return;
                    } else {
                        // The false owner-only argument grants each permission to all users.
                        tempFile.setExecutable(true, false);
                        tempFile.setReadable(true, false);
                        tempFile.setWritable(true, false);
                    }

                    String groupName = server.getName();
                    // Only a return of 0 goes on to the reload, after which UiHandler waits for
                    // NOTIFYMSG_SCAN_End; any other value fails at once.
                    int ret = MOLTvManager.getInstance().appM3uSetScanParam(0, 1, BaseDataPath.get().getPlaylistTempSavePath(),
                            dbId, groupName);
                    //reload m3u playlist
                    if(ret == 0) {
                        MOLTvManager.getInstance().appM3uReload(dbId);
                    } else {
                        handleRefreshFailedPlaylist();
                    }
                } else {
                    // url 방식은 다운로드 후 info 정보를 얻어온다.
                    File file = new File(MAINMENU_TEMP_DOWNLOAD_PATH);
                    // A stale download is deleted first; the download continues asynchronously in
                    // mDownloadListener.
                    if (file.exists()) {
                        file.delete();
                    }
                    OkDownloadManager manager = new OkDownloadManager(url, MAINMENU_TEMP_DOWNLOAD_PATH);
                    manager.startDownload(mDownloadListener, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleRefreshFailedPlaylist();
        }
    }

    private void handleRefreshSuccess() {
        Clog.r("ServerRefresher", "handleRefreshSuccess");
        // Ending first cancels the timeout and subscription before the slower LiveManager work.
        handleRefreshEnd();
        // LiveManager's refresh runs on a background thread. onPostExecute runs on the main thread
        // and either refreshes EPG or ends with RESULT_OK when no server is connected.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                LiveManager.getInstance().refreshServer();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (ConnectionsManager.getInstance().isServerConnected()) {
                    refreshEpg(RESULT_OK, ConnectionsManager.getInstance().getDbId());
                } else {
                    end(RESULT_OK);
                }
            }
        }.execute();
    }

    /**
     * Same ending as success without the LiveManager refresh. resultCode reaches onEnded
     * unchanged, going through RefreshEpg when a server is connected.
     */
    private void handleRefreshFailed(final int resultCode) {
        Clog.r("ServerRefresher", "handleRefreshFailed - result : " + resultToString(resultCode));
        handleRefreshEnd();

        if (ConnectionsManager.getInstance().isServerConnected()) {
            refreshEpg(resultCode, ConnectionsManager.getInstance().getDbId());
        } else {
            end(resultCode);
        }
    }

    /**
     * Uses -1, equal to RESULT_FAIL_ERROR, so resultToString(-1) gives "RESULT_FAIL_ERROR".
     */
    private void handleRefreshFailedPlaylist() {
        Clog.r("ServerRefresher", "handleRefreshFailedPlaylist");
        handleRefreshEnd();

        if (ConnectionsManager.getInstance().isServerConnected()) {
            refreshEpg(-1, ConnectionsManager.getInstance().getDbId());
        } else {
            end(-1);
        }
    }

    /**
     * Shared by every end path: it stops notifications, removes the pending timeout (what 1) and
     * refreshes the VOD list whatever the outcome.
     */
    private void handleRefreshEnd() {
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        mHandler.removeMessages(1);

        VodManager.get().refreshVodList();
    }

    private void refreshEpg(int result, int dbId) {
        // The object is not stored; its constructor subscribes to EPG updates and starts the
        // clear, and its listener later calls end.
        new RefreshEpg(result, dbId);
    }

    private void end(int resultCode) {
        synchronized (mOnRefreshListeners) {
            for (final OnRefreshListener l : mOnRefreshListeners) {
                // Each listener gets the session it saw in onStarted plus the outcome code.
                l.onEnded(mSession, mServerType, resultCode);
            }
        }
    }

    private static class UiHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep the refresher strongly reachable.
         */
        WeakReference<ServerRefresher> refresher;

        UiHandler(ServerRefresher serverRefresher) {
            refresher = new WeakReference<>(serverRefresher);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // refresh timeout
                case 1: {
                    // The timeout armed in refreshServer fires only if no end path removed it
                    // first.
                    refresher.get().handleRefreshFailed(RESULT_FAIL_TIMEOUT);
                    break;
                }

                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_Reloaded: {
                    Clog.r("ServerRefresher", "NOTIFYMSG_OTT_INFO_Reloaded db server type:"+ConnectionsManager.getInstance().getConnectedServerType());
                    // A playlist server is not finished by this message; it completes on
                    // NOTIFYMSG_SCAN_End instead.
                    if (!ConnectionsManager.getInstance().isDbServerTypePlaylist())
                        refresher.get().handleRefreshSuccess();
                    break;
                }
                case TTVNotifyMessage.NOTIFYMSG_SCAN_End: {
                    Clog.r("ServerRefresher", "NOTIFYMSG_SCAN_End");

                    // A present temp playlist replaces the saved playlist for the connected
                    // server's dbId and is then deleted; success is reported either way.
                    File tempFile = new File(BaseDataPath.get().getPlaylistTempSavePath());
                    if (tempFile.exists()) {
                        String savePath = ConnectionsConstant.getPlaylistSavePath(ConnectionsManager.getInstance().getDbId());
                        Clog.r("ServerRefresher", "NOTIFYMSG_SCAN_End savePath = " + savePath);
                        File file = new File(savePath);
                        if (file.exists())
                            file.delete();
                        FileUtils.copy(BaseDataPath.get().getPlaylistTempSavePath(), savePath);

                        tempFile.delete();
                    }

                    refresher.get().handleRefreshSuccess();
                    break;
                }

                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_Reloaded:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveGroupList:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveChannelList: {
                    // Each of these three errors ends the refresh with RESULT_FAIL_ERROR.
                    refresher.get().handleRefreshFailed(RESULT_FAIL_ERROR);
                    break;
                }
            }
        }
    }

    public static final String resultToString(int result) {
        switch (result) {
            case RESULT_FAIL_TIMEOUT: {
                return "RESULT_FAIL_TIMEOUT";
            }
            case RESULT_FAIL_ERROR: {
                return "RESULT_FAIL_ERROR";
            }
            case RESULT_OK: {
                return "RESULT_OK";
            }
        }
        // Any other value, such as 0, gives "unknown".
        return "unknown";
    }

    public static final int RESULT_OK = 1;
    public static final int RESULT_FAIL_TIMEOUT = -2;
    public static final int RESULT_FAIL_ERROR = -1;

    public interface OnRefreshListener {
        void onStarted(int session, int serverType);

        void onEnded(int session, int serverType, int resultCode);
    }

    /**
     * Only success and failure act; start, progress and cancel do nothing, so after a cancel the
     * run ends only through the timeout message.
     */
    private OkDownloadListener mDownloadListener = new OkDownloadListener() {
        @Override
        public void onDownloadStart(String urlPath, long totalSize) {
        }

        @Override
        public void onDownloadProgress(String urlPath, long totalSize, long downloadedSize) {
        }

        @Override
        public void onDownloadSuccess(String urlPath, String saveFilePath) {
            Clog.d("ServerRefresher", "onDownloadSuccess");
            // Deleting first makes the existence check below reflect this copy.
            File tempFile = new File(BaseDataPath.get().getPlaylistTempSavePath());
            if (tempFile.exists())
                tempFile.delete();
            // This path sets the scan parameters for mDbId before the reload, like the local-file
            // path.
            FileUtils.copy(MAINMENU_TEMP_DOWNLOAD_PATH, BaseDataPath.get().getPlaylistTempSavePath());
            tempFile = new File(BaseDataPath.get().getPlaylistTempSavePath());
            if(tempFile.exists()) {
                tempFile.setWritable(true, false);
                tempFile.setReadable(true, false);
                tempFile.setExecutable(true, false);
                try {
                    // mDbId is the id stored by the latest refreshServer call. An exception or a
                    // non-zero return ends as a playlist failure.
                    MolServerInfo server = MOLTvManager.getInstance().molGetServerInfo(mDbId);
                    int ret = MOLTvManager.getInstance().appM3uSetScanParam(0, 1, BaseDataPath.get().getPlaylistTempSavePath(),
                            mDbId, server.getName());
                    if (ret == 0) {
                        MOLTvManager.getInstance().appM3uReload(mDbId);
                    } else {
                        handleRefreshFailedPlaylist();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleRefreshFailedPlaylist();
                }
            } else {
                Clog.d("ServerRefresher", "onDownloadSuccess not exist file:" + BaseDataPath.get().getPlaylistTempSavePath());
                handleRefreshFailedPlaylist();
            }
        }

        @Override
        public void onDownloadFail(String urlPath, String saveFilePath, int errorCode) {
            Clog.d("ServerRefresher", "onDownloadFail");
            handleRefreshFailedPlaylist();
        }

        @Override
        public void onDownloadCancel(String urlPath) {
        }
    };

    /**
     * Clears EPG data and waits for the clear callback, then requests fresh EPG for serverId and
     * ends the refresh with the stored result.
     */
    private class RefreshEpg {
        EpgManager.OnEpgUpdateListener epgUpdateListener = new EpgManager.OnEpgUpdateListener() {
            @Override
            public void onEpgClearAll() {
                Clog.r("ServerRefresher", "onEpgClearAll");
                // One-shot: it unsubscribes itself so a later clear cannot end the refresh again.
                EpgManager.getInstance().removeOnEpgUpdateListener(RefreshEpg.this.epgUpdateListener);
                EpgManager.getInstance().requestEpgAll(serverId);

                // end is posted to mHandler so onEnded runs on its thread, without waiting for the
                // requested EPG to arrive.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        end(result);
                    }
                });
            }
        };
        private int result;
        private int serverId;

        public RefreshEpg(int result, int serverId) {
            this.result = result;
            this.serverId = serverId;
            // The listener is added before clearEpgData so a callback fired during the clear is
            // still received.
            EpgManager.getInstance().addOnEpgUpdateListener(epgUpdateListener);
            EpgManager.getInstance().clearEpgData();
        }
    }
}
