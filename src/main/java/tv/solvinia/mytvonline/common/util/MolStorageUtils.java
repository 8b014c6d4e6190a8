/*
 * Chooses and remembers where recordings and local timeshift data are stored, and reads those
 * choices back. checkRecordPath and checkLocalTimeshiftPath follow the same steps with different
 * preference keys. A user-set path in PrefManager wins outright. Otherwise a USB or network
 * storage is picked from the supplied list, preferring the one remembered in the "temp" keys, and
 * the result is passed to MOLTvManager and written back to those keys. getRecordPathData and
 * getLocalTsRecordPathData read the same keys into a PathData. The other helpers look up a storage
 * by exact identity, test for any USB or network storage, and name a device type.
 */
package tv.solvinia.mytvonline.common.util;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.List;

import tv.solvinia.formulerlib.config.DeviceType;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class MolStorageUtils {

    // 유효성체크
    public static boolean checkRecordPath(List<StorageInfo> storageInfoList) {

        Clog.r("MolStorageUtils", "checkRecordPath");

        // A non-empty user-chosen path skips all selection and is applied unchanged in the else
        // branch; null or "" leads to automatic selection.
        String curRecordPath = PrefManager.getInstance().getString("pref_record_path", null);
        if (TextUtils.isEmpty(curRecordPath)) {

            // The temp keys identify the storage picked on the last accepted run by mount path,
            // device name and type together.
            String targetPath = PrefManager.getInstance().getString("pref_temp_record_path", null);
            String targetName = PrefManager.getInstance().getString("pref_temp_record_device_name", null);
            int targetType = PrefManager.getInstance().getInt("pref_temp_record_device_type", -1);

            StorageInfo targetStorage = null;
            try {

                // With nothing remembered, the first non-null USB or NETWORK entry in list order
                // is taken; SD card and other types are never chosen automatically.
                if (TextUtils.isEmpty(targetPath)) {
                    if (storageInfoList != null && storageInfoList.size() > 0) {
                        for (StorageInfo storageInfo : storageInfoList) {
                            if (storageInfo == null) {
                                continue;
                            }

                            if (storageInfo.getDeviceType() == DeviceType.USB
                                    || storageInfo.getDeviceType() == DeviceType.NETWORK) {
                                targetStorage = storageInfo;
                                break;
                            }

                        }
                    }

                } else {

                    // A remembered storage must match on path, name and type. With [SDCARD s, USB
                    // u, NETWORK n] and n remembered, n is chosen; if the remembered storage is no
                    // longer listed, u, the first eligible entry, is used.
                    if (storageInfoList != null && storageInfoList.size() > 0) {
                        StorageInfo firstStorage = null;     // 일치하는 경로가 없을 때 사용할 저장공간

                        for (StorageInfo tempStorage : storageInfoList) {
                            if (tempStorage == null) {
                                continue;
                            }

                            if ( tempStorage.getDeviceType() == DeviceType.USB
                                    || tempStorage.getDeviceType() == DeviceType.NETWORK) {
                                if (firstStorage == null) {
                                    firstStorage = tempStorage;
                                }

                                // 마지막 사용한 경로가 있는지 체크 !!
                                if (TextUtils.equals(targetPath, tempStorage.getMountPath())
                                        && TextUtils.equals(targetName, tempStorage.getDeviceName())
                                        && targetType == tempStorage.getDeviceType()) {
                                    targetStorage = tempStorage;
                                    break;
                                }
                            }
                        }

                        if (targetStorage == null) {
                            targetStorage = firstStorage;
                        }
                    }
                }

            } catch (Exception e) {
                // The only false result comes from an exception during selection, and it leaves
                // both the preferences and the manager unchanged.
                e.printStackTrace();
                Clog.r("MolStorageUtils", "checkRecordPath exception : " + e.getMessage());
                return false;
            }

            if (targetStorage != null) {
                // A result of 0 is treated as acceptance. Only then is the choice stored, so the
                // next call prefers the same storage.
                if (MOLTvManager.getInstance().appStorageRecordPath(targetStorage.getMountPath()) == 0) {
                    Clog.r("MolStorageUtils", "checkRecordPath exist storage");
                    Clog.r("MolStorageUtils", "checkRecordPath path = " + targetStorage.getMountPath());
                    Clog.r("MolStorageUtils", "checkRecordPath name = " + targetStorage.getDeviceName());
                    Clog.r("MolStorageUtils", "checkRecordPath type = " + targetStorage.getDeviceType());
                    PrefManager.getInstance().putString("pref_temp_record_path", targetStorage.getMountPath());
                    PrefManager.getInstance().putString("pref_temp_record_device_name", targetStorage.getDeviceName());
                    PrefManager.getInstance().putInt("pref_temp_record_device_type", targetStorage.getDeviceType());
                    return true;
                }
            }

            // Reached when the list is null or empty, no entry is eligible, or the manager rejects
            // the path. The remembered values are reset to null and -1, the manager receives null,
            // and the method still returns true.
            PrefManager.getInstance().putString("pref_temp_record_path", null);
            PrefManager.getInstance().putString("pref_temp_record_device_name", null);
            PrefManager.getInstance().putInt("pref_temp_record_device_type", -1);
            MOLTvManager.getInstance().appStorageRecordPath(null);

        } else {
            // 녹화 경로지정이 있는 경우 custom 값을 적용
            MOLTvManager.getInstance().appStorageRecordPath(curRecordPath);
        }
        // True means the check was handled, not that a record path is now set.
        return true;
    }

    /**
     * Performs the same selection as checkRecordPath, but reads and writes the local timeshift
     * keys and calls appStorageTimeshiftPath; a change to one method usually belongs in both.
     */
    public static boolean checkLocalTimeshiftPath(List<StorageInfo> storageInfoList) {

        Clog.r("MolStorageUtils", "checkLocalTimeshiftPath");
        String curTimeshifttPath = PrefManager.getInstance().getString("pref_local_timeshift_path", null);
        if (TextUtils.isEmpty(curTimeshifttPath)) {

            String targetPath = PrefManager.getInstance().getString("pref_temp_local_timeshift_path", null);
            String targetName = PrefManager.getInstance().getString("pref_temp_local_timeshift_device_name", null);
            int targetType = PrefManager.getInstance().getInt("pref_temp_local_timeshift_device_type", -1);

            StorageInfo targetStorage = null;
            try {
                if (TextUtils.isEmpty(targetPath)) {
                    // 사용한 경로가 없는경우
                    if (storageInfoList != null && storageInfoList.size() > 0) {
                        // 유형 1 또는 4인 첫번째 저장공간을 사용
                        for (StorageInfo tempStorage : storageInfoList) {
                            if (tempStorage == null) {
                                continue;
                            }

                            if (tempStorage.getDeviceType() == DeviceType.USB
                                    || tempStorage.getDeviceType() == DeviceType.NETWORK) {
                                targetStorage = tempStorage;
                                break;
                            }
                        }
                    }

                } else {
                    // 사용한 경로가 있 경우
                    if (storageInfoList != null && storageInfoList.size() > 0) {

                        StorageInfo firstStorage = null;     // 일치하는 경로가 없을 때 사용할 저장공간

                        for (StorageInfo tempStorage : storageInfoList) {
                            if (tempStorage == null) {
                                continue;
                            }

                            if (tempStorage.getDeviceType() == DeviceType.USB
                                    || tempStorage.getDeviceType() == DeviceType.NETWORK) {
                                if (firstStorage == null) {
                                    firstStorage = tempStorage;
                                }
                                if (TextUtils.equals(targetPath, tempStorage.getMountPath())
                                        && TextUtils.equals(targetName, tempStorage.getDeviceName())
                                        && targetType == tempStorage.getDeviceType()) {
                                    targetStorage = tempStorage;
                                    break;
                                }
                            }
                        }

                        if (targetStorage == null) {
                            targetStorage = firstStorage;
                        }
                    }
                }
            } catch (Exception e) {
                Clog.r("MolStorageUtils", "checkLocalTimeshiftPath exception : " + e.getMessage());
                e.printStackTrace();
                return false;
            }

            if (targetStorage != null) {
                // A return of 0 counts as acceptance; only an accepted storage is remembered in
                // the temp timeshift keys.
                if (MOLTvManager.getInstance().appStorageTimeshiftPath(targetStorage.getMountPath()) == 0) {
                    Clog.r("MolStorageUtils", "checkLocalTimeshiftPath exist storage");
                    Clog.r("MolStorageUtils", "checkLocalTimeshiftPath path = " + targetStorage.getMountPath());
                    Clog.r("MolStorageUtils", "checkLocalTimeshiftPath name = " + targetStorage.getDeviceName());
                    Clog.r("MolStorageUtils", "checkLocalTimeshiftPath type = " + targetStorage.getDeviceType());
                    PrefManager.getInstance().putString("pref_temp_local_timeshift_path", targetStorage.getMountPath());
                    PrefManager.getInstance().putString("pref_temp_local_timeshift_device_name", targetStorage.getDeviceName());
                    PrefManager.getInstance().putInt("pref_temp_local_timeshift_device_type", targetStorage.getDeviceType());
                    return true;
                }
            }

            // Reached when nothing eligible is found or the path is rejected: the remembered
            // storage is forgotten, the manager gets null, and the result is still true.
            PrefManager.getInstance().putString("pref_temp_local_timeshift_path", null);
            PrefManager.getInstance().putString("pref_temp_local_timeshift_device_name", null);
            PrefManager.getInstance().putInt("pref_temp_local_timeshift_device_type", -1);
            MOLTvManager.getInstance().appStorageTimeshiftPath(null);

        } else {
            // 녹화 경로지정이 있는 경우 custom 값을 적용
            MOLTvManager.getInstance().appStorageTimeshiftPath(curTimeshifttPath);
        }

        return true;
    }

    /**
     * 마운트되어있는 StorageInfo 정보 리턴
     */
    public static StorageInfo getMountedStorageInfo(List<StorageInfo> storageInfoList, String targetPath, String targetName, int targetType) {
        StorageInfo selectedStorage = null;
        // A null or empty list yields null without searching.
        if (storageInfoList == null || storageInfoList.size() == 0) {
            Clog.r("MolStorageUtils", "live_button_rec click : No Storage!!");
            return selectedStorage;
        }

        for (StorageInfo info : storageInfoList) {

            String path = info.getMountPath();
            String name = info.getDeviceName();
            int type = info.getDeviceType();

            // Matches the exact type, mount path and device name of any entry, whatever its device
            // type; the first match wins, and null is returned when nothing matches.
            if (targetType == type && TextUtils.equals(targetPath, path) && TextUtils.equals(targetName, name)) {
                selectedStorage = info;
                return selectedStorage;
            }
        }

        return selectedStorage;
    }

    public static boolean existStorage() {
        // Checks the manager's current list rather than a passed-in one, and returns true at the
        // first USB or NETWORK entry.
        List<StorageInfo> recordStorageList = MOLTvManager.getInstance().getStorageInfoList();
        if (recordStorageList != null && recordStorageList.size() > 0) {
            for (StorageInfo storage : recordStorageList) {
                if (storage.getDeviceType() == DeviceType.USB
                        || storage.getDeviceType() == DeviceType.NETWORK) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Holds a snapshot of one stored location. isTempPath is true when the values come from the
     * automatically chosen temp keys and false when they come from the user-set keys.
     */
    public static class PathData {
        public final boolean isTempPath;
        public final String path;
        public final String name;
        public final int type;

        PathData(boolean isTempPath, String path, String name, int type) {
            this.isTempPath = isTempPath;
            this.path = path;
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Reads the recording keys, the same ones checkRecordPath uses.
     */
    public static PathData getRecordPathData() {
        return getRecPathData("pref_record_path",
                "pref_record_device_name",
                "pref_record_device_type",
                "pref_temp_record_path",
                "pref_temp_record_device_name",
                "pref_temp_record_device_type");
    }

    /**
     * Reads the local timeshift keys, the same ones checkLocalTimeshiftPath uses.
     */
    public static PathData getLocalTsRecordPathData() {
        return getRecPathData("pref_local_timeshift_path",
                "pref_local_timeshift_device_name",
                "pref_local_timeshift_device_type",
                "pref_temp_local_timeshift_path",
                "pref_temp_local_timeshift_device_name",
                "pref_temp_local_timeshift_device_type");
    }

    private static PathData getRecPathData(String pathKey, String nameKey, String typeKey,
                                           String tempPathKey, String tempNameKey, String tempTypeKey) {
        PrefManager pm = PrefManager.getInstance();

        // Missing strings default to "" and missing types to -1, so a PathData never holds null
        // from an absent key.
        String customRecordPath = pm.getString(pathKey, "");

        // If no custom path is set, all three values come from the temp keys, even when those are
        // empty too. For example, custom "" with temp path "/mnt/usb" gives PathData(true,
        // "/mnt/usb", its name, its type).
        if (TextUtils.isEmpty(customRecordPath)) {
            String savePath = pm.getString(tempPathKey, "");
            String saveName = pm.getString(tempNameKey, "");
            int saveType = pm.getInt(tempTypeKey, -1);
            return new PathData(true, savePath, saveName, saveType);
        }

        // A custom path is paired with the custom name and type keys, not the temp ones.
        String savePath = customRecordPath;
        String saveName = pm.getString(nameKey, "");
        int saveType = pm.getInt(typeKey, -1);

        return new PathData(false, savePath, saveName, saveType);
    }


    /**
     * Any type other than USB, SDCARD or NETWORK, including the -1 default, maps to
     * R.string.unknown.
     */
    public static String typeToString(Resources res, int type) {

        return res.getString(
                type == DeviceType.USB ?
                        R.string.usb_device : type == DeviceType.SDCARD ?
                                R.string.sdcard : type == DeviceType.NETWORK ?
                                R.string.net_drive : R.string.unknown
        );
    }
}
