/*
 * Entry point for short-EPG requests, which hands the work as messages to a
 * ShortEpgRequesterHandler. The handler runs on the supplied looper, or on a private background
 * thread when none is given. On construction it registers a listener with EpgManager, so update
 * and error callbacks become handler messages and all queue state is touched on one looper.
 * Requests are debounced: a new call removes any pending request of the same kind and posts the
 * new one after DELAY_REQUEST_TIME. release() unregisters the listener and cancels all work, and
 * init() clears the cancel flag set by that cancel.
 */
package tv.solvinia.mytvonline.epg;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;

class ShortEpgRequester {
    private HandlerThread mWorkHandlerThread;
    private ShortEpgRequesterHandler mShortEpgHandler;
    /**
     * Update callbacks carry the session in arg1, SHORT_EPG_TYPE_1_ITEM in arg2 and the boxed
     * service id in obj. Error callbacks carry the result in arg1 and the session in arg2.
     */
    private EpgManager.OnEpgUpdateListener mListener = new EpgManager.OnEpgUpdateListener() {
        @Override
        public void onShortEpgUpdated(long svcId, int session) {
            mShortEpgHandler.sendMessage(mShortEpgHandler.obtainMessage(ShortEpgRequesterHandler.MSG_EPG_UPDATED, session, ShortEpgRequesterHandler.SHORT_EPG_TYPE_1_ITEM, svcId));
        }

        @Override
        public void onShortEpgError(int result, int session) {
            mShortEpgHandler.sendMessage(mShortEpgHandler.obtainMessage(ShortEpgRequesterHandler.MSG_EPG_ERROR, result, session));
        }
    };

    /**
     * getLooper is called only after start(), because a HandlerThread's looper exists only once
     * the thread runs.
     */
    ShortEpgRequester(Looper looper) {
        if (looper == null) {
            mWorkHandlerThread = new HandlerThread("ShortEpgRequester_HandlerThread");
            mWorkHandlerThread.start();
            looper = mWorkHandlerThread.getLooper();
        }

        mShortEpgHandler = new ShortEpgRequesterHandler(looper);
        EpgManager.getInstance().addOnEpgUpdateListener(mListener);
    }

    void init() {
        mShortEpgHandler.init();
    }

    void cancelCurrentRequests() {
        Clog.logRelease("ShortEpgRequester", "cancelCurrentRequests");
        mShortEpgHandler.cancelCurrentRequests();
    }

    void release() {
        Clog.logRelease("ShortEpgRequester", "release");
        EpgManager.getInstance().removeOnEpgUpdateListener(mListener);
        mShortEpgHandler.cancelAllRequests();
    }

    /**
     * Only Stalker and Xtream Code servers are served. Repeated calls within DELAY_REQUEST_TIME
     * collapse, so only the last service id reaches the handler.
     */
    void requestEpg(long svcId, int session) {
        if (!ConnectionsManager.getInstance().isStalker()
                && !ConnectionsManager.getInstance().isXtreamCode()) {
            Clog.logRelease("ShortEpgRequester", "requestEpg - current server was not stalker or xtream code!!");
            return;
        }

        Clog.logRelease("ShortEpgRequester", "requestEpg - service id : " + svcId);
        if (mShortEpgHandler.hasMessages(ShortEpgRequesterHandler.MSG_REQUEST_EPG))
            mShortEpgHandler.removeMessages(ShortEpgRequesterHandler.MSG_REQUEST_EPG);
        // delay request message to handler
        mShortEpgHandler.sendMessageDelayed(mShortEpgHandler.obtainMessage(ShortEpgRequesterHandler.MSG_REQUEST_EPG,
                new ShortEpgRequesterHandler.RequestData(svcId, session)), ShortEpgRequesterHandler.DELAY_REQUEST_TIME);
    }

    /**
     * Stalker only. sessions is paired with svcIds by index and must hold at least as many
     * entries. An empty svcIds list still removes any pending batch but posts nothing new.
     */
    void requestEpgs(ArrayList<Long> svcIds, ArrayList<Integer> sessions) {
        if (!ConnectionsManager.getInstance().isStalker()) {
            Clog.logRelease("ShortEpgRequester", "requestEpgs - current server was not stalker!!");
            return;
        }

        Clog.logRelease("ShortEpgRequester", "requestEpgs - channel size : " + svcIds.size());
        if (mShortEpgHandler.hasMessages(ShortEpgRequesterHandler.MSG_REQUEST_EPGS))
            mShortEpgHandler.removeMessages(ShortEpgRequesterHandler.MSG_REQUEST_EPGS);

        // delay request message to handler
        if(!svcIds.isEmpty()) {
            ArrayList<ShortEpgRequesterHandler.RequestData> datas = new ArrayList<>();
            for (int i = 0; i < svcIds.size(); i++) {
                datas.add(new ShortEpgRequesterHandler.RequestData(svcIds.get(i), sessions.get(i)));
            }

            mShortEpgHandler.sendMessageDelayed(mShortEpgHandler.obtainMessage(ShortEpgRequesterHandler.MSG_REQUEST_EPGS, datas), ShortEpgRequesterHandler.DELAY_REQUEST_TIME);
        }
    }
}
