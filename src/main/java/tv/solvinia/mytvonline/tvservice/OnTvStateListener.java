/*
 * Callback given a new state together with the state before it.
 */
package tv.solvinia.mytvonline.tvservice;

public interface OnTvStateListener {
    void onTvStateChanged(int state, int prevState);
}
