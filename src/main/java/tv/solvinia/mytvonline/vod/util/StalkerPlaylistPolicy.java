/*
 * Orders page requests for one VOD listing so that at most one page is loading and at most one
 * more waits. Each caller passes an Action with a page number, and actions are queued per
 * PageRequester until that requester reports success or failure. When the loading requester
 * finishes, switchRequester starts the waiting one, and a newer page request replaces an older
 * waiting one.
 */
package tv.solvinia.mytvonline.vod.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.vod.VodManager;

public class StalkerPlaylistPolicy implements PageRequester.PagedListener {
    public interface Action {
        public void execute(int requestPage, VodManager.VodPageInfo pageInfo);
        public void onFailed();
    }

    private PageRequester currentPageRequester;
    private PageRequester pendingPageRequester;
    final int dbId;
    final int session;
    final String vodId;
    final String groupId;
    final String seasonId;
    /**
     * Actions waiting on each requester; an entry is removed once its requester finishes or is
     * replaced.
     */
    Map<PageRequester, List<Action>> actionsMap = new HashMap<>();
    final boolean tvSeries;

    public StalkerPlaylistPolicy(int dbId, String vodId, String seasonId, String groupId, boolean tvSeries) {
        this.dbId = dbId;
        this.session = hashCode();
        this.vodId = vodId;
        this.seasonId = seasonId;
        this.groupId = groupId;
        this.tvSeries = tvSeries;
    }

    /**
     * Stops both requesters and drops every queued action without calling onFailed.
     */
    public void cancel() {
        if (pendingPageRequester != null) {
            pendingPageRequester.cancel();
            pendingPageRequester = null;
        }
        if (currentPageRequester != null) {
            currentPageRequester.cancel();
            currentPageRequester = null;
        }
        actionsMap.clear();
    }

    @Override
    public void onLoaded(PageRequester requester, VodManager.VodPageInfo pageInfo) {
        Log.d("StalkerPlaylistPolicy", "onPageLoaded page: " + requester);
        // Actions get requester.getRequestedPage(), which can differ from the page asked for,
        // since in descending order page 1 may complete as the last page.
        List<Action>  actions = actionsMap.get(requester);
        if (actions != null) {
            for (Action action : actions) {
                action.execute(requester.getRequestedPage(), pageInfo);
            }
            actionsMap.remove(requester);
        }
        switchRequester();
    }

    @Override
    public void onLoadFailed(PageRequester requester) {
        Log.d("StalkerPlaylistPolicy", "onPageLoadFailed page: " + requester);

        List<Action> actions = actionsMap.remove(requester);
        if (actions != null) {
            for (Action action : actions) {
                action.onFailed();
            }
            actionsMap.remove(requester);
        }

        switchRequester();
    }

    /**
     * Promotes the pending requester by sending its stored page. If resume fails because the
     * server is disconnected or the page is 0, its actions get onFailed and no requester stays
     * current.
     */
    private void switchRequester() {
        if (pendingPageRequester != null) {
            PageRequester pending = pendingPageRequester;
            currentPageRequester = pending.resume() ? pending : null;
            pendingPageRequester = null;
            if (currentPageRequester == null) {
                List<Action> pendingActions = actionsMap.remove(pending);
                if (pendingActions != null) {
                    for (Action action : pendingActions) {
                        action.onFailed();
                    }
                }
            }
        } else {
            currentPageRequester = null;
        }
    }

    /**
     * An idle policy starts the page at once. A different page replaces any pending requester, and
     * that requester's actions are dropped without being called. The page already loading just
     * gets the action added. Example: with page 2 loading, asking for 3 and then 4 leaves page 4
     * pending, and the action for page 3 is never run.
     */
    public void requestPageWithAction(int requestPage, Action action) {
        Log.d("StalkerPlaylistPolicy", "requestPage page: " + requestPage
                + " currentRequester: " + currentPageRequester + " pendingRequester: " + pendingPageRequester);

        PageRequester requester = currentPageRequester;
        if (currentPageRequester == null) {
            requester = currentPageRequester = new PageRequester(dbId, vodId, seasonId, groupId, tvSeries, this);
            // A request that cannot be sent fails only this action and leaves no requester
            // current.
            if (!requester.request(requestPage)) {
                currentPageRequester = null;
                action.onFailed();
                return;
            }
        } else if (requestPage != currentPageRequester.getRequestedPage()) {
            if (pendingPageRequester != null) {
                actionsMap.remove(pendingPageRequester);
                pendingPageRequester = null;
            }
            // The copy stores requestPage but sends nothing until switchRequester resumes it.
            requester = pendingPageRequester = new PageRequester(currentPageRequester, requestPage);
        } else {
            Clog.r("StalkerPlaylistPolicy", "this page already requested: " + requestPage);
        }
        actionsMap.put(requester, buildActionsMap(requester, action));
    }

    private List<Action> buildActionsMap(PageRequester requester, Action action) {
        // Appends to any existing list, so several actions can wait on the same page.
        List<Action>  actions = actionsMap.get(requester);
        if (actions == null) {
            actions = new ArrayList<>();
        }

        actions.add(action);
        return actions;
    }
}
