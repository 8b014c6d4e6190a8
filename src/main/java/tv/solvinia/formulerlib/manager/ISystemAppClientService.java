/*
 * Extends INormalAppClientService with a further set of operations, so an implementation of this
 * interface must also provide every method of the normal client interface. The added calls include
 * backup and restore, PVR recording and playback, VOD transport control, track selection, storage
 * mount, power, pincode, and device identity queries. As in the parent, no method declares a
 * checked exception, so remote failures have to be handled inside each implementation.
 */
package tv.solvinia.formulerlib.manager;

import android.os.Bundle;

public interface ISystemAppClientService extends INormalAppClientService
{
    int appBackupAlldata(String path);
    int appCpuRepair();
    Bundle appGetAVInfo();
    Bundle appGetAVPIDInfo();
    Bundle appGetAudioTrack();
    Bundle appGetBootReason();
    Bundle appGetOtpInfo();
    Bundle appGetSatTpInfo();
    Bundle appGetServiceState(int ch_type);
    Bundle appGetSubtitleTrack();
    Bundle appIptvGetMultiViewStatus();
    /**
     * The multi-view start and stop calls both take audio_index, so a stop is addressed by the
     * same audio index that the start used.
     */
    int appIptvStartMultiView(int ch_index, int ch_type, int view_mode, int audio_index);
    int appIptvStopMultiView(int audio_index);
    int appIsWrongALARMPowerOn();
    Bundle appOttGetVodTsPosition();
    int appOttSaveReserveFile(String filePath);
    int appOttSeekVodTs(int nTime);
    /**
     * Pause state is given as a boolean here, while appPvrSetPlayPause takes an int bFlag and
     * returns a Bundle.
     */
    int appOttSetVodPause(boolean flag);
    int appOttStartVodTs(int offset, String filePath);
    int appOttStopVodTs();
    int appOttUpdateVodTs(int offset, String filePath);
    int appPowerControl(int power_control_cmd, int mCount);
    Bundle appPvrGetContinuePlay(String cur_dir);
    Bundle appPvrGetPlaybackInfo(int svc_type);
    Bundle appPvrGetPlaybackTime(int play_type, int rec_id);
    Bundle appPvrGetRecTime(int rec_type, int recNumber);
    Bundle appPvrGetRecordInfo(int rec_id);
    Bundle appPvrSetPlayPause(int bFlag);
    int appPvrSetPlayPosition(int player_position, int play_state);
    int appPvrSetTrickMode(int trickMode);
    int appPvrStartPb(String filePath, int position);
    /**
     * The record starters gain parameters step by step: none here, then svc_type and recordname,
     * then lake as well.
     */
    int appPvrStartRecord();
    int appPvrStartRecord2(int svc_type, String recordname);
    /**
     * Takes the same three parameters as appPvrStartRecord_ExtRecord in the parent interface.
     */
    int appPvrStartRecord3(int svc_type, String recordname, int lake);
    /**
     * Has the same parameters as appPvrStopCmd_ExtRecord in the parent, but returns a Bundle where
     * that method returns an int.
     */
    Bundle appPvrStopCmd(int cmd, int rec_id);
    int appRestoreAlldata(String path);
    int appSetAudioTrack(int audioTrack);
    int appSetProperty(String key, String value);
    int appSetSportsMode(int mode);
    int appSetSubtitleTrack(int subtitleTrack);
    int appSoftwareUpdate(String strUpdate);
    int appStorageMount(String dev, String path, String fs, String data);
    int appStorageUmount(String path);
    int appSwapMainSub(int main_index, int sub_index);
    Bundle appSysGetSTBSerial();
    Bundle appSysIsFactoryMode();
    Bundle appSysReadFile(String filename);
    Bundle appSysSetFactoryFlag(int nFlag);
    int appSystemFunc(String command);
    int appTimeConfigure(int option, int serverId, int timezone);
    /**
     * changePincode and checkPincode work on the ordinary pincode, while getMasterPincode and
     * setMasterPincode handle the master one; the setters report their outcome as a boolean.
     */
    boolean changePincode(String newPincode);
    boolean checkPincode(String passwd);
    int decrypt(String data);
    int factoryReset();
    int getBootReasonWakeupSrc();
    String getMacAddress();
    String getMasterPincode();
    int getPowerMode();
    String getSerialNumber();
    boolean isChanghongFactory();
    boolean isFirstBootAfterFactoryReset();
    boolean isHomeStartCompleted();
    boolean isWakeupFirstKeyInput();
    /**
     * Each of the three void setters has a boolean getter of the same name:
     * isFirstBootAfterFactoryReset, isHomeStartCompleted and isWakeupFirstKeyInput.
     */
    void setFirstBootAfterFactoryReset(boolean firstBoot);
    void setHomeStartCompleted(boolean completed);
    boolean setMasterPincode(String pincode);
    /**
     * Pairs with getPowerMode; the mode travels as an int in both directions, and the setter
     * returns nothing.
     */
    void setPowerMode(int mode);
    void setWakeupFirstKeyInput(boolean firstKeyInput);
    int softwareReset();
}
