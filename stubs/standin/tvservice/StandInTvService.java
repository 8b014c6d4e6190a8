// Stand-in for the box's system TV service (package tv.solvinia.service.real): a bound Service answering ISystemAppService over its own state.
package standin.tvservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.tmdb.TmdbRoutes;
import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.formulerlib.ITVServiceNotifyMessageListener;
import tv.solvinia.formulerlib.ITVServiceStateChangeListener;
import tv.solvinia.formulerlib.ITVStorageListener;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceDetailInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;

/**
 * The host program does the portal and playlist HTTP and answers with notify messages and JSON files;
 * this one does the same for the calls the app makes: a table of servers, the connected portals and
 * playlists (their live lists fetched from the server's url), VOD and EPG answers saved as reply files
 * under the app's data directory (BaseDataPath), alarms, config values, app state and one storage
 * device, and the terrestrial channels scanned where the USB tuner is locked and their guide
 * (Terrestrial). Slow work runs in order on one worker thread; the notify messages come from it. The
 * decoder and the front panel are not there: those calls keep their values.
 */
public class StandInTvService extends Service {
    private static final String TAG = "StandInTvService";
    static final String BOX_MAC = "00:1E:B8:12:34:56";
    static final String SERIAL = "SI0000123456";
    private static final int OTT_SAT_INDEX = 108;

    private ServerStore mServers;
    private final Map<Integer, Portal> mConnected = new ConcurrentHashMap<>();
    private final Map<Integer, LiveList> mLastLists = new ConcurrentHashMap<>();
    /** The MAC prefix each portal is to be reached with (appOttSetDevice). */
    private final Map<Integer, String> mDevices = new ConcurrentHashMap<>();
    private volatile int mDvbDbId = -1;
    private volatile int mCurrentDbId = -1;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> new Thread(r, "standin-tvservice"));
    private final List<ITVServiceNotifyMessageListener> mNotifyListeners = new CopyOnWriteArrayList<>();
    private final List<ITVServiceStateChangeListener> mStateListeners = new CopyOnWriteArrayList<>();
    private final List<ITVStorageListener> mStorageListeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> mConfig = new ConcurrentHashMap<>();
    private final Map<String, Integer> mAvState = new ConcurrentHashMap<>();
    private final Alarms mAlarms = new Alarms();
    private Terrestrial mTerrestrial;
    private Handler mHandler;
    private volatile int mAppState;
    private volatile boolean mWakeupFirstKeyInput;
    private volatile String mRecordPath;
    private volatile String mTimeshiftPath;
    private volatile String mScanPath;
    private volatile int mScanDbId = -1;
    private final Recordings mRecordings = new Recordings();
    /** The channel last played on the main screen (appChannelChange), which a recording without alarm is made from. */
    private volatile LiveList.Channel mMainChannel;
    /** The alarms that have fired, by number: a recording made for one is made from its channel. */
    private final Map<Integer, Alarms.Alarm> mFired = new ConcurrentHashMap<>();
    /** The alarms' clock: the wall clock's time, moved on as the main looper's clock that fires them. */
    private final long mAlarmClock = System.currentTimeMillis() - android.os.SystemClock.uptimeMillis();
    private List<StorageInfo> mStorages;

    private final ISystemAppService.Stub mBinder = new ServiceBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mServers = new ServerStore(new File(BaseDataPath.get().getDbBaseDir(), "servers.json"));
        mServers.properties().forEach(this::setProperty);
        File data = new File(System.getProperty("standin.data", "stubs/data"));
        mTerrestrial = new Terrestrial(new File(data, "dvb-t.txt"), new File(data, "dvb-t-schedule.txt"),
                new File(BaseDataPath.get().getDbBaseDir(), "terrestrial.txt"),
                new File(BaseDataPath.get().getDvbEpgDbDir(), "epg.db"));
        mWorker.execute(mTerrestrial::writeGuide);
        mConfig.put(43, 0xFF);
        File usb = new File(Environment.getExternalStorageDirectory(), "usb1");
        usb.mkdirs();
        mStorages = new ArrayList<>(Collections.singletonList(new StorageInfo(1, "USB Disk", usb.getPath(), 1, 2, 1, 2, "usb1")));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mWorker.shutdownNow();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // notify messages and reply files

    private static Bundle bundle(Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object v = keyValues[i + 1];
            if (v instanceof Integer) {
                b.putInt(key, (Integer) v);
            } else if (v instanceof Long) {
                b.putLong(key, (Long) v);
            } else {
                b.putString(key, v == null ? null : v.toString());
            }
        }
        return b;
    }

    private void post(int msg, Bundle b) {
        for (ITVServiceNotifyMessageListener l : mNotifyListeners) {
            try {
                l.onNotifyMessageReceived(msg, b);
            } catch (RemoteException | RuntimeException e) {
                Log.w(TAG, "notify " + msg + " failed", e);
            }
        }
    }

    private void post(int msg, Object... keyValues) {
        post(msg, bundle(keyValues));
    }

    /** Saves an answer for the app to read under <db base>/<dbId>/reply/ and returns its path. */
    private static String reply(int dbId, String name, byte[] body) throws IOException {
        File dir = new File(BaseDataPath.get().getDbBaseDir() + "/" + dbId + "/reply");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), body);
        file.setReadable(true, false);
        return file.getPath();
    }

    /** Runs a request for a connected server on the worker; failures post the error message. */
    private int request(int dbId, int session, int errorMsg, PortalTask task) {
        Portal p = mConnected.get(dbId);
        if (p == null) {
            return -1;
        }
        mWorker.execute(() -> {
            try {
                task.run(p);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "request failed: " + e);
                post(errorMsg, "db_id", dbId, "session", session,
                        "error_query_code", e instanceof Portal.HttpError ? ((Portal.HttpError) e).code : -1);
            }
        });
        return 0;
    }

    private interface PortalTask {
        void run(Portal p) throws IOException;
    }

    // ---------------------------------------------------------------------------------------------
    // connecting

    private void connectPortal(int dbId, String user, String password) {
        MolServerInfo info = mServers.copy(dbId);
        if (info == null) {
            return;
        }
        Portal p = new Portal(info, BOX_MAC, mDevices.getOrDefault(dbId, info.getPrefixMac()));
        if (user != null && !user.isEmpty()) {
            p.user = user;
            p.password = password;
        }
        post(4609, "db_id", dbId, "connect_status", 101);
        byte[] profile;
        try {
            profile = p.login();
            if (profile == null) {
                post(4353, "db_id", dbId);
                return;
            }
            if (!"Active".equalsIgnoreCase(p.status)) {
                post(4098, "db_id", dbId, "error_query_code", 57348, "connect_status", 102, "status", p.status,
                        "message", p.expiry);
                return;
            }
            post(4609, "db_id", dbId, "connect_status", 102);
            p.profilePath = reply(dbId, p.kind == Portal.STALKER ? "profile.txt" : "profile.json", profile);
        } catch (IOException | RuntimeException e) {
            int code = e instanceof Portal.HttpError ? ((Portal.HttpError) e).code : 0;
            post(4098, "db_id", dbId, "error_query_code", 57345, "connect_status", 101, "resp_code", code,
                    "curl_code", code == 0 ? 7 : 0);
            return;
        }
        post(4610, "db_id", dbId, "progress", 40);
        post(4611, serverProfile(p));
        try {
            p.live = p.loadLive(null, MolServerInfo.TYPE_PORTAL);
            p.live.keepMarks(mLastLists.get(dbId));
            mLastLists.put(dbId, p.live);
        } catch (IOException | RuntimeException e) {
            p.live = new LiveList(dbId, MolServerInfo.TYPE_PORTAL);
            post(4100, "db_id", dbId, "session", 0, "error_query_code", e instanceof Portal.HttpError ? ((Portal.HttpError) e).code : -1);
        }
        mConnected.put(dbId, p);
        mCurrentDbId = dbId;
        post(4610, "db_id", dbId, "progress", 100);
        post(4614, "db_id", dbId, "ip_sat_index", OTT_SAT_INDEX);
    }

    private Bundle serverProfile(Portal p) {
        return bundle("result", 0, "db_id", p.dbId, "server_type", p.kind, "file_vod", 0, "tv_series", p.kind == Portal.PLAYLIST ? 0 : 1,
                "decode_cnt", p.maxConnections, "vod_path", "", "file_path", p.profilePath, "last_server_url", p.url,
                "ip_sat_index", OTT_SAT_INDEX, "status", p.status, "expire_date", p.expiry, "timezone", p.timezone,
                "timezone_diff", p.timezoneDiff, "watchdog_timeout", p.watchdog, "epg_data_block_period_for_stb", p.epgBlockHours,
                "playback_limit", p.playbackLimit);
    }

    /** Reads the playlist the app saved (appM3uSetScanParam) into the live list of the server. */
    private int scanPlaylist(int dbId) {
        MolServerInfo info = mServers.copy(dbId);
        String path = mScanPath;
        if (info == null || path == null || !new File(path).canRead()) {
            return -1;
        }
        mWorker.execute(() -> {
            Portal p = new Portal(info, BOX_MAC, null);
            try {
                p.live = p.loadLive(path, MolServerInfo.TYPE_PLAYLIST);
            } catch (IOException | RuntimeException e) {
                p.live = new LiveList(dbId, MolServerInfo.TYPE_PLAYLIST);
            }
            p.live.keepMarks(mLastLists.get(dbId));
            mLastLists.put(dbId, p.live);
            mConnected.put(dbId, p);
            mCurrentDbId = dbId;
            post(1794, "sat_index", OTT_SAT_INDEX, "db_id", dbId);
        });
        return 0;
    }

    private int disconnect(int dbId) {
        Portal p = mConnected.remove(dbId);
        if (p == null) {
            return -1;
        }
        if (mCurrentDbId == dbId) {
            mCurrentDbId = -1;
        }
        mWorker.execute(() -> post(4641, "db_id", dbId));
        return 0;
    }

    private LiveList currentLive() {
        Portal p = mConnected.get(mCurrentDbId);
        return p == null ? null : p.live;
    }

    private LiveList liveOf(int dbId) {
        Portal p = mConnected.get(dbId);
        return p == null ? null : p.live;
    }

    private int setFlag(LiveList live, int svcType, int svcIndex, int flag, boolean on) {
        LiveList.Channel ch = live == null ? null : live.channel(svcType, svcIndex);
        if (ch == null) {
            return -1;
        }
        ch.flags = on ? ch.flags | flag : ch.flags & ~flag;
        return 0;
    }

    private int clearFavourites(int dbId) {
        LiveList live = liveOf(dbId);
        if (live == null) {
            return -1;
        }
        for (int type = 0; type < 2; type++) {
            for (LiveList.Channel ch : live.list(type)) {
                ch.flags &= ~LiveList.FLAG_FAV;
            }
        }
        return 0;
    }

    private int setGroupHidden(int dbId, int groupId, int hide) {
        LiveList live = liveOf(dbId);
        LiveList.Group g = live == null ? null : live.groupById(groupId);
        if (g == null) {
            return -1;
        }
        g.hidden = hide == 1;
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // alarms

    private void alarmsChanged() {
        mWorker.execute(() -> post(2323));
        schedule();
    }

    /**
     * Posts on the main thread the next firing of each alarm, and the end of each one-shot alarm that
     * has fired: it stays in the table until its end time, as the app looks it up by number once its
     * fire broadcast arrives (BaseMolService.handleAlarmFireConditions) and lists it while it runs.
     * Posting again drops what was posted, so an alarm that came due meanwhile fires at once.
     */
    private void schedule() {
        mHandler.removeCallbacksAndMessages(mAlarms);
        long now = android.os.SystemClock.uptimeMillis() + mAlarmClock;
        synchronized (mAlarms) {
            for (Alarms.Alarm a : mAlarms.table.values()) {
                boolean ends = a.mode != 3 && mFired.get(a.no) == a;
                long at = a.no == Alarms.SLEEP_TIMER ? Alarms.toMillis(a.start)
                        : ends ? Alarms.toMillis(a.end) : Alarms.nextFire(a, now);
                if (at >= 0) {
                    mHandler.postAtTime(ends ? () -> ended(a) : () -> fire(a), mAlarms,
                            android.os.SystemClock.uptimeMillis() + Math.max(0, at - now));
                }
            }
        }
    }

    /** Removes a one-shot alarm that has fired, when it has ended or was aborted. */
    private void ended(Alarms.Alarm a) {
        boolean removed;
        synchronized (mAlarms) {
            removed = mAlarms.table.remove(a.no, a);
        }
        if (removed) {
            alarmsChanged();
        }
    }

    private void fire(Alarms.Alarm a) {
        if (a.no == Alarms.SLEEP_TIMER) {
            synchronized (mAlarms) {
                mAlarms.table.remove(a.no);
            }
            changeState(1);
            return;
        }
        mFired.put(a.no, a);
        Intent intent = new Intent("ACTION_ALARM_FIRE").setPackage(getPackageName());
        intent.putExtra("EXTRA_ALARM_FIRE", bundle("db_id", a.dbId, "alarm_id", a.no, "alarm_type", a.type,
                "group_id", a.groupId, "svc_id", a.svcId, "ts_id", a.tsId, "net_id", a.netId, "tp_id", a.tpId));
        sendBroadcast(intent);
        schedule();
    }

    private Alarms.Alarm alarm(int no, int mode, int days, int start, int end, int type, int confirm, int svcType, int svcIndex,
                               int groupId) {
        Alarms.Alarm a = new Alarms.Alarm();
        a.no = no;
        a.mode = mode;
        a.days = days;
        a.start = start;
        a.end = end;
        a.type = type;
        a.confirm = confirm;
        a.svcType = svcType;
        a.svcIndex = svcIndex;
        a.groupId = groupId;
        a.dbId = mCurrentDbId;
        Portal p = mConnected.get(mCurrentDbId);
        a.ottType = p == null ? -1 : p.kind;
        LiveList.Channel ch = p == null || p.live == null ? null : p.live.channel(svcType, svcIndex);
        if (ch != null) {
            ServiceInfo info = p.live.serviceInfo(ch);
            a.svcId = ch.svcId;
            a.svcName = plainName(ch);
            a.lcn = ch.index + 1;
            a.tsId = info.getTsId();
            a.netId = info.getOrgNetId();
            a.tpId = info.getTpId();
        }
        return a;
    }

    /** The channel's name without the tvg-id that rides in a playlist channel's name for the lists. */
    private static String plainName(LiveList.Channel ch) {
        return ch.name.split("\n<tvg-id>")[0];
    }

    private boolean setProperty(String key, String value) {
        try {
            Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class).invoke(null, key, value);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private void changeState(int state) {
        int previous = mAppState;
        mAppState = state;
        for (ITVServiceStateChangeListener l : mStateListeners) {
            try {
                l.onTvStateChanged(state, previous);
            } catch (RemoteException | RuntimeException e) {
                Log.w(TAG, "state listener failed", e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // EPG and VOD requests: the portal's answer goes to a reply file, its path to the app

    private static String today() {
        return LocalDate.now().toString();
    }

    private int vodRequest(int dbId, int session, boolean series, String xtreamParams, String stalkerAction, String stalkerParams,
                           int msg, int errorMsg, Object... extra) {
        return request(dbId, session, errorMsg, p -> {
            byte[] body;
            if (p.kind == Portal.XTREAM) {
                body = Portal.get(p.xtreamUrl(xtreamParams), new HashMap<>());
            } else if (p.kind == Portal.STALKER) {
                body = p.stalker(series ? "series" : "vod", stalkerAction, stalkerParams);
            } else {
                throw new IOException("no VOD on a playlist server");
            }
            String path = reply(dbId, "vod-" + session + "-" + System.nanoTime() + ".json", body);
            Object[] kv = new Object[6 + extra.length];
            System.arraycopy(new Object[]{"db_id", dbId, "session", session, "path", path}, 0, kv, 0, 6);
            System.arraycopy(extra, 0, kv, 6, extra.length);
            post(msg, kv);
        });
    }

    /** Xtream's short guide ({"epg_listings":[...]}, titles in Base64) in the Stalker form {"js":[...]}. */
    private static byte[] shortEpg(JsonElement answer) {
        JsonArray list = new JsonArray();
        for (JsonElement e : answer.getAsJsonObject().getAsJsonArray("epg_listings")) {
            JsonObject x = e.getAsJsonObject();
            JsonObject epg = new JsonObject();
            epg.addProperty("id", x.get("id").getAsString());
            epg.addProperty("ch_id", x.get("epg_id").getAsString());
            epg.addProperty("time", x.get("start").getAsString());
            epg.addProperty("time_to", x.get("end").getAsString());
            epg.addProperty("name", new String(Base64.getDecoder().decode(x.get("title").getAsString()), StandardCharsets.UTF_8));
            epg.addProperty("descr", new String(Base64.getDecoder().decode(x.get("description").getAsString()), StandardCharsets.UTF_8));
            long start = x.get("start_timestamp").getAsLong();
            long stop = x.get("stop_timestamp").getAsLong();
            epg.addProperty("start_timestamp", start);
            epg.addProperty("stop_timestamp", stop);
            epg.addProperty("duration", stop - start);
            list.add(epg);
        }
        JsonObject root = new JsonObject();
        root.add("js", list);
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String xtreamStart(String start) {
        // "yyyy-MM-dd HH:mm[:ss]" -> "yyyy-MM-dd:HH-mm"
        String s = start == null ? "" : start.trim();
        return s.length() >= 16 ? s.substring(0, 10) + ":" + s.substring(11, 13) + "-" + s.substring(14, 16) : s;
    }

    // ---------------------------------------------------------------------------------------------

    private class ServiceBinder extends ISystemAppService.Stub {
        // listeners

        @Override
        public boolean addStorageListener(ITVStorageListener listener) {
            return listener != null && !mStorageListeners.contains(listener) && mStorageListeners.add(listener);
        }

        @Override
        public boolean addTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener) {
            return listener != null && !mNotifyListeners.contains(listener) && mNotifyListeners.add(listener);
        }

        @Override
        public boolean addTVServiceStateChangeListener(ITVServiceStateChangeListener listener) {
            return listener != null && !mStateListeners.contains(listener) && mStateListeners.add(listener);
        }

        @Override
        public boolean removeStorageListener(ITVStorageListener listener) {
            return mStorageListeners.remove(listener);
        }

        @Override
        public boolean removeTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener) {
            return mNotifyListeners.remove(listener);
        }

        @Override
        public boolean removeTVServiceStateChangeListener(ITVServiceStateChangeListener listener) {
            return mStateListeners.remove(listener);
        }

        // the server table

        @Override
        public int molAddPortalServer(String nick, String url, String user, String password, String expiry, String pincode,
                                      String epgMode, int epgOffset, String groupNumbering) {
            return mServers.add(ServerStore.portal(new MolServerInfo(), nick, url, user, password, expiry, pincode, epgMode,
                    epgOffset, groupNumbering));
        }

        @Override
        public int molAddPlaylistServer(String nick, String url, String vodUrl, String epgUrl, String expiry, String pincode,
                                        int epgOffset, String groupNumbering) {
            return mServers.add(ServerStore.playlist(new MolServerInfo(), nick, url, vodUrl, epgUrl, expiry, pincode, epgOffset,
                    groupNumbering));
        }

        @Override
        public int molAddDvbT2Server4Scan(String mode, String networkOption, String pincode, String groupNumbering) {
            return mServers.add(ServerStore.dvb(new MolServerInfo(), null, mode, networkOption, pincode, groupNumbering));
        }

        @Override
        public int molAddDvbT2Server4Import(String url, String pincode, String groupNumbering) {
            return mServers.add(ServerStore.dvb(new MolServerInfo(), url, "0", "0", pincode, groupNumbering));
        }

        @Override
        public boolean molUpdatePortalServer(int id, String nick, String url, String user, String password, String expiry,
                                             String pincode, String epgMode, int epgOffset, String groupNumbering) {
            return mServers.update(id, info -> ServerStore.portal(info, nick, url, user, password, expiry, pincode, epgMode,
                    epgOffset, groupNumbering) != null);
        }

        @Override
        public boolean molUpdatePlaylistServer(int id, String nick, String url, String vodUrl, String epgUrl, String expiry,
                                               String pincode, int epgOffset, String groupNumbering) {
            return mServers.update(id, info -> ServerStore.playlist(info, nick, url, vodUrl, epgUrl, expiry, pincode, epgOffset,
                    groupNumbering) != null);
        }

        @Override
        public boolean molUpdateDvbT2Server4Scan(int id, String mode, String networkOption, String pincode, String groupNumbering) {
            return mServers.update(id, info -> ServerStore.dvb(info, info.getUrl(), mode, networkOption, pincode,
                    groupNumbering) != null);
        }

        @Override
        public boolean molUpdateDvbT2Server4Import(int id, String url, String pincode, String groupNumbering) {
            return mServers.update(id, info -> ServerStore.dvb(info, url, info.getUserId(), info.getPassword(), pincode,
                    groupNumbering) != null);
        }

        @Override
        public boolean molUpdatePortalServerPrefixMac(int id, String prefixMac) {
            return mServers.update(id, info -> {
                String login = info.getReserve4() == null || info.getReserve4().isEmpty() ? "0" : info.getReserve4().split("\\|")[0];
                info.setReserve4(prefixMac == null || prefixMac.isEmpty() ? login : login + "|" + prefixMac);
                return true;
            });
        }

        @Override
        public boolean molUpdatePortalServerReserve(int id, String r1, String r2, String r3, String r4, String r5) {
            return mServers.update(id, info -> info.getType() == MolServerInfo.TYPE_PORTAL
                    && ServerStore.reserve(info, r1, r2, r3, r4, r5) != null);
        }

        @Override
        public boolean molUpdatePlaylistServerReserve(int id, String r1, String r2, String r3, String r4, String r5) {
            return mServers.update(id, info -> info.getType() == MolServerInfo.TYPE_PLAYLIST
                    && ServerStore.reserve(info, r1, r2, r3, r4, r5) != null);
        }

        @Override
        public MolServerInfo molGetServerInfo(int id) {
            return mServers.copy(id);
        }

        @Override
        public List<MolServerInfo> molGetServerInfos(int type) {
            return mServers.list(type);
        }

        @Override
        public List<MolServerInfo> molGetAllServerInfos() {
            return mServers.list(-1);
        }

        @Override
        public int molGetServerCount() {
            return mServers.list(-1).size();
        }

        @Override
        public int molGetServerCountWithType(int type) {
            return mServers.list(type).size();
        }

        @Override
        public boolean molRemoveServer(int id) {
            disconnect(id);
            mLastLists.remove(id);
            return mServers.remove(id);
        }

        // connecting portals and playlists

        @Override
        public int appOttConnectserverLast(int dbId, int svcType, String nick, String url, String user, String password,
                                           int useExisting, int deviceType, int resolution) {
            MolServerInfo info = mServers.get(dbId);
            if (info == null || info.getType() != MolServerInfo.TYPE_PORTAL) {
                return -1;
            }
            mWorker.execute(() -> connectPortal(dbId, user, password));
            return 0;
        }

        @Override
        public int appOttGetSubscription(int dbId, int session) {
            return request(dbId, session, 4112, p -> {
                if (p.kind == Portal.STALKER) {
                    JsonObject js = Portal.json(p.stalker("account_info", "get_main_info", "")).getAsJsonObject().getAsJsonObject("js");
                    p.status = js.get("status").getAsString();
                    p.expiry = js.has("end_date") ? js.get("end_date").getAsString() : null;
                } else if (p.kind == Portal.XTREAM) {
                    p.login();
                }
                post(4627, "db_id", dbId, "session", session, "status", p.status, "expire_date", p.expiry);
            });
        }

        @Override
        public int appOttReload(int dbId, int session) {
            return request(dbId, session, 4116, p -> {
                LiveList live = p.loadLive(null, MolServerInfo.TYPE_PORTAL);
                live.keepMarks(p.live);
                p.live = live;
                mLastLists.put(dbId, live);
                post(4631, "db_id", dbId, "session", session);
            });
        }

        @Override
        public int appOttDisconnectServer(int dbId) {
            return disconnect(dbId);
        }

        @Override
        public int appOttRemoveServer(int dbId) {
            mLastLists.remove(dbId);
            return mConnected.containsKey(dbId) ? disconnect(dbId) : 0;
        }

        @Override
        public int appOttSetDevice(int dbId, String deviceId, String deviceId2) {
            if (mServers.get(dbId) == null) {
                return -1;
            }
            mDevices.put(dbId, deviceId == null ? "" : deviceId);
            return 0;
        }

        @Override
        public Bundle appOttGetDevice(int dbId) {
            Portal p = mConnected.get(dbId);
            return bundle("mac", p != null ? p.mac : BOX_MAC, "serial", SERIAL);
        }

        @Override
        public Bundle getOttServerInfo(int dbId, int svcType) {
            Portal p = mConnected.get(dbId);
            return p == null ? null : serverProfile(p);
        }

        @Override
        public int appOttSetPincode(int dbId, int svcType, String oldPincode, String pincode) {
            MolServerInfo info = mServers.get(dbId);
            if (info == null) {
                return -1;
            }
            if (info.getPincode() != null && !info.getPincode().isEmpty() && !info.getPincode().equals(oldPincode)) {
                return 1;
            }
            mServers.update(dbId, kept -> {
                kept.setPincode(pincode);
                return true;
            });
            return 0;
        }

        @Override
        public int appM3uSetScanParam(int type, int count, String path, int dbId, String name) {
            if (path == null || !new File(path).canRead()) {
                return -1;
            }
            mScanPath = path;
            mScanDbId = dbId;
            return 0;
        }

        @Override
        public int appM3uStartScanLast(int method, int dbId) {
            return scanPlaylist(dbId > 0 ? dbId : mScanDbId);
        }

        @Override
        public int appM3uReload(int dbId) {
            return scanPlaylist(dbId);
        }

        @Override
        public int appM3uDestroy(int dbId) {
            return disconnect(dbId);
        }

        @Override
        public int appM3uRemovePortal(int dbId) {
            mLastLists.remove(dbId);
            return mConnected.containsKey(dbId) ? disconnect(dbId) : 0;
        }

        // live groups and channels

        @Override
        public Bundle getOttLiveGroup(int dbId, int svcType, int refreshType) {
            LiveList live = liveOf(dbId);
            return live == null ? bundle("result", -1) : live.groupBundle(svcType);
        }

        @Override
        public Bundle getOttServiceInfoList(int dbType, int dbId, int svcType, int startIndex, int groupId, boolean forScan,
                                            int mainSub) {
            if (dbType == MolServerInfo.TYPE_DVB_T2) {
                return mTerrestrial.page(svcType, startIndex);
            }
            LiveList live = liveOf(dbId);
            if (live == null) {
                return bundle("first_index", startIndex, "total_count", 0, "response_count", 0);
            }
            return live.page(svcType, startIndex, groupId);
        }

        @Override
        public List<ServiceInfo> getOttLiveFavList(int dbType, int dbId, int svcType, boolean zapping) {
            List<ServiceInfo> list = new ArrayList<>();
            LiveList live = liveOf(dbId);
            if (live != null) {
                for (LiveList.Channel ch : live.list(svcType)) {
                    if ((ch.flags & LiveList.FLAG_FAV) != 0) {
                        list.add(live.serviceInfo(ch));
                    }
                }
            }
            return list;
        }

        @Override
        public List<ServiceInfo> getDvbT2LiveFavList(int favIndex, int dbId, int svcType, boolean zapping) {
            return new ArrayList<>();
        }

        @Override
        public int appOttSvcGetGroup(int svcType, int svcIndex) {
            LiveList live = currentLive();
            LiveList.Channel ch = live == null ? null : live.channel(svcType, svcIndex);
            return ch == null ? -1 : ch.groupId;
        }

        @Override
        public int appOttSetGroupAttr(int dbId, int groupId, int hide, int unused) {
            return setGroupHidden(dbId, groupId, hide);
        }

        @Override
        public int appM3uSetGroupAttr(int dbId, int groupId, int hide, int unused) {
            return setGroupHidden(dbId, groupId, hide);
        }

        @Override
        public int setOttLiveLock(int dbType, int dbId, int svcType, int svcIndex, int lock) {
            return setFlag(liveOf(dbId), svcType, svcIndex, LiveList.FLAG_LOCK, lock == 1);
        }

        @Override
        public int appOttFavServiceSync(int dbId, int svcType, int groupId, int lock, int count, int[] svcIndexes, String groupName) {
            LiveList live = liveOf(dbId);
            if (live == null) {
                return -1;
            }
            for (int i = 0; svcIndexes != null && i < Math.min(count, svcIndexes.length); i++) {
                setFlag(live, svcType, svcIndexes[i], LiveList.FLAG_FAV, true);
            }
            return 0;
        }

        @Override
        public int appOttClearLiveFavList(int dbId) {
            return clearFavourites(dbId);
        }

        @Override
        public int appM3uClearLiveFavList(int dbId) {
            return clearFavourites(dbId);
        }

        @Override
        public int appModifyFavorite(int moveType, int svcType) {
            return 0;
        }

        @Override
        public Bundle appGetFavoriteItem() {
            Bundle b = new Bundle();
            b.putParcelableArrayList("item_list", new ArrayList<Bundle>());
            return b;
        }

        @Override
        public int appSvcEditList(int cmd, int svcType, int[] svcIndexes, int count, int lock) {
            // the app edits the terrestrial channels' locks here (the OTT ones through setOttLiveLock)
            return mTerrestrial.lock(svcType, svcIndexes, count, lock == 1);
        }

        @Override
        public int appGetPrefixedSatIdx(int dbType) {
            return dbType == MolServerInfo.TYPE_DVB_T2 ? Terrestrial.SAT_INDEX : OTT_SAT_INDEX;
        }

        @Override
        public Bundle appGetChInfo(int svcType, int svcIndex) {
            if (mCurrentDbId == -1) {
                return mTerrestrial.channelInfo(svcType, svcIndex);
            }
            LiveList live = currentLive();
            LiveList.Channel ch = live == null ? null : live.channel(svcType, svcIndex);
            if (ch == null) {
                return null;
            }
            ServiceInfo info = live.serviceInfo(ch);
            return bundle("svc_type", svcType, "svc_index", svcIndex, "svc_id", ch.svcId, "service_number", ch.index + 1,
                    "is_lock", (ch.flags & LiveList.FLAG_LOCK) != 0 ? 1 : 0, "svc_full_name", ch.name, "svc_name", ch.name,
                    "original_network_id", info.getOrgNetId(), "ts_id", info.getTsId(), "sat_index", OTT_SAT_INDEX,
                    "ch_idx", svcIndex);
        }

        // playing

        @Override
        public Bundle appChannelChange(int mainSub, int svcType, int svcIndex, int satIndex, boolean connect, boolean checkSqoe,
                                       int lock) {
            if (satIndex == appGetPrefixedSatIdx(MolServerInfo.TYPE_DVB_T2)) {
                Terrestrial.Service s = mTerrestrial.service(svcType, svcIndex);
                if (s == null) {
                    return null;
                }
                mWorker.execute(() -> {
                    // a locked channel (LOCKED, also for a denied PIN) gets no stream until the PIN is allowed
                    if (lock != 1 && Terrestrial.isLockedOn(s)) {
                        post(2050, "svcHandle", mainSub, "svcType", svcType, "svcIdx", svcIndex, "url", "", "svc_id", (long) s.svcId);
                    }
                });
                return bundle("result", 0, "svc_type", svcType, "svc_index", svcIndex, "main_sub", mainSub);
            }
            Portal p = mConnected.get(mCurrentDbId);
            LiveList.Channel ch = p == null || p.live == null ? null : p.live.channel(svcType, svcIndex);
            if (ch == null) {
                return null;
            }
            if (mainSub == 0) {
                mMainChannel = ch;
            }
            mWorker.execute(() -> {
                String url;
                try {
                    url = p.streamUrl(ch);
                } catch (IOException | RuntimeException e) {
                    url = "";
                }
                post(2050, "svcHandle", mainSub, "svcType", svcType, "svcIdx", svcIndex, "url", url, "svc_id", ch.svcId);
                post(4619, "main_sub", mainSub, "svc_type", svcType, "svc_index", svcIndex, "svc_id", ch.svcId, "svc_url", url);
            });
            return bundle("result", 0, "svc_type", svcType, "svc_index", svcIndex, "main_sub", mainSub);
        }

        @Override
        public int appChannelStop(int mainSub) {
            mWorker.execute(() -> post(2051, "svcHandle", mainSub));
            return 0;
        }

        @Override
        public int appOttGetRealLiveUrl(int svcType, int svcIndex) {
            Portal p = mConnected.get(mCurrentDbId);
            LiveList.Channel ch = p == null || p.live == null ? null : p.live.channel(svcType, svcIndex);
            if (ch == null) {
                return -1;
            }
            mWorker.execute(() -> {
                String url;
                try {
                    url = p.streamUrl(ch);
                } catch (IOException | RuntimeException e) {
                    url = "";
                }
                post(4642, "db_id", p.dbId, "svc_type", svcType, "svc_idx", svcIndex, "svc_id", ch.svcId, "svc_url", url);
            });
            return 0;
        }

        @Override
        public Bundle appOttGetLiveTimeshiftUrl(int dbId, int session, long svcId) {
            int ret = request(dbId, session, 4117, p -> {
                if (p.kind != Portal.STALKER) {
                    throw new IOException("cloud timeshift needs a Stalker portal");
                }
                LiveList.Channel ch = null;
                for (LiveList.Channel c : p.live.tv) {
                    ch = c.svcId == svcId ? c : ch;
                }
                if (ch == null || ch.archiveDays <= 0) {
                    throw new IOException("no archive for " + svcId);
                }
                // the archive as hourly files: <prefix>/<yyyyMMdd>-<HH>.ts
                String now = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HH"));
                String url = Portal.cmdUrl(Portal.json(p.stalker("tv_archive", "create_link",
                        "&cmd=" + Portal.enc("auto /media/archive/" + svcId + "/" + now + ".ts"))));
                int window = ch.archiveDays * 86400;
                post(4632, "db_id", dbId, "session", session, "duration", window, "start", window, "url", url);
            });
            return bundle("result", ret);
        }

        @Override
        public int appOttSetBuffTime(int notifyMode, int retType, int type) {
            mAvState.put("buffer", type);
            return 0;
        }

        @Override
        public int appOttSetComplain(int dbId, int mainSub, int svcType, int svcIndex, int isPvr, String message) {
            return mServers.get(dbId) == null ? -1 : 0;
        }

        // EPG

        @Override
        public int getOttEpgAll(int dbId, int session) {
            Portal p = mConnected.get(dbId);
            if (p == null || p.kind != Portal.STALKER) {
                return -1;
            }
            return request(dbId, session, 4105, q -> post(4620, "session", session, "db_id", dbId,
                    "path", reply(dbId, "epg-all-" + session + ".json", q.stalker("itv", "get_epg_info", "&period=48"))));
        }

        @Override
        public int getOttEpgShort(int dbId, int session, long svcId, boolean isOnePage) {
            Portal p = mConnected.get(dbId);
            if (p == null || p.kind == Portal.PLAYLIST) {
                return -1;
            }
            return request(dbId, session, 4107, q -> {
                byte[] body = q.kind == Portal.STALKER ? q.stalker("itv", "get_short_epg", "&ch_id=" + svcId + "&size=10")
                        : shortEpg(Portal.json(Portal.get(q.xtreamUrl("&action=get_short_epg&stream_id=" + svcId + "&limit=10"),
                        new HashMap<>())));
                post(4622, "session", session, "db_id", dbId, "path", reply(dbId, "short-" + session + ".json", body) + " / " + svcId);
            });
        }

        @Override
        public int getOttEpgCatchup(int dbId, int session, long svcId, String date, int tId) {
            Portal p = mConnected.get(dbId);
            if (p == null || p.kind == Portal.PLAYLIST) {
                return -1;
            }
            String day = date == null || date.equals("*") ? today() : date;
            return request(dbId, session, 4108, q -> {
                if (q.kind == Portal.XTREAM) {
                    byte[] body = Portal.get(q.xtreamUrl("&action=get_simple_data_table&stream_id=" + svcId), new HashMap<>());
                    post(4623, "session", session, "db_id", dbId, "page_count", 1, "code", 0,
                            "path", reply(dbId, "catchup-" + dbId + "-" + session + "-" + svcId + "-t" + tId + ".json", body));
                    return;
                }
                int pages = 1;
                for (int page = 1; page <= pages; page++) {
                    byte[] body = q.stalker("epg", "get_simple_data_table", "&ch_id=" + svcId + "&date=" + day + "&p=" + page);
                    JsonObject js = Portal.json(body).getAsJsonObject().getAsJsonObject("js");
                    int per = Math.max(1, js.get("max_page_items").getAsInt());
                    pages = Math.max(1, (js.get("total_items").getAsInt() + per - 1) / per);
                    post(4623, "session", session, "db_id", dbId, "page_count", pages, "code", page == pages ? 0 : 1,
                            "path", reply(dbId, "catchup-" + dbId + "-" + session + "-" + svcId + "-" + page + "t" + tId + ".json", body));
                }
            });
        }

        @Override
        public int getOttEpgCatchupPage(int dbId, int session, long svcId, String date, int page) {
            Portal p = mConnected.get(dbId);
            if (p == null || p.kind != Portal.STALKER) {
                return -1;
            }
            String day = date == null || date.equals("*") ? today() : date;
            return request(dbId, session, 4109, q -> post(4624, "db_id", dbId, "session", session, "path",
                    reply(dbId, "epg-simple-" + svcId + "-" + page + "-" + day + ".json",
                            q.stalker("epg", "get_simple_data_table", "&ch_id=" + svcId + "&date=" + day + "&p=" + page))));
        }

        @Override
        public int getOttEpgCatchupWeek(int dbId, int session) {
            Portal p = mConnected.get(dbId);
            if (p == null || p.kind != Portal.STALKER) {
                return -1;
            }
            return request(dbId, session, 4110, q -> post(4625, "db_id", dbId, "session", session,
                    "path", reply(dbId, "week-" + session + ".json", q.stalker("epg", "get_week", ""))));
        }

        @Override
        public int appOttEpgGetCatchupUrl(int dbId, int session, String id, long svcId, String start, int duration) {
            return request(dbId, session, 4111, p -> {
                byte[] body;
                if (p.kind == Portal.STALKER) {
                    body = p.stalker("tv_archive", "create_link", "&cmd=" + Portal.enc("auto /media/" + id + ".mpg"));
                } else if (p.kind == Portal.XTREAM) {
                    String url = p.url + "/streaming/timeshift.php?username=" + Portal.enc(p.user) + "&password="
                            + Portal.enc(p.password) + "&stream=" + svcId + "&start=" + xtreamStart(start) + "&duration=" + duration;
                    JsonObject js = new JsonObject();
                    js.addProperty("cmd", "ffmpeg " + url);
                    JsonObject root = new JsonObject();
                    root.add("js", js);
                    body = root.toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    throw new IOException("no catch-up on a playlist server");
                }
                post(4626, "db_id", dbId, "session", session, "path", reply(dbId, "catchup-url-" + session + ".json", body));
            });
        }

        @Override
        public int appClearAllEpgData() {
            mTerrestrial.clearGuide();
            return 0;
        }

        // VOD

        @Override
        public int appOttGetVodGroupList(int dbId, int session, boolean isSeries) {
            return vodRequest(dbId, session, isSeries, isSeries ? "&action=get_series_categories" : "&action=get_vod_categories",
                    "get_categories", "", 4615, 4101);
        }

        @Override
        public int appOttGetVodFindItem(int dbId, int session, boolean isSeries) {
            return request(dbId, session, 4103, p -> {
                if (p.kind != Portal.STALKER) {
                    throw new IOException("filters need a Stalker portal");
                }
                String type = isSeries ? "series" : "vod";
                post(4617, "db_id", dbId, "session", session,
                        "year", reply(dbId, "years-" + session + ".json", p.stalker(type, "get_years", "&category=*")),
                        "abc", reply(dbId, "abc-" + session + ".json", p.stalker(type, "get_abc", "")),
                        "genres", reply(dbId, "genres-" + session + ".json", p.stalker(type, "get_genres_by_category_alias", "&cat_alias=*")));
            });
        }

        @Override
        public int appOttGetVodChannelList(int dbId, int session, String groupId, int page, String search, boolean isSeries) {
            return vodRequest(dbId, session, isSeries,
                    (isSeries ? "&action=get_series" : "&action=get_vod_streams") + "&category_id=" + Portal.enc(groupId),
                    "get_ordered_list", "&category=" + Portal.enc(groupId) + "&p=" + page + "&search="
                            + Portal.enc("*".equals(search) ? "" : search) + "&sortby=added",
                    4616, 4102, "group_id", groupId);
        }

        @Override
        public int appOttGetVodFilteredList(int dbId, int session, String categoryId, int page, String sort, String abc, String year,
                                            String genre, boolean isSeries) {
            return vodRequest(dbId, session, isSeries,
                    (isSeries ? "&action=get_series" : "&action=get_vod_streams") + "&category_id=" + Portal.enc(categoryId),
                    "get_ordered_list", "&category=" + Portal.enc(categoryId) + "&p=" + page + "&" + sort
                            + "&abc=" + Portal.enc(abc) + "&years=" + Portal.enc(year) + "&genre=" + Portal.enc(genre),
                    4616, 4102, "group_id", categoryId);
        }

        @Override
        public int appOttGetVodMultiDepthList(int dbId, int session, String vodId, int page, String seasonId, String episodeId,
                                              int categoryId, String search, boolean isSeries) {
            return vodRequest(dbId, session, isSeries,
                    isSeries ? "&action=get_series_info&series_id=" + Portal.enc(vodId) : "&action=get_vod_info&vod_id=" + Portal.enc(vodId),
                    "get_ordered_list", "&movie_id=" + Portal.enc(vodId) + "&season_id=" + Portal.enc(seasonId) + "&episode_id="
                            + Portal.enc(episodeId) + "&category=" + categoryId + "&p=" + page,
                    4616, 4102, "group_id", String.valueOf(categoryId));
        }

        @Override
        public int appOttGetRealVodUrl(int dbId, int session, int contentId, int vodId, int episode, boolean isSeries, String cmd) {
            return request(dbId, session, 4104, p -> {
                if (p.kind != Portal.STALKER) {
                    throw new IOException("links are made by Stalker portals");
                }
                String url = Portal.cmdUrl(Portal.json(p.stalker(isSeries ? "series" : "vod", "create_link",
                        "&cmd=" + Portal.enc(cmd) + "&series=" + (isSeries ? episode : 0))));
                post(4618, "db_id", dbId, "session", session, "vod_path", url);
            });
        }

        // alarms

        @Override
        public Bundle appAlarmGetFreeSlot() {
            int no = mAlarms.freeSlot();
            Portal p = mConnected.get(mCurrentDbId);
            return no < 0 ? null : bundle("alarm_no", no, "alarm_days", 0, "alarm_confirm_message", 0, "alarm_service_lcn", 0,
                    "alarm_ott_type", p == null ? -1 : p.kind);
        }

        @Override
        public int appAlarmSetItemV2Event(int no, int mode, int days, int start, int end, int type, int confirm, int svcType,
                                          int svcIndex, int groupId, int eventId, String eventName) {
            Alarms.Alarm a = alarm(no, mode, days, start, end, type, confirm, svcType, svcIndex, groupId);
            a.eventId = eventId;
            a.eventName = eventName;
            synchronized (mAlarms) {
                if (!mAlarms.conflicts(a).isEmpty()) {
                    return 1;
                }
                mAlarms.table.put(no, a);
            }
            alarmsChanged();
            return 0;
        }

        @Override
        public int appAlarmSetItem(int no, int mode, int days, int start, int end, int service, int confirm, int svcType, int svcNum) {
            synchronized (mAlarms) {
                if (mode == 0) {
                    mAlarms.table.remove(no);
                } else {
                    mAlarms.table.put(no, alarm(no, mode, days, start, end, service, confirm, svcType, svcNum, 0));
                }
            }
            alarmsChanged();
            return 0;
        }

        @Override
        public Bundle appAlarmGetItem(int no) {
            synchronized (mAlarms) {
                Alarms.Alarm a = mAlarms.table.get(no);
                return a == null ? null : a.toBundle();
            }
        }

        @Override
        public Bundle appAlarmGetList() {
            Bundle b = new Bundle();
            b.putParcelableArrayList("item_list", mAlarms.list());
            return b;
        }

        @Override
        public Bundle appAlarmGetConflictList(int no, int mode, int days, int start, int end, int type, int confirm, int svcType,
                                              int svcIndex) {
            Bundle b = new Bundle();
            b.putParcelableArrayList("item_list", mAlarms.conflicts(alarm(no, mode, days, start, end, type, confirm, svcType, svcIndex, 0)));
            return b;
        }

        @Override
        public int appAlarmDelete(int dbId) {
            synchronized (mAlarms) {
                mAlarms.table.values().removeIf(a -> a.dbId == dbId && a.no != Alarms.SLEEP_TIMER);
            }
            alarmsChanged();
            return 0;
        }

        @Override
        public int appAlarmDeleteItem(int no) {
            boolean removed;
            synchronized (mAlarms) {
                removed = mAlarms.table.remove(no) != null;
            }
            alarmsChanged();
            return removed ? 0 : -1;
        }

        @Override
        public int appAlarmSkipWeeklySchedule(int no, int day) {
            synchronized (mAlarms) {
                Alarms.Alarm a = mAlarms.table.get(no);
                if (a == null || a.mode != 3) {
                    return -1;
                }
                a.skipDate = ((day >> 16) & 0xFFFF) - 40587;
            }
            alarmsChanged();
            return 0;
        }

        @Override
        public int appAlarmAbort(int no) {
            Recordings.Recording rec = mRecordings.current;
            if (rec != null && rec.alarmId == no) {
                mRecordings.current = null;
            }
            Alarms.Alarm a = mFired.get(no);
            if (a != null && a.mode != 3) {
                ended(a);
            }
            return 0;
        }

        // recording and storage

        @Override
        public int appPvrStartRecord_ExtRecord(int durationSec, String eventName, int alarmId) {
            if (mRecordings.current != null) {
                return -1;
            }
            Alarms.Alarm a;
            synchronized (mAlarms) {
                a = mFired.getOrDefault(alarmId, mAlarms.table.get(alarmId));
            }
            LiveList live = a == null ? currentLive() : liveOf(a.dbId);
            LiveList.Channel ch = a == null ? mMainChannel : live == null ? null : live.channel(a.svcType, a.svcIndex);
            mRecordings.start(new Recordings.Recording(alarmId, durationSec, eventName,
                    a != null ? a.svcName : ch != null ? plainName(ch) : "", ch != null && (ch.flags & LiveList.FLAG_LOCK) != 0));
            return 0;
        }

        @Override
        public int appPvrSetRecordDuration(int engineId, int alarmId, int durationSec) {
            Recordings.Recording rec = mRecordings.current;
            if (rec == null) {
                return -1;
            }
            rec.durationSec = durationSec;
            return 0;
        }

        @Override
        public int appPvrStopCmd_ExtRecord(int mainSub, int index) {
            boolean was = mRecordings.current != null;
            mRecordings.current = null;
            return was ? 0 : -1;
        }

        @Override
        public List<StorageInfo> getStorageInfoList() {
            return new ArrayList<>(mStorages);
        }

        @Override
        public int appStorageRecordPath(String path) {
            mRecordPath = path;
            return 0;
        }

        @Override
        public int appStorageTimeshiftPath(String path) {
            mTimeshiftPath = path;
            return 0;
        }

        @Override
        public Bundle appStorageGetTsFileInfo(String path) {
            File f = new File(path);
            if (!f.isFile()) {
                return null;
            }
            String name = f.getName().replaceFirst("\\.ts$", "");
            Recordings.Recording rec = mRecordings.of(f);
            int duration;
            try {
                duration = Recordings.durationSec(f);
            } catch (IOException e) {
                duration = 0;
            }
            return bundle("recording_id", -1, "start_time", String.valueOf(f.lastModified() / 1000), "duration", duration,
                    "is_lock", rec != null && rec.locked ? 1 : 0, "channel_name", rec == null ? "" : rec.channel,
                    "size", String.valueOf(f.length()), "is_encrypt", 0, "event_name", name, "short_text", "", "extended_text", "");
        }

        @Override
        public int appSystemFunc(String command) {
            // "rm -f '<path>'*" removes the files starting with that path; "sync" has nothing to do
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("rm -f '(.*)'\\*").matcher(command == null ? "" : command.trim());
            if (m.matches()) {
                File prefix = new File(m.group(1));
                File[] files = prefix.getParentFile() == null ? null : prefix.getParentFile().listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (f.getPath().startsWith(prefix.getPath())) {
                        f.delete();
                    }
                }
            }
            return 0;
        }

        @Override
        public int requestExtractRecImg(String[] paths, boolean notify) {
            mWorker.execute(() -> {
                for (String path : paths == null ? new String[0] : paths) {
                    // the picture of a recording part with data, beside it as <path less its extension>.jpg;
                    // no decoder here: the picture is of one colour
                    int dot = path.lastIndexOf('.');
                    try {
                        if (new File(path).length() > 0) {
                            Files.write(new File((dot < 0 ? path : path.substring(0, dot)) + ".jpg").toPath(),
                                    TmdbRoutes.picture(160, 90, path));
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "no picture for " + path, e);
                    }
                }
                if (notify) {
                    post(8193);
                }
            });
            return 0;
        }

        @Override
        public Bundle appSysReadFile(String path) {
            try {
                return bundle("contents", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                return bundle("contents", "");
            }
        }

        // box state and settings

        @Override
        public boolean isAliveCheck() {
            return true;
        }

        @Override
        public String getMacAddress() {
            return BOX_MAC;
        }

        @Override
        public String getSerialNumber() {
            return SERIAL;
        }

        @Override
        public int getConfig(int key) {
            return mConfig.getOrDefault(key, 0);
        }

        @Override
        public int setConfig(int key, int value) {
            mConfig.put(key, value);
            return 0;
        }

        @Override
        public int appTimeConfigure(int useGmt, int manualGmt, int summerTime) {
            mConfig.put(6, useGmt);
            mConfig.put(9, manualGmt);
            mConfig.put(7, summerTime);
            return 0;
        }

        @Override
        public void changeState(int appState, int option) {
            StandInTvService.this.changeState(appState);
        }

        @Override
        public int getAppState() {
            return mAppState;
        }

        @Override
        public boolean isWakeupFirstKeyInput() {
            return mWakeupFirstKeyInput;
        }

        @Override
        public void setWakeupFirstKeyInput(boolean enable) {
            mWakeupFirstKeyInput = enable;
        }

        @Override
        public int appSetKeyInputHistory(int keyInput) {
            return 0;
        }

        @Override
        public int appSetProperty(String key, String value) {
            if (!setProperty(key, value)) {
                return -1;
            }
            if (key.startsWith("persist.")) {
                mServers.keepProperty(key, value);
            }
            return 0;
        }

        @Override
        public int appCpuRepair() {
            mWorker.execute(() -> post(2321, "result", 0, "otp_err_msg", ""));
            return 0;
        }

        @Override
        public Bundle appGetAudioTrack() {
            Bundle b = bundle("audio_track_idx", mAvState.getOrDefault("audio", 0));
            b.putParcelableArrayList("item_list", new ArrayList<Bundle>());
            return b;
        }

        @Override
        public int appSetAudioTrack(int track) {
            mAvState.put("audio", track);
            return 0;
        }

        @Override
        public Bundle appGetSubtitleTrack() {
            Bundle b = bundle("subtitle_idx", mAvState.getOrDefault("subtitle", -1));
            b.putStringArray("subtitle_list", new String[0]);
            return b;
        }

        @Override
        public int appSetSubtitleTrack(int track) {
            mAvState.put("subtitle", track);
            return 0;
        }

        @Override
        public Bundle appGetSoundMode() {
            return bundle("sound_mode_idx", mAvState.getOrDefault("sound", 0));
        }

        @Override
        public int appSetSoundMode(int value) {
            mAvState.put("sound", value);
            return 0;
        }

        @Override
        public int appSetAVOutput(int type, int value) {
            mAvState.put("output" + type, value);
            return 0;
        }

        @Override
        public int appAvSetVFormat(int format) {
            mAvState.put("vformat", format);
            return 0;
        }

        @Override
        public int appCCSetTrack(int track) {
            mAvState.put("cc", track);
            return 0;
        }

        @Override
        public Bundle appGetVideoInfoExt(int key) {
            // no decoder here: nothing is known about the picture
            return bundle("frame_rate", "");
        }

        // DVB: the terrestrial channels, scanned where the USB tuner is locked

        @Override
        public int appSetAndroidTunerAttached(int attached) {
            mAvState.put("tuner", attached);
            return 0;
        }

        @Override
        public int appSetAndroidTunerLockStatus(int locked, int frequency, int bandwidth) {
            mWorker.execute(() -> post(locked == 1 ? 1025 : 1026, "frequency", frequency, "bandwidth", bandwidth));
            return 0;
        }

        @Override
        public Bundle appGetTScanTuner() {
            return bundle("selected_tuner_id", 0);
        }

        @Override
        public Bundle appGetSignalLevel(int tunerId, int period) {
            return bundle("tuner_id", tunerId, "level", 0, "quality", 0);
        }

        @Override
        public int appSetTScanParam(int mode, int tunerId, int channel, int frequency, int a, int b, int c, int d, int e) {
            mTerrestrial.setScanChannel(channel);
            return 0;
        }

        @Override
        public int appTScanStart() {
            mWorker.execute(() -> {
                List<Terrestrial.Service> found = mTerrestrial.scan();
                for (int i = 0; i < found.size(); i++) {
                    Terrestrial.Service s = found.get(i);
                    int type = s.radio ? 1 : 0;
                    post(1793, "ch_name", s.name, "svc_type", type, "svc_found", i + 1, "svc_idx", mTerrestrial.list(type).indexOf(s));
                }
                post(1794, "sat_index", 0);
            });
            return 0;
        }

        @Override
        public int appScanChangeTpCountry(int option) {
            mConfig.put(0x005b, option); // CFG_Etc_TpCountry
            return 0;
        }

        @Override
        public int appSignalBeep(int tunerId, int on, int index) {
            return 0;
        }

        @Override
        public int appInitSvcFromLameDB(String path) {
            return path != null && new File(path).canRead() ? 0 : -1;
        }

        @Override
        public int appT2Connect(int dbId) {
            MolServerInfo info = mServers.get(dbId);
            if (info == null || info.getType() != MolServerInfo.TYPE_DVB_T2) {
                return -1;
            }
            mDvbDbId = dbId;
            mCurrentDbId = -1;
            return 0;
        }

        @Override
        public int appT2Disconnect(int dbId) {
            if (mDvbDbId != dbId) {
                return -1;
            }
            mDvbDbId = -1;
            return 0;
        }

        @Override
        public Bundle appT2GetConnectInfo(int dbId) {
            return mDvbDbId == dbId ? bundle("result", 0, "ip_sat_index", Terrestrial.SAT_INDEX, "tv_count", mTerrestrial.list(0).size(),
                    "radio_count", mTerrestrial.list(1).size()) : bundle("result", -1);
        }

        @Override
        public int appT2RemovePortal(int dbId) {
            return appT2Disconnect(dbId) == 0 || mServers.get(dbId) != null ? 0 : -1;
        }

        @Override
        public int appStopUdpTs(int evtCode) {
            return mTerrestrial.stopFilter(evtCode) ? 0 : -1;
        }

        @Override
        public Bundle appStartUdpTs(int svcType, int svcId, int tsId, int onId, int tpId, String host, String port) {
            int handle = mTerrestrial.startFilter(svcId, tsId, onId, host, Integer.parseInt(port));
            return bundle("result", handle < 0 ? -1 : 0, "evt_code", handle);
        }

        @Override
        public int appUpdateUdpTs(int evtCode, int svcType, int svcId, int tsId, int onId, int tpId) {
            return 0;
        }

        // calls the app does not make: nothing behind them

        @Override public int appAlarmConfirm(int a, int b) { return -1; }
        @Override public int appAlarmResolveConflict(int a) { return -1; }
        @Override public int appAlarmSetItemEvent(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, String k) { return -1; }
        @Override public int appAlarmSetItemV2(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j) { return -1; }
        @Override public int appBackupAlldata(String a) { return -1; }
        @Override public int appCScanStart() { return -1; }
        @Override public Bundle appGetAVInfo() { return null; }
        @Override public Bundle appGetAVPIDInfo() { return null; }
        @Override public Bundle appGetAccountInfo() { return null; }
        @Override public Bundle appGetBootReason() { return null; }
        @Override public Bundle appGetCScanTpList() { return null; }
        @Override public Bundle appGetCScanTuner() { return null; }
        @Override public Bundle appGetOtpInfo() { return null; }
        @Override public Bundle appGetSatTpInfo() { return null; }
        @Override public Bundle appGetServiceState(int a) { return null; }
        @Override public Bundle appGetTScanTpList() { return null; }
        @Override public int appGetTunerLockStatus(int a) { return 0; }
        @Override public Bundle appGetUsingTunerInfo() { return null; }
        @Override public Bundle appIptvGetMultiViewStatus() { return null; }
        @Override public int appIptvStartMultiView(int a, int b, int c, int d) { return -1; }
        @Override public int appIptvStopMultiView(int a) { return -1; }
        @Override public int appIsWrongALARMPowerOn() { return 0; }
        @Override public int appM3uStartScan() { return -1; }
        @Override public Bundle appOttGetBuffTime(int a) { return null; }
        @Override public int appOttGetServerDbId() { return mCurrentDbId; }
        @Override public Bundle appOttGetVodTsPosition() { return null; }
        @Override public int appOttGroupSync(int a, int b, int c) { return -1; }
        @Override public int appOttSaveReserveFile(String a) { return -1; }
        @Override public int appOttSeekVodTs(int a) { return -1; }
        @Override public int appOttSetVodPause(boolean a) { return -1; }
        @Override public int appOttStartVodTs(int a, String b) { return -1; }
        @Override public int appOttStopVodTs() { return -1; }
        @Override public int appOttUpdateVodTs(int a, String b) { return -1; }
        @Override public int appPowerControl(int a, int b) { return -1; }
        @Override public Bundle appPvrGetContinuePlay(String a) { return null; }
        @Override public Bundle appPvrGetPlaybackInfo(int a) { return null; }
        @Override public Bundle appPvrGetPlaybackTime(int a, int b) { return null; }
        @Override public Bundle appPvrGetRecTime(int a, int b) { return null; }
        @Override public Bundle appPvrGetRecordInfo(int a) { return null; }
        @Override public Bundle appPvrSetPlayPause(int a) { return null; }
        @Override public int appPvrSetPlayPosition(int a, int b) { return -1; }
        @Override public int appPvrSetTrickMode(int a) { return -1; }
        @Override public int appPvrStartPb(String a, int b) { return -1; }
        @Override public int appPvrStartRecord() { return -1; }
        @Override public int appPvrStartRecord2(int a, String b) { return -1; }
        @Override public int appPvrStartRecord3(int a, String b, int c) { return -1; }
        @Override public Bundle appPvrStopCmd(int a, int b) { return null; }
        @Override public int appRestoreAlldata(String a) { return -1; }
        @Override public int appSendStbLog(String a) { return -1; }
        @Override public int appSetCScanParam(int a, int b, int c, int d, int e, int f, int g, int h, int i) { return -1; }
        @Override public int appSetSportsMode(int a) { return -1; }
        @Override public int appSoftwareUpdate(String a) { return -1; }
        @Override public int appStatusNetwork(int a, int b, int c) { return 0; }
        @Override public int appStorageDetect(String a) { return -1; }
        @Override public int appStorageMount(String a, String b, String c, String d) { return -1; }
        @Override public int appStorageUmount(String a) { return -1; }
        @Override public int appSwapMainSub(int a, int b) { return -1; }
        @Override public Bundle appSysGetSTBSerial() { return bundle("serial", SERIAL); }
        @Override public Bundle appSysIsFactoryMode() { return null; }
        @Override public Bundle appSysSetFactoryFlag(int a) { return null; }
        @Override public int appUSBTunerSetInfo(boolean a, int b, int c, int d, int e) { return -1; }
        @Override public boolean changePincode(String a) { return false; }
        @Override public boolean checkPincode(String a) { return false; }
        @Override public int clearOttLiveHistory(int a) { return -1; }
        @Override public int decrypt(String a) { return -1; }
        @Override public int factoryReset() { return -1; }
        @Override public int getBootReasonWakeupSrc() { return 0; }
        @Override public String getMasterPincode() { return null; }
        @Override public int getOttEpgChannel(int a, int b, int c) { return -1; }
        @Override public List<ServiceInfo> getOttLiveHistory(int a, int b, int c) { return new ArrayList<>(); }
        @Override public Bundle getOttLiveHistoryGroup(int a, int b, int c, int d) { return null; }
        @Override public String getOttLiveIcon(int a, int b) { return null; }
        @Override public int getOttServiceInfoTotalCnt(int a, int b, int c, int d, int e) { return 0; }
        @Override public int getPowerMode() { return 0; }
        @Override public ServiceDetailInfo getServiceDetailInfo(int a, int b, int c, int d) { return null; }
        @Override public boolean isChanghongFactory() { return false; }
        @Override public boolean isFirstBootAfterFactoryReset() { return false; }
        @Override public boolean isHomeStartCompleted() { return true; }
        @Override public int molAddPlaylistServerFromInstaller(String a, String b, String c, String d, String e, String f, int g, String h) { return -1; }
        @Override public int molAddPortalServerFromInstaller(String a, String b, String c, String d, String e, String f, String g, int h, String i, boolean j, String k) { return -1; }
        @Override public List<MolServerInfo> molGetServerInfosWithName(String a) { return new ArrayList<>(); }
        @Override public List<MolServerInfo> molGetServerInfosWithNameType(String a, int b) { return new ArrayList<>(); }
        @Override public List<MolServerInfo> molGetServerInfosWithUrl(int a, String b) { return new ArrayList<>(); }
        @Override public boolean molUpdateDvbT2ServerReserve(int a, String b, String c, String d, String e, String f) { return false; }
        @Override public int molUpdateInstallerPortals(String a, int b) { return -1; }
        @Override public boolean molUpdateLastRadioGroupAndChannel(int a, int b, long c) { return false; }
        @Override public boolean molUpdateLastServiceType(int a, int b) { return false; }
        @Override public boolean molUpdateLastTvGroupAndChannel(int a, int b, long c) { return false; }
        @Override public boolean molUpdatePortalServerIndex(int a, int b) { return false; }
        @Override public void onMediaMounted() { }
        @Override public void onMediaUnMounted() { }
        @Override public void setFirstBootAfterFactoryReset(boolean a) { }
        @Override public void setHomeStartCompleted(boolean a) { }
        @Override public boolean setMasterPincode(String a) { return false; }
        @Override public int setOttLiveFav(int a, int b, int c, int d, int e) { return -1; }
        @Override public void setPowerMode(int a) { }
        @Override public int softwareReset() { return -1; }
    }
}
