package tv.solvinia.mytvonline.live;

import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * The box's mounted volumes as the platform reports them (a hidden API Robolectric leaves empty):
 * one public volume for each storage device the TV service reports.
 */
@Implements(StorageManager.class)
public class ShadowStorageVolumes {
    @Implementation
    protected List<VolumeInfo> getVolumes() {
        List<VolumeInfo> volumes = new ArrayList<>();
        List<StorageInfo> storages = MOLTvManager.getInstance().getStorageInfoList();
        if (storages != null) {
            for (StorageInfo storage : storages) {
                VolumeInfo volume = new VolumeInfo("public:" + storage.getMountId(), VolumeInfo.TYPE_PUBLIC, null, null);
                volume.path = storage.getMountPath();
                volume.state = VolumeInfo.STATE_MOUNTED;
                volumes.add(volume);
            }
        }
        return volumes;
    }
}
