/*
 * Manages favorite channel groups. Each write goes to LiveFavoriteProvider first, and only when it
 * reports success is the matching in-memory state in LiveManager (and, on group deletion, the
 * preview channel) brought in line. Reads take a group's stored favorite channel IDs and look each
 * one up in LiveManager's channel maps, using the OTT/DVB map or the full map per ID. Each matched
 * ServiceInfo is flagged as a favorite, and the list is ordered by a sort option kept in
 * preferences. syncAllFavoriteDataOfChannelList first rewrites short legacy channel IDs, then
 * clears and re-applies every channel's favorite flag under a lock. One shared instance is reached
 * through getInstance.
 */
package tv.solvinia.mytvonline.live.favorite;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.previewChannel.channels.LiveFavoriteChannel;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class LiveFavoriteManager {
    /**
     * Within this class only syncAllFavoriteDataOfChannelList synchronizes on this object, so that
     * the clear-then-reapply pass over the channel maps runs as one block.
     */
    private Object LOCK_BLOCK = new Object();

    /**
     * Ascending by stored favorite position; equal positions compare as 0, so a stable sort keeps
     * their existing order.
     */
    private Comparator<FavoriteChannelInfo> mSortByUser = new Comparator<FavoriteChannelInfo>() {
        @Override
        public int compare(FavoriteChannelInfo ch1, FavoriteChannelInfo ch2) {
            if (ch1.getPosition() < ch2.getPosition()) {
                return -1;
            }
            if (ch1.getPosition() > ch2.getPosition()) {
                return 1;
            }

            return 0;
        }
    };
    /**
     * Case-insensitive ascending order on the full name, falling back to the short name, and then
     * to an empty string when both are null. Such nameless channels therefore sort first: "" <
     * "abc" < "bbc" (where "Abc" was lowered to "abc").
     */
    private Comparator<ServiceInfo> mSortByAZ = new Comparator<ServiceInfo>() {
        @Override
        public int compare(ServiceInfo ch1, ServiceInfo ch2) {
            String ch1Name = ch1.getName();
            String ch1ShortName = "";
            String ch2Name = ch2.getName();
            String ch2ShortName = "";

            if (ch1Name != null) {
                ch1ShortName = ch1.getName().toLowerCase();
            } else if (ch1.getShortName() != null) {
                ch1ShortName = ch1.getShortName().toLowerCase();
            }

            if (ch2Name != null) {
                ch2ShortName = ch2.getName().toLowerCase();
            } else if (ch2.getShortName() != null) {
                ch2ShortName = ch2.getShortName().toLowerCase();
            }

            return ch1ShortName.compareTo(ch2ShortName);
        }
    };
    /**
     * Same key as mSortByAZ with the arguments swapped, so the result is descending order and
     * nameless channels come last.
     */
    private Comparator<ServiceInfo> mSortByZA = new Comparator<ServiceInfo>() {
        @Override
        public int compare(ServiceInfo ch1, ServiceInfo ch2) {
            String ch1Name = ch1.getName();
            String ch1ShortName = "";
            String ch2Name = ch2.getName();
            String ch2ShortName = "";

            if (ch1Name != null) {
                ch1ShortName = ch1.getName().toLowerCase();
            } else if (ch1.getShortName() != null) {
                ch1ShortName = ch1.getShortName().toLowerCase();
            }

            if (ch2Name != null) {
                ch2ShortName = ch2.getName().toLowerCase();
            } else if (ch2.getShortName() != null) {
                ch2ShortName = ch2.getShortName().toLowerCase();
            }

            return ch2ShortName.compareTo(ch1ShortName);
        }
    };
    /**
     * Orders by display number, then by minor number when the display numbers are equal. For
     * example 5.2 sorts before 5.10 before 6.1.
     */
    private Comparator<ServiceInfo> mSortByLCN = new Comparator<ServiceInfo>() {
        @Override
        public int compare(ServiceInfo ch1, ServiceInfo ch2) {
            if (ch1.getDpNumber() < ch2.getDpNumber()) {
                return -1;
            }
            if (ch1.getDpNumber() > ch2.getDpNumber()) {
                return 1;
            }

            if (ch1.getDpNumber() == ch2.getDpNumber()) {
                if (ch1.getNumberMinor() < ch2.getNumberMinor()) {
                    return -1;
                }
                if (ch1.getNumberMinor() > ch2.getNumberMinor()) {
                    return 1;
                }
            }

            return 0;
        }
    };
    /**
     * Orders by service index ascending. It is used for channels that have no logical channel
     * number.
     */
    private Comparator<ServiceInfo> mSortByChannelIndex = new Comparator<ServiceInfo>() {
        @Override
        public int compare(ServiceInfo ch1, ServiceInfo ch2) {
            if (ch1.getServiceIndex() < ch2.getServiceIndex()) {
                return -1;
            }
            if (ch1.getServiceIndex() > ch2.getServiceIndex()) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Private, so the instance held by Singleton is the only one.
     */
    private LiveFavoriteManager() {
    }

    public static LiveFavoriteManager getInstance() {
        return Singleton.instance;
    }

    public void beginTransaction() {
        LiveFavoriteProvider.getInstance().beginTransaction();
    }

    public void commitTransaction() {
        LiveFavoriteProvider.getInstance().commitTransaction();
    }

    // group
    public GroupItem insertGroup(String groupName, boolean enable, boolean lock, boolean hide,
            int svcType, String groupUniqueId) {
        // The provider creates the stored group first. LiveManager only learns of it if the insert
        // returned an item.
        GroupItem groupItem = LiveFavoriteProvider.getInstance()
                .insertGroup(groupName, enable, lock, hide, svcType, groupUniqueId);
        if (groupItem != null) {
            LiveManager.getInstance().addFavoriteGroupAtLastFavoriteIndex(groupItem);
        }
        return groupItem;
    }

    public boolean updateGroup(GroupItem groupItem, int svcType) {
        return updateGroup(groupItem.getId(), groupItem.getName(), groupItem.getPosition(),
                groupItem.isEnable(), groupItem.isLock(), groupItem.isHidden(), svcType);
    }

    public boolean updateGroup(int groupId, String groupName, int position, boolean enable,
            boolean lock, boolean hide, int svcType) {
        boolean updated = LiveFavoriteProvider.getInstance()
                .updateGroup(groupId, groupName, position, enable, lock, hide, svcType);
        if (updated) {
            // Only the favorite display name is pushed into the LiveManager group. The other
            // fields are stored by the provider alone.
            LiveManager.getInstance().getGroup(groupId).setNameFavorite(groupName);
        }
        return updated;
    }

    public boolean updateGroupPosition(int srcId, int srcPosition, int dstId, int dstPosition,
            int svcType) {
        // Swaps the two groups' positions: src receives dstPosition and dst receives srcPosition.
        // For src id 5 at 2 and dst id 7 at 4, ids [5,7] are written with positions [4,2].
        int[] ids = new int[] {srcId, dstId};
        int[] positions = new int[] {dstPosition, srcPosition};
        boolean updated =
                LiveFavoriteProvider.getInstance().updateGroupPosition(ids, positions, svcType);
        if (updated) {
            // LiveManager mirrors the swap in its own group list only after the stored update
            // succeeds.
            LiveManager.getInstance().updateGroupListPosition(srcId, dstId);
        }
        return updated;
    }

    public boolean deleteGroup(int groupId, int svcType, String defalutGroupName) {
        List<FavoriteChannelInfo> deletedDataList;
        // The group item and its channel entries are read before the provider call, so the cleanup
        // below still has them after the group is deleted.
        GroupItem deletedGroup = LiveManager.getInstance().getGroup(groupId);

        deletedDataList = getFavoriteChannelInfoList(groupId);

        boolean deleted =
                LiveFavoriteProvider.getInstance().deleteGroup(groupId, svcType, defalutGroupName);

        if (deleted) {
            // In-memory and preview groups are removed only on a successful delete.
            LiveManager.getInstance().deleteFavoriteGroup(svcType, deletedGroup);

            // preview favorites
            LiveFavoriteChannel.Companion.deleteFavoriteGroup(svcType, deletedGroup);

            // group에 속한 channel favorite 해제
            if (deletedDataList != null && deletedDataList.size() > 0) {
                Map<String, ServiceInfo> mapAllList =
                        LiveManager.getInstance().getAllChannelMap(svcType);
                Map<String, ServiceInfo> mapOttDvb =
                        LiveManager.getInstance().getOttDvbChannelMap(svcType);
                for (FavoriteChannelInfo info : deletedDataList) {
                    ServiceInfo serviceInfo;
                    // OTT/DVB IDs are looked up in their own map and all others in the full
                    // channel map, matching how getServiceInfoList resolves IDs. IDs found in
                    // neither map are skipped.
                    if (LiveManager.getInstance().isOttDvbChannel(info.getChId())) {
                        serviceInfo = mapOttDvb.get(info.getChId());
                    } else {
                        serviceInfo = mapAllList.get(info.getChId());
                    }

                    if (serviceInfo != null) {
                        serviceInfo.removeFavorite();
                    }
                }
            }
        }

        return deleted;
    }

    public List<GroupItem> getGroupList(int svcType) {
        return LiveFavoriteProvider.getInstance().getGroupList(svcType);
    }

    public List<GroupItem> getFavoriteGroupContainsChannel(ServiceInfo serviceInfo, int svcType) {
        // Makes one provider lookup per group with the channel's built favorite ID, and keeps the
        // groups in the order getGroupList returned them. The result is empty, never null, when
        // there are no groups.
        List<GroupItem> groupList = getGroupList(svcType);
        List<GroupItem> returnGroupList = new ArrayList<>();
        if (groupList != null && groupList.size() > 0) {
            String chId = buildFavoriteChannelId(serviceInfo);
            for (GroupItem item : groupList) {
                if (getFavoriteChannelInfo(item.getId(), chId) != null) {
                    returnGroupList.add(item);
                }
            }
        }

        return returnGroupList;
    }

    public boolean insertChannel(int groupId, String chId) {
        return LiveFavoriteProvider.getInstance().insertChannel(groupId, chId);
    }

    public boolean replaceAllChannel(int groupId, List<ServiceInfo> favoriteChList) {
        return LiveFavoriteProvider.getInstance().replaceAllChannel(groupId, favoriteChList);
    }

    public boolean updateFavoriteChannelInfoPosition(int groupId, String[] chIds,
            int[] channelPos) {
        return LiveFavoriteProvider.getInstance()
                .updateFavoriteChannelInfoPosition(groupId, chIds, channelPos);
    }

    public boolean deleteFavoriteChannelInfo(int groupId, ServiceInfo serviceInfo) {
        return LiveFavoriteProvider.getInstance()
                .deleteFavoriteChannelInfo(groupId, serviceInfo.getUniqueId());
    }

    public FavoriteChannelInfo getFavoriteChannelInfo(int groupId, String chId) {
        return LiveFavoriteProvider.getInstance().getFavoriteChannelInfo(groupId, chId);
    }

    public List<FavoriteChannelInfo> getFavoriteChannelInfoList(int groupId) {
        return LiveFavoriteProvider.getInstance().getFavoriteChannelInfoList(groupId);
    }

    public List<ServiceInfo> getServiceInfoList(int groupId, int svcType) {
        return getServiceInfoList(groupId, svcType, getSortOption());
    }

    public List<ServiceInfo> sortServiceInfoList(List<ServiceInfo> preSerList, int sortOpt) {
        // Null or empty input is returned unchanged.
        if (preSerList == null || preSerList.size() == 0) {
            return preSerList;
        }

        switch (sortOpt) {
            // Channels with number >= 0 are sorted by display/minor number, and channels with a
            // negative number are appended after them in service-index order. A new list is built
            // here, whereas the A-Z and Z-A cases sort the passed list in place and return that
            // same object.
            case 0: // SORT_BY_LCN
                // LCN 대상들(번지수 0개 이상), index 대상들(LCN < 0) 나누기
                List<ServiceInfo> lcnSvcList = new ArrayList<>();
                List<ServiceInfo> idxSvcList = new ArrayList<>();
                for (int i = 0; i < preSerList.size(); i++) {
                    ServiceInfo serviceInfo = preSerList.get(i);
                    if (serviceInfo.getNumber() >= 0) {
                        lcnSvcList.add(serviceInfo);
                    } else {
                        idxSvcList.add(serviceInfo);
                    }
                }

                // 번지수가 있는 애들만 LCN 기준으로 소팅
                lcnSvcList.sort(mSortByLCN);

                // 번지수가 없는 애들만 index 기준으로 소팅
                idxSvcList.sort(mSortByChannelIndex);

                // 번지수 있는 애들과 없는 애들 합치기
                preSerList = new ArrayList<>(lcnSvcList);
                preSerList.addAll(idxSvcList);
                break;

            case 1: // SORT_BY_AZ
                preSerList.sort(mSortByAZ);
                break;

            case 2: // SORT_BY_ZA
                preSerList.sort(mSortByZA);
                break;

            // Any other option, including 3, leaves the order as given.
            default:
                break;
        }

        return preSerList;
    }

    /**
     * Logs through Clog.r at the start and end of the lookup.
     */
    public List<ServiceInfo> getServiceInfoList(int groupId, int svcType, int sortOpt) {
        Clog.r("LiveFavoriteManager", "getServiceInfoList start");
        Clog.r("LiveFavoriteManager", "getServiceInfoList groupId:" + groupId + ", sortOpt:" + sortOpt + ", svcType:" + svcType);
        List<ServiceInfo> serviceInfoList = new ArrayList<>();
        List<FavoriteChannelInfo> favoritechanelInfoList = getFavoriteChannelInfoList(groupId);
        // Returns an empty list, not null, when the group has no stored channels.
        if (favoritechanelInfoList == null || favoritechanelInfoList.size() == 0) {
            return serviceInfoList;
        }
        Map<String, ServiceInfo> allChannelMap =
                LiveManager.getInstance().getAllChannelMap(svcType);
        Map<String, ServiceInfo> ottDvbChannelMap =
                LiveManager.getInstance().getOttDvbChannelMap(svcType);

        for (FavoriteChannelInfo info : favoritechanelInfoList) {
            if (!TextUtils.isEmpty(info.getChId())) {
                ServiceInfo serviceInfo;
                // The channel map is chosen per ID, so one group can mix OTT/DVB and other
                // channels.
                if (LiveManager.getInstance().isOttDvbChannel(info.getChId())) {
                    serviceInfo = ottDvbChannelMap.get(info.getChId());
                } else {
                    serviceInfo = allChannelMap.get(info.getChId());
                }

                if (serviceInfo != null) {
                    // Marks each resolved channel as a favorite on the shared ServiceInfo object.
                    // IDs that do not resolve are logged and dropped from the result.
                    serviceInfo.setFavorite();
                    serviceInfoList.add(serviceInfo);
                } else {
                    Clog.e("LiveFavoriteManager", "getServiceInfo invalid service ch id:" + info.getChId());
                }
            } else {
                Clog.e("LiveFavoriteManager", "getServiceInfo favorite ch id empty:" + info.getChId());
            }
        }

        // 3: keep the user's order
        if (sortOpt != 3) {
            // With the default option 3, channels stay in the provider's order.
            serviceInfoList = sortServiceInfoList(serviceInfoList, sortOpt);
        }
        Clog.r("LiveFavoriteManager", "getServiceInfo end");

        return serviceInfoList;
    }

    public boolean setFavoriteChannel(int groupId, ServiceInfo serviceInfo, boolean markFavorite) {
        // Negative group IDs and a null channel are rejected before any provider call.
        if (groupId < 0 || serviceInfo == null) {
            Clog.e("LiveFavoriteManager", "setFavoriteChannel fail: group id:" + groupId + ", service:" + serviceInfo);
            return false;
        }

        // Inserting stores the ID built by buildFavoriteChannelId, while deleting passes
        // serviceInfo.getUniqueId().
        String chId = buildFavoriteChannelId(serviceInfo);
        if (markFavorite) {
            return insertChannel(groupId, chId);
        } else {
            return deleteFavoriteChannelInfo(groupId, serviceInfo);
        }
    }

    public void setFavoriteListToStack(int groupId, List<ServiceInfo> favoriteList, int svcType) {
        // When the list is null or empty, count stays 0 and the index array stays null, and both
        // are sent that way.
        int arrIndexCount = 0;
        int[] arrIndexList = null;
        if (favoriteList != null && favoriteList.size() > 0) {
            arrIndexCount = favoriteList.size();
            arrIndexList = new int[arrIndexCount];
            for (int i = 0; i < favoriteList.size(); i++) {
                ServiceInfo serviceInfo = favoriteList.get(i);
                // Only each channel's service index is sent, in list order.
                arrIndexList[i] = serviceInfo.getServiceIndex();
            }
        }
        // The group comes from LiveManager's in-memory list, so its lock flag and name are what
        // gets synced.
        GroupItem groupItem = LiveManager.getInstance().getGroup(groupId);

        int dbId = ConnectionsManager.getInstance().getDbId();
        // The lock flag is sent as 1 or 0.
        int lock = groupItem.isLock() ? 1 : 0;
        String logMsg = "setFavoriteListToStack" +
                " dbId:" + dbId +
                ", svcType:" + svcType +
                ", group id:" + groupItem.getId() +
                ", lock:" + lock +
                ", count:" + arrIndexCount +
                ", group name:" + groupItem.getName();
        Clog.r("LiveFavoriteManager", logMsg);

        MOLTvManager.getInstance().appOttFavServiceSync(dbId, svcType, groupItem.getId(),
                lock, arrIndexCount, arrIndexList, groupItem.getName());
    }

    public String buildFavoriteChannelId(ServiceInfo serviceInfo) {
        return LiveFavoriteProvider.getInstance().buildFavoriteChannelId(serviceInfo);
    }

    public boolean isFavoriteChannelInGroup(int groupId, ServiceInfo serviceInfo) {
        String chId = buildFavoriteChannelId(serviceInfo);
        return getFavoriteChannelInfo(groupId, chId) != null;
    }

    /**
     * Changes the flag on the passed object and returns that same object.
     */
    public ServiceInfo setFavoriteFlag(ServiceInfo serviceInfo, boolean markFavorite) {
        if (markFavorite) {
            serviceInfo.setFavorite();
        } else {
            serviceInfo.removeFavorite();
        }

        return serviceInfo;
    }

    public Map<String, Boolean> getAllFavoriteChannelMap(int svcType) {
        List<GroupItem> groupItemList = LiveFavoriteProvider.getInstance().getGroupList(svcType);
        return getAllFavoriteChannelMap(groupItemList, svcType);
    }

    public Map<String, Boolean> getAllFavoriteChannelMap(List<GroupItem> groupItemList,
            int svcType) {
        // Every stored ID maps to true, and an ID found in several groups appears once. Channels
        // in no group are absent rather than false.
        Map<String, Boolean> returnMap = new HashMap<>();

        if (groupItemList != null && groupItemList.size() > 0) {
            for (GroupItem item : groupItemList) {
                List<FavoriteChannelInfo> list = LiveFavoriteProvider.getInstance()
                        .getFavoriteChannelInfoList(item.getId());

                if (list != null && list.size() > 0) {
                    for (FavoriteChannelInfo info : list) {
                        returnMap.put(info.getChId(), true);
                    }
                }
            }
        }

        return returnMap;
    }

    public void syncAllFavoriteDataOfChannelList(int reqSvcType) {
        Clog.r("LiveFavoriteManager", "syncAllFavoriteDataOfChannelList start reqSvcType:" + reqSvcType);
        long startTime = System.currentTimeMillis();

        // Group IDs are migrated before the channel maps and favorite ID map are read, so
        // favorites stored under old-format IDs can match the current channel keys.
        List<GroupItem> groupItemList =
                LiveFavoriteProvider.getInstance().getGroupList(reqSvcType);
        checkOldFavoriteChannelId(groupItemList, reqSvcType);

        Map<String, ServiceInfo> mapAllList =
                LiveManager.getInstance().getAllChannelMap(reqSvcType);
        Map<String, ServiceInfo> mapOttDvbList =
                LiveManager.getInstance().getOttDvbChannelMap(reqSvcType);

        // Nothing is cleared when both maps are empty or null.
        if ((mapAllList == null || mapAllList.size() <= 0) &&
                (mapOttDvbList == null || mapOttDvbList.size() <= 0)) {
            Clog.r("LiveFavoriteManager", "syncAllFavoriteDataOfChannelList empty channel");
        } else {
            // This map holds only true values, so the check in the loop below passes for every ID
            // it contains.
            Map<String, Boolean> favoriteChIdMap = getAllFavoriteChannelMap(groupItemList, reqSvcType);
            Iterator<String> iterList = favoriteChIdMap.keySet().iterator();
            synchronized (LOCK_BLOCK) {
                // 채널의 즐겨찾기 해제
                for (String chId : mapAllList.keySet()) {
                    ServiceInfo service = mapAllList.get(chId);
                    service.removeFavorite();
                }

                // ott 채널의 즐겨찾기 해제
                for (String chId : mapOttDvbList.keySet()) {
                    ServiceInfo service = mapOttDvbList.get(chId);
                    service.removeFavorite();
                }

                // 그룹정보에 따라 즐겨찾기 설정
                while (iterList.hasNext()) {
                    String chId = iterList.next();
                    if (!favoriteChIdMap.get(chId)) {
                        continue;
                    }

                    // The full map is tried first, then the OTT/DVB map, and an ID found in
                    // neither is logged.
                    ServiceInfo service = mapAllList.get(chId);
                    if (service != null) {
                        service.setFavorite();
                        continue;
                    }

                    service = mapOttDvbList.get(chId);
                    if (service != null) {
                        service.setFavorite();
                        continue;
                    }

                    Clog.e("LiveFavoriteManager", "syncAllFavoriteDataOfChannelList not exist service:" + chId);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        Clog.r("LiveFavoriteManager", "syncAllFavoriteDataOfChannelList end time:" + (endTime - startTime));
    }

    public int getSortOption() {
        // Falls back to 3 (the user's own order) when the preference is unset. 0, 1 and 2 select
        // LCN, A-Z and Z-A in sortServiceInfoList.
        return PrefManager.getInstance()
                .getInt("pref_fav_sort", 3);
    }

    public void setSortOption(int sortOpt) {
        PrefManager.getInstance().putInt("pref_fav_sort", sortOpt);
    }

    /**
     * Rewrites legacy favorite channel IDs, meaning those with at most three "_"-separated parts,
     * into four-part IDs. Groups already flagged as activated are skipped, and nothing happens
     * when the channel list is empty.
     */
    private void checkOldFavoriteChannelId(List<GroupItem> list, int svcType) {
        Clog.r("LiveFavoriteManager", "checkOldFavoriteChannelId start");
        List<ServiceInfo> allChannelList =
                LiveManager.getInstance().getAllChannelList(svcType);
        if (allChannelList == null || allChannelList.size() <= 0) {
            Clog.r("LiveFavoriteManager", "checkOldFavoriteChannelId end");
            return;
        }

        List<String> oldChIdList = new ArrayList<>();
        List<String> newChIdList = new ArrayList<>();

        if (ConnectionsManager.getInstance().isDvbT2()) {
            // Keys every channel as "svcId_tsId_orgNetId" so a three-part legacy ID can be matched
            // directly to its channel.
            Map<String, ServiceInfo> mapAllChannel = new HashMap<>();
            for (ServiceInfo info : allChannelList) {
                mapAllChannel.put(String.format(Locale.US, "%d_%d_%d", info.getSvcId(),
                        info.getTsId(), info.getOrgNetId()), info);
            }

            for (int i = 0; i < list.size(); i++) {
                GroupItem item = list.get(i);
                int groupId = item.getId();
                if(item.isActivated()){
                    continue;
                }

                List<FavoriteChannelInfo> favoriteInfoList =
                        getFavoriteChannelInfoList(item.getId());
                if (favoriteInfoList != null && favoriteInfoList.size() > 0) {
                    for (int j = 0; j < favoriteInfoList.size(); j++) {
                        FavoriteChannelInfo favoriteInfo = favoriteInfoList.get(j);
                        String chId = favoriteInfo.getChId();
                        int infoSize = chId.split("_").length;
                        // chID가 이전 versionID일 경우 새로운 chID생성
                        if (infoSize <= 3) {
                            if (mapAllChannel.containsKey(chId)) {
                                ServiceInfo channelInfo = mapAllChannel.get(chId);
                                if (channelInfo != null) {
                                    oldChIdList.add(chId);
                                    String newChannelID = chId + "_" + channelInfo.getTpId();
                                    newChIdList.add(newChannelID);
                                }
                            }
                        }
                    }
                }

                // A group with IDs to rewrite is updated but not marked activated in this pass.
                // Only a group with nothing to rewrite is set to "1", so it is skipped on later
                // runs.
                if (oldChIdList.size() > 0) {
                    LiveFavoriteProvider.getInstance()
                            .updateOldFavoriteChId(groupId, svcType, oldChIdList, newChIdList);
                }
                else{
                    LiveFavoriteProvider.getInstance().updateGroupActivate(groupId, "1", svcType);
                }
                // The lists are cleared for each group, so each update carries only that group's
                // IDs.
                oldChIdList.clear();
                newChIdList.clear();
            }
        } else {
            // 이전 chID 뒤에 첫 채널의 tpId를 붙여 새 chID 생성
            int crid = allChannelList.get(0).getTpId();
            for (int i = 0; i < list.size(); i++) {
                GroupItem item = list.get(i);
                int groupId = item.getId();
                if(item.isActivated()){
                    continue;
                }

                List<FavoriteChannelInfo> favoriteChannelInfoList =
                        getFavoriteChannelInfoList(item.getId());
                if (favoriteChannelInfoList != null && favoriteChannelInfoList.size() > 0) {
                    for (int j = 0; j < favoriteChannelInfoList.size(); j++) {
                        FavoriteChannelInfo oldFavoriteInfo = favoriteChannelInfoList.get(j);

                        String chId = oldFavoriteInfo.getChId();
                        // Counts "_"-separated parts, so "a_b" (2 parts) and "a_b_c" (3 parts)
                        // count as legacy while a four-part ID is left alone.
                        int infoSize = chId.split("_").length;
                        // chID가 이전 versionID일 경우 새로운 chID생성
                        if (infoSize <= 3) {
                            oldChIdList.add(oldFavoriteInfo.getChId());
                            newChIdList.add(oldFavoriteInfo.getChId() + "_" + crid);
                        }
                    }
                }

                if (oldChIdList.size() > 0) {
                    LiveFavoriteProvider.getInstance()
                            .updateOldFavoriteChId(groupId, svcType, oldChIdList, newChIdList);
                }
                else{
                    LiveFavoriteProvider.getInstance().updateGroupActivate(groupId, "1", svcType);
                }
                oldChIdList.clear();
                newChIdList.clear();
            }
        }

        Clog.r("LiveFavoriteManager", "checkOldFavoriteChannelId end");
    }

    /**
     * Holder class: the instance is created when getInstance first touches this class, and the
     * JVM's class initialization makes that creation happen once.
     */
    private static class Singleton {
        private static LiveFavoriteManager instance = new LiveFavoriteManager();
    }
}
