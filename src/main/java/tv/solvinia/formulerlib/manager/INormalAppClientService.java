/*
 * Declares the client-side operations that a normal app can call on the service behind this
 * interface. The operations cover listener registration, alarm items, channel and scan control,
 * OTT and M3u server access, MOL server records, storage, and integer config keys. Results come
 * back as an int, a Bundle of named values, a boolean, a String or a List of model objects. None
 * of the methods declares a checked exception, so an implementation cannot let a RemoteException
 * escape and has to handle remote failures inside each method.
 */
package tv.solvinia.formulerlib.manager;

import android.os.Bundle;

import java.util.List;

import tv.solvinia.formulerlib.ITVServiceNotifyMessageListener;
import tv.solvinia.formulerlib.ITVServiceStateChangeListener;
import tv.solvinia.formulerlib.ITVStorageListener;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceDetailInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.formulerlib.model.StorageInfo;

public interface INormalAppClientService
{
    /**
     * Each of the three listener types has a matching remove method near the end of the interface;
     * both directions report their outcome as a boolean.
     */
    boolean addStorageListener(ITVStorageListener listener);
    boolean addTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener);
    boolean addTVServiceStateChangeListener(ITVServiceStateChangeListener listener);
    int appAlarmAbort(int alarm_index);
    int appAlarmConfirm(int execute_index, int correction_time);
    int appAlarmDelete(int alarm_index);
    int appAlarmDeleteItem(int alarm_index);
    /**
     * Takes the same nine parameters in the same order as appAlarmSetItem, so a caller can check
     * for conflicts with exactly the arguments it would then pass to set the item.
     */
    Bundle appAlarmGetConflictList(int utc0, int ch_type, int ch_index, int duration, int service_type, int service_id, int ts_id, int org_nw_id, int repeat);
    Bundle appAlarmGetFreeSlot();
    Bundle appAlarmGetItem(int alarm_index);
    Bundle appAlarmGetList();
    int appAlarmResolveConflict(int alarm_id);
    int appAlarmSetItem(int utc0, int ch_type, int ch_index, int duration, int service_type, int service_id, int ts_id, int org_nw_id, int repeat);
    /**
     * The Event and V2 variants keep the nine-parameter prefix of appAlarmSetItem and append
     * event_id; this one appends event_name as well.
     */
    int appAlarmSetItemEvent(int utc0, int ch_type, int ch_index, int duration, int service_type, int service_id, int ts_id, int org_nw_id, int repeat, int event_id, String event_name);
    int appAlarmSetItemV2(int utc0, int ch_type, int ch_index, int duration, int service_type, int service_id, int ts_id, int org_nw_id, int repeat, int event_id);
    /**
     * Overloads the previous appAlarmSetItemV2 by adding record_type and event_name after
     * event_id; Java picks between the two by argument count.
     */
    int appAlarmSetItemV2(int utc0, int ch_type, int ch_index, int duration, int service_type, int service_id, int ts_id, int org_nw_id, int repeat, int event_id, int record_type, String event_name);
    int appAlarmSkipWeeklySchedule(int alarm_id, int skip_count);
    int appAvSetVFormat(int vFormat);
    int appCCSetTrack(int ccTrack);
    int appCScanStart();
    /**
     * Unlike most setters here, which return an int, the channel change result comes back as a
     * Bundle.
     */
    Bundle appChannelChange(int ch_type, int ch_index, int service_type, int service_id, boolean isMultiService, boolean isForce, int tuner_index);
    int appChannelStop(int ch_type);
    int appClearAllEpgData();
    Bundle appGetAccountInfo();
    Bundle appGetCScanTpList();
    Bundle appGetCScanTuner();
    Bundle appGetChInfo(int ch_type, int svc_index);
    Bundle appGetFavoriteItem();
    int appGetPrefixedSatIdx(int sat_index);
    Bundle appGetSignalLevel(int ch_index, int service_id);
    Bundle appGetSoundMode();
    Bundle appGetTScanTpList();
    Bundle appGetTScanTuner();
    int appGetTunerLockStatus(int tuner_index);
    Bundle appGetUsingTunerInfo();
    Bundle appGetVideoInfoExt(int flag);
    int appInitSvcFromLameDB(String path);
    int appM3uClearLiveFavList(int server_id);
    int appM3uDestroy(int server_id);
    int appM3uReload(int server_id);
    int appM3uRemovePortal(int server_id);
    int appM3uSetGroupAttr(int server_id, int group_id, int type, int value);
    int appM3uSetScanParam(int server_id, int count, String type, int tnum, String url);
    int appM3uStartScan();
    int appM3uStartScanLast(int server_id, int count);
    int appModifyFavorite(int position, int bookmarkMode);
    int appOttClearLiveFavList(int server_id);
    /**
     * epgTzShift, connEnable and connSocketEnable are plain ints rather than booleans, so the
     * implementation defines which values count as enabled.
     */
    int appOttConnectserverLast(int server_id, int server_type, String macAddress, String device_name, String epgUrl, String epgJsonUrl, int epgTzShift, int connEnable, int connSocketEnable);
    int appOttDisconnectServer(int server_id);
    /**
     * startTime is a long while the channel and server identifiers are ints; the same long start
     * time appears in getOttEpgCatchup, getOttEpgShort and appOttGetLiveTimeshiftUrl.
     */
    int appOttEpgGetCatchupUrl(int serverId, int ch_index, String epgId, long startTime, String epgUrl, int task_id);
    /**
     * favKeySize is passed separately from favKeyArray rather than taken from the array's length.
     */
    int appOttFavServiceSync(int serverId, int server_index, int svc_header_index, int group, int favKeySize, int[] favKeyArray, String group_name);
    Bundle appOttGetBuffTime(int server_id);
    Bundle appOttGetDevice(int server_id);
    Bundle appOttGetLiveTimeshiftUrl(int server_id, int ch_index, long startTime);
    int appOttGetRealLiveUrl(int server_id, int ch_index);
    /**
     * The trailing boolean and String are named only flag and string, so their meaning rests with
     * the implementation.
     */
    int appOttGetRealVodUrl(int server_id, int vod_index, int vod_type, int offJson, int key, boolean flag, String string);
    int appOttGetServerDbId();
    int appOttGetSubscription(int serverId, int subscr_type);
    int appOttGetVodChannelList(int server_id, int cache_flag, String cat_id, int page_no, String type, boolean flag);
    int appOttGetVodFilteredList(int server_id, int cache_flag, String cat_id, int page_no, String type, String sort, String order, String search, boolean flag);
    int appOttGetVodFindItem(int server_id, int vod_id, boolean flag);
    int appOttGetVodGroupList(int server_id, int cache_flag, boolean flag);
    int appOttGetVodMultiDepthList(int server_id, int cache_flag, String id, int genre, String toggle_txt, String fav_id, int depth, String filter, boolean flag);
    int appOttGroupSync(int server_id, int group_id, int svc_type);
    int appOttReload(int serverId, int server_type);
    int appOttRemoveServer(int server_id);
    int appOttSetBuffTime(int server_id, int ch_index, int time);
    int appOttSetComplain(int server_id, int ch_index, int ct, int title_no, int file_no, String keyword);
    int appOttSetDevice(int server_id, String device_name, String device_id);
    int appOttSetGroupAttr(int server_id, int group_id, int type, int value);
    int appOttSetPincode(int server_id, int code_type, String new_pincode, String cur_pincode);
    int appOttSvcGetGroup(int serverId, int index);
    int appPvrSetRecordDuration(int recordnum, int duration, int lock_status);
    int appPvrStartRecord_ExtRecord(int svc_type, String recordname, int lake);
    int appPvrStopCmd_ExtRecord(int cmd, int rec_id);
    int appScanChangeTpCountry(int country_index);
    int appSendStbLog(String strLog);
    int appSetAVOutput(int output, int mode);
    int appSetAndroidTunerAttached(int nTypeTuner);
    int appSetAndroidTunerLockStatus(int tunerLock, int frequency, int networkId);
    /**
     * The cable and terrestrial scan parameter setters share tuner_index, start_freq, end_freq,
     * network_id, scan_mode, channel_type and flag. The cable setter adds symbol_rate and
     * modulation, and appSetTScanParam adds bandwidth and plp_id instead.
     */
    int appSetCScanParam(int tuner_index, int start_freq, int end_freq, int symbol_rate, int modulation, int network_id, int scan_mode, int channel_type, int flag);
    int appSetKeyInputHistory(int key);
    int appSetSoundMode(int mode);
    int appSetTScanParam(int tuner_index, int start_freq, int end_freq, int bandwidth, int network_id, int scan_mode, int channel_type, int plp_id, int flag);
    int appSignalBeep(int beep_id, int beep_volume, int is_prog);
    Bundle appStartUdpTs(int server_id, int ch_index, int port, int bitrate, int group_array, String mcast_addr, String group_array_str);
    int appStatusNetwork(int ip_src, int ip_changed, int current_ip);
    int appStopUdpTs(int server_id);
    int appStorageDetect(String detect);
    Bundle appStorageGetTsFileInfo(String fileinfo);
    int appStorageRecordPath(String rec_path);
    int appStorageTimeshiftPath(String shift_path);
    /**
     * count is given alongside type64Array and is not derived from the array's length.
     */
    int appSvcEditList(int opt, int type, int[] type64Array, int newPos, int count);
    int appT2Connect(int devIndex);
    int appT2Disconnect(int devIndex);
    Bundle appT2GetConnectInfo(int devIndex);
    int appT2RemovePortal(int portal_index);
    int appTScanStart();
    int appUSBTunerSetInfo(boolean isConnected, int usb_tuner_count, int nTunerType, int nTunerID, int nFreq);
    int appUpdateUdpTs(int server_id, int ch_index, int port, int bitrate, int group_array, int ttl);
    /**
     * Declared void, so a caller gets no status back from a state change.
     */
    void changeState(int input_mode, int group);
    int clearOttLiveHistory(int server_id);
    int getAppState();
    int getConfig(int key);
    /**
     * The DVB-T2 and OTT favourite list getters share the same parameters, including the reverse
     * flag, and both return a List of ServiceInfo.
     */
    List<ServiceInfo> getDvbT2LiveFavList(int server_id, int group_index, int type, boolean reverse);
    int getOttEpgAll(int server_id, int ch_index);
    int getOttEpgCatchup(int server_id, int ch_index, long startTime, String allEpg, int task_id);
    int getOttEpgCatchupPage(int server_id, int ch_index, long epg_date, String allEpg, int task_id);
    int getOttEpgCatchupWeek(int server_id, int ch_index);
    int getOttEpgChannel(int server_id, int ch_index, int task_id);
    int getOttEpgShort(int server_id, int ch_index, long startTime, boolean reverse);
    List<ServiceInfo> getOttLiveFavList(int server_id, int group_index, int type, boolean reverse);
    Bundle getOttLiveGroup(int server_id, int inputIndex, int needUpdate);
    List<ServiceInfo> getOttLiveHistory(int server_id, int count, int position);
    Bundle getOttLiveHistoryGroup(int server_id, int svc_count, int svc_index, int serviceType);
    String getOttLiveIcon(int server_id, int ch_index);
    Bundle getOttServerInfo(int input_index, int server_id);
    Bundle getOttServiceInfoList(int server_id, int group_index, int type, int select_list, int user_index, boolean reverse, int only_fav_mode);
    /**
     * reverse is an int here, while the list getters above take it as a boolean.
     */
    int getOttServiceInfoTotalCnt(int input_index, int server_id, int group_index, int reverse, int only_fav_mode);
    ServiceDetailInfo getServiceDetailInfo(int server_id, int ch_type, int ch_index, int group_index);
    List<StorageInfo> getStorageInfoList();
    boolean isAliveCheck();
    /**
     * The MOL add methods return an int, while the matching update methods return a boolean.
     */
    int molAddDvbT2Server4Import(String server_id, String server_name, String channel_info);
    int molAddDvbT2Server4Scan(String server_name, String server_url, String iptv_info, String secret_key);
    int molAddPlaylistServer(String playlistName, String playlistUrl, String serverDescUrl, String macAddress, String key, String authenticateUrl, int assetEnable, String detailInfo);
    int molAddPlaylistServerFromInstaller(String serverName, String serverUrl, String username, String userid, String passwd, String mac_prefix, int index, String other_event_id);
    int molAddPortalServer(String server_name, String server_url, String stb_type, String model_name, String mac_address, String serial_number, String iptv_info, int assetEnable, String detailInfo);
    int molAddPortalServerFromInstaller(String server_name, String server_url, String stb_type, String model_name, String mac_address, String serial_number, String iptv_info, int assetEnable, String detailInfo, boolean is_play_store, String other_event_ids);
    List<MolServerInfo> molGetAllServerInfos();
    int molGetServerCount();
    int molGetServerCountWithType(int serverType);
    MolServerInfo molGetServerInfo(int serverId);
    List<MolServerInfo> molGetServerInfos(int serverType);
    List<MolServerInfo> molGetServerInfosWithName(String serverName);
    List<MolServerInfo> molGetServerInfosWithNameType(String name, int type);
    List<MolServerInfo> molGetServerInfosWithUrl(int type, String url);
    /**
     * Servers added through the add methods are later addressed by an int id here and in
     * molGetServerInfo.
     */
    boolean molRemoveServer(int serverId);
    boolean molUpdateDvbT2Server4Import(int id, String server_id, String server_name, String channel_info);
    boolean molUpdateDvbT2Server4Scan(int dvb_t2_id, String server_name, String server_url, String iptv_info, String secret_key);
    boolean molUpdateDvbT2ServerReserve(int dvb_t2_id, String server_name, String server_url, String iptv_info, String secret_key, String srvType);
    /**
     * Returns an int, unlike the other MOL update methods, which return a boolean.
     */
    int molUpdateInstallerPortals(String server_name, int server_index);
    /**
     * The TV and radio variants take the same group index, service index and long watch time.
     */
    boolean molUpdateLastRadioGroupAndChannel(int last_group_index, int last_service_index, long last_watch_time);
    boolean molUpdateLastServiceType(int last_index, int last_service_type);
    boolean molUpdateLastTvGroupAndChannel(int last_group_index, int last_service_index, long last_watch_time);
    boolean molUpdatePlaylistServer(int playlistId, String playlistName, String playlistUrl, String serverDescUrl, String macAddress, String key, String authenticateUrl, int assetEnable, String detailInfo);
    boolean molUpdatePlaylistServerReserve(int playlistId, String playlistName, String playlistUrl, String serverDescUrl, String macAddress, String detailInfo);
    boolean molUpdatePortalServer(int portalId, String server_name, String server_url, String stb_type, String model_name, String mac_address, String serial_number, String iptv_info, int assetEnable, String detailInfo);
    boolean molUpdatePortalServerIndex(int id, int sub_index);
    boolean molUpdatePortalServerPrefixMac(int portal_id, String prefix);
    boolean molUpdatePortalServerReserve(int id, String server_name, String server_url, String stb_type, String model_name, String iptv_info);
    /**
     * Mount and unmount notifications are void, so the caller gets no confirmation.
     */
    void onMediaMounted();
    void onMediaUnMounted();
    boolean removeStorageListener(ITVStorageListener listener);
    boolean removeTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener);
    boolean removeTVServiceStateChangeListener(ITVServiceStateChangeListener listener);
    /**
     * isFullPathMode tells the implementation how to read the names in recFileNames.
     */
    int requestExtractRecImg(String[] recFileNames, boolean isFullPathMode);
    /**
     * Pairs with getConfig; both identify the setting by an int key.
     */
    int setConfig(int key, int value);
    int setOttLiveFav(int server_id, int ch_index, int group_index, int ctrl_cmd, int favorite_id);
    int setOttLiveLock(int server_id, int ch_index, int group_index, int ctrl_cmd, int lock_value);
}
