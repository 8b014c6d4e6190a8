/*
 * Gives the app one process-wide entry point to the VOD service: startInstance creates the
 * manager, start binds the service unless the server type is 20, and when the binding arrives the
 * service is started and the state listener is told it is ready. Nearly every IVodService method
 * then forwards to the bound service, returning null, false, 0 or -1 while nothing is bound.
 * getVodUrl turns a chosen item into a command or path for the current server type and reports it
 * through a notify listener. The inner VodDataParseTask reads a downloaded JSON file on a
 * background thread, builds a VodPageInfo page, deletes the file and calls back on the main
 * thread. Series episode pages collect in the shared mStkSeriesData under the manager's monitor
 * until clearPageInfosPerSeason resets it.
 */
package tv.solvinia.mytvonline.vod;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.solvinia.androidtvutil.JsonUtils;
import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.previewChannel.channels.TVSeriesFavoriteChannel;
import tv.solvinia.mytvonline.previewChannel.channels.TVSeriesHistoryChannel;
import tv.solvinia.mytvonline.previewChannel.channels.VodFavoriteChannel;
import tv.solvinia.mytvonline.previewChannel.channels.VodHistoryChannel;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.SVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.SVodQualityData;
import tv.solvinia.mytvonline.vod.model.SVodSeasonData;
import tv.solvinia.mytvonline.vod.model.StkSeriesData;
import tv.solvinia.mytvonline.vod.model.VodFilterData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListData;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.model.VodPlayerOptDBInfo;
import tv.solvinia.mytvonline.vod.model.XEpisodeInfo;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.model.XVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.XVodSeasonData;
import tv.solvinia.mytvonline.vod.service.IVodService;
import tv.solvinia.mytvonline.vod.service.VodService;

/**
 * Implements IVodService itself so callers can use the manager in place of the service; the
 * forwarding methods differ only in the default they return while mVodService is null.
 */
public class VodManager implements IVodService {
    private static final String TAG = "VodManager";

    /**
     * Replaced on every startInstance call; get returns null until the first call.
     */
    private static VodManager mInstance;
    
    /**
     * Needed to bind and unbind; when it is null, bindVodService returns at once and
     * unbindVodService skips the platform calls.
     */
    private Context mContext;

    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind; every forwarding method
     * tests it before use, and isPrepared reports whether it is set.
     */
    private IVodService mVodService;

    /**
     * Holds the result of bindService, so unbindService is only called for a bind request the
     * platform accepted.
     */
    private boolean mBound;
    
    /**
     * Episode pages of one series season, built up across page loads by parsePageInfo.
     * parsePageInfo creates it only when it is null, so pages of another season are merged into
     * the existing object unless clearPageInfosPerSeason has reset it first.
     */
    public StkSeriesData mStkSeriesData;

    /**
     * The IBinder is cast straight to IVodService, so the binder object the service returns has to
     * implement that interface itself.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mVodService = (IVodService) service;
            // The service is started with the db id and server type that ConnectionsManager holds
            // when the connection arrives, not with the values passed to this manager's start.
            int dbId = ConnectionsManager.getInstance().getDbId();
            int serverType = ConnectionsManager.getInstance().getServerType();
            mVodService.start(dbId, serverType);
            
            // If setServiceStateListener has not been called by now, no ready callback is
            // delivered for this connection; isPrepared still reports the state.
            if(listener != null) listener.onServicePrepared();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service is stopped before the reference is dropped, so its own shutdown runs
            // even when the binding is lost without an unbind.
            mVodService.stop();
            mVodService = null;
        }
    };
    
    /**
     * Synchronized on the manager, the same monitor parsePageInfo takes, so a reset cannot
     * interleave with a page being stored.
     */
    public synchronized void clearPageInfosPerSeason() {
		mStkSeriesData = null;
	}
    
    /**
     * One listener at a time; setServiceStateListener replaces it, and onServiceConnected is its
     * only caller.
     */
    private OnServiceStateListener listener = null;

    private VodManager(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a fresh, unbound manager and makes it the one returned by get; binding
     * happens only through start.
     */
    public static void startInstance(Context context) {
        mInstance = new VodManager(context);
    }

    public static VodManager get() {
        return mInstance;
    }

    /**
     * BIND_AUTO_CREATE creates the service when it is not running; the connection arrives later,
     * so mVodService stays null and the forwarding methods return defaults until then.
     */
    private void bindVodService() {
        if(mContext == null) return;
        Intent intent = new Intent(mContext, VodService.class);
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The service is stopped while the reference is still set, then unbound only if the bind was
     * accepted; mVodService is cleared in every case because unbindService does not trigger
     * onServiceDisconnected.
     */
    private void unbindVodService() {
        if (mContext != null && mVodService != null) {
            mVodService.stop();
        }
        if (mContext != null && mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }

        mVodService = null;
    }

    /**
     * Returns true when any entry of VodConstants.ADULT_KEYWORD occurs as a substring of the
     * lower-cased group name; null or empty names are never adult.
     */
    public static boolean isAdult(String groupName) {
        if (TextUtils.isEmpty(groupName)) return false;

        for (String checker : VodConstants.ADULT_KEYWORD) {
            if (groupName.toLowerCase().contains(checker)) return true;
        }

        return false;
    }

    /**
     * -1 reports that no service is bound; otherwise the service's own return value is passed
     * through unchanged.
     */
    @Override
    public int requestVodGroups(boolean isTvSeries) {
        if(mVodService == null) return -1;
        return mVodService.requestVodGroups(isTvSeries);
    }

    @Override
    public int requestVodList(String groupId, int pageNo, boolean isTvSeries, String keyword) {
        if(mVodService == null) return -1;
        return mVodService.requestVodList(groupId, pageNo, isTvSeries, keyword);
    }

    @Override
    public int requestFilteredVodList(String groupId, int pageNo, boolean isTvSeries, String sort, String alphabet, String year, String genre) {
        if(mVodService == null) return -1;
        return mVodService.requestFilteredVodList(groupId, pageNo, isTvSeries, sort, alphabet, year, genre);
    }

    @Override
    public void refreshVodList() {
        if(mVodService == null) return;
        mVodService.refreshVodList();
    }

    /**
     * dbId is ignored here because onServiceConnected reads the ids again. For type 20 nothing is
     * bound, so mVodService stays null and every forwarding method keeps returning its default.
     */
    @Override
    public void start(int dbId, int serverType) {
		// server type 20 is DVB-T2, which has no vod
		if(serverType == 20) {
			Clog.r(TAG, "start SERVER_TYPE_DVB_T2 not support vod");
		} else {
			bindVodService();
		}
    }

    @Override
    public void stop() {
        // Stopping and unbinding happen together in unbindVodService; afterwards start has to be
        // called again to use the service.
        unbindVodService();
    }

    @Override
    public void standby() {
        if(mVodService == null) return;
        mVodService.standby();
    }

    @Override
    public void wakeup() {
        if(mVodService == null) return;
        mVodService.wakeup();
    }

    @Override
    public boolean addVodDataListener(VodDataListener listener) {
        if(mVodService == null) return false;
        return mVodService.addVodDataListener(listener);
    }

    @Override
    public boolean removeVodDataListener(VodDataListener listener) {
        if(mVodService == null) return false;
        return mVodService.removeVodDataListener(listener);
    }

    @Override
    public int getVodContentCount(String groupId, boolean isTvSeries) {
        if(mVodService == null) return 0;
        return mVodService.getVodContentCount(groupId, isTvSeries);
    }

    @Override
    public VodListData getVodListItemData(String vodId, boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getVodListItemData(vodId, isTvSeries);
    }

    @Override
    public ArrayList<VodItemBase> getVodIdListByTmdbIds(VodFilterData filter, String groupId, boolean isTvSeries, String... ids) {
        if(mVodService == null) return null;
        return mVodService.getVodIdListByTmdbIds(filter, groupId, isTvSeries, ids);
    }

    @Override
    public ArrayList<VodItemBase> getVodIdList(String groupId, boolean isTvSeries, String searchText) {
        if(mVodService == null) return null;
        return mVodService.getVodIdList(groupId, isTvSeries, searchText);
    }

    @Override
    public ArrayList<VodItemBase> getVodIdList(String groupId, boolean isTvSeries, String searchText, VodFilterData filterData) {
        if(mVodService == null) return null;
        return mVodService.getVodIdList(groupId, isTvSeries, searchText, filterData);
    }

    @Override
    public ArrayList<VodItemBase> getVodIdListByActor(String groupId, boolean isTvSeries, String actorName) {
        if(mVodService == null) return null;
        return mVodService.getVodIdListByActor(groupId, isTvSeries, actorName);
    }

    @Override
    public SVodData getStkVodData(String vodId, boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getStkVodData(vodId, isTvSeries);
    }

    @Override
    public XVodData getXtcVodData(String vodId, boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getXtcVodData(vodId, isTvSeries);
    }

    @Override
    public PlaylistVodData getPlaylistVodData(String vodId) {
        if(mVodService == null) return null;
        return mVodService.getPlaylistVodData(vodId);
    }

    @Override
    public VodFilterData[] getVodLetterFilterArr(boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getVodLetterFilterArr(isTvSeries);
    }

    @Override
    public VodFilterData[] getVodYearFilterArr(boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getVodYearFilterArr(isTvSeries);
    }

    @Override
    public VodFilterData[] getVodGenresFilterArr(boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getVodGenresFilterArr(isTvSeries);
    }

    @Override
    public VodFilterData[] getVodSortFilterArr() {
        if(mVodService == null) return null;
        return mVodService.getVodSortFilterArr();
    }

    @Override
    public int getVodInitLoadingtState() {
        if(mVodService == null) return -1;
        return mVodService.getVodInitLoadingtState();
    }

    @Override
    public ArrayList<VodGroup> getVodGroupList() {
        if(mVodService == null) return null;
        return mVodService.getVodGroupList();
    }

    @Override
    public void setVodGroupList(ArrayList<VodGroup> list) {
        if(mVodService == null) return;
        mVodService.setVodGroupList(list);
    }

    @Override
    public ArrayList<VodGroup> getVodAdultGroupList() {
        if(mVodService == null) return null;
        return mVodService.getVodAdultGroupList();
    }

    @Override
    public void setTvSeriesGroupList(ArrayList<VodGroup> list) {
        if(mVodService == null) return;
        mVodService.setTvSeriesGroupList(list);
    }

    @Override
    public VodGroup getVodGroupItem(String groupID) {
        if(mVodService == null) return null;
        return mVodService.getVodGroupItem(groupID);
    }

    @Override
    public boolean isVodAdultGroup(String groupID) {
        if(mVodService == null) return false;
        return mVodService.isVodAdultGroup(groupID);
    }

    @Override
    public ArrayList<VodGroup> getTvSeriesGroupList() {
        if(mVodService == null) return null;
        return mVodService.getTvSeriesGroupList();
    }

    @Override
    public VodGroup getTvSeriesGroupItem(String groupID) {
        if(mVodService == null) return null;
        return mVodService.getTvSeriesGroupItem(groupID);
    }

    @Override
    public boolean isTvSeriesAdultGroup(String groupID) {
        if(mVodService == null) return false;
        return mVodService.isTvSeriesAdultGroup(groupID);
    }

    @Override
    public boolean clearVodListTable() {
        if(mVodService == null) return false;
        return mVodService.clearVodListTable();
    }

    @Override
    public boolean clearVodTvSeriesTable() {
        if(mVodService == null) return false;
        return mVodService.clearVodTvSeriesTable();
    }

    @Override
    public boolean insertFavVodListData(int vodListGroupType, boolean isTvSeries, VodListFullData data) {
        if(mVodService == null) return false;
        return mVodService.insertFavVodListData(vodListGroupType, isTvSeries, data);
    }

    @Override
    public boolean updateFavVodListData(int vodListGroupType, boolean isTvSeries, VodListFullData data) {
        if(mVodService == null) return false;
        return mVodService.updateFavVodListData(vodListGroupType, isTvSeries, data);
    }

    @Override
    public boolean removeFavVodItem(String vodId, boolean isTvSeries) {
        if(mVodService == null) return false;
        return mVodService.removeFavVodItem(vodId, isTvSeries);
    }

    @Override
    public ArrayList<VodItemBase> getFavVodIdList(boolean isTvSeries, String searchText) {
        if(mVodService == null) return null;
        return mVodService.getFavVodIdList(isTvSeries, searchText);
    }

    @Override
    public ArrayList<VodItemBase> getFavVodIdList(boolean isTvSeries, String searchText, VodFilterData filterData) {
        if(mVodService == null) return null;
        return mVodService.getFavVodIdList(isTvSeries, searchText, filterData);
    }

    @Override
    public VodListData getFavVodListItem(String vodId, boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getFavVodListItem(vodId, isTvSeries);
    }

    @Override
    public VodListFullData getFavVodFullItem(String vodId, boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getFavVodFullItem(vodId, isTvSeries);
    }

    @Override
    public boolean insertHistoryVodListData(int vodListGroupType, boolean isTvSeries, VodHistoryItemData data) {
        if(mVodService == null) return false;
        return mVodService.insertHistoryVodListData(vodListGroupType, isTvSeries, data);
    }

    /**
     * Not part of IVodService; passes null season and episode ids to the four-argument form, which
     * removes the entry by vod id alone.
     */
    public boolean removeHistoryVodItem(String vodId, boolean isTvSeries) {
        if(mVodService == null) return false;
        return mVodService.removeHistoryVodItem(vodId, null, null, isTvSeries);
    }

    @Override
    public boolean removeHistoryVodItem(String vodId, String seasonId, String episodeId, boolean isTvSeries) {
        if(mVodService == null) return false;
        return mVodService.removeHistoryVodItem(vodId, seasonId, episodeId, isTvSeries);
    }

    @Override
    public boolean removeAllHistoryVod(boolean isTvSeries) {
        if(mVodService == null) return false;
        return mVodService.removeAllHistoryVod(isTvSeries);
    }

    @Override
    public ArrayList<VodItemBase> getHistoryVodIdList(boolean isTvSeries, String searchText) {
        if(mVodService == null) return null;
        return mVodService.getHistoryVodIdList(isTvSeries, searchText);
    }

    @Override
    public ArrayList<VodHistoryItemData> getHistoryVodFullList(boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getHistoryVodFullList(isTvSeries);
    }

    @Override
    public VodListData getHistoryVodListItem(String vodId, boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getHistoryVodListItem(vodId, isTvSeries);
    }

    /**
     * Routes through the four-argument overload with null season and episode ids; the bound check
     * is repeated there.
     */
    public VodHistoryItemData getHistoryVodFullItem(String vodId, boolean isTvSeries) {
        if(mVodService == null) return null;
        return getHistoryVodFullItem(vodId, null, null, isTvSeries);
    }

    @Override
    public VodHistoryItemData getHistoryVodFullItem(String vodId, String seasonId, String episodeId, boolean isTvSeries) {
        if(mVodService == null) return null;
        return mVodService.getHistoryVodFullItem(vodId, seasonId, episodeId, isTvSeries);
    }

    /**
     * Picks one of four preview channels from the two flags and asks it to sync; it does not touch
     * the service, so it works while unbound.
     */
    public void syncPreviewChannel(boolean isFav, boolean isTvSeries) {
        if(isTvSeries) {
            if(isFav) {
                TVSeriesFavoriteChannel.Manager.sync();
            } else {
                TVSeriesHistoryChannel.Manager.sync();
            }
        } else {
            if(isFav) {
                VodFavoriteChannel.Manager.sync();
            } else {
                VodHistoryChannel.Manager.sync();
            }
        }
    }

    @Override
    public boolean insertVodPlayerOptInfo(VodPlayerOptDBInfo optInfo) {
        if(mVodService == null) return false;
        return mVodService.insertVodPlayerOptInfo(optInfo);
    }

    @Override
    public boolean updateVodPlayerOptInfo(VodPlayerOptDBInfo optInfo) {
        if(mVodService == null) return false;
        return mVodService.updateVodPlayerOptInfo(optInfo);
    }

    @Override
    public VodPlayerOptDBInfo getVodPlayerOptInfo(String vodId, String seasonId, String episodeId) {
        if(mVodService == null) return null;
        return mVodService.getVodPlayerOptInfo(vodId, seasonId, episodeId);
    }
    
    @Override
	public void setLatestFilter(VodFilterData filter) {
    	if(mVodService == null) return;
		mVodService.setLatestFilter(filter);
	}
    
    @Override
	public VodFilterData getLatestFilter() {
    	if(mVodService == null) return null;
		return mVodService.getLatestFilter();
	}
    
    @Override
	public void clearLatestFilters() {
    	if(mVodService == null) return;
		mVodService.clearLatestFilters();
	}
    
    /**
     * Returns null without starting anything for an empty path. execute uses AsyncTask's default
     * serial executor, so parse tasks run one after another; the returned task lets the caller
     * cancel it or detach its listener.
     */
    public VodDataParseTask parseVod(int type, String vodGroupId, int pageIndex, String filePath, boolean isTvSeries, VodItemLoadListener listener) {
        if(TextUtils.isEmpty(filePath)) return null;
        VodDataParseTask dataParseTask = new VodDataParseTask(type, vodGroupId, pageIndex, filePath, isTvSeries, listener);
        dataParseTask.execute();
        return dataParseTask;
    }

    /**
     * Returns the command or path for the chosen item, or null. For server type 0 the string is
     * sent to MOLTvManager for resolving and the real URL comes back later through notifyListener;
     * for types 1 and 10 the path is final and notifyListener is called at once. Any other type,
     * an empty command or an exception gives null.
     */
    public String getVodUrl(int dbId, int sessionId, VodItemBase vodData, VodItemBase vodEpisodeData, int episodeNum, boolean isTvSeries, OnNotifyListener notifyListener) {
        if(vodEpisodeData == null) {
            Clog.r(TAG, "getVodUrl curVodData is null");
            return null;
        }
        try {
            // Default values that stay in place when an id below does not parse as a number.
            int vodId = 0;
            int contentId = 0;
            long vodIdLong = 0;
            long contentIdLong = 0;
            String vodIdStr = null;
            String contentIdStr = null;

            int serverType = ConnectionsManager.getInstance().getServerType();
            String domain = ConnectionsManager.getInstance().getServerDomain();
            String serverVodPath = ConnectionsManager.getInstance().getServerVodPath();
            boolean isFileVod = ConnectionsManager.getInstance().isFileVod();

            // The ids are parsed as longs first; a failure is only printed, leaving 0 and null for
            // the ids not reached.
            try {
                contentIdLong = Long.parseLong(vodEpisodeData.getId());
                contentIdStr = vodEpisodeData.getId();
                if(vodData != null) {
                    vodIdLong = Long.parseLong(vodData.getId());
                    vodIdStr = vodData.getId();
                } else {
                    // With no parent item, the episode's own id stands for both the vod id and the
                    // content id.
                    vodIdLong = contentIdLong;
                    vodIdStr = vodEpisodeData.getId();
                }
            }catch(Exception e) {
                e.printStackTrace();
            }

            Clog.r(TAG, "getVodUrl serverType = " + serverType);
            Clog.d(TAG, "getVodUrl domain = " + domain);
            Clog.d(TAG, "getVodUrl serverVodPath = " + serverVodPath);
            Clog.r(TAG, "getVodUrl isFileVod = " + isFileVod);
            Clog.r(TAG, "getVodUrl 1 vodId = " + vodIdLong);
            Clog.r(TAG, "getVodUrl 1 vodIdStr = " + vodIdStr);
            Clog.r(TAG, "getVodUrl 1 contId = " + contentIdLong);
            Clog.r(TAG, "getVodUrl 1 contIdStr = " + contentIdStr);

            // 0: stalker portal
            if(serverType == 0) {
                String cmdStr = null;
                // For a movie item with episodeNum above 0, its cmd is used only for file VOD or
                // when no VOD path is set; otherwise cmdStr stays null and the method returns null
                // below.
                if(vodEpisodeData instanceof SVodData) {
                    SVodData stkVodData = (SVodData) vodEpisodeData;
                    if(episodeNum > 0) {
                        if(isFileVod || TextUtils.isEmpty(serverVodPath)) {
                            cmdStr = stkVodData.getCmd();
                        }
                    } else {
                        cmdStr = stkVodData.getCmd();
                    }
                }else if(vodEpisodeData instanceof SVodQualityData) {
                    // A quality entry uses its own cmd for episodeNum 0 or below; for episodes a
                    // path is built only for file VOD. Example: content id "123" with VOD path
                    // "/vod/" gives "/vod/123.mpg", and with an empty path gives "/media/123.mpg".
                    SVodQualityData qualityData = (SVodQualityData) vodEpisodeData;
                    if(episodeNum <= 0) {
                        cmdStr = qualityData.getCmd();
                    } else {
                        if(isFileVod) {
                            if(TextUtils.isEmpty(serverVodPath)) {
                                cmdStr = String.format("/media/%s.mpg", contentIdStr);
                            }else {
                                cmdStr = String.format("%s%s.mpg", serverVodPath, contentIdStr);
                            }
                        }
                    }
                }else if(vodEpisodeData instanceof SVodEpisodeData) {
                    // The episode's cmd is the start; when the parent is a series it may be
                    // rewritten to carry episodeNum, and the ids passed on change below.
                    SVodEpisodeData episodeData = (SVodEpisodeData) vodEpisodeData;
                    cmdStr = episodeData.getCmd();
                    if(vodData instanceof SVodData) {
                        SVodData stkVodData = (SVodData) vodData;
                        if(stkVodData.getSeries() != null) {
                            if(!isFileVod) {
                                if(serverVodPath != null && cmdStr != null) {
                                    int index = cmdStr.indexOf(".mp4");
                                    Clog.r(TAG, "getVodUrl index = " + index);
                                    if(index != -1) {
                                        String cmdHead = cmdStr.substring(0, index);
                                        String cmdTail = cmdStr.substring(index);
                                        Clog.d(TAG, "getVodUrl header = " + cmdHead);
                                        Clog.d(TAG, "getVodUrl tail = " + cmdTail);
                                        if(cmdHead != null && cmdHead.length() > 0) {
                                            // This cuts after the last uppercase "E" anywhere in
                                            // the text before ".mp4". Everything after that point
                                            // up to ".mp4" is replaced by the episode number.
                                            int eIndex = cmdHead.lastIndexOf("E");
                                            Clog.r(TAG, "getVodUrl eIndex = " + eIndex);
                                            if(eIndex != -1) {
                                                cmdHead = cmdHead.substring(0, eIndex + 1);
                                                Clog.r(TAG, "getVodUrl eHeader = " + cmdHead);
                                                if(episodeNum < 10) {
                                                    cmdStr = cmdHead + "0" + episodeNum + cmdTail;
                                                } else {
                                                    cmdStr = cmdHead + episodeNum + cmdTail;
                                                }
                                                Clog.r(TAG, "getVodUrl result = " + cmdStr);
                                            }
                                        }
                                    }
                                }
                            }

                            // For a series the parent id becomes the content id and the vod id
                            // becomes -1, whether or not the command was rewritten.
                            contentIdLong = vodIdLong;
                            vodIdLong = -1;
                        }
                    }
                }
                Clog.d(TAG, "getVodUrl cmdStr = " + cmdStr);
                 // An empty command ends here, before any listener is registered or any request is
                 // sent.
                 if(TextUtils.isEmpty(cmdStr)) {
                     return null;
                 }

                // The long ids are narrowed to int; a value above 2147483647 wraps, e.g.
                // 2147483648 becomes -2147483648.
                vodId = (int) vodIdLong;
                Clog.r(TAG, "getVodUrl 2 vodId = " + vodId);
                contentId = (int) contentIdLong;
                Clog.r(TAG, "getVodUrl 2 contId = " + contentId);
                Clog.r(TAG, "getVodUrl seriesNum = " + episodeNum);
                Clog.r(TAG, "getVodUrl isTvSeries = " + isTvSeries);
                Clog.d(TAG, "getVodUrl cmdStr = " + cmdStr);

                // The listener is added before the request so the resolved URL cannot arrive
                // before anyone listens. The returned string is the command that was sent, not the
                // resolved URL.
                MOLTvManager.getInstance().addNotifyListener(notifyListener);
                MOLTvManager.getInstance().appOttGetRealVodUrl(dbId, sessionId, contentId, vodId, episodeNum, isTvSeries, cmdStr);

                return cmdStr;
            } else if(serverType == 1) {
                // 1: xtream codes
                String cmdStr = null;
                // Xtream paths are the server domain followed by the real path built while
                // parsing: per episode in buildXVodEpisodeByJson, per movie in
                // buildXtcVodListItem. Any other item type leaves cmdStr null, and the bundle is
                // still sent with a null path.
                if (vodEpisodeData instanceof XVodEpisodeData) {
                    XVodEpisodeData xVodEpisodeData = (XVodEpisodeData) vodEpisodeData;
                    cmdStr = String.format("%s%s", domain, xVodEpisodeData.getRealPath());
                } else if(vodEpisodeData instanceof XVodData) {
                    XVodData xVodData = (XVodData) vodEpisodeData;
                    cmdStr = String.format("%s%s", domain, xVodData.getRealPath());
                }
                // the path carries the account credentials, so it is not logged
                Clog.d(TAG, "getVodUrl xtc vodPath set = " + (cmdStr != null));

                // The path is already final here, so the listener gets it directly on the calling
                // thread without going through MOLTvManager.
                final Bundle bundle = new Bundle();
                bundle.putInt("db_id", dbId);
                bundle.putInt("session", sessionId);
                bundle.putString("vod_path", cmdStr);
                notifyListener.onNotifyMessageReceived(TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodRealUrl, bundle);

                return cmdStr;
            }else if(serverType == 10){
                // 10: playlist
                String cmdStr = null;
                // Playlist items carry a full play URL, used as it is; other item types give a
                // null path.
                if (vodEpisodeData instanceof PlaylistVodData) {
                    PlaylistVodData playlistVodData = (PlaylistVodData) vodEpisodeData;
                    cmdStr = playlistVodData.getPlayUrl();
                }

                Clog.d(TAG, "getVodUrl playlist vodPath = " + cmdStr);

                final Bundle bundle = new Bundle();
                bundle.putInt("db_id", dbId);
                bundle.putInt("session", sessionId);
                bundle.putString("vod_path", cmdStr);
                notifyListener.onNotifyMessageReceived(TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodRealUrl, bundle);

                return cmdStr;
            }
        } catch (Exception e) {
            // Any exception inside the branches ends in the null return below.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts a String holding a number or an Integer; anything else gives 0 after logging.
     * Examples: "42" gives 42, "4x" fails to parse and gives 0, a Double fails the cast and gives
     * 0, and null fails on unboxing and gives 0.
     */
    private static int getStringOrIntegerItem(Object object) {
        int mCost = 0;

        try {
            if (object instanceof String) {
                mCost = Integer.parseInt(object.toString());
            } else {
                mCost = (Integer) object;
            }
        } catch (Exception e) {
            Clog.r(TAG, "getStringOrIntegerItem error = " + e.getMessage());
        }

        return mCost;
    }
    
    /**
     * Maps a group to its list type: 2 for the favourites group id, 3 for the history group id, 1
     * for any other group and for null.
     */
    public int getVodListGroupType(VodGroup item) {
        int vodGroupType = 1;

        if (item != null) {
            if (item.getId().equals("VOD_FAVORITE_GROUP")) {
                vodGroupType = 2;
            } else if (item.getId().equals("VOD_HISTORY_GROUP")) {
                vodGroupType = 3;
            }
        }

        return vodGroupType;
    }
    
    /**
     * Items handed to the player: setVodEpisodeData4Player stores them and clearVodData drops
     * them.
     */
    private VodItemBase mVodData4Player;
    private VodItemBase mVodSeasonData4Player;
    private ArrayList mVodEpisodeList4Player;
    
    public VodItemBase getVodData4Player() { return mVodData4Player; }
    public VodItemBase getVodSeasonData4Player() { return mVodSeasonData4Player; }
    /**
     * Returns a new list holding the same elements, so a caller can reorder or trim it without
     * changing the stored list; null when nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public ArrayList getEpisodeList4Player() {
        if(mVodEpisodeList4Player != null) {
            return new ArrayList<>(mVodEpisodeList4Player);
        }
        return null;
    }

    /**
     * Stores the references as given; later changes to the caller's episode list show through the
     * copy made by getEpisodeList4Player.
     */
    public void setVodEpisodeData4Player(VodItemBase vodData, VodItemBase vodSeasonData, ArrayList episodeList) {
        mVodData4Player = vodData;
        mVodSeasonData4Player = vodSeasonData;
        mVodEpisodeList4Player = episodeList;
    }
    
    /**
     * Drops all three player references so the items can be collected once the player is done with
     * them.
     */
    public void clearVodData() {
        if(mVodData4Player != null) {
            mVodData4Player = null;
        }
        if(mVodSeasonData4Player != null) {
            mVodSeasonData4Player = null;
        }
        if(mVodEpisodeList4Player != null) {
            mVodEpisodeList4Player = null;
        }
    }
    
    /**
     * True from onServiceConnected until the service is disconnected or unbound.
     */
    public boolean isPrepared() {
        return mVodService != null;
    }

    public void setServiceStateListener(OnServiceStateListener listener) {
        this.listener = listener;
    }

    /**
     * A movie or list item is locked when its censored value is exactly 1; other item types and
     * null are never locked.
     */
    public boolean isParentalLocked(VodItemBase vodItem) {
        if(vodItem instanceof SVodData) {
            return ((SVodData) vodItem).getCensored() == 1;
        }
        return vodItem instanceof VodListData && ((VodListData) vodItem).getCensored() == 1;
    }

    /**
     * Called once per successful connection, on the thread that delivers the ServiceConnection
     * callback.
     */
    public static interface OnServiceStateListener {
        public void onServicePrepared();
    }

    /**
     * Called from onPostExecute on the main thread; the group id, page index and path are echoed
     * back so the caller can match results to requests.
     */
    public static interface VodItemLoadListener{
        public void onLoadSuccess(String vodGroupId, int pageIndex, String path, VodPageInfo pageInfo);
        public void onLoadFail(String vodGroupId, int pageIndex, String path);
    }

    /**
     * An inner class so the episode path can reach the manager's mStkSeriesData. mType picks the
     * parser: 0 list, 1 stalker seasons, 2 stalker episodes, 4 quality entries, 5 Xtream movie
     * info, 6 Xtream seasons with episodes. Every parser deletes the input file once it is done.
     */
    public class VodDataParseTask extends AsyncTask<Void, Void, VodPageInfo> {
        private final String TAG = "VodDataParseTask";
        private String mPath;
        private String mVodGroupId;
        private int mPageIndex;
        private boolean mIsTvSeries;
        private int mType;
        /**
         * Checked between lines and list items so a parse can stop early; onCancelled and setExit
         * set it.
         */
        private boolean exit = false;

        private VodItemLoadListener mListener;

        public VodDataParseTask(int type, String vodGroupId, int pageIndex, String path, boolean isTvSeries, VodItemLoadListener listener) {
            this.mType = type;
            this.mVodGroupId = vodGroupId;
            this.mPageIndex = pageIndex;
            this.mPath = path;
            this.mIsTvSeries = isTvSeries;
            this.mListener = listener;
        }

        @Override
        protected VodPageInfo doInBackground(Void... params) {
            // Checked before any file access so a task marked exit before it runs never opens the
            // file.
            if(exit) return null;
            
            if(TextUtils.isEmpty(mPath)) {
                return null;
            }

            try {
                if(exit) {
                    Clog.r(TAG, "doInBackground exit");
                    return null;
                }

                // Type 3 and any other value fall through to the log branch and give null, which
                // onPostExecute reports as a failure.
                if(mType == 0) {
                    return buildVodListItem(mPath, mIsTvSeries);
                } else if(mType == 1) {
                    return buildVodSeason(mPath, mIsTvSeries);
                } else if(mType == 2) {
                    return buildVodEpisode(mPath, mIsTvSeries);
                } else if(mType == 4) {
                    return buildVodQuality(mPath, mIsTvSeries);
                } else if(mType == 5) {
                    return buildVodXtcSingleInfo(mPath, mIsTvSeries);
                }else if(mType == 6) {
                    return buildVodXtcSeason(mPath, mIsTvSeries);
                } else {
                    Clog.r(TAG, "unknown type = " + mType);
                    return null;
                }
            } catch (Exception e) {
                // Exceptions that escape a builder are printed and turned into null, i.e.
                // onLoadFail.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(VodPageInfo result) {
            Clog.r(TAG, "onPostExecute");
            super.onPostExecute(result);
            if(mListener != null && !isExit()) {
                if(result == null) {
                    mListener.onLoadFail(mVodGroupId, mPageIndex, mPath);
                } else {
                    mListener.onLoadSuccess(mVodGroupId, mPageIndex, mPath, result);
                }
            }
        }

        @Override
        protected void onCancelled() {
            Clog.r(TAG, "onCancelled");
            exit = true;
            super.onCancelled();
        }

        /**
         * Detaches the callback without stopping the work, so the file is still parsed and
         * deleted.
         */
        public void removeListener() {
            this.mListener = null;
        }

        public boolean isExit() {
            return exit;
        }

        public void setExit(boolean exit) {
            this.exit = exit;
        }

        /**
         * Builds one stalker movie or series entry; a non-numeric entry in its series array
         * throws, which discards the whole page in buildStkVodListItem.
         */
        private SVodData parseSVodData(JSONObject jData) throws Exception {
            String title = JsonUtils.getString(jData, "name");
            Clog.r(TAG, "buildStkVodListItem before name = " + title);
            if(!TextUtils.isEmpty(title)) {
                // Leading markup is dropped up to the first ">", along with one following space.
                // Example: "<18+> Title" becomes "Title". A ">" as the last character leaves an
                // empty name.
                if(title.indexOf("<") != -1) {
                    int index = title.indexOf(">");
                    if(index != -1) {
                        char ch = index + 1 < title.length() ? title.charAt(index + 1) : '\0';
                        Clog.r(TAG, "buildStkVodListItem ch = " + ch);
                        if(ch != ' ') {
                            title = title.substring(index + 1);
                        }else {
                            title = title.substring(index + 2);
                        }
                        Clog.r(TAG, "buildStkVodListItem after name = " + title);
                    }
                }
            }
            // The raw censored value drives both setAdult below and isParentalLocked.
            int nCensored = getStringOrIntegerItem(JsonUtils.getObject(jData, "censored"));
            int[] series = null;
            // series stays null when the array is missing or empty; otherwise it holds the array's
            // integers in order.
            JSONArray jSeries = JsonUtils.getJSONArray(jData, "series");
            if(jSeries != null && jSeries.length() > 0) {
                series = new int[jSeries.length()];
                for(int k = 0; k < jSeries.length(); k ++) {
                    series[k] = jSeries.getInt(k);
                }
            }

            String rating_age = JsonUtils.getString(jData, "age");

            // The kinopoisk rating is preferred; when it is empty the IMDb rating is used in the
            // same field.
            String ratingKinopoisk = JsonUtils.getString(jData, "rating_kinopoisk");

            if(TextUtils.isEmpty(ratingKinopoisk)) {
                String rating_imdb = JsonUtils.getString(jData, "rating_imdb");

                ratingKinopoisk = rating_imdb;
            }

            // A value containing "http" or "base64" anywhere is kept as it is. Example:
            // "/screens/1.jpg" becomes the portal domain followed by "/screens/1.jpg".
            String coverStr = JsonUtils.getString(jData, "screenshot_uri");
            if(!TextUtils.isEmpty(coverStr)) {
                // relative screenshot paths are resolved against the portal domain
                if(coverStr.indexOf("base64") == -1 && coverStr.indexOf("http") == -1) {
                    coverStr = ConnectionsManager.getInstance().getServerDomain() + coverStr;
                }
            }

            String watchedDate = null;

            // The first of these keys present in the item, in this fixed order, is chosen, and its
            // value rather than the key name is stored; with none present the stored value is
            // null.
            if(jData.has("today")) {
                watchedDate = "today";
            }else if(jData.has("Today")) {
                watchedDate = "Today";
            }else if(jData.has("yesterday")) {
                watchedDate = "yesterday";
            }else if(jData.has("Yesterday")) {
                watchedDate = "Yesterday";
            }else if(jData.has("added")) {
                watchedDate = "added";
            }else if(jData.has("week_and_more")) {
                watchedDate = "week_and_more";
            }

            // Arguments go by position, so their order has to match the SVodData constructor;
            // numeric fields that may arrive as text pass through getStringOrIntegerItem.
            SVodData item = new SVodData(JsonUtils.getString(jData, "id"), title, JsonUtils.getString(jData, "o_name"),
                                            JsonUtils.getString(jData, "fname"), JsonUtils.getString(jData, "description"),
                                            getStringOrIntegerItem(JsonUtils.getObject(jData, "cost")),
                                            getStringOrIntegerItem(JsonUtils.getObject(jData, "time")), nCensored,
                                            series, JsonUtils.getString(jData, "category_id"),
                                            JsonUtils.getString(jData, "director"), JsonUtils.getString(jData, "actors"),
                                            JsonUtils.getString(jData, "year"),
                                            getStringOrIntegerItem(JsonUtils.getObject(jData, "accessed")),
                                            getStringOrIntegerItem(JsonUtils.getObject(jData, "status")),
                                            JsonUtils.getString(jData, "kinopoisk_id"), rating_age,
                                            ratingKinopoisk, getStringOrIntegerItem(JsonUtils.getObject(jData, "is_series")),
                                            JsonUtils.getString(jData, "autocomplete_provider"),
                                            JsonUtils.getInt(jData, "fav"), coverStr,
                                            JsonUtils.getString(jData, "genres_str"), JsonUtils.getString(jData, "cmd"),
                                            watchedDate != null ? jData.getString(watchedDate) : null,
                                            getStringOrIntegerItem(JsonUtils.getObject(jData, "has_files")));
            // Any non-zero censored value marks the item adult, while isParentalLocked treats only
            // 1 as locked; a value of 2 gives an adult item that is not locked.
            item.setAdult(nCensored != 0);
            return item;
        }

        /**
         * Expects {"js": {"total_items", "max_page_items", "data": [...]}} and reads the whole
         * file into memory. An empty file gives an empty page, a parse error gives a page with
         * zero counts and a null list, and exit gives null.
         */
        private VodPageInfo buildStkVodListItem(String filePath, boolean isTvSeries) throws Exception {
            File file = null;
            BufferedReader reader = null;
            JSONObject jsonObject = null;
            VodPageInfo vodPageInfo = null;
            ArrayList<SVodData> arrayList = null;
            int total_items = 0;
            int max_page_items = 0;
            try {
                file = new File(filePath);
                reader = new BufferedReader(new FileReader(file));

                // Lines are joined without separators; JSON needs no line breaks between tokens,
                // so the text still parses.
                StringBuffer buffer = new StringBuffer();
                String line = null;
                while((line = reader.readLine()) != null) {
                    // Returning inside the try still runs the finally block, so the file is closed
                    // and deleted on an early exit too.
                    if(exit) return null;
                    buffer.append(line);
                }
                String jsonStr = buffer.toString();
                Clog.r(TAG, "buildStkVodListItem jsonStr = " + jsonStr);

                if(TextUtils.isEmpty(jsonStr)) return new VodPageInfo();

                jsonObject = new JSONObject(jsonStr);
                if(jsonObject != null) {
                    JSONObject jsonData = jsonObject.getJSONObject("js");
                    total_items = getStringOrIntegerItem(JsonUtils.getObject(jsonData, "total_items"));
                    max_page_items = getStringOrIntegerItem(JsonUtils.getObject(jsonData, "max_page_items"));

                    JSONArray jVodArr = jsonData.getJSONArray("data");
                    if(jVodArr != null && jVodArr.length() > 0) {
                        arrayList = new ArrayList<SVodData>();
                        for(int i = 0; i < jVodArr.length(); i ++) {
                            if(exit) return null;
                            JSONObject jVodItem = jVodArr.getJSONObject(i);
                            if(jVodItem != null) {
                                SVodData item = parseSVodData(jVodItem);
                                arrayList.add(item);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                // The page is still built below, so a broken file is reported as a success with
                // zero counts and a null list.
                total_items = 0;
                max_page_items = 0;
                arrayList = null;
            } finally{
                if(reader != null) {
                	try{
                		reader.close();
                	}catch(Exception e) {
                		e.printStackTrace();
                	}
                }

                // The file is deleted in every outcome, so a path can be parsed only once.
                if(file != null && file.exists()) {
                    file.delete();
                }
            }

            // seriesCount is 0 here, so getSeriesCount falls back to total_items.
            vodPageInfo = new VodPageInfo(mPageIndex, total_items, 0, max_page_items, arrayList);

            return vodPageInfo;
        }

        /**
         * Streams a top-level array of Xtream objects with JsonReader instead of loading it as one
         * JSONObject. The keys read differ for series and movies, and the whole list arrives in
         * one file, so the result is a single page.
         */
        private VodPageInfo buildXtcVodListItem(String filePath, boolean isTvSeries) throws Exception {
            File file = null;
            BufferedReader reader = null;
            VodPageInfo vodPageInfo = new VodPageInfo();
            ArrayList<XVodData> vodList = new ArrayList<>();

            try {
                file = new File(filePath);
                reader = new BufferedReader(new FileReader(file));
                // JsonReader reads from the same BufferedReader, which the finally block closes.
                JsonReader jsonReader = new JsonReader(reader);
                jsonReader.beginArray();

                while (jsonReader.hasNext()) {

                    // Fields are reset for every object, so a missing key never carries a value
                    // over from the previous item.
                    jsonReader.beginObject();

                    String streamType = null;
                    String streamId = null;
                    String name = null;
                    String rating = null;
                    String imageUrl = null;
                    String categoryId = null;
                    String directorInfo = null;
                    String castInfo = null;
                    String releaseDate = null;
                    int duration = 0;
                    String plot = null;
                    String containerExtension = null;
                    String[] backdrop_path = null;
                    String genre = null;
                    String youtube_trailer = null;

                    while(jsonReader.hasNext()){
                        // Throwing is the only way out of the nested loops; the catch below
                        // empties the list, and onPostExecute then skips the callback because exit
                        // is set.
                        if(exit) throw new RuntimeException();

                        String key = jsonReader.nextName();
                        JsonToken token = jsonReader.peek();

                        if (token == JsonToken.NULL) {
                            // JSON nulls are skipped for every key, leaving that field at its
                            // default.
                            jsonReader.skipValue();
                        } else if (key.equals("num")) {
                            // num is consumed but not stored; a value that is not a number throws
                            // and discards the whole list.
                            jsonReader.nextInt();
                        } else if (key.equals("stream_type")) {
                            streamType = jsonReader.nextString();
                        } else if (key.equals("name")) {
                            name = jsonReader.nextString();
                        } else if (key.equals("rating")) {
                            rating = jsonReader.nextString();
                        } else if (key.equals("category_id")) {
                            categoryId = jsonReader.nextString();
                        } else if (isTvSeries) {
                            // With isTvSeries set, keys only movies use, such as stream_id and
                            // container_extension, end in the skip branch below.
                            if (key.equals("series_id")) {
                                streamId = jsonReader.nextString();
                            } else if (key.equals("cover")) {
                                imageUrl = jsonReader.nextString();
                            } else if (key.equals("releaseDate")) {
                                releaseDate = jsonReader.nextString();
                            } else if (key.equals("director")) {
                                directorInfo = jsonReader.nextString();
                            } else if (key.equals("plot")) {
                                plot = jsonReader.nextString();
                            } else if (key.equals("cast")) {
                                castInfo = jsonReader.nextString();
                            } else if (key.equals("genre")) {
                                genre = jsonReader.nextString();
                            } else if (key.equals("backdrop_path")) {
                                // backdrop_path may be an array of strings or some other value;
                                // anything but an array is skipped and leaves null, and an empty
                                // array also leaves null.
                                if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
                                    jsonReader.beginArray();

                                    ArrayList<String> temp = new ArrayList<>();
                                    while (jsonReader.hasNext()) {
                                        String url = jsonReader.nextString();
                                        temp.add(url);
                                    }
                                    jsonReader.endArray();

                                    if (temp.size() > 0) {
                                        backdrop_path = new String[temp.size()];
                                        backdrop_path = temp.toArray(backdrop_path);
                                    }
                                }else {
                                    jsonReader.skipValue();
                                    backdrop_path = null;
                                }
                            } else if (key.equals("youtube_trailer")) {
                                String dirPath = jsonReader.nextString();
                                youtube_trailer = dirPath;
                            } else if (key.equals("episode_run_time")) {
                                try {
                                    // nextString also returns numbers as text. Example: "45 "
                                    // becomes "45" and then 45, while "45 min" fails to parse and
                                    // gives 0.
                                    String time = jsonReader.nextString();
                                    // remove spaces
                                    time = time.replaceAll(" ", "");
                                    duration = Integer.parseInt(time);
                                }catch (Exception e) {
                                    duration = 0;
                                }
                            } else {
                                jsonReader.skipValue();
                            }
                        } else if (key.equals("container_extension")) {
                            containerExtension = jsonReader.nextString();
                        } else if (key.equals("stream_id")) {
                            streamId = jsonReader.nextString();
                        } else if (key.equals("stream_icon")) {
                            imageUrl = jsonReader.nextString();
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();

                    // Defaults used when the server leaves these out; both become part of the
                    // movie path below.
                    if (TextUtils.isEmpty(containerExtension)) {
                        containerExtension = "mp4";
                    }
                    if (TextUtils.isEmpty(streamType)) {
                        streamType = "movie";
                    }
                    XVodData vodItem = new XVodData();
                    vodItem.setId(streamId);
                    vodItem.setName(name);
                    vodItem.setCategoryId(categoryId);
                    vodItem.setStreamIcon(imageUrl);
                    vodItem.setGenre(genre);
                    vodItem.setDirector(directorInfo);
                    vodItem.setCast(castInfo);
                    vodItem.setPlot(plot);
                    vodItem.setDuration(duration);
                    vodItem.setReleaseDate(releaseDate);
                    vodItem.setRating(rating);
                    vodItem.setStreamType(streamType);
                    vodItem.setContainerExtension(containerExtension);
                    vodItem.setBackdropPath(backdrop_path);
                    vodItem.setYoutubeTrailer(youtube_trailer);

                    // Only movies get a path here, "/<type>/<user>/<password>/<id>.<ext>" with
                    // user and password URL-encoded; e.g. id 42 with the defaults ends in
                    // "/movie/…/42.mp4". Series get paths per episode when their seasons are
                    // parsed.
                    if (!isTvSeries && !TextUtils.isEmpty(streamId)) {
                        String realPath = String.format("/%s/%s/%s/%s.%s",
                                streamType,
                                Uri.encode(ConnectionsManager.getInstance().getUserId()),
                                Uri.encode(ConnectionsManager.getInstance().getPassword()),
                                streamId,
                                containerExtension
                        );
                        vodItem.setRealPath(realPath);
                    }
                    vodList.add(vodItem);

                }
            } catch(Exception e) {
                e.printStackTrace();

                // Any error discards every item parsed so far, not just the broken one.
                vodList = new ArrayList<>();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if(file != null && file.exists()) {
                    file.delete();
                }
            }

            vodPageInfo.setPageNumber(mPageIndex);
            // Total and per-page counts both equal the list size, so the result always counts as
            // exactly one page.
            vodPageInfo.setTotalItemCnt(vodList.size());
            vodPageInfo.setItemCountPerPage(vodList.size());
            vodPageInfo.setVodList(vodList);

            return vodPageInfo;
        }

        /**
         * Picks the list parser from the server type read at parse time; types other than 0 and 1
         * give null and so onLoadFail. Exceptions are logged and also give null.
         */
        private VodPageInfo buildVodListItem(String filePath, boolean isTvSeries) throws Exception {
            int serverType = ConnectionsManager.getInstance().getServerType();
            VodPageInfo vodPageInfo = null;
            try{
                if(serverType == 1) {
                    vodPageInfo = buildXtcVodListItem(filePath, isTvSeries);
                }else if (serverType == 0) {
                    vodPageInfo = buildStkVodListItem(filePath, isTvSeries);
                }
            }catch(Exception e) {
                Clog.r(TAG, "buildVodListItem error");
            }

            return vodPageInfo;
        }

        /**
         * Parses a stalker season list with the same "js" envelope as the movie list; exit gives
         * null, and an empty file or a parse error gives a page with zero counts and no list.
         */
        private VodPageInfo buildVodSeason(String filePath, boolean isTvSeries) {
            File file = null;
            BufferedReader reader = null;
            VodPageInfo vodSeasonInfo = new VodPageInfo();
            ArrayList<SVodSeasonData> seasonList = null;
            int total_items = 0;
            int max_page_items = 0;

            try {
                file = new File(filePath);
                reader = new BufferedReader(new FileReader(file));

                StringBuffer buffer = new StringBuffer();
                String line = null;
                while((line = reader.readLine()) != null) {
                    if(exit) return null;
                    buffer.append(line);
                }
                String jsonStr = buffer.toString();
                Clog.r(TAG, "buildVodSeason jsonStr = " + jsonStr);

                if(TextUtils.isEmpty(jsonStr)) return vodSeasonInfo;
                JSONObject jsonObject = new JSONObject(jsonStr);
                if(jsonObject != null) {
                    JSONObject jsonData = jsonObject.getJSONObject("js");
                    total_items = getStringOrIntegerItem(JsonUtils.getObject(jsonData, "total_items"));
                    max_page_items = getStringOrIntegerItem(JsonUtils.getObject(jsonData, "max_page_items"));

                    JSONArray jVodArr = jsonData.getJSONArray("data");
                    if(jVodArr != null && jVodArr.length() > 0) {
                        seasonList = new ArrayList<SVodSeasonData>();
                        for(int i = 0; i < jVodArr.length(); i ++) {
                            if(exit) return null;

                            JSONObject jVodItem = jVodArr.getJSONObject(i);
                            if(jVodItem != null) {

                                // season_number defaults to 1 when the key is missing or not an
                                // integer.
                                int season_number = 1;
                                if(jVodItem.has("season_number")) {
                                    try {
                                        season_number = Integer.parseInt(JsonUtils.getString(jVodItem, "season_number"));
                                    }catch(Exception e) {
                                        season_number = 1;
                                    }

                                }

                                String seasonName = "";
                                String orgName = JsonUtils.getString(jVodItem, "season_original_name");
                                if(TextUtils.isEmpty(orgName)) {
                                    seasonName = JsonUtils.getString(jVodItem, "season_name");
                                }else {
                                    seasonName = orgName;
                                }
                                // Example: an empty original name and a season_name of "null" with
                                // season number 3 give "Season 3".
                                if(TextUtils.isEmpty(seasonName) || seasonName.equalsIgnoreCase("null")) {
                                    seasonName = "Season " + season_number;
                                }

                                SVodSeasonData item = new SVodSeasonData(JsonUtils.getString(jVodItem, "id"),
                                                                            seasonName, JsonUtils.getString(jVodItem, "video_id"),
                                                                            season_number, JsonUtils.getString(jVodItem, "season_series"),
                                                                            JsonUtils.getString(jVodItem, "date_add"), JsonUtils.getString(jVodItem, "date_modify"));
                                seasonList.add(item);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                Clog.e(TAG, "buildVodSeason errror");
                // The counts are reset so the page built below reports no items after an error.
                total_items = 0;
                max_page_items = 0;
                seasonList = null;
            } finally{
                if(reader != null) {
                	try{
                		reader.close();
                	}catch(Exception e) {
                		e.printStackTrace();
                	}
                }

                if(file != null && file.exists()) {
                    file.delete();
                }
            }

            vodSeasonInfo.setPageNumber(mPageIndex);
            vodSeasonInfo.setTotalItemCnt(total_items);
            vodSeasonInfo.setItemCountPerPage(max_page_items);
            vodSeasonInfo.setVodList(seasonList);

            return vodSeasonInfo;
        }
        
        /**
         * Stores one stalker episode page in mStkSeriesData and returns that page's view, or null
         * when nothing has been stored yet; a null result reaches onLoadFail.
         */
        private VodPageInfo parsePageInfo(int total_items, int season_series, int max_page_items, ArrayList<SVodEpisodeData> episodeList, int pageNo) {

            pageNo--; // 1 base to 0 base

            // Same monitor as clearPageInfosPerSeason, so a reset and a store never interleave.
            synchronized (VodManager.this) {
            if(episodeList != null && !episodeList.isEmpty()) {
                if(mStkSeriesData == null) {
                    // The last flag is false when the first episode's number is at least the
                    // second's, e.g. [5, 4], and true otherwise, including one-episode pages, e.g.
                    // [1, 2] or [3]. It is fixed by whichever page arrives first.
                    mStkSeriesData = new StkSeriesData(total_items, season_series, max_page_items, (episodeList.size() > 1 && episodeList.get(0).getSeriesNumber() >= episodeList.get(1).getSeriesNumber()) ? false : true);
                }
                mStkSeriesData.setPageData(pageNo, episodeList);
            }

            // An empty or null page list still returns the stored view for that index when earlier
            // pages exist.
            return (mStkSeriesData != null) ? mStkSeriesData.getVodPageInfo(pageNo, null) : null;
            }
        }

        /**
         * Parses a stalker episode page, then hands it to parsePageInfo; pageIndex is one-based
         * here and converted by parsePageInfo.
         */
        private VodPageInfo buildVodEpisode(String filePath, boolean isTvSeries) {
            File file = null;
            BufferedReader reader = null;
            ArrayList<SVodEpisodeData> episodeList = null;
            int total_items = 0;
            int max_page_items = 0;
            int season_series = 0;

            try {
                file = new File(filePath);
                reader = new BufferedReader(new FileReader(file));

                StringBuffer buffer = new StringBuffer();
                String line = null;
                while((line = reader.readLine()) != null) {
                    if(exit) return null;
                    buffer.append(line);
                }
                String jsonStr = buffer.toString();
                Clog.r(TAG, "buildVodEpisode jsonStr = " + jsonStr);

                if(TextUtils.isEmpty(jsonStr)) return new VodPageInfo();
                JSONObject jsonObject = new JSONObject(jsonStr);
                if(jsonObject != null) {
                    JSONObject jsonData = jsonObject.getJSONObject("js");
                    total_items = getStringOrIntegerItem(JsonUtils.getObject(jsonData, "total_items"));
                    max_page_items = getStringOrIntegerItem(JsonUtils.getObject(jsonData, "max_page_items"));

                    JSONArray jVodArr = jsonData.getJSONArray("data");
                    if(jVodArr != null && jVodArr.length() > 0) {
                        episodeList = new ArrayList<SVodEpisodeData>();
                        for(int i = 0; i < jVodArr.length(); i ++) {
                            if(exit) return null;

                            JSONObject jVodItem = jVodArr.getJSONObject(i);
                            if(jVodItem != null) {
                                // Missing or non-numeric episode numbers become -1.
                                int series_number = -1;
                                try {
                                    series_number = Integer.parseInt(JsonUtils.getString(jVodItem, "series_number"));
                                }catch(Exception e) {
                                    series_number = -1;
                                }
                                String seriesName = "";
                                String orgName = JsonUtils.getString(jVodItem, "series_original_name");
                                if(TextUtils.isEmpty(orgName)) {
                                    seriesName = JsonUtils.getString(jVodItem, "series_name");
                                }else {
                                    seriesName = orgName;
                                }
                                // The last argument is the zero-based page this episode came from,
                                // one less than mPageIndex.
                                SVodEpisodeData item = new SVodEpisodeData(JsonUtils.getString(jVodItem, "id"),
                                                                            JsonUtils.getString(jVodItem, "name"),
                                                                            JsonUtils.getString(jVodItem, "season_id"), series_number,
                                                                            seriesName,
                                                                            JsonUtils.getString(jVodItem, "date_add"),
                                                                            JsonUtils.getString(jVodItem, "date_modify"),
                                                                        mPageIndex - 1);
                                
                                // Overwritten for each item, so the length of the last item's
                                // series array is used; an item without that array throws and
                                // discards the whole page.
                                season_series = jVodItem.getJSONArray("series").length();
                                episodeList.add(item);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                total_items = 0;
                max_page_items = 0;
                season_series = 0;
                episodeList = null;
            } finally{
                if(reader != null) {
                	try{
                		reader.close();
                	}catch(Exception e) {
                		e.printStackTrace();
                	}
                }
                if(file != null && file.exists()) {
                    file.delete();
                }
            }
            
            return parsePageInfo(total_items, season_series, max_page_items, episodeList, mPageIndex);
        }

        /**
         * Parses stalker quality entries under the same "js" envelope; unlike the other builders
         * it checks exit only while reading lines, not between items.
         */
        private VodPageInfo buildVodQuality(String filePath, boolean isTvSeries) {
            File file = null;
            BufferedReader reader = null;
            VodPageInfo vodQualityInfo = new VodPageInfo();
            ArrayList<SVodQualityData> qualityList = null;
            int total_items = 0;
            int max_page_items = 0;

            try {
                file = new File(filePath);
                reader = new BufferedReader(new FileReader(file));

                StringBuffer buffer = new StringBuffer();
                String line = null;
                while((line = reader.readLine()) != null) {
                    if(exit) return null;
                    buffer.append(line);
                }
                String jsonStr = buffer.toString();
                Clog.r(TAG, "buildVodQuality jsonStr = " + jsonStr);

                if(TextUtils.isEmpty(jsonStr)) return new VodPageInfo();
                JSONObject jsonObject = new JSONObject(jsonStr);
                if(jsonObject != null) {
                    JSONObject jsonData = jsonObject.getJSONObject("js");
                    // The counts are read with JsonUtils.getInt here, not getStringOrIntegerItem
                    // as in the other stalker parsers.
                    total_items = JsonUtils.getInt(jsonData, "total_items");
                    max_page_items = JsonUtils.getInt(jsonData, "max_page_items");

                    if(jsonData != null) {
                        JSONArray jVodArr = JsonUtils.getJSONArray(jsonData, "data");
                        if(jVodArr != null && jVodArr.length() > 0) {
                            qualityList = new ArrayList<SVodQualityData>();
                            for(int i = 0; i < jVodArr.length(); i ++) {
                                JSONObject jVodItem = jVodArr.getJSONObject(i);
                                if(jVodItem != null) {
                                    SVodQualityData item = new SVodQualityData();
                                    item.setId(JsonUtils.getString(jVodItem, "id"));
                                    item.setVideoId(JsonUtils.getString(jVodItem, "video_id"));
                                    item.setSeriesId(JsonUtils.getString(jVodItem, "series_id"));
                                    item.setFileType(JsonUtils.getString(jVodItem, "file_type"));
                                    item.setUrl(JsonUtils.getString(jVodItem, "url"));
                                    item.setLanguage(JsonUtils.getString(jVodItem, "languages"));
                                    item.setAccessed(JsonUtils.getString(jVodItem, "accessed"));
                                    item.setStatus(JsonUtils.getString(jVodItem, "status"));
                                    item.setDateAdd(JsonUtils.getString(jVodItem, "date_add"));
                                    item.setDateModify(JsonUtils.getString(jVodItem, "date_modify"));
                                    item.setName(JsonUtils.getString(jVodItem, "name"));
                                    item.setCmd(JsonUtils.getString(jVodItem, "cmd"));
                                    item.setQuality(JsonUtils.getInt(jVodItem, "quality"));
                                    qualityList.add(item);
                                }
                            }
                        }
                    }
                }
            } catch(Exception e) {
                Clog.e(TAG, "buildVodQuality errror");
                total_items = 0;
                max_page_items = 0;
                qualityList = null;
            } finally{
                if(reader != null) {
                	try{
                		reader.close();
                	}catch(Exception e) {
                		e.printStackTrace();
                	}
                }

                if(file != null && file.exists()) {
                    file.delete();
                }
            }

            vodQualityInfo.setPageNumber(mPageIndex);
            vodQualityInfo.setTotalItemCnt(total_items);
            vodQualityInfo.setItemCountPerPage(max_page_items);
            vodQualityInfo.setVodList(qualityList);
            
            return vodQualityInfo;
        }

        /**
         * Parses one Xtream movie's details from the top-level "info" and "movie_data" objects
         * into a single-item list with both counts set to 1; id, name and path are not filled in
         * here.
         */
        private VodPageInfo buildVodXtcSingleInfo(String filePath, boolean isTvSeries) {
            File file = null;
            BufferedReader reader = null;
            VodPageInfo vodQualityInfo = new VodPageInfo();
            ArrayList<XVodData> qualityList = null;
            int total_items = 0;
            int max_page_items = 0;

            try {
                file = new File(filePath);
                reader = new BufferedReader(new FileReader(file));

                StringBuffer buffer = new StringBuffer();
                String line = null;
                while((line = reader.readLine()) != null) {
                    if(exit) return null;
                    buffer.append(line);
                }
                String jsonStr = buffer.toString();
                Clog.r(TAG, "buildVodXtcSingleInfo jsonStr = " + jsonStr);

                if(TextUtils.isEmpty(jsonStr)) return new VodPageInfo();
                JSONObject jsonObject = new JSONObject(jsonStr);
                if(jsonObject != null) {
                    JSONObject jsonData = jsonObject.getJSONObject("info");
                    total_items = 1;
                    max_page_items = 1;

                    if(jsonData != null) {
                        qualityList = new ArrayList<XVodData>();
                        String movieImage = JsonUtils.getString(jsonData, "movie_image");
                        String rating = JsonUtils.getString(jsonData, "rating");
                        String genre = JsonUtils.getString(jsonData, "genre");
                        String plot = JsonUtils.getString(jsonData, "plot");
                        String castInfo = JsonUtils.getString(jsonData, "cast");
                        String director = JsonUtils.getString(jsonData, "director");
                        String year = JsonUtils.getString(jsonData, "releasedate");
                        Clog.r(TAG, "buildVodXtcSingleInfo year = " + year);
                        // Integer division truncates, e.g. 5399 seconds gives 89 minutes.
                        int duration = JsonUtils.getInt(jsonData, "duration_secs") / 60;
                        String youtubeTrailer = JsonUtils.getString(jsonData, "youtube_trailer");

                        String[] backdrop_path = null;
                        // backdrop_path may be a single string, which is wrapped in a one-element
                        // array, or an array; an empty array leaves null.
                        Object objectBackdrop = JsonUtils.getObject(jsonData, "backdrop_path");
                        if (objectBackdrop != null) {
                            if (objectBackdrop instanceof String) {
                                backdrop_path = new String[]{objectBackdrop.toString()};
                            }else if (objectBackdrop instanceof JSONArray) {
                                JSONArray temp = (JSONArray) objectBackdrop;
                                if(temp.length() > 0) {
                                    backdrop_path = new String[temp.length()];
                                    for (int i = 0; i < temp.length(); i++) {
                                        backdrop_path[i] = temp.getString(i);
                                    }
                                }
                            }
                        }

                        XVodData vodItem = new XVodData();
                        vodItem.setStreamIcon(movieImage);
                        vodItem.setRating(rating);
                        vodItem.setGenre(genre);
                        vodItem.setPlot(plot);
                        vodItem.setCast(castInfo);
                        vodItem.setDirector(director);
                        vodItem.setReleaseDate(year);
                        vodItem.setDuration(duration);
                        vodItem.setYoutubeTrailer(youtubeTrailer);
                        vodItem.setBackdropPath(backdrop_path);
                        vodItem.setTmdbId(getStringOrIntegerItem(JsonUtils.getObject(jsonData, "tmdb_id")));
                        // The text is parsed again to reach the top-level movie_data; a missing
                        // movie_data or added throws and discards the info already read.
                        JSONObject movieData = new JSONObject(jsonStr).getJSONObject("movie_data");
                        if (movieData != null) {
                            vodItem.setDateAdded(movieData.getLong("added"));
                        }
                        qualityList.add(vodItem);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                Clog.e(TAG, "buildVodXtcSingleInfo errror");
                total_items = 0;
                max_page_items = 0;
                qualityList = null;
            } finally{
                if(reader != null) {
                    try{
                        reader.close();
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                if(file != null && file.exists()) {
                    file.delete();
                }
            }

            vodQualityInfo.setPageNumber(mPageIndex);
            vodQualityInfo.setTotalItemCnt(total_items);
            vodQualityInfo.setItemCountPerPage(max_page_items);
            vodQualityInfo.setVodList(qualityList);

            return vodQualityInfo;
        }

        /**
         * Builds seasons from the optional "seasons" array; a missing array gives an empty list,
         * and the numeric id is stored as text.
         */
        private ArrayList<XVodSeasonData> parseJsonToXVodSeason(JSONObject jsonObject) throws JSONException {
            ArrayList<XVodSeasonData> temp = new ArrayList<>();
            JSONArray seasons = JsonUtils.getJSONArray(jsonObject, "seasons");
            for (int i = 0; seasons != null && i < seasons.length(); i++) {
                XVodSeasonData xVodSeasonData = new XVodSeasonData();
                xVodSeasonData.setAirDate(JsonUtils.getString(seasons.getJSONObject(i), "air_date"));
                xVodSeasonData.setEpisodeCount(JsonUtils.getInt(seasons.getJSONObject(i), "episode_count"));
                xVodSeasonData.setId("" + JsonUtils.getInt(seasons.getJSONObject(i), "id"));
                xVodSeasonData.setSeasonNumber(JsonUtils.getInt(seasons.getJSONObject(i), "season_number"));
                String name = JsonUtils.getString(seasons.getJSONObject(i), "name");
                // Example: a missing name, or the text "null", for season 2 gives "Season 2".
                if(TextUtils.isEmpty(name) || name.equalsIgnoreCase("null")) {
                    name = "Season " + xVodSeasonData.getSeasonNumber();
                }
                xVodSeasonData.setName(name);
                xVodSeasonData.setCover(JsonUtils.getString(seasons.getJSONObject(i), "cover"));
                xVodSeasonData.setCoverBig(JsonUtils.getString(seasons.getJSONObject(i), "cover_big"));
                temp.add(xVodSeasonData);
            }
            return temp;
        }

        /**
         * Xtream returns episodes either as an object keyed by season or as an array of per-season
         * arrays; both shapes become a map from season key to episode list.
         */
        private HashMap<String, ArrayList<XVodEpisodeData>> parseJsonToXSeries(JSONObject src) throws JSONException {
            HashMap<String, ArrayList<XVodEpisodeData>> temp = new HashMap<>();
            JSONObject episodes = JsonUtils.getJSONObject(src, "episodes");
            if (episodes != null) {
                populateSeriesWithSeason(temp, episodes);
            }else {
                populateSeriesWithoutSeason(temp, src);
            }
            return temp;
        }

        private void populateSeriesWithSeason(HashMap<String, ArrayList<XVodEpisodeData>> temp, JSONObject episodes) throws JSONException {
            // Each key of the episodes object is a season key; seasons with no episodes are left
            // out of the map.
            Iterator<String> xSeasons = episodes.keys();
            while (xSeasons.hasNext()) {
                String season = xSeasons.next();
                ArrayList<XVodEpisodeData> episodeLoop = populateEpisode(JsonUtils.getJSONArray(episodes, season));
                if (!episodeLoop.isEmpty()) {
                    temp.put(season, episodeLoop);
                }
            }
        }

        private void populateSeriesWithoutSeason(HashMap<String, ArrayList<XVodEpisodeData>> temp, JSONObject episodes) throws JSONException {
            // Each inner array is one season, keyed by the season number of its first episode; two
            // arrays with the same number leave only the later one in the map.
            JSONArray episodeArray = JsonUtils.getJSONArray(episodes, "episodes");
            for (int i = 0; i < episodeArray.length(); i++) {
                JSONArray seasonLoop = episodeArray.getJSONArray(i);
                ArrayList<XVodEpisodeData> episodeLoop = populateEpisode(seasonLoop);
                if (!episodeLoop.isEmpty()) {
                    temp.put(Integer.toString(episodeLoop.get(0).getSeason()), episodeLoop);
                }
            }
        }

        /**
         * A null array gives an empty list, which both callers then leave out.
         */
        private ArrayList<XVodEpisodeData> populateEpisode(JSONArray episodeArr) throws JSONException {
            ArrayList<XVodEpisodeData> tempList = new ArrayList<>();
            for (int j = 0; episodeArr != null && j < episodeArr.length(); j++) {
                JSONObject episodeObj = episodeArr.getJSONObject(j);
                if (episodeObj != null) {
                    tempList.add(buildXVodEpisodeByJson(episodeObj));
                }
            }
            return tempList;
        }

        private XVodEpisodeData buildXVodEpisodeByJson(JSONObject jEpisodeObj) throws JSONException {
            XVodEpisodeData item = new XVodEpisodeData();
            item.setId(JsonUtils.getString(jEpisodeObj, "id"));
            item.setEpisodeNum(JsonUtils.getInt(jEpisodeObj, "episode_num"));
            item.setName(JsonUtils.getString(jEpisodeObj, "title"));
            String containerExtension = JsonUtils.getString(jEpisodeObj, "container_extension");
            // Episodes without an extension default to mkv, while movies default to mp4.
            item.setContainerExtension(TextUtils.isEmpty(containerExtension) ? "mkv" : containerExtension);
            XEpisodeInfo xEpisodeInfo = parseJsonToXEpisodeInfo(jEpisodeObj);
            if (xEpisodeInfo != null) {
                item.setInfo(xEpisodeInfo);
                if(TextUtils.isEmpty(item.getName())) {
                    item.setName(xEpisodeInfo.getName());
                }
            }

            // Episode paths follow the movie form under "series". Example: id "901" with no
            // extension gives "/series/<user>/<password>/901.mkv".
            String realPath = String.format("/%s/%s/%s/%s.%s",
                    "series",
                    Uri.encode(ConnectionsManager.getInstance().getUserId()),
                    Uri.encode(ConnectionsManager.getInstance().getPassword()),
                    item.getId(),
                    item.getContainerExtension()
            );
            item.setRealPath(realPath);
            item.setSeason(JsonUtils.getInt(jEpisodeObj, "season"));
            return item;
        }

        private XEpisodeInfo parseJsonToXEpisodeInfo(JSONObject jObj) throws JSONException {
            JSONObject infoObj = JsonUtils.getJSONObject(jObj, "info");
            if (infoObj != null) {
                XEpisodeInfo info = new XEpisodeInfo();
                info.setMovieImage(JsonUtils.getString(infoObj, "movie_image"));
                info.setPlot(JsonUtils.getString(infoObj, "plot"));
                // The rating may arrive as text, a double or an integer, and each is stored as
                // text; any other type leaves it unset.
                if (infoObj.has("rating")) {
                    if (infoObj.get("rating") instanceof String) {
                        info.setRating(JsonUtils.getString(infoObj, "rating"));
                    } else if (infoObj.get("rating") instanceof Double) {
                        info.setRating(String.valueOf(infoObj.getDouble("rating")));
                    } else if (infoObj.get("rating") instanceof Integer) {
                        info.setRating(String.valueOf(infoObj.getInt("rating")));
                    }
                }
                info.setName(JsonUtils.getString(infoObj, "name"));
                info.setDurationSecs(JsonUtils.getInt(infoObj, "duration_secs"));
                return info;
            }
            return null;
        }

        /**
         * Returns a synthesized season for each episode key that no listed season number matches.
         * Example: listed seasons 1 and 2 with episodes under 1, 2 and 3 give one new "Season 3"
         * whose id is "3". A non-numeric key throws, which ends in buildVodXtcSeason's catch.
         */
        private ArrayList<XVodSeasonData> findMissingSeasonByEpisode(ArrayList<XVodSeasonData> seasons,
                            HashMap<String, ArrayList<XVodEpisodeData>> series) {
            ArrayList<XVodSeasonData> tempList = new ArrayList<>();
            Iterator<String> iterator = series.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                boolean seasonFound = false;
                Iterator<XVodSeasonData> seasonIterator = seasons.iterator();
                while (seasonIterator.hasNext()) {
                    XVodSeasonData season = seasonIterator.next();
                    if (Integer.parseInt(key) == season.getSeasonNumber()) {
                        seasonFound = true;
                        break;
                    }
                }
                if (!seasonFound) {
                    Clog.r(TAG, "generate new seasonData "+"season: " + key);
                    XVodSeasonData item = new XVodSeasonData();
                    item.setId(key);
                    item.setSeasonNumber(Integer.parseInt(key));
                    item.setName("Season " + Integer.parseInt(key));
                    tempList.add(item);
                }
            }

            return tempList;
        }

        /**
         * Attaches each listed season's episode list and count, matched by the decimal text of its
         * number, and returns the seasons that have no episodes.
         */
        private ArrayList<XVodSeasonData> findWrongSeasonByEpisode(ArrayList<XVodSeasonData> seasons,
                               HashMap<String, ArrayList<XVodEpisodeData>> episodes) {
            ArrayList<XVodSeasonData> tempList = new ArrayList<>();
            Iterator<XVodSeasonData> iterator = seasons.iterator();
            while (iterator.hasNext()) {
                XVodSeasonData season = iterator.next();
                String seasonNumber = Integer.toString(season.getSeasonNumber());
                if (episodes.containsKey(seasonNumber)) {
                    season.setEpisodeList(episodes.get(seasonNumber));
                    season.setEpisodeCount(episodes.get(seasonNumber).size());
                } else {
                    Clog.e(TAG, "has season but episode not contain / season: " + seasonNumber);
                    tempList.add(season);
                }
            }
            return tempList;
        }

        private void buildSeasonWithEpisode(ArrayList<XVodSeasonData> seasons,
                                            HashMap<String, ArrayList<XVodEpisodeData>> episodes) {
            // Missing seasons are added before matching so they receive their episode lists too.
            // The list is sorted by season number only when something was added.
            ArrayList<XVodSeasonData> missing = findMissingSeasonByEpisode(seasons, episodes);
            if (missing.size() > 0) {
                seasons.addAll(missing);
                Collections.sort(seasons, (o1, o2) -> o1.getSeasonNumber() > o2.getSeasonNumber() ? 1 : (o1.getSeasonNumber() == o2.getSeasonNumber() ? 0 : -1));
            }
            missing.clear();

            // Seasons without episodes are dropped last. Example: listed seasons 0, 1, 2 with
            // episodes under 1, 2, 3 become 0, 1, 2, 3 after sorting, then 1, 2, 3.
            ArrayList<XVodSeasonData> wrong = findWrongSeasonByEpisode(seasons, episodes);
            if (wrong.size() > 0) {
                seasons.removeAll(wrong);
            }
        }

        /**
         * Parses an Xtream series into seasons that each carry their episode list; the page holds
         * the season list with both counts set to 1, exit gives null, and an error gives zero
         * counts and a null list.
         */
        private VodPageInfo buildVodXtcSeason(String filePath, boolean isTvSeries) {
            File file = null;
            BufferedReader reader = null;
            VodPageInfo vodQualityInfo = new VodPageInfo();
            ArrayList<XVodSeasonData> seasons = null;
            int total_items = 0;
            int max_page_items = 0;

            try {
                file = new File(filePath);
                reader = new BufferedReader(new FileReader(file));

                StringBuffer buffer = new StringBuffer();
                String line = null;
                while((line = reader.readLine()) != null) {
                    if(exit) return null;
                    buffer.append(line);
                }
                String jsonStr = buffer.toString();
                Clog.r(TAG, "buildVodXtcSeason jsonStr = " + jsonStr);

                if(TextUtils.isEmpty(jsonStr)) return new VodPageInfo();
                JSONObject jsonObject = new JSONObject(jsonStr);
                if(jsonObject != null) {
                    // Seasons are read first so the episode map can be matched against them.
                    seasons = parseJsonToXVodSeason(jsonObject);
                    // attach the episodes to their seasons by season number
                    buildSeasonWithEpisode(seasons, parseJsonToXSeries(jsonObject));
                    max_page_items = 1;
                    total_items = 1;
                }
            } catch(Exception e) {
                e.printStackTrace();
                Clog.e(TAG, "buildVodXtcSingleInfo errror");
                total_items = 0;
                max_page_items = 0;
                seasons = null;
            } finally{
                if(reader != null) {
                    try{
                        reader.close();
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                if(file != null && file.exists()) {
                    file.delete();
                }
            }

            vodQualityInfo.setPageNumber(mPageIndex);
            vodQualityInfo.setTotalItemCnt(total_items);
            vodQualityInfo.setItemCountPerPage(max_page_items);
            vodQualityInfo.setVodList(seasons);

            return vodQualityInfo;
        }
    }

    /**
     * Serializable so a page can travel in a Bundle or Intent. vodList is raw because its element
     * type depends on the parser: movie items, seasons, episodes or quality entries.
     */
    public static class VodPageInfo implements Serializable {
        private int pageNumber;
        private int totalItemCnt;
        private int seriesCount;
        private int itemCountPerPage;
        private ArrayList vodList;

        /**
         * Package-private; leaves every count at 0 and the list null, the shape returned for an
         * empty file.
         */
        VodPageInfo(){
        }

        /**
         * ser_count is the series count; 0 makes getSeriesCount fall back to totalCnt.
         */
        public VodPageInfo(int pNum, int totalCnt,int ser_count, int countPerPage, ArrayList list){
            pageNumber = pNum;
            totalItemCnt= totalCnt;
            seriesCount = ser_count;
            itemCountPerPage = countPerPage;
            vodList = list;
        }

        public ArrayList getVodList() {
            return vodList;
        }

        public void setVodList(ArrayList vodList) {
            this.vodList = vodList;
        }

        public int getTotalItemCnt() {
            return totalItemCnt;
        }

        public void setTotalItemCnt(int totalItemCnt) {
            this.totalItemCnt = totalItemCnt;
        }

        public int getItemCountPerPage() {
            return itemCountPerPage;
        }

        public void setItemCountPerPage(int itemCountPerPage) {
            this.itemCountPerPage = itemCountPerPage;
        }

        public void setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        public int getSeriesCount() {
            // Example: seriesCount 0 with 37 total items gives 37.
            return seriesCount == 0 ? totalItemCnt : seriesCount;
        }

        public int getTotalPageCount() {
            // Uses seriesCount only, so a page built with seriesCount 0 reports 0 pages;
            // itemCountPerPage has to be non-zero since both steps divide by it. Example: 25
            // series at 10 per page gives 2, then 3 for the 5 left over.
            int pageCount = seriesCount / itemCountPerPage;
            // leftover series take one more page
            if(seriesCount % itemCountPerPage > 0)
                pageCount++;
            return pageCount;
        }

        @Override
        public String toString() {
            // currentPageItemCount is the size of the list held by this page, 0 when the list is
            // null.
            return "VodPageInfo{" +
                    "pageNumber=" + pageNumber +
                    ", totalItemCnt=" + totalItemCnt +
                    ", seriesCount=" + seriesCount +
                    ", itemCountPerPage=" + itemCountPerPage +
                    ", currentPageItemCount=" + (vodList != null ? vodList.size() : 0) +
                    '}';
        }
    }
}
