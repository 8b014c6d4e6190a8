/*
 * Resolves a recent Stalker VOD entry in two steps: it finds the stored source, then asks
 * VodManager for a list search by the source's name and matches the reply to the source by id.
 * start registers this object as a VodDataListener and keeps the session the request returns. Both
 * response callbacks ignore replies until a session is set, and ignore replies from other
 * sessions. They then report through the base class and clear the session, and release unregisters
 * the listener.
 */
package tv.solvinia.mytvonline.vod.recent.policy;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.model.RecentVodPendingItem;
import tv.solvinia.mytvonline.vod.VodDataListener;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.service.VodResData;

public class StalkerRecentPolicy extends BaseRecentPolicy implements VodDataListener {
    /**
     * A value of -1 means no request is pending; the value requestVodList returns replaces it, and
     * it goes back to -1 after the matching response.
     */
    int session = -1;

    /**
     * start sets both fields and the response callbacks read them, so a callback always works
     * against the latest start.
     */
    RecentVodPendingItem requestedItem;
    VodListFullData requestedSource;

    public StalkerRecentPolicy(OnRecentListener listener) {
        super(listener);
    }

    @Override
    public void start(Intent intent) {
        VodManager.get().addVodDataListener(this);

        requestedItem = parseIntentToPendingItem(intent);

        String groupId = getGroupId(requestedItem);
        boolean isTvSeries = isTvSeries(requestedItem);
        requestedSource = findSourceById(groupId, requestedItem.getVodId(), isTvSeries);

        Clog.r("StalkerRecentPolicy", "** startStalkerRecentPolicy requestedItem: " + requestedItem + " / requestedSource: " + requestedSource + " / groupId: " + groupId + " / isTvSeries: " + isTvSeries);

        // With no stored source there is nothing to search by name, so the failure is posted at
        // once and no request is sent.
        if (requestedSource != null) {
            updateContents(requestedSource, isTvSeries);
        } else {
            notifyLoadFailed(requestedItem);
        }
    }

    @Override
    public void release() {
        VodManager.get().removeVodDataListener(this);
    }

    @Override
    public void onVodRequestSuccess(VodResData vodResData) {
        if (session == -1) {
            Clog.r("StalkerRecentPolicy", "onVodRequestSuccess but this callback. policy not request yet. session: " + session);
            return;
        }

        if (session != vodResData.getSession()) {
            Clog.r("StalkerRecentPolicy", "onVodRequestSuccess but this callback for other. expected: " + session + " current: " + vodResData.getSession());
            return;
        }

        // Takes the first list entry whose id equals the source's id; e.g. a source with id "42"
        // matches only an entry whose getId() is "42".
        VodItemBase foundedItem = null;
        List requestedDataList = vodResData.getDataList();
        if (requestedDataList != null) {
            for (Object object : requestedDataList) {
                VodItemBase item = (VodItemBase) object;
                if (requestedSource.getId().equals(item.getId())) {
                    foundedItem = item;
                    Log.d("StalkerRecentPolicy", "onVodRequestSuccess foundedItem: " + foundedItem);
                    break;
                }
            }
        }
        // A match is swapped for VodManager's full Stalker data for that id; with no match, the
        // stored source is wrapped in a new SVodData so a loaded result is still reported.
        foundedItem = foundedItem != null ? VodManager.get().getStkVodData(foundedItem.getId(), isTvSeries(requestedItem)) : new SVodData(requestedSource);
        notifyLoaded(requestedItem, requestedSource, foundedItem);
        // Clearing the session sends later or stray responses into the -1 guard above.
        session = -1;
    }

    @Override
    public void onVodRequestFail(VodResData vodResData, int errCode) {
        if (session == -1) {
            Clog.r("StalkerRecentPolicy", "onVodRequestFailed but this callback. policy not request yet. session: " + session);
            return;
        }

        if (session != vodResData.getSession()) {
            Clog.r("StalkerRecentPolicy", "onVodRequestFailed but this callback for other. expected: " + session + " current: " + vodResData.getSession());
            return;
        }

        notifyLoadFailed(requestedItem);
        session = -1;
    }

    private void updateContents(VodListFullData source, boolean isTvSeries) {
        String name = source.getName();
        // A non-empty name is lowercased before it is sent as the search word.
        name = !TextUtils.isEmpty(name) ? name.toLowerCase() : name;

        // "*" requests the list across all groups
        session = VodManager.get().requestVodList("*", 1, isTvSeries, convertApostrophe(name));
    }

    /**
     * Doubles each single quote, so it's becomes it''s before it reaches requestVodList.
     */
    private String convertApostrophe(String str) {
        return str.replaceAll("'", "''");
    }
}
