/*
 * Resolves a recent VOD entry from stored data alone, with no request. start looks up the source
 * and posts one of two results: a loaded result with the source wrapped in the model class for the
 * current server type, or a failure. No listener is registered here, so release has nothing to
 * undo.
 */
package tv.solvinia.mytvonline.vod.recent.policy;

import android.content.Intent;

import androidx.annotation.Nullable;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.model.RecentVodPendingItem;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.model.XVodData;

public class XtreamRecentPolicy extends BaseRecentPolicy {

    public XtreamRecentPolicy(OnRecentListener listener) {
        super(listener);
    }

    @Override
    public void start(Intent intent) {
        RecentVodPendingItem requestedItem = parseIntentToPendingItem(intent);

        String groupId = getGroupId(requestedItem);
        boolean isTvSeries = isTvSeries(requestedItem);
        VodListFullData requestedSource = findSourceById(groupId, requestedItem.getVodId(), isTvSeries);

        Clog.r("XtreamRecentPolicy", "** startXtreamRecentPolicy requestedItem: " + requestedItem + " / requestedSource: " + requestedSource + " / groupId: " + groupId + " / isTvSeries: " + isTvSeries);

        if (requestedSource != null) {
            // The result is posted even when parseSourceToBase returns null, so onLoaded can
            // receive a null item.
            notifyLoaded(requestedItem, requestedSource, parseSourceToBase(requestedSource));
        } else {
            notifyLoadFailed(requestedItem);
        }
    }

    @Override
    public void release() {
    }

    /**
     * Picks the wrapper class from ConnectionsManager's server type; a type outside the three
     * cases leaves null.
     */
    @Nullable
    private VodItemBase parseSourceToBase(VodListFullData requestedSource) {
        VodItemBase vodItemBase = null;

        // server types: 0 = Stalker, 1 = Xtream, 10 = playlist
        switch(ConnectionsManager.getInstance().getServerType()) {

            case 0:
                vodItemBase = new SVodData(requestedSource);
                break;

            case 1:
                vodItemBase = new XVodData(requestedSource);
                break;

            case 10:
                vodItemBase = new PlaylistVodData(requestedSource);
                break;

            default:
                break;

        }

        return vodItemBase;
    }
}
