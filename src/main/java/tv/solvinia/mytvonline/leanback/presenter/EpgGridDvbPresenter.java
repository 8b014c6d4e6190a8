/*
 * An EPG grid presenter for DVB channels that always treats the EPG as already obtained, whatever
 * the request time.
 */
package tv.solvinia.mytvonline.leanback.presenter;

public class EpgGridDvbPresenter extends EpgGridPresenter {

    @Override
    boolean isGainedEpgAtLeastOnce(String requestTime) {
        return true;
    }
}
