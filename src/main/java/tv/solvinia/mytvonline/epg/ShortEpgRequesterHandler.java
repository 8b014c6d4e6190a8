/*
 * Serialises short-EPG calls on one looper so that at most one getOttEpgShort reply is awaited at
 * a time. Two queues feed it: a single focused request that takes priority, and a page list, and
 * services that already have MIN_EPG_COUNT upcoming entries are skipped. Each update or error
 * reply clears the waiting flag and drops the answered entry. It then posts MSG_SCHEDULE_NEXT_EPG
 * after 100 ms, which issues the next call. On Xtream Code servers a single service just requested
 * is held for one minute and is not requested again in that time.
 */
package tv.solvinia.mytvonline.epg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

class ShortEpgRequesterHandler extends Handler {
    /**
     * Sent as arg2 of MSG_EPG_UPDATED; handleMessage does not read it.
     */
    static final int SHORT_EPG_TYPE_1_ITEM = 0;
    /**
     * Debounce delay in milliseconds that ShortEpgRequester applies before posting request
     * messages.
     */
    static final int DELAY_REQUEST_TIME = 300;

    static final int MSG_REQUEST_EPG = 0x64;
    static final int MSG_REQUEST_EPGS = 0x6E;
    static final int MSG_EPG_UPDATED = 0xC8;            // from epg manager
    static final int MSG_EPG_ERROR = 0x12C;             // from epg manager
    private static final int MSG_SCHEDULE_NEXT_EPG = 0x3E8;
    private static final int MSG_FORCE_SCHEDULE_NEXT_EPG = 0x44C;
    private static final int MSG_CLEAR_ALL = 0x4E20;
    private static final int MSG_RELEASE_HOLDING_SERVICE = 0x2710;

    private static final int MIN_EPG_COUNT = 3;

    /**
     * True from a successful getOttEpgShort call until its update or error reply; it gates
     * scheduling so that calls never overlap.
     */
    private boolean mIsWaitingResponse = false;
    /**
     * Only the newest single request is kept; a later MSG_REQUEST_EPG overwrites it before it is
     * sent.
     */
    private RequestData mRemainingRequest = null;
    private ArrayList<RequestData> mRemainingRequests = new ArrayList<>();
    /**
     * Xtream Code services requested singly within the last minute; each is removed by its delayed
     * MSG_RELEASE_HOLDING_SERVICE, or all at once by a clear or cancel.
     */
    private ArrayList<RequestData> mHoldingRequests = new ArrayList<>();

    private int mRetryCount = 0;
    /**
     * Set by cancelAllRequests and cleared by init or MSG_CLEAR_ALL; while set, batch requests are
     * filtered down to nothing.
     */
    private boolean mIsCanceled = false;

    ShortEpgRequesterHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REQUEST_EPG: {
                RequestData newItem = (RequestData) msg.obj;
                boolean hasEpgs = hasEnoughEpgs(newItem.serviceId);
                Clog.logRelease("ShortEpgRequesterHandler", "MSG_REQUEST_EPG - mRemainingRequest : " + mRemainingRequest + ", hasEnoughEpgs : " + hasEpgs + ", mIsWaitingResponse : " + mIsWaitingResponse);

                if (!hasEpgs) {
                    // If a reply is awaited, this request is picked up by the scheduling round
                    // that follows the reply.
                    mRemainingRequest = newItem;
                    if (!mIsWaitingResponse)
                        scheduleRequestNextEpg();
                }

                break;
            }
            case MSG_REQUEST_EPGS: {
                ArrayList<RequestData> updateList = (ArrayList<RequestData>) msg.obj;

                Clog.logRelease("ShortEpgRequesterHandler", "MSG_REQUEST_EPGS - requested list size : " + updateList.size());

                // Replaces the previous page list entirely, so entries from an earlier page that
                // are still pending are dropped.
                mRemainingRequests = getFilteredEpgs(updateList);
                Clog.logRelease("ShortEpgRequesterHandler", "MSG_REQUEST_EPGS - needed request channel size : " + mRemainingRequests.size()
                        + ", mIsWaitingResponse : " + mIsWaitingResponse);
                if (mIsCanceled)
                    Clog.logRelease("ShortEpgRequesterHandler", "MSG_REQUEST_EPGS - canceled");
                else if (!mIsWaitingResponse && !mRemainingRequests.isEmpty())
                    scheduleRequestNextEpg();

                break;
            }
            case MSG_EPG_UPDATED: {
                Clog.logRelease("ShortEpgRequesterHandler", "MSG_EPG_UPDATED");
                mRetryCount = 0;
                handleEpgUpdated((Long) msg.obj, msg.arg1);
                break;
            }
            case MSG_EPG_ERROR: {
                int dbId = msg.arg1;
                int session = msg.arg2;
                Clog.logRelease("ShortEpgRequesterHandler", "MSG_EPG_ERROR - dbId : " + dbId + ", session : " + session + ", retry count : " + mRetryCount);
                mIsWaitingResponse = false;
                handleEpgError(session);
                break;
            }
            case MSG_SCHEDULE_NEXT_EPG: {
                Clog.logRelease("ShortEpgRequesterHandler", "MSG_SCHEDULE_NEXT_EPG - mIsWaitingResponse : " + mIsWaitingResponse);
                if (!mIsWaitingResponse)
                    scheduleRequestNextEpg();
                break;
            }
            case MSG_FORCE_SCHEDULE_NEXT_EPG:
                scheduleRequestNextEpg();
                break;

            case MSG_CLEAR_ALL:
                Clog.logRelease("ShortEpgRequesterHandler", "MSG_CLEAR_ALL");

                mIsWaitingResponse = false;
                mRetryCount = 0;
                // All pending messages are dropped, including the delayed hold releases, which is
                // why mHoldingRequests is cleared by hand as well.
                removeCallbacksAndMessages(null);
                clearEpgQueue();
                mHoldingRequests.clear();
                mIsCanceled = false;
                break;

            case MSG_RELEASE_HOLDING_SERVICE:
                releaseHoldingService((RequestData)msg.obj);
                break;
        }
    }

    /**
     * The single request is matched by session only; otherwise every page entry with that session
     * is removed, e.g. sessions [5,7,5] with error 5 leave [7]. The backward loop keeps removals
     * from shifting entries not yet visited.
     */
    private void handleEpgError(int session) {
        mIsWaitingResponse = false;

        if ((mRemainingRequest != null) && (mRemainingRequest.session == session))
            mRemainingRequest = null;
        else if (!mRemainingRequests.isEmpty()) {
            for (int i = mRemainingRequests.size() - 1; i >= 0; i--) {
                RequestData reqItem = mRemainingRequests.get(i);
                if (reqItem.session == session)
                    mRemainingRequests.remove(i);
            }
        }

        sendScheduleNext();
    }

    /**
     * Removal uses RequestData.equals on service id and session, and List.remove drops only the
     * first equal page entry.
     */
    private void handleEpgUpdated(long svcId, int session) {
        refreshRemainingServiceLists(new RequestData(svcId, session));
        Clog.logRelease("ShortEpgRequesterHandler",
                "handleEpgUpdated - mRemainingRequest : " + mRemainingRequest + ", mRemainingRequests size -1 -> " + mRemainingRequests.size()
                        + ", updated service id : " + svcId);
        mIsWaitingResponse = false;
        sendScheduleNext();
    }

    private void sendScheduleNext() {
        // Posts only while work remains; removing first keeps at most one scheduling message
        // pending.
        if ((mRemainingRequest != null) || !mRemainingRequests.isEmpty()) {
            removeMessages(MSG_SCHEDULE_NEXT_EPG);
            sendEmptyMessageDelayed(MSG_SCHEDULE_NEXT_EPG, 100);
        }
    }

    /**
     * The single request comes first, and the page list waits for a later round. If the single
     * service is on hold under Xtream Code, it is discarded and the head of the page list is
     * requested in the same round. For the page list, isOnePage is true while more than one entry
     * remains; e.g. 3 entries give true and 1 gives false.
     */
    private void scheduleRequestNextEpg() {
        Clog.logRelease("ShortEpgRequesterHandler", "----------------------- scheduleRequestNextEpg -------------------------------");
        ArrayList<RequestData> nextRequest = null;

        if (mRemainingRequest != null) {
            Clog.logRelease("ShortEpgRequesterHandler", "scheduleRequestNextEpg - next item : 1 epg");
            if (ConnectionsManager.getInstance().isXtreamCode() && mHoldingRequests.contains(mRemainingRequest)) {
                Clog.logRelease("ShortEpgRequesterHandler", "scheduleRequestNextEpg - do not request epg short within 1 min");
                mRemainingRequest = null;
                if (!mRemainingRequests.isEmpty())
                    nextRequest = mRemainingRequests;
            } else {
                requestEpgShort(mRemainingRequest.serviceId, mRemainingRequest.session, false);
                if (ConnectionsManager.getInstance().isXtreamCode()) {
                    mHoldingRequests.add(mRemainingRequest);
                    // The delayed message carries this object, and the later remove relies on
                    // equals, so any equal entry is released.
                    sendMessageDelayed(obtainMessage(MSG_RELEASE_HOLDING_SERVICE, mRemainingRequest), 60 * 1000/** 1min */);
                }
            }
        } else if (!mRemainingRequests.isEmpty()) {
            Clog.logRelease("ShortEpgRequesterHandler", "scheduleRequestNextEpg - next item : 1 page epgs");
            nextRequest = mRemainingRequests;
        }

        if (nextRequest != null)
            requestEpgShort(nextRequest.get(0).serviceId, nextRequest.get(0).session, (nextRequest.size() > 1));
        else
            Clog.logRelease("ShortEpgRequesterHandler", "scheduleRequestNextEpg - done");
    }

    void init() {
        mIsCanceled = false;
    }

    /**
     * Pending messages are removed, but the queues and the waiting flag are left as they are.
     */
    void cancelAllRequests() {
        Clog.logRelease("ShortEpgRequesterHandler", "cancelAllRequests ShortEpgRequesterHandler");
        mIsCanceled = true;
        removeCallbacksAndMessages(null);
        mHoldingRequests.clear();
    }

    /**
     * Only page-level state is cleared here; the single request and the waiting flag remain.
     */
    void cancelCurrentRequests() {
        removeMessages(MSG_REQUEST_EPGS);
        removeMessages(MSG_RELEASE_HOLDING_SERVICE);
        mHoldingRequests.clear();
        mRemainingRequests.clear();
    }

    private void clearEpgQueue() {
        mRetryCount = 0;
        mRemainingRequest = null;
        mRemainingRequests.clear();
    }

    private void releaseHoldingService(RequestData requestData) {
        mHoldingRequests.remove(requestData);
    }

    private void refreshRemainingServiceLists(RequestData updatedRequest) {
        if ((mRemainingRequest != null) && updatedRequest.equals(mRemainingRequest))
            mRemainingRequest = null;

        if (!mRemainingRequests.isEmpty())
            mRemainingRequests.remove(updatedRequest);
    }

    /**
     * A non-zero return clears the waiting flag again, so later request or schedule messages can
     * still issue a call.
     */
    private void requestEpgShort(long svcId, int session, boolean isOnePage) {
        Clog.logRelease("ShortEpgRequesterHandler", "call getOttEpgShort - service id : " + svcId);
        mIsWaitingResponse = true;
        int ret = MOLTvManager.getInstance().getOttEpgShort(ConnectionsManager.getInstance().getDbId(), session, svcId, isOnePage);
        if (ret != 0) {
            Clog.logRelease("ShortEpgRequesterHandler", "getOttEpgShort ret : " + ret);
            mIsWaitingResponse = false;
        }
    }

    /**
     * Enough means EpgManager returns at least MIN_EPG_COUNT entries from the current time for the
     * service.
     */
    private boolean hasEnoughEpgs(long svcId) {
        ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfoBySvcIdInAll(svcId);
        ArrayList<Epg> listEpg = EpgManager.getInstance().getChannelEpg(serviceInfo, System.currentTimeMillis(), MIN_EPG_COUNT);

        return !listEpg.isEmpty() && (listEpg.size() >= MIN_EPG_COUNT);
    }

    /**
     * Works on a copy and removes each service that already has enough entries. If a cancel is
     * seen during the loop, an empty list is returned.
     */
    private ArrayList<RequestData> getFilteredEpgs(ArrayList<RequestData> datas) {
        Clog.logRelease("ShortEpgRequesterHandler", "getFilteredEpgs - start");
        ArrayList<RequestData> requestedDatas = new ArrayList<>(datas);
        for (int i = 0; i < datas.size(); i++) {
            RequestData reqItem = datas.get(i);
            if (mIsCanceled) {
                Clog.logRelease("ShortEpgRequesterHandler", "getFilteredEpgs - canceled");
                requestedDatas = new ArrayList<>();
                break;
            }

            if (hasEnoughEpgs(reqItem.serviceId))
                requestedDatas.remove(reqItem);
        }
        Clog.logRelease("ShortEpgRequesterHandler", "getFilteredEpgs - end");

        return requestedDatas;
    }

    /**
     * Equality covers both serviceId and session, which the contains and remove calls on the
     * request lists depend on.
     */
    static class RequestData {
        long serviceId;
        int session;

        RequestData(long serviceId, int session) {
            this.serviceId = serviceId;
            this.session = session;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof RequestData) && (((RequestData) obj).serviceId == serviceId) && (((RequestData) obj).session == session);
        }
    }
}
