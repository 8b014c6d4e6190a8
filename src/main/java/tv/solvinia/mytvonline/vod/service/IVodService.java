/*
 * Declares the VOD data service. It covers lifecycle calls, listener registration, lookups of
 * stored lists, groups, favorites, history, filters and player options, and request methods that
 * return an int. StalkerRecentPolicy calls VodManager.requestVodList, which has the same signature
 * as requestVodList here. It keeps the returned int as a session and compares it with
 * VodResData.getSession() to find its own reply.
 */
package tv.solvinia.mytvonline.vod.service;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import tv.solvinia.mytvonline.vod.VodDataListener;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.VodFilterData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListData;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.model.VodPlayerOptDBInfo;
import tv.solvinia.mytvonline.vod.model.XVodData;

public interface IVodService {

    void start(int section, int event);
    void stop();
    void wakeup();
    void standby();

    /**
     * Both return a boolean result; StalkerRecentPolicy pairs its add with a remove in release.
     */
    boolean addVodDataListener(VodDataListener vodDataListener);
    boolean removeVodDataListener(VodDataListener vodDataListener);

    /**
     * The overloads differ only by an extra VodFilterData; groupId selects the group, isTvSeries
     * picks series or non-series data, and sortInfo is passed as a string.
     */
    ArrayList<VodItemBase> getVodIdList(String groupId, boolean isTvSeries, String sortInfo);
    ArrayList<VodItemBase> getVodIdList(String groupId, boolean isTvSeries, String sortInfo, VodFilterData filterData);
    ArrayList<VodItemBase> getFavVodIdList(boolean isTvSeries, String sortInfo);
    ArrayList<VodItemBase> getFavVodIdList(boolean isTvSeries, String sortInfo, VodFilterData filterData);
    ArrayList<VodItemBase> getHistoryVodIdList(boolean isTvSeries, String sortInfo);
    ArrayList<VodItemBase> getVodIdListByActor(String groupId, boolean isTvSeries, String actorName);
    /**
     * The varargs tmdbIds accept any number of ids, including none, together with the requester's
     * filter and a group id.
     */
    ArrayList<VodItemBase> getVodIdListByTmdbIds(VodFilterData requesterFilter, String groupId, boolean isTvSeries, String... _tmdbIds);

    /**
     * Playlist items are looked up by id alone, while getXtcVodData and getStkVodData also take
     * the series flag.
     */
    PlaylistVodData getPlaylistVodData(String vodId);
    XVodData getXtcVodData(String vodId, boolean isTvSeries);
    SVodData getStkVodData(String vodId, boolean isTvSeries);

    VodListData getFavVodListItem(String vodId, boolean isTvSeries);
    VodListData getHistoryVodListItem(String vodId, boolean isTvSeries);
    @Nullable VodListData getVodListItemData(String vodId, boolean isTvSeries);

    VodListFullData getFavVodFullItem(String vodId, boolean isTvSeries);
    /**
     * This history lookup needs a group id and a string content type as well as the vod id and
     * series flag.
     */
    VodHistoryItemData getHistoryVodFullItem(String vodId, String groupId, String contentType, boolean isTvSeries);

    @Nullable VodGroup getTvSeriesGroupItem(String groupId);
    @Nullable VodGroup getVodGroupItem(String groupId);
    ArrayList<VodGroup> getTvSeriesGroupList();
    ArrayList<VodGroup> getVodGroupList();

    ArrayList<VodGroup> getVodAdultGroupList();

    int getVodContentCount(String groupId, boolean isTvSeries);
    int getVodInitLoadingtState();

    boolean clearVodListTable();
    boolean clearVodTvSeriesTable();

    boolean isVodAdultGroup(String groupId);
    boolean isTvSeriesAdultGroup(String groupId);

    void setVodGroupList(ArrayList<VodGroup> vodGroupList);
    void setTvSeriesGroupList(ArrayList<VodGroup> tvSeriesGroupList);

    void refreshVodList();

    void clearLatestFilters();
    VodFilterData getLatestFilter();
    void setLatestFilter(VodFilterData latestFilter);

    VodFilterData[] getVodLetterFilterArr(boolean isTvSeries);
    VodFilterData[] getVodYearFilterArr(boolean isTvSeries);
    VodFilterData[] getVodGenresFilterArr(boolean isTvSeries);
    VodFilterData[] getVodSortFilterArr();

    /**
     * Group requests take only the series flag, list requests add a page number and search word,
     * and the filtered form adds letter, year and genres.
     */
    int requestVodGroups(boolean isTvSeries);
    int requestVodList(String groupId, int page, boolean isTvSeries, String searchWord);
    int requestFilteredVodList(String groupId, int page, boolean isTvSeries, String letter, String year, String genres, String searchWord);

    boolean insertVodPlayerOptInfo(VodPlayerOptDBInfo info);
    boolean updateVodPlayerOptInfo(VodPlayerOptDBInfo info);
    VodPlayerOptDBInfo getVodPlayerOptInfo(String vodId, String profileId, String contentType);

    /**
     * Writes take a session int along with the series flag; history writes take VodHistoryItemData
     * and favorite writes take VodListFullData.
     */
    boolean insertHistoryVodListData(int session, boolean isTvSeries, VodHistoryItemData vodHistoryItemData);
    boolean insertFavVodListData(int session, boolean isTvSeries, VodListFullData vodFavItemData);

    boolean updateFavVodListData(int session, boolean isTvSeries, VodListFullData vodFavItemData);

    boolean removeFavVodItem(String id, boolean isTvSeries);
    /**
     * A history entry is removed by id, name and content type, while favorite removal needs only
     * the id; removeAllHistoryVod works on one side, series or not.
     */
    boolean removeHistoryVodItem(String id, String vodName, String contentType, boolean isTvSeries);
    boolean removeAllHistoryVod(boolean isTvSeries);

    ArrayList<VodHistoryItemData> getHistoryVodFullList(boolean isTvSeries);
}
