/*
 * Forwards every INormalAppClientService call to one INormalAppService object, held by a single
 * shared instance that callers reach through FNormalClientManager.get(). The held service starts
 * as null. setTVServiceBinder must run before any forwarding method, and removeTVServiceBinder,
 * init or dispose set it back to null. Each forwarding method passes its arguments in the same
 * order to a service method of the same name, except one overload, and returns the result
 * unchanged. Any Exception from that call is printed and replaced by a new RuntimeException,
 * including the NullPointerException raised while no service is set.
 */
package tv.solvinia.formulerlib.manager;

import android.os.Bundle;

import java.util.List;

import tv.solvinia.formulerlib.INormalAppService;
import tv.solvinia.formulerlib.ITVServiceNotifyMessageListener;
import tv.solvinia.formulerlib.ITVServiceStateChangeListener;
import tv.solvinia.formulerlib.ITVStorageListener;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceDetailInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.formulerlib.model.StorageInfo;

public class FNormalClientManager implements INormalAppClientService {
    /**
     * The one piece of mutable state that all delegates share. Null means no service is attached,
     * and in that state every delegate throws a RuntimeException instead of returning a default
     * value.
     */
    private INormalAppService mBinder;

    public static boolean DEBUG = false;
    private final String	TAG = FNormalClientManager.class.getSimpleName(); 
	
	/**
	 * Holder class. The JVM initialises it, and so builds the instance, only on the first access
	 * from get(). Class initialisation runs once even when several threads call get() at the same
	 * time.
	 */
	final static class Singleton {
		final static FNormalClientManager instance = new FNormalClientManager();
	}
	
	/**
	 * Private, so get() is the only way to obtain the object. init() leaves mBinder null, so a
	 * fresh instance cannot forward anything until a service is set.
	 */
	private FNormalClientManager() {
		init();
	}

	/**
	 * Always returns the same object, so a service set through one caller's reference is the one
	 * every other caller uses.
	 */
	public static FNormalClientManager get() {
		return Singleton.instance;
	}
	
	/**
	 * Public, so calling it at any time drops the current service reference, with the same effect
	 * as removeTVServiceBinder.
	 */
	public void init() {
		mBinder	= null;
	}

	/**
	 * Replaces any earlier service without checking it, and passing null has the same effect as
	 * removeTVServiceBinder. A delegate call already in progress keeps the reference it read
	 * before the swap.
	 */
	public void setTVServiceBinder(INormalAppService binder) {
		mBinder = binder;
	}
	
	/**
	 * Only the reference is cleared. Listener registrations made through the old service are not
	 * undone, and that service is not told anything.
	 */
	public void removeTVServiceBinder() {
		mBinder = null;
	}
	
	/**
	 * The only method that reports the missing-service state without throwing. For example, with
	 * mBinder null, isAliveCheck() throws a RuntimeException rather than returning false, while
	 * this method returns false.
	 */
	public boolean existTVServiceBinder() {
		return (mBinder != null);
	}
	
	/**
	 * Same effect as init(). The instance itself survives because the holder keeps it, so
	 * setTVServiceBinder can attach a new service afterwards.
	 */
	public void dispose() {
		init();
	}

	@Override
	public boolean isAliveCheck() {
		// A true result needs both a set service and that service answering true. A null service
		// does not give false; it goes to the catch below.
		try {
			return mBinder.isAliveCheck();
		} catch (Exception e) {
			// The original exception is printed because the one thrown next carries neither its
			// message nor its cause. The printed trace is the only record of what failed.
			e.printStackTrace();
			// An unchecked exception needs no throws clause, so the signature still matches the
			// interface. Callers cannot tell a missing service from a failure inside the service
			// by exception type.
			throw new RuntimeException();
		}
	}

	/**
	 * The log text goes to the service unchanged, and a null param is passed on as null. Any check
	 * on its content happens in the service.
	 */
	@Override
	public int appSendStbLog(String param) {
		try {
			return mBinder.appSendStbLog(param);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Three ints are forwarded in the order iface, type, status. All three are int, so swapping
	 * two at a call site still compiles; argument order is the only guard.
	 */
	@Override
	public int appStatusNetwork(int iface, int type, int status) {
		try {
			return mBinder.appStatusNetwork(iface, type, status);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Reads one value by the key what. No default is supplied here, so with no service set this
	 * throws instead of yielding 0.
	 */
	@Override
	public int getConfig(int what) {
		try {
			return mBinder.getConfig(what);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * The key and value are forwarded as given. No configuration values are cached in this class,
	 * so a following getConfig always asks the service again.
	 */
	@Override
	public int setConfig(int key, int value) {
		try {
			return mBinder.setConfig(key, value);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Void, so a completed call gives nothing to check. The only failure signal the caller gets is
	 * the RuntimeException from the catch.
	 */
	@Override
	public void changeState(int cmd, int value) {
		try {
			mBinder.changeState(cmd, value);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * The state is read from the service on every call. Nothing is stored here to compare against
	 * the values sent through changeState.
	 */
	@Override
	public int getAppState() {
		try {
			return mBinder.getAppState();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * The boolean comes back unchanged from the service. This class keeps no list of listeners, so
	 * after setTVServiceBinder swaps services, a later remove goes to the new service, not to the
	 * one the listener was added to.
	 */
	@Override
	public boolean addTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener) {
		try {
			return mBinder.addTVServiceNotifyMessageListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}	

	/**
	 * Removal goes to whatever service is set at the moment of the call. To reach the service the
	 * listener was added to, it must happen before the reference is changed or cleared.
	 */
	@Override
	public boolean removeTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener) {
		try {
			return mBinder.removeTVServiceNotifyMessageListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}
	
	/**
	 * Same pairing rule as for the notify-message listener: add and remove are independent
	 * forwards, with no bookkeeping here.
	 */
	@Override
	public boolean addTVServiceStateChangeListener(ITVServiceStateChangeListener listener) {
		try {
			return mBinder.addTVServiceStateChangeListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}
	
	@Override
	public boolean removeTVServiceStateChangeListener(ITVServiceStateChangeListener listener) {
		try {
			return mBinder.removeTVServiceStateChangeListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Storage listeners follow the same pass-through. The boolean is the service's answer, not a
	 * check made in this class.
	 */
	@Override
	public boolean addStorageListener(ITVStorageListener listener) {
		try {
			return mBinder.addStorageListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}
	
	@Override
	public boolean removeStorageListener(ITVStorageListener listener) {
		try {
			return mBinder.removeStorageListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * The list object comes straight from the service. An empty or null result is passed on
	 * unchanged, so callers must handle both.
	 */
	@Override
	public List<StorageInfo> getStorageInfoList() {
		try {
			return mBinder.getStorageInfoList();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Mount and unmount events are pushed to the service by whoever calls these methods. Nothing
	 * in this class raises them on its own.
	 */
	@Override 
	public void onMediaMounted() {
		try {
			mBinder.onMediaMounted();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	@Override
	public void onMediaUnMounted() {
		try {
			mBinder.onMediaUnMounted();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Returns the service's int for the given parameter string. The string is not parsed here.
	 */
	@Override
	public int appStorageDetect(String param) {
		try {
			return mBinder.appStorageDetect(param);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * The Bundle is returned exactly as the service produced it, so its keys are defined by the
	 * service, not here.
	 */
	@Override
	public Bundle appStorageGetTsFileInfo(String param) {
		try {
			return mBinder.appStorageGetTsFileInfo(param);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Nine int arguments are forwarded in the declared order: mode, tunerId, startFreq, endFreq,
	 * bandwidth, modulation, isFullBand, codeRate, plpId. No frequency unit or value range is
	 * checked in this class.
	 */
	@Override
	public int appSetTScanParam(int mode, int tunerId, int startFreq, int endFreq,
			int bandwidth, int modulation, int isFullBand, int codeRate, int plpId) {
		try {
			return mBinder.appSetTScanParam(mode, tunerId, startFreq, endFreq, bandwidth, modulation, isFullBand, codeRate, plpId);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appGetTScanTpList() {
		try {
			return mBinder.appGetTScanTpList();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appGetTScanTuner() {
		try {
			return mBinder.appGetTScanTuner();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * This class enforces no order between appSetTScanParam and appTScanStart. Each is an
	 * independent forward, so any required sequence is up to the caller and the service.
	 */
	@Override
	public int appTScanStart() {
		try {
			return mBinder.appTScanStart();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Unlike appSetTScanParam, there is no tunerId. Instead nwid, restartFreq and skipCarrier come
	 * last, and all nine ints are forwarded in the declared order.
	 */
	@Override
	public int appSetCScanParam(int mode, int startFreq, int endFreq, int bandwidth,
			int modulation, int coderate, int nwid, int restartFreq, int skipCarrier) {
		try {
			return mBinder.appSetCScanParam(mode, startFreq, endFreq, bandwidth, modulation, coderate, nwid, restartFreq, skipCarrier);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appGetCScanTpList() {
		try {
			return mBinder.appGetCScanTpList();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appGetCScanTuner() {
		try {
			return mBinder.appGetCScanTuner();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The value what selects what is read. The int result is returned without interpretation.
	 */
	@Override
	public int appGetTunerLockStatus(int what) {
		try {
			return mBinder.appGetTunerLockStatus(what);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appCScanStart() {
		try {
			return mBinder.appCScanStart();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appScanChangeTpCountry(int what) {
		try {
			return mBinder.appScanChangeTpCountry(what);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The string is passed through untouched. Whatever it names is resolved by the service.
	 */
	@Override
	public int appInitSvcFromLameDB(String param) {
		try {
			return mBinder.appInitSvcFromLameDB(param);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * arg0 and arg1 are forwarded in order, and the level values come back inside the service's
	 * Bundle.
	 */
	@Override
	public Bundle appGetSignalLevel(int arg0, int arg1) {
		try {
			return mBinder.appGetSignalLevel(arg0, arg1);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appSignalBeep(int arg0, int arg1, int arg2) {
		try {
			return mBinder.appSignalBeep(arg0, arg1, arg2);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The svcList array reference is handed to the service as is, without copying in this class. A
	 * null or empty array is forwarded unchanged.
	 */
	@Override
	public int appSvcEditList(int operation, int svcType, int[] svcList, int listId, int type) {
		try {
			return mBinder.appSvcEditList(operation, svcType, svcList, listId, type);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Seven arguments, including the two booleans bIgnorePIN and bForceSend, are forwarded in
	 * order. The returned Bundle is the service's result for the change.
	 */
	@Override
	public Bundle appChannelChange(int tunerType, int operation, int srvType, int serviceId, boolean bIgnorePIN, boolean bForceSend, int extType) {
		try {
			return mBinder.appChannelChange(tunerType, operation, srvType, serviceId, bIgnorePIN, bForceSend, extType);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appChannelStop(int type) {
		try {
			return mBinder.appChannelStop(type);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * fileName and maxRecSize are forwarded unchanged. This class keeps no record of started
	 * recordings, so the type and id later passed to appPvrStopCmd_ExtRecord and
	 * appPvrSetRecordDuration come from the caller.
	 */
	@Override
	public int appPvrStartRecord_ExtRecord(int type, String fileName, int maxRecSize) {
		try {
			return mBinder.appPvrStartRecord_ExtRecord(type, fileName, maxRecSize);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appPvrStopCmd_ExtRecord(int type, int id) {
		try {
			return mBinder.appPvrStopCmd_ExtRecord(type, id);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The duration is forwarded with no conversion or range check, so 0 or a negative number
	 * reaches the service as given.
	 */
	@Override
	public int appPvrSetRecordDuration(int type, int id, int durationInSec) {
		try {
			return mBinder.appPvrSetRecordDuration(type, id, durationInSec);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * type and id are forwarded directly. No lookup against appAlarmGetList is made first.
	 */
	@Override
	public int appAlarmConfirm(int type, int id) {
		try {
			return mBinder.appAlarmConfirm(type, id);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appGetPrefixedSatIdx(int id) {
		try {
			return mBinder.appGetPrefixedSatIdx(id);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appAlarmAbort(int id) {
		try {
			return mBinder.appAlarmAbort(id);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appAlarmSkipWeeklySchedule(int id, int week) {
		try {
			return mBinder.appAlarmSkipWeeklySchedule(id, week);
		} catch (Exception e) {
			e.printStackTrace();	
			// Unlike most delegates here, this one and appAlarmResolveConflict put the method name
			// in the RuntimeException message. That message is the only way to tell from the
			// exception alone which call failed.
			throw new RuntimeException("appAlarmSkipWeeklySchedule");
		}
	}

	@Override
	public int appAlarmResolveConflict(int newRecordIndex) {
		try {
			return mBinder.appAlarmResolveConflict(newRecordIndex);
		} catch (Exception e) {
			e.printStackTrace();	
			throw new RuntimeException("appAlarmResolveConflict");
		}
	}

	/**
	 * The alarm reads (list, free slot, single item and conflicts) each return the service's
	 * Bundle directly, with no caching. Two calls may therefore differ if the service changed in
	 * between.
	 */
	@Override
	public Bundle appAlarmGetList() {
		try {
			return mBinder.appAlarmGetList();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appAlarmGetFreeSlot() {
		try {
			return mBinder.appAlarmGetFreeSlot();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appAlarmGetItem(int id) {
		try {
			return mBinder.appAlarmGetItem(id);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Nine ints describing a candidate alarm are forwarded in order. The conflict Bundle reflects
	 * the service's own alarm table.
	 */
	@Override
	public Bundle appAlarmGetConflictList(int type, int startTime, int endTime, int channelId, int repeat, int channelType, int index, int optionFlag, int uniqueId) {
		try {
			return mBinder.appAlarmGetConflictList(type, startTime, endTime, channelId, repeat, channelType, index, optionFlag, uniqueId);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The parameter order differs from appAlarmGetConflictList. Here startTime, endTime and
	 * channelId come before type, and desc is last, so arguments cannot be copied between the two
	 * calls by position.
	 */
	@Override
	public int appAlarmSetItem(int startTime, int endTime, int channelId, int type,	int repeatType, int channelType, int index, int uniqueId, int desc) {
		try {
			return mBinder.appAlarmSetItem(startTime, endTime, channelId, type, repeatType, channelType, index, uniqueId, desc);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Takes the same nine leading arguments as appAlarmSetItem, plus eventId and pRecordPath. The
	 * path string is forwarded unchanged, null included.
	 */
	@Override
	public int appAlarmSetItemEvent(int startTime, int endTime, int channelId, int type, int repeatType, int channelType, int index, int uniqueId, int desc, int eventId, String pRecordPath) {
		try {
			return mBinder.appAlarmSetItemEvent(startTime, endTime, channelId, type, repeatType, channelType, index, uniqueId, desc, eventId, pRecordPath);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();		
		}
	}

	/**
	 * Compared with appAlarmSetItem, V2 has eventType where channelType was and adds option
	 * between uniqueId and desc.
	 */
	@Override
	public int appAlarmSetItemV2(int startTime, int endTime, int channelId, int type, int repeatType, int eventType, int index, int uniqueId, int option, int desc) {
		try {
			return mBinder.appAlarmSetItemV2(startTime, endTime, channelId, type, repeatType, eventType, index, uniqueId, option, desc);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * This overload does not call a service method of the same name. With eventId and pRecordPath
	 * added, it forwards to appAlarmSetItemV2Event, so renaming either method must keep this
	 * mapping.
	 */
	@Override
	public int appAlarmSetItemV2(int startTime, int endTime, int channelId, int type, int repeatType, int eventType, int index, int uniqueId, int option, int desc, int eventId, String pRecordPath) {
		try {
			return mBinder.appAlarmSetItemV2Event(startTime, endTime, channelId, type, repeatType, eventType, index, uniqueId, option, desc, eventId, pRecordPath);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();		
		}
	}

	/**
	 * Deletes by index, while appAlarmDelete below takes a type. Both are plain forwards, and
	 * neither changes anything in this class.
	 */
	@Override
	public int appAlarmDeleteItem(int index) {
		try {
			return mBinder.appAlarmDeleteItem(index);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appAlarmDelete(int type) {
		try {
			return mBinder.appAlarmDelete(type);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appGetAccountInfo() {
		try {
			return mBinder.appGetAccountInfo();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Clears EPG data in the service. This class caches no EPG, so no local state needs resetting
	 * afterwards.
	 */
	@Override
	public int appClearAllEpgData() {
		try {
			return mBinder.appClearAllEpgData();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Sends one key and one value string for serverId. Each call carries exactly one pair, and no
	 * merging happens here.
	 */
	@Override
	public int appOttSetDevice(int serverId, String pMapKey, String pMapValue) {
		try {
			return mBinder.appOttSetDevice(serverId, pMapKey, pMapValue);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appOttGetDevice(int serverId) {
		try {
			return mBinder.appOttGetDevice(serverId);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The nine arguments, including the device identifiers and appServerUrl, pass through without
	 * validation or logging. Only a failure prints anything, through the exception trace.
	 */
	@Override
	public int appOttConnectserverLast(int isAutoLogin, int showDeviceRegist, String deviceID, String deviceKEY, String hashNick, String appServerUrl, int stalkerPortal, int iptvPortal, int playlistPortal) {
		try {
			return mBinder.appOttConnectserverLast(isAutoLogin, showDeviceRegist, deviceID, deviceKEY, hashNick, appServerUrl, stalkerPortal, iptvPortal, playlistPortal);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttDisconnectServer(int serverId) {
		try {
			return mBinder.appOttDisconnectServer(serverId);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttGetServerDbId() {
		try {
			return mBinder.appOttGetServerDbId();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Both arguments are int, though they share the pMapKey and pMapValue names used for strings
	 * in appOttSetDevice, and they are forwarded as ints.
	 */
	@Override
	public int appOttReload(int pMapKey, int pMapValue) {
		try {
			return mBinder.appOttReload(pMapKey, pMapValue);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttGetSubscription(int serverId, int type) {
		try {
			return mBinder.appOttGetSubscription(serverId, type);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttSetPincode(int serverId, int type, String oldPassword, String newPassword) {
		try {
			return mBinder.appOttSetPincode(serverId, type, oldPassword, newPassword);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttRemoveServer(int serverId) {
		try {
			return mBinder.appOttRemoveServer(serverId);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The url and epgUrl strings are forwarded as given. isAutoUpdate is an int flag, not a
	 * boolean.
	 */
	@Override
	public int appM3uSetScanParam(int id, int type, String url, int isAutoUpdate, String epgUrl) {
		try {
			return mBinder.appM3uSetScanParam(id, type, url, isAutoUpdate, epgUrl);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Nothing here checks that appM3uSetScanParam ran first. The service sees the calls in
	 * whatever order the caller makes them.
	 */
	@Override
	public int appM3uStartScan() {
		try {
			return mBinder.appM3uStartScan();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appM3uStartScanLast(int isAutoLogin, int serverDbId) {
		try {
			return mBinder.appM3uStartScanLast(isAutoLogin, serverDbId);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appM3uDestroy(int serverId) {
		try {
			return mBinder.appM3uDestroy(serverId);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appM3uRemovePortal(int serverId) {
		try {
			return mBinder.appM3uRemovePortal(serverId);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * All four arguments are int, groupName included, and are forwarded in the order favcheck,
	 * index, groupName, serverId.
	 */
	@Override
	public int appM3uSetGroupAttr(int favcheck, int index, int groupName, int serverId) {
		try {
			return mBinder.appM3uSetGroupAttr(favcheck, index, groupName, serverId);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appM3uReload(int what) {
		try {
			return mBinder.appM3uReload(what);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appM3uClearLiveFavList(int flag) {
		try {
			return mBinder.appM3uClearLiveFavList(flag);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * userCache comes first, then groupType. The int result is returned unchanged.
	 */
	@Override
	public int appOttSvcGetGroup(int userCache, int groupType) {
		try {
			return mBinder.appOttSvcGetGroup(userCache, groupType);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttSetGroupAttr(int serviceType, int position, int index, int value) {
		try {
			return mBinder.appOttSetGroupAttr(serviceType, position, index, value);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttGroupSync(int serviceType,	int groupPos, int channelId) {
		try {
			return mBinder.appOttGroupSync(serviceType, groupPos, channelId);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * channelIdList is handed over by reference together with url. An empty or null array reaches
	 * the service as given.
	 */
	@Override
	public int appOttFavServiceSync(int serviceType, int position, int index, int targetFav, int targetLock, int[] channelIdList, String url) {
		try {
			return mBinder.appOttFavServiceSync(serviceType, position, index, targetFav, targetLock, channelIdList, url);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttClearLiveFavList(int index) {
		try {
			return mBinder.appOttClearLiveFavList(index);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttGetRealLiveUrl(int pos, int index) {
		try {
			return mBinder.appOttGetRealLiveUrl(pos, index);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appOttGetBuffTime(int pos) {
		try {
			return mBinder.appOttGetBuffTime(pos);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttSetBuffTime(int pos, int value, int whatTime) {
		try {
			return mBinder.appOttSetBuffTime(pos, value, whatTime);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The clear flag is forwarded as is. Whatever it resets lives in the service, since this class
	 * holds no VOD data.
	 */
	@Override
	public int appOttGetVodGroupList(int serverId, int vodType, boolean clear) {
		try {
			return mBinder.appOttGetVodGroupList(serverId, vodType, clear);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The String id sits between the int offset and pageCount. Neither offset nor pageCount is
	 * range-checked here.
	 */
	@Override
	public int appOttGetVodChannelList(int serverId, int offset, String id, int pageCount, String chNumber, boolean clear) {
		try {
			return mBinder.appOttGetVodChannelList(serverId, offset, id, pageCount, chNumber, clear);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Nine arguments, with the strings id, pos, order and category mixed among ints. Their order
	 * matches the service method exactly.
	 */
	@Override
	public int appOttGetVodMultiDepthList(int serverId, int depth, String id, int type, String pos, String order, int pageCount, String category, boolean clear) {
		try {
			return mBinder.appOttGetVodMultiDepthList(serverId, depth, id, type, pos, order, pageCount, category, clear);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appOttGetVodFindItem(int id, int vodType, boolean clear) {
		try {
			return mBinder.appOttGetVodFindItem(id, vodType, clear);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The text filters argText1 to argText4 and btnText go through untouched. Nulls are not
	 * replaced here.
	 */
	@Override
	public int appOttGetVodFilteredList(int vodType, int isWildCard, String argText1, int pageNumber, String btnText, String argText2, String argText3, String argText4, boolean clear) {
		try {
			return mBinder.appOttGetVodFilteredList(vodType, isWildCard, argText1, pageNumber, btnText, argText2, argText3, argText4, clear);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Seven arguments are forwarded in order, with isPreview as a boolean and cmd as a string. The
	 * int result is passed back as is.
	 */
	@Override
	public int appOttGetRealVodUrl(int contentType, int contentId, int mediaId, int vidotType, int isSeriesId, boolean isPreview, String cmd) {
		try {
			return mBinder.appOttGetRealVodUrl(contentType, contentId, mediaId, vidotType, isSeriesId, isPreview, cmd);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * timestampSec is a long, so values beyond int range stay intact on the way to the service.
	 */
	@Override
	public Bundle appOttGetLiveTimeshiftUrl(int pos, int channelId, long timestampSec) {
		try {
			return mBinder.appOttGetLiveTimeshiftUrl(pos, channelId, timestampSec);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Connect and disconnect are separate forwards keyed by servid. No connected state is tracked
	 * here, so calling either one twice sends two requests.
	 */
	@Override
	public int appT2Connect(int servid) {
		try {
			return mBinder.appT2Connect(servid);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appT2Disconnect(int servid) {
		try {
			return mBinder.appT2Disconnect(servid);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appT2GetConnectInfo(int servid) {
		try {
			return mBinder.appT2GetConnectInfo(servid);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appT2RemovePortal(int servid) {
		try {
			return mBinder.appT2RemovePortal(servid);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * programId is a long while eventDbId is a string. Both reach the service in the declared
	 * order, with type last.
	 */
	@Override
	public int appOttEpgGetCatchupUrl(int serverId, int channelId, String eventDbId, long programId, String programName, int type) {
		try {
			return mBinder.appOttEpgGetCatchupUrl(serverId, channelId, eventDbId, programId, programName, type);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Nine server settings are forwarded, and the service's int result is returned. Nothing is
	 * stored here for later molUpdate calls.
	 */
	@Override
	public int molAddPortalServer(String serverName, String macAddress,	String url, String tzName, String tzOffset, String cct, String language, int weatherId,	String epgUrl) {
		try {
			return mBinder.molAddPortalServer(serverName, macAddress, url, tzName, tzOffset, cct, language, weatherId, epgUrl);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Update methods return boolean while add methods return int. In each case the value is the
	 * service's, unchanged.
	 */
	@Override
	public boolean molUpdatePortalServer(int id, String serverName, String macAddress, String url,	String tzName, String tzOffset, String cct, String language, int weatherId, String epgUrl) {
		try {
			return mBinder.molUpdatePortalServer(id, serverName, macAddress, url, tzName, tzOffset, cct, language, weatherId, epgUrl);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The reserve fields are forwarded in the order id, token, spName, serverName, epgNum,
	 * prefixMac. The playlist and DvbT2 reserve updates below use the same order.
	 */
	@Override
	public boolean molUpdatePortalServerReserve(int id, String token, String spName, String serverName,	String epgNum, String prefixMac) {
		try {
			return mBinder.molUpdatePortalServerReserve(id, token, spName, serverName, epgNum, prefixMac);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public boolean molUpdatePortalServerPrefixMac(int id, String prefixMac) {
		try {
			return mBinder.molUpdatePortalServerPrefixMac(id, prefixMac);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public boolean molUpdatePortalServerIndex(int id, int index) {
		try {
			return mBinder.molUpdatePortalServerIndex(id, index);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Of the eight arguments, pinCount is the only int and sits seventh. serverType is a string.
	 */
	@Override
	public int molAddPlaylistServer(String serverName, String scanMode, String url,	String userAgent, String referrer, String epgUrl, int pinCount,	String serverType) {
		try {
			return mBinder.molAddPlaylistServer(serverName, scanMode, url, userAgent, referrer, epgUrl, pinCount, serverType);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public boolean molUpdatePlaylistServer(int id, String serverName, String scanMode, String url, String userAgent, String referrer, String epgUrl, int pinCount, String serverType) {
		try {
			return mBinder.molUpdatePlaylistServer(id, serverName, scanMode, url, userAgent, referrer, epgUrl, pinCount, serverType);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public boolean molUpdatePlaylistServerReserve(int id, String token, String spName, String serverName, String epgNum, String prefixMac) {
		try {
			return mBinder.molUpdatePlaylistServerReserve(id,  token, spName, serverName, epgNum, prefixMac);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The import and scan variants send different strings. The import form sends source, sigInfo
	 * and fileName; the scan form sends name plus lnbVoltage, toneBurst and lnbStatus.
	 */
	@Override
	public int molAddDvbT2Server4Import(String source, String sigInfo, String fileName) {
		try {
			return mBinder.molAddDvbT2Server4Import(source, sigInfo, fileName);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int molAddDvbT2Server4Scan(String name, String lnbVoltage, String toneBurst, String lnbStatus) {
		try {
			return mBinder.molAddDvbT2Server4Scan(name, lnbVoltage, toneBurst, lnbStatus);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public boolean molUpdateDvbT2Server4Import(int id, String source, String sigInfo, String fileName) {
		try {
			return mBinder.molUpdateDvbT2Server4Import(id, source, sigInfo, fileName);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public boolean molUpdateDvbT2Server4Scan(int id, String name, String lnbVoltage, String toneBurst, String lnbStatus) {
		try {
			return mBinder.molUpdateDvbT2Server4Scan(id, name, lnbVoltage, toneBurst, lnbStatus);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public boolean molUpdateDvbT2ServerReserve(int id, String token, String spName, String serverName, String epgNum, String prefixMac) {
		try {
			return mBinder.molUpdateDvbT2ServerReserve(id,  token, spName, serverName, epgNum, prefixMac);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public boolean molUpdateLastServiceType(int id, int type) {
		try {
			return mBinder.molUpdateLastServiceType(id, type);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * gid is an int and lastTvChannel a long, and both pass unchanged. The radio variant below has
	 * the same shape.
	 */
	@Override
	public boolean molUpdateLastTvGroupAndChannel(int id, int gid, long lastTvChannel) {
		try {
			return mBinder.molUpdateLastTvGroupAndChannel(id, gid, lastTvChannel);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public boolean molUpdateLastRadioGroupAndChannel(int id, int gid, long lastRadioChannel) {
		try {
			return mBinder.molUpdateLastRadioGroupAndChannel(id, gid, lastRadioChannel);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Returns the service's boolean. A following molGetServerCount asks the service again rather
	 * than a local count.
	 */
	@Override
	public boolean molRemoveServer(int id) {
		try {
			return mBinder.molRemoveServer(id);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The query methods below return the service's MolServerInfo list or object directly. No
	 * filtering by serviceType, url or name happens in this class; all of it is delegated.
	 */
	@Override
	public List<MolServerInfo> molGetAllServerInfos() {
		try {
			return mBinder.molGetAllServerInfos();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public List<MolServerInfo> molGetServerInfos(int serviceType) {
		try {
			return mBinder.molGetServerInfos(serviceType);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public MolServerInfo molGetServerInfo(int id) {
		try {
			return mBinder.molGetServerInfo(id);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public List<MolServerInfo> molGetServerInfosWithUrl(int serviceType, String url) {
		try {
			return mBinder.molGetServerInfosWithUrl(serviceType, url);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public List<MolServerInfo> molGetServerInfosWithName(String serverName) {
		try {
			return mBinder.molGetServerInfosWithName(serverName);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public List<MolServerInfo> molGetServerInfosWithNameType(String serverName, int serviceType) {
		try {
			return mBinder.molGetServerInfosWithNameType(serverName, serviceType);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Counts come from the service on each call. This class keeps no tally that would need
	 * updating.
	 */
	@Override
	public int molGetServerCount() {
		try {
			return mBinder.molGetServerCount();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int molGetServerCountWithType(int serviceType) {
		try {
			return mBinder.molGetServerCountWithType(serviceType);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Eleven arguments, including userID, userPW and the boolean preConnect, are forwarded without
	 * change. Only the exception path prints anything.
	 */
	@Override
	public int molAddPortalServerFromInstaller(String providerName, String serverName, String userID, String userPW, String userNick,	String url, String direction, int weatherId, String epgUrl, boolean preConnect, String spSrno) {
		try {
			return mBinder.molAddPortalServerFromInstaller(providerName, serverName, userID, userPW, userNick, url, direction, weatherId, epgUrl, preConnect, spSrno);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int molAddPlaylistServerFromInstaller(String providerName, String serverName, String userID, String userPW, String url,	String epgUrl, int pinCount, String spSrno) {
		try {
			return mBinder.molAddPlaylistServerFromInstaller(providerName, serverName, userID, userPW, url, epgUrl, pinCount, spSrno);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * path and checkSum are forwarded together. The checksum is neither computed nor verified
	 * here.
	 */
	@Override
	public int molUpdateInstallerPortals(String path, int checkSum) {
		try {
			return mBinder.molUpdateInstallerPortals(path, checkSum);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * pos together with serviceType is forwarded, and the Bundle is returned as the service built
	 * it.
	 */
	@Override
	public Bundle getOttServerInfo(int pos, int serviceType) {
		try {
			return mBinder.getOttServerInfo(pos, serviceType);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle getOttLiveGroup(int pos, int useCache, int excludeShortcut) {
		try {
			return mBinder.getOttLiveGroup(pos, useCache, excludeShortcut);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Shares its five leading arguments (pos, groupPos, useCache, serviceType, offset) with
	 * getOttServiceInfoList, which adds isNeedEpgInfo and epgCount.
	 */
	@Override
	public int getOttServiceInfoTotalCnt(int pos, int groupPos, int useCache, int serviceType, int offset) {
		try {
			return mBinder.getOttServiceInfoTotalCnt(pos, groupPos, useCache, serviceType, offset);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle getOttServiceInfoList(int pos, int groupPos, int useCache, int serviceType, int offset, boolean isNeedEpgInfo, int epgCount) {
		try {
			return mBinder.getOttServiceInfoList(pos, groupPos, useCache, serviceType, offset, isNeedEpgInfo, epgCount);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Returns the service's string as is, including null.
	 */
	@Override
	public String getOttLiveIcon(int pos, int channelId) {
		try {
			return mBinder.getOttLiveIcon(pos, channelId);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The favorite and lock setters share one parameter shape (pos, channelId, status,
	 * hideAdultFavorite, location). Only the service method they call differs.
	 */
	@Override
	public int setOttLiveFav(int pos, int channelId, int status, int hideAdultFavorite, int location) {
		try {
			return mBinder.setOttLiveFav(pos, channelId, status, hideAdultFavorite, location);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int setOttLiveLock(int pos, int channelId, int status, int hideAdultFavorite, int location) {
		try {
			return mBinder.setOttLiveLock(pos, channelId, status, hideAdultFavorite, location);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}
	
	/**
	 * ServiceInfo lists for favorites and history come straight from the service. A null or empty
	 * list is passed on.
	 */
	@Override
	public List<ServiceInfo> getOttLiveFavList(int pos, int isAdultFilter, int offset, boolean isNeedEpgInfo) {
		try {
			return mBinder.getOttLiveFavList(pos, isAdultFilter, offset, isNeedEpgInfo);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public List<ServiceInfo> getDvbT2LiveFavList(int isTv, int svcIndex, int index, boolean isEpgInfoNeeded) {
		try {
			return mBinder.getDvbT2LiveFavList(isTv, svcIndex, index, isEpgInfoNeeded);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public List<ServiceInfo> getOttLiveHistory(int isTv, int svcIndex, int index) {
		try {
			return mBinder.getOttLiveHistory(isTv, svcIndex, index);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int clearOttLiveHistory(int pos) {
		try {
			return mBinder.clearOttLiveHistory(pos);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * param3 is forwarded as the fourth argument, with no meaning assigned here.
	 */
	@Override
	public Bundle getOttLiveHistoryGroup(int useCache, int serviceType, int index, int param3) {
		try {
			return mBinder.getOttLiveHistoryGroup(useCache, serviceType, index, param3);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The ServiceDetailInfo object is returned as received, and arg3 and arg4 pass through as
	 * given.
	 */
	@Override
	public ServiceDetailInfo getServiceDetailInfo(int serviceType, int index, int arg3, int arg4) {
		try {
			return mBinder.getServiceDetailInfo(serviceType, index, arg3, arg4);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Only an int comes back from these EPG methods. No EPG content is returned through them.
	 */
	@Override
	public int getOttEpgChannel(int posibter, int useCache, int serviceType) {
		try {
			return mBinder.getOttEpgChannel(posibter, useCache, serviceType);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int getOttEpgAll(int ibpterpos, int period) {
		try {
			return mBinder.getOttEpgAll(ibpterpos, period);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The third argument, named serviceType, is a long here but an int elsewhere in this class. It
	 * is forwarded as a long.
	 */
	@Override
	public int getOttEpgShort(int posibter, int useCache, long serviceType, boolean isOtt) {
		try {
			return mBinder.getOttEpgShort(posibter, useCache, serviceType, isOtt);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int getOttEpgCatchup(int pos, int channelId, long value1, String value2, int value3) {
		try {
			return mBinder.getOttEpgCatchup(pos, channelId, value1, value2, value3);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * startTime is a string while endTime is an int. Both are forwarded in that order.
	 */
	@Override
	public int getOttEpgCatchupPage(int posibter, int useCache, long serviceType, String startTime, int endTime) {
		try {
			return mBinder.getOttEpgCatchupPage(posibter, useCache, serviceType, startTime, endTime);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int getOttEpgCatchupWeek(int posibter, int useCache) {
		try {
			return mBinder.getOttEpgCatchupWeek(posibter, useCache);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The urlList array goes to the service by reference along with forceUpdate. An empty array is
	 * still forwarded, not short-circuited here.
	 */
	@Override
	public int requestExtractRecImg(String[] urlList, boolean forceUpdate) {
		try {
			return mBinder.requestExtractRecImg(urlList, forceUpdate);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}
	
	/**
	 * Record and timeshift paths are set by separate forwards. Neither path is checked for
	 * existence here.
	 */
	@Override
	public int appStorageRecordPath(String path) {
		try {
			return mBinder.appStorageRecordPath(path);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appStorageTimeshiftPath(String path) {
		try {
			return mBinder.appStorageTimeshiftPath(path);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The reason string comes last, after five ints, and is passed as given.
	 */
	@Override
	public int appOttSetComplain(int serviceType, int index, int arg3, int arg4, int pos, String reason) {
		try {
			return mBinder.appOttSetComplain(serviceType, index, arg3, arg4, pos, reason);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appCCSetTrack(int channelCode) {
		try {
			return mBinder.appCCSetTrack(channelCode);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appModifyFavorite(int type, int parentID) {
		try {
			return mBinder.appModifyFavorite(type, parentID);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appGetFavoriteItem() {
		try {
			return mBinder.appGetFavoriteItem();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * The video format, AV output and sound mode setters each forward their ints once. The getters
	 * return the service's Bundle, so the current mode is always read from the service.
	 */
	@Override
	public int appAvSetVFormat(int mode) {
		try {
			return mBinder.appAvSetVFormat(mode);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appSetKeyInputHistory(int type) {
		try {
			return mBinder.appSetKeyInputHistory(type);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appGetChInfo(int type, int avail) {
		try {
			return mBinder.appGetChInfo(type, avail);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appGetVideoInfoExt(int pos) {
		try {
			return mBinder.appGetVideoInfoExt(pos);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appSetAVOutput(int type, int value) {
		try {
			return mBinder.appSetAVOutput(type, value);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public Bundle appGetSoundMode() {
		try {
			return mBinder.appGetSoundMode();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appSetSoundMode(int mode) {
		try {
			return mBinder.appSetSoundMode(mode);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * uti is forwarded alone here. It also comes first in appSetAndroidTunerLockStatus, followed
	 * by arg1 and arg2.
	 */
	@Override
	public int appSetAndroidTunerAttached(int uti) {
		try {
			return mBinder.appSetAndroidTunerAttached(uti);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	@Override
	public int appSetAndroidTunerLockStatus(int uti, int arg1, int arg2) {
		try {
			return mBinder.appSetAndroidTunerLockStatus(uti, arg1, arg2);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Seven positional arguments, five ints then two strings, are forwarded unchanged, and the
	 * Bundle result is the service's.
	 */
	@Override
	public Bundle appStartUdpTs(int arg0, int arg1, int arg2, int arg3,
			int arg4, String arg5, String arg6) {
		try {
			return mBinder.appStartUdpTs(arg0, arg1, arg2, arg3, arg4, arg5, arg6);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Takes a single int and returns the service's int. Nothing started through appStartUdpTs is
	 * tracked in this class.
	 */
	@Override
	public int appStopUdpTs(int arg0) {
		try {
			return mBinder.appStopUdpTs(arg0);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Six ints, arg0 to arg5, are forwarded in order.
	 */
	@Override
	public int appUpdateUdpTs(int arg0, int arg1, int arg2, int arg3, int arg4,
			int arg5) {
		try {
			return mBinder.appUpdateUdpTs(arg0, arg1, arg2, arg3, arg4, arg5);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * enabled is a boolean, followed by the ints sat, tp, pol and sid, forwarded in that order.
	 */
	@Override
	public int appUSBTunerSetInfo(boolean enabled, int sat, int tp, int pol,	int sid) {
		try {
			return mBinder.appUSBTunerSetInfo(enabled, sat, tp, pol, sid);
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}

	/**
	 * Tuner usage is read from the service on each call, and the Bundle is not cached.
	 */
	@Override
	public Bundle appGetUsingTunerInfo() {
		try {
			return mBinder.appGetUsingTunerInfo();
		} catch (Exception e) {
			e.printStackTrace();			
			throw new RuntimeException();
		}
	}
	
}
