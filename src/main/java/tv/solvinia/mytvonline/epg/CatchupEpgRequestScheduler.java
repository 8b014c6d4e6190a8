/*
 * Keeps one worker's ordered queue of catchup EPG requests and sends them to the TV service one at
 * a time. request inserts an entry and, if it is then the only entry, sends it at once.
 * requestNext retires the finished entry and sends whatever now heads the queue. Finished
 * non-single entries wait in a standby list for three minutes, and during that time isScheduled
 * still matches them, which keeps the same channel and date from being fetched again. Neither list
 * has locking of its own.
 */
package tv.solvinia.mytvonline.epg;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

class CatchupEpgRequestScheduler {

    /**
     * Index of this scheduler. It is copied into every CatchupRequestData and passed to the
     * service call, and the requester uses it as the array index to return a finished request to
     * this scheduler.
     */
    private final int THREAD_ID;
    private final String TAG;

    interface OnSchedulerListener {
        void onRequestStarted();
    }

    /**
     * Runs the delayed standby expiry on the looper given to the constructor.
     */
    private Handler mWorkHandler;

    /**
     * queue for request ott epg catchup with any priority
     */
    private ArrayList<CatchupRequestData> mRequestQueue;
    /**
     * queue for standby request ott epg catchup
     */
    private ArrayList<CatchupRequestData> mStandbyQueue;

    private OnSchedulerListener mListener;

    CatchupEpgRequestScheduler(int tId, Looper looper, OnSchedulerListener listener) {
        THREAD_ID = tId;
        TAG = "CatchupEpgRequestScheduler_" + THREAD_ID;

        mWorkHandler = new Handler(looper);
        mRequestQueue = new ArrayList<>();
        mStandbyQueue = new ArrayList<>();
        mListener = listener;
    }

    void clear() {
        mRequestQueue.clear();
        mStandbyQueue.clear();
    }

    void clearRequests() {
        mRequestQueue.clear();
    }

    void request(int new_dbId, int new_session, long new_ch_id, String new_date, boolean isSingleEpg) {
        CatchupRequestData requestData = new CatchupRequestData(THREAD_ID, new_dbId, new_session, new_ch_id, new_date, isSingleEpg);

        // Example with queue [S1, S2, N1, N2], where S is single and N is not. A new single entry
        // goes to index 0. A new non-single entry stops the scan at N1 and goes to index 2. On an
        // empty or all-single queue the loop runs to size, so the entry is appended.
        int idx = 0;
        // 싱글 EPG 요청(isSingleEpg) : queue의 첫번째 index 에 위치
        // 그 외 요청(!isSingleEpg) : queue 앞쪽의 싱글 EPG 요청들 바로 다음에 위치
        if (!isSingleEpg) {
            for (idx = 0; idx < mRequestQueue.size(); idx++) {
                if (!mRequestQueue.get(idx).isSingleEpg()) {
                    break;
                }
            }
        }
        mRequestQueue.add(idx, requestData);

        // Only an entry that lands in an empty queue is sent here. Otherwise a head request is
        // already in flight, and this entry waits for requestNext. The listener hears only about
        // this empty-to-busy step.
        if (mRequestQueue.size() == 1) {
            requestCatchupEpg(mRequestQueue.get(idx));
            mListener.onRequestStarted();
        }
        Clog.r(TAG, "request - add request queue - mRequestQueue size : " + mRequestQueue.size()
                + ", channelId : " + new_ch_id + ", date : " + new_date);
    }

    void pullRequestOrder(CatchupRequestData requestData) {
        // indexOf returns 0 when the entry is already first and -1 when it is not queued; both
        // leave the queue unchanged.
        if (mRequestQueue.indexOf(requestData) > 0) {
            if (mRequestQueue.remove(requestData)) {
                Clog.r(TAG, "pullRequestOrder - " + requestData);
                mRequestQueue.add(0, requestData);
            }
        }
    }

    /**
     * Removal is by equality. Whatever then sits at index 0 is sent, and an empty queue leaves the
     * scheduler idle until the next request call.
     */
    void requestNext(CatchupRequestData lastUpdatedRequest) {
        Clog.r(TAG, "requestNext - last update request : " + lastUpdatedRequest
                + ", mRequestQueue before next request :  " + mRequestQueue);
        if (lastUpdatedRequest == null) {
            throw new IllegalStateException("requestNext - could not found previous request");
        }

        // Single-EPG entries skip standby, so the same channel and date can be requested again
        // right away.
        if (!lastUpdatedRequest.isSingleEpg()) {
            addStandbyQueue(lastUpdatedRequest);
        }
        mRequestQueue.remove(lastUpdatedRequest);

        if (!mRequestQueue.isEmpty()) {
            CatchupRequestData nextData = mRequestQueue.get(0);
            Clog.r(TAG,
                    "requestNext - request next : " + nextData + ", remaining queue size : " + mRequestQueue.size());
            requestCatchupEpg(nextData);
        }
    }

    /**
     * 싱글 EPG가 아닌 완료된 리퀘스트는 standby queue에 담는다.
     */
    private void addStandbyQueue(CatchupRequestData catchup_request) {
        Clog.r(TAG, "addStandbyQueue - " + catchup_request);
        mStandbyQueue.add(catchup_request);

        // standby 3분이 지나면 standby상태 해제(==job/priority등 요건과 상관없이 리퀘스트 가능한 상태로 전환)
        mWorkHandler.postDelayed(new RemoveStandbyQueueRunnable(catchup_request), 3 * 60 * 1000);
    }

    private void requestCatchupEpg(CatchupRequestData data) {
        Clog.r(TAG, "requestCatchupEpg - " + data);
        MOLTvManager.getInstance().getOttEpgCatchup(data.dbId, data.session, data.channelId, data.date, THREAD_ID);
    }

    int getRequestQueueSize() {
        return mRequestQueue.size();
    }

    /**
     * Linear scan returning the first queued entry with this session, or null. The standby list is
     * not searched.
     */
    CatchupRequestData getRequestData(int session) {
        for (CatchupRequestData data : mRequestQueue) {
            if (data.session == session) {
                return data;
            }
        }
        return null;
    }

    CatchupRequestData getRequestData(long channelId, String date) {
        for (CatchupRequestData data : mRequestQueue) {
            if (data.channelId == channelId && date.equals(data.date)) {
                return data;
            }
        }
        return null;
    }

    boolean isScheduled(long channelId, String date) {
        // Standby is checked first, then the request queue. A true result makes the requester skip
        // a normal request for this pair.
        return isScheduled(mStandbyQueue, channelId, date) || isScheduled(mRequestQueue, channelId, date);
    }

    private boolean isScheduled(ArrayList<CatchupRequestData> requestQueue, long channelId, String date) {
        for (int i = 0; i < requestQueue.size(); i++) {
            CatchupRequestData data = requestQueue.get(i);
            if (data != null) {
                if (data.channelId == channelId && data.date.equals(date)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isRequestScheduled() {
        return mRequestQueue.size() > 0;
    }

    private class RemoveStandbyQueueRunnable implements Runnable {

        CatchupRequestData standbyData;

        RemoveStandbyQueueRunnable(CatchupRequestData data) {
            standbyData = data;
        }

        @Override
        public void run() {
            // Runs on the looper after the delay. Removal is by equality, and afterwards the pair
            // can be requested again.
            mStandbyQueue.remove(standbyData);

            Clog.r(TAG, "RemoveStandbyQueueRunnable - request available : " + standbyData);
        }
    }
}
