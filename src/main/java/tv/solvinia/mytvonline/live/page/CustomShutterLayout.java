/*
 * Overlays a player with a shutter view and an error panel, both inflated from one layout.
 * startCustomShutter shows the shutter and sets its color. It also hooks the player's error-view
 * callbacks so the panel follows the player, then copies the player's current error state so an
 * error already in progress shows at once. stopCustomShutter only hides the error panel.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.player.ExoPlayerErrorView;
import tv.solvinia.mytvonline.live.player.ExoPlayerView;
import tv.solvinia.mytvonline.live.player.LiveExoPlayerView;
import tv.solvinia.mytvonline.real.R;

public class CustomShutterLayout extends FrameLayout {
    private View mShutterView;
    private ExoPlayerErrorView mExoPlayerErrorView;

    public CustomShutterLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomShutterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // With attachToRoot true the inflated children are added to this layout and the call
        // returns this layout, so both lookups search its own children.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_shutter, this, true);
        mShutterView = view.findViewById(R.id.shutter_view);
        mExoPlayerErrorView = view.findViewById(R.id.exo_player_view_error);
    }

    public void startCustomShutter(LiveExoPlayerView liveExoPlayerView, boolean isShutterEnabled, int errorViewTextSize, int messageRetryYOffset) {
        initWithoutChannelChange(isShutterEnabled);
        liveExoPlayerView.setOnErrorViewListener(new LiveExoPlayerView.OnErrorViewListener() {
            @Override
            public void onErrorViewShown(String messageText, int errorRetryTime) {
                mExoPlayerErrorView.setVisibility(VISIBLE);
                mExoPlayerErrorView.setErrorMessage(messageText, errorRetryTime);
            }

            @Override
            public void onErrorViewHidden() {
                mExoPlayerErrorView.setVisibility(GONE);
                mExoPlayerErrorView.setErrorMessage("", 0);
            }
        });
        mExoPlayerErrorView.setUiSize(errorViewTextSize);
        // Copies the state the player already has, since the listener only fires on later changes.
        mExoPlayerErrorView.setVisibility(liveExoPlayerView.isErrorViewShown() ? VISIBLE : GONE);
        // The offset is passed only while the player is retrying, otherwise 0; the hide callback
        // likewise clears the message with 0.
        mExoPlayerErrorView.setErrorMessage(liveExoPlayerView.getErrorMessage(), liveExoPlayerView.isRetrying() ? messageRetryYOffset : 0);

    }

    /**
     * The player argument is not used, and the shutter view keeps its visibility.
     */
    public void stopCustomShutter(ExoPlayerView exoPlayerView) {
        mExoPlayerErrorView.setVisibility(GONE);
    }

    private void initWithoutChannelChange(boolean isShutterEnabled) {
        mShutterView.setVisibility(VISIBLE);
        enableCustomShutter(isShutterEnabled);
    }

    public void enableCustomShutter(boolean enable) {
        Clog.r("CustomShutterLayout", "enableCustomShutter: " + enable);
        // Black covers the video behind the shutter while enabled; transparent lets it show
        // through.
        mShutterView.setBackgroundColor(getResources().getColor(enable ? android.R.color.black : android.R.color.transparent, null));
    }

    private PlayerView.OnShutterListener mOnShutterListener = new PlayerView.OnShutterListener() {
        @Override
        public void onShutterVisibilityChanged(int shutterVisibility) {
            mShutterView.setVisibility(shutterVisibility);
        }
    };
}
