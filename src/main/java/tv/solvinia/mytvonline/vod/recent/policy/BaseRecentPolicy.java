/*
 * Turns a recent-VOD entry carried in an Intent into its stored source and a playable item, then
 * reports the result to a listener on the main thread. A policy's start reads the pending item
 * with parseIntentToPendingItem, maps its content type to a group id and series flag, looks up the
 * source with findSourceById, and ends with notifyLoaded or notifyLoadFailed. As a Handler on the
 * main looper, this class posts every listener callback instead of running it inline.
 */
package tv.solvinia.mytvonline.vod.recent.policy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.model.RecentVodPendingItem;
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager.ChannelType;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListFullData;

public abstract class BaseRecentPolicy extends Handler {
    public interface OnRecentListener {
        /**
         * Receives the pending item, its stored source and the item built from it, plus a series
         * flag worked out again from the pending item's content type.
         */
        void onLoaded(RecentVodPendingItem requestedPendingItem, VodListFullData requestedSource, VodItemBase requestedItem, boolean isTvSeries);
        void onLoadFailed(RecentVodPendingItem requestedPendingItem);
    }

    private final OnRecentListener listener;

    public BaseRecentPolicy(OnRecentListener listener) {
        // Binding to the main looper makes each post run on the UI thread, even when a policy
        // calls notifyLoaded or notifyLoadFailed from a background callback.
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public abstract void start(Intent intent);

    public abstract void release();

    protected void notifyLoaded(RecentVodPendingItem requestedPendingItem, VodListFullData source, VodItemBase target) {
        post(() -> listener.onLoaded(requestedPendingItem, source, target, isTvSeries(requestedPendingItem)));
    }

    protected void notifyLoadFailed(RecentVodPendingItem requestedPendingItem) {
        post(() -> listener.onLoadFailed(requestedPendingItem));
    }

    /**
     * Throws IllegalArgumentException when the intent or its extras are missing; if the extras
     * lack the pending-item key, Bundle.getParcelable returns null.
     */
    protected RecentVodPendingItem parseIntentToPendingItem(Intent intent) {
        Bundle intentExtra = intent != null ? intent.getExtras() : null;
        if (intentExtra == null) throw new IllegalArgumentException("Unexpected Recent Extras");
        return intentExtra.getParcelable("solvinia.intent.extra.EXTRA_RECENT_VOD_PENDING_ITEM");
    }

    /**
     * Logs and returns null for an empty group or vod id, and returns null for any group id other
     * than the favorite and history groups, so a null id from getGroupId ends as a null source.
     */
    @Nullable
    protected VodListFullData findSourceById(String groupId, String vodId, boolean isTvSeries) {
        if (TextUtils.isEmpty(groupId)) {
            Clog.r("BaseRecentPolicy", "findSourceById failed. groupId must not be empty");
            return null;
        }

        if (TextUtils.isEmpty(vodId)) {
            Clog.r("BaseRecentPolicy", "findSourceById failed. vodId must not be empty");
            return null;
        }

        switch (groupId) {
            case "VOD_FAVORITE_GROUP":
                return VodManager.get().getFavVodFullItem(vodId, isTvSeries);

            case "VOD_HISTORY_GROUP":
                return VodManager.get().getHistoryVodFullItem(vodId, isTvSeries);

            default:
                return null;
        }
    }

    protected boolean isTvSeries(RecentVodPendingItem pendingItem) {
        return isTvSeries(pendingItem.getContentsType());
    }

    /**
     * Only TV_SERIES_FAV and TV_SERIES_HISTORY count as series; VOD_FAV, VOD_HISTORY and every
     * other type give false.
     */
    protected boolean isTvSeries(int type) {
        ChannelType channelType = ChannelType.Companion.getChannelTypeById(type);
        return ChannelType.TV_SERIES_FAV.equals(channelType) || ChannelType.TV_SERIES_HISTORY.equals(channelType);
    }

    protected String getGroupId(RecentVodPendingItem pendingItem) {
        return getGroupId(pendingItem.getContentsType());
    }

    /**
     * Favorite types, series or not, map to VOD_FAVORITE_GROUP and history types to
     * VOD_HISTORY_GROUP; e.g. a VOD_HISTORY content type yields VOD_HISTORY_GROUP, which
     * findSourceById sends to the history lookup. Other types leave null.
     */
    @Nullable
    protected String getGroupId(int contentType) {
        ChannelType channelType = ChannelType.Companion.getChannelTypeById(contentType);
        String groupId = null;
        switch (channelType) {
            case TV_SERIES_FAV:
            case VOD_FAV:
                groupId = "VOD_FAVORITE_GROUP";
                break;

            case TV_SERIES_HISTORY:
            case VOD_HISTORY:
                groupId = "VOD_HISTORY_GROUP";
                break;

            default:
                break;
        }
        return groupId;
    }
}
