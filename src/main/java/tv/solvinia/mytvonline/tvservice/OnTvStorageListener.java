/*
 * Callback for media mount and unmount events, each passing a list of StorageInfo.
 */
package tv.solvinia.mytvonline.tvservice;

import java.util.List;

import tv.solvinia.formulerlib.model.StorageInfo;

public interface OnTvStorageListener {
    void onMediaMounted(List<StorageInfo> list);

    void onMediaUnmounted(List<StorageInfo> list);
}
