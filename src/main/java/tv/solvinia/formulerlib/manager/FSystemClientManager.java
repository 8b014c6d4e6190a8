/*
 * Keeps one process-wide reference to an ISystemAppService and implements ISystemAppClientService
 * by handing each call, with its arguments in the same order, to a binder method of the same name,
 * returning that method's result unchanged. A host calls setTVServiceBinder before using any
 * forwarding method, and removeTVServiceBinder, dispose or init to drop the reference again. The
 * binder is the only state shared by the methods, and none of them caches results or keeps
 * listener registrations locally. Any exception from a forwarding call is caught, its stack trace
 * is printed and an unchecked RuntimeException is thrown in its place.
 */
package tv.solvinia.formulerlib.manager;

import android.os.Bundle;

import java.util.List;

import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.formulerlib.ITVServiceNotifyMessageListener;
import tv.solvinia.formulerlib.ITVServiceStateChangeListener;
import tv.solvinia.formulerlib.ITVStorageListener;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceDetailInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.formulerlib.model.StorageInfo;

/**
 * Reached only through get(), because the constructor is private. The holder class at the end
 * creates the one instance, so all callers in the process share the same binder field.
 */
public class FSystemClientManager implements ISystemAppClientService {
	private final String TAG = "FSystemClientManager";
	public static boolean DEBUG;
	
	/**
	 * Holds the delegate for all forwarding methods, with null meaning no binder is attached. The
	 * forwarding methods dereference it without a null check, so calling one while it is null
	 * raises a NullPointerException inside the try, which the catch turns into a RuntimeException.
	 */
	private ISystemAppService mBinder;

    /**
     * Called only from the Singleton holder's initializer, so it runs once per class loader;
     * init() makes the instance start with no binder.
     */
    private FSystemClientManager() {
        init();
    }

    /**
     * Touching Singleton.instance here triggers initialization of the holder class on the first
     * call only. The JVM runs a class initializer at most once, even when several threads call
     * get() together, so every caller receives the same object.
     */
    public static FSystemClientManager get() {
        return Singleton.instance;
    }

    /**
     * Public and also used by the constructor and dispose(). Calling it at any time detaches the
     * current binder exactly as removeTVServiceBinder() does, so later forwarding calls throw
     * until setTVServiceBinder() runs again.
     */
    public void init() {
        mBinder = null;
    }

    /**
     * Replaces any earlier binder without checking or releasing it, and accepts null, which has
     * the same effect as removeTVServiceBinder(). Listeners added earlier through the add*Listener
     * methods were passed straight to the previous binder, and nothing here re-registers them with
     * the new one.
     */
    public void setTVServiceBinder(ISystemAppService binder) {
        mBinder = binder;
    }

    /**
     * After this, existTVServiceBinder() reports false, and a forwarding call such as
     * getAppState() ends in a RuntimeException instead of reaching any service.
     */
    public void removeTVServiceBinder() {
        mBinder = null;
    }

    /**
     * Checks presence locally without any remote call. For example, right after get() creates the
     * instance, or after dispose(), it returns false; after setTVServiceBinder(b) with a non-null
     * b it returns true. Use it before a forwarding call to avoid the RuntimeException that a
     * missing binder causes.
     */
    public boolean existTVServiceBinder() {
        if (mBinder != null) {
            return true;
        }

        return false;
    }

    /**
     * Only clears the binder. The singleton itself survives, so get() keeps returning this same
     * object, which can be reused by calling setTVServiceBinder() again.
     */
    public void dispose() {
        init();
    }

	/**
	 * The forwarding methods below take this form unless a comment says otherwise. The catch takes
	 * any Exception, including the NullPointerException raised when no binder is set. It prints
	 * the trace to standard error and throws a new RuntimeException with no message and no cause,
	 * so a caller's handler sees only the unchecked type, and the original detail survives only in
	 * that printed trace.
	 */
	@Override
	public int appSetProperty(String code, String value) {
		try {
			return mBinder.appSetProperty(code, value);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
		
	}

	/**
	 * Both integers go to the binder in the order mode, onTimer, and the result is the binder's
	 * integer as is. This class adds no range checks, so zero or negative values reach the binder
	 * unchanged.
	 */
	@Override
	public int appPowerControl(int mode, int onTimer) {
		try {
			return mBinder.appPowerControl(mode, onTimer);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The path is not checked here, so a null or empty path is handed to the binder as is. The
	 * returned Bundle, including a null one, passes straight back to the caller.
	 */
	@Override
	public Bundle appSysReadFile(String filePath) {
		try {
			return mBinder.appSysReadFile(filePath);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetOtpInfo() {
		try {
			return mBinder.appGetOtpInfo();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The single string goes over unchanged, and its interpretation happens entirely in the
	 * binder. The integer the binder returns is passed back untouched.
	 */
	@Override
	public int appSystemFunc(String func) {
		try {
			return mBinder.appSystemFunc(func);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appSysIsFactoryMode() {
		try {
			return mBinder.appSysIsFactoryMode();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The returned Bundle is the binder's reply and is not inspected or merged with any local
	 * state.
	 */
	@Override
	public Bundle appSysSetFactoryFlag(int mode) {
		try {
			return mBinder.appSysSetFactoryFlag(mode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appCpuRepair() {
		try {
			return mBinder.appCpuRepair();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetBootReason() {
		try {
			return mBinder.appGetBootReason();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Unlike most methods here, the failure path sets a message: the concatenation of an empty
	 * string with the literal yields the method name, so the exception text identifies which call
	 * failed.
	 */
	@Override
	public int appIsWrongALARMPowerOn() {
		try {
			return mBinder.appIsWrongALARMPowerOn();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException("" + "appIsWrongALARMPowerOn"); }
	}

	@Override
	public int getBootReasonWakeupSrc() {
		try {
			return mBinder.getBootReasonWakeupSrc();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean isChanghongFactory() {
		try {
			return mBinder.isChanghongFactory();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * On failure this throws rather than returning false, so code that reads the result as a plain
	 * flag still has to expect a RuntimeException.
	 */
	@Override
	public boolean isFirstBootAfterFactoryReset() {
		try {
			return mBinder.isFirstBootAfterFactoryReset();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The flag is not stored here. isFirstBootAfterFactoryReset() asks the binder on each call, so
	 * the value read back is whatever the binder holds, not a copy kept by this object.
	 */
	@Override
	public void setFirstBootAfterFactoryReset(boolean mode) {
		try {
			mBinder.setFirstBootAfterFactoryReset(mode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The pincode string comes back exactly as the binder returns it, and nothing is cached, so a
	 * later setMasterPincode() is reflected on the next call only if the binder reflects it.
	 */
	@Override
	public String getMasterPincode() {
		try {
			return mBinder.getMasterPincode();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The new pincode is forwarded without any length or format check. The boolean result is the
	 * binder's own, and an exception replaces a false result when the call fails.
	 */
	@Override
	public boolean setMasterPincode(String pincode) {
		try {
			return mBinder.setMasterPincode(pincode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Each call makes a fresh request to the binder. No value is memoized, so a caller in a loop
	 * should keep the result itself.
	 */
	@Override
	public String getMacAddress() {
		try {
			return mBinder.getMacAddress();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public String getSerialNumber() {
		try {
			return mBinder.getSerialNumber();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The integer status is passed back unchanged, but a failed call does not yield an error code
	 * here; it surfaces as a RuntimeException instead.
	 */
	@Override
	public int factoryReset() {
		try {
			return mBinder.factoryReset();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int softwareReset() {
		try {
			return mBinder.softwareReset();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean isHomeStartCompleted() {
		try {
			return mBinder.isHomeStartCompleted();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Setter that pairs with isHomeStartCompleted(). Nothing is remembered locally, and both
	 * directions go to the binder.
	 */
	@Override
	public void setHomeStartCompleted(boolean mode) {
		try {
			mBinder.setHomeStartCompleted(mode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int getPowerMode() {
		try {
			return mBinder.getPowerMode();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Forwards the mode to the binder without validation. getPowerMode() reads back through the
	 * binder, not from this object.
	 */
	@Override
	public void setPowerMode(int mode) {
		try {
			mBinder.setPowerMode(mode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean isWakeupFirstKeyInput() {
		try {
			return mBinder.isWakeupFirstKeyInput();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public void setWakeupFirstKeyInput(boolean mode) {
		try {
			mBinder.setWakeupFirstKeyInput(mode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * All three integers go over in the order status, configTimer, currSec. Because they share one
	 * type, swapping two at a call site still compiles, so order is the caller's responsibility.
	 */
	@Override
	public int appTimeConfigure(int status, int configTimer, int currSec) {
		try {
			return mBinder.appTimeConfigure(status, configTimer, currSec);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appSysGetSTBSerial() {
		try {
			return mBinder.appSysGetSTBSerial();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Compares nothing locally; the verdict on the pincode comes entirely from the binder, and a
	 * failed call throws instead of returning false.
	 */
	@Override
	public boolean checkPincode(String pincode) {
		try {
			return mBinder.checkPincode(pincode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean changePincode(String pincode) {
		try {
			return mBinder.changePincode(pincode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The update file path is not checked for existence here. The binder's integer result is
	 * returned unchanged.
	 */
	@Override
	public int appSoftwareUpdate(String updateFilePath) {
		try {
			return mBinder.appSoftwareUpdate(updateFilePath);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Four strings are forwarded in the order source, path, filesystem, option. The compiler
	 * cannot catch a mix-up among them, so callers must keep that order.
	 */
	@Override
	public int appStorageMount(String mounting_src, String mounting_path, String mounting_filesystem, String mounting_option) {
		try {
			return mBinder.appStorageMount(mounting_src, mounting_path, mounting_filesystem, mounting_option);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appStorageUmount(String unmounting_path) {
		try {
			return mBinder.appStorageUmount(unmounting_path);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Backup and restore each forward one path string. Neither checks that the path exists or is
	 * mounted before making the call.
	 */
	@Override
	public int appBackupAlldata(String usb_path) {
		try {
			return mBinder.appBackupAlldata(usb_path);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appRestoreAlldata(String usb_path) {
		try {
			return mBinder.appRestoreAlldata(usb_path);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The file path goes to the binder unchanged, and the integer result is the binder's.
	 */
	@Override
	public int decrypt(String filepath) {
		try {
			return mBinder.decrypt(filepath);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * This is a remote check, not a local one. With no binder set, it throws instead of returning
	 * false, so existTVServiceBinder() is the way to test presence without an exception.
	 */
	@Override
	public boolean isAliveCheck() {
		try {
			return mBinder.isAliveCheck();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appSendStbLog(String data) {
		try {
			return mBinder.appSendStbLog(data);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Three integers are forwarded in the order device type, device status, connection-process
	 * status.
	 */
	@Override
	public int appStatusNetwork(int devType, int devStatus, int connProcessStatus) {
		try {
			return mBinder.appStatusNetwork(devType, devStatus, connProcessStatus);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int getConfig(int key) {
		try {
			return mBinder.getConfig(key);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The id and value go over in that order. getConfig(int) reads through the binder, so no local
	 * map keeps the two consistent.
	 */
	@Override
	public int setConfig(int id, int key_value) {
		try {
			return mBinder.setConfig(id, key_value);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Void, so a failed call is reported only by the RuntimeException; there is no status to
	 * check.
	 */
	@Override
	public void changeState(int appState, int option) {
		try {
			mBinder.changeState(appState, option);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int getAppState() {
		try {
			return mBinder.getAppState();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The listener object is passed directly to the binder, and this class keeps no list of its
	 * own. A later removal must go through removeTVServiceNotifyMessageListener while the same
	 * binder is still attached.
	 */
	@Override
	public boolean addTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener) {
		try {
			return mBinder.addTVServiceNotifyMessageListener(listener);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean removeTVServiceNotifyMessageListener(ITVServiceNotifyMessageListener listener) {
		try {
			return mBinder.removeTVServiceNotifyMessageListener(listener);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	@Override
	public boolean addTVServiceStateChangeListener(ITVServiceStateChangeListener listener) {
		try {
			return mBinder.addTVServiceStateChangeListener(listener);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean removeTVServiceStateChangeListener(ITVServiceStateChangeListener listener) {
		try {
			return mBinder.removeTVServiceStateChangeListener(listener);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The storage listener goes to the binder only. Replacing or clearing the binder leaves any
	 * local bookkeeping to the caller, because none exists here.
	 */
	@Override
	public boolean addStorageListener(ITVStorageListener listener) {
		try {
			return mBinder.addStorageListener(listener);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean removeStorageListener(ITVStorageListener listener) {
		try {
			return mBinder.removeStorageListener(listener);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The list comes back as the binder returns it; it is neither wrapped nor filtered here.
	 */
	@Override
	public List<StorageInfo> getStorageInfoList() {
		try {
			return mBinder.getStorageInfoList();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The mount event is forwarded to the binder only. It is not dispatched to any storage
	 * listeners from this class.
	 */
	@Override
	public void onMediaMounted() {
		try {
			mBinder.onMediaMounted();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public void onMediaUnMounted() {
		try {
			mBinder.onMediaUnMounted();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appStorageDetect(String filepath) {
		try {
			return mBinder.appStorageDetect(filepath);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appStorageGetTsFileInfo(String filePath) {
		try {
			return mBinder.appStorageGetTsFileInfo(filePath);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Nine integers are forwarded in order, from rfType through lock_sr. Since all share one type,
	 * their order at the call site is the only safeguard.
	 */
	@Override
	public int appSetTScanParam(int rfType, int satId, int offset, int lof_low, int lof_high, int intialFreq, int endFreq, int lock_freq, int lock_sr) {
		try {
			return mBinder.appSetTScanParam(rfType, satId, offset, lof_low, lof_high, intialFreq, endFreq, lock_freq, lock_sr);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetTScanTpList() {
		try {
			return mBinder.appGetTScanTpList();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetTScanTuner() {
		try {
			return mBinder.appGetTScanTuner();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * This class does not track whether appSetTScanParam ran earlier, so any required order
	 * between setting parameters and starting a scan is left to the binder.
	 */
	@Override
	public int appTScanStart() {
		try {
			return mBinder.appTScanStart();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Nine integers are forwarded in declaration order. As with the T scan, nothing here records
	 * the parameters for a later appCScanStart().
	 */
	@Override
	public int appSetCScanParam(int id, int freq, int sr, int qam, int network_search, int network_pid, int fec, int low_tp_start_freq, int low_tp_end_freq) {
		try {
			return mBinder.appSetCScanParam(id, freq, sr, qam, network_search, network_pid, fec, low_tp_start_freq, low_tp_end_freq);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetCScanTpList() {
		try {
			return mBinder.appGetCScanTpList();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetCScanTuner() {
		try {
			return mBinder.appGetCScanTuner();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appGetTunerLockStatus(int tunerIndex) {
		try {
			return mBinder.appGetTunerLockStatus(tunerIndex);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Starts the C scan through the binder with no local check that parameters were set first.
	 */
	@Override
	public int appCScanStart() {
		try {
			return mBinder.appCScanStart();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appScanChangeTpCountry(int countryCode) {
		try {
			return mBinder.appScanChangeTpCountry(countryCode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The file path is forwarded untouched; the parsing of its contents is left entirely to the
	 * binder.
	 */
	@Override
	public int appInitSvcFromLameDB(String filepath) {
		try {
			return mBinder.appInitSvcFromLameDB(filepath);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Both integers, including the one named dummy, are forwarded as given.
	 */
	@Override
	public Bundle appGetSignalLevel(int frontendType, int dummy) {
		try {
			return mBinder.appGetSignalLevel(frontendType, dummy);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appSignalBeep(int status, int on_delay_ms, int off_delay_ms) {
		try {
			return mBinder.appSignalBeep(status, on_delay_ms, off_delay_ms);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The array and num_target travel as separate values. Nothing here checks that the array is
	 * non-null or that num_target matches its length, so a mismatch reaches the binder unchanged.
	 */
	@Override
	public int appSvcEditList(int listType, int editType, int[] target_list, int num_target, int option) {
		try {
			return mBinder.appSvcEditList(listType, editType, target_list, num_target, option);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Seven arguments, two of them booleans, are forwarded in order. The returned Bundle is the
	 * binder's reply as is.
	 */
	@Override
	public Bundle appChannelChange(int listType, int channelId, int tuner_id, int mode, boolean tuneTimeOut, boolean check_scramble_sync, int mhegState) {
		try {
			return mBinder.appChannelChange(listType, channelId, tuner_id, mode, tuneTimeOut, check_scramble_sync, mhegState);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appChannelStop(int select_option) {
		try {
			return mBinder.appChannelStop(select_option);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The tuner, path and conflict value are forwarded in that order. appPvrStopCmd_ExtRecord
	 * takes the same tuner and conflict values without the path.
	 */
	@Override
	public int appPvrStartRecord_ExtRecord(int tuner, String path, int schConflict) {
		try {
			return mBinder.appPvrStartRecord_ExtRecord(tuner, path, schConflict);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appPvrStopCmd_ExtRecord(int tuner, int schConflict) {
		try {
			return mBinder.appPvrStopCmd_ExtRecord(tuner, schConflict);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Hour and minute are passed separately with no normalization. For example, 1 and 90 go over
	 * as 1 and 90, not as 2 and 30.
	 */
	@Override
	public int appPvrSetRecordDuration(int tuner, int hour, int min) {
		try {
			return mBinder.appPvrSetRecordDuration(tuner, hour, min);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appAlarmConfirm(int nIndex, int bActive) {
		try {
			return mBinder.appAlarmConfirm(nIndex, bActive);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appGetPrefixedSatIdx(int listType) {
		try {
			return mBinder.appGetPrefixedSatIdx(listType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appAlarmAbort(int nIndex) {
		try {
			return mBinder.appAlarmAbort(nIndex);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Like appIsWrongALARMPowerOn, a failure here throws with the method name as its message
	 * rather than with an empty exception.
	 */
	@Override
	public int appAlarmSkipWeeklySchedule(int nIndex, int nCurrWeekday) {
		try {
			return mBinder.appAlarmSkipWeeklySchedule(nIndex, nCurrWeekday);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException("" + "appAlarmSkipWeeklySchedule"); }
	}

	/**
	 * The third method whose failure message is its own name, which helps tell alarm conflict
	 * errors apart in logs.
	 */
	@Override
	public int appAlarmResolveConflict(int nAlarmId) {
		try {
			return mBinder.appAlarmResolveConflict(nAlarmId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException("" + "appAlarmResolveConflict"); }
	}

	@Override
	public Bundle appAlarmGetList() {
		try {
			return mBinder.appAlarmGetList();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	@Override
	public Bundle appAlarmGetFreeSlot() {
		try {
			return mBinder.appAlarmGetFreeSlot();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	@Override
	public Bundle appAlarmGetItem(int nIndex) {
		try {
			return mBinder.appAlarmGetItem(nIndex);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	/**
	 * Nine integers are forwarded in order, ending with the timer id; the conflict list comes back
	 * as the binder's Bundle.
	 */
	@Override
	public Bundle appAlarmGetConflictList(int nNew, int  chType, int nCh, int nYear, int nDate, int nHour, int nMin, int nDuration, int nTimerId) {
		try {
			return mBinder.appAlarmGetConflictList(nNew, chType, nCh, nYear, nDate, nHour, nMin, nDuration, nTimerId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	/**
	 * All nine integers are forwarded in declaration order, including the last one named fullPath.
	 * No field is validated here.
	 */
	@Override
	public int appAlarmSetItem(int nIndex, int  chType, int nCh, int nYear, int nDate, int nHour, int nMin, int nDuration, int fullPath) {
		try {
			return mBinder.appAlarmSetItem(nIndex, chType, nCh, nYear, nDate, nHour, nMin, nDuration, fullPath);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	/**
	 * Same leading nine arguments as appAlarmSetItem, plus repeat and the string nEventId, all
	 * forwarded in order.
	 */
	@Override
	public int appAlarmSetItemEvent(int nIndex, int  chType, int nCh, int nYear, int nDate, int nHour, int nMin, int nDuration, int fullPath, int repeat, String nEventId) {
		try {
			return mBinder.appAlarmSetItemEvent(nIndex, chType, nCh, nYear, nDate, nHour, nMin, nDuration, fullPath, repeat, nEventId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	/**
	 * The ten-argument V2 form inserts action after nIndex, and it goes to the binder method of
	 * the same name.
	 */
	@Override
	public int appAlarmSetItemV2(int nIndex, int action, int  chType, int nCh, int nYear, int nDate, int nHour, int nMin, int nDuration, int fullPath) {
		try {
			return mBinder.appAlarmSetItemV2(nIndex, action, chType, nCh, nYear, nDate, nHour, nMin, nDuration, fullPath);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	/**
	 * This twelve-argument overload of appAlarmSetItemV2 calls the binder's appAlarmSetItemV2Event
	 * rather than appAlarmSetItemV2, so the argument count decides which binder method runs.
	 */
	@Override
	public int appAlarmSetItemV2(int nIndex, int action, int  chType, int nCh, int nYear, int nDate, int nHour, int nMin, int nDuration, int fullPath, int repeat, String nEventId) {
		try {
			return mBinder.appAlarmSetItemV2Event(nIndex, action, chType, nCh, nYear, nDate, nHour, nMin, nDuration, fullPath, repeat, nEventId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	/**
	 * appAlarmDeleteItem and appAlarmDelete each go to their own binder method of the same name;
	 * neither calls the other.
	 */
	@Override
	public int appAlarmDeleteItem(int nIndex) {
		try {
			return mBinder.appAlarmDeleteItem(nIndex);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	@Override
	public int appAlarmDelete(int nIndex) {
		try {
			return mBinder.appAlarmDelete(nIndex);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetAccountInfo() {
		try {
			return mBinder.appGetAccountInfo();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appClearAllEpgData() {
		try {
			return mBinder.appClearAllEpgData();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Both address strings are forwarded unparsed, after deviceType.
	 */
	@Override
	public int appOttSetDevice(int deviceType, String ntpIP, String currentSolviniaIp) {
		try {
			return mBinder.appOttSetDevice(deviceType, ntpIP, currentSolviniaIp);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appOttGetDevice(int resType) {
		try {
			return mBinder.appOttGetDevice(resType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * ip and port are both strings and are not parsed or validated here. The nine arguments keep
	 * their declared order, from dbId through isReload.
	 */
	@Override
	public int appOttConnectserverLast(int  dbId, int portalType, String ip, String port, String id,
			 String username, int security, int remote, int isReload) {
		try {
			return mBinder.appOttConnectserverLast(dbId, portalType, ip, port, id, username, security, remote, isReload);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttDisconnectServer(int  portalType) {
		try {
			return mBinder.appOttDisconnectServer(portalType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttGetServerDbId() {
		try {
			return mBinder.appOttGetServerDbId();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttReload(int  portalType, int isReload) {
		try {
			return mBinder.appOttReload(portalType, isReload);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttGetSubscription(int portalType, int isCheckAuth) {
		try {
			return mBinder.appOttGetSubscription(portalType, isCheckAuth);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttSetPincode(int portalType, int isLockEnabled, String oldPincode, String newPincode) {
		try {
			return mBinder.appOttSetPincode(portalType, isLockEnabled, oldPincode, newPincode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttRemoveServer(int portalType) {
		try {
			return mBinder.appOttRemoveServer(portalType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The group ids arrive as one string and are forwarded without splitting. The scan URL goes
	 * over unchanged as the last argument.
	 */
	@Override
	public int appM3uSetScanParam(int dbId, int isLimitedEpgEnabled, String limitedEpgGroupIds, int isAutoCreateGroupEnabled, String scanUrl) {
		try {
			return mBinder.appM3uSetScanParam(dbId, isLimitedEpgEnabled, limitedEpgGroupIds, isAutoCreateGroupEnabled, scanUrl);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Takes no arguments, so whatever appM3uSetScanParam sent before is the only setup the binder
	 * receives through this class.
	 */
	@Override
	public int appM3uStartScan() {
		try {
			return mBinder.appM3uStartScan();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appM3uStartScanLast(int portalType, int isReload) {
		try {
			return mBinder.appM3uStartScanLast(portalType, isReload);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appM3uDestroy(int isForReload) {
		try {
			return mBinder.appM3uDestroy(isForReload);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appM3uRemovePortal(int portalType) {
		try {
			return mBinder.appM3uRemovePortal(portalType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appM3uSetGroupAttr(int portalType, int groupId, int isEpgEnabled, int isLocked) {
		try {
			return mBinder.appM3uSetGroupAttr(portalType, groupId, isEpgEnabled, isLocked);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appM3uReload(int portalType) {
		try {
			return mBinder.appM3uReload(portalType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appM3uClearLiveFavList(int portalType) {
		try {
			return mBinder.appM3uClearLiveFavList(portalType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttSvcGetGroup(int isServerSave, int portalType) {
		try {
			return mBinder.appOttSvcGetGroup(isServerSave, portalType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttSetGroupAttr(int portalType, int groupId, int isEpgEnabled, int isLocked) {
		try {
			return mBinder.appOttSetGroupAttr(portalType, groupId, isEpgEnabled, isLocked);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttGroupSync(int portalType, int isanditem, int groupId) {
		try {
			return mBinder.appOttGroupSync(portalType, isanditem, groupId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * counts and selectedSvcIds are forwarded independently, with no check that the count matches
	 * the array length or that the array is non-null.
	 */
	@Override
	public int appOttFavServiceSync(int portalType, int durationtime, int counts, int groupId, int groupType, int[] selectedSvcIds, String favName) {
		try {
			return mBinder.appOttFavServiceSync(portalType, durationtime, counts, groupId, groupType, selectedSvcIds, favName);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttClearLiveFavList(int portalType) {
		try {
			return mBinder.appOttClearLiveFavList(portalType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttGetRealLiveUrl(int portalType, int svcId) {
		try {
			return mBinder.appOttGetRealLiveUrl(portalType, svcId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appOttGetBuffTime(int portalId) {
		try {
			return mBinder.appOttGetBuffTime(portalId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttSetBuffTime(int portalId, int type, int multiple) {
		try {
			return mBinder.appOttSetBuffTime(portalId, type, multiple);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttGetVodGroupList(int portalId, int groupType, boolean forReload) {
		try {
			return mBinder.appOttGetVodGroupList(portalId, groupType, forReload);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * sortBy and filter are forwarded as strings, and order is an int. The forReload flag is
	 * passed through as the last argument.
	 */
	@Override
	public int appOttGetVodChannelList(int portalType, int groupId, String sortBy, int order, String filter, boolean forReload) {
		try {
			return mBinder.appOttGetVodChannelList(portalType, groupId, sortBy, order, filter, forReload);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Nine arguments are forwarded in order. pageSize and the string filters are not checked here.
	 */
	@Override
	public int appOttGetVodMultiDepthList(int portalType, int groupId, String sortBy, int order, String categoryIds, String search, int pageSize, String regdate, boolean forReload) {
		try {
			return mBinder.appOttGetVodMultiDepthList(portalType, groupId, sortBy, order, categoryIds, search, pageSize, regdate, forReload);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttGetVodFindItem(int serverId, int vodId, boolean positiveRequest) {
		try {
			return mBinder.appOttGetVodFindItem(serverId, vodId, positiveRequest);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttGetVodFilteredList(int portalType, int groupId, String sortBy, int order, String category, String letter, String search, String regdate, boolean forReload) {
		try {
			return mBinder.appOttGetVodFilteredList(portalType, groupId, sortBy, order, category, letter, search, regdate, forReload);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttGetRealVodUrl(int portalType, int groupId, int channelId, int serialNumber, int type, boolean isSeries, String seasons) {
		try {
			return mBinder.appOttGetRealVodUrl(portalType, groupId, channelId, serialNumber, type, isSeries, seasons);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * cmd is a long and is forwarded without narrowing or conversion.
	 */
	@Override
	public Bundle appOttGetLiveTimeshiftUrl(int serverId, int serviceId, long cmd) {
		try {
			return mBinder.appOttGetLiveTimeshiftUrl(serverId, serviceId, cmd);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appT2Connect(int serverId) {
		try {
			return mBinder.appT2Connect(serverId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appT2Disconnect(int isForReload) {
		try {
			return mBinder.appT2Disconnect(isForReload);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appT2GetConnectInfo(int serverId) {
		try {
			return mBinder.appT2GetConnectInfo(serverId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appT2RemovePortal(int portalType) {
		try {
			return mBinder.appT2RemovePortal(portalType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The epoch time is forwarded as a long with no unit conversion, and the string parameter
	 * named unused is passed through as given.
	 */
	@Override
	public int appOttEpgGetCatchupUrl(int portalType, int svcId, String title, long currentEpochTime, String unused, int isTimeshift) {
		try {
			return mBinder.appOttEpgGetCatchupUrl(portalType, svcId, title, currentEpochTime, unused, isTimeshift);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Eight strings, an int and a string are forwarded in declaration order. Because most are
	 * strings, swapping two, for example userId and password, would compile and reach the binder
	 * unnoticed.
	 */
	@Override
	public int molAddPortalServer(String name, String address, String userId, String password, String deviceMac, String deviceDynamicMac, String deviceSerialNumber, int isSecure, String liveEpgGroupIds) {
		try {
			return mBinder.molAddPortalServer(name, address, userId, password, deviceMac, deviceDynamicMac, deviceSerialNumber, isSecure, liveEpgGroupIds);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The update variant takes serverId first, then the same fields as molAddPortalServer; a
	 * failure throws rather than returning false.
	 */
	@Override
	public boolean molUpdatePortalServer(int serverId, String name, String address, String userId, String password, String deviceMac, String deviceDynamicMac, String deviceSerialNumber, int isSecure, String liveEpgGroupIds) {
		try {
			return mBinder.molUpdatePortalServer(serverId, name, address, userId, password, deviceMac, deviceDynamicMac, deviceSerialNumber, isSecure, liveEpgGroupIds);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean molUpdatePortalServerReserve(int serverId, String liveUrl, String vodUrl, String seriesUrl, String catchupUrl, String epgUrl) {
		try {
			return mBinder.molUpdatePortalServerReserve(serverId, liveUrl, vodUrl, seriesUrl, catchupUrl, epgUrl);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean molUpdatePortalServerPrefixMac(int serverId, String epgUrlPostfixEnabled) {
		try {
			return mBinder.molUpdatePortalServerPrefixMac(serverId, epgUrlPostfixEnabled);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean molUpdatePortalServerIndex(int serverId, int limitedEpgEnabled) {
		try {
			return mBinder.molUpdatePortalServerIndex(serverId, limitedEpgEnabled);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int molAddPlaylistServer(String name, String neddsDomain, String xmltvUrl, String ntpServerAddress, String dynamicMac, String liveEpgGroupIds, int isLimitedEpgEnabled, String logoSearchQuery) {
		try {
			return mBinder.molAddPlaylistServer(name, neddsDomain, xmltvUrl, ntpServerAddress, dynamicMac, liveEpgGroupIds, isLimitedEpgEnabled, logoSearchQuery);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean molUpdatePlaylistServer(int serverId, String username, String password, String playlistUrl, String xmltvUrl, String ntpServerAddress, String dynamicMac, int isLimitedEpgEnabled, String logoSearchQuery) {
		try {
			return mBinder.molUpdatePlaylistServer(serverId, username, password, playlistUrl, xmltvUrl, ntpServerAddress, dynamicMac, isLimitedEpgEnabled, logoSearchQuery);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean molUpdatePlaylistServerReserve(int serverId, String liveMultiEpgUrl, String epgShortUrl, String epgAllUrl, String epgChannelUrl, String catchupUrl) {
		try {
			return mBinder.molUpdatePlaylistServerReserve(serverId, liveMultiEpgUrl, epgShortUrl, epgAllUrl, epgChannelUrl, catchupUrl);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int molAddDvbT2Server4Import(String name, String importUrl, String liveEpgGroupIds) {
		try {
			return mBinder.molAddDvbT2Server4Import(name, importUrl, liveEpgGroupIds);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int molAddDvbT2Server4Scan(String name, String locationKey, String locationName, String liveEpgGroupIds) {
		try {
			return mBinder.molAddDvbT2Server4Scan(name, locationKey, locationName, liveEpgGroupIds);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean molUpdateDvbT2Server4Import(int serverId, String name, String importUrl, String liveEpgGroupIds) {
		try {
			return mBinder.molUpdateDvbT2Server4Import(serverId, name, importUrl, liveEpgGroupIds);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean molUpdateDvbT2Server4Scan(int serverId, String name, String locationKey, String locationName, String liveEpgGroupIds) {
		try {
			return mBinder.molUpdateDvbT2Server4Scan(serverId, name, locationKey, locationName, liveEpgGroupIds);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Six arguments, including the string named unused, are forwarded in order with nothing
	 * dropped.
	 */
	@Override
	public boolean molUpdateDvbT2ServerReserve(int serverId, String serverName, String unused, String importPath, String scanUrl, String liveEpgGroupIds) {
		try {
			return mBinder.molUpdateDvbT2ServerReserve(serverId, serverName, unused, importPath, scanUrl, liveEpgGroupIds);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean molUpdateLastServiceType(int serverId, int groupId) {
		try {
			return mBinder.molUpdateLastServiceType(serverId, groupId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * serviceType is a long here and is forwarded without narrowing.
	 */
	@Override
	public boolean molUpdateLastTvGroupAndChannel(int groupId, int channelId, long serviceType) {
		try {
			return mBinder.molUpdateLastTvGroupAndChannel(groupId, channelId, serviceType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean molUpdateLastRadioGroupAndChannel(int groupId, int channelId, long serviceType) {
		try {
			return mBinder.molUpdateLastRadioGroupAndChannel(groupId, channelId, serviceType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public boolean molRemoveServer(int serverId) {
		try {
			return mBinder.molRemoveServer(serverId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	/**
	 * The server list is returned as the binder provides it, and an empty list or null passes
	 * through unchanged.
	 */
	@Override
	public List<MolServerInfo> molGetAllServerInfos() {
		try {
			return mBinder.molGetAllServerInfos();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	@Override
	public List<MolServerInfo> molGetServerInfos(int svcType) {
		try {
			return mBinder.molGetServerInfos(svcType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	/**
	 * Returns a single MolServerInfo from the binder, and a null reply reaches the caller as null.
	 */
	@Override
	public MolServerInfo molGetServerInfo(int svcType) {
		try {
			return mBinder.molGetServerInfo(svcType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	@Override
	public List<MolServerInfo> molGetServerInfosWithUrl(int svcType, String serverUrl) {
		try {
			return mBinder.molGetServerInfosWithUrl(svcType, serverUrl);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	@Override
	public List<MolServerInfo> molGetServerInfosWithName(String serverName) {
		try {
			return mBinder.molGetServerInfosWithName(serverName);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	@Override
	public List<MolServerInfo> molGetServerInfosWithNameType(String serverName, int svcType) {
		try {
			return mBinder.molGetServerInfosWithNameType(serverName, svcType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	@Override
	public int molGetServerCount() {
		try {
			return mBinder.molGetServerCount();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	@Override
	public int molGetServerCountWithType(int svcType) {
		try {
			return mBinder.molGetServerCountWithType(svcType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	/**
	 * Takes the same first nine arguments as molAddPortalServer, then installerMount and
	 * installerPlaylist, and forwards all eleven in that order.
	 */
	@Override
	public int molAddPortalServerFromInstaller(String name, String address, String userId, String password, String deviceMac, String deviceDynamicMac, String deviceSerialNumber, int isSecure, String liveEpgGroupIds, boolean installerMount, String installerPlaylist) {
		try {
			return mBinder.molAddPortalServerFromInstaller(name, address, userId, password, deviceMac, deviceDynamicMac, deviceSerialNumber, isSecure, liveEpgGroupIds, installerMount,installerPlaylist);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int molAddPlaylistServerFromInstaller(String name, String neddsDomain, String xmltvUrl, String ntpServerAddress, String dynamicMac, String liveEpgGroupIds, int isLimitedEpgEnabled, String logoSearchQuery) {
		try {
			return mBinder.molAddPlaylistServerFromInstaller(name, neddsDomain, xmltvUrl, ntpServerAddress, dynamicMac, liveEpgGroupIds, isLimitedEpgEnabled, logoSearchQuery);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The portal string and portalCount are independent arguments; nothing here checks that the
	 * count agrees with the string's contents.
	 */
	@Override
	public int molUpdateInstallerPortals(String portals, int portalCount) {
		try {
			return mBinder.molUpdateInstallerPortals(portals, portalCount);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle getOttServerInfo(int portalType, int dbId) {
		try {
			return mBinder.getOttServerInfo(portalType, dbId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle getOttLiveGroup(int portalType, int groupType, int refreshType) {
		try {
			return mBinder.getOttLiveGroup(portalType, groupType, refreshType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The two parameters named dummy0 and dummy1 are forwarded as given, after portalType,
	 * groupType and groupId.
	 */
	@Override
	public int getOttServiceInfoTotalCnt(int portalType, int groupType, int groupId, int dummy0, int dummy1) {
		try {
			return mBinder.getOttServiceInfoTotalCnt(portalType, groupType, groupId, dummy0, dummy1);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * from, to and pageSize are not range-checked or reconciled here. A request such as from 0, to
	 * 49, pageSize 50 is sent exactly as written.
	 */
	@Override
	public Bundle getOttServiceInfoList(int portalType, int from, int to, int groupType, int groupId, boolean forScan, int pageSize) {
		try {
			return mBinder.getOttServiceInfoList(portalType, from, to, groupType, groupId, forScan, pageSize);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public String getOttLiveIcon(int portalType, int channelId) {
		try {
			return mBinder.getOttLiveIcon(portalType, channelId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int setOttLiveFav(int groupType, int serviceId, int portalType, int isLocked, int sortOrder) {
		try {
			return mBinder.setOttLiveFav(groupType, serviceId, portalType, isLocked, sortOrder);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int setOttLiveLock(int groupType, int serviceId, int portalType, int isLocked, int sortOrder) {
		try {
			return mBinder.setOttLiveLock(groupType, serviceId, portalType, isLocked, sortOrder);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The favorites list is the binder's reply, returned as is, and the DVB-T2 variant below
	 * forwards the same four arguments to its own method.
	 */
	@Override
	public List<ServiceInfo> getOttLiveFavList(int portalType, int groupType, int groupId, boolean forScan) {
		try {
			return mBinder.getOttLiveFavList(portalType, groupType, groupId, forScan);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public List<ServiceInfo> getDvbT2LiveFavList(int portalType, int groupType, int groupId, boolean forScan) {
		try {
			return mBinder.getDvbT2LiveFavList(portalType, groupType, groupId, forScan);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public List<ServiceInfo> getOttLiveHistory(int portalType, int groupType, int groupId) {
		try {
			return mBinder.getOttLiveHistory(portalType, groupType, groupId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int clearOttLiveHistory(int portalType) {
		try {
			return mBinder.clearOttLiveHistory(portalType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle getOttLiveHistoryGroup(int groupId, int serviceId, int resultType, int callerType) {
		try {
			return mBinder.getOttLiveHistoryGroup(groupId, serviceId, resultType, callerType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Returns the binder's ServiceDetailInfo directly, and the parameter named dummy is forwarded
	 * as given.
	 */
	@Override
	public ServiceDetailInfo getServiceDetailInfo(int groupType, int groupId, int serviceId, int dummy) {
		try {
			return mBinder.getServiceDetailInfo(groupType, groupId, serviceId, dummy);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int getOttEpgChannel(int resType, int resId, int pageIndex) {
		try {
			return mBinder.getOttEpgChannel(resType, resId, pageIndex);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int getOttEpgAll(int groupId, int svcId) {
		try {
			return mBinder.getOttEpgAll(groupId, svcId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * time is a long and showNext a boolean, and both are forwarded after resType and resId
	 * without conversion.
	 */
	@Override
	public int getOttEpgShort(int resType, int resId, long time, boolean showNext) {
		try {
			return mBinder.getOttEpgShort(resType, resId, time, showNext);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int getOttEpgCatchup(int groupId, int svcId, long from, String serverId, int pageIndex) {
		try {
			return mBinder.getOttEpgCatchup(groupId, svcId, from, serverId, pageIndex);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The types follow the declaration, with pageIndex a long and totalPageCount a string, and
	 * nothing is converted between them here.
	 */
	@Override
	public int getOttEpgCatchupPage(int groupId, int svcId, long pageIndex, String totalPageCount, int currentPageCount) {
		try {
			return mBinder.getOttEpgCatchupPage(groupId, svcId, pageIndex, totalPageCount, currentPageCount);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int getOttEpgCatchupWeek(int groupId, int channelId) {
		try {
			return mBinder.getOttEpgCatchupWeek(groupId, channelId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The path array is forwarded directly, so an empty or null array reaches the binder unchanged
	 * along with the delete flag.
	 */
	@Override
	public int requestExtractRecImg(String[] selectedFilePaths, boolean deleteSourceAfterExtract) {
		try {
			return mBinder.requestExtractRecImg(selectedFilePaths, deleteSourceAfterExtract);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The string argument named dummy0 is forwarded unchanged; appStorageTimeshiftPath below does
	 * the same with its own binder method.
	 */
	@Override
	public int appStorageRecordPath(String dummy0) {
		try {
			return mBinder.appStorageRecordPath(dummy0);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appStorageTimeshiftPath(String dummy0) {
		try {
			return mBinder.appStorageTimeshiftPath(dummy0);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Five integers and the country code are forwarded in declaration order.
	 */
	@Override
	public int appOttSetComplain(int groupType, int complainType, int channelId, int complainReason, int complainReasonText, String countryCode) {
		try {
			return mBinder.appOttSetComplain(groupType, complainType, channelId, complainReason, complainReasonText, countryCode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appCCSetTrack(int ccOption) {
		try {
			return mBinder.appCCSetTrack(ccOption);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appModifyFavorite(int groupType, int channelId) {
		try {
			return mBinder.appModifyFavorite(groupType, channelId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetFavoriteItem() {
		try {
			return mBinder.appGetFavoriteItem();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appAvSetVFormat(int framerate) {
		try {
			return mBinder.appAvSetVFormat(framerate);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appSetKeyInputHistory(int enable) {
		try {
			return mBinder.appSetKeyInputHistory(enable);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetChInfo(int serviceType, int serviceId) {
		try {
			return mBinder.appGetChInfo(serviceType, serviceId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetVideoInfoExt(int infoType) {
		try {
			return mBinder.appGetVideoInfoExt(infoType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appSetAVOutput(int outputType, int value) {
		try {
			return mBinder.appSetAVOutput(outputType, value);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetSoundMode() {
		try {
			return mBinder.appGetSoundMode();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appSetSoundMode(int soundMode) {
		try {
			return mBinder.appSetSoundMode(soundMode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appPvrGetRecordInfo(int infoType) {
		try {
			return mBinder.appPvrGetRecordInfo(infoType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appPvrGetContinuePlay(String mode) {
		try {
			return mBinder.appPvrGetContinuePlay(mode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Three record-start methods go to three separate binder methods: no arguments, an int and a
	 * device name, or a mode, a type string and a duration in durationSec.
	 */
	@Override
	public int appPvrStartRecord() {
		try {
			return mBinder.appPvrStartRecord();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appPvrStartRecord2(int result_indicator, String device_name) {
		try {
			return mBinder.appPvrStartRecord2(result_indicator, device_name);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appPvrStartRecord3(int startMode, String recordingType, int durationSec) {
		try {
			return mBinder.appPvrStartRecord3(startMode, recordingType, durationSec);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Unlike the ExtRecord stop, this returns the binder's Bundle rather than an integer.
	 */
	@Override
	public Bundle appPvrStopCmd(int stopMode, int pvrStopLevel) {
		try {
			return mBinder.appPvrStopCmd(stopMode, pvrStopLevel);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appPvrSetPlayPause(int playState) {
		try {
			return mBinder.appPvrSetPlayPause(playState);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appPvrSetTrickMode(int direction) {
		try {
			return mBinder.appPvrSetTrickMode(direction);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Both integers go over in the order seekDirection, conserveSkipDuration, with no clamping
	 * here.
	 */
	@Override
	public int appPvrSetPlayPosition(int seekDirection, int conserveSkipDuration) {
		try {
			return mBinder.appPvrSetPlayPosition(seekDirection, conserveSkipDuration);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appPvrStartPb(String param_cmd, int option) {
		try {
			return mBinder.appPvrStartPb(param_cmd, option);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appPvrGetPlaybackInfo(int infoType) {
		try {
			return mBinder.appPvrGetPlaybackInfo(infoType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * p0 and p1 are forwarded in that order; appPvrGetRecTime below takes the same shape.
	 */
	@Override
	public Bundle appPvrGetPlaybackTime(int p0, int p1) {
		try {
			return mBinder.appPvrGetPlaybackTime(p0, p1);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appPvrGetRecTime(int p0, int p1) {
		try {
			return mBinder.appPvrGetRecTime(p0, p1);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetServiceState(int p0) {
		try {
			return mBinder.appGetServiceState(p0);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Four integers are forwarded in the order serviceType, portalDbId, streamIndex, decoderIndex.
	 * The matching stop takes only the decoder.
	 */
	@Override
	public int appIptvStartMultiView(int serviceType, int portalDbId, int streamIndex, int decoderIndex) {
		try {
			return mBinder.appIptvStartMultiView(serviceType, portalDbId, streamIndex, decoderIndex);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appIptvStopMultiView(int decoder) {
		try {
			return mBinder.appIptvStopMultiView(decoder);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appSwapMainSub(int mainSubIndex, int lastMainSubStatus) {
		try {
			return mBinder.appSwapMainSub(mainSubIndex, lastMainSubStatus);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appIptvGetMultiViewStatus() {
		try {
			return mBinder.appIptvGetMultiViewStatus();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appSetSportsMode(int portalType) {
		try {
			return mBinder.appSetSportsMode(portalType);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetAVPIDInfo() {
		try {
			return mBinder.appGetAVPIDInfo();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetSatTpInfo() {
		try {
			return mBinder.appGetSatTpInfo();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetAVInfo() {
		try {
			return mBinder.appGetAVInfo();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The VOD TS calls that follow keep no local playback state. Start, pause, seek, stop and
	 * position queries each go to the binder independently, so their order is the caller's to
	 * manage.
	 */
	@Override
	public int appOttStartVodTs(int portalType, String filePath) {
		try {
			return mBinder.appOttStartVodTs(portalType, filePath);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttSetVodPause(boolean isPaused) {
		try {
			return mBinder.appOttSetVodPause(isPaused);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * seekTime is an int forwarded as is, and any unit it uses is defined by the binder.
	 */
	@Override
	public int appOttSeekVodTs(int seekTime) {
		try {
			return mBinder.appOttSeekVodTs(seekTime);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttStopVodTs() {
		try {
			return mBinder.appOttStopVodTs();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appOttGetVodTsPosition() {
		try {
			return mBinder.appOttGetVodTsPosition();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttUpdateVodTs(int portalType, String filePath) {
		try {
			return mBinder.appOttUpdateVodTs(portalType, filePath);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetAudioTrack() {
		try {
			return mBinder.appGetAudioTrack();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetSubtitleTrack() {
		try {
			return mBinder.appGetSubtitleTrack();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The track index is forwarded without checking it against appGetAudioTrack();
	 * appSetSubtitleTrack behaves the same way.
	 */
	@Override
	public int appSetAudioTrack(int track) {
		try {
			return mBinder.appSetAudioTrack(track);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appSetSubtitleTrack(int track) {
		try {
			return mBinder.appSetSubtitleTrack(track);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public int appOttSaveReserveFile(String p0) {
		try {
			return mBinder.appOttSaveReserveFile(p0);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The attached value is passed as an int, not a boolean, and goes over unchanged.
	 */
	@Override
	public int appSetAndroidTunerAttached(int attached) {
		try {
			return mBinder.appSetAndroidTunerAttached(attached);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Lock state, frequency and bandwidth are forwarded in that order without validation.
	 */
	@Override
	public int appSetAndroidTunerLockStatus(int locked, int frequency, int bandwidth) {
		try {
			return mBinder.appSetAndroidTunerLockStatus(locked, frequency, bandwidth);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * All seven arguments are forwarded in order. This class attaches no meaning to them.
	 */
	@Override
	public Bundle appStartUdpTs(int serviceType, int svcId, int tsId, int orgNetId, int tpId, String ip, String port) {
		try {
			return mBinder.appStartUdpTs(serviceType, svcId, tsId, orgNetId, tpId, ip, port);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * Only the event code is sent, with no record here of which stream appStartUdpTs began.
	 */
	@Override
	public int appStopUdpTs(int evtCode) {
		try {
			return mBinder.appStopUdpTs(evtCode);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The event code comes first, then the same five service identifiers appStartUdpTs takes,
	 * without ip or port.
	 */
	@Override
	public int appUpdateUdpTs(int evtCode, int serviceType, int svcId, int tsId, int orgNetId, int tpId) {
		try {
			return mBinder.appUpdateUdpTs(evtCode, serviceType, svcId, tsId, orgNetId, tpId);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	/**
	 * The boolean and the four integers are forwarded in order unchanged.
	 */
	@Override
	public int appUSBTunerSetInfo(boolean p0, int p1, int p2, int p3, int p4) {
		try {
			return mBinder.appUSBTunerSetInfo(p0, p1, p2, p3, p4);
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}

	@Override
	public Bundle appGetUsingTunerInfo() {
		try {
			return mBinder.appGetUsingTunerInfo();
		} catch(Exception e) {  e.printStackTrace(); throw new RuntimeException(); }
	}
	
	/**
	 * Holder class for lazy creation: the JVM initializes it only when get() first reads instance,
	 * and guarantees that initializer runs once, so no locking is needed here.
	 */
	static final class Singleton {
        /**
         * Built by the private constructor, so it starts with a null binder until
         * setTVServiceBinder is called.
         */
        static final FSystemClientManager instance = new FSystemClientManager();
    }
}
