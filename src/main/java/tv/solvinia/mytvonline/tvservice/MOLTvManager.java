/*
 * Wraps the system TV service client as a process-wide singleton and fans its callbacks out to
 * app-side subscribers. Three binder stubs receive notify messages, TV state changes and storage
 * mount events from the service, and each forwards every event to all entries of a matching static
 * CopyOnWriteArrayList. Receiving events takes two steps: register the stub with the service
 * through a no-argument add method, then add an app-side listener through the overload that takes
 * one. refreshTvServiceBinder and release reset the binder and empty all three lists. Nearly every
 * other method passes its arguments straight to FSystemClientManager.get() and returns the result,
 * with a few turning booleans, config codes or a result Bundle into simpler values on the way.
 */
package tv.solvinia.mytvonline.tvservice;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.formulerlib.ITVServiceNotifyMessageListener;
import tv.solvinia.formulerlib.ITVServiceStateChangeListener;
import tv.solvinia.formulerlib.ITVStorageListener;
import tv.solvinia.formulerlib.config.TConfig;
import tv.solvinia.formulerlib.manager.FSystemClientManager;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.util.Clog;

public class MOLTvManager {
    private static final String TAG = "MOLTvManager";

    /**
     * Holder-class idiom: the JVM creates the instance only when getInstance first touches
     * Singleton, and class initialisation makes that creation thread-safe without locking.
     */
    private static class Singleton {
        private static final MOLTvManager instance = new MOLTvManager();
    }

    public static MOLTvManager getInstance() {
        return Singleton.instance;
    }

    /**
     * These lists are static, so every MOLTvManager object shares them. Copy-on-write means
     * dispatch loops iterate a snapshot, so a listener may add or remove itself inside a callback
     * without a ConcurrentModificationException; the removal takes effect from the next event.
     */
    private static CopyOnWriteArrayList<OnNotifyListener> mNotifyListeners = new CopyOnWriteArrayList<>();
    private static CopyOnWriteArrayList<OnTvStateListener> mTvStateListeners = new CopyOnWriteArrayList<>();
    private static CopyOnWriteArrayList<OnTvStorageListener> mStorageListeners = new CopyOnWriteArrayList<>();
    /**
     * Unlike the state and storage stubs, this stub is static, so every instance registers and
     * unregisters the same binder object with the service.
     */
    private static ITVServiceNotifyMessageListener mNotifyListener = new ITVServiceNotifyMessageListener.Stub() {
        @Override
        public void onNotifyMessageReceived(int msg, Bundle bundle) throws RemoteException {
            // The message code is logged both in decimal and as four hex digits, for example 258
            // is written as 258/0x0102.
            Clog.r(TAG, "onNotifyMessageReceived msg:" + msg + "/" + String.format("0x%04x", msg));
            for (OnNotifyListener l : mNotifyListeners) {
                // Each listener gets its own copy of the Bundle, so one listener adding or
                // removing keys does not change what the next listener sees. The copy is shallow,
                // so mutable values inside it are still shared.
                l.onNotifyMessageReceived(msg, new Bundle(bundle));
            }
        }
    };

    /**
     * Instance field: every MOLTvManager object builds its own state stub, but all of them forward
     * into the shared static mTvStateListeners list.
     */
    private ITVServiceStateChangeListener mStateChangeListener = new ITVServiceStateChangeListener.Stub() {
        @Override
        public void onTvStateChanged(int state, int previousState) throws RemoteException {
            Clog.r(TAG, "onTvStateChanged state:" + state + ", prevState:" + previousState);

            // Listeners are called on whatever thread the binder call arrives on, in registration
            // order. An exception thrown by one listener ends the loop for the listeners after it.
            for (OnTvStateListener l : mTvStateListeners) {
                l.onTvStateChanged(state, previousState);
            }
        }
    };

    /**
     * Both storage callbacks forward only the storage list; the listenerInfo argument from the
     * service is dropped and never reaches app-side listeners.
     */
    private ITVStorageListener mStorageListener = new ITVStorageListener.Stub() {
        @Override
        public void onMediaUnmounted(List<StorageInfo> stInfoList, StorageInfo listenerInfo)
            throws RemoteException {
            Clog.r(TAG, "onMediaUnmounted");
            for(OnTvStorageListener l : mStorageListeners){
                l.onMediaUnmounted(stInfoList);
            }
        }

        @Override
        public void onMediaMounted(List<StorageInfo> stInfoList, StorageInfo listenerInfo)
                throws RemoteException {
            Clog.r(TAG, "onMediaMounted");
            for(OnTvStorageListener l : mStorageListeners){
                l.onMediaMounted(stInfoList);
            }
        }
    };

    /**
     * The constructor is public, so objects other than the singleton can be created; they share
     * the static lists and the notify stub but get fresh state and storage stubs.
     */
    public MOLTvManager() {
        // nothing to do
    }

    /**
     * Releases the current tv service binder and listeners, then sets the given binder.
     *
     * @param binder The new tv service binder.
     */
    public void refreshTvServiceBinder(ISystemAppService binder) {
        //remove existing listeners
        release();

        // release runs before the new binder is set. Reversing the order would make
        // removeTVServiceBinder run after setTVServiceBinder, against the new binder.
        FSystemClientManager.get().setTVServiceBinder(binder);
    }

    /**
     * Drops the binder through the client manager and empties all three app-side lists, so no
     * earlier subscriber receives events forwarded by the stubs afterwards. The stubs themselves
     * are not unregistered here.
     */
    public void release() {
        FSystemClientManager.get().removeTVServiceBinder();
        mNotifyListeners.clear();
        mTvStateListeners.clear();
        mStorageListeners.clear();
    }

    /**
     * Duplicates are refused: a listener already in the list (by equals) is logged and false is
     * returned, so one listener is never called twice per event.
     */
    public synchronized boolean addNotifyListener(OnNotifyListener listener) {
        boolean added = false;
        if (mNotifyListeners.contains(listener)) {
            Clog.e(TAG, "addNotifyListener already registered");
        } else {
            added = mNotifyListeners.add(listener);
        }
        return added;
    }

    public synchronized boolean removeNotifyListener(OnNotifyListener listener) {
        Clog.r(TAG, "removeNotifyListener listener:" + listener);
        // Returns false when the listener was not registered; nothing else happens in that case.
        return mNotifyListeners.remove(listener);
    }

    /**
     * Same duplicate rule as addNotifyListener, applied to state listeners.
     */
    public synchronized boolean addTvStateListener(OnTvStateListener listener) {
        boolean added = false;
        if (mTvStateListeners.contains(listener)) {
            Clog.e(TAG, "addTvStateListener already registered");
        } else {
            added = mTvStateListeners.add(listener);
        }
        return added;
    }

    public synchronized boolean removeTvStateListener(OnTvStateListener listener) {
        Clog.r(TAG, "removeTvStateListener listener:" + listener);
        return mTvStateListeners.remove(listener);
    }

    /**
     * Same duplicate rule as the other add methods, for storage listeners.
     */
    public boolean addStorageListener(OnTvStorageListener listener){
        boolean added = false;
        if(mStorageListeners.contains(listener)){
            Clog.e(TAG,"addStorageListener listener already registered");
        }else{
            added = mStorageListeners.add(listener);
        }
        return added;
    }

    public boolean removeStorageListener(OnTvStorageListener listener){
        Clog.r(TAG,"removeStorageListener listener:"+listener);
        return mStorageListeners.remove(listener);
    }

    /**
     * Registers the shared notify stub with the service. App-side listeners added with the
     * one-argument overload only receive messages after this has succeeded.
     */
    public boolean addNotifyListener() {
        return FSystemClientManager.get()
            .addTVServiceNotifyMessageListener(mNotifyListener);
    }

    /**
     * Unregisters the stub from the service; the app-side list keeps its listeners until
     * removeNotifyListener(listener) or release clears them.
     */
    public boolean removeNotifyListener() {
        return FSystemClientManager.get()
            .removeTVServiceNotifyMessageListener(mNotifyListener);
    }

    /**
     * Registers this instance's state stub; it is a separate object from the stub of any other
     * MOLTvManager instance.
     */
    public boolean addTvStateListener() {
        return FSystemClientManager.get()
            .addTVServiceStateChangeListener(mStateChangeListener);
    }

    public boolean removeTvStateListener() {
        return FSystemClientManager.get()
            .removeTVServiceStateChangeListener(mStateChangeListener);
    }

    /**
     * Registers this instance's storage stub so mount and unmount events reach mStorageListeners.
     */
    public boolean addStorageListener(){
        return FSystemClientManager.get()
                .addStorageListener(mStorageListener);
    }

    public boolean removeStorageListener(){
        return FSystemClientManager.get()
                .removeStorageListener(mStorageListener);
    }

/************************* FSystemClient *************************************/

    public List<MolServerInfo> getAllMolServerInfos(){
        // Fetches the full server list in one service call; hasRegisteredServers() builds on it.
        return FSystemClientManager.get().molGetAllServerInfos();
    }

    public int getAllMolServerCount() {
        return FSystemClientManager.get().molGetServerCount();
    }

    public boolean hasRegisteredServers(List<MolServerInfo> serverInfos){
        // Treats a null list the same as an empty one, so the result is true only when at least
        // one server entry exists.
        return !(serverInfos == null || serverInfos.isEmpty());
    }

    public boolean hasRegisteredServers() {
        // Fetches the list itself; callers that already hold a list can call the overload above
        // and avoid a second service call.
        return hasRegisteredServers(getAllMolServerInfos());
    }

    public int molGetServerCountWithType(int type) {
        return FSystemClientManager.get().molGetServerCountWithType(type);
    }

    public boolean existTVServiceBinder(){
        return FSystemClientManager.get().existTVServiceBinder();
    }

    public Bundle appAlarmGetFreeSlot(){
        return FSystemClientManager.get().appAlarmGetFreeSlot();
    }

    public Bundle appAlarmGetConflictList(int alarmNo, int alarmMode, int alarmDays, int alarmStartTime, int alarmEndTime, int alarmService, int confirmMsg, int alarmSvcType, int alarmSvcNum){
        // Takes the same nine alarm fields, in the same order, as appAlarmSetItem below.
        return FSystemClientManager.get().appAlarmGetConflictList(alarmNo, alarmMode, alarmDays, alarmStartTime, alarmEndTime, alarmService, confirmMsg, alarmSvcType, alarmSvcNum);
    }

    public Bundle appAlarmGetList(){
        return FSystemClientManager.get().appAlarmGetList();
    }

    public int appAlarmDelete(int alarmNo){
        return FSystemClientManager.get().appAlarmDelete(alarmNo);
    }

    public int appAlarmDeleteItem(int alarmNo){
        return FSystemClientManager.get().appAlarmDeleteItem(alarmNo);
    }

    public int appAlarmSetItem(int alarmNo, int alarmMode, int alarmDays, int alarmStartTime, int alarmEndTime, int alarmService, int confirmMsg, int alarmSvcType, int alarmSvcNum){
        return FSystemClientManager.get().appAlarmSetItem(alarmNo, alarmMode, alarmDays, alarmStartTime, alarmEndTime, alarmService, confirmMsg, alarmSvcType, alarmSvcNum);
    }

    public Bundle appAlarmGetItem(int alarmNo){
        return FSystemClientManager.get().appAlarmGetItem(alarmNo);
    }

    public int getAppState(){
        return FSystemClientManager.get().getAppState();
    }

    public List<MolServerInfo> molGetServerInfos(int svcType){
        return FSystemClientManager.get().molGetServerInfos(svcType);
    }

    public MolServerInfo molGetServerInfo(int server_id){
        return FSystemClientManager.get().molGetServerInfo(server_id);
    }

    public int appOttReload(int _id, int svcType){
        return FSystemClientManager.get().appOttReload(_id, svcType);
    }

    public int appM3uReload(int _id){
        return FSystemClientManager.get().appM3uReload(_id);
    }

    public int appOttSetDevice(int _id, String device_id, String device_id2){
        return FSystemClientManager.get().appOttSetDevice(_id, device_id, device_id2);
    }

    public int appOttConnectServerLast(int _id, int svcType, String nickname, String url, String username, String password, int useExistingContent, int deviceType, int resolution) {
        // The wrapper name ends in ConnectServerLast, while the client manager method it calls is
        // spelled appOttConnectserverLast; all nine arguments pass through in order.
        return FSystemClientManager.get().appOttConnectserverLast(_id, svcType, nickname, url, username, password, useExistingContent, deviceType, resolution);
    }

    public int appM3uSetScanParam(int type, int urlSize, String url, int totalCount, String searchKeyWord) {
        return FSystemClientManager.get().appM3uSetScanParam(type, urlSize, url, totalCount, searchKeyWord);
    }

    public int appM3uStartScanLast(int method, int serverId){
        return FSystemClientManager.get().appM3uStartScanLast(method, serverId);
    }

    public int appT2Connect(int sat_id){
        return FSystemClientManager.get().appT2Connect(sat_id);
    }

    public Bundle appT2GetConnectInfo(int _id){
        return FSystemClientManager.get().appT2GetConnectInfo(_id);
    }

    public int appOttDisconnectServer(int _id) {
        return FSystemClientManager.get().appOttDisconnectServer(_id);
    }

    public int appM3uDestroy(int _id) {
        return FSystemClientManager.get().appM3uDestroy(_id);
    }

    public int appT2Disconnect(int sat_id){
        return FSystemClientManager.get().appT2Disconnect(sat_id);
    }

    public boolean molUpdatePortalServer(int _id, String server_nickname, String server_url, String server_username, String server_password, String server_key, String server_sn, String server_key2, int serverDepth, String channelMapFile){
        // The molUpdate methods report a boolean, whereas the matching molAdd methods further down
        // return an int.
        return FSystemClientManager.get().molUpdatePortalServer(_id, server_nickname, server_url, server_username, server_password, server_key, server_sn, server_key2, serverDepth, channelMapFile);
    }

    public int appOttSetPincode(int _id, int svcType, String old_pincode, String pincode){
        return FSystemClientManager.get().appOttSetPincode(_id, svcType, old_pincode, pincode);
    }

    public boolean molUpdatePlaylistServer(int _id, String filename, String filepath, String url, String search, String sort, String nickname, int serverDepth, String channelMapFile){
        return FSystemClientManager.get().molUpdatePlaylistServer(_id, filename, filepath, url, search, sort, nickname, serverDepth, channelMapFile);
    }

    public boolean molUpdateDvbT2Server4Scan(int _id, String nickname, String scan_region, String pincode, String channelMapFile){
        return FSystemClientManager.get().molUpdateDvbT2Server4Scan(_id, nickname, scan_region, pincode, channelMapFile);
    }

    public Bundle getOttServerInfo(int _id, int svcType) {
        return FSystemClientManager.get().getOttServerInfo(_id, svcType);
    }

    public Bundle getOttLiveGroup(int id, int svcType, int bouquetId) {
        return FSystemClientManager.get().getOttLiveGroup(id, svcType, bouquetId);
    }

    public List<ServiceInfo> getOttLiveFavList(int _id, int svcType, int groupId, boolean isZappingMode) {
        return FSystemClientManager.get().getOttLiveFavList(_id, svcType, groupId, isZappingMode);
    }

    public List<ServiceInfo> getDvbT2LiveFavList(int mainSub, int svcType, int groupId, boolean isZappingMode) {
        return FSystemClientManager.get().getDvbT2LiveFavList(mainSub, svcType, groupId, isZappingMode);
    }

    public int getConfig(int configTitle){
        return FSystemClientManager.get().getConfig(configTitle);
    }

    public int setConfig(int configTitle, int configValue){
        return FSystemClientManager.get().setConfig(configTitle, configValue);
    }

    public static boolean isTimeShiftConfigEnabled() {
        // Time shift counts as enabled only when the config value is exactly 0; a stored 2, or any
        // other nonzero value, reads as disabled.
        boolean timeShiftLiveTvConfigEnabled =  (MOLTvManager.getInstance().getConfig(TConfig.CFG_Pvr_TimeshiftStart) == 0);
        Clog.d(TAG, "isTimeShiftConfigEnabled : " + timeShiftLiveTvConfigEnabled);
        return timeShiftLiveTvConfigEnabled;
    }

    public static void setTimeShiftConfigEnabled(boolean enabled) {
        // Writes 0 for enabled and 2 for disabled, matching the zero test in
        // isTimeShiftConfigEnabled. The setConfig result is discarded.
        MOLTvManager.getInstance().setConfig(TConfig.CFG_Pvr_TimeshiftStart, (enabled) ? 0 : 2);
    }

    public boolean isCcConfigEnabled(){
        // Only a stored value of exactly 1 reads as enabled; 0 or any other value gives false.
        return (getConfig(TConfig.CFG_Etc_CloseCaption) == 1);
    }

    public void setCcConfigEnable(boolean enable){
        // Writes 1 or 0 through the client manager directly rather than through this class's
        // setConfig; the effect is the same and the return code is discarded.
        FSystemClientManager.get().setConfig(TConfig.CFG_Etc_CloseCaption, (enable) ? 1 : 0);
    }

    public int appTimeConfigure(int useGmt, int manualGmt, int summerTime){
        return FSystemClientManager.get().appTimeConfigure(useGmt, manualGmt, summerTime);
    }

    public List<StorageInfo> getStorageInfoList(){
        return FSystemClientManager.get().getStorageInfoList();
    }

    public Bundle appOttGetDevice(int _id){
        return FSystemClientManager.get().appOttGetDevice(_id);
    }

    public String getMacAddress(){
        return FSystemClientManager.get().getMacAddress();
    }

    public String getSerialNumber(){
        return FSystemClientManager.get().getSerialNumber();
    }

    public int appStorageRecordPath(String path){
        return FSystemClientManager.get().appStorageRecordPath(path);
    }

    public int appStorageTimeshiftPath(String path){
        return FSystemClientManager.get().appStorageTimeshiftPath(path);
    }

    public int appOttSetComplain(int _id, int mainSub, int svcType, int svcIdx, int isPvrNotify, String messageString){
        return FSystemClientManager.get().appOttSetComplain(_id, mainSub, svcType, svcIdx, isPvrNotify, messageString);
    }

    public int appSetProperty(String key, String value){
        return FSystemClientManager.get().appSetProperty(key, value);
    }

    public int getOttEpgCatchupPage(int _id, int svcType, long timestamp, String channelId, int intervalMinutes){
        return FSystemClientManager.get().getOttEpgCatchupPage(_id, svcType, timestamp, channelId, intervalMinutes);
    }

    public int appOttEpgGetCatchupUrl(int _id, int svcType, String sid, long chid, String dateFormat, int fromNowTimeSec){
        return FSystemClientManager.get().appOttEpgGetCatchupUrl(_id, svcType, sid, chid, dateFormat, fromNowTimeSec);
    }

    public int getOttEpgCatchup(int _id, int svcType, long catchupDay, String cid, int eventId) {
        return FSystemClientManager.get().getOttEpgCatchup(_id, svcType, catchupDay, cid, eventId);
    }

    public int appClearAllEpgData(){
        return FSystemClientManager.get().appClearAllEpgData();
    }

    public int getOttEpgAll(int _id, int svcType){
        return FSystemClientManager.get().getOttEpgAll(_id, svcType);
    }

    public int getOttEpgCatchupWeek(int _id, int svcType){
        return FSystemClientManager.get().getOttEpgCatchupWeek(_id, svcType);
    }

    public int getOttEpgShort(int _id, int svcType, long channelId, boolean isM3U){
        return FSystemClientManager.get().getOttEpgShort(_id, svcType, channelId, isM3U);
    }

    public int appOttGetRealVodUrl(int mainSub, int svcType, int num, int catchUpStartTime, int retVal, boolean canPlay, String msg){
        return FSystemClientManager.get().appOttGetRealVodUrl(mainSub, svcType, num, catchUpStartTime, retVal, canPlay, msg);
    }

    public int appOttGetVodMultiDepthList(int _id, int svcType, String subDepth, int count, String vodId, String categoryId, int lastMinutesFromCatchUp, String updatedTimeStamp, boolean autoConnect){
        return FSystemClientManager.get().appOttGetVodMultiDepthList(_id, svcType, subDepth, count, vodId, categoryId, lastMinutesFromCatchUp, updatedTimeStamp, autoConnect);
    }

    public int appOttFavServiceSync(int port, int indexType, int adjustType, int hasTunerInfo, int svcSize, int[] svcInfo, String strPort2) {
        // svcSize is passed as given and is not checked against svcInfo.length here.
        return FSystemClientManager.get().appOttFavServiceSync(port, indexType, adjustType, hasTunerInfo, svcSize, svcInfo, strPort2);
    }

    public int appCCSetTrack(int trackOnOff) {
        return FSystemClientManager.get().appCCSetTrack(trackOnOff);
    }

    public int appOttClearLiveFavList(int adjustType) {
        return FSystemClientManager.get().appOttClearLiveFavList(adjustType);
    }

    public int appM3uClearLiveFavList(int reloadMode){
        return FSystemClientManager.get().appM3uClearLiveFavList(reloadMode);
    }

    public int appModifyFavorite(int moveType, int svcType) {
        return FSystemClientManager.get().appModifyFavorite(moveType, svcType);
    }

    public Bundle appGetFavoriteItem() {
        return FSystemClientManager.get().appGetFavoriteItem();
    }

    public int appAvSetVFormat(int optionItemNumber) {
        return FSystemClientManager.get().appAvSetVFormat(optionItemNumber);
    }

    public int appOttSetBuffTime(int notifyMode, int retType, int type) {
        return FSystemClientManager.get().appOttSetBuffTime(notifyMode, retType, type);
    }

    public boolean isWakeupFirstKeyInput() {
        return FSystemClientManager.get().isWakeupFirstKeyInput();
    }

    public void setWakeupFirstKeyInput(boolean enable) {
        FSystemClientManager.get().setWakeupFirstKeyInput(enable);
    }

    public int appSetKeyInputHistory(int keyInput) {
        return FSystemClientManager.get().appSetKeyInputHistory(keyInput);
    }

    public Bundle appGetChInfo(int indicator, int arg) {
        return FSystemClientManager.get().appGetChInfo(indicator, arg);
    }

    public Bundle getOttServiceInfoList(int _id, int svcType, int ottTunerId, int bouquetId, int sortNumber , boolean setId, int groupId ) {
        return FSystemClientManager.get().getOttServiceInfoList(_id, svcType, ottTunerId, bouquetId, sortNumber, setId, groupId);
    }

    public Bundle appChannelChange(int ottTunerId, int num, int fastZap, int reserved, boolean isConnectPlayer, boolean checkSqoe, int isLocked) {
        // Passes all seven arguments through unchanged and returns the service's Bundle untouched;
        // callers read the result keys themselves.
        return FSystemClientManager.get().appChannelChange(ottTunerId, num, fastZap, reserved, isConnectPlayer, checkSqoe, isLocked);
    }

    public int appChannelStop(int ottTunerId) {
        return FSystemClientManager.get().appChannelStop(ottTunerId);
    }

    public int appSvcEditList(int cmd, int svcType, int[] svcIndex, int svCount, int targetLoca) {
        // svCount is passed through unchanged and is not checked against svcIndex.length here.
        return FSystemClientManager.get().appSvcEditList(cmd, svcType, svcIndex, svCount, targetLoca);
    }

    public int setOttLiveLock(int svcType, int mainSub, int ottTunerId, int startNumber, int lockFlag) {
        return FSystemClientManager.get().setOttLiveLock(svcType, mainSub, ottTunerId, startNumber, lockFlag);
    }

    public void changeState(int appState, int option){
        FSystemClientManager.get().changeState(appState, option);
    }

    public Bundle appGetSignalLevel(int tunerId, int period){
        return FSystemClientManager.get().appGetSignalLevel(tunerId, period);
    }

    public Bundle appOttGetLiveTimeshiftUrl(int _id, int svcType, long catchupDay){
        return FSystemClientManager.get().appOttGetLiveTimeshiftUrl(_id, svcType, catchupDay);
    }

    public Bundle appGetVideoInfoExt(int type){
        return FSystemClientManager.get().appGetVideoInfoExt(type);
    }

    public int appSetAVOutput(int type, int value) {
        return FSystemClientManager.get().appSetAVOutput(type, value);
    }

    public Bundle appGetSoundMode() {
        return FSystemClientManager.get().appGetSoundMode();
    }

    public int appSetSoundMode(int value) {
        return FSystemClientManager.get().appSetSoundMode(value);
    }

    public int appPvrSetRecordDuration(int timeshiftMinute, int durNoLimit, int minuteOrSecond) {
        return FSystemClientManager.get().appPvrSetRecordDuration(timeshiftMinute, durNoLimit, minuteOrSecond);
    }

    public int molAddDvbT2Server4Scan (String nickname, String scan_region, String pincode, String channelMapFile) {
        // Adding a server returns an int from the service, while the matching molUpdate call
        // returns a boolean.
        return FSystemClientManager.get().molAddDvbT2Server4Scan(nickname, scan_region, pincode, channelMapFile);
    }

    public int molAddPlaylistServer(String filename, String filepath, String url, String search, String sort, String nickname, int serverDepth, String channelMapFile){
        return FSystemClientManager.get().molAddPlaylistServer(filename, filepath, url, search, sort, nickname, serverDepth, channelMapFile);
    }

    public int appOttGetSubscription(int _id, int svcType){
        return FSystemClientManager.get().appOttGetSubscription(_id, svcType);
    }

    public boolean molUpdatePortalServerReserve(int _id, String reserved1, String reserved2, String reserved3, String reserved4, String reserved5) {
        return FSystemClientManager.get().molUpdatePortalServerReserve(_id, reserved1, reserved2, reserved3, reserved4, reserved5);
    }

    public boolean molUpdatePortalServerPrefixMac (int _id, String prefixMac){
        return FSystemClientManager.get().molUpdatePortalServerPrefixMac(_id, prefixMac);
    }

    public boolean molRemoveServer(int _id) {
        return FSystemClientManager.get().molRemoveServer(_id);
    }

    public int appOttRemoveServer(int port) {
        return FSystemClientManager.get().appOttRemoveServer(port);
    }

    public int appM3uRemovePortal(int _id) {
        return FSystemClientManager.get().appM3uRemovePortal(_id);
    }

    public int appScanChangeTpCountry(int option){
        return FSystemClientManager.get().appScanChangeTpCountry(option);
    }

    public boolean molUpdateDvbT2Server4Import(int _id, String filename, String filepath, String channelMapFile){
        return FSystemClientManager.get().molUpdateDvbT2Server4Import(_id, filename, filepath, channelMapFile);
    }

    public int molAddDvbT2Server4Import(String filename, String filepath, String channelMapFile){
        // Same int-returning pattern as the other molAdd methods, for a DVB-T2 import entry built
        // from a file name, path and channel map file.
        return FSystemClientManager.get().molAddDvbT2Server4Import(filename, filepath, channelMapFile);
    }

    public int appInitSvcFromLameDB(String pathMode){
        return FSystemClientManager.get().appInitSvcFromLameDB(pathMode);
    }

    public int appT2RemovePortal(int _id) {
        return FSystemClientManager.get().appT2RemovePortal(_id);
    }

    public int appSignalBeep(int m_beep, int m_cmd, int m_index){
        return FSystemClientManager.get().appSignalBeep(m_beep, m_cmd, m_index);
    }

    public int appSetTScanParam(int m_tuner, int m_servicetype, int m_channel, int m_freq, int m_prid, int m_beep_period, int m_diseqc_onoff, int m_lnb_power, int m_progress_time){
        return FSystemClientManager.get().appSetTScanParam(m_tuner, m_servicetype, m_channel, m_freq, m_prid, m_beep_period, m_diseqc_onoff, m_lnb_power, m_progress_time);
    }

    public Bundle appGetTScanTuner() {
        return FSystemClientManager.get().appGetTScanTuner();
    }

    public int appTScanStart() {
        return FSystemClientManager.get().appTScanStart();
    }

    public int appOttSetGroupAttr(int _id, int cType, int lockFlag, int hideExisting) {
        return FSystemClientManager.get().appOttSetGroupAttr(_id, cType, lockFlag, hideExisting);
    }

    public int appM3uSetGroupAttr(int _id, int cType, int lockFlag, int hideExisting) {
        return FSystemClientManager.get().appM3uSetGroupAttr(_id, cType, lockFlag, hideExisting);
    }

    public int appOttSvcGetGroup(int svcType, int svcIndex) {
        return FSystemClientManager.get().appOttSvcGetGroup(svcType, svcIndex);
    }

    public boolean molUpdatePlaylistServerReserve(int _id, String reserved1, String reserved2, String reserved3, String reserved4, String reserved5){
        return FSystemClientManager.get().molUpdatePlaylistServerReserve(_id, reserved1, reserved2, reserved3, reserved4, reserved5);
    }

    public int appCpuRepair(){
        return FSystemClientManager.get().appCpuRepair();
    }

    public boolean isAliveCheck() {
        return FSystemClientManager.get().isAliveCheck();
    }

    public Bundle appStorageGetTsFileInfo(String fileName){
        return FSystemClientManager.get().appStorageGetTsFileInfo(fileName);
    }

    public int appSystemFunc(String logDir){
        return FSystemClientManager.get().appSystemFunc(logDir);
    }

    public int molAddPortalServer(String server_nickname, String server_url, String server_username, String server_password, String server_key, String server_sn, String server_key2, int serverDepth, String channelMapFile) {
        return FSystemClientManager.get().molAddPortalServer(server_nickname, server_url, server_username, server_password, server_key, server_sn, server_key2, serverDepth, channelMapFile);
    }

    public int appOttGetVodGroupList(int _id, int mode, boolean isSeries) {
        return FSystemClientManager.get().appOttGetVodGroupList(_id, mode, isSeries);
    }

    public int appOttGetVodFindItem(int _id, int mode, boolean isSeries){
        return FSystemClientManager.get().appOttGetVodFindItem(_id, mode, isSeries);
    }

    public int appOttGetVodChannelList(int _id, int catId, String filterType, int count, String search, boolean isSeries) {
        return FSystemClientManager.get().appOttGetVodChannelList(_id, catId, filterType, count, search, isSeries);
    }

    public int appOttGetVodFilteredList(int _id, int catId, String filterType, int count, String sort, String abc, String year, String genre, boolean isSeries) {
        return FSystemClientManager.get().appOttGetVodFilteredList(_id, catId, filterType, count, sort, abc, year, genre, isSeries);
    }

    public int appGetPrefixedSatIdx(int svcType){
        return FSystemClientManager.get().appGetPrefixedSatIdx(svcType);
    }

    public int appAlarmSetItemV2(int alarmNo, int alarmMode, int alarmDays, int alarmStartTime, int alarmEndTime, int alarmService, int confirmMsg, int alarmSvcType, int alarmSvcNum, int alarmServiceType, int alarmEventId, String alarmEventName){
        // Takes the nine appAlarmSetItem fields in the same order, followed by three extra values:
        // a service type, an event id and an event name.
        return FSystemClientManager.get().appAlarmSetItemV2(alarmNo, alarmMode, alarmDays, alarmStartTime, alarmEndTime, alarmService, confirmMsg, alarmSvcType, alarmSvcNum, alarmServiceType, alarmEventId, alarmEventName);
    }

    public Bundle appSysReadFile(String filePath){
        return FSystemClientManager.get().appSysReadFile(filePath);
    }

    public int appPvrStartRecord_ExtRecord(int m_timeshiftStartTime, String m_eventName, int recordType){
        return FSystemClientManager.get().appPvrStartRecord_ExtRecord(m_timeshiftStartTime, m_eventName, recordType);
    }

    public int appPvrStopCmd_ExtRecord(int m_mainsub, int index){
        return FSystemClientManager.get().appPvrStopCmd_ExtRecord(m_mainsub, index);
    }

    public int appAlarmAbort(int alarmNo){
        return FSystemClientManager.get().appAlarmAbort(alarmNo);
    }

    public int appAlarmSkipWeeklySchedule(int alarmNo, int dayOfWeek){
        return FSystemClientManager.get().appAlarmSkipWeeklySchedule(alarmNo, dayOfWeek);
    }

    public int appOttGetRealLiveUrl(int svcType, int servIdx){
        return FSystemClientManager.get().appOttGetRealLiveUrl(svcType, servIdx);
    }

    public int requestExtractRecImg(String[] recPaths, boolean removeMarkerFile) {
        // The array of recording paths is handed to the service as is; this method neither copies
        // nor checks it.
        return FSystemClientManager.get().requestExtractRecImg(recPaths, removeMarkerFile);
    }

    public Bundle appGetAudioTrack(){
        return FSystemClientManager.get().appGetAudioTrack();
    }

    public Bundle appGetSubtitleTrack(){
        return FSystemClientManager.get().appGetSubtitleTrack();
    }

    public int appSetAudioTrack(int track){
        return FSystemClientManager.get().appSetAudioTrack(track);
    }

    public int appSetSubtitleTrack(int track){
        return FSystemClientManager.get().appSetSubtitleTrack(track);
    }

    // for Android Tuner
    public int notifyTunerAttached(boolean isAttached) {
        // The service takes an int flag, so true is sent as 1 and false as 0.
        return FSystemClientManager.get().appSetAndroidTunerAttached(isAttached ? 1 : 0);
    }

    public int notifyTunerLocked(boolean isLocked, int frequency, int bandwidth) {
        // The lock flag is sent as 1 or 0; frequency and bandwidth pass through unchanged.
        return FSystemClientManager.get().appSetAndroidTunerLockStatus(isLocked ? 1 : 0,
                frequency, bandwidth);
    }

    public int appStartUdpTs(int serviceType, int svcId, int tsId, int orgNetId, int tpId, String ip,
            String port) {
        // The service answers with a Bundle instead of a plain code; this method reduces it to a
        // single int.
        Bundle bundle = FSystemClientManager.get()
                .appStartUdpTs(serviceType, svcId, tsId, orgNetId, tpId, ip, port);
        // Bundle.getInt returns 0 for a missing key, so a reply without a result entry is treated
        // as success.
        int result = bundle.getInt("result");
        int evtCode = -1;
        // Only a result of 0 exposes evt_code. For example, result 0 with evt_code 7 returns 7,
        // while result 3 returns -1 and evt_code is never read.
        if (result == 0) {
            evtCode = bundle.getInt("evt_code");
        }
        return evtCode;
    }

    public boolean appStopUdpTs(int evtCode) {
        // Returns true only when the service reports exactly 0; evtCode is the value returned
        // earlier by appStartUdpTs.
        return FSystemClientManager.get().appStopUdpTs(evtCode) == 0;
    }

    public int appUpdateUdpTs(int evtCode, int serviceType, int svcId, int tsId, int orgNetId, int tpId) {
        // evtCode identifies the stream started by appStartUdpTs; the new service and transport
        // identifiers are sent with it, and the service's int result is returned unchanged.
        return FSystemClientManager.get().appUpdateUdpTs(evtCode, serviceType, svcId, tsId, orgNetId, tpId);
    }

    /**
     * Get the extra recording time, kept in the low byte of config 58.
     *
     * @return the extra recording time in minutes.
     */
    public static int getExtraRecordingTimeMinute() {
        int value = MOLTvManager.getInstance().getConfig(TConfig.CFG_Pvr_ExtraRecording);
        // Masking with 0xFF keeps bits 0 to 7, so the result is always 0 to 255 and higher bits
        // are ignored. For example, a stored 0x0A1E returns 0x1E, which is 30.
        return value & 0xFF;
    }
}
