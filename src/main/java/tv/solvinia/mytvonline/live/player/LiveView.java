/*
 * Contract for live display views; lock, pause, resume and ratio default to no-ops, while setup,
 * start, stop and view access are required.
 */
package tv.solvinia.mytvonline.live.player;

import android.view.View;

public interface LiveView {
    void init();

    void startVideo();

    void stopVideo();

    View getVideoView();

    default void onChannelLocked() {}

    default void resumePlayer() {}

    default void pausePlayer() {}

    default void setRatio(int ratio) {};
}
