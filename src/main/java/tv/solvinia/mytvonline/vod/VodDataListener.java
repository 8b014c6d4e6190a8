/*
 * Callback contract for VOD requests: implementers must handle success and failure, while the
 * progress and state-change hooks default to doing nothing.
 */
package tv.solvinia.mytvonline.vod;

import tv.solvinia.mytvonline.vod.service.VodResData;

public interface VodDataListener {
    void onVodRequestSuccess(VodResData resData);
    void onVodRequestFail(VodResData resData, int errorCode);

    default void onProgress(int progress, int count, boolean isTvSeries) {
        // do nothing
    }

    @Deprecated
    default void onChangedVodInitState(int currentState) {
        // do nothing
    }

    /**
     * Reports both sides of a state change, unlike the deprecated one-argument form.
     */
    default void onChangedVodInitState(int previousState, int currentState) { }
}
