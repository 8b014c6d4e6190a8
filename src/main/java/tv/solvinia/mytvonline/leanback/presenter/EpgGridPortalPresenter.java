/*
 * An EPG grid presenter for portal channels that decides whether the EPG for a time has been
 * obtained, and requests catchup EPG for the visible time after each view update. Requests are
 * debounced: each update cancels the pending runnable on the inherited handler and posts a new one
 * a second later, and unbinding cancels it as well. Xtream Code connections request catchup only
 * when the channel has the CATCHUP flag and the grid catchup setting is on; other portals always
 * request it, except for DVB and dummy channels.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import androidx.leanback.widget.Presenter;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.epg.EpgTimeManager;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;

public class EpgGridPortalPresenter extends EpgGridPresenter {
    /**
     * The single pending catchup request, kept so that a later update or an unbind can cancel it
     * before it runs.
     */
    private CatchupRequestRunnable mCatchupRequestRunnable;

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // Cancelling before the superclass unbinds keeps a delayed request from firing for a
        // channel that is no longer shown.
        if (mCatchupRequestRunnable != null) {
            mHandler.removeCallbacks(mCatchupRequestRunnable);
        }
        super.onUnbindViewHolder(viewHolder);
    }

    @Override
    boolean isGainedEpgAtLeastOnce(String requestTime) {
        // DVB channels never wait for catchup data.
        if (mServiceInfo.isDvb())
            return true;

        // For Xtream Code, catchup channels with the grid setting on wait for that channel's
        // catchup request for requestTime; otherwise, they wait until the all-channel EPG load has
        // completed or failed.
        if (ConnectionsManager.getInstance().isXtreamCode()) {
            if (mServiceInfo.isFlag(TVConstants.ServiceFlag.CATCHUP)
                    && ConnectionsManager.getInstance().isRequestCatchupInGridSettingsOn()) {
                return EpgManager.getInstance().isCatchupRequestedAtLeastOnce(mServiceInfo.getSvcId(), requestTime);
            } else {
                int state = EpgManager.getInstance().getEpgAllState().getState();
                return (state == EpgService.EPG_ALL_COMPLETE || state == EpgService.EPG_ALL_FAIL);
            }
        } else {
            // Non-Xtream portals always wait for that channel's catchup request at the given time.
            return EpgManager.getInstance().isCatchupRequestedAtLeastOnce(mServiceInfo.getSvcId(), requestTime);
        }
    }

    @Override
    public void updateEpgView(boolean changeDate) {
        super.updateEpgView(changeDate);

        // The base update has already run; DVB and dummy channels get no catchup request.
        if (mServiceInfo.isDvb() || BaseLiveManager.isDummyChannel(mServiceInfo))
            return;

        if (ConnectionsManager.getInstance().isXtreamCode()) {
            if (ConnectionsManager.getInstance().isRequestCatchupInGridSettingsOn()
                    && mServiceInfo.isFlag(TVConstants.ServiceFlag.CATCHUP))
                requestCatchupEpg();
        } else {
            requestCatchupEpg();
        }
    }

    private void requestCatchupEpg() {
        // The request date is derived from the grid's visible start time, in the format that
        // parseTimeToCatchupRequestDate produces for SERVER_TYPE.
        long startTime = EpgTimeManager.getInstance().getVisibleViewStartTime();
        String date = EpgManager.parseTimeToCatchupRequestDate(SERVER_TYPE, startTime);

        // Removing the earlier runnable means that quick successive updates, such as scrolling
        // days, send only the last date.
        if (mCatchupRequestRunnable != null) {
            mHandler.removeCallbacks(mCatchupRequestRunnable);
        }

        mCatchupRequestRunnable = new CatchupRequestRunnable(
                ConnectionsManager.getInstance().getDbId(),
                mServiceInfo,
                date
        );

        // The one-second delay is the debounce window; the request runs on the handler's thread.
        mHandler.postDelayed(mCatchupRequestRunnable, 1000);
    }

    /**
     * Captures the db id, channel id and date at post time, so a later change of channel or date
     * cannot alter a pending request.
     */
    private class CatchupRequestRunnable implements Runnable {
        final int DB_ID;
        final long CHANNEL_ID;
        final String DATE;

        CatchupRequestRunnable(int dbid, ServiceInfo channel, String date) {
            DB_ID = dbid;
            CHANNEL_ID = channel.getSvcId();
            DATE = date;
        }

        @Override
        public void run() {
            Clog.r("EpgGridPortalPresenter", "CatchupRequestRunnable - request - " + getServiceInfoLog() + ", date : " + DATE);
            // Requests catchup EPG for this one channel only, wrapped as a one-element id array.
            EpgManager.getInstance().requestCatchupEpg(DB_ID, new long[]{CHANNEL_ID}, DATE);
        }
    }
}
