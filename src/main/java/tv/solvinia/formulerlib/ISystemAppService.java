/*
 * Lists the calls the system TV service offers and ties them to a binder the same way as the other
 * service interfaces: the service subclasses Stub and a caller gets an implementation from
 * Stub.asInterface. Every method of INormalAppService appears here with the same name, return type
 * and parameter types, often under other parameter names, and the rest exist only here. Parameter
 * names are not part of a Java method's signature, so values go by position. Name order follows
 * character code, so appPvrStartRecord3 comes before appPvrStartRecord_ExtRecord and
 * appSysSetFactoryFlag before appSystemFunc.
 */
package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.List;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceDetailInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.formulerlib.model.StorageInfo;

/**
 * The system TV service's binder interface (package tv.solvinia.service.real), as FSystemClientManager
 * calls it. The methods are listed by name; a method's transaction code is FIRST_CALL_TRANSACTION plus
 * its place in that order. Arguments and results cross the binder with Parcel.writeValue/readValue,
 * listeners as their binders.
 */
public interface ISystemAppService extends IInterface {
    /**
     * These listener add and remove calls have the same signatures as in INormalAppService.
     */
    boolean addStorageListener(ITVStorageListener listener) throws RemoteException;
    boolean addTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener) throws RemoteException;
    boolean addTVServiceStateChangeListener(ITVServiceStateChangeListener listener) throws RemoteException;
    int appAlarmAbort(int nIndex) throws RemoteException;
    int appAlarmConfirm(int nIndex, int bActive) throws RemoteException;
    int appAlarmDelete(int nIndex) throws RemoteException;
    int appAlarmDeleteItem(int nIndex) throws RemoteException;
    /**
     * Slots two to eight, chType through nDuration, carry the same names as in appAlarmSetItem;
     * only the first and last slots differ.
     */
    Bundle appAlarmGetConflictList(int nNew, int chType, int nCh, int nYear, int nDate, int nHour, int nMin, int nDuration, int nTimerId) throws RemoteException;
    Bundle appAlarmGetFreeSlot() throws RemoteException;
    Bundle appAlarmGetItem(int nIndex) throws RemoteException;
    Bundle appAlarmGetList() throws RemoteException;
    int appAlarmResolveConflict(int nAlarmId) throws RemoteException;
    /**
     * appAlarmSetItemV2 and appAlarmSetItemV2Event put action in the second slot, moving chType
     * and everything after it one place right compared with appAlarmSetItem. Both Event forms add
     * repeat and the String nEventId at the end.
     */
    int appAlarmSetItem(int nIndex, int chType, int nCh, int nYear, int nDate, int nHour, int nMin, int nDuration, int fullPath) throws RemoteException;
    int appAlarmSetItemEvent(int nIndex, int chType, int nCh, int nYear, int nDate, int nHour, int nMin, int nDuration, int fullPath, int repeat, String nEventId) throws RemoteException;
    int appAlarmSetItemV2(int nIndex, int action, int chType, int nCh, int nYear, int nDate, int nHour, int nMin, int nDuration, int fullPath) throws RemoteException;
    int appAlarmSetItemV2Event(int nIndex, int action, int chType, int nCh, int nYear, int nDate, int nHour, int nMin, int nDuration, int fullPath, int repeat, String nEventId) throws RemoteException;
    int appAlarmSkipWeeklySchedule(int nIndex, int nCurrWeekday) throws RemoteException;
    int appAvSetVFormat(int framerate) throws RemoteException;
    /**
     * Pairs with appRestoreAlldata: both take one String path and return an int, and neither is in
     * INormalAppService.
     */
    int appBackupAlldata(String usb_path) throws RemoteException;
    int appCCSetTrack(int ccOption) throws RemoteException;
    int appCScanStart() throws RemoteException;
    Bundle appChannelChange(int listType, int channelId, int tuner_id, int mode, boolean tuneTimeOut, boolean check_scramble_sync, int mhegState) throws RemoteException;
    int appChannelStop(int select_option) throws RemoteException;
    int appClearAllEpgData() throws RemoteException;
    int appCpuRepair() throws RemoteException;
    /**
     * Starts a run of no-argument Bundle getters from appGetAVInfo to appGetBootReason; of these,
     * only appGetAccountInfo also appears in INormalAppService.
     */
    Bundle appGetAVInfo() throws RemoteException;
    Bundle appGetAVPIDInfo() throws RemoteException;
    Bundle appGetAccountInfo() throws RemoteException;
    /**
     * Read here as a Bundle and set with one int through appSetAudioTrack; appGetSubtitleTrack and
     * appSetSubtitleTrack follow the same pattern.
     */
    Bundle appGetAudioTrack() throws RemoteException;
    Bundle appGetBootReason() throws RemoteException;
    Bundle appGetCScanTpList() throws RemoteException;
    Bundle appGetCScanTuner() throws RemoteException;
    Bundle appGetChInfo(int serviceType, int serviceId) throws RemoteException;
    Bundle appGetFavoriteItem() throws RemoteException;
    Bundle appGetOtpInfo() throws RemoteException;
    int appGetPrefixedSatIdx(int listType) throws RemoteException;
    Bundle appGetSatTpInfo() throws RemoteException;
    Bundle appGetServiceState(int p0) throws RemoteException;
    Bundle appGetSignalLevel(int frontendType, int dummy) throws RemoteException;
    Bundle appGetSoundMode() throws RemoteException;
    Bundle appGetSubtitleTrack() throws RemoteException;
    Bundle appGetTScanTpList() throws RemoteException;
    Bundle appGetTScanTuner() throws RemoteException;
    int appGetTunerLockStatus(int tunerIndex) throws RemoteException;
    Bundle appGetUsingTunerInfo() throws RemoteException;
    Bundle appGetVideoInfoExt(int infoType) throws RemoteException;
    int appInitSvcFromLameDB(String filepath) throws RemoteException;
    /**
     * The three multi-view calls exist only here: start takes four ints, stop takes one, and the
     * status read takes none.
     */
    Bundle appIptvGetMultiViewStatus() throws RemoteException;
    int appIptvStartMultiView(int serviceType, int portalDbId, int streamIndex, int decoderIndex) throws RemoteException;
    int appIptvStopMultiView(int decoder) throws RemoteException;
    int appIsWrongALARMPowerOn() throws RemoteException;
    int appM3uClearLiveFavList(int portalType) throws RemoteException;
    int appM3uDestroy(int isForReload) throws RemoteException;
    int appM3uReload(int portalType) throws RemoteException;
    int appM3uRemovePortal(int portalType) throws RemoteException;
    int appM3uSetGroupAttr(int portalType, int groupId, int isEpgEnabled, int isLocked) throws RemoteException;
    int appM3uSetScanParam(int dbId, int isLimitedEpgEnabled, String limitedEpgGroupIds, int isAutoCreateGroupEnabled, String scanUrl) throws RemoteException;
    int appM3uStartScan() throws RemoteException;
    int appM3uStartScanLast(int portalType, int isReload) throws RemoteException;
    int appModifyFavorite(int groupType, int channelId) throws RemoteException;
    int appOttClearLiveFavList(int portalType) throws RemoteException;
    /**
     * Takes nine arguments: two ints, four Strings and three ints. Since only types are checked,
     * swapping ip and port still compiles and is sent as written.
     */
    int appOttConnectserverLast(int dbId, int portalType, String ip, String port, String id, String username, int security, int remote, int isReload) throws RemoteException;
    int appOttDisconnectServer(int portalType) throws RemoteException;
    /**
     * currentEpochTime is the only long, so an int argument widens without a cast.
     */
    int appOttEpgGetCatchupUrl(int portalType, int svcId, String title, long currentEpochTime, String unused, int isTimeshift) throws RemoteException;
    int appOttFavServiceSync(int portalType, int durationtime, int counts, int groupId, int groupType, int[] selectedSvcIds, String favName) throws RemoteException;
    Bundle appOttGetBuffTime(int portalId) throws RemoteException;
    Bundle appOttGetDevice(int resType) throws RemoteException;
    Bundle appOttGetLiveTimeshiftUrl(int serverId, int serviceId, long cmd) throws RemoteException;
    int appOttGetRealLiveUrl(int portalType, int svcId) throws RemoteException;
    int appOttGetRealVodUrl(int portalType, int groupId, int channelId, int serialNumber, int type, boolean isSeries, String seasons) throws RemoteException;
    int appOttGetServerDbId() throws RemoteException;
    int appOttGetSubscription(int portalType, int isCheckAuth) throws RemoteException;
    int appOttGetVodChannelList(int portalType, int groupId, String sortBy, int order, String filter, boolean forReload) throws RemoteException;
    int appOttGetVodFilteredList(int portalType, int groupId, String sortBy, int order, String category, String letter, String search, String regdate, boolean forReload) throws RemoteException;
    int appOttGetVodFindItem(int serverId, int vodId, boolean positiveRequest) throws RemoteException;
    int appOttGetVodGroupList(int portalId, int groupType, boolean forReload) throws RemoteException;
    int appOttGetVodMultiDepthList(int portalType, int groupId, String sortBy, int order, String categoryIds, String search, int pageSize, String regdate, boolean forReload) throws RemoteException;
    /**
     * The VodTs calls exist only here. appOttStartVodTs and appOttUpdateVodTs both take portalType
     * and filePath, appOttSeekVodTs takes an int, appOttSetVodPause a boolean and appOttStopVodTs
     * nothing, and this position read returns a Bundle.
     */
    Bundle appOttGetVodTsPosition() throws RemoteException;
    int appOttGroupSync(int portalType, int isanditem, int groupId) throws RemoteException;
    int appOttReload(int portalType, int isReload) throws RemoteException;
    int appOttRemoveServer(int portalType) throws RemoteException;
    int appOttSaveReserveFile(String p0) throws RemoteException;
    int appOttSeekVodTs(int seekTime) throws RemoteException;
    int appOttSetBuffTime(int portalId, int type, int multiple) throws RemoteException;
    int appOttSetComplain(int groupType, int complainType, int channelId, int complainReason, int complainReasonText, String countryCode) throws RemoteException;
    int appOttSetDevice(int deviceType, String ntpIP, String currentSolviniaIp) throws RemoteException;
    int appOttSetGroupAttr(int portalType, int groupId, int isEpgEnabled, int isLocked) throws RemoteException;
    int appOttSetPincode(int portalType, int isLockEnabled, String oldPincode, String newPincode) throws RemoteException;
    int appOttSetVodPause(boolean isPaused) throws RemoteException;
    int appOttStartVodTs(int portalType, String filePath) throws RemoteException;
    int appOttStopVodTs() throws RemoteException;
    int appOttSvcGetGroup(int isServerSave, int portalType) throws RemoteException;
    int appOttUpdateVodTs(int portalType, String filePath) throws RemoteException;
    /**
     * Power control exists only here: appPowerControl takes a mode and onTimer, getPowerMode reads
     * an int, and setPowerMode writes one with no result.
     */
    int appPowerControl(int mode, int onTimer) throws RemoteException;
    Bundle appPvrGetContinuePlay(String mode) throws RemoteException;
    Bundle appPvrGetPlaybackInfo(int infoType) throws RemoteException;
    /**
     * appPvrGetPlaybackTime and appPvrGetRecTime have the same shape: two ints in and a Bundle
     * out.
     */
    Bundle appPvrGetPlaybackTime(int p0, int p1) throws RemoteException;
    Bundle appPvrGetRecTime(int p0, int p1) throws RemoteException;
    Bundle appPvrGetRecordInfo(int infoType) throws RemoteException;
    /**
     * Unlike most setters here, this one answers with a Bundle rather than an int.
     */
    Bundle appPvrSetPlayPause(int playState) throws RemoteException;
    int appPvrSetPlayPosition(int seekDirection, int conserveSkipDuration) throws RemoteException;
    int appPvrSetRecordDuration(int tuner, int hour, int min) throws RemoteException;
    int appPvrSetTrickMode(int direction) throws RemoteException;
    int appPvrStartPb(String param_cmd, int option) throws RemoteException;
    /**
     * There are four record-start forms: one with no arguments, one taking (int, String), and two
     * taking (int, String, int). Those two, appPvrStartRecord3 and appPvrStartRecord_ExtRecord,
     * accept the same types, so arguments meant for one compile against the other. Only the
     * _ExtRecord form is also in INormalAppService.
     */
    int appPvrStartRecord() throws RemoteException;
    int appPvrStartRecord2(int result_indicator, String device_name) throws RemoteException;
    int appPvrStartRecord3(int startMode, String recordingType, int durationSec) throws RemoteException;
    int appPvrStartRecord_ExtRecord(int tuner, String path, int schConflict) throws RemoteException;
    /**
     * Returns a Bundle, while appPvrStopCmd_ExtRecord returns an int.
     */
    Bundle appPvrStopCmd(int stopMode, int pvrStopLevel) throws RemoteException;
    int appPvrStopCmd_ExtRecord(int tuner, int schConflict) throws RemoteException;
    int appRestoreAlldata(String usb_path) throws RemoteException;
    int appScanChangeTpCountry(int countryCode) throws RemoteException;
    int appSendStbLog(String data) throws RemoteException;
    int appSetAVOutput(int outputType, int value) throws RemoteException;
    int appSetAndroidTunerAttached(int attached) throws RemoteException;
    int appSetAndroidTunerLockStatus(int locked, int frequency, int bandwidth) throws RemoteException;
    int appSetAudioTrack(int track) throws RemoteException;
    int appSetCScanParam(int id, int freq, int sr, int qam, int network_search, int network_pid, int fec, int low_tp_start_freq, int low_tp_end_freq) throws RemoteException;
    int appSetKeyInputHistory(int enable) throws RemoteException;
    /**
     * Both arguments are Strings, so code and value can be swapped without a compile error.
     */
    int appSetProperty(String code, String value) throws RemoteException;
    int appSetSoundMode(int soundMode) throws RemoteException;
    int appSetSportsMode(int portalType) throws RemoteException;
    int appSetSubtitleTrack(int track) throws RemoteException;
    int appSetTScanParam(int rfType, int satId, int offset, int lof_low, int lof_high, int intialFreq, int endFreq, int lock_freq, int lock_sr) throws RemoteException;
    int appSignalBeep(int status, int on_delay_ms, int off_delay_ms) throws RemoteException;
    int appSoftwareUpdate(String updateFilePath) throws RemoteException;
    Bundle appStartUdpTs(int serviceType, int svcId, int tsId, int orgNetId, int tpId, String ip, String port) throws RemoteException;
    int appStatusNetwork(int devType, int devStatus, int connProcessStatus) throws RemoteException;
    int appStopUdpTs(int evtCode) throws RemoteException;
    int appStorageDetect(String filepath) throws RemoteException;
    Bundle appStorageGetTsFileInfo(String filePath) throws RemoteException;
    /**
     * Takes four Strings in a row (source, path, filesystem and option); any order compiles, so
     * only their position tells them apart.
     */
    int appStorageMount(String mounting_src, String mounting_path, String mounting_filesystem, String mounting_option) throws RemoteException;
    int appStorageRecordPath(String dummy0) throws RemoteException;
    int appStorageTimeshiftPath(String dummy0) throws RemoteException;
    int appStorageUmount(String unmounting_path) throws RemoteException;
    /**
     * num_target travels as its own argument; nothing in this declaration ties it to the length of
     * target_list.
     */
    int appSvcEditList(int listType, int editType, int[] target_list, int num_target, int option) throws RemoteException;
    int appSwapMainSub(int mainSubIndex, int lastMainSubStatus) throws RemoteException;
    /**
     * The four appSys calls all return a Bundle, even appSysIsFactoryMode and
     * appSysSetFactoryFlag, while appSystemFunc, next by character code, returns an int.
     */
    Bundle appSysGetSTBSerial() throws RemoteException;
    Bundle appSysIsFactoryMode() throws RemoteException;
    Bundle appSysReadFile(String filePath) throws RemoteException;
    Bundle appSysSetFactoryFlag(int mode) throws RemoteException;
    int appSystemFunc(String func) throws RemoteException;
    int appT2Connect(int serverId) throws RemoteException;
    int appT2Disconnect(int isForReload) throws RemoteException;
    Bundle appT2GetConnectInfo(int serverId) throws RemoteException;
    int appT2RemovePortal(int portalType) throws RemoteException;
    int appTScanStart() throws RemoteException;
    int appTimeConfigure(int status, int configTimer, int currSec) throws RemoteException;
    int appUSBTunerSetInfo(boolean p0, int p1, int p2, int p3, int p4) throws RemoteException;
    int appUpdateUdpTs(int evtCode, int serviceType, int svcId, int tsId, int orgNetId, int tpId) throws RemoteException;
    /**
     * changePincode, checkPincode and setMasterPincode take one String and return a boolean, and
     * getMasterPincode returns a String. None of these is in INormalAppService, whose only pincode
     * call is appOttSetPincode.
     */
    boolean changePincode(String pincode) throws RemoteException;
    void changeState(int appState, int option) throws RemoteException;
    boolean checkPincode(String pincode) throws RemoteException;
    int clearOttLiveHistory(int portalType) throws RemoteException;
    int decrypt(String filepath) throws RemoteException;
    /**
     * factoryReset and softwareReset take nothing and return an int.
     */
    int factoryReset() throws RemoteException;
    int getAppState() throws RemoteException;
    /**
     * Returns an int, whereas appGetBootReason returns a Bundle.
     */
    int getBootReasonWakeupSrc() throws RemoteException;
    int getConfig(int key) throws RemoteException;
    /**
     * Its parameters match getOttLiveFavList's here in both name and type, while INormalAppService
     * names the two lists' parameters differently.
     */
    List<ServiceInfo> getDvbT2LiveFavList(int portalType, int groupType, int groupId, boolean forScan) throws RemoteException;
    /**
     * getMacAddress and getSerialNumber return plain Strings, while appSysGetSTBSerial returns a
     * Bundle.
     */
    String getMacAddress() throws RemoteException;
    String getMasterPincode() throws RemoteException;
    int getOttEpgAll(int groupId, int svcId) throws RemoteException;
    int getOttEpgCatchup(int groupId, int svcId, long from, String serverId, int pageIndex) throws RemoteException;
    int getOttEpgCatchupPage(int groupId, int svcId, long pageIndex, String totalPageCount, int currentPageCount) throws RemoteException;
    int getOttEpgCatchupWeek(int groupId, int channelId) throws RemoteException;
    int getOttEpgChannel(int resType, int resId, int pageIndex) throws RemoteException;
    int getOttEpgShort(int resType, int resId, long time, boolean showNext) throws RemoteException;
    List<ServiceInfo> getOttLiveFavList(int portalType, int groupType, int groupId, boolean forScan) throws RemoteException;
    Bundle getOttLiveGroup(int portalType, int groupType, int refreshType) throws RemoteException;
    List<ServiceInfo> getOttLiveHistory(int portalType, int groupType, int groupId) throws RemoteException;
    Bundle getOttLiveHistoryGroup(int groupId, int serviceId, int resultType, int callerType) throws RemoteException;
    String getOttLiveIcon(int portalType, int channelId) throws RemoteException;
    Bundle getOttServerInfo(int portalType, int dbId) throws RemoteException;
    /**
     * Here the slots do not line up by name with getOttServiceInfoTotalCnt: groupType is fourth in
     * this call and second in that one, unlike in INormalAppService, where the first five match.
     */
    Bundle getOttServiceInfoList(int portalType, int from, int to, int groupType, int groupId, boolean forScan, int pageSize) throws RemoteException;
    int getOttServiceInfoTotalCnt(int portalType, int groupType, int groupId, int dummy0, int dummy1) throws RemoteException;
    int getPowerMode() throws RemoteException;
    String getSerialNumber() throws RemoteException;
    ServiceDetailInfo getServiceDetailInfo(int groupType, int groupId, int serviceId, int dummy) throws RemoteException;
    List<StorageInfo> getStorageInfoList() throws RemoteException;
    boolean isAliveCheck() throws RemoteException;
    boolean isChanghongFactory() throws RemoteException;
    /**
     * isFirstBootAfterFactoryReset, isHomeStartCompleted and isWakeupFirstKeyInput each pair with
     * a void setter taking a boolean, so a write returns no confirmation to the caller.
     */
    boolean isFirstBootAfterFactoryReset() throws RemoteException;
    boolean isHomeStartCompleted() throws RemoteException;
    boolean isWakeupFirstKeyInput() throws RemoteException;
    int molAddDvbT2Server4Import(String name, String importUrl, String liveEpgGroupIds) throws RemoteException;
    int molAddDvbT2Server4Scan(String name, String locationKey, String locationName, String liveEpgGroupIds) throws RemoteException;
    /**
     * molAddPlaylistServerFromInstaller has the same eight parameter names and types as this call.
     */
    int molAddPlaylistServer(String name, String neddsDomain, String xmltvUrl, String ntpServerAddress, String dynamicMac, String liveEpgGroupIds, int isLimitedEpgEnabled, String logoSearchQuery) throws RemoteException;
    int molAddPlaylistServerFromInstaller(String name, String neddsDomain, String xmltvUrl, String ntpServerAddress, String dynamicMac, String liveEpgGroupIds, int isLimitedEpgEnabled, String logoSearchQuery) throws RemoteException;
    /**
     * The FromInstaller form takes these nine arguments, then a boolean installerMount and a
     * String installerPlaylist.
     */
    int molAddPortalServer(String name, String address, String userId, String password, String deviceMac, String deviceDynamicMac, String deviceSerialNumber, int isSecure, String liveEpgGroupIds) throws RemoteException;
    int molAddPortalServerFromInstaller(String name, String address, String userId, String password, String deviceMac, String deviceDynamicMac, String deviceSerialNumber, int isSecure, String liveEpgGroupIds, boolean installerMount, String installerPlaylist) throws RemoteException;
    List<MolServerInfo> molGetAllServerInfos() throws RemoteException;
    int molGetServerCount() throws RemoteException;
    int molGetServerCountWithType(int svcType) throws RemoteException;
    MolServerInfo molGetServerInfo(int svcType) throws RemoteException;
    List<MolServerInfo> molGetServerInfos(int svcType) throws RemoteException;
    List<MolServerInfo> molGetServerInfosWithName(String serverName) throws RemoteException;
    List<MolServerInfo> molGetServerInfosWithNameType(String serverName, int svcType) throws RemoteException;
    List<MolServerInfo> molGetServerInfosWithUrl(int svcType, String serverUrl) throws RemoteException;
    boolean molRemoveServer(int serverId) throws RemoteException;
    /**
     * Both DvbT2 updates take serverId followed by exactly the parameters of the matching molAdd
     * call; molUpdatePortalServer does the same for molAddPortalServer.
     */
    boolean molUpdateDvbT2Server4Import(int serverId, String name, String importUrl, String liveEpgGroupIds) throws RemoteException;
    boolean molUpdateDvbT2Server4Scan(int serverId, String name, String locationKey, String locationName, String liveEpgGroupIds) throws RemoteException;
    boolean molUpdateDvbT2ServerReserve(int serverId, String serverName, String unused, String importPath, String scanUrl, String liveEpgGroupIds) throws RemoteException;
    int molUpdateInstallerPortals(String portals, int portalCount) throws RemoteException;
    /**
     * The radio and TV variants both take groupId, channelId and then a long.
     */
    boolean molUpdateLastRadioGroupAndChannel(int groupId, int channelId, long serviceType) throws RemoteException;
    boolean molUpdateLastServiceType(int serverId, int groupId) throws RemoteException;
    boolean molUpdateLastTvGroupAndChannel(int groupId, int channelId, long serviceType) throws RemoteException;
    boolean molUpdatePlaylistServer(int serverId, String username, String password, String playlistUrl, String xmltvUrl, String ntpServerAddress, String dynamicMac, int isLimitedEpgEnabled, String logoSearchQuery) throws RemoteException;
    /**
     * All three Reserve updates take serverId and five Strings under different names; catchupUrl
     * is fifth in the playlist form and fourth in the portal form.
     */
    boolean molUpdatePlaylistServerReserve(int serverId, String liveMultiEpgUrl, String epgShortUrl, String epgAllUrl, String epgChannelUrl, String catchupUrl) throws RemoteException;
    boolean molUpdatePortalServer(int serverId, String name, String address, String userId, String password, String deviceMac, String deviceDynamicMac, String deviceSerialNumber, int isSecure, String liveEpgGroupIds) throws RemoteException;
    boolean molUpdatePortalServerIndex(int serverId, int limitedEpgEnabled) throws RemoteException;
    boolean molUpdatePortalServerPrefixMac(int serverId, String epgUrlPostfixEnabled) throws RemoteException;
    boolean molUpdatePortalServerReserve(int serverId, String liveUrl, String vodUrl, String seriesUrl, String catchupUrl, String epgUrl) throws RemoteException;
    void onMediaMounted() throws RemoteException;
    void onMediaUnMounted() throws RemoteException;
    boolean removeStorageListener(ITVStorageListener listener) throws RemoteException;
    boolean removeTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener) throws RemoteException;
    boolean removeTVServiceStateChangeListener(ITVServiceStateChangeListener listener) throws RemoteException;
    int requestExtractRecImg(String[] selectedFilePaths, boolean deleteSourceAfterExtract) throws RemoteException;
    int setConfig(int id, int key_value) throws RemoteException;
    void setFirstBootAfterFactoryReset(boolean mode) throws RemoteException;
    void setHomeStartCompleted(boolean mode) throws RemoteException;
    boolean setMasterPincode(String pincode) throws RemoteException;
    /**
     * setOttLiveLock takes exactly these five int parameters, so a call to one compiles against
     * the other.
     */
    int setOttLiveFav(int groupType, int serviceId, int portalType, int isLocked, int sortOrder) throws RemoteException;
    int setOttLiveLock(int groupType, int serviceId, int portalType, int isLocked, int sortOrder) throws RemoteException;
    void setPowerMode(int mode) throws RemoteException;
    void setWakeupFirstKeyInput(boolean mode) throws RemoteException;
    int softwareReset() throws RemoteException;

    /**
     * Base class for the service side: a subclass implements every method above, and asInterface
     * is the static way in from a raw binder.
     */
    abstract class Stub extends Binder implements ISystemAppService {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.ISystemAppService";

        /**
         * Built once from the interface class when Stub loads and shared by the proxy and
         * onTransact; because it is derived from the declarations, any added, removed or renamed
         * method changes its contents.
         */
        static final Method[] METHODS = ReflectiveBinder.methods(ISystemAppService.class);

        public Stub() {
            // attachInterface files this object under DESCRIPTOR, so a same-process
            // queryLocalInterface finds it and Binder's default handling can report the
            // descriptor.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemAppService asInterface(IBinder obj) {
            // Passing null returns null; no proxy is built.
            if (obj == null) {
                return null;
            }
            // Returns the local Stub when the service runs in the caller's process, so the call
            // skips any transaction.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISystemAppService) {
                return (ISystemAppService) iin;
            }
            // Otherwise, ReflectiveBinder wraps the remote binder in a proxy for
            // ISystemAppService.
            return ReflectiveBinder.proxy(ISystemAppService.class, DESCRIPTOR, METHODS, obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transactions ReflectiveBinder does not take, signalled by false, fall through to
            // Binder.onTransact, which answers standard codes such as the descriptor query and
            // returns false for the rest.
            return ReflectiveBinder.onTransact(this, DESCRIPTOR, METHODS, code, data, reply)
                    || super.onTransact(code, data, reply, flags);
        }
    }
}
