/*
 * An EPG grid presenter for playlist channels that treats the EPG as obtained once the all-channel
 * EPG load has ended, whether it completed or failed; the request time is ignored.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.EpgService;

public class EpgGridPlaylistPresenter extends EpgGridPresenter {

    @Override
    boolean isGainedEpgAtLeastOnce(String requestTime) {
        int state = EpgManager.getInstance().getEpgAllState().getState();
        return (state == EpgService.EPG_ALL_COMPLETE || state == EpgService.EPG_ALL_FAIL);
    }
}
