/*
 * Keeps the app's view of the one connected server and asks MOLTvManager to add, update, delete,
 * connect and disconnect servers. The static methods edit the server DB through the service. The
 * instance holds the connected server, its profile fields and its server group. The connect paths
 * fill these with setServerProfile, then setServerGroup, then setConnectedServerInfo, so the
 * subclass hook and the listeners see a complete profile. disconnectServer resets the same state.
 * The last connected server's id and type are persisted in system properties so they can be read
 * again after a restart.
 */
package tv.solvinia.mytvonline.common.manager;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteProvider;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.setting.SettingConstants;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * Connection state of the app: which server is connected, its profile and its server group
 * (satellite index), over the TV service that holds the real connection ("the stack").
 *
 * Server types: the db type of MolServerInfo is 0 portal (OTT), 1 playlist (M3U), 2 DVB-T2. The
 * profile type reported by the service is 0 Stalker, 1 Xtream Codes, 10 playlist, 20 DVB-T2.
 */
public abstract class ConnectionsManagerBase {
    private static final String TAG = "ConnectionsManager";

    /** The server group the service uses when it reports none. */
    private static final int DEFAULT_SERVER_GROUP = 108;

    /**
     * Shared instance of the concrete subclass; deleteServer reaches it through
     * ConnectionsManager.getInstance().
     */
    protected static ConnectionsManager sInstance;

    /**
     * Called with the new connected server, and with null when the connected server is
     * disconnected.
     */
    public interface ServerConnectionListener {
        void onConnected(MolServerInfo info);
    }

    /**
     * The connected server, or null when there is none; getDbId and the type checks derive from
     * it, so -1 or false means not connected.
     */
    private MolServerInfo mConnectedServerInfo;
    private int mServerGroup = DEFAULT_SERVER_GROUP;

    // server profile
    private int mServerType = -1;
    /**
     * Flags as the service reports them; isSupportTvSeries and isFileVod treat exactly 1 as on.
     */
    private int mTvSeries;
    private int mIsFileVod;
    private String mVodPath;
    private String mLastServerUrl;
    private int mWatchdogMs;
    private int mEpgBlockHours;
    private String mTimezone;
    private int mTimezoneDiff;
    private int mPlaybackLimit;
    /**
     * One stream by default; isSingleConnection also treats any value of 1 or less as single.
     */
    private int mMaxConnection = 1;

    private final ServerRefresher mServerRefresher = new ServerRefresher();
    /**
     * Copy-on-write so that a listener can add or remove listeners while onConnected is being
     * delivered, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ServerConnectionListener> mServerConnectionListeners = new CopyOnWriteArrayList<>();

    /**
     * Called from setConnectedServerInfo after the last server is persisted and the EPG offset is
     * applied, and before the listeners.
     */
    protected abstract void onConnectServer(MolServerInfo server);

    /**
     * Called from disconnectServer after the local state is reset, with the server that was
     * connected.
     */
    protected abstract void onDisconnectServer(MolServerInfo server);

    // ===========================================================
    // Server DB
    // ===========================================================

    public static String molServerInfoToSimpleString(MolServerInfo info) {
        // Used in log lines, so null prints as text instead of throwing.
        if (info == null) {
            return "null";
        }
        return "{id: " + info.getId() + ", type: " + info.getType() + ", name: " + info.getName() + "}";
    }

    /**
     * Maps the profile type, not the db type; for example 20 gives DVB_T2 and 5 gives UNKNOWN(5).
     */
    public static String parseServerTypeToString(int serverType) {
        switch (serverType) {
            case 0:
                return "STALKER";
            case 1:
                return "XTREAM_CODE";
            case 10:
                return "PLAYLIST";
            case 20:
                return "DVB_T2";
            default:
                return "UNKNOWN(" + serverType + ")";
        }
    }

    /**
     * Returns the new db id, or -1 when the server could not be stored.
     */
    public static int addServer(MolServerInfo info) {
        MOLTvManager tvManager = MOLTvManager.getInstance();
        int dbId = -1;
        // Only portal and playlist rows are added here; any other type leaves dbId at -1, so no
        // reserved fields are written and -1 is returned.
        switch (info.getType()) {
            case MolServerInfo.TYPE_PORTAL:
                dbId = tvManager.molAddPortalServer(info.getName(), info.getUrl(), info.getUserId(), info.getPassword(),
                        info.getExpiredTime(), info.getPincode(), info.getEpgMode(), info.getEpgOffset(),
                        info.getGroupChannelNumber());
                break;
            case MolServerInfo.TYPE_PLAYLIST:
                dbId = tvManager.molAddPlaylistServer(info.getName(), info.getUrl(), info.getPlaylistVodUrl(),
                        info.getPlaylistEpgUrl(), info.getExpiredTime(), info.getPincode(), info.getEpgOffset(),
                        info.getGroupChannelNumber());
                break;
        }
        // Reserved fields go through a separate service call, so they can be written only once the
        // row exists under its new id.
        if (dbId != -1) {
            writeReserved(dbId, info);
        }
        Clog.r(TAG, "addServer - " + molServerInfoToSimpleString(info) + ", dbId: " + dbId);
        return dbId;
    }

    public static boolean updateServer(MolServerInfo info) {
        MOLTvManager tvManager = MOLTvManager.getInstance();
        boolean ret = false;
        // For portal and playlist, the && makes ret false if either write fails, and the reserved
        // write runs only after the main update succeeded.
        switch (info.getType()) {
            case MolServerInfo.TYPE_PORTAL:
                ret = tvManager.molUpdatePortalServer(info.getId(), info.getName(), info.getUrl(), info.getUserId(),
                        info.getPassword(), info.getExpiredTime(), info.getPincode(), info.getEpgMode(),
                        info.getEpgOffset(), info.getGroupChannelNumber())
                        && writeReserved(info.getId(), info);
                break;
            case MolServerInfo.TYPE_PLAYLIST:
                ret = tvManager.molUpdatePlaylistServer(info.getId(), info.getName(), info.getUrl(),
                        info.getPlaylistVodUrl(), info.getPlaylistEpgUrl(), info.getExpiredTime(), info.getPincode(),
                        info.getEpgOffset(), info.getGroupChannelNumber())
                        && writeReserved(info.getId(), info);
                break;
            // DVB-T2 rows store only scan mode, network option, PIN and group numbering, with no
            // reserved fields.
            case MolServerInfo.TYPE_DVB_T2:
                ret = tvManager.molUpdateDvbT2Server4Scan(info.getId(), info.getDvbT2Mode(),
                        info.getDvbT2NetworkOption(), info.getPincode(), info.getGroupChannelNumber());
                break;
        }
        Clog.r(TAG, "updateServer - " + molServerInfoToSimpleString(info) + ", ret: " + ret);
        return ret;
    }

    /**
     * Disconnects the server if it is connected, drops it from the service and from the server DB,
     * and forgets it as the last connected server.
     */
    public static boolean deleteServer(MolServerInfo info) {
        MOLTvManager tvManager = MOLTvManager.getInstance();
        int dbId = info.getId();
        // Disconnects first, so the local state and the listeners are cleared before the service
        // forgets the server. Locally this does nothing when info is not the connected server.
        ConnectionsManager.getInstance().disconnectServer(info);

        // Removes the server from the matching service module; the DB row itself is removed below.
        switch (info.getType()) {
            case MolServerInfo.TYPE_PORTAL:
                tvManager.appOttRemoveServer(dbId);
                break;
            case MolServerInfo.TYPE_PLAYLIST:
                tvManager.appM3uRemovePortal(dbId);
                break;
            case MolServerInfo.TYPE_DVB_T2:
                tvManager.appT2RemovePortal(dbId);
                break;
        }

        boolean removed = tvManager.molRemoveServer(dbId);
        // The persisted last server is cleared only when the row was removed and it pointed at
        // this id, so a later start does not look up a deleted server.
        if (removed && SysPropertyUtils.getPersistAloysLastServerDbId(-1) == dbId) {
            SysPropertyUtils.setPersistAloysLastServerDbId(-1);
            SysPropertyUtils.setPersistAloysLastServerType(-1);
        }
        Clog.r(TAG, "deleteServer - " + molServerInfoToSimpleString(info) + ", removed: " + removed);
        return removed;
    }

    /**
     * Returns false for DVB-T2 and unknown types, which have no reserved-field call here.
     */
    private static boolean writeReserved(int dbId, MolServerInfo info) {
        switch (info.getType()) {
            case MolServerInfo.TYPE_PORTAL:
                return MOLTvManager.getInstance().molUpdatePortalServerReserve(dbId, info.getReserve1(),
                        info.getReserve2(), info.getReserve3(), info.getReserve4(), info.getReserve5());
            case MolServerInfo.TYPE_PLAYLIST:
                return MOLTvManager.getInstance().molUpdatePlaylistServerReserve(dbId, info.getReserve1(),
                        info.getReserve2(), info.getReserve3(), info.getReserve4(), info.getReserve5());
            default:
                return false;
        }
    }

    /**
     * Overwrites the server's reserved fields 1 to 5 with the non-null entries of reserved (none
     * when reserved is null) and stores them.
     */
    public boolean updateReserved(MolServerInfo info, String[] reserved) {
        // Index 0 to 4 of reserved maps to fields 1 to 5, and a short array or null entries leave
        // those fields as they were; for example {null, "on"} changes only reserve 2. info is
        // changed in place even if the write then fails.
        if (reserved != null) {
            if (reserved.length > 0 && reserved[0] != null) info.setReserve1(reserved[0]);
            if (reserved.length > 1 && reserved[1] != null) info.setReserve2(reserved[1]);
            if (reserved.length > 2 && reserved[2] != null) info.setReserve3(reserved[2]);
            if (reserved.length > 3 && reserved[3] != null) info.setReserve4(reserved[3]);
            if (reserved.length > 4 && reserved[4] != null) info.setReserve5(reserved[4]);
        }
        return writeReserved(info.getId(), info);
    }

    public boolean updateConnectedServerReserved(String[] reserved) {
        if (mConnectedServerInfo == null) {
            return false;
        }
        return updateReserved(mConnectedServerInfo, reserved);
    }

    /**
     * Reserved field 1 to 5 of the connected server, or null.
     */
    public String getReserved(int index) {
        MolServerInfo info = mConnectedServerInfo;
        if (info == null) {
            return null;
        }
        // One-based, unlike the array in updateReserved, so 0 or 6 give null.
        switch (index) {
            case 1:
                return info.getReserve1();
            case 2:
                return info.getReserve2();
            case 3:
                return info.getReserve3();
            case 4:
                return info.getReserve4();
            case 5:
                return info.getReserve5();
            default:
                return null;
        }
    }

    // ===========================================================
    // Connect / disconnect
    // ===========================================================

    /**
     * What the service reports for a server it holds connected ("result" 0), else null.
     */
    public static Bundle getStackConnectedServerInfo(MolServerInfo info) {
        if (info == null) {
            return null;
        }
        Bundle bundle;
        // DVB-T2 has its own connect-info call, while portal and playlist share getOttServerInfo
        // keyed by their db type.
        if (info.getType() == MolServerInfo.TYPE_DVB_T2) {
            bundle = MOLTvManager.getInstance().appT2GetConnectInfo(info.getId());
        } else {
            bundle = MOLTvManager.getInstance().getOttServerInfo(info.getId(), info.getType());
        }
        // A missing result key reads as -1, so only an explicit 0 counts as connected.
        if (bundle == null || bundle.getInt("result", -1) != 0) {
            return null;
        }
        return bundle;
    }

    /**
     * The registered server the service holds connected, or null.
     */
    public MolServerInfo getConnectedServerFromStack() {
        // Asks the service about each registered server in list order and returns the first that
        // it reports connected.
        List<MolServerInfo> servers = MOLTvManager.getInstance().getAllMolServerInfos();
        if (servers != null) {
            for (MolServerInfo server : servers) {
                if (getStackConnectedServerInfo(server) != null) {
                    return server;
                }
            }
        }
        return null;
    }

    /**
     * Starts the connection of a portal. The progress and the result arrive as notify messages.
     * Returns 0 when the service took the request.
     */
    public int connectPortalServer(MolServerInfo info) {
        Clog.r(TAG, "connectPortalServer - " + molServerInfoToSimpleString(info));
        MOLTvManager tvManager = MOLTvManager.getInstance();
        // Sets the MAC prefix for this db id first, then requests the connection with the stored
        // name, URL and credentials.
        tvManager.appOttSetDevice(info.getId(), info.getPrefixMac(), null);
        return tvManager.appOttConnectServerLast(info.getId(), 0, info.getName(), info.getUrl(),
                info.getUserId(), info.getPassword(), 0, 0, 0);
    }

    /**
     * Connects again with the credentials the user gave on the service's login request. They are
     * stored with the server.
     */
    public int reconnectPortalServer(MolServerInfo info, String userId, String password) {
        // The stored credentials are replaced before connecting, whatever updateServer returns.
        info.setUserId(userId);
        info.setPassword(password);
        updateServer(info);
        return connectPortalServer(info);
    }

    /**
     * Starts the scan of the playlist file at path. SCAN_End (1794) reports the end.
     */
    public boolean connectPlaylistServer(MolServerInfo info, String path) {
        Clog.r(TAG, "connectPlaylistServer - " + molServerInfoToSimpleString(info));
        MOLTvManager tvManager = MOLTvManager.getInstance();
        // The service must accept the scan parameters first; a non-zero answer stops here without
        // starting the scan.
        if (tvManager.appM3uSetScanParam(0, 1, path, info.getId(), info.getName()) != 0) {
            return false;
        }
        return tvManager.appM3uStartScanLast(0, info.getId()) == 0;
    }

    public int connectDvb(Context context, MolServerInfo info) {
        return connectDvb(context, info, 0);
    }

    /**
     * Connects a DVB-T2 server and loads its channels. waitMs is given to the service before its
     * connect info is read. Returns 20 on success, 24 when the service refuses the connection and
     * 25 when it reports no connect info.
     */
    public int connectDvb(Context context, MolServerInfo info, int waitMs) {
        Clog.r(TAG, "connectDvb - " + molServerInfoToSimpleString(info));
        MOLTvManager tvManager = MOLTvManager.getInstance();
        int dbId = info.getId();
        // If the service refuses, the result is 24 and the local state stays untouched.
        if (tvManager.appT2Connect(dbId) != 0) {
            return 24;
        }
        // SystemClock.sleep blocks the calling thread for waitMs; the two-argument overload passes
        // 0 and skips it.
        if (waitMs > 0) {
            SystemClock.sleep(waitMs);
        }
        Bundle connectInfo = getStackConnectedServerInfo(info);
        // The service took the connect request but reports nothing connected, so the server is
        // disconnected again before returning 25.
        if (connectInfo == null) {
            tvManager.appT2Disconnect(dbId);
            return 25;
        }

        // DVB-T2 gets a fixed profile: type 20, no series or file VOD, UTC timezone and one
        // connection.
        setServerProfile(dbId, 20, 0, 0, null, null, 0, 0, "UTC", 0, 0, 1);
        setServerGroup(connectInfo.getInt("ip_sat_index", DEFAULT_SERVER_GROUP));
        // Set after the profile and the group so the hook and the listeners see them.
        setConnectedServerInfo(info);

        // Favorites, channel data and the EPG service start only once the connected server is set;
        // they get the application context, not the caller's.
        LiveFavoriteProvider.getInstance().init(context.getApplicationContext(), dbId, info.getType());
        LiveManager.getInstance().refreshServerData(dbId);
        EpgManager.getInstance().startEpgService(context.getApplicationContext());
        return 20;
    }

    public void disconnectServer() {
        if (mConnectedServerInfo != null) {
            disconnectServer(mConnectedServerInfo);
        }
    }

    /**
     * Asks the service to drop the server's connection. When it is the connected server, the
     * local state is cleared too.
     */
    public void disconnectServer(MolServerInfo info) {
        if (info == null) {
            return;
        }
        Clog.r(TAG, "disconnectServer - " + molServerInfoToSimpleString(info));
        MOLTvManager tvManager = MOLTvManager.getInstance();
        // Each type has its own teardown call, and a playlist is destroyed instead of
        // disconnected.
        switch (info.getType()) {
            case MolServerInfo.TYPE_PORTAL:
                tvManager.appOttDisconnectServer(info.getId());
                break;
            case MolServerInfo.TYPE_PLAYLIST:
                tvManager.appM3uDestroy(info.getId());
                break;
            case MolServerInfo.TYPE_DVB_T2:
                tvManager.appT2Disconnect(info.getId());
                break;
        }

        // Local state is cleared only when info matches the connected server by id, so dropping
        // another server leaves the current connection as it is.
        MolServerInfo connected = mConnectedServerInfo;
        if (connected != null && connected.getId() == info.getId()) {
            mConnectedServerInfo = null;
            // Profile type, flags, VOD path, last URL, limit, connection count and group go back
            // to their starting values.
            mServerType = -1;
            mTvSeries = 0;
            mIsFileVod = 0;
            mVodPath = null;
            mLastServerUrl = null;
            mPlaybackLimit = 0;
            mMaxConnection = 1;
            mServerGroup = DEFAULT_SERVER_GROUP;
            // Clears the EPG offset state so the next server starts without it.
            EpgOffsetTime.clear();

            // The subclass hook runs before the listeners, and the listeners get null to mean no
            // server.
            onDisconnectServer(connected);
            for (ServerConnectionListener l : mServerConnectionListeners) {
                l.onConnected(null);
            }
        }
    }

    /**
     * Makes info the connected server and remembers it as the last connected one.
     */
    public void setConnectedServerInfo(MolServerInfo info) {
        Clog.r(TAG, "setConnectedServerInfo - " + molServerInfoToSimpleString(info));
        // Assigned before the null check, so null clears the connected server without persisting
        // anything or calling the hook or the listeners.
        mConnectedServerInfo = info;
        if (info == null) {
            return;
        }
        // Persisted so getLastConnectedMolServerInfo can find this server later. useUtc reads the
        // field that was just assigned, which is why the assignment comes first.
        SysPropertyUtils.setPersistAloysLastServerDbId(info.getId());
        SysPropertyUtils.setPersistAloysLastServerType(info.getType());
        SysPropertyUtils.setPersistSysUseUtc(useUtc() ? "1" : "0");
        // Reads the offset from mConnectedServerInfo, so it must run after the assignment.
        updateManualEpgOffset();

        onConnectServer(info);
        for (ServerConnectionListener l : mServerConnectionListeners) {
            l.onConnected(info);
        }
    }

    /**
     * Takes over a connection the service already holds (bundle from getStackConnectedServerInfo).
     */
    public void refreshServerInfo(MolServerInfo info, Bundle bundle) {
        // A missing server_type falls back to 10 for a playlist and 0 (Stalker) otherwise, a
        // missing decode_cnt gives one connection, a missing timezone gives UTC, and the other
        // ints default to 0.
        setServerProfile(info.getId(), bundle.getInt("server_type", info.getType() == MolServerInfo.TYPE_PLAYLIST ? 10 : 0),
                bundle.getInt("tv_series"), bundle.getInt("file_vod"), bundle.getString("vod_path"),
                bundle.getString("last_server_url"), bundle.getInt("watchdog_timeout"),
                bundle.getInt("epg_data_block_period_for_stb"), bundle.getString("timezone", "UTC"),
                bundle.getInt("timezone_diff"), bundle.getInt("playback_limit"), bundle.getInt("decode_cnt", 1));
        setServerGroup(bundle.getInt("ip_sat_index", DEFAULT_SERVER_GROUP));
        setConnectedServerInfo(info);
    }

    public void setServerProfile(int dbId, int serverType, int tvSeries, int isFileVod, String vodPath,
                                 String lastServerUrl, int watchdogMs, int epgBlockHours, String timezone,
                                 int tzDiff, int playbackLimit, int maxConnection) {
        mServerType = serverType;
        mTvSeries = tvSeries;
        mIsFileVod = isFileVod;
        mVodPath = vodPath;
        mLastServerUrl = lastServerUrl;
        mWatchdogMs = watchdogMs;
        mEpgBlockHours = epgBlockHours;
        mTimezone = timezone;
        mTimezoneDiff = tzDiff;
        mPlaybackLimit = playbackLimit;
        mMaxConnection = maxConnection;
        // A null or empty timezone is treated as UTC for the EPG server offset, while mTimezone
        // keeps the raw value.
        EpgOffsetCalculator.updateServerOffset(TextUtils.isEmpty(timezone) ? "UTC" : timezone);
        Clog.r(TAG, "setServerProfile - dbId: " + dbId + ", " + connectedServerToString());
    }

    /**
     * Applies the connected server's manual EPG offset (an index into EPG_OFFSET_VALUES).
     */
    public void updateManualEpgOffset() {
        MolServerInfo info = mConnectedServerInfo;
        // Out-of-range indexes, for example -1 or EPG_OFFSET_VALUES.length, are ignored and the
        // previous manual offset stays.
        if (info != null && info.getEpgOffset() >= 0
                && info.getEpgOffset() < SettingConstants.EPG_OFFSET_VALUES.length) {
            EpgOffsetCalculator.updateManualOffset(info.getEpgOffset());
        }
    }

    public MolServerInfo getLastConnectedMolServerInfo() {
        // Any negative stored id, including the -1 default, gives null without asking the service.
        int dbId = SysPropertyUtils.getPersistAloysLastServerDbId(-1);
        return dbId >= 0 ? MOLTvManager.getInstance().molGetServerInfo(dbId) : null;
    }

    public int getLastConnectedMolServerType() {
        return SysPropertyUtils.getPersistAloysLastServerType(-1);
    }

    public void addServerConnectionListener(ServerConnectionListener listener) {
        // Adding the same listener again has no effect, so it is called once per change.
        if (!mServerConnectionListeners.contains(listener)) {
            mServerConnectionListeners.add(listener);
        }
    }

    public void removeServerConnectionListener(ServerConnectionListener listener) {
        mServerConnectionListeners.remove(listener);
    }

    // ===========================================================
    // Refresh
    // ===========================================================

    /**
     * Reloads the connected portal or playlist. Returns whether the refresh started.
     */
    public boolean refreshServer(Activity activity) {
        if (mConnectedServerInfo == null) {
            return false;
        }
        return mServerRefresher.refreshServer(activity, mConnectedServerInfo);
    }

    public void registerRefreshListener(ServerRefresher.OnRefreshListener listener) {
        mServerRefresher.registerRefreshListener(listener);
    }

    public void unregisterRefreshListener(ServerRefresher.OnRefreshListener listener) {
        mServerRefresher.unregisterRefreshListener(listener);
    }

    // ===========================================================
    // Connected server
    // ===========================================================

    public int getDbId() {
        MolServerInfo info = mConnectedServerInfo;
        return info != null ? info.getId() : -1;
    }

    public boolean isServerConnected() {
        return getDbId() != -1;
    }

    public boolean isConnectedServer(int dbId) {
        // -1 never matches, so isConnectedServer(-1) is false even when nothing is connected.
        return dbId != -1 && dbId == getDbId();
    }

    /**
     * The profile type: 0 Stalker, 1 Xtream Codes, 10 playlist, 20 DVB-T2, -1 none.
     */
    public int getServerType() {
        return mServerType;
    }

    /**
     * The db type of the connected server: 0 portal, 1 playlist, 2 DVB-T2, -1 none.
     */
    public int getConnectedServerType() {
        MolServerInfo info = mConnectedServerInfo;
        return info != null ? info.getType() : -1;
    }

    /**
     * These use the profile type, so while none is set (-1) each of them is false.
     */
    public boolean isStalker() {
        return getServerType() == 0;
    }

    public boolean isXtreamCode() {
        return getServerType() == 1;
    }

    public boolean isDvbT2() {
        return getServerType() == 20;
    }

    /**
     * These use the db type instead, which is 2 on a DVB-T2 connection whose profile type is 20.
     */
    public boolean isDbServerTypePlaylist() {
        return getConnectedServerType() == MolServerInfo.TYPE_PLAYLIST;
    }

    public boolean isDbServerTypeDvb() {
        return getConnectedServerType() == MolServerInfo.TYPE_DVB_T2;
    }

    public boolean isConnectedDvb() {
        return isDbServerTypeDvb();
    }

    public int getServerGroup() {
        return mServerGroup;
    }

    public void setServerGroup(int satIndex) {
        Clog.r(TAG, "setServerGroup - " + satIndex);
        mServerGroup = satIndex;
    }

    /**
     * The server group of the terrestrial (DVB) channels.
     */
    public int getTerrestrialSatIdx() {
        // On a DVB-T2 connection the own group is the terrestrial one and the service supplies the
        // prefixed index for the other type; getOttSatIdx does the reverse.
        return isDbServerTypeDvb() ? mServerGroup
                : MOLTvManager.getInstance().appGetPrefixedSatIdx(MolServerInfo.TYPE_DVB_T2);
    }

    /**
     * The server group of the IPTV channels.
     */
    public int getOttSatIdx() {
        return isDbServerTypeDvb() ? MOLTvManager.getInstance().appGetPrefixedSatIdx(MolServerInfo.TYPE_PORTAL)
                : mServerGroup;
    }

    public Bundle getOttLiveGroup(int dbId, int svcType) {
        return MOLTvManager.getInstance().getOttLiveGroup(dbId, svcType, 0);
    }

    public int getMaxConnection() {
        return mMaxConnection;
    }

    public boolean isSingleConnection() {
        // Values of 0 or less also count as single, for example a decode_cnt of 0 from the
        // service.
        return getMaxConnection() <= 1;
    }

    public boolean isSupportVod(boolean tvSeries) {
        if (tvSeries) {
            return isSupportTvSeries();
        }
        // Plain VOD needs a connected server that is not DVB-T2, and series need the profile's
        // tvSeries flag set to 1.
        return isServerConnected() && !isDbServerTypeDvb();
    }

    public boolean isSupportTvSeries() {
        return isServerConnected() && mTvSeries == 1;
    }

    public boolean isFileVod() {
        return mIsFileVod == 1;
    }

    public String getServerVodPath() {
        return mVodPath;
    }

    public boolean useUtc() {
        MolServerInfo info = mConnectedServerInfo;
        // The EPG mode is compared ignoring case, so "utc" counts too, and a null mode gives
        // false.
        return info != null && "UTC".equalsIgnoreCase(info.getEpgMode());
    }

    public boolean isRequestCatchupInGridSettingsOn() {
        // Only the exact lower-case text "on" in reserved field 3 turns it on; null or "ON" give
        // false.
        return "on".equals(getReserved(3));
    }

    public boolean isGroupChannelNumberOn() {
        MolServerInfo info = mConnectedServerInfo;
        return info != null && "on".equals(info.getGroupChannelNumber());
    }

    /**
     * The playback limit in hours the server sets, 0 for none.
     */
    public int getServerPlaybackLimit() {
        return isServerConnected() ? mPlaybackLimit : 0;
    }

    /**
     * The server's playback limit, else the one set in the settings (hours, 0 = off).
     */
    public int getLivePlaybackLimit() {
        int limit = getServerPlaybackLimit();
        // A server limit above 0 overrides the user's setting.
        if (limit > 0) {
            return limit;
        }
        try {
            // The setting is stored as a string, and a non-numeric value counts as 0, meaning off.
            return Integer.parseInt(PrefManager.getInstance().getString("pref_settings_playback_limit", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getNickName() {
        MolServerInfo info = mConnectedServerInfo;
        return info != null ? info.getName() : null;
    }

    public String getUserId() {
        MolServerInfo info = mConnectedServerInfo;
        return info != null ? info.getUserId() : null;
    }

    public String getPassword() {
        MolServerInfo info = mConnectedServerInfo;
        return info != null ? info.getPassword() : null;
    }

    public String getPincode() {
        MolServerInfo info = mConnectedServerInfo;
        return info != null ? info.getPincode() : null;
    }

    /**
     * Returns 1 when the parental PIN is changed, 2 when it can't be stored and 3 for no connected
     * server of a known type.
     */
    public int changePincode(String pincode) {
        MolServerInfo info = mConnectedServerInfo;
        // A missing server, or a type outside portal to DVB-T2, gives 3 and changes nothing.
        if (info == null || info.getType() < MolServerInfo.TYPE_PORTAL || info.getType() > MolServerInfo.TYPE_DVB_T2) {
            return 3;
        }
        String oldPincode = info.getPincode();
        // The PIN is set on the object first because updateServer stores from it. On failure the
        // old PIN is put back so the object matches the DB.
        info.setPincode(pincode);
        if (!updateServer(info)) {
            info.setPincode(oldPincode);
            return 2;
        }
        // Only a portal also passes the old and new PIN to the service.
        if (info.getType() == MolServerInfo.TYPE_PORTAL) {
            MOLTvManager.getInstance().appOttSetPincode(info.getId(), 0, oldPincode, pincode);
        }
        return 1;
    }

    /**
     * The URL the connection runs on: the one the server last answered from, else the registered
     * one.
     */
    public String getConnectedServerUrl() {
        // An empty last URL counts as none.
        if (!TextUtils.isEmpty(mLastServerUrl)) {
            return mLastServerUrl;
        }
        MolServerInfo info = mConnectedServerInfo;
        return info != null ? info.getUrl() : null;
    }

    /**
     * scheme://host[:port] of the connected server, the base of its relative paths.
     */
    public String getServerDomain() {
        String url = getConnectedServerUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getEncodedAuthority() == null) {
            return url;
        }
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    /**
     * The XMLTV guide: the Xtream Codes xmltv.php of the account, or the playlist's EPG URL.
     */
    public String getXmlEpgUrl() {
        MolServerInfo info = mConnectedServerInfo;
        if (info == null) {
            return null;
        }
        if (isXtreamCode()) {
            // The credentials are URL-encoded so that characters such as & or = in them do not
            // break the query.
            return getServerDomain() + "/xmltv.php?username=" + Uri.encode(info.getUserId())
                    + "&password=" + Uri.encode(info.getPassword());
        }
        // Every other profile type, Stalker included, returns the playlist EPG field as it is
        // stored.
        return info.getPlaylistEpgUrl();
    }

    public String connectedServerToString() {
        // Appends the whole profile to the short server string for the log lines.
        return molServerInfoToSimpleString(mConnectedServerInfo)
                + " {serverType: " + parseServerTypeToString(mServerType)
                + ", group: " + mServerGroup
                + ", tvSeries: " + mTvSeries
                + ", fileVod: " + mIsFileVod
                + ", vodPath: " + mVodPath
                + ", lastUrl: " + mLastServerUrl
                + ", watchdogMs: " + mWatchdogMs
                + ", epgBlockHours: " + mEpgBlockHours
                + ", timezone: " + mTimezone + "/" + mTimezoneDiff
                + ", playbackLimit: " + mPlaybackLimit
                + ", maxConnection: " + mMaxConnection + "}";
    }
}
