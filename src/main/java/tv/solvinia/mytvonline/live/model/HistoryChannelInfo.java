/*
 * Holds a channel's group id, unique id and URL, read back through getters, as one kind of
 * PendingItem.
 */
package tv.solvinia.mytvonline.live.model;

import android.text.TextUtils;

public class HistoryChannelInfo implements PendingItem {
    private int groupId;
    private String channelUniqueId;
    private String channelUrl;
    public HistoryChannelInfo(int groupId, String channelUniqueId, String channelUrl) {
        this.groupId = groupId;
        this.channelUniqueId = channelUniqueId;
        this.channelUrl = channelUrl;
        TextUtils.isEmpty(this.channelUrl);
    }

    public int getGroupId() {
        return groupId;
    }

    public String getChannelUniqueId() {
        return channelUniqueId;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    @Override
    public String toString() {
        // The log text uses the label RecentLivePendingItem, not this class name.
        return "RecentLivePendingItem{" +
                "groupId=" + groupId +
                ", channelUniqueId='" + channelUniqueId + '\'' +
                ", channelUrl='" + channelUrl + '\'' +
                '}';
    }
}
