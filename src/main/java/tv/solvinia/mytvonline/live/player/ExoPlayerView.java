/*
 * A PlayerView without a controller whose shutter visibility changes go out to any number of
 * registered listeners, where PlayerView itself allows only one. init must be called once after
 * construction to set the black background, hide the controller and install the relaying listener.
 * The public setOnShutterListener is disabled so that relay cannot be replaced.
 */
package tv.solvinia.mytvonline.live.player;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;

import tv.solvinia.mytvonline.common.util.Clog;

public class ExoPlayerView extends PlayerView {
    private boolean mIsShutterShown;

    /**
     * register, unregister and the relay all lock on this list.
     */
    private final ArrayList<PlayerView.OnShutterListener> mOnShutterListeners = new ArrayList<>();


    public ExoPlayerView(Context context) {
        super(context);
    }

    public ExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {
        setBackgroundColor(getResources().getColor(android.R.color.black, null));
        setUseController(false);

        super.setOnShutterListener(new PlayerView.OnShutterListener() {
            @Override
            public void onShutterVisibilityChanged(int visibility) {
                synchronized (mOnShutterListeners) {
                    // Iterating over a copy lets a listener register or unregister from inside its
                    // callback without breaking the loop.
                    for (OnShutterListener l : new ArrayList<>(mOnShutterListeners)) {
                        l.onShutterVisibilityChanged(visibility);
                    }
                }
            }
        });
    }

    public void setRatio(int ratioMode) {
        // Mode 0 stretches the video to fill the view; any other value fits it inside the view
        // with its aspect ratio kept.
        int resizeMode = (ratioMode == 0) ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT;
        setResizeMode(resizeMode);
    }

    /**
     * A black shutter hides the video surface while the shutter shows, and a transparent one lets
     * what is behind it show through. The flag only records the last call.
     */
    public void enableShutterView(boolean enable) {
        Clog.r("ExoPlayerView", "enableShutter - enable: " + enable);

        mIsShutterShown = enable;
        setShutterBackgroundColor(getResources().getColor(enable ? android.R.color.black : android.R.color.transparent, null));
    }

    public boolean isShutterEnabled() {
        return mIsShutterShown;
    }

    /**
     * Left empty so the relay that init installs stays the only shutter listener;
     * registerShutterListener adds listeners instead.
     */
    @Override
    public void setOnShutterListener(PlayerView.OnShutterListener listener) {
        // do nothing
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void registerShutterListener(PlayerView.OnShutterListener listener) {
        synchronized (mOnShutterListeners) {
            if (!mOnShutterListeners.contains(listener)) {
                mOnShutterListeners.add(listener);
            }
        }
    }

    public void unregisterShutterListener(PlayerView.OnShutterListener listener) {
        synchronized (mOnShutterListeners) {
            mOnShutterListeners.remove(listener);
        }
    }
}
