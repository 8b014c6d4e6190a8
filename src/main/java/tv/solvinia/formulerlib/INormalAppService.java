/*
 * Lists the calls an app can make on the TV service and ties them to a binder. The service side
 * subclasses Stub and implements them, and a caller gets an implementation from Stub.asInterface
 * and uses it like a local object. Results are void, int, boolean, String, Bundle, one model
 * object or a List of them; the types are all this interface fixes, not what the numbers, Bundle
 * keys or codes mean. Names are ordered by character code, upper case before lower, so
 * appCScanStart comes before appChannelChange and appSetAVOutput before
 * appSetAndroidTunerAttached.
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
 * The TV service's binder interface for normal apps, as FNormalClientManager calls it. The methods are listed
 * by name; a method's transaction code is FIRST_CALL_TRANSACTION plus its place in that order. Arguments and
 * results cross the binder with Parcel.writeValue/readValue, listeners as their binders.
 */
public interface INormalAppService extends IInterface {
    /**
     * Each of these three add calls has a remove call taking the same listener type near the end
     * of the list, and both directions report a boolean from the service.
     */
    boolean addStorageListener(ITVStorageListener listener) throws RemoteException;
    boolean addTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener) throws RemoteException;
    boolean addTVServiceStateChangeListener(ITVServiceStateChangeListener listener) throws RemoteException;
    int appAlarmAbort(int id) throws RemoteException;
    int appAlarmConfirm(int type, int id) throws RemoteException;
    int appAlarmDelete(int type) throws RemoteException;
    int appAlarmDeleteItem(int index) throws RemoteException;
    /**
     * Takes nine ints like appAlarmSetItem, but they do not match slot for slot by name: type is
     * first here and fourth there, so a value list built for one does not line up with the other.
     */
    Bundle appAlarmGetConflictList(int type, int startTime, int endTime, int channelId, int repeat, int channelType, int index, int optionFlag, int uniqueId) throws RemoteException;
    Bundle appAlarmGetFreeSlot() throws RemoteException;
    Bundle appAlarmGetItem(int id) throws RemoteException;
    Bundle appAlarmGetList() throws RemoteException;
    int appAlarmResolveConflict(int newRecordIndex) throws RemoteException;
    /**
     * appAlarmSetItem and its three variants all begin with startTime, endTime, channelId, type
     * and repeatType. The V2 forms carry eventType in the sixth slot where these carry
     * channelType, and add option before desc. The Event forms append eventId and the String
     * pRecordPath after desc.
     */
    int appAlarmSetItem(int startTime, int endTime, int channelId, int type, int repeatType, int channelType, int index, int uniqueId, int desc) throws RemoteException;
    int appAlarmSetItemEvent(int startTime, int endTime, int channelId, int type, int repeatType, int channelType, int index, int uniqueId, int desc, int eventId, String pRecordPath) throws RemoteException;
    int appAlarmSetItemV2(int startTime, int endTime, int channelId, int type, int repeatType, int eventType, int index, int uniqueId, int option, int desc) throws RemoteException;
    int appAlarmSetItemV2Event(int startTime, int endTime, int channelId, int type, int repeatType, int eventType, int index, int uniqueId, int option, int desc, int eventId, String pRecordPath) throws RemoteException;
    int appAlarmSkipWeeklySchedule(int id, int week) throws RemoteException;
    int appAvSetVFormat(int mode) throws RemoteException;
    int appCCSetTrack(int channelCode) throws RemoteException;
    int appCScanStart() throws RemoteException;
    /**
     * Answers with a Bundle, while appChannelStop returns only an int.
     */
    Bundle appChannelChange(int tunerType, int operation, int srvType, int serviceId, boolean bIgnorePIN, boolean bForceSend, int extType) throws RemoteException;
    int appChannelStop(int type) throws RemoteException;
    int appClearAllEpgData() throws RemoteException;
    Bundle appGetAccountInfo() throws RemoteException;
    Bundle appGetCScanTpList() throws RemoteException;
    Bundle appGetCScanTuner() throws RemoteException;
    Bundle appGetChInfo(int type, int avail) throws RemoteException;
    Bundle appGetFavoriteItem() throws RemoteException;
    int appGetPrefixedSatIdx(int id) throws RemoteException;
    Bundle appGetSignalLevel(int arg0, int arg1) throws RemoteException;
    Bundle appGetSoundMode() throws RemoteException;
    Bundle appGetTScanTpList() throws RemoteException;
    Bundle appGetTScanTuner() throws RemoteException;
    int appGetTunerLockStatus(int what) throws RemoteException;
    Bundle appGetUsingTunerInfo() throws RemoteException;
    Bundle appGetVideoInfoExt(int pos) throws RemoteException;
    int appInitSvcFromLameDB(String param) throws RemoteException;
    int appM3uClearLiveFavList(int flag) throws RemoteException;
    int appM3uDestroy(int serverId) throws RemoteException;
    int appM3uReload(int what) throws RemoteException;
    int appM3uRemovePortal(int serverId) throws RemoteException;
    int appM3uSetGroupAttr(int favcheck, int index, int groupName, int serverId) throws RemoteException;
    int appM3uSetScanParam(int id, int type, String url, int isAutoUpdate, String epgUrl) throws RemoteException;
    int appM3uStartScan() throws RemoteException;
    int appM3uStartScanLast(int isAutoLogin, int serverDbId) throws RemoteException;
    int appModifyFavorite(int type, int parentID) throws RemoteException;
    int appOttClearLiveFavList(int index) throws RemoteException;
    /**
     * Takes nine arguments in the order two ints, four Strings, three ints; Java checks only
     * types, so swapping two of the Strings, say deviceID and deviceKEY, still compiles and is
     * sent as written.
     */
    int appOttConnectserverLast(int isAutoLogin, int showDeviceRegist, String deviceID, String deviceKEY, String hashNick, String appServerUrl, int stalkerPortal, int iptvPortal, int playlistPortal) throws RemoteException;
    int appOttDisconnectServer(int serverId) throws RemoteException;
    /**
     * programId is the only long here, so an int passed for it widens without a cast; eventDbId
     * goes as a String.
     */
    int appOttEpgGetCatchupUrl(int serverId, int channelId, String eventDbId, long programId, String programName, int type) throws RemoteException;
    /**
     * Takes an int[]; appSvcEditList is the only other method in this interface with one.
     */
    int appOttFavServiceSync(int serviceType, int position, int index, int targetFav, int targetLock, int[] channelIdList, String url) throws RemoteException;
    Bundle appOttGetBuffTime(int pos) throws RemoteException;
    Bundle appOttGetDevice(int serverId) throws RemoteException;
    Bundle appOttGetLiveTimeshiftUrl(int pos, int channelId, long timestampSec) throws RemoteException;
    int appOttGetRealLiveUrl(int pos, int index) throws RemoteException;
    int appOttGetRealVodUrl(int contentType, int contentId, int mediaId, int vidotType, int isSeriesId, boolean isPreview, String cmd) throws RemoteException;
    int appOttGetServerDbId() throws RemoteException;
    int appOttGetSubscription(int serverId, int type) throws RemoteException;
    /**
     * The five appOttGetVod list calls from here through appOttGetVodMultiDepthList all end in a
     * boolean named clear, and all return an int rather than a list.
     */
    int appOttGetVodChannelList(int serverId, int offset, String id, int pageCount, String chNumber, boolean clear) throws RemoteException;
    /**
     * The String slots are not in name order: argText1 is third and btnText sixth, with argText2
     * to argText4 after it, so the numbered names do not mark adjacent slots.
     */
    int appOttGetVodFilteredList(int vodType, int isWildCard, String argText1, int pageNumber, String btnText, String argText2, String argText3, String argText4, boolean clear) throws RemoteException;
    int appOttGetVodFindItem(int id, int vodType, boolean clear) throws RemoteException;
    int appOttGetVodGroupList(int serverId, int vodType, boolean clear) throws RemoteException;
    int appOttGetVodMultiDepthList(int serverId, int depth, String id, int type, String pos, String order, int pageCount, String category, boolean clear) throws RemoteException;
    int appOttGroupSync(int serviceType, int groupPos, int channelId) throws RemoteException;
    int appOttReload(int pMapKey, int pMapValue) throws RemoteException;
    int appOttRemoveServer(int serverId) throws RemoteException;
    /**
     * Pairs with appOttGetBuffTime, which takes only pos and answers with a Bundle.
     */
    int appOttSetBuffTime(int pos, int value, int whatTime) throws RemoteException;
    int appOttSetComplain(int serviceType, int index, int arg3, int arg4, int pos, String reason) throws RemoteException;
    /**
     * Takes pMapKey and pMapValue as Strings, while appOttReload takes parameters with the same
     * names as ints.
     */
    int appOttSetDevice(int serverId, String pMapKey, String pMapValue) throws RemoteException;
    int appOttSetGroupAttr(int serviceType, int position, int index, int value) throws RemoteException;
    int appOttSetPincode(int serverId, int type, String oldPassword, String newPassword) throws RemoteException;
    int appOttSvcGetGroup(int userCache, int groupType) throws RemoteException;
    int appPvrSetRecordDuration(int type, int id, int durationInSec) throws RemoteException;
    int appPvrStartRecord_ExtRecord(int type, String fileName, int maxRecSize) throws RemoteException;
    int appPvrStopCmd_ExtRecord(int type, int id) throws RemoteException;
    int appScanChangeTpCountry(int what) throws RemoteException;
    int appSendStbLog(String param) throws RemoteException;
    int appSetAVOutput(int type, int value) throws RemoteException;
    int appSetAndroidTunerAttached(int uti) throws RemoteException;
    int appSetAndroidTunerLockStatus(int uti, int arg1, int arg2) throws RemoteException;
    int appSetCScanParam(int mode, int startFreq, int endFreq, int bandwidth, int modulation, int coderate, int nwid, int restartFreq, int skipCarrier) throws RemoteException;
    int appSetKeyInputHistory(int type) throws RemoteException;
    int appSetSoundMode(int mode) throws RemoteException;
    int appSetTScanParam(int mode, int tunerId, int startFreq, int endFreq, int bandwidth, int modulation, int isFullBand, int codeRate, int plpId) throws RemoteException;
    int appSignalBeep(int arg0, int arg1, int arg2) throws RemoteException;
    Bundle appStartUdpTs(int arg0, int arg1, int arg2, int arg3, int arg4, String arg5, String arg6) throws RemoteException;
    int appStatusNetwork(int iface, int type, int status) throws RemoteException;
    int appStopUdpTs(int arg0) throws RemoteException;
    int appStorageDetect(String param) throws RemoteException;
    Bundle appStorageGetTsFileInfo(String param) throws RemoteException;
    int appStorageRecordPath(String path) throws RemoteException;
    int appStorageTimeshiftPath(String path) throws RemoteException;
    int appSvcEditList(int operation, int svcType, int[] svcList, int listId, int type) throws RemoteException;
    int appT2Connect(int servid) throws RemoteException;
    int appT2Disconnect(int servid) throws RemoteException;
    Bundle appT2GetConnectInfo(int servid) throws RemoteException;
    int appT2RemovePortal(int servid) throws RemoteException;
    int appTScanStart() throws RemoteException;
    int appUSBTunerSetInfo(boolean enabled, int sat, int tp, int pol, int sid) throws RemoteException;
    int appUpdateUdpTs(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) throws RemoteException;
    /**
     * Returns nothing, so the caller gets no code back from the service for this call.
     */
    void changeState(int cmd, int value) throws RemoteException;
    int clearOttLiveHistory(int pos) throws RemoteException;
    int getAppState() throws RemoteException;
    int getConfig(int what) throws RemoteException;
    /**
     * getDvbT2LiveFavList and getOttLiveFavList both take three ints and a trailing boolean and
     * return List<ServiceInfo> directly, whereas getOttServiceInfoList returns a Bundle.
     */
    List<ServiceInfo> getDvbT2LiveFavList(int isTv, int svcIndex, int index, boolean isEpgInfoNeeded) throws RemoteException;
    /**
     * Every getOttEpg call returns an int. getOttEpgCatchup, getOttEpgCatchupPage and
     * getOttEpgShort take a long as their third argument, where an int argument widens, and only
     * getOttEpgShort ends with a boolean.
     */
    int getOttEpgAll(int ibpterpos, int period) throws RemoteException;
    int getOttEpgCatchup(int pos, int channelId, long value1, String value2, int value3) throws RemoteException;
    int getOttEpgCatchupPage(int posibter, int useCache, long serviceType, String startTime, int endTime) throws RemoteException;
    int getOttEpgCatchupWeek(int posibter, int useCache) throws RemoteException;
    int getOttEpgChannel(int posibter, int useCache, int serviceType) throws RemoteException;
    int getOttEpgShort(int posibter, int useCache, long serviceType, boolean isOtt) throws RemoteException;
    List<ServiceInfo> getOttLiveFavList(int pos, int isAdultFilter, int offset, boolean isNeedEpgInfo) throws RemoteException;
    Bundle getOttLiveGroup(int pos, int useCache, int excludeShortcut) throws RemoteException;
    List<ServiceInfo> getOttLiveHistory(int isTv, int svcIndex, int index) throws RemoteException;
    Bundle getOttLiveHistoryGroup(int useCache, int serviceType, int index, int param3) throws RemoteException;
    String getOttLiveIcon(int pos, int channelId) throws RemoteException;
    Bundle getOttServerInfo(int pos, int serviceType) throws RemoteException;
    /**
     * Its first five parameters, pos, groupPos, useCache, serviceType and offset, match
     * getOttServiceInfoTotalCnt in order and type, so one set of five values fits both calls.
     */
    Bundle getOttServiceInfoList(int pos, int groupPos, int useCache, int serviceType, int offset, boolean isNeedEpgInfo, int epgCount) throws RemoteException;
    int getOttServiceInfoTotalCnt(int pos, int groupPos, int useCache, int serviceType, int offset) throws RemoteException;
    ServiceDetailInfo getServiceDetailInfo(int serviceType, int index, int arg3, int arg4) throws RemoteException;
    List<StorageInfo> getStorageInfoList() throws RemoteException;
    boolean isAliveCheck() throws RemoteException;
    /**
     * Each of the four plain molAdd calls returns an int, while its molUpdate counterpart returns
     * a boolean and takes an int id followed by the add call's parameters in the same order. For
     * example, molUpdatePlaylistServer is id plus the eight arguments of molAddPlaylistServer.
     */
    int molAddDvbT2Server4Import(String source, String sigInfo, String fileName) throws RemoteException;
    int molAddDvbT2Server4Scan(String name, String lnbVoltage, String toneBurst, String lnbStatus) throws RemoteException;
    int molAddPlaylistServer(String serverName, String scanMode, String url, String userAgent, String referrer, String epgUrl, int pinCount, String serverType) throws RemoteException;
    int molAddPlaylistServerFromInstaller(String providerName, String serverName, String userID, String userPW, String url, String epgUrl, int pinCount, String spSrno) throws RemoteException;
    int molAddPortalServer(String serverName, String macAddress, String url, String tzName, String tzOffset, String cct, String language, int weatherId, String epgUrl) throws RemoteException;
    int molAddPortalServerFromInstaller(String providerName, String serverName, String userID, String userPW, String userNick, String url, String direction, int weatherId, String epgUrl, boolean preConnect, String spSrno) throws RemoteException;
    /**
     * Five lookups return List<MolServerInfo>: all servers, by type, by name, by name and type,
     * and by URL. molGetServerInfo returns one entry for an id. molGetServerInfosWithUrl takes the
     * type first, while molGetServerInfosWithNameType takes it last.
     */
    List<MolServerInfo> molGetAllServerInfos() throws RemoteException;
    int molGetServerCount() throws RemoteException;
    int molGetServerCountWithType(int serviceType) throws RemoteException;
    MolServerInfo molGetServerInfo(int id) throws RemoteException;
    List<MolServerInfo> molGetServerInfos(int serviceType) throws RemoteException;
    List<MolServerInfo> molGetServerInfosWithName(String serverName) throws RemoteException;
    List<MolServerInfo> molGetServerInfosWithNameType(String serverName, int serviceType) throws RemoteException;
    List<MolServerInfo> molGetServerInfosWithUrl(int serviceType, String url) throws RemoteException;
    boolean molRemoveServer(int id) throws RemoteException;
    boolean molUpdateDvbT2Server4Import(int id, String source, String sigInfo, String fileName) throws RemoteException;
    boolean molUpdateDvbT2Server4Scan(int id, String name, String lnbVoltage, String toneBurst, String lnbStatus) throws RemoteException;
    /**
     * The DvbT2, playlist and portal Reserve updates share one parameter list: an int id, then
     * token, spName, serverName, epgNum and prefixMac as Strings.
     */
    boolean molUpdateDvbT2ServerReserve(int id, String token, String spName, String serverName, String epgNum, String prefixMac) throws RemoteException;
    int molUpdateInstallerPortals(String path, int checkSum) throws RemoteException;
    /**
     * The radio and TV variants both take id, gid and a long channel value, in that order.
     */
    boolean molUpdateLastRadioGroupAndChannel(int id, int gid, long lastRadioChannel) throws RemoteException;
    boolean molUpdateLastServiceType(int id, int type) throws RemoteException;
    boolean molUpdateLastTvGroupAndChannel(int id, int gid, long lastTvChannel) throws RemoteException;
    boolean molUpdatePlaylistServer(int id, String serverName, String scanMode, String url, String userAgent, String referrer, String epgUrl, int pinCount, String serverType) throws RemoteException;
    boolean molUpdatePlaylistServerReserve(int id, String token, String spName, String serverName, String epgNum, String prefixMac) throws RemoteException;
    boolean molUpdatePortalServer(int id, String serverName, String macAddress, String url, String tzName, String tzOffset, String cct, String language, int weatherId, String epgUrl) throws RemoteException;
    boolean molUpdatePortalServerIndex(int id, int index) throws RemoteException;
    boolean molUpdatePortalServerPrefixMac(int id, String prefixMac) throws RemoteException;
    boolean molUpdatePortalServerReserve(int id, String token, String spName, String serverName, String epgNum, String prefixMac) throws RemoteException;
    /**
     * Neither of these takes arguments or returns a value.
     */
    void onMediaMounted() throws RemoteException;
    void onMediaUnMounted() throws RemoteException;
    boolean removeStorageListener(ITVStorageListener listener) throws RemoteException;
    boolean removeTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener) throws RemoteException;
    boolean removeTVServiceStateChangeListener(ITVServiceStateChangeListener listener) throws RemoteException;
    int requestExtractRecImg(String[] urlList, boolean forceUpdate) throws RemoteException;
    int setConfig(int key, int value) throws RemoteException;
    /**
     * setOttLiveLock has exactly the parameters of setOttLiveFav, so a call to one compiles
     * against the other unchanged.
     */
    int setOttLiveFav(int pos, int channelId, int status, int hideAdultFavorite, int location) throws RemoteException;
    int setOttLiveLock(int pos, int channelId, int status, int hideAdultFavorite, int location) throws RemoteException;

    /**
     * Base for the service side: a subclass supplies the methods, and the static asInterface is
     * how callers get an INormalAppService from any binder.
     */
    abstract class Stub extends Binder implements INormalAppService {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.INormalAppService";

        /**
         * Computed once from the interface class when Stub loads and handed to both the proxy and
         * onTransact, so the calling and receiving paths use one array; adding, removing or
         * renaming a method above changes it.
         */
        static final Method[] METHODS = ReflectiveBinder.methods(INormalAppService.class);

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what queryLocalInterface matches in
            // asInterface.
            attachInterface(this, DESCRIPTOR);
        }

        public static INormalAppService asInterface(IBinder obj) {
            // A null binder gives null back rather than a proxy.
            if (obj == null) {
                return null;
            }
            // In the service's own process this returns the Stub registered by attachInterface, so
            // calls run directly with no transaction.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INormalAppService) {
                return (INormalAppService) iin;
            }
            // Across processes the binder is wrapped in a proxy that ReflectiveBinder builds from
            // this interface, its descriptor and METHODS.
            return ReflectiveBinder.proxy(INormalAppService.class, DESCRIPTOR, METHODS, obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // ReflectiveBinder gets each transaction first; when it returns false,
            // Binder.onTransact handles the standard codes, such as the descriptor query, and
            // returns false for any other.
            return ReflectiveBinder.onTransact(this, DESCRIPTOR, METHODS, code, data, reply)
                    || super.onTransact(code, data, reply, flags);
        }
    }
}
