/*
 * Acts as a single shared entry point between callers and a bound EpgService. startEpgService
 * builds name-indexed lookup tables of TV channels, then either binds the service or
 * re-initialises the one already held; stopEpgService tears both down in reverse. Most public
 * methods forward to the service instance received in onServiceConnected and fall back to null,
 * false, -1 or an empty list while it is absent, so callers see those defaults until binding
 * completes. Time-based queries shift the requested time into server EPG time, fetch the channel
 * schedule from the service, and cut out the programme running at that time plus the ones that
 * follow. Update listeners are registered statically on EpgService, so registering them does not
 * depend on binding.
 */
package tv.solvinia.mytvonline.epg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.EpgOffsetCalculator;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.manager.LiveManager;

public class EpgManager {
    private static final String LOG_TAG = "EpgManager";
    /**
     * Lazily created by getInstance and then reused for every later call.
     */
    private static EpgManager instance;
    /**
     * Set asynchronously in onServiceConnected and cleared on disconnect or stop; each delegating
     * method checks it for null before use.
     */
    private EpgService mEpgService;
    /**
     * Kept so stopEpgService can unbind through the same application context that bindService was
     * called on.
     */
    private static Context applicationContext;
    /**
     * Records that bindService was called, so stopEpgService unbinds only once and only after a
     * bind request; onServiceDisconnected leaves it set, so a later stop still unbinds.
     */
    private boolean mBound;
    /**
     * 53 buckets indexed by the first character of a channel name; each bucket maps a full name to
     * every service id that carries that name. Null when the server type is neither 1 nor 10, when
     * there are no TV channels, or after stopEpgService.
     */
    private ArrayList<HashMap<String, ArrayList<Long>>> mTvChannelSvcIdMapList;
    /**
     * Same bucket layout as the full-name table, but keyed by short names; channels with an empty
     * short name are left out.
     */
    private ArrayList<HashMap<String, ArrayList<Long>>> mTvChannelSvcIdMapShortList;

    public static EpgManager getInstance() {
        if (instance == null) {
            instance = new EpgManager();
        }

        return instance;
    }

    EpgManager() {
        mEpgService = null;
    }

    /**
     * Rebuilds the lookup tables on every call, before the service is touched. On first start it
     * binds with BIND_AUTO_CREATE and init runs later in onServiceConnected; when a service
     * instance is already held, init is called directly, so each start ends in one init either
     * way.
     */
    public void startEpgService(Context context) {
        Clog.r(LOG_TAG, "startEpgService mEpgService = " + mEpgService);
        initTvChannelSvcIdMap();

        if (mEpgService == null) {
            applicationContext = context.getApplicationContext();
            Intent intent = new Intent(context.getApplicationContext(), EpgService.class);
            context.getApplicationContext().bindService(intent, mEpgServiceConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        } else {
            mEpgService.init();
        }
    }

    /**
     * Order matters: tables are dropped first, then the service is released while the reference is
     * still valid, then unbinding, and finally the reference is cleared so later calls fall back
     * to defaults.
     */
    public void stopEpgService() {
        Clog.r(LOG_TAG, "stopEpgService mEpgService = " + mEpgService);
        Clog.r(LOG_TAG, "stopEpgService applicationContext = " + applicationContext);
        releaseXmlEpgMap();

        if (mEpgService != null) {
            mEpgService.release();
        }

        if (mBound) {
            applicationContext.unbindService(mEpgServiceConnection);
            mBound = false;
        }
        mEpgService = null;
    }

    /**
     * Returns false instead of acting when the service is not yet bound, so the caller can tell
     * whether the request reached the service.
     */
    public boolean standby() {
        if (null == mEpgService) {
            Clog.r(LOG_TAG, "standby epg Service is null");
            return false;
        }

        mEpgService.standby();
        return true;
    }

    public boolean wakeup() {
        if (null == mEpgService) {
            Clog.r(LOG_TAG, "wakeup epg Service is null");
            return false;
        }

        mEpgService.wakeup();
        return true;
    }

    public void requestEpgAll(int dbId) {
        if (mEpgService != null) {
            mEpgService.requestEpgAll(dbId);
        }
    }

    /**
     * serviceInfo is dereferenced only when the service is bound; without a service the request is
     * just logged as an error.
     */
    public void requestShortEpg(ServiceInfo serviceInfo) {
        if (mEpgService != null) {
            mEpgService.requestShortEpg(serviceInfo.getSvcId());
        } else {
            Clog.e(LOG_TAG, "requestShortEpg - epg service error");
        }
    }

    public void requestShortEpgs(ArrayList<Long> svcIds) {
        if (mEpgService != null) {
            mEpgService.requestShortEpgs(svcIds);
        }
    }

    /**
     * Results come straight from the service; null means no service was bound at the time of the
     * call.
     */
    public int[] requestCatchupEpg(int dbId, long[] channelId, String date) {
        if (mEpgService != null) {
            return mEpgService.requestCatchupEpg(dbId, channelId, date);
        }

        return null;
    }

    public Integer requestCatchupEpgSkipSchedule(int dbId, long channelId, String date) {
        if (mEpgService != null) {
            return mEpgService.requestCatchupEpgSkipSchedule(dbId, channelId, date);
        }
        return null;
    }

    public Integer requestCatchupEpgWeek(int dbId) {
        if (mEpgService != null) {
            return mEpgService.requestCatchupEpgWeek(dbId);
        }
        return null;
    }
    public Integer requestCatchupEpgPage(int dbId, long channelId, String date) {
        if (mEpgService != null) {
            return mEpgService.requestCatchupEpgPage(dbId, channelId, date);
        }

        return null;
    }

    public Integer requestCatchupVod(int dbId, Epg epg) {
        if (mEpgService != null) {
            return mEpgService.requestCatchupVod(dbId, epg);
        }
        return null;
    }

    public Integer requestCatchupVod(int dbId, Epg epg, String startDate, int duration) {
        if (mEpgService != null) {
            return mEpgService.requestCatchupVod(dbId, epg, startDate, duration);
        }
        return null;
    }

    public Integer requestEpgDescription(ServiceInfo serviceInfo, Epg epg, OnEpgDescriptionListener listener) {
        if (mEpgService != null) {
            return mEpgService.requestEpgDescription(serviceInfo, epg, listener);
        }
        return null;
    }

    public void cancelRequestShortEpgs() {
        if (mEpgService != null) {
            mEpgService.cancelRequestShortEpgs();
        }
    }

    public void clearCatchupEpgRequests() {
        if (mEpgService != null) {
            mEpgService.clearCatchupEpgRequests();
        }
    }

    /**
     * Returns the service's complete schedule for the channel, or a fresh empty list while
     * unbound.
     */
    public ArrayList<Epg> getChannelEpg(ServiceInfo serviceInfo) {
        return mEpgService != null ? mEpgService.getChannelEpg(serviceInfo) : new ArrayList<>();
    }

    public ArrayList<Epg> getChannelEpg(ServiceInfo serviceInfo, long startTimeMs, int count) {
        ArrayList<Epg> epgList = null;

        // formatter is created but never used
        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        // Non-OTT-DVB channels have their time converted to server EPG time, using the
        // connection's UTC setting; OTT DVB channels keep the time as given. The corrected value
        // is used both for fetching and for choosing the current programme.
        long correctedTime = !LiveManager.getInstance().isOttDvbChannel(serviceInfo) ? EpgOffsetCalculator.convertTimeToServerEpgTime(startTimeMs, ConnectionsManager.getInstance().useUtc()) : startTimeMs;

        if (mEpgService != null) {
            epgList = mEpgService.getChannelEpg(serviceInfo, correctedTime);
        } else {
            epgList = new ArrayList<>();
        }

        // Narrows the fetched schedule to the programme covering correctedTime plus the ones after
        // it, up to count entries in total.
        epgList = extractEpgs(epgList, correctedTime, count);

        return epgList;
    }

    /**
     * Walks every entry, ignoring those that are not catch-up. A catch-up entry whose id equals
     * the base id starts a new result list, dropping anything collected before it; each catch-up
     * entry from then on is appended. Example: [A catch-up, B not, C catch-up with base id, D
     * catch-up] gives [C, D]. Returns null when no catch-up entry matches. TextUtils.equals treats
     * two null ids as equal. channelEpgs must not be null.
     */
    public static ArrayList<Epg> extractCatchupEpg(Epg baseEpg, ArrayList<Epg> channelEpgs) {
        ArrayList<Epg> extractedEpgArray = null;
        int i = 0;
        while (i < channelEpgs.size()) {
            Epg epg = channelEpgs.get(i);
            if (!epg.isCatchup()) {
                i++;
                continue;
            } else {
                if (TextUtils.equals(baseEpg.getEpgId(), epg.getEpgId())) {
                    extractedEpgArray = new ArrayList<>();
                }
                if (extractedEpgArray != null) {
                    extractedEpgArray.add(epg);
                }
                i++;
            }
        }

        String log = (extractedEpgArray != null) ? String.valueOf(extractedEpgArray.size()) : "empty epg list";
        Clog.r(LOG_TAG, "extractCatchupEpg - epg array : " + log);
        return extractedEpgArray;
    }

    /**
     * Asks for exactly one entry at the current wall-clock time, so the result is the programme
     * covering now, or null when the schedule has none.
     */
    public Epg getNowPlayingEpg(ServiceInfo serviceInfo) {
        ArrayList<Epg> epgList = getChannelEpg(serviceInfo, System.currentTimeMillis(), 1);
        if (!epgList.isEmpty()) {
            return epgList.get(0);
        }

        return null;
    }

    public String getEpgDescription(ServiceInfo serviceInfo, Epg epg) {
        if (mEpgService != null) {
            return mEpgService.getEpgDescription(serviceInfo, epg);
        }

        return null;
    }

    /**
     * Delegates to a static method on EpgService, so listeners can be added before binding
     * completes or while the service is absent.
     */
    public void addOnEpgUpdateListener(OnEpgUpdateListener onEpgUpdateListener) {
        EpgService.addOnEpgUpdateListener(onEpgUpdateListener);
    }

    public void removeOnEpgUpdateListener(OnEpgUpdateListener onEpgUpdateListener) {
        EpgService.removeOnEpgUpdateListener(onEpgUpdateListener);
    }

    public void clearEpgData() {
        if (mEpgService != null) {
            mEpgService.clearEpgDb();
        }
    }

    public void removeEpgOld() {
        if (mEpgService != null) {
            mEpgService.removeOldEpg();
        }
    }

    public boolean isCatchupRequestReserved() {
        if (mEpgService != null) {
            return mEpgService.isCatchupRequestReserved();
        }

        return false;
    }

    public boolean isCatchupRequestedAtLeastOnce(long channelId, String date) {
        if (mEpgService != null) {
            return mEpgService.isCatchupRequestedAtLeastOnce(channelId, date);
        }

        return false;
    }

    /**
     * 53 slots cover 26 upper-case letters, 26 lower-case letters and one slot for any other first
     * character. Each slot is pre-filled with an empty map, so get(index) for 0 to 52 always finds
     * a map.
     */
    private ArrayList<HashMap<String, ArrayList<Long>>> createTvChannelSvcIdMap() {
        final int LIST_SIZE = 53;
        ArrayList<HashMap<String, ArrayList<Long>>> tvChannelSvcIdMapList = new ArrayList<>(LIST_SIZE);

        for (int i = 0; i < LIST_SIZE; ++i) {
            HashMap<String, ArrayList<Long>> tvChannelSvcIdMap = new HashMap<>();
            tvChannelSvcIdMapList.add(tvChannelSvcIdMap);
        }

        return tvChannelSvcIdMapList;
    }

    private ArrayList<HashMap<String, ArrayList<Long>>> createTvChannelSvcIdMapShort() {
        final int LIST_SIZE = 53;
        ArrayList<HashMap<String, ArrayList<Long>>> tvChannelSvcIdMapList = new ArrayList<>(LIST_SIZE);

        for (int i = 0; i < LIST_SIZE; ++i) {
            HashMap<String, ArrayList<Long>> tvChannelSvcIdMap = new HashMap<>();
            tvChannelSvcIdMapList.add(tvChannelSvcIdMap);
        }

        return tvChannelSvcIdMapList;
    }

    /**
     * Server types 1 and 10 are handled identically; any other type, or an empty or null TV
     * channel list, leaves both tables null so the public lookups return null. Each channel goes
     * into the full-name table and, when it has a short name, into the short-name table; the
     * counters only feed the log lines at the end.
     */
    private void initTvChannelSvcIdMap() {
        int svrType = ConnectionsManager.getInstance().getServerType();
        Clog.r(LOG_TAG, "initTvChannelSvcIdMap serverType = " + svrType);

        int chCnt = 0;
        int shortCnt = 0;
        List<ServiceInfo> serviceList = null;
        if (svrType == 1) {
            serviceList = LiveManager.getInstance().getAllChannelList(TVConstants.ServiceType.TV);
            if (serviceList != null && serviceList.size() > 0) {
                Clog.r(LOG_TAG, "initTvChannelSvcIdMap live count = " + serviceList.size());

                // Fresh tables are built on each run, so channels from an earlier start do not
                // remain.
                mTvChannelSvcIdMapList = createTvChannelSvcIdMap();
                mTvChannelSvcIdMapShortList = createTvChannelSvcIdMapShort();

                for (ServiceInfo serviceInfo : serviceList) {
                    putTvChannelSvcIdMap(mTvChannelSvcIdMapList, serviceInfo.getName(), serviceInfo.getSvcId());
                    ++chCnt;

                    // short ch.
                    if (!TextUtils.isEmpty(serviceInfo.getShortName())) {
                        putTvChannelSvcIdMapShort(mTvChannelSvcIdMapShortList, serviceInfo.getShortName(), serviceInfo.getSvcId());
                        ++shortCnt;
                    }
                }
            } else {
                mTvChannelSvcIdMapList = null;
                mTvChannelSvcIdMapShortList = null;
            }
        } else if (svrType == 10) {
            serviceList = LiveManager.getInstance().getAllChannelList(TVConstants.ServiceType.TV);
            if (serviceList != null && serviceList.size() > 0) {
                Clog.r(LOG_TAG, "initTvChannelSvcIdMap live count = " + serviceList.size());

                mTvChannelSvcIdMapList = createTvChannelSvcIdMap();
                mTvChannelSvcIdMapShortList = createTvChannelSvcIdMapShort();

                for (ServiceInfo serviceInfo : serviceList) {
                    putTvChannelSvcIdMap(mTvChannelSvcIdMapList, serviceInfo.getName(), serviceInfo.getSvcId());
                    ++chCnt;

                    // short ch.
                    if (!TextUtils.isEmpty(serviceInfo.getShortName())) {
                        putTvChannelSvcIdMapShort(mTvChannelSvcIdMapShortList, serviceInfo.getShortName(), serviceInfo.getSvcId());
                        ++shortCnt;
                    }
                }
            } else {
                mTvChannelSvcIdMapList = null;
                mTvChannelSvcIdMapShortList = null;
            }
        } else {
            mTvChannelSvcIdMapList = null;
            mTvChannelSvcIdMapShortList = null;
        }

        Clog.r(LOG_TAG, "initTvChannelSvcIdMap ch map count:" + chCnt);
        Clog.r(LOG_TAG, "initTvChannelSvcIdMap short ch map count:" + shortCnt);
    }

    /**
     * Skips input with no table, an empty name or the service id -1. The bucket is picked from the
     * first character only and is case-sensitive: "Sports" goes to 'S'-'A' = 18, "bbc" to
     * 'b'-'a'+26 = 27, and "1TV" to 52. A repeated name appends its id to the existing list, so
     * one name can map to several ids, and the same id added twice appears twice.
     */
    private void putTvChannelSvcIdMap(ArrayList<HashMap<String, ArrayList<Long>>> tvChannelSvcIdMapList, String epgChannelId, long longSvcId) {
        if (tvChannelSvcIdMapList == null || TextUtils.isEmpty(epgChannelId) || longSvcId == -1) {
            return;
        }

        int index = -1;
        char firstChar = epgChannelId.charAt(0);
        if (firstChar >= 'A' && firstChar <= 'Z') {      // A ~ Z : 0 ~ 25
            index = firstChar - 'A';
        } else if (firstChar >= 'a' && firstChar <= 'z') {   // a ~ z : 26 ~ 51
            index = firstChar - 'a' + 26;
        } else {                                        // etc : 52
            index = 52;
        }

        HashMap<String, ArrayList<Long>> tvChannelSvcIdMap;
        try {
            tvChannelSvcIdMap = tvChannelSvcIdMapList.get(index);
            // Handles an empty slot by creating the bucket, seeding it with this name, and storing
            // it back at the same index.
            if (tvChannelSvcIdMap == null) {
                tvChannelSvcIdMap = new HashMap<>();

                ArrayList<Long> tvChList = new ArrayList<>();
                tvChList.add(longSvcId);

                tvChannelSvcIdMap.put(epgChannelId, tvChList);
                tvChannelSvcIdMapList.set(index, tvChannelSvcIdMap);
            } else {
                ArrayList<Long> tvChList = tvChannelSvcIdMap.get(epgChannelId);
                // The first id for a name creates its list; the put writes the list back under the
                // name.
                if (tvChList == null) {
                    tvChList = new ArrayList<Long>();
                }

                tvChList.add(longSvcId);
                tvChannelSvcIdMap.put(epgChannelId, tvChList);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Clog.e(LOG_TAG, "putTvChannelSvcIdMap error name = " + epgChannelId);
            Clog.e(LOG_TAG, "putTvChannelSvcIdMap error index = " + index);
        }
    }

    /**
     * Returns the whole bucket for the name's first character, not the id list itself, so callers
     * still have to look up the exact name in the returned map. Null when the table is absent or
     * the name is empty.
     */
    private HashMap<String, ArrayList<Long>> getTvChannelSvcIdMap(ArrayList<HashMap<String, ArrayList<Long>>> tvChannelSvcIdMapList, String epgChannelId) {
        if (tvChannelSvcIdMapList == null) {
            return null;
        }

        if (TextUtils.isEmpty(epgChannelId)) {
            Clog.r(LOG_TAG, "getTvChannelSvcIdMap name = " + epgChannelId);
            return null;
        }

        int index = -1;
        char firstChar = epgChannelId.charAt(0);
        if (firstChar >= 'A' && firstChar <= 'Z') {      // A ~ Z : 0 ~ 25
            index = firstChar - 'A';
        } else if (firstChar >= 'a' && firstChar <= 'z') {   // a ~ z : 26 ~ 51
            index = firstChar - 'a' + 26;
        } else {                                        // etc : 52
            index = 52;
        }

        HashMap<String, ArrayList<Long>> tvChannelSvcIdMap = null;
        try {
            tvChannelSvcIdMap = tvChannelSvcIdMapList.get(index);
        } catch (IndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }

        return tvChannelSvcIdMap;
    }

    /**
     * Same bucketing and append rules as putTvChannelSvcIdMap, applied to short names and the
     * short-name table.
     */
    private void putTvChannelSvcIdMapShort(ArrayList<HashMap<String, ArrayList<Long>>> tvChannelSvcIdMapList, String epgShortChannelId, long longSvcId) {
        if (tvChannelSvcIdMapList == null || TextUtils.isEmpty(epgShortChannelId) || longSvcId == -1) {
            return;
        }

        int index = -1;
        char firstChar = epgShortChannelId.charAt(0);
        if (firstChar >= 'A' && firstChar <= 'Z') {      // A ~ Z : 0 ~ 25
            index = firstChar - 'A';
        } else if (firstChar >= 'a' && firstChar <= 'z') {   // a ~ z : 26 ~ 51
            index = firstChar - 'a' + 26;
        } else {                                        // etc : 52
            index = 52;
        }

        HashMap<String, ArrayList<Long>> tvChannelSvcIdMap;
        try {
            tvChannelSvcIdMap = tvChannelSvcIdMapList.get(index);
            if (tvChannelSvcIdMap == null) {
                tvChannelSvcIdMap = new HashMap<>();

                ArrayList<Long> tvChList = new ArrayList<>();
                tvChList.add(longSvcId);

                tvChannelSvcIdMap.put(epgShortChannelId, tvChList);
                tvChannelSvcIdMapList.set(index, tvChannelSvcIdMap);
            } else {
                ArrayList<Long> tvChList = tvChannelSvcIdMap.get(epgShortChannelId);
                if (tvChList == null) {
                    tvChList = new ArrayList<Long>();
                }

                tvChList.add(longSvcId);
                tvChannelSvcIdMap.put(epgShortChannelId, tvChList);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Clog.e(LOG_TAG, "putTvChannelSvcIdMap error shortName = " + epgShortChannelId);
            Clog.e(LOG_TAG, "putTvChannelSvcIdMap error svcId = " + longSvcId);
            Clog.e(LOG_TAG, "putTvChannelSvcIdMap error index = " + index);
        }
    }

    /**
     * Short-name counterpart of getTvChannelSvcIdMap: it returns the bucket for the first
     * character, and callers look up the exact short name inside it.
     */
    private HashMap<String, ArrayList<Long>> getTvChannelSvcIdMapShort(ArrayList<HashMap<String, ArrayList<Long>>> tvChannelSvcIdMapList, String epgShortChannelId) {
        if (tvChannelSvcIdMapList == null) {
            return null;
        }

        if (TextUtils.isEmpty(epgShortChannelId)) {
            Clog.r(LOG_TAG, "getTvChannelSvcIdMap name = " + epgShortChannelId);
            return null;
        }

        int index = -1;
        char firstChar = epgShortChannelId.charAt(0);
        if (firstChar >= 'A' && firstChar <= 'Z') {      // A ~ Z : 0 ~ 25
            index = firstChar - 'A';
        } else if (firstChar >= 'a' && firstChar <= 'z') {   // a ~ z : 26 ~ 51
            index = firstChar - 'a' + 26;
        } else {                                        // etc : 52
            index = 52;
        }

        HashMap<String, ArrayList<Long>> tvChannelSvcIdMap = null;
        try {
            tvChannelSvcIdMap = tvChannelSvcIdMapList.get(index);
        } catch (IndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }

        return tvChannelSvcIdMap;
    }

    /**
     * Uses the full-name table built at start; returns null before startEpgService or after
     * stopEpgService.
     */
    public HashMap<String, ArrayList<Long>> getTvChannelSvcIdMap(String displayName) {
        return getTvChannelSvcIdMap(mTvChannelSvcIdMapList, displayName);
    }

    public HashMap<String, ArrayList<Long>> getTvChannelSvcIdMapShort(String epgChannelId) {
        return getTvChannelSvcIdMapShort(mTvChannelSvcIdMapShortList, epgChannelId);
    }

    /**
     * Clears the lists as well as dropping the references, so a caller still holding a table sees
     * it emptied.
     */
    private void releaseXmlEpgMap() {
        if (mTvChannelSvcIdMapList != null) {
            mTvChannelSvcIdMapList.clear();
            mTvChannelSvcIdMapList = null;
        }

        if (mTvChannelSvcIdMapShortList != null) {
            mTvChannelSvcIdMapShortList.clear();
            mTvChannelSvcIdMapShortList = null;
        }
    }

    /**
     * Never returns null: a new default state is returned when EpgService has none.
     */
    public EpgService.EpgAllState getEpgAllState() {
        EpgService.EpgAllState epgAllState = EpgService.getEpgAllState();
        return (epgAllState == null) ? new EpgService.EpgAllState() : epgAllState;
    }

    /**
     * Returns -1 while no service is bound.
     */
    public int getLastEpgAllTimeoutSession() {
        if (mEpgService != null) {
            return mEpgService.getLastEpgAllTimeoutSession();
        }
        return -1;
    }

    /**
     * Finds the programme covering time, then copies it and the entries after it, up to epgSize in
     * total. Example: 5 entries, current at index 3, epgSize 4 gives endIndex min(5, 7) = 5, so
     * entries 3 and 4. Returns an empty list when nothing covers time, and null when epgSize is
     * zero or negative, since endIndex then does not exceed startIndex.
     */
    private static ArrayList<Epg> extractEpgs(ArrayList<Epg> allEpg, long time, int epgSize) {
        ArrayList<Epg> epgList = new ArrayList<>();
        Epg currentEpg = extractNowPlayingEpg(time, allEpg);

        if (currentEpg != null) {
            int startIndex = allEpg.indexOf(currentEpg);
            int endIndex = Math.min(allEpg.size(), startIndex + epgSize);
            if (startIndex < 0 || startIndex >= endIndex) {
                Clog.r(LOG_TAG, "extractEpgs - wrong parameters");
                return null;
            }

            for (; startIndex < endIndex; ++startIndex) {
                epgList.add(allEpg.get(startIndex));
            }

            return epgList;
        }

        return epgList;
    }

    /**
     * Returns the first entry whose start and end both bracket time, with both ends inclusive. At
     * a boundary where one programme ends exactly as the next begins, the one earlier in the list
     * wins. Returns null for a null list or when no entry matches.
     */
    private static Epg extractNowPlayingEpg(long time, ArrayList<Epg> epgItems) {
        if (epgItems != null) {
            for (int i = 0; i < epgItems.size(); ++i) {
                Epg epg = epgItems.get(i);

                if (epg.getStartTimeMs(false) <= time && time <= epg.getEndTimeMs(false)) {
                    Clog.d(LOG_TAG, "extractNowPlayingEpg - now playing epg name : " + epg.getName() + ", epg.getStartTimeMs(false) : " + epg.getStartTimeMs(false) + ", epg.getEndTimeMs(false) : " + epg.getEndTimeMs(false));
                    return epg;
                }
            }
        }

        return null;
    }

    /**
     * Server type 0 converts the EPG time back to system time and formats it as yyyy-MM-dd in the
     * formatter's default time zone. Server type 1 returns the literal "*", and every other type
     * returns null.
     */
    public static String parseTimeToCatchupRequestDate(int serverType, long visibleViewStartTime) {
        if (serverType == 0) {
            String date;
            long convertedTime = EpgOffsetCalculator.convertEpgTimeToSystemTime(visibleViewStartTime, ConnectionsManager.getInstance().useUtc());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            date = dateFormat.format(convertedTime);

            return date;
        }

        return (serverType == 1) ? "*" : null;
    }

    private ServiceConnection mEpgServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Clog.r(LOG_TAG, "EpgServiceConnection onServiceConnected");

            // The cast works only with the service's local binder, meaning a service running in
            // the same process.
            EpgService.LocalBinder localBinder = (EpgService.LocalBinder)service;
            mEpgService = localBinder.getServiceInstance();
            // Runs init right after the instance arrives, the first-start counterpart of the
            // direct init call in startEpgService.
            mEpgService.init();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Clog.r(LOG_TAG, "EpgServiceConnection onServiceDisconnected");
            // Only the reference is cleared; mBound stays set so stopEpgService still unbinds.
            mEpgService = null;
        }
    };

    /**
     * Every callback is an empty default, so a listener overrides only the events it needs and
     * ignores the rest.
     */
    public static class OnEpgUpdateListener {
        public void onCatchupEpgUpdated(long channelId, int session, boolean isUpdatedLastPage, boolean isXtreamCode, CatchupRequestData catchupRequestData) {}
        public void onCatchupEpgError(int dbId, int session, long channelId, String requestedDate) {}
        public void onCatchupEpgRequestStarted() {}

        /**
         * Be called when catchup vod is requested and updated.
         */
        public void onCatchupVodUpdated(int dbId, int session, String url) {}

        /**
         * Be called when request catchup vod is failed
         */
        public void onCatchupVodError(int dbId, int session) {}

        /**
         * Be called when new epg page is requested and when request is failed
         */
        public void onCatchupEpgPageUpdated(int dbId, int session, ArrayList<Epg> data) {}
        /**
         * Called when a requested catch-up EPG page fails; the page-updated callback above carries
         * the successful result.
         */
        public void onCatchupEpgPageError(int dbId, int session) {}

        /**
         * Be called when catchup epg week is requested and updated
         */
        public void onCatchupEpgWeekUpdated(int dbId, int session, CatchupWeekData data) {}
        /**
         * Called when a catch-up EPG week request fails.
         */
        public void onCatchupEpgWeekError(int dbId, int session) {}
        public void onShortEpgUpdated(long channelId, int session) {}
        public void onShortEpgError(int dbId, int session) {}
        public void onEpgClearAll() {}
        public void onEpgAllTimeout(int session) {}
        /**
         * Reports a change in the state of the full EPG load for the given database id and
         * session.
         */
        public void onEpgAllStateChanged(int dbId, int session, int state) {}
    }
}
