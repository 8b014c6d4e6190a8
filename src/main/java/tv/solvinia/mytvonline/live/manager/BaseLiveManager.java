/*
 * Holds the live-TV channel state for one connected server. It pages TV, radio and tuner
 * (DVB/ATSC) service lists out of MOLTvManager into per-type lists and maps keyed by unique id,
 * and builds the group list from the server's group bundle plus the favorite and tuner groups. A
 * ChannelManager tracks the current group, that group's channel list and the playing channel.
 * changeChannel resolves the lock state, saves the last channel and history, adjusts or stops
 * picture-in-picture, asks the stack to tune and notifies registered listeners. Refreshes depend
 * on order: set the service type, rebuild the groups, reload the channel lists, then re-resolve
 * the current group and channel against the new data. The PIP screen keeps its own group, channel
 * and lock controller in PipManager, and the browse helpers pick the next channel either screen
 * may play within tuner and connection limits.
 */
package tv.solvinia.mytvonline.live.manager;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.LongSparseArray;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.favorite.FavoriteChannelInfo;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager;
import tv.solvinia.mytvonline.live.history.HistoryManager;
import tv.solvinia.mytvonline.live.model.BrowseChannelResult;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.model.HistoryChannelInfo;
import tv.solvinia.mytvonline.live.model.LastChannelInfo;
import tv.solvinia.mytvonline.live.pip.PipManager;
import tv.solvinia.mytvonline.live.player.pvr.RecordingStatus;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * Base live manager holding the channel and group data of the live screen
 */
public abstract class BaseLiveManager {

    private static final String TAG = "BaseLiveManager";

    /**
     * Created lazily by refreshChannelData and initialised on every refresh. changeChannel,
     * changeChannelAgain and the PIN helpers dereference it, so refreshChannelData must have run
     * at least once before any of them.
     */
    LockChannelController mLockChannelController;

    /**
     * True only when a current channel exists, the argument is non-null, and the two compare equal
     * by ServiceInfo.equals.
     */
    public boolean isLive(ServiceInfo serviceInfo) {
        return getChannelInfo() != null && serviceInfo != null && getChannelInfo().equals(serviceInfo);
    }

    /**
     * Owns the current group, the current channel and the adult data. Channels of adult TV groups
     * live only in that adult store, keyed by group, and never in mTvChannelList.
     */
    private final ChannelManager mChannelManager = new ChannelManager();

    /**
     * Each map is rebuilt from its list by buildChannelMap, keyed by unique id, so a list and its
     * map must always be replaced together. The TV and radio pairs come from the connected
     * database server; the OttDvb pairs come from the first server of type 2 when a tuner is
     * attached.
     */
    private List<ServiceInfo> mTvChannelList = new ArrayList<>();
    private Map<String, ServiceInfo> mTvChannelMap = new HashMap<>();
    private List<ServiceInfo> mRadioChannelList = new ArrayList<>();
    private Map<String, ServiceInfo> mRadioChannelMap = new HashMap<>();
    private List<ServiceInfo> mOttDvbTvChannelList = new ArrayList<>();
    private Map<String, ServiceInfo> mOttDvbTvChannelMap = new HashMap<>();
    private List<ServiceInfo> mOttDvbRadioChannelList = new ArrayList<>();
    private Map<String, ServiceInfo> mOttDvbRadioChannelMap = new HashMap<>();

    /**
     * -1 means no service type is chosen. changeServiceType sets it, and so does refreshServerData
     * from the saved last channel. It selects the list that getChannelList reads and gates the
     * hidden-group filter in parseServiceInfo.
     */
    private int mServiceType = -1;
    private ArrayList<GroupItem> mGroupList = new ArrayList<>();
    /**
     * Filled by refreshGroupList and read by parseServiceInfo. Groups must therefore be refreshed
     * before channel lists are loaded, or hidden-group channels are not filtered out.
     */
    private ArrayList<Integer> mOttHiddenGroupIds = new ArrayList<>();
    //channels of the current group
    private List<ServiceInfo> mChannelList = new ArrayList<>();

    /**
     * Maps service id to icon URL. They stay null until parsingOttIcon2 runs and are reset to null
     * on disconnect; getIconUrl returns null while a map is null or empty.
     */
    private LongSparseArray<String> tvIconMap = null;
    private LongSparseArray<String> radioIconMap = null;

    private boolean mIsSupportCC = false;

    /**
     * Iteration in changeChannel and stopPip walks a snapshot of this list, so a listener may
     * register or unregister inside its own callback without disturbing the loop.
     */
    private CopyOnWriteArrayList<OnChannelListener> mChannelListeners = new CopyOnWriteArrayList<>();

    /**
     * Holds the PIP screen's group, channel and its own lock controller, which is separate from
     * mLockChannelController.
     */
    PipManager mPipManager = new PipManager();

    /**
     * Resets only the selection state (type, groups, current group, current channel) and leaves
     * every channel list and map in place.
     */
    void clearCurrentInfo() {
        mServiceType = -1;
        mGroupList.clear();
        setGroup(null);
        mOttHiddenGroupIds.clear();
        // A fresh list is assigned instead of calling clear() because mChannelList can be the same
        // object as mTvChannelList or mRadioChannelList when the All group is selected; clearing
        // it would empty the master list.
        mChannelList = new ArrayList<>();
        setChannelInfo(null);
    }

    /**
     * Pages through the stack until totalCount items have arrived or a page comes back empty.
     * Example with 250 services and pages of 100: pages start at 0, 100 and 200, receivedCount
     * becomes 100, 200, 250, and the loop stops. Returns an empty list when serverType is -1;
     * after an exception it returns whatever pages were already parsed.
     */
    public List<ServiceInfo> getServiceInfoListFromStack(int dbId, int serverType,
            int svcType, int mainSub) {
        ArrayList<ServiceInfo> allServiceInfoList = new ArrayList<>();

        // -1 is the value the connection manager reports when no server type is known, so nothing
        // is requested.
        if (serverType == -1) {
            Clog.r(TAG, "getServiceInfoListFromStack - invalid db server teyp: " + serverType);
        } else {
            int startIndex = 0;
            int totalCount = 0;
            int responseCount = 0;
            int receivedCount = 0;
            int groupId = 0;
            //dvb server
            if (serverType == 2) {
                // Uses the same value as the tuner group id 65535. It is passed to the stack and
                // also tells parseServiceInfo that these are tuner services, which enables the
                // ATSC number split.
                groupId = 0xFFFF;
            }
            try {
                do {
                    Bundle bundle = MOLTvManager.getInstance().getOttServiceInfoList(
                            serverType, dbId, svcType, startIndex, groupId, false, mainSub);
                    // The next start index is based on the index the stack reports for this page,
                    // not on the requested one.
                    startIndex = bundle.getInt("first_index");
                    totalCount = bundle.getInt("total_count");
                    responseCount = bundle.getInt("response_count");

                    Clog.d(TAG, "getServiceInfoListFromStack - start index:" + startIndex +
                            ", total count:" + totalCount + ", response count:" + responseCount);
                    // A page with no items ends the loop even when fewer than totalCount items
                    // have arrived, so a short server response cannot keep the loop running.
                    if (responseCount <= 0) {
                        break;
                    }

                    // Hidden-group and adult-group channels are dropped or diverted inside
                    // parseServiceInfo, so the list can end up shorter than receivedCount.
                    allServiceInfoList.addAll(parseServiceInfo(bundle, responseCount, serverType,
                            svcType, groupId == 0xFFFF));
                    bundle.clear();

                    receivedCount += responseCount;
                    startIndex = startIndex + responseCount;
                } while (receivedCount < totalCount);
            } catch (Exception e) {
                Clog.e(TAG, "exception in getServiceInfoListFromStack");
                e.printStackTrace();
            }
        }
        Clog.r(TAG, "getServiceInfoListFromStack id:" + dbId +
                ", svcType:" + svcType + ", mainSub:" + mainSub
                + ", serverType = " + serverType);
        return allServiceInfoList;
    }

    /**
     * Builds ServiceInfo objects from the parallel arrays in one page bundle, all indexed by i up
     * to responseCnt. Each array must therefore hold at least responseCnt entries. Channels of
     * adult TV groups go into the adult store and are not part of the returned list.
     */
    private List<ServiceInfo> parseServiceInfo(final Bundle bundle, final int responseCnt,
            final int dbServerType, final int svcType, final boolean isDvbGroup) {

        ArrayList<ServiceInfo> list = new ArrayList<>();

        int[] itemIdx = bundle.getIntArray("item_idx_arr");
        int[] logicalNum = bundle.getIntArray("logical_num_arr");
        String[] svcName = bundle.getStringArray("svc_name_arr");
        String[] shortName = bundle.getStringArray("short_name_arr");
        long[] svcId = bundle.getLongArray("svc_id_arr");
        int[] tsId = bundle.getIntArray("ts_id_arr");
        int[] netId = bundle.getIntArray("net_id_arr");
        int[] flag = bundle.getIntArray("flag_arr");
        int[] groupId =  bundle.getIntArray("group_id_arr");
        int[] tpId = bundle.getIntArray("tp_id_arr");

        for (int i = 0; i < responseCnt; i++) {

            // On a DVB-T2 connection every channel is given 1073741824 as its group. This is the
            // same id that getAllGroupId returns for the default server type and that
            // getDvbLiveGroupList gives the DVB-T2 All group.
            int group = ConnectionsManager.getInstance().isDvbT2() ? 1073741824 : groupId[i];

            //skip hidden groups
            if ((dbServerType == 0 || dbServerType == 1) &&
                    mServiceType == svcType &&
                    mOttHiddenGroupIds.size() > 0 &&
                    mOttHiddenGroupIds.contains(group)) {
                // Hidden groups are filtered only for server types 0 and 1, and only while loading
                // the service type currently shown. Lists loaded for the other type keep channels
                // from groups hidden for this one.
                continue;
            }

            int majorNumber = 0;
            int minorNumber = 0;

            // ATSC packs the major number into the upper bits and the minor into the low 6 bits.
            // Example: logicalNum 643 gives major (643 & 0xFFC0) >> 6 = 640 >> 6 = 10 and minor
            // 643 & 0x3F = 3, shown later as "10.3".
            if (isDvbGroup && DvbManager.get().isAtsc()) {
                majorNumber = (logicalNum[i] & 0xFFC0) >> 6;
                minorNumber = logicalNum[i] & 0x003F;
            } else {
                majorNumber = logicalNum[i];
            }

            int flags = flag[i];
            // Depends on adult group ids that refreshGroupList already registered through
            // syncAdultGroups, and is true only for TV services.
            boolean isAdultGroup = isAdultGroup(svcType, group);
            if (isAdultGroup) {
                //adult flag
                flags |= 0x80;
            }

            ServiceInfo serviceInfo = new ServiceInfo(svcId[i], tpId[i], tsId[i], netId[i],
                    svcName[i], shortName[i], majorNumber,
                    svcType, itemIdx[i], group, flags);

            // Playlist servers can embed a tvg-id tag in the name; m3uChannelParse moves it into
            // the short name and returns the same object.
            if (ConnectionsManager.getInstance().isDbServerTypePlaylist()) {
                serviceInfo = m3uChannelParse(serviceInfo);
            }
            serviceInfo.setNumberMinor(minorNumber);
            // With group numbering on, i + 1 counts positions within this page's response only.
            // setChannelDisplayNumber renumbers whole lists again whenever getChannelList is
            // called.
            if (ConnectionsManager.getInstance().isGroupChannelNumberOn()) {
                serviceInfo.setDpNumber(i + 1);
            }

            // Diverted adult channels reach callers only through the getTvAdultChannelInfo lookups
            // and getOttServiceInfoList for an adult group.
            if (isAdultGroup) {
                mChannelManager.getAdultData().addChannel(group, serviceInfo);
            } else {
                list.add(serviceInfo);
            }
        }

        return list;
    }

    /**
     * Each connected server type has its own All group id. It is used to locate the All group in
     * mGroupList, as the index of the server's All item, and for the fallback All group created
     * when the server reports none.
     */
    public int getAllGroupId() {
        switch (ConnectionsManager.getInstance().getConnectedServerType()) {
            case MolServerInfo.TYPE_PORTAL:
                return 268435456;
            case MolServerInfo.TYPE_PLAYLIST:
                return 536870912;
            default:
                return 1073741824;
        }
    }

    public GroupItem getGroup() {
        return mChannelManager.getGroup();
    }

    private void setGroup(GroupItem group) {
        mChannelManager.setGroup(group);
    }

    /**
     * Linear search by id that returns null when no group matches. Callers pass 65535 to fetch the
     * tuner group built by getDvbLiveGroupList.
     */
    public GroupItem getGroup(int groupId) {
        if (mGroupList.size() > 0) {
            for (GroupItem item : mGroupList) {
                if (item.getId() == groupId) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no group carries the id for the current server type, for example before
     * refreshGroupList has built a list.
     */
    public GroupItem getAllGroup() {
        if (mGroupList.size() > 0) {
            for (GroupItem item : mGroupList) {
                if (item.getId() == getAllGroupId()) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Resulting order on the non-DVB-T2 path: tuner group, favorite groups (prepended by
     * setGroupList), the server's All group (forced to the front of the server groups), then the
     * other server groups. Hidden groups are recorded in mOttHiddenGroupIds and left out. An All
     * group is never treated as hidden.
     */
    private void refreshGroupList() {
        ArrayList<GroupItem> groupList = new ArrayList<>();
        mOttHiddenGroupIds.clear();

        // With DVB-T2 the server's group query is skipped: the list is the single All group from
        // getDvbLiveGroupList plus favorites.
        if (ConnectionsManager.getInstance().isDvbT2()) {
            groupList.addAll(getDvbLiveGroupList());
            setGroupList(groupList);
        } else {
            ArrayList<Integer> adultGroupList = new ArrayList<>();
            Bundle bundle = ConnectionsManager.getInstance().getOttLiveGroup(
                    ConnectionsManager.getInstance().getDbId(), mServiceType);
            // A result of 0 marks a successful query; otherwise mGroupList keeps whatever it held
            // before.
            if (bundle != null && bundle.getInt("result") == 0) {
                int adultGroupId = bundle.getInt("adult_id");
                int[] idx = bundle.getIntArray("idx_list");
                int[] lock = bundle.getIntArray("lock_list");
                int[] hidden = bundle.getIntArray("hidden_list");
                String[] names = bundle.getStringArray("str_list");

                // The lock and hidden arrays are read with the same index, so they are expected to
                // be at least as long as idx.
                if ((idx != null && names != null) && (idx.length == names.length)) {
                    for (int i = 0; i < idx.length; i++) {
                        int id = idx[i];
                        boolean isLock = (lock[i] == 1);
                        boolean isHidden = (hidden[i] == 1);
                        String name = names[i];

                        Clog.d(TAG, "lock[" + i + "] = " + isLock);
                        Clog.d(TAG, "hidden[" + i + "] = " + isHidden);

                        boolean isAllGroup = GroupItem.isAll(id);
                        if (isHidden && !isAllGroup) {
                            Clog.r(TAG, "refreshGroupList - hidden group id: " + id);
                            mOttHiddenGroupIds.add(id);
                            continue;
                        }

                        GroupItem addGroupItem = new GroupItem(id, name, isLock, isHidden);
                        // A group counts as adult by the server's adult id or by a name keyword;
                        // for example "XXX Movies" matches because the lowercased name contains
                        // "xxx".
                        if (id == adultGroupId || isAdult(name)) {
                            Clog.d(TAG, "refreshGroupList - adult group id : " + id + ", groupName: " + name);
                            addGroupItem = new GroupItem(id, name, isLock, isHidden);
                            adultGroupList.add(id);
                        }

                        if (isAllGroup) {
                            // The All group is moved to the front of the server groups and its
                            // index set to the per-server All id.
                            addGroupItem.setIndex(getAllGroupId());
                            groupList.add(0, addGroupItem);
                        } else {
                            groupList.add(addGroupItem);
                        }

                        Clog.d(TAG, "refreshGroupList : " + id + " " + name);
                    }
                }

                // Runs even when no adult group was found, so the adult store is handed the
                // current set of ids on every successful refresh.
                mChannelManager.getAdultData().syncAdultGroups(adultGroupList, adultGroupId);

                //if no group, make an all group
                if (groupList.size() == 0) {
                    // Guarantees that getAllGroup finds an item with the All id even when the
                    // server lists no groups.
                    groupList.add(new GroupItem(getAllGroupId(), "All", false, false));
                }
                setGroupList(groupList);
            } else {
                Clog.r(TAG, "refreshChannelData - no groups");
            }

            // The DVB group is prepended after setGroupList so it sits ahead of the favorites. If
            // the server query failed, it is added to whatever mGroupList held unless already there.
            groupList = getDvbLiveGroupList();
            if (groupList != null && groupList.size() > 0 && getGroup(65535) == null) {
                mGroupList.addAll(0, groupList);
            }
        }
    }

    /**
     * Rebuilds groups before channels because parseServiceInfo relies on the hidden and adult
     * group ids that refreshGroupList collects. It then prepares the lock controller, which
     * changeChannel needs.
     */
    public void refreshChannelData() {
        Clog.r(TAG, "refreshChannelData");
        refreshGroupList();
        Clog.r(TAG, "refreshChannelData group size:" + mGroupList.size());
        refreshAllChannelList(ConnectionsManager.getInstance().getDbId());
        if (mLockChannelController == null) {
            mLockChannelController = new LockChannelController();
        }
        mLockChannelController.init();
    }

    public ArrayList<GroupItem> getGroupList() {
        return mGroupList;
    }

    /**
     * Returns a copy that can be changed freely. Items are removed from the copy while the
     * original is iterated, and the adult check uses the current service type.
     */
    public ArrayList<GroupItem> getGroupList(boolean noIncludeAll, boolean noIncludeAdult,
            boolean noIncludeFavorite) {
        ArrayList<GroupItem> retGroupList = new ArrayList<>(mGroupList);
        for (GroupItem item : mGroupList) {
            if (noIncludeAdult && isAdultGroup(item.getId())) {
                retGroupList.remove(item);
                continue;
            }
            if (noIncludeFavorite && item.isFav()) {
                retGroupList.remove(item);
                continue;
            }
            if (noIncludeAll && item.isAll()) {
                retGroupList.remove(item);
            }
        }
        return retGroupList;
    }

    void changeGroup(GroupItem group) {
        changeGroup(group, false);
    }

    /**
     * The current channel is left as it is and is not checked against the new group. When saving
     * is requested, the existing channel is recorded together with the new group.
     */
    public void changeGroup(GroupItem group, boolean saveLastChannel) {
        Clog.d(TAG, "changeGroup - group : " + group +
                ", saveHistory: " + saveLastChannel);

        setGroup(group);
        // For the All group mChannelList becomes the shared master list object itself, because
        // getOttServiceInfoList returns it unfiltered.
        setChannelList(group);

        if (saveLastChannel) {
            saveChannelInfo(mServiceType, getGroup(), getChannelInfo());
        }
    }

    public boolean isAdultGroup(int groupId) {
        return isAdultGroup(mServiceType, groupId);
    }

    /**
     * Adult groups exist only for TV; radio always yields false.
     */
    public boolean isAdultGroup(int svcType, int groupId) {
        return svcType == TVConstants.ServiceType.TV &&
                mChannelManager.getAdultData().isAdultGroup(groupId);
    }

    /**
     * A group counts as locked when the adult PIN is on, the group is adult, the main channel is
     * not adult, and PIP is either off or playing a non-adult channel. Once an adult channel plays
     * on either screen, adult groups are no longer treated as locked. A current channel must
     * exist.
     */
    public boolean isLockedAdultGroup(GroupItem groupItem) {
        return PrefManager.isAdultPinEnabled() &&
                isAdultGroup(groupItem.getId()) &&
                !getChannelInfo().isAdult() &&
                (!isPipMode() || !getPipServiceInfo().isAdult());
    }

    /**
     * Loads service type 0 on the main screen (mainSub 0). Adult channels have already been moved
     * to the adult store during parsing, so the map covers non-adult channels only.
     */
    private void refreshTvChannelList(int dbId, int dbServerType) {
        List<ServiceInfo> serviceInfoList = getServiceInfoListFromStack(dbId, dbServerType,
                0, 0);
        Clog.r(TAG, "refreshTvChannelList - from stack - channel size:" + serviceInfoList.size());
        mTvChannelList = serviceInfoList;
        mTvChannelMap = buildChannelMap(serviceInfoList);
    }

    private void refreshRadioChannelList(int dbId, int dbServerType) {
        mRadioChannelList = getServiceInfoListFromStack(dbId, dbServerType, 1, 0);
        Clog.r(TAG, "refreshRadioChannelList - channel size:" + mRadioChannelList.size());
        // A second parse on playlist servers returns a new list of the same objects; names already
        // stripped of the tag markers come through unchanged.
        if (ConnectionsManager.getInstance().isDbServerTypePlaylist()) {
            mRadioChannelList = m3uChannelParse(mRadioChannelList);
        }

        mRadioChannelMap = buildChannelMap(mRadioChannelList);
    }

    /**
     * Uses only the first type-2 server that MOLTvManager reports. With none, the tuner lists stay
     * as refreshAllChannelList cleared them.
     */
    private void refreshDvbChannelList() {
        List<MolServerInfo> dvbServerInfoList = MOLTvManager.getInstance()
                .molGetServerInfos(2);

        if (dvbServerInfoList != null && dvbServerInfoList.size() > 0) {
            int serverId = dvbServerInfoList.get(0).getId();
            mOttDvbTvChannelList = getServiceInfoListFromStack(serverId,
                    2, 0, 0);
            mOttDvbTvChannelMap = buildChannelMap(mOttDvbTvChannelList);
            Clog.r(TAG, "refreshDvbChannelList - tv channel size:" + mOttDvbTvChannelList.size());

            mOttDvbRadioChannelList = getServiceInfoListFromStack(serverId,
                    2, 1, 0);
            Clog.r(TAG, "refreshDvbChannelList - radio channel size:" + mOttDvbRadioChannelList.size());
            mOttDvbRadioChannelMap = buildChannelMap(mOttDvbRadioChannelList);
        }
    }

    /**
     * Re-resolves the current group and channel against freshly loaded lists. The old mChannelList
     * object belongs to the discarded data, so it is replaced even when the group still exists.
     */
    private void refreshCurrentChannelInfo() {
        if (getGroup() != null) {
            GroupItem groupItem = getGroup(getGroup().getId());
            //디폴트는 새 그루핑의 전체 그룹으로 설정
            if (groupItem == null) {
                groupItem = getAllGroup();
                changeGroup(groupItem);
            } else {
                // Reloads the channel list directly instead of calling changeGroup, because the
                // group itself is unchanged.
                mChannelList = getChannelList(getGroup().getId());
            }
        }
        Clog.r(TAG, "refreshAllChannelList 1 live channel:" + getChannelInfo());

        //조건1. 이전 라이브 채널이 있았으면
        if (getChannelInfo() != null) {
            // The first lookup is limited to the current group's list, so a channel that only
            // moved groups continues on the later paths.
            ServiceInfo serviceInfo = getChannelInfoByUniqueId(getChannelInfo().getUniqueId());
            if (serviceInfo != null) {
                setChannelInfo(serviceInfo);
            } else {//조건2. 그 다음 라이브 채널 정보를 찾고
                if (isOttDvbChannel(getChannelInfo())) {
                    //DVB 라이브 채널 정보와 같은 정보가 DVB 채널 리스트에 있는지 검색한다.
                    ServiceInfo searchInfo = getChannelInfoFromDvb(mServiceType, getChannelInfo().getUniqueId());
                    if (searchInfo != null) {
                        //있다면 리스트를 DVB1 그룹으로 바꾸고
                        changeGroup(getGroup(65535));
                        serviceInfo = searchInfo;
                        //현재 채널정보를 갱신해줌.
                        setChannelInfo(searchInfo);
                    }
                } else {
                    ServiceInfo searchForHistory = getChannelInfoByUniqueIdInAll(mServiceType, getChannelInfo().getUniqueId());
                    if (searchForHistory != null) {
                        //search in all channels and, if found, move to the all group
                        changeGroup(getAllGroup());
                        serviceInfo = searchForHistory;
                        setChannelInfo(searchForHistory);
                    }
                }

                //조건3. 위 조건에서도 없다면 기본 정보로 설정
                if (serviceInfo == null) {
                    // Last resort: the All group's first channel, or no channel at all when that
                    // group is empty.
                    changeGroup(getAllGroup());
                    if (mChannelList.size() > 0) {
                        setChannelInfo(mChannelList.get(0));
                    } else {
                        setChannelInfo(null);
                    }
                }
            }
        }
    }

    /**
     * Clearing mTvChannelList and mRadioChannelList in place also empties mChannelList whenever it
     * points at one of them. The refresh steps below then assign new list objects. A dbId of -1
     * only resets the selection and loads nothing.
     */
    public void refreshAllChannelList(int dbId) {
        mTvChannelList.clear();
        mTvChannelMap.clear();
        mChannelManager.getAdultData().clearChannels();
        mRadioChannelList.clear();
        mRadioChannelMap.clear();
        mOttDvbTvChannelList.clear();
        mOttDvbTvChannelMap.clear();
        mOttDvbRadioChannelList.clear();
        mOttDvbRadioChannelMap.clear();

        if (dbId == -1) {
            clearCurrentInfo();
            return;
        }
        int dbSeverType = ConnectionsManager.getInstance().getConnectedServerType();
        refreshTvChannelList(dbId, dbSeverType);
        refreshRadioChannelList(dbId, dbSeverType);

        // Tuner channels are loaded only with an attached tuner and outside DVB-T2, where the
        // server list already holds the tuner services.
        if (DvbManager.get().isAttached() && !ConnectionsManager.getInstance().isDvbT2()) {
            refreshDvbChannelList();
        }

        // Runs after every list and map is rebuilt, because its searches read the new maps.
        refreshCurrentChannelInfo();
        Clog.r(TAG, "refreshAllChannelList 2 live channel:" + getChannelInfo());

        // Favorite data is resynced for service types 0 and 1 once the new channel objects exist.
        LiveFavoriteManager.getInstance().syncAllFavoriteDataOfChannelList(0);
        LiveFavoriteManager.getInstance().syncAllFavoriteDataOfChannelList(1);

        Clog.r(TAG, "refreshAllChannelList end"
                + " - tv channel list size: " + mTvChannelList.size()
                + ", radio channel list size: " + mRadioChannelList.size()
                + ", adult channel list size: " + mChannelManager.getAdultData().getChannelSize()
                + ", channel list size: " + mChannelList.size()
                + ", dvb tv channel list size: " + mOttDvbTvChannelList.size()
                + ", dvb radio channel list size: " + mOttDvbRadioChannelList.size());
    }

    /**
     * Returns the live internal list, so changes made by callers affect state. Unknown service
     * types get a new empty list that is not stored.
     */
    public List<ServiceInfo> getAllChannelList(int serviceType) {
        switch (serviceType) {
            case TVConstants.ServiceType.TV:
                return mTvChannelList;
            case TVConstants.ServiceType.RADIO:
                return mRadioChannelList;
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Same contract as getAllChannelList, but returns the unique-id map that belongs to the list.
     */
    public Map<String, ServiceInfo> getAllChannelMap(int serviceType) {
        switch (serviceType) {
            case TVConstants.ServiceType.TV:
                return mTvChannelMap;
            case TVConstants.ServiceType.RADIO:
                return mRadioChannelMap;
            default:
                return new HashMap<>();
        }
    }

    public List<ServiceInfo> getOttDvbChannelList(int svcType) {
        switch (svcType) {
            case TVConstants.ServiceType.TV:
                return mOttDvbTvChannelList;
            case TVConstants.ServiceType.RADIO:
                return mOttDvbRadioChannelList;
            default:
                return new ArrayList<>();
        }
    }

    public Map<String, ServiceInfo> getOttDvbChannelMap(int svcType) {
        switch (svcType) {
            case TVConstants.ServiceType.TV:
                return mOttDvbTvChannelMap;
            case TVConstants.ServiceType.RADIO:
                return mOttDvbRadioChannelMap;
            default:
                return new HashMap<>();
        }
    }

    public List<ServiceInfo> getChannelList() {
        return mChannelList;
    }

    public ServiceInfo getChannelInfo() {
        return mChannelManager.getChannelInfo();
    }

    void setChannelInfo(ServiceInfo channelInfo) {
        mChannelManager.setChannelInfo(channelInfo);
    }

    /**
     * Checks the tuner list for the current service type only.
     */
    public boolean hasDvbChannels() {
        return !getOttDvbChannelList(getServiceType()).isEmpty();
    }

    /**
     * Goes through getChannelList, which renumbers display numbers on the list it returns as a
     * side effect.
     */
    public boolean hasDvbChannel(GroupItem groupItem) {
        List<ServiceInfo> serviceInfos = getChannelList(groupItem.getId());
        if (serviceInfos != null && serviceInfos.size() > 0) {
            for (ServiceInfo info : serviceInfos) {
                if (info.isDvb()) {
                    return true;
                }
            }
        }
        return false;
    }

    public ServiceInfo getChannelInfoByUniqueId(String uniqueId) {
        return getChannelInfoByUniqueId(mChannelList, uniqueId);
    }

    /**
     * Linear search by unique id using equals. Every channel in the list must have a non-null
     * unique id.
     */
    public static ServiceInfo getChannelInfoByUniqueId(List<ServiceInfo> channelList, String uniqueId) {
        if (channelList != null && channelList.size() > 0) {
            for (ServiceInfo serviceInfo : channelList) {
                if (serviceInfo.getUniqueId().equals(uniqueId)) {
                    return serviceInfo;
                }
            }
        }
        return null;
    }

    /**
     * Searches only the current group's list; the InAll variant also covers the adult store and
     * tuner channels.
     */
    public ServiceInfo getChannelInfoBySvcIndex(int svcIdx) {
        if (mChannelList != null && mChannelList.size() > 0) {
            for (ServiceInfo serviceInfo : mChannelList) {
                if (serviceInfo.getServiceIndex() == svcIdx) {
                    return serviceInfo;
                }
            }
        }
        return null;
    }

    public ServiceInfo getChannelInfoBySvcId(long svcId) {
        if (mChannelList != null) {
            for (ServiceInfo serviceInfo : mChannelList) {
                if (serviceInfo.getSvcId() == svcId) {
                    return serviceInfo;
                }
            }
        }
        return null;
    }

    /**
     * Picks the store by the form of the id: tuner ids go to the OttDvb map, other ids to the
     * server map, and TV falls back to the adult store. The lookup is by hash, with no list walk.
     */
    public ServiceInfo getChannelInfoByUniqueIdInAll(int svcType, String uniqueId) {
        ServiceInfo serviceInfo;
        if (isOttDvbChannel(uniqueId)) {
            serviceInfo = getOttDvbChannelMap(svcType).get(uniqueId);
        } else {
            serviceInfo = getAllChannelMap(svcType).get(uniqueId);
            if (serviceInfo == null && TVConstants.ServiceType.TV == svcType) {
                serviceInfo = getTvAdultChannelInfo(svcType, uniqueId);
            }
        }
        return serviceInfo;
    }

    /**
     * Builds the key as svcId_tsId_netId_tpId; for example svcId 101, tsId 2, netId 3 and tpId 4
     * look up "101_2_3_4".
     */
    public ServiceInfo getChannelInfoInAll(int svcType, long svcId, int tsId, int netId, int tpId) {
        return getChannelInfoByUniqueIdInAll(svcType,
                String.format(Locale.US, "%d_%d_%d_%d", svcId, tsId, netId, tpId));
    }

    public ServiceInfo getChannelInfoBySvcIndexInAll(int svcIdx) {
        return getChannelInfoBySvcIndexInAll(mServiceType, svcIdx);
    }

    /**
     * Search order: the server list of the type, then the adult store for TV, then the tuner list
     * unless connected over DVB-T2. The first match wins.
     */
    public ServiceInfo getChannelInfoBySvcIndexInAll(int svcType, int svcIdx) {
        List<ServiceInfo> serviceInfos = getAllChannelList(svcType);
        if (serviceInfos != null && serviceInfos.size() > 0) {
            for (ServiceInfo info : serviceInfos) {
                if (info.getServiceIndex() == svcIdx) {
                    return info;
                }
            }
        }

        if (TVConstants.ServiceType.TV == svcType) {
            final ServiceInfo foundChannel = getTvAdultChannelInfoBySvcIndex(svcType, svcIdx);
            if (foundChannel != null) {
                return foundChannel;
            }
        }

        if (!ConnectionsManager.getInstance().isDvbT2()) {
            serviceInfos = getOttDvbChannelList(svcType);
            if (serviceInfos != null && serviceInfos.size() > 0) {
                for (ServiceInfo info : serviceInfos) {
                    if (info.getServiceIndex() == svcIdx) {
                        return info;
                    }
                }
            }
        }

        return null;
    }

    public ServiceInfo getChannelInfoBySvcIdInAll(long svcId) {
        return getChannelInfoBySvcIdInAll(mServiceType, svcId);
    }

    /**
     * Same search order as the service-index variant, matching on service id instead.
     */
    public ServiceInfo getChannelInfoBySvcIdInAll(int svcType, long svcId) {
        List<ServiceInfo> serviceInfos = getAllChannelList(svcType);
        if (serviceInfos != null && serviceInfos.size() > 0) {
            for (ServiceInfo info : serviceInfos) {
                if (info.getSvcId() == svcId) {
                    return info;
                }
            }
        }

        if (TVConstants.ServiceType.TV == svcType) {
            final ServiceInfo foundChannel = getTvAdultChannelInfoBySvcId(svcType, svcId);
            if (foundChannel != null) {
                return foundChannel;
            }
        }

        if (!ConnectionsManager.getInstance().isDvbT2()) {
            serviceInfos = getOttDvbChannelList(svcType);
            for (ServiceInfo info : serviceInfos) {
                if (info.getSvcId() == svcId) {
                    return info;
                }
            }
        }

        return null;
    }

    /**
     * Resolves a channel inside one group by its type. All goes to the global maps. A favorite
     * group goes through its favorite entry's channel id. The tuner group goes to the tuner map.
     * Any other group is filtered by both server group id and unique id.
     */
    public ServiceInfo getChannelInfoByUniqueIdInGroup(ServiceInfo serviceInfo, int groupId) {
        int svcType = serviceInfo.getServiceType();
        final String uniqueId = serviceInfo.getUniqueId();
        if (GroupItem.isAll(groupId)) {
            return getChannelInfoByUniqueIdInAll(svcType, uniqueId);
        } else if (GroupItem.isFav(groupId)) {
            final FavoriteChannelInfo favoriteItem = LiveFavoriteManager.getInstance()
                    .getFavoriteChannelInfo(groupId, uniqueId);
            if (favoriteItem != null) {
                return getChannelInfoByUniqueIdInAll(svcType, favoriteItem.getChId());
            }
            return null;
        } else if (GroupItem.isOttDvb(groupId)) {
            return getOttDvbChannelMap(svcType).get(uniqueId);
        } else {
            List<ServiceInfo> serviceInfos = getOttServiceInfoList(svcType, groupId);
            if (serviceInfos != null && serviceInfos.size() > 0) {
                for (ServiceInfo info : serviceInfos) {
                    if (info.getServerGroupId() == groupId && info.getUniqueId().equals(uniqueId)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any service type other than RADIO reads the TV tuner map.
     */
    public ServiceInfo getChannelInfoFromDvb(int svcType, String uniqueId) {
        if (svcType == TVConstants.ServiceType.RADIO) {
            if (mOttDvbRadioChannelMap.containsKey(uniqueId)) {
                return mOttDvbRadioChannelMap.get(uniqueId);
            }
        } else {
            if (mOttDvbTvChannelMap.containsKey(uniqueId)) {
                return mOttDvbTvChannelMap.get(uniqueId);
            }
        }
        Clog.r(TAG, "getChannelInfoFromDvb empty service uniqueId:" + uniqueId);
        return null;
    }

    /**
     * Adult channels exist only for TV; other types log and return null.
     */
    public ServiceInfo getTvAdultChannelInfo(int svcType, String uniqueId) {
        if (svcType == TVConstants.ServiceType.TV) {
            return mChannelManager.getAdultData().getChannel(uniqueId);
        } else {
            Clog.r(TAG, "getTvAdultServiceInfo empty service:" + uniqueId);
        }
        return null;
    }

    public ServiceInfo getTvAdultChannelInfoBySvcIndex(int svcType, int svcIdx) {
        if (svcType == TVConstants.ServiceType.TV) {
            return mChannelManager.getAdultData().getChannel(svcIdx);
        } else {
            Clog.r(TAG, "getTvAdultChannelInfoBySvcIndex empty service:" + svcIdx);
        }
        return null;
    }

    public ServiceInfo getTvAdultChannelInfoBySvcId(int svcType, long svcId) {
        if (svcType == TVConstants.ServiceType.TV) {
            return mChannelManager.getAdultData().getChannel(svcId);
        } else {
            Clog.r(TAG, "getTvAdultChannelInfoBySvcId empty service:" + svcId);
        }
        return null;
    }

    /**
     * Clears the selection and rebuilds the groups for the new type without reloading channel
     * lists. After clearCurrentInfo the current channel is null, so lastChannel (even if null)
     * always becomes current when lastGroup is given. Without lastGroup the saved last group and
     * channel for the server are restored instead.
     */
    public void changeServiceType(int serviceType, GroupItem lastGroup, ServiceInfo lastChannel) {
        Clog.r(TAG, "changeServiceType - serviceType : " + serviceType);

        clearCurrentInfo();

        mServiceType = serviceType;
        refreshGroupList();

        if (lastGroup != null) {
            if (getGroup() == null || (lastGroup.getId() != getGroup().getId())) {
                changeGroup(lastGroup);
            }

            if (getChannelInfo() == null ||
                    (lastChannel != null && !lastChannel.equals(getChannelInfo()))) {
                setChannelInfo(lastChannel);
            }
        } else {
            syncServerLastGroupAndChannel(ConnectionsManager.getInstance().getDbId(),
                    mServiceType);
        }
    }

    /**
     * The channel is always looked up as a TV channel, whatever the current service type. The
     * group comes from the history entry; when that group is gone, the saved last channel is
     * restored instead.
     */
    public void changeGroupNChannelFromRecent(HistoryChannelInfo info) {

        GroupItem groupItem = getGroup(info.getGroupId());
        ServiceInfo serviceInfo = getChannelInfoByUniqueIdInAll(TVConstants.ServiceType.TV,
                info.getChannelUniqueId());

        Clog.r(TAG, "changeGroupNChannelFromRecent info:" + info);

        //if the group exists, change to it; otherwise apply the server last channel
        if (groupItem != null) {
            if (getGroup() == null || groupItem.getId() != getGroup().getId()) {
                changeGroup(groupItem);
            }

            if (getChannelInfo() == null ||
                    (serviceInfo != null && !serviceInfo.equals(getChannelInfo()))) {
                setChannelInfo(serviceInfo);
            }
        } else {
            syncServerLastGroupAndChannel(ConnectionsManager.getInstance().getDbId(),
                    mServiceType);
        }

        Clog.r(TAG, "changeGroupNChannelFromRecent group:" + getGroup());
        Clog.r(TAG, "changeGroupNChannelFromRecent channel:" + getChannelInfo());
    }
    
    int changeChannelInternal(ServiceInfo serviceInfo, LockChannelState lockChannelState) {
        //채널 변경
        return requestChangeChannel(serviceInfo, lockChannelState);
    }

    /**
     * Tuner services tune through the terrestrial satellite index and OTT services through the OTT
     * one. Returns 0 whenever the stack hands back any bundle, whatever it contains, and -2 when
     * it returns null.
     */
    int requestChangeChannel(ServiceInfo serviceInfo, LockChannelState lockChannelState) {
        int ret;

        int satIndex = serviceInfo.isDvb() ? ConnectionsManager.getInstance().getTerrestrialSatIdx()
                : ConnectionsManager.getInstance().getOttSatIdx();

        Clog.r(TAG, "requestChangeChannel"
                + " - serviceInfo: " + serviceInfo.getName()
                + ", satIdx: " + satIndex
                + ", lockChannelState: " + lockChannelState);

        Bundle bundle = MOLTvManager.getInstance().appChannelChange(0,
                serviceInfo.getServiceType(),
                serviceInfo.getServiceIndex(),
                satIndex,
                true,
                false,
                lockChannelState.getValueForStack());

        if (bundle != null) {
            ret = 0;
        } else {
            ret = -2;
            Clog.e(TAG, "requestChangeChannel - channel change failed - ret: " + ret);
        }

        return ret;
    }

    /**
     * Selects the channel in the All group without tuning, saving or notifying listeners.
     */
    public void changeChannelDummy(ServiceInfo serviceInfo) {
        Clog.r(TAG, "changeChannelDummy");
        changeGroup(getAllGroup());
        setChannelInfo(serviceInfo);
    }

    /**
     * Order matters. The lock state is taken first (the controller must exist); the group changes
     * only when it differs (a current group must exist); the new channel is set and saved before
     * the PIP check; PIP is adjusted before tuning is requested; listeners hear of the request
     * whatever the stack returned.
     */
    public int changeChannel(ServiceInfo serviceInfo, GroupItem groupItem) {
        final LockChannelState lockChannelState = mLockChannelController.changeChannel(serviceInfo);
        Clog.r(TAG, "changeChannel"
                + " - serviceInfo : " + serviceInfo +
                ", index : " + serviceInfo.getServiceIndex() +
                ", name : " + serviceInfo.getName() +
                ", number : " + serviceInfo.getDpNumber() +
                ", group : " + groupItem
                + ", lockChannelState: " + lockChannelState
                + ", lockChannelState.getValueForStack(): " + lockChannelState.getValueForStack());

        //그룹 변경
        if (groupItem != null && getGroup().getId() != groupItem.getId()) {
            changeGroup(groupItem);
        }

        //채널 상태 필드 업데이트
        setChannelInfo(serviceInfo);
        saveChannelInfo(mServiceType, getGroup(), getChannelInfo());

        //PIP 상태 변경
        if (isPipMode()) {
            ServiceInfo pipServiceInfo = getPipServiceInfo();
            if (serviceInfo.equals(pipServiceInfo)) {
                // The main screen takes over the PIP channel, so the PIP's PIN outcome moves to
                // the main controller before PIP is stopped.
                overwriteLockChannelPipToMain();

                //라이브 창의 채널이 PIP 채널과 같은 채널로 변경되면 PIP 종료
                stopPip();
            } else if (isNotAvailableAtTheSameTime(serviceInfo, pipServiceInfo)) {
                //stop PIP if both channels can't be played at the same time
                stopPip();
            }
        }

        final int ret = changeChannelInternal(serviceInfo, lockChannelState);

        //알림
        for (OnChannelListener listener : mChannelListeners) {
            listener.onChannelChangeRequested(serviceInfo, getGroup(), lockChannelState);
        }

        return ret;
    }

    /**
     * Re-sends the current channel with the stored lock state. Nothing is saved and no listener is
     * told.
     */
    public void changeChannelAgain() {
        Clog.r(TAG, "changeChannelAgain");
        requestChangeChannel(getChannelInfo(), mLockChannelController.getLockChannelState());
    }

    /**
     * A listener that is already registered is not added a second time.
     */
    public void registerOnChannelListener(OnChannelListener onChannelListener) {
        if (!mChannelListeners.contains(onChannelListener)) {
            mChannelListeners.add(onChannelListener);
        }
    }

    public void unregisterOnChannelListener(OnChannelListener onChannelListener) {
        mChannelListeners.remove(onChannelListener);
    }

    /**
     * Maps the stack's service index back to a ServiceInfo. It searches the current group first,
     * then every store; when the channel comes from elsewhere, the group switches to the tuner
     * group or the All group so that the channel belongs to the current group. Throws when no
     * store holds the index.
     */
    public ServiceInfo onChannelChanged(int dbId, int svcType, int svcIdx) {
        ServiceInfo toPlayServiceInfo = getChannelInfoBySvcIndex(svcIdx);

        Clog.r(TAG, "onChannelChanged - 1 serviceInfo:" + toPlayServiceInfo);

        if (toPlayServiceInfo == null) {
            Clog.e(TAG, "onChannelChanged - couldn't found service. channel list: " + mChannelList);
            Clog.e(TAG, "onChannelChanged - couldn't found service. channel index: " + svcIdx);
            Clog.e(TAG, "onChannelChanged - couldn't found service. current group: " + getGroup());

            toPlayServiceInfo = getChannelInfoBySvcIndexInAll(svcIdx);
            Clog.e(TAG, "onChannelChanged - 2 serviceInfo:" + toPlayServiceInfo);

            if (isOttDvbChannel(toPlayServiceInfo)) {
                if (!GroupItem.isOttDvb(getGroup().getId())) {
                    changeGroup(getGroup(65535));
                }
            } else {
                if (!getGroup().isAll()) {
                    changeGroup(getAllGroup());
                }
            }
        } else {
            Clog.r(TAG, "onChannelChanged - serviceInfo name:" + toPlayServiceInfo.getName());
            Clog.r(TAG, "onChannelChanged - serviceInfo number:" + toPlayServiceInfo.getDpNumber());
        }

        if (toPlayServiceInfo == null) {
            throw new IllegalArgumentException("onChannelChanged - couldn't found service info");
        }

        setChannelInfo(toPlayServiceInfo);

        return toPlayServiceInfo;
    }

    /**
     * The list may be a shared master list or a favorite list; it is stored without copying.
     */
    private void setChannelList(GroupItem groupItem) {
        List<ServiceInfo> channelList = getChannelList(groupItem.getId());
        Clog.r(TAG, "setChannelList : " + (channelList != null ? channelList.size() : "null"));
        mChannelList = channelList;
    }

    /**
     * Reloads all server data. When the stack reports app state 3, the state is set to 0 and
     * playback on the main screen is stopped.
     */
    public void refreshServer() {
        Clog.r(TAG, "refreshServer");

        refreshServerData(ConnectionsManager.getInstance().getDbId());

        if (MOLTvManager.getInstance().getAppState() == 3) {
            Clog.r(TAG, "refreshServer - call appChannelStop");
            changeAppState(0);
            MOLTvManager.getInstance().appChannelStop(0);
        }
    }

    /**
     * Re-selects the current group (falling back to All) and calls changeGroup even when the group
     * is unchanged, so mChannelList is rebuilt from edited data. The channel is kept if it is
     * still in that group; otherwise the first channel is chosen. Throws when the All group is
     * empty.
     */
    private void refreshLiveGroupAndChannel() {
        ServiceInfo selectedServiceInfo = null;
        if (getGroup() != null) {
            GroupItem group = getGroup(getGroup().getId());
            if (group == null) {
                group = getAllGroup();
                changeGroup(group);
            } else {
                changeGroup(getGroup());
            }
        } else {
            GroupItem group = getAllGroup();
            changeGroup(group);
        }

        if (getChannelInfo() != null) {
            ServiceInfo serviceInfo = getChannelInfoByUniqueIdInGroup(
                    getChannelInfo(), getGroup().getId());
            selectedServiceInfo = serviceInfo;
        }

        if (selectedServiceInfo != null) {
            setChannelInfo(selectedServiceInfo);
        } else {
            final List<ServiceInfo> channelList = getChannelList();
            if (channelList != null && channelList.size() > 0) {
                setChannelInfo(getChannelList().get(0));
            } else {
                if (getGroup().getId() == getAllGroupId()) {
                    throw new IllegalStateException("refreshLiveGroupAndChannel All Group has no channel");
                }
                setChannelInfo(null);
            }
        }
    }

    /**
     * Called from saveChannelInfo only for channels that are neither adult nor dummy.
     */
    abstract boolean addHistoryChannelInfo(int svcType, GroupItem groupItem, ServiceInfo siTo);

    /**
     * When two channels share a unique id, the later one in the list replaces the earlier in the
     * map.
     */
    public Map<String, ServiceInfo> buildChannelMap(List<ServiceInfo> serviceInfos) {
        Map<String, ServiceInfo> channelMap = new HashMap<>();
        if (serviceInfos.size() > 0) {
            for (ServiceInfo info : serviceInfos) {
                channelMap.put(info.getUniqueId(), info);
            }
        }
        return channelMap;
    }

    /**
     * Negative service ids mark placeholder channels, such as the one findLastGroupAndChannel
     * builds with -1 when only adult channels exist.
     */
    public static boolean isDummyChannel(long svcId) {
        return svcId < 0;
    }

    public static boolean isDummyChannel(ServiceInfo serviceInfo) {
        return isDummyChannel(serviceInfo.getSvcId());
    }

    /**
     * Needs a current channel; a null one reaches getSvcId on null.
     */
    public boolean isDummyChannel() {
        return isDummyChannel(getChannelInfo());
    }

    public boolean isDvbGroupOrConnected() {
        return ConnectionsManager.getInstance().isDvbT2() || isDvbGroup();
    }

    private boolean isDvbGroup() {
        if (getGroup() == null) {
            return false;
        }
        return GroupItem.isOttDvb(getGroup().getId());
    }

    /**
     * Two OTT channels conflict only on a single-connection server. Two tuner channels conflict
     * only on different transponders with a single tuner. Example: transponders 3 and 5 on a
     * single tuner give true; any mixed OTT/tuner pair gives false.
     */
    public boolean isNotAvailableAtTheSameTime(ServiceInfo a, ServiceInfo b) {
        if (a.isOtt() && b.isOtt()) {
            return ConnectionsManager.getInstance().isSingleConnection();
        } else if (a.isDvb() && b.isDvb()) {
            if (a.getTpId() != b.getTpId()) {
                return DvbManager.get().isSingleTuner();
            }
        }
        return false;
    }

    /**
     * Receives the current main channel and group. Returns true when the two screens were
     * exchanged.
     */
    abstract boolean swapInternal(ServiceInfo pipServiceInfo, GroupItem pipGroup, String url);

    /**
     * The PIP channel and group are read before swapInternal runs. On success the main screen
     * takes them over, saves them as its last channel, and exchanges lock data with the PIP.
     */
    public boolean swapPip(String url) {
        final ServiceInfo pipServiceInfo = getPipServiceInfo();
        final GroupItem pipGroup = getPipGroup();
        final boolean ret = swapInternal(getChannelInfo(), getGroup(), url);
        if (ret) {
            setChannelInfo(pipServiceInfo);
            changeGroup(pipGroup);
            saveChannelInfo(getChannelInfo().getServiceType(), getGroup(), getChannelInfo());
            swapPipLockData();
        }
        Clog.r(TAG, "swapPip"
                + " - main screen lock data: " + mLockChannelController.getLockChannelData()
                + ", pip screen lock data: " + mPipManager.getLockChannelController()
                .getLockChannelData());
        return ret;
    }

    /**
     * The PIP data is captured before it is overwritten, so the two sets are exchanged rather than
     * both ending up as the main screen's data.
     */
    private void swapPipLockData() {
        final LockChannelController.LockChannelData pipLockChannelData =
                mPipManager.getLockChannelController().getLockChannelData();
        mPipManager.getLockChannelController().overwriteData(mLockChannelController.getLockChannelData());
        mLockChannelController.overwriteData(pipLockChannelData);
    }

    /**
     * A browse result that also carries the group the PIP screen should use.
     */
    public static class BrowsePipResult extends BrowseChannelResult {
        GroupItem groupItem;

        public BrowsePipResult(int resultCode, ServiceInfo serviceInfo, GroupItem groupItem) {
            super(resultCode, serviceInfo);
            this.groupItem = groupItem;
        }

        public BrowsePipResult(BrowseChannelResult result, GroupItem groupItem) {
            super(result.getResultCode(), result.getChannelInfo());
            this.groupItem = groupItem;
        }

        public GroupItem getGroupItem() {
            return groupItem;
        }
    }

    /**
     * Returns null when browsing may go ahead; otherwise returns a result code with no channel.
     * The codes are 4 with no current group, 2 for an empty list, 3 for a single channel, 10 while
     * recording on the main screen with PIP on, and 5 when the recorded and live channels cannot
     * play together.
     */
    BrowseChannelResult checkBrowseChannelInvalid(List<ServiceInfo> serviceInfos, ServiceInfo liveInfo,
            int mainSub, ServiceInfo serviceInfoRec) {

        if (getGroup() == null) {
            return new BrowseChannelResult(4, null);
        } else if (serviceInfos.size() == 0) {
            return new BrowseChannelResult(2, null);
        } else if (serviceInfos.size() <= 1) {
            Clog.d(TAG, "browseChannel channel size:" + serviceInfos.size());
            return new BrowseChannelResult(3, null);
        }

        if (serviceInfoRec != null) {
            //main screen
            if (mainSub == TVConstants.ScreenType.MAIN && isPipMode()) {
                return new BrowseChannelResult(10, null);
            } else if (isNotAvailableAtTheSameTime(serviceInfoRec, liveInfo)) {
                return new BrowseChannelResult(5, null);
            }
        }
        return null;
    }

    /**
     * Steps from the live channel's position, wrapping at both ends, and tries at most size-1
     * candidates. Example with 5 channels, live at index 4 and CHANNEL_UP: the start 5 wraps to 0,
     * indexes 0 to 3 are tried, and the live channel itself is never reached. Returns 9 with the
     * last candidate tried when none is accepted.
     */
    public BrowseChannelResult browseChannel(List<ServiceInfo> serviceInfos,
            ServiceInfo liveInfo, int keyCode, int mainSub, RecordingStatus recordingStatus) {
        final String tag = "BaseLiveManager";

        Clog.d(tag, "browseChannel mainSub:" + mainSub + ", channel size:" + serviceInfos.size());

        // The recording channel is looked up only in the current group; when it is not there, the
        // recording checks are skipped.
        final ServiceInfo serviceInfoRec = recordingStatus != null ? getChannelInfoBySvcIndex(recordingStatus.getRecChannelIdx()) : null;
        final BrowseChannelResult intermediate = checkBrowseChannelInvalid(serviceInfos, liveInfo, mainSub, serviceInfoRec);
        if (intermediate != null) {
            Clog.r(tag, "browseChannel invalid - result: " + intermediate.getResultCode());
            return intermediate;
        }

        int browseStartIndex = 1;
        // Any key other than CHANNEL_UP browses downward.
        if (keyCode != KeyEvent.KEYCODE_CHANNEL_UP) {
            browseStartIndex = -1;
        }
        int serviceChannelIdx = getChannelIndex(liveInfo, serviceInfos);

        // When the live channel is absent from the list, browsing starts at index 0 whichever
        // direction was pressed.
        int startIndex = serviceChannelIdx < 0 ? 0 : serviceChannelIdx + browseStartIndex;
        ServiceInfo nextAvailableServiceInfo = null;

        Clog.d(tag, "browseChannel currentChannel:" + liveInfo.getName() + "/" + liveInfo.getUniqueId() +
                ", tp id: " + liveInfo.getTpId() +
                ", startIndex:" + startIndex);

        final int firstChannelIndex = 0;
        final int lastChannelIndex = serviceInfos.size() - 1;
        final int cntMax = serviceInfos.size() - 1;
        for (int cnt = 0; cnt < cntMax; cnt++) {
            if (startIndex > lastChannelIndex) {
                startIndex = firstChannelIndex;
            } else if (startIndex < firstChannelIndex) {
                startIndex = lastChannelIndex;
            }

            nextAvailableServiceInfo = serviceInfos.get(startIndex);

            //check available
            final int checkResultCode = checkServiceChangeable(mainSub, recordingStatus, liveInfo, nextAvailableServiceInfo);
            if (checkResultCode == 0) {
                return new BrowseChannelResult(0, nextAvailableServiceInfo);
            }
            startIndex = startIndex + browseStartIndex;
        }

        //no changeable channel found
        return new BrowseChannelResult(9, nextAvailableServiceInfo);
    }

    /**
     * Returns 0 when the candidate can play. It returns 8 when the main screen would land on the
     * PIP channel, and 5 when the candidate cannot play alongside the live channel (for PIP) or
     * alongside the recording.
     */
    private int checkServiceChangeable(int mainSub, RecordingStatus recordingStatus, ServiceInfo liveServiceInfo, ServiceInfo nextAvailableServiceInfo) {
        //check PIP
        if (mainSub == TVConstants.ScreenType.MAIN) {
            if (isPipMode() && equalServiceInfo(getPipServiceInfo(), nextAvailableServiceInfo)) {
                return 8;
            }
        } else if (mainSub == TVConstants.ScreenType.PIP) {
            if (isNotAvailableAtTheSameTime(liveServiceInfo, nextAvailableServiceInfo)) {
                return 5;
            }
        }

        //check recording visibility
        if (recordingStatus != null) {
            ServiceInfo serviceInfoRec = getChannelInfoBySvcIndex(recordingStatus.getRecChannelIdx());
            if (serviceInfoRec != null) {
                if (isNotAvailableAtTheSameTime(serviceInfoRec, nextAvailableServiceInfo)) {
                    return 5;
                }
            } else {
                Clog.r(TAG, "checkServiceChangeable recording channel is empty");
            }
        }

        return 0;
    }

    /**
     * A new list is assigned instead of clearing, so shared master lists are left intact.
     */
    public void resetChannelData() {
        Clog.r(TAG, "resetChannelData");
        mChannelList = new ArrayList<>();
        setChannelInfo(null);
    }

    /**
     * The service type comes from the saved last channel before anything is loaded, because groups
     * and channel lists are built for that type. Icons are parsed only for types that have
     * channels, and the last group and channel are restored once the lists exist.
     */
    public void refreshServerData(int dbId) {
        clearCurrentInfo();
        mServiceType = getLastChannelInfo(dbId).getServiceType();
        Clog.d(TAG, "refreshServerData mServiceType:" + mServiceType);
        refreshChannelData();
        if (mTvChannelList.size() > 0) {
            parsingOttIcon2(0, dbId);
        }
        if (mRadioChannelList.size() > 0) {
            parsingOttIcon2(1, dbId);
        }
        syncServerLastGroupAndChannel(dbId, mServiceType);
    }

    /**
     * Reloads groups and channels after a group edit, then keeps the current group and channel
     * where they still exist.
     */
    public void syncEditTvGroupResult(int dbId) {
        Clog.r(TAG, "syncEditTvGroupResult dbId:" + dbId + ", svcType:" + mServiceType);
        refreshChannelData();
        refreshLiveGroupAndChannel();
    }

    /**
     * Restores the saved group for the type, falling back to All, and looks for the saved channel
     * there. The deeper search repeats the All group only when the restored group was not All,
     * because that list has already been searched.
     */
    void syncServerLastGroupAndChannel(int dbId, int svcType) {
        if (hasChannels(svcType)) {
            final LastChannelInfo lastInfo = getLastChannelInfo(dbId);
            final int lastGroupId = lastInfo.getGroupId(svcType);
            final String lastUniqueId = lastInfo.getUniqueId(svcType);

            GroupItem groupItem = getGroup(lastGroupId);
            if (groupItem == null) {
                groupItem = getAllGroup();
            }
            changeGroup(groupItem);

            final ServiceInfo serviceInfo = getChannelInfoByUniqueId(lastUniqueId);
            if (serviceInfo != null) {
                setChannelInfo(serviceInfo);
            } else {
                findLastGroupAndChannel(lastUniqueId, !groupItem.isAll());
            }
            Clog.r(TAG, "syncServerLastGroupAndChannel group:" + getGroup()
                    + ", channel:" + getChannelInfo());
        } else {
            Clog.r(TAG, "syncServerLastGroupAndChannel - has no channels"
                    + " - dbId: " + dbId + ", svcType: " + svcType);
        }
    }

    /**
     * Search order: the tuner group, then the All group when checkAllGroup is true. Fallbacks are
     * the first All channel, then the first tuner channel, then a dummy placeholder when only
     * adult TV channels exist. Throws when nothing applies.
     */
    private void findLastGroupAndChannel(String lastChannelUniqueId, boolean checkAllGroup) {
        GroupItem targetGroup = getAllGroup();
        final GroupItem dvbGroup = getGroup(65535);
        ServiceInfo foundChannel = null;
        List<ServiceInfo> dvbChannelList = null;
        GroupItem foundGroup = null;

        //search in the dvb group first
        if (dvbGroup != null) {
            dvbChannelList = getOttDvbChannelList(mServiceType);
            foundChannel = getChannelInfoByUniqueId(dvbChannelList, lastChannelUniqueId);
            if (foundChannel != null) {
                foundGroup = dvbGroup;
            }
        }

        // Fetched even when the search below is skipped, because the fallbacks read it.
        final List<ServiceInfo> allChannelList = getOttServiceInfoList(mServiceType, targetGroup.getId());
        if (foundChannel == null && checkAllGroup) {
            foundChannel = getChannelInfoByUniqueId(allChannelList, lastChannelUniqueId);
            if (foundChannel != null) {
                foundGroup = targetGroup;
            }
        }

        if (foundChannel == null) {
            //fall back to the first channel of the all group, then of the dvb group
            if (!allChannelList.isEmpty()) {
                // targetGroup is still the All group here, so this channel is selected in All.
                foundChannel = allChannelList.get(0);
            } else if (dvbGroup != null && !dvbChannelList.isEmpty()) {
                foundChannel = dvbChannelList.get(0);
                targetGroup = dvbGroup;
            } else if (mServiceType == TVConstants.ServiceType.TV && mChannelManager.getAdultData().hasChannels()) {
                Clog.r(TAG, "findLastGroupAndChannel - couldn't found last channel - set dummy channel");
                // A service id of -1 makes isDummyChannel true. The placeholder is added only to
                // empty lists, so later unique-id lookups in the current and TV lists find it.
                foundChannel = new ServiceInfo(-1L, -1, -1, 65530, "--", "--", -1, mServiceType, 0,
                        getAllGroupId(), 0);
                if (mChannelList.isEmpty()) {
                    mChannelList.add(foundChannel);
                }
                if (mTvChannelList.isEmpty()) {
                    mTvChannelList.add(foundChannel);
                    mTvChannelMap.put(foundChannel.getUniqueId(), foundChannel);
                }
            } else {
                targetGroup = foundGroup;
            }
        } else {
            targetGroup = foundGroup;
        }

        if (foundChannel == null) {
            throw new IllegalStateException("findLastGroupAndChannel - couldn't found last channel"
                    + " - lastChannelUniqueId: " + lastChannelUniqueId
                    + ", all group channel size: " + allChannelList.size()
                    + ", dvb group: " + dvbGroup
                    + ", dvb channel size: " + (dvbChannelList != null ? dvbChannelList.size() : "null")
                    + ", tv adult channel size: " + mChannelManager.getAdultData().getChannelSize());
        }

        changeGroup(targetGroup);
        setChannelInfo(foundChannel);
    }

    /**
     * Drops server channels, adult data, icons and the selection. The tuner lists are not cleared
     * here.
     */
    public void serverDisconnected() {
        Clog.r(TAG, "serverDisconnected");
        clearCurrentInfo();
        mTvChannelList.clear();
        mChannelManager.getAdultData().clear();
        mTvChannelMap.clear();
        mRadioChannelList.clear();
        mRadioChannelMap.clear();
        tvIconMap = null;
        radioIconMap = null;
    }

    /**
     * Requires a live server connection plus channels of either type.
     */
    public boolean hasChannels() {
        return ConnectionsManager.getInstance().isServerConnected() && (hasChannels(TVConstants.ServiceType.TV) || hasChannels(TVConstants.ServiceType.RADIO));
    }

    /**
     * For TV, the adult store and the tuner list count as channels alongside the server list.
     */
    public boolean hasChannels(int serviceType) {
        switch (serviceType) {
            case TVConstants.ServiceType.TV:
                return !mTvChannelList.isEmpty()
                        || mChannelManager.getAdultData().hasChannels()
                        || !mOttDvbTvChannelList.isEmpty();
            case TVConstants.ServiceType.RADIO:
                return !mRadioChannelList.isEmpty() || !mOttDvbRadioChannelList.isEmpty();
            default:
                return false;
        }
    }

    public int getServiceType() {
        return mServiceType;
    }

    public boolean isTv() {
        return mServiceType == TVConstants.ServiceType.TV;
    }

    /**
     * The XOR flips only the lock bit. setLockChannel calls this only when the current bit differs
     * from isLock, so after one flip the bit equals isLock.
     */
    void handleNotifyChannelLockSuccess(ServiceInfo serviceInfo, boolean isLock) {
        //toggle the lock flag
        serviceInfo.setFlags(serviceInfo.getFlags() ^ TVConstants.ServiceFlag.LOCK);
        refreshServiceInfosInMemory(getGroup().getId(), serviceInfo, TVConstants.ServiceFlag.LOCK, isLock);
    }

    /**
     * Returns true only when the state actually changed and the stack returned 0. A request for
     * the state the channel already has is not sent to the stack.
     */
    public boolean setLockChannel(ServiceInfo serviceInfo, boolean isLock) {
        Clog.d(TAG, "setLockChannel - mServiceInfo : " + serviceInfo
                + ", mServiceInfo.isLock : " + serviceInfo.isFlag(TVConstants.ServiceFlag.LOCK)
                + ", isLock : " + isLock);

        boolean ret = false;
        if (serviceInfo.isFlag(TVConstants.ServiceFlag.LOCK) != isLock) {
            if (setLockToStack(serviceInfo, isLock) == 0) {
                handleNotifyChannelLockSuccess(serviceInfo, isLock);
                ret = true;
            } else {
                Clog.d(TAG, "setLockChannel failed");
            }
        } else {
            Clog.d(TAG, "setLockChannel - duplicated state");
        }
        return ret;
    }

    /**
     * Adding is capped at 300 channels per favorite group, which gives -2. A refusal by the
     * favorite manager gives -1 and success gives 0. On success the channel's favorite flag
     * reflects membership in any favorite group, the in-memory lists are updated, and screens
     * leave a favorite group the channel has left.
     */
    public int setFavoriteChannel(int svcType, int groupId, ServiceInfo serviceInfo, boolean isFavorite) {
        int ret;
        //max favorite channels per group
        if (isFavorite && LiveFavoriteManager.getInstance().getFavoriteChannelInfoList(groupId).size() >= 300) {
            ret = -2;
        } else if (LiveFavoriteManager.getInstance().setFavoriteChannel(groupId, serviceInfo, isFavorite)) {
            ret = 0;
        } else {
            ret = -1;
        }

        Clog.d(TAG, "setFavoriteChannel - mServiceInfo : " + serviceInfo
                + ", mServiceInfo.isFavorite : " + serviceInfo.isFavorite()
                + ", isFavorite : " + isFavorite
                + ", isSuccess: " + ret);

        if (ret == 0) {
            final List<GroupItem> favoriteGroups = LiveFavoriteManager.getInstance()
                    .getFavoriteGroupContainsChannel(serviceInfo, svcType);
            boolean isInAnyFavoriteGroup = false;
            boolean isInGroup = false;
            if (favoriteGroups != null && favoriteGroups.size() > 0) {
                // isInGroup tells whether the channel is still in the edited group, and it drives
                // the add or remove in refreshServiceInfosInMemory.
                for (int i = 0; i < favoriteGroups.size(); i++) {
                    if (groupId == favoriteGroups.get(i).getId()) {
                        isInGroup = true;
                    }
                }
                isInAnyFavoriteGroup = true;
            }
            LiveFavoriteManager.getInstance().setFavoriteFlag(serviceInfo, isInAnyFavoriteGroup);
            refreshServiceInfosInMemory(groupId, serviceInfo, TVConstants.ServiceFlag.FAV, isInGroup);
            checkGroupWhenFavoriteRemoved(groupId);
        }
        return ret;
    }

    /**
     * For PIP and then for the main screen: when the screen's group is this favorite group and its
     * channel is no longer in it, the screen moves to the tuner group for a tuner channel or to
     * the All group otherwise. A screen with a channel must also have a group.
     */
    public void checkGroupWhenFavoriteRemoved(int groupId) {
        final ServiceInfo pipServiceInfo = getPipServiceInfo();
        if (pipServiceInfo != null) {
            final GroupItem pipGroup = getPipGroup();
            if (pipGroup.isFav() && pipGroup.getId() == groupId
                    && !LiveFavoriteManager.getInstance().isFavoriteChannelInGroup(groupId, pipServiceInfo)) {
                Clog.d(TAG, "checkGroupWhenFavoriteRemoved - force change all group - pip");
                if (isOttDvbChannel(pipServiceInfo)) {
                    setPipGroup(getGroup(65535));
                } else {
                    setPipGroup(getGroup(getAllGroupId()));
                }
            }
        }

        final ServiceInfo liveChannel = getChannelInfo();
        if (liveChannel != null) {
            final GroupItem liveGroup = getGroup();
            if (liveGroup.isFav() && liveGroup.getId() == groupId
                    && !LiveFavoriteManager.getInstance().isFavoriteChannelInGroup(groupId, liveChannel)) {
                Clog.d(TAG, "checkGroupWhenFavoriteRemoved - force change all group - live");
                if (isOttDvbChannel(liveChannel)) {
                    changeGroup(getGroup(65535));
                } else {
                    changeGroup(getAllGroup());
                }
            }
        }
    }

    /**
     * After a successful replace, favorite flags are resynced, and when the current group is this
     * favorite group its list is reloaded. The first All channel is chosen when the list is now
     * empty or when the playing channel has been dropped from it.
     */
    public boolean replaceFavoriteAllChannel(int groupId, List<ServiceInfo> serviceInfoList) {
        final boolean ret = LiveFavoriteManager.getInstance().replaceAllChannel(groupId, serviceInfoList);
        Clog.r(TAG, "replaceFavoriteAllChannel result:" + ret);
        if (ret) {
            LiveFavoriteManager.getInstance().syncAllFavoriteDataOfChannelList(mServiceType);
            if (getGroup() != null && getGroup().isFav() && getGroup().getId() == groupId) {
                changeGroup(getGroup());
                if (mChannelList.size() == 0) {
                    changeGroup(getAllGroup());
                    setChannelInfo(mChannelList.get(0));
                } else if (getChannelInfo() != null) {
                    final ServiceInfo serviceInfo = getChannelInfoByUniqueId(getChannelInfo().getUniqueId());
                    if (serviceInfo != null) {
                        setChannelInfo(serviceInfo);
                    } else {
                        changeGroup(getAllGroup());
                        setChannelInfo(mChannelList.get(0));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * A null list means the current group's list. Positions are found with ServiceInfo.equals, and
     * -1 means the channel is absent.
     */
    private int getChannelIndex(ServiceInfo serviceInfo, List<ServiceInfo> originalChannelList) {
        if (originalChannelList == null) {
            originalChannelList = mChannelList;
        }
        return originalChannelList.indexOf(serviceInfo);
    }

    /**
     * isFav carries the new state of checkFlag, so for LOCK it is the lock state. In a favorite
     * group the FAV flag adds, replaces or removes the channel in mChannelList; in every other
     * case an existing entry is replaced in place.
     */
    private void refreshServiceInfosInMemory(int groupId, ServiceInfo serviceInfo, int checkFlag,
            boolean isFav) {
        if (isCurrentPipServiceInfo(serviceInfo)) {
            mPipManager.setServiceInfoFlag(checkFlag, isFav);
        }

        //favorite flag
        if (getGroup().isFav() == true && checkFlag == TVConstants.ServiceFlag.FAV) {
            if (isFav == true) {
                int channelIndex = getChannelIndex(serviceInfo, getChannelList());
                if (channelIndex >= 0) {
                    mChannelList.set(channelIndex, serviceInfo);
                } else {
                    //add only in the favorite group
                    if (getGroup().getId() == groupId) {
                        Clog.r(TAG, "refreshServiceInfosInMemory add favroite item:" + serviceInfo);
                        mChannelList.add(serviceInfo);
                    }
                }
            } else if (getGroup().getId() == groupId) {
                mChannelList.remove(serviceInfo);
            }
        } else {
            int channelIndex = getChannelIndex(serviceInfo, getChannelList());
            if (channelIndex >= 0) {
                mChannelList.set(channelIndex, serviceInfo);
            }
        }
    }

    /**
     * Tuner channels are locked through the service edit list with a single index; OTT channels
     * through setOttLiveLock. Returns 2 when no server type is known. The caller treats only 0 as
     * success.
     */
    private int setLockToStack(ServiceInfo serviceInfo, boolean isLock) {
        int ret;
        if (serviceInfo.isDvb()) {
            int[] list = new int[1];
            list[0] = serviceInfo.getServiceIndex();
            ret = MOLTvManager.getInstance().appSvcEditList(
                    0, serviceInfo.getServiceType(), list, 1, isLock ? 1 : 0);
        } else {
            int serverType = ConnectionsManager.getInstance().getConnectedServerType();
            if (serverType != -1) {
                ret = MOLTvManager.getInstance().setOttLiveLock(
                        serverType,
                        ConnectionsManager.getInstance().getDbId(),
                        serviceInfo.getServiceType(),
                        serviceInfo.getServiceIndex(),
                        isLock ? 1 : 0);
            } else {
                //no connected server
                ret = 2;
            }
        }
        return ret;
    }

    /**
     * An adult group reads the adult store. The All group returns the master list itself (not a
     * copy). Other ids return a new filtered list. Unknown service types yield an empty list.
     */
    private List<ServiceInfo> getOttServiceInfoList(int svcType, int groupId) {
        boolean isAdultGroup = isAdultGroup(svcType, groupId);
        if (isAdultGroup) {
            return mChannelManager.getAdultData().getChannels(groupId);
        } else {
            List<ServiceInfo> allServiceInfoList = new ArrayList<>();
            List<ServiceInfo> ottServiceInfoList = new ArrayList<>();

            if (svcType == TVConstants.ServiceType.TV) {
                allServiceInfoList = mTvChannelList;
            } else if (svcType == TVConstants.ServiceType.RADIO) {
                allServiceInfoList = mRadioChannelList;
            }

            if (GroupItem.isAll(groupId)) {
                return allServiceInfoList;
            } else if (allServiceInfoList != null) {
                if (allServiceInfoList.size() > 0) {
                    for (ServiceInfo info : allServiceInfoList) {
                        if (info.getServerGroupId() == groupId) {
                            ottServiceInfoList.add(info);
                        }
                    }
                }
                return ottServiceInfoList;
            }
            return ottServiceInfoList;
        }
    }

    /**
     * With favSync the list is also pushed to the stack; getChannelList always passes false.
     */
    private List<ServiceInfo> getFavoriteServiceInfoList(int svcType, int groupId, boolean favSync) {
        List<ServiceInfo> serviceInfoList = LiveFavoriteManager.getInstance().getServiceInfoList(groupId, svcType);

        if (favSync) {
            LiveFavoriteManager.getInstance().setFavoriteListToStack(groupId, serviceInfoList, svcType);
        }
        return serviceInfoList;
    }

    /**
     * Changes the list's channels in place and returns the same list. With group numbering on,
     * channels are numbered 1..n in list order, so the third channel shows 3. Because the All list
     * is shared, renumbering also changes the numbers seen through the master list.
     */
    public List<ServiceInfo> setChannelDisplayNumber(List<ServiceInfo> serviceInfos) {
        if (serviceInfos != null && serviceInfos.size() > 0) {
            if (ConnectionsManager.getInstance().isGroupChannelNumberOn()) {
                int index = 0;
                for (ServiceInfo info : serviceInfos) {
                    info.setDpNumber(++index);
                }
            } else {
                for (ServiceInfo info : serviceInfos) {
                    info.setDpNumberDefault();
                }
            }
        }
        return serviceInfos;
    }

    public List<ServiceInfo> getChannelList(int groupId) {
        return getChannelList(mServiceType, groupId);
    }

    public List<ServiceInfo> getChannelList(int svcType, int groupId) {
        Clog.d(TAG, "getChannelList - server: "
                + ConnectionsManager.getInstance().connectedServerToString()
                + ", svcType : " + svcType
                + ", groupId : " + groupId);

        List<ServiceInfo> serviceInfos = null;
        // GroupItem.getGroupType classifies the id; any type not listed yields null and then an
        // empty list.
        switch (GroupItem.getGroupType(groupId)) {
            //favorite group
            case 14:
                serviceInfos = getFavoriteServiceInfoList(svcType, groupId, false);
                break;
            //dvb group
            case 11:
                serviceInfos = getOttDvbChannelList(svcType);
                break;
            //server groups
            case 10:
            case 12:
            case 13:
                serviceInfos = getOttServiceInfoList(svcType, groupId);
                break;
            default:
                serviceInfos = null;
                break;
        }

        if (serviceInfos != null) {
            setChannelDisplayNumber(serviceInfos);
        } else {
            // The exception is created only to print a stack trace. Callers always receive a list,
            // never null.
            try {
                throw new RuntimeException("getChannelList - serviceInfos was null");
            } catch (RuntimeException e) {
                e.printStackTrace();
                Clog.r(TAG, "getChannelList - allocate empty ArrayList");
                serviceInfos = new ArrayList<>();
            }
        }

        return serviceInfos;
    }

    public List<ServiceInfo> getChannelListPip(int groupId) {
        return getChannelListPip(getServiceType(), groupId);
    }

    /**
     * Returns null when the group is empty or no main channel exists, and an empty list when the
     * All group holds only the dummy placeholder. Both helpers return new lists, so removing the
     * main channel leaves the stored lists unchanged.
     */
    private List<ServiceInfo> getChannelListPip(int svcType, int groupId) {
        final List<ServiceInfo> serviceInfos = getChannelList(svcType, groupId);

        if (serviceInfos.isEmpty()) {
            Clog.e(TAG, "getChannelListPip has no channels");
            return null;
        }

        if (groupId == getAllGroupId()) {
            if (isDummyChannel(serviceInfos.get(0))) {
                Clog.e(TAG, "getChannelListPip - dummy channel");
                return new ArrayList<>();
            }
        }

        final ServiceInfo mainChannel = getChannelInfo();
        final ServiceInfo pipChannel = mPipManager.getPipServiceInfo();

        if (mainChannel == null) {
            Clog.e(TAG, "getChannelListPip - invalid live channel");
            return null;
        }

        final boolean isSingleConnection = ConnectionsManager.getInstance().isSingleConnection();
        List<ServiceInfo> retList;

        if (GroupItem.isFav(groupId)) {
            retList = getChannelListPipWithFavGroup(serviceInfos, mainChannel, pipChannel, isSingleConnection);
        } else {
            retList = getChannelListPipWithNonFavGroup(groupId, serviceInfos, mainChannel, pipChannel,
                    isSingleConnection);
        }

        //Exclude same channel as main
        retList.remove(mainChannel);
        return retList;
    }

    /**
     * Chooses what a favorite group may offer the PIP. With a tuner main channel on a single
     * tuner, only tuner channels sharing the main or PIP transponder are offered, plus all OTT
     * channels. With an OTT main channel on a single connection, OTT channels are dropped and
     * every tuner channel is kept. Otherwise everything is kept.
     */
    private List<ServiceInfo> getChannelListPipWithFavGroup(List<ServiceInfo> serviceInfos,
            ServiceInfo mainChannel,
            ServiceInfo pipChannel,
            boolean isSingleConnection) {
        final List<ServiceInfo> retList = new ArrayList<>();

        boolean addOtherTp, addOtt;
        if (mainChannel.isDvb()) {
            if (DvbManager.get().isSingleTuner()) {
                addOtherTp = false;
                addOtt = true;
            } else {
                addOtherTp = true;
                addOtt = true;
            }
        } else {
            if (isSingleConnection) {
                addOtherTp = true;
                addOtt = false;
            } else {
                addOtherTp = true;
                addOtt = true;
            }
        }
        Clog.d(TAG, "getChannelListPipWithFavGroup - addOtherTp: " + addOtherTp + ", addOtt: " + addOtt);

        for (ServiceInfo info : serviceInfos) {
            if (info.isDvb()) {
                if (addOtherTp || (info.getTpId() == mainChannel.getTpId()
                        || info.getTpId() == pipChannel.getTpId())) {
                    retList.add(info);
                }
            } else if (addOtt) {
                retList.add(info);
            }
        }
        Clog.d(TAG, "getChannelListPipWithFavGroup - ret: " + retList);
        return retList;
    }

    /**
     * An OTT group offers nothing when both the connection and the main channel are single OTT. A
     * tuner group on a single tuner with a tuner main channel offers only channels on the main or
     * PIP transponder. Otherwise the PIP gets a copy of the whole group.
     */
    private List<ServiceInfo> getChannelListPipWithNonFavGroup(int groupId,
            List<ServiceInfo> serviceInfos,
            ServiceInfo mainChannel,
            ServiceInfo pipChannel,
            boolean isSingleConnection) {

        if (GroupItem.isOtt(groupId)) {
            //SINGLE OTT
            if (isSingleConnection && mainChannel.isOtt()) {
                return new ArrayList<>();
            }
            return new ArrayList<>(serviceInfos);
        } else {
            if (mainChannel.isDvb() && DvbManager.get().isSingleTuner()) {
                final List<ServiceInfo> retList = new ArrayList<>();

                for (ServiceInfo info : serviceInfos) {
                    if (mainChannel.getTpId() == info.getTpId() || pipChannel.getTpId() == info.getTpId()) {
                        retList.add(info);
                    }
                }

                return retList;
            }
            return new ArrayList<>(serviceInfos);
        }
    }

    /**
     * Returns a new list holding the same, possibly renamed, objects.
     */
    public static List<ServiceInfo> m3uChannelParse(List<ServiceInfo> serviceInfos) {
        List<ServiceInfo> retList = new ArrayList<>();
        if (serviceInfos.size() > 0) {
            for (int index = 0; index < serviceInfos.size(); index++) {
                ServiceInfo serviceInfo = serviceInfos.get(index);
                retList.add(m3uChannelParse(serviceInfo));
            }
        }
        return retList;
    }

    /**
     * Splits the tag out of the name. Example: "News HD\n<tvg-id>news.hd</tvg-id>" becomes the
     * name "News HD" and the short name "news.hd". Text after the closing tag is dropped. When the
     * substring calls throw, the object is returned unchanged.
     */
    public static ServiceInfo m3uChannelParse(ServiceInfo serviceInfo) {
        if (serviceInfo.getName().contains("<tvg-id>") && serviceInfo.getName().contains("</tvg-id>")) {
            try {
                String name = serviceInfo.getName();
                String originName = name;
                int startIdx = name.indexOf("<tvg-id>");
                int endIdx = name.indexOf("</tvg-id>");

                String replacedName = name.substring(0, startIdx);
                replacedName = replacedName.replace("\n", "");

                String shortName = originName.substring(startIdx + "<tvg-id>".length(), endIdx);
                serviceInfo.setName(replacedName);
                serviceInfo.setShortName(shortName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return serviceInfo;
    }

    /**
     * Adult groups and adult channels are never recorded. Dummy channels update the last channel
     * but add no history. Returns true only when the last channel was written.
     */
    private boolean saveChannelInfo(int svcType, GroupItem groupItem, ServiceInfo serviceInfo) {
        if (groupItem != null && serviceInfo != null) {
            //adult channels are never saved
            if (!isAdultGroup(groupItem.getId()) && !serviceInfo.isAdult()) {
                if (!isDummyChannel(serviceInfo)) {
                    addHistoryChannelInfo(svcType, groupItem, serviceInfo);
                }
                setLastChannelInfo(ConnectionsManager.getInstance().getDbId(), groupItem, serviceInfo);
                return true;
            }
            Clog.r(TAG, "saveChannelInfo error adult:" + groupItem + ", channel: " + serviceInfo);
            return false;
        }
        Clog.r(TAG, "saveChannelInfo error: group:" + groupItem + ", channel:" + serviceInfo);
        return false;
    }

    /**
     * Inserts before the first group that is neither the tuner group nor a favorite, that is after
     * the leading block. Example: [DVB, Fav1, All, News] inserts at index 2. Returns -1, and
     * inserts nothing, when the argument is null or no such group exists.
     */
    public int addFavoriteGroupAtLastFavoriteIndex(GroupItem newGroupItem) {
        final String tag = "BaseLiveManager";
        if (newGroupItem == null) {
            Clog.r(tag, "addFavoriteGroupAtLastFavoriteIndex group null");
            return -1;
        }
        if (mGroupList.size() > 0) {
            for (int i = 0; i < mGroupList.size(); i++) {
                GroupItem item = mGroupList.get(i);
                if ((!item.isOttDvb() && !item.isFav())) {
                    mGroupList.add(i, newGroupItem);
                    Clog.r(tag, "addFavoriteGroupAtLastFavoriteIndex index:" + i);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Removes the group. When no other favorite group remains but the favorite manager still lists
     * some for the type, the first of them is inserted after the tuner group. Main and PIP screens
     * on the deleted group move to the tuner group for tuner channels or to the All group.
     */
    public void deleteFavoriteGroup(int serviceType, GroupItem favGroupItem) {
        final String tag = "BaseLiveManager";
        if (favGroupItem == null) {
            Clog.r(tag, "deleteFavoriteGroup group null");
            return;
        }
        if (mGroupList.size() > 0) {
            GroupItem item;
            int favIndex = -1;
            int favCnt = 0;
            // favCnt counts favorite groups other than the one being deleted.
            for (int i = 0; i < mGroupList.size(); i++) {
                item = mGroupList.get(i);
                if (item.getId() == favGroupItem.getId()) {
                    favIndex = i;
                } else if (item.isFav()) {
                    //find other fav groups
                    ++favCnt;
                }
            }

            if (favIndex != -1) {
                mGroupList.remove(favIndex);
            }

            if (favCnt == 0) {
                List<GroupItem> getFavoriteGroupAllList = LiveFavoriteManager.getInstance()
                        .getGroupList(serviceType);
                if (getFavoriteGroupAllList != null && getFavoriteGroupAllList.size() > 0) {
                    //add the first favorite group after the dvb group
                    if (mGroupList.size() > 0) {
                        for (int i = 0; i < mGroupList.size(); i++) {
                            if (mGroupList.get(i).isOttDvb()) {
                                continue;
                            }
                            mGroupList.add(i, getFavoriteGroupAllList.get(0));
                            break;
                        }
                    } else {
                        mGroupList.add(0, getFavoriteGroupAllList.get(0));
                    }

                }
            }

            //current group is the deleted favorite
            if (getGroup() != null && getGroup().getId() == favGroupItem.getId()) {
                if (getChannelInfo() != null && isOttDvbChannel(getChannelInfo())) {
                    changeGroup(getGroup(65535));
                } else {
                    changeGroup(getGroup(getAllGroupId()));
                }
            }

            //pip group is the deleted favorite
            if (getPipGroup() != null && getPipGroup().getId() == favGroupItem.getId()) {
                if (getPipServiceInfo() != null && isOttDvbChannel(getPipServiceInfo())) {
                    setPipGroup(getGroup(65535));
                } else {
                    setPipGroup(getGroup(getAllGroupId()));
                }
            }
        }
    }

    /**
     * Both indexes are found in one pass and the insert index is the one taken before removal.
     * Example: [A,B,C,D] moving A after C gives indexes 0 and 2; removal leaves [B,C,D] and
     * insertion at 2 yields [B,C,A,D]. Both ids are expected to be present.
     */
    public void updateGroupListPosition(int movingGroupId, int afterGroupId) {
        int movingGroupIndex = -1;
        int afterGroupIndex = -1;

        for (int i = 0; i < mGroupList.size(); i++) {
            if (mGroupList.get(i).getId() == movingGroupId) {
                movingGroupIndex = i;
            } else if (mGroupList.get(i).getId() == afterGroupId) {
                afterGroupIndex = i;
            }
            if (movingGroupIndex >= 0 && afterGroupIndex >= 0) {
                break;
            }
        }

        GroupItem movingGroupItem = mGroupList.get(movingGroupIndex);
        mGroupList.remove(movingGroupIndex);
        mGroupList.add(afterGroupIndex, movingGroupItem);
    }

    /**
     * DVB-T2 yields its own All group. An attached tuner yields the group 65535, named ATSC or
     * DVB. Otherwise the list is empty.
     */
    public ArrayList<GroupItem> getDvbLiveGroupList() {
        ArrayList<GroupItem> groupItemList = new ArrayList<>();

        if (ConnectionsManager.getInstance().isDvbT2()) {
            groupItemList.add(new GroupItem(1073741824, "All", false, false));
        } else if (DvbManager.get().isAttached()) {
            String name = (DvbManager.get().isAtsc()) ? "ATSC" : "DVB";
            groupItemList.add(new GroupItem(65535, name, false, false));
        }
        return groupItemList;
    }

    /**
     * Prepends the favorite groups of the current service type to the given list, which is changed
     * in place and then stored as mGroupList.
     */
    private void setGroupList(ArrayList<GroupItem> groupList) {
        List<GroupItem> getFavoriteGroupAllList = LiveFavoriteManager.getInstance()
                .getGroupList(mServiceType);
        if (getFavoriteGroupAllList != null && getFavoriteGroupAllList.size() > 0) {
            groupList.addAll(0, getFavoriteGroupAllList);
        }
        mGroupList = groupList;
    }

    public List<GroupItem> getFavoriteGroupList() {
        List<GroupItem> getFavoriteGroupList = new ArrayList<>();
        if (mGroupList.size() > 0) {
            for (GroupItem item : mGroupList) {
                if (item.isFav()) {
                    getFavoriteGroupList.add(item);
                }
            }
        }
        return getFavoriteGroupList;
    }

    /**
     * Reads a JSON file whose path template is formatted with the server id. It expects an object
     * whose first key is "iconlist", holding an array of objects with id and url. The map for the
     * type is recreated before reading, so a missing or broken file leaves it empty. Any other
     * first key ends reading early.
     */
    public void parsingOttIcon2(int svcType, int serverId) {
        final String tag = "BaseLiveManager";
        JsonReader jsonReader = null;
        BufferedReader bufferedReader = null;

        // Read icon URLs from file
        try {
            String filePath = null;
            if (svcType == TVConstants.ServiceType.TV) {
                filePath = String.format(Locale.US, BaseDataPath.get().getLiveTvIconFilePath(),
                        serverId);
                tvIconMap = new LongSparseArray<>();
            } else if (svcType == TVConstants.ServiceType.RADIO) {
                filePath = String.format(Locale.US, BaseDataPath.get().getLiveRadioIconFilePath(),
                        serverId);
                radioIconMap = new LongSparseArray<>();
            }
            long id = -1;
            String url = "";
            Clog.r(tag, "parsingOttIcon - type : " + svcType + ", path : " + filePath);
            bufferedReader = new BufferedReader(new FileReader(filePath));

            jsonReader = new JsonReader(bufferedReader);

            jsonReader.beginObject();
            if (!jsonReader.hasNext() || !jsonReader.nextName().equals("iconlist")) {
                jsonReader.endObject();
                return;
            }
            jsonReader.beginArray();

            while (jsonReader.hasNext()) {
                try {
                    id = -1;
                    url = "";
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String key = jsonReader.nextName();
                        // Null values are skipped here, so nextLong and nextString never meet a
                        // null token.
                        if (jsonReader.peek() == JsonToken.NULL) {
                            jsonReader.skipValue();
                            continue;
                        }

                        if (key.equals("id")) {
                            try {
                                id = jsonReader.nextLong();
                            } catch (Exception e) {
                                e.printStackTrace();
                                id = -1;
                            }

                            //id may be written as a string
                            if (id == -1) {
                                try {
                                    id = Long.parseLong(jsonReader.nextString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (key.equals("url")) {
                            url = jsonReader.nextString();
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                } catch (Exception e) {
                    e.printStackTrace();
                    jsonReader.endObject();
                    id = -1;
                }

                // An id of -1 means no usable id was read. Entries with an empty URL or a URL
                // containing '|' or a backslash are also skipped.
                if (id == -1 || TextUtils.isEmpty(url) || hasInvalidCharUrl(url)) {
                    Clog.r(tag, "parsingOttIcon error id:" + id + ", url:" + url);
                    continue;
                }

                if (svcType == TVConstants.ServiceType.TV) {
                    tvIconMap.put(id, url);
                } else if (svcType == TVConstants.ServiceType.RADIO) {
                    radioIconMap.put(id, url);
                }
            }
            jsonReader.endArray();
            jsonReader.endObject();
        } catch (FileNotFoundException e) {
            Clog.e(tag, "parsingOttIcon - FileNotFoundException");
        } catch (Exception e) {
            Clog.e(tag, "parsingOttIcon - Exception");
            e.printStackTrace();
        } finally {
            try {
                // Closing the JsonReader also closes the reader it wraps, so only one of them
                // needs closing.
                if (jsonReader != null) {
                    jsonReader.close();
                } else if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean hasInvalidCharUrl(String url) {
        return !url.replaceAll("[|]", "").equals(url) || !url.replaceAll("\\\\", "").equals(url);
    }

    public void changeAppState(int state) {
        Clog.r(TAG, "changeAppState - state : " + state + ", mServiceType: " + mServiceType);
        MOLTvManager.getInstance().changeState(state, 0);
    }

    /**
     * Tuner channels use the picon path for their name. Other channels look up their service id in
     * the icon map of their type and get null when the map is absent, empty or lacks the id.
     */
    public String getIconUrl(ServiceInfo serviceInfo) {
        if (serviceInfo.isDvb()) {
            return DvbManager.get().getPiconPath(serviceInfo.getName());
        }

        LongSparseArray<String> iconArray = null;
        if (serviceInfo.getServiceType() == TVConstants.ServiceType.TV) {
            iconArray = tvIconMap;
        } else if (serviceInfo.getServiceType() == TVConstants.ServiceType.RADIO) {
            iconArray = radioIconMap;
        }

        if (iconArray == null || iconArray.size() == 0) {
            return null;
        }
        return iconArray.get(serviceInfo.getSvcId());
    }

    /**
     * Case-insensitive matching by lowercasing both sides in the default locale; accent handling
     * is left to ChannelManager.containsIncludeDiacritical. Returns a new list in the input's
     * order.
     */
    public ArrayList<ServiceInfo> filter(
            List<ServiceInfo> serviceInfoList,
            String word) {
        ArrayList<ServiceInfo> filterList = new ArrayList<>();

        for (int i = 0; i < serviceInfoList.size(); i++) {
            ServiceInfo serviceInfo = serviceInfoList.get(i);
            String serviceInfoName = serviceInfo.getName();
            serviceInfoName = serviceInfoName.toLowerCase();

            if (ChannelManager.containsIncludeDiacritical(serviceInfoName, word.toLowerCase())) {
                filterList.add(serviceInfo);
            }
        }

        return filterList;
    }

    private static final String[] ADULT_KEYWORD = new String[] { "adult", "xxx", "protected" };

    /**
     * Substring match after lowercasing, so "Protected Kids" matches "protected".
     */
    public static boolean isAdult(String groupName) {
        for (String s : ADULT_KEYWORD) {
            if (groupName.toLowerCase().contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null on either side gives false; otherwise ServiceInfo.equals decides.
     */
    public static boolean equalServiceInfo(ServiceInfo a, ServiceInfo b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    public boolean isSupportCC() {
        return mIsSupportCC;
    }

    public void setSupportCC(boolean isSupportCC) {
        mIsSupportCC = isSupportCC;
    }

    /**
     * A channel is treated as a tuner-group channel only when it is DVB and its server group id is
     * 65535.
     */
    public boolean isOttDvbChannel(ServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            return false;
        }
        if (serviceInfo.isDvb() == true &&
                serviceInfo.getServerGroupId() == 65535) {
            Clog.r(TAG, "isOttDvbChannel unique id:" + serviceInfo.getUniqueId() +
                    ", groupId:" + serviceInfo.getServerGroupId());
            return true;
        }
        return false;
    }

    /**
     * False on DVB-T2, where tuner services form the server list; otherwise the id's own format
     * decides.
     */
    public boolean isOttDvbChannel(String uniqueId) {
        if (ConnectionsManager.getInstance().isDvbT2()) {
            return false;
        }
        return ServiceInfo.isDvb(uniqueId);
    }

    /**
     * The PIP lock controller computes the lock state before PipManager switches. Nothing is saved
     * and no listener is told.
     */
    public void changeChannelPip(ServiceInfo serviceInfo, GroupItem groupItem) {
        PipManager manager = mPipManager;
        manager.changeChannel(serviceInfo, groupItem, manager.getLockChannelController()
                .changeChannel(serviceInfo));
    }

    /**
     * Listeners are called after PipManager has stopped.
     */
    public void stopPip() {
        Clog.r(TAG, "stopPip");

        mPipManager.stop();

        for (OnChannelListener listener : mChannelListeners) {
            listener.onPipStopped();
        }
    }

    public ServiceInfo getPipServiceInfo() {
        return mPipManager.getPipServiceInfo();
    }

    public GroupItem getPipGroup() {
        return mPipManager.getGroup();
    }

    public void setPipGroup(GroupItem groupItem) {
        Clog.r(TAG, "setPipGroup - groupItem : " + groupItem);
        mPipManager.setGroup(groupItem);
    }

    public boolean isPipMode() {
        return mPipManager.isPipMode();
    }

    public boolean isCurrentPipServiceInfo(ServiceInfo serviceInfo) {
        return mPipManager.isLive(serviceInfo);
    }

    /**
     * With a connected DVB server, PIP needs more than one TV channel in the server list.
     * Otherwise it needs a dual connection or tuner channels for the current type.
     */
    public boolean isPipAvailable() {
        return ConnectionsManager.getInstance().isConnectedDvb() ?
                getAllChannelList(TVConstants.ServiceType.TV).size() > 1
                : !ConnectionsManager.getInstance().isSingleConnection() || hasDvbChannels();
    }

    /**
     * The pre-check may force a start. Otherwise the current group is browsed upward as the PIP
     * screen (mainSub 1). On failure, a DVB connection retries in the All group when the main
     * group is not All. Elsewhere, with a dual connection or tuner channels, PIP is forced onto
     * the first channel of the All group (OTT main) or of the tuner group (tuner main).
     */
    public BrowsePipResult browsePipChannel(RecordingStatus recordingStatus) {
        final GroupItem mainGroup = getGroup();
        final ServiceInfo liveChannel = getChannelInfo();
        final boolean hasDvbChannels = hasDvbChannels();
        final boolean isConnectedDvb = ConnectionsManager.getInstance().isConnectedDvb();

        BrowsePipResult retResult = preBrowsePipChannel(mainGroup, liveChannel, hasDvbChannels,
                isConnectedDvb);
        if (retResult == null) {
            Clog.r(TAG, "browsePipChannel - browse pip in normal condition");
            final BrowseChannelResult result =
                    browseChannel(getChannelList(), liveChannel, KeyEvent.KEYCODE_CHANNEL_UP, 1,
                            recordingStatus);

            retResult = new BrowsePipResult(result, mainGroup);
        } else {
            Clog.r(TAG, "browsePipChannel - pre browse ret - code:" + retResult.getResultCode());
        }

        final boolean isReturnable = retResult.isSuccess();
        if (!isReturnable) {
            if (isConnectedDvb) {
                if (!mainGroup.isAll()) {
                    //START DVB ALL - get same freq. DVB channel
                    final BrowseChannelResult result =
                            browseChannel(getChannelList(getAllGroup().getId()),
                                    liveChannel,
                                    KeyEvent.KEYCODE_CHANNEL_UP,
                                    1,
                                    recordingStatus);
                    retResult = new BrowsePipResult(result, getAllGroup());
                    Clog.r(TAG, "browsePipChannel - force start same freq channel in dvb all group");
                }
            } else if (!ConnectionsManager.getInstance().isSingleConnection() || hasDvbChannels) {
                //IPTV or DUAL(IPTV-DVB) ALL
                retResult = forceGetBrowsePipResult(!liveChannel.isOtt());
                Clog.r(TAG, "browsePipChannel - force start " + retResult.groupItem + " group");
            }
        }

        if (retResult.isSuccess()) {
            GroupItem groupItem = retResult.groupItem;
            Clog.r(TAG, "browsePipChannel"
                    + " - ret - code:" + retResult.getResultCode()
                    + ", channel: " + retResult.getChannelInfo().getName() + "/" +
                    retResult.getChannelInfo().getUniqueId()
                    + ", group: " + groupItem.getId() + "/" + groupItem.getName());
        } else {
            Clog.r(TAG, "browsePipChannel - failed - ret - code:" + retResult.getResultCode());
        }

        return retResult;
    }

    /**
     * Returns null to let normal browsing run. A dummy live channel gives code 3. On a DVB
     * connection with several tuner TV channels and a one-channel current group, PIP starts in the
     * tuner group. On a single connection with tuner channels, PIP is forced unless the main group
     * is the tuner group or a favorite group that already has tuner channels.
     */
    private BrowsePipResult preBrowsePipChannel(GroupItem mainGroup, ServiceInfo liveChannel,
            boolean hasDvbChannels,
            boolean isConnectedDvb) {
        BrowsePipResult retResult = null;

        if (isDummyChannel(liveChannel)) {
            retResult = new BrowsePipResult(3, null, null);
        } else {
            final List<ServiceInfo> ottDvbList = getOttDvbChannelList(TVConstants.ServiceType.TV);

            if (isConnectedDvb) {
                if (ottDvbList.size() > 1) {
                    //force start PIP in DVB group as first channel
                    if (getChannelList().size() == 1) {
                        retResult = forceGetBrowsePipResult(false);
                    }
                }
            } else if (ConnectionsManager.getInstance().isSingleConnection()) {
                Clog.r(TAG, "preBrowsePipChannel"
                        + " - hasDvbChannels: " + hasDvbChannels);
                if (hasDvbChannels) {
                    final boolean canForceStartPip = mainGroup.isOttDvb() ? false :
                            mainGroup.isFav() ? !hasDvbChannel(mainGroup) : true;
                    if (canForceStartPip) {
                        Clog.r(TAG, "preBrowsePipChannel - force start pip");
                        //force start pip
                        //same behavior. go to all group
                        retResult = forceGetBrowsePipResult(!liveChannel.isOtt());
                    }
                }
            } else {
                // A one-channel group cannot offer a second channel. PIP goes to the All group for
                // an OTT main channel or a lone tuner channel, and otherwise to the tuner group.
                if (getChannelList().size() == 1) {
                    Clog.r(TAG, "preBrowsePipChannel - start pip in ott all group first channel");
                    boolean isOttAllGroup = liveChannel.isOtt();
                    if (liveChannel.isDvb() && ottDvbList.size() == 1) {
                        Clog.r(TAG, "preBrowsePipChannel"
                                + " - main is dvb but only one dvb channel, goto ott all group");
                        //force start pip
                        isOttAllGroup = true;
                    }
                    retResult = forceGetBrowsePipResult(isOttAllGroup);
                }
            }
        }

        return retResult;
    }

    /**
     * Takes the first channel of the All group or of the tuner group; that group must exist and
     * hold at least one channel.
     */
    private BrowsePipResult forceGetBrowsePipResult(boolean isOttAllGroup) {
        final GroupItem groupItem = isOttAllGroup ? getAllGroup() : getGroup(65535);
        return new BrowsePipResult(0,
                getChannelList(groupItem.getId()).get(0),
                groupItem);
    }

    /**
     * The saved record is stored per server under "pref_last_channel_" followed by the database
     * id. When nothing is stored, a null string is passed to LastChannelInfo.
     */
    public LastChannelInfo getLastChannelInfo(int dbId) {
        final LastChannelInfo lastInfo = new LastChannelInfo(
                PrefManager.getInstance().getString("pref_last_channel_" + dbId, null));

        Clog.r(TAG, "getLastChannelInfo info:" + lastInfo);
        return lastInfo;
    }

    /**
     * Read, change, write: the stored record is loaded first so that only the entry for this
     * channel's service type is replaced. saveChannelInfo already filters adult channels, so the
     * exception is reached only through other paths.
     */
    private void setLastChannelInfo(int dbId, GroupItem groupItem, ServiceInfo serviceInfo) {
        if (serviceInfo.isAdult()) {
            throw new IllegalArgumentException("setLastChannelInfo"
                    + " - adult cann not be last channel - groupItem:" + groupItem
                    + ", serviceInfo:" + serviceInfo);
        }

        final String key = "pref_last_channel_" + dbId;
        final LastChannelInfo lastInfo = getLastChannelInfo(dbId);
        lastInfo.set(serviceInfo.getServiceType(), groupItem.getId(), serviceInfo.getUniqueId(),
                serviceInfo.isOtt());

        Clog.r(TAG, "setLastChannelInfo"
                + " dbId: " + dbId
                + ", groupItem:" + groupItem
                + ", serviceInfo:" + serviceInfo
                + ", name: " + serviceInfo.getName()
                + ", lastInfo:" + lastInfo);
        PrefManager.getInstance().putString(key, lastInfo.toPrefString());
    }

    /**
     * An unknown database id (-1) yields an empty list without querying history.
     */
    public List<HistoryChannelInfo> getHistoryChannelInfoList(int svcType) {
        final int dbId = ConnectionsManager.getInstance().getDbId();
        Clog.r(TAG, "getHistoryChannelInfoList dbId:" + dbId);
        if (dbId == -1) {
            Clog.e(TAG, "getHistoryChannelInfoList unknown dbid");
            return new ArrayList<>();
        }
        return HistoryManager.Companion.getByServerId(dbId, svcType);
    }

    /**
     * Clears the connected server's history; with no known database id nothing is deleted and
     * false is returned.
     */
    public boolean clearHistory() {
        final int dbId = ConnectionsManager.getInstance().getDbId();
        Clog.r(TAG, "clearHistory - dbId : " + dbId);

        if (dbId != -1) {
            HistoryManager.Companion.deleteBySeverId(dbId, true);
            return true;
        }

        return false;
    }

    public boolean clearHistory(int dbId) {
        Clog.r(TAG, "clearHistory - dbId : " + dbId);
        if (dbId != -1) {
            HistoryManager.Companion.deleteBySeverId(dbId, false);
            return true;
        }
        return false;
    }

    /**
     * Resolves history entries to current channels in history order and drops entries whose
     * channel no longer exists. With no server type, a stack trace is logged and the list stays
     * empty.
     */
    public List<ServiceInfo> getHistoryChannelList(int svcType) {
        final int severType = ConnectionsManager.getInstance().getConnectedServerType();
        Clog.r(TAG, "getHistoryChannelList");
        final List<ServiceInfo> serviceInfos = new ArrayList<>();
        if (severType != -1) {
            for (HistoryChannelInfo historyChannelInfo : getHistoryChannelInfoList(svcType)) {
                final ServiceInfo serviceInfo = getChannelInfoByUniqueIdInAll(svcType,
                        historyChannelInfo.getChannelUniqueId());
                if (serviceInfo != null) {
                    serviceInfos.add(serviceInfo);
                }
            }
        } else {
            try {
                throw new IllegalArgumentException();
            } catch (IllegalArgumentException e) {
                Clog.e(TAG, "getHistoryChannelList - serviceType : "
                        + svcType + ", serverType: " + severType);
                e.printStackTrace();
            }
        }

        return serviceInfos;
    }


    /**
     * Uses the first history entry for the channel. When that entry's group is gone, the All group
     * is returned instead. Returns null when the channel has no history entry.
     */
    public GroupItem getHistoryGroup(int serviceType, ServiceInfo serviceInfo) {
        GroupItem finalGroup = null;
        for (HistoryChannelInfo item : getHistoryChannelInfoList(serviceType)) {
            if (item.getChannelUniqueId().equals(serviceInfo.getUniqueId())) {
                finalGroup = getGroup(item.getGroupId());
                if (finalGroup == null) {
                    try {
                        throw new IllegalArgumentException();
                    } catch (IllegalArgumentException e) {
                        Clog.e(TAG, "getHistoryGroup - couldn't found group"
                                + " - channelInfo : " + serviceInfo);
                        e.printStackTrace();
                        finalGroup = getGroup(getAllGroupId());
                    }
                }
                break;
            }
        }
        Clog.r(TAG, "getHistoryGroup - found group : " + finalGroup);
        return finalGroup;
    }

    /**
     * Dummy channels show "--". On ATSC with group numbering off and a minor number above 0, the
     * result is "major.minor", for example 7 and 2 give "7.2"; otherwise only the display number
     * is shown.
     */
    public String getChannelDisplayNumber(ServiceInfo serviceInfo) {
        String displayChannelNumber = "--";
        if (!isDummyChannel(serviceInfo)) {
            //임의로 설정한 값이 아닌 경우에만 그룹채번/상대채번 구분해서 처리
            if (!ConnectionsManager.getInstance().isGroupChannelNumberOn()
                    && DvbManager.get().isAtsc()
                    && serviceInfo.getNumberMinor() > 0) {
                displayChannelNumber = String.format(Locale.US, "%d.%d", serviceInfo.getDpNumber(),
                        serviceInfo.getNumberMinor());
            } else {
                displayChannelNumber = String.valueOf(serviceInfo.getDpNumber());
            }
        }

        return displayChannelNumber;
    }

    /**
     * Records the PIN outcome for the channel in the main controller and returns the state that
     * results.
     */
    public LockChannelState setLockPinResult(ServiceInfo serviceInfo, boolean pinSuccess) {
        Clog.d(TAG, "setLockPinResult - service: " + serviceInfo.getUniqueId() + "/" + serviceInfo.getName() +
                ", pin matched: " + pinSuccess);
        return mLockChannelController.setLockChannelData(serviceInfo, pinSuccess ? LockChannelState.PIN_ALLOWED : LockChannelState.PIN_DENIED);
    }

    public LockChannelState setLockPinResultPip(ServiceInfo serviceInfo, boolean pinSuccess) {
        Clog.d(TAG, "setLockPinResultPip - service: " + serviceInfo.getUniqueId() + "/" + serviceInfo.getName() +
                ", pin matched: " + pinSuccess);
        return mPipManager.getLockChannelController()
                .setLockChannelData(serviceInfo, pinSuccess ? LockChannelState.PIN_ALLOWED : LockChannelState.PIN_DENIED);
    }

    /**
     * Copies the PIP lock data into the main controller, then drops a denied state so that the
     * main screen does not inherit a PIN refusal.
     */
    public void overwriteLockChannelPipToMain() {
        mLockChannelController.overwriteData(mPipManager.getLockChannelController().getLockChannelData());
        mLockChannelController.resetStateIfPinDenied();
    }

    public boolean isLockChannelPinAllowed(ServiceInfo serviceInfo) {
        return mLockChannelController.isPinAllowed(serviceInfo);
    }

    public boolean isLockChannelPinAllowedPip(ServiceInfo serviceInfo) {
        return mPipManager.getLockChannelController().isPinAllowed(serviceInfo);
    }

    public boolean needPinCheck(ServiceInfo serviceInfo) {
        return mLockChannelController.needPinCheck(serviceInfo);
    }

    public boolean needPinCheckPip(ServiceInfo serviceInfo) {
        return mPipManager.getLockChannelController().needPinCheck(serviceInfo);
    }

    public void resetIfPinDenied() {
        mLockChannelController.resetStateIfPinDenied();
    }

    public LockChannelState getLockChannelState() {
        return mLockChannelController.getLockChannelState();
    }

    /**
     * Callbacks run on the thread that calls changeChannel or stopPip, once for each registered
     * listener.
     */
    public interface OnChannelListener {
        /**
         * Called when a channel change is requested.
         *
         * @param serviceInfo      service requested to play.
         * @param targetGroup      group requested to play.
         * @param lockChannelState the lock channel state of the requested channel.
         */
        void onChannelChangeRequested(ServiceInfo serviceInfo, GroupItem targetGroup, LockChannelState lockChannelState);

        /**
         * Called after the PIP screen has been stopped through stopPip, including the stops
         * triggered inside changeChannel.
         */
        void onPipStopped();
    }
}
