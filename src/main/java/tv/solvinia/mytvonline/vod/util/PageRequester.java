/*
 * Fetches one page of a VOD listing from the TV service and turns it into page data for a
 * PagedListener. request registers this object for service notifications and asks MOLTvManager for
 * the page. Each notification carries a session and a downloaded file path, and only a matching
 * session leads to VodManager parsing the file. The parse result comes back through onLoadSuccess
 * or onLoadFail and is passed on to the listener unless cancel was called first.
 */
package tv.solvinia.mytvonline.vod.util;

import android.os.Bundle;
import android.util.Log;

import java.util.Objects;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.VodManager;

public class PageRequester implements OnNotifyListener, VodManager.VodItemLoadListener {
    int dbId;
    int session;
    int requestedPage = 0;
    String requestedGroupId;
    String requestedVodId;
    String requestedSeasonId = "";
    boolean tvSeries;
    /**
     * Set by cancel and never reset; once true, no further results reach the listener.
     */
    boolean isCanceled = false;
    VodManager.VodDataParseTask parseTask = null;
    PagedListener listener;

    public interface PagedListener {
        void onLoaded(PageRequester requester, VodManager.VodPageInfo pageInfo);

        void onLoadFailed(PageRequester requester);
    }

    public void cancel() {
        isCanceled = true;
        if (parseTask != null) {
            // The task is told to exit, detached from this requester and cancelled before the
            // reference is dropped.
            parseTask.setExit(true);
            parseTask.removeListener();
            parseTask.cancel(true);
            parseTask = null;
        }
    }

    public PageRequester(int dbId, String vodId, String seasonId, String groupId, boolean tvSeries, PagedListener listener) {
        this.dbId = dbId;
        // The identity hash tags every request this instance sends and is compared with the
        // session of each notification.
        this.session = hashCode();
        this.requestedGroupId = groupId;
        this.requestedVodId = vodId;
        this.requestedSeasonId = seasonId;
        this.tvSeries = tvSeries;
        this.listener = listener;
    }

    /**
     * Copies the parameters of src but gets its own session, and only stores requestPage without
     * sending anything; resume sends it later.
     */
    public PageRequester(PageRequester src, int requestPage) {
        this(src.dbId, src.requestedVodId, src.requestedSeasonId, src.requestedGroupId, src.tvSeries, src.listener);
        this.requestedPage = requestPage;
    }

    public boolean request(int page) {
        // While the server is disconnected, nothing is registered or sent and false is returned.
        if (!ConnectionsManager.getInstance().isServerConnected()) {
            return false;
        }
        requestedPage = page;
        int categoryId = 0;
        try {
            // A null or non-numeric group id leaves categoryId at 0 instead of stopping the
            // request.
            categoryId = Integer.parseInt(requestedGroupId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        Log.d("PageRequester", "request: " + page);
        // Registration comes before the request so the reply notification can be caught;
        // handleJsonDownloaded removes it again.
        MOLTvManager.getInstance().addNotifyListener(this);
        MOLTvManager.getInstance()
                .appOttGetVodMultiDepthList(dbId, session, requestedVodId, requestedPage, requestedSeasonId, "0", categoryId, "*", tvSeries);
        return true;

    }

    public boolean resume() {
        // Page 0 means no page was ever requested or copied in, so there is nothing to resend.
        if (requestedPage == 0) {
            return false;
        }
        return request(requestedPage);
    }

    public int getRequestedPage() {
        return requestedPage;
    }

    @Override
    public void onNotifyMessageReceived(int message, Bundle bundle) {
        // The message code is not examined, and the page index passed on is this requester's own
        // requestedPage, not a value from the bundle.
        int dbId = bundle.getInt("db_id");
        int session = bundle.getInt("session");
        String path = bundle.getString("path");
        String groupId = bundle.getString("group_id");

        handleJsonDownloaded(dbId, session, path, groupId, requestedPage);
    }

    private void handleJsonDownloaded(int dbId, int session, String path, String groupId, int pageIndex) {
        Log.d("PageRequester", "** handleJsonDownloaded groupId: " + groupId + " session: "
                + session + " path: " + path
                + " expectedSession: " + this.session + " groupId: " + groupId);

        boolean doParse = true;
        boolean doUnregister = true;

        // After cancel, the listener is removed without parsing. A session mismatch means the
        // notification belongs to another requester, so this one keeps listening for its own.
        if (isCanceled) {
            doParse = false;
            Clog.r("PageRequester", "handleJsonDownloaded but request already released");
        } else if (session != this.session) {
            doParse = false;
            doUnregister = false;
            Clog.r("PageRequester",
                    "handleJsonDownloaded but session mismatch session: = " + session + " expected: " + this.session);
        }

        if (doParse) {
            parseTask = VodManager.get().parseVod(2,
                    groupId, pageIndex, path, this.tvSeries, this);
        }

        if (doUnregister) {
            MOLTvManager.getInstance().removeNotifyListener(this);
        }
    }

    @Override
    public void onLoadSuccess(String groupId, int page, String path, VodManager.VodPageInfo pageInfo) {
        Log.d("PageRequester", "** onLoadSuccess groupId: " + groupId + " pageIndex: " + page
                + " path: " + path + " session: " + hashCode()
                + " vodPageInfo: " + pageInfo);

        if (isCanceled) {
            Clog.r("PageRequester", "onPageLoadSucceed but requester already released");
            return;
        }

        // A missing page, a missing list and an empty list are all reported as failure.
        if (pageInfo == null) {
            listener.onLoadFailed(this);
            return;
        }

        if (pageInfo.getVodList() == null) {
            listener.onLoadFailed(this);
            return;
        }

        if (pageInfo.getVodList().size() == 0) {
            listener.onLoadFailed(this);
            return;
        }

        int totalPage = pageInfo.getTotalPageCount();

        // In descending order the first page requested is replaced by the last page.
        if (page == 1 && !VodManager.get().mStkSeriesData.isAscending() && totalPage > 1) {
            // Example: with 5 pages, page 1 leads to request(5), which also sets requestedPage to
            // 5; that result comes back here as page 5 and is passed to the listener.
            request(totalPage);
        } else {
            listener.onLoaded(this, pageInfo);
        }
    }

    @Override
    public void onLoadFail(String groupId, int page, String path) {
        Log.d("PageRequester", "** onLoadFail groupId: " + groupId + " pageIndex: " + page
                + " path: " + path + " session: " + hashCode());

        if (isCanceled) {
            Clog.r("PageRequester", "onPageLoadFailed but requester already released");
            return;
        }

        listener.onLoadFailed(this);
    }

    @Override
    public String toString() {
        return "PageRequester{" +
                "dbId=" + dbId +
                ", session=" + session +
                ", requestedPage=" + requestedPage +
                ", requestedGroupId='" + requestedGroupId + '\'' +
                ", requestedVodId='" + requestedVodId + '\'' +
                ", requestedSeasonId='" + requestedSeasonId + '\'' +
                ", tvSeries=" + tvSeries +
                ", isCanceled=" + isCanceled +
                ", listener=" + listener +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PageRequester)) return false;
        PageRequester that = (PageRequester) obj;
        return requestedPage == that.requestedPage && Objects.equals(requestedSeasonId, that.requestedSeasonId);
    }
}
