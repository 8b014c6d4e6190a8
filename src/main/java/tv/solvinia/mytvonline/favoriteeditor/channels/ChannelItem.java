/*
 * Grid model for a ServiceInfo, adding a move-image flag to the base item flags. Equality goes to
 * BaseLiveManager.equalServiceInfo, so two separately created items for the same service compare
 * equal. The adapters' duplicate, lookup and removal scans rely on this.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;

public class ChannelItem extends BaseItem {
    public ServiceInfo serviceInfo;
    public boolean showMoveImage;

    public ChannelItem(ServiceInfo tvServiceInfo) {
        super();

        serviceInfo = tvServiceInfo;
        showMoveImage = false;
    }

    /**
     * Returns false for anything that is not a ChannelItem or whose serviceInfo is null. This
     * item's own serviceInfo is passed on unchecked.
     */
    @Override
    public boolean equals(Object othterChannel) {
        if (othterChannel instanceof ChannelItem) {
            ServiceInfo otherInfo = ((ChannelItem) othterChannel).serviceInfo;
            if (otherInfo != null) {
                return BaseLiveManager.equalServiceInfo(serviceInfo, otherInfo);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return ("[ChannelItem - serviceInfo: " + serviceInfo + "/ isChecked: " + isChecked + "/ showDelete: " + showDelete + "/ showMoveImage: " + showMoveImage + "]");
    }
}
