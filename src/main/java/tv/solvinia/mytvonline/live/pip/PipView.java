/*
 * Shows the picture-in-picture player together with a small channel overlay. show binds a
 * SimpleExoPlayer to the embedded LiveExoPlayerView with its shutter on. A shutter listener turns
 * the shutter off and clears the error view once the shutter is no longer visible. The overlay
 * moves in stages: showHelpView shows the numbered channel name, hideHelpView collapses the name
 * and expands the help layout, and after the OSD timeout HideRunnable collapses what is visible
 * and hides the info layout. One Handler and the mHideRunnable field coordinate the stages; both
 * are reset on hide, on detach and in each showHelpView.
 */
package tv.solvinia.mytvonline.live.pip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Locale;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.player.LiveExoPlayerView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.setting.SettingConstants;

public class PipView extends RelativeLayout {
    /**
     * Created without a looper, so it uses the thread that builds the view.
     */
    private Handler mHandler = new Handler();
    /**
     * hideHelpView treats null as "no hide scheduled". It is not cleared when HideRunnable runs,
     * so hideHelpView does nothing until showHelpView or hideHelpViewImmediately resets it.
     */
    private HideRunnable mHideRunnable;
    private View mChannelInfoLayout;
    private TextView mChannelNameTextView;
    private View mHelpLayout;
    private TextView mMessageTextView;
    private ObjectAnimator mAnimatorHelp;
    /**
     * Rebuilt by each animateHideHelpView and kept so showHelpView can cancel it, while
     * mAnimatorHelp is built once and reused.
     */
    private ObjectAnimator mAnimatorHide;

    private LiveExoPlayerView mPipExoPlayerView;

    private PlayerView.OnShutterListener mOnShutterListenerPip = new PlayerView.OnShutterListener() {
        @Override
        public void onShutterVisibilityChanged(int visibility) {
            // Any non-visible shutter state hides the error view and turns the shutter off until
            // the next show enables it.
            if (visibility != View.VISIBLE) {
                hideErrorView();
                enablePipExoShutter(false);
            }
        }
    };

    public PipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending HideRunnable so it cannot change views after detach.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void init() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_pip_view, this, true);

        mPipExoPlayerView = rootView.findViewById(R.id.live_pip_exo_player_view);
        mPipExoPlayerView.init();
        mPipExoPlayerView.setPlayErrorUiSize(2);

        mMessageTextView = rootView.findViewById(R.id.live_pip_message);
        mChannelNameTextView = rootView.findViewById(R.id.live_pip_channel_name);
        mChannelInfoLayout = rootView.findViewById(R.id.live_pip_channel_info_layout);
        mHelpLayout = rootView.findViewById(R.id.live_pip_help_layout);

        initAnimator();
    }

    private void initAnimator() {
        mAnimatorHelp = ObjectAnimator.ofFloat(mChannelNameTextView, "scaleY", 1.f, 0.f);
        mAnimatorHelp.setDuration(250);
        mAnimatorHelp.setInterpolator(new DecelerateInterpolator());
        // When the name collapse ends, including by cancel, the help layout is made visible and
        // expanded over another 250 ms, so the whole swap takes 500 ms.
        mAnimatorHelp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mHelpLayout.setVisibility(VISIBLE);

                ObjectAnimator animatorHelp = ObjectAnimator.ofFloat(mHelpLayout, "scaleY", 0.f, 1.f);
                animatorHelp.setDuration(250);
                animatorHelp.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorHelp.start();
            }
        });
    }

    public void show(ServiceInfo serviceInfo, SimpleExoPlayer simpleExoPlayer) {
        Clog.d("PipView", "show");

        setVisibility(View.VISIBLE);
        mPipExoPlayerView.getExoPlayerView().setPlayer(simpleExoPlayer);
        // The shutter is enabled before the listener registers, so the listener's first
        // non-visible report is what turns it off again.
        enablePipExoShutter(true);
        mPipExoPlayerView.getExoPlayerView().registerShutterListener(mOnShutterListenerPip);
        mPipExoPlayerView.startVideo();

        showHelpView(serviceInfo, true);
    }

    public void hide() {
        Clog.d("PipView", "hide");
        setVisibility(View.GONE);

        mPipExoPlayerView.getExoPlayerView().unregisterShutterListener(mOnShutterListenerPip);
        hideHelpViewImmediately();
        hideErrorView();
        mPipExoPlayerView.stopVideo();
    }

    public void showHelpView(ServiceInfo serviceInfo, boolean showMsg) {
        Clog.r("PipView", "showHelpView - serviceInfo : " + serviceInfo);

        // Clears any pending timed hide so a later hideHelpView can schedule a new one.
        mHandler.removeCallbacks(mHideRunnable);
        mHideRunnable = null;

        // Cancelling runs each animator's end listener, which shows the help layout or hides the
        // info layout, so the visibility settings below must come after these cancels.
        if (mAnimatorHelp.isRunning()) {
            mAnimatorHelp.cancel();
        }
        if (mAnimatorHide != null && mAnimatorHide.isRunning()) {
            mAnimatorHide.cancel();
        }

        setChannelName(serviceInfo);
        // With showMsg false, the message keeps whatever visibility it already had.
        if (showMsg) {
            mMessageTextView.setVisibility(View.VISIBLE);
        }
        mChannelInfoLayout.setVisibility(View.VISIBLE);
        mChannelNameTextView.setVisibility(View.VISIBLE);
        mHelpLayout.setVisibility(View.GONE);

        // A zero-length animation restores scaleY to 1, undoing a collapse left by mAnimatorHelp
        // or mAnimatorHide.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mChannelNameTextView, "scaleY", 0.f, 1.f);
        animator.setDuration(0);
        animator.start();
    }

    public void hideHelpView() {
        Clog.r("PipView", "hideHelpView");

        // Does nothing while a timed hide is pending or has run without a reset; the message is
        // hidden only when this check passes.
        if (mHideRunnable == null) {
            if (mChannelInfoLayout.getVisibility() == VISIBLE) {
                mAnimatorHelp.start();

                // The timeout is in seconds, so 5 posts the runnable after 5000 ms; zero or a
                // negative value falls back to a preset table entry.
                int timeOutValue = PrefManager.getOsdTimeoutSec();
                if (timeOutValue <= 0) {
                    timeOutValue = SettingConstants.OSD_TIMEOUT_VALUES[6];
                }
                mHideRunnable = new HideRunnable();
                mHandler.postDelayed(mHideRunnable, timeOutValue * 1000);
            }
            mMessageTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the overlay at once, without animation, and cancels the timed hide.
     */
    public void hideHelpViewImmediately() {
        mHandler.removeCallbacks(mHideRunnable);
        mHideRunnable = null;

        mChannelInfoLayout.setVisibility(View.GONE);
    }

    private void animateHideHelpView(View view) {
        mAnimatorHide = ObjectAnimator.ofFloat(view, "scaleY", 1.f, 0.f).setDuration(200);
        mAnimatorHide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mChannelInfoLayout.setVisibility(View.GONE);
            }
        });
        mAnimatorHide.start();
    }

    /**
     * Formats as number, dot, name; for example, display number 12 and name News give "12. News".
     * Locale.US keeps the result independent of the device locale.
     */
    public void setChannelName(ServiceInfo serviceInfo) {
        mChannelNameTextView.setText(String.format(Locale.US, "%s. %s",
                LiveManager.getInstance().getChannelDisplayNumber(serviceInfo), serviceInfo.getName()));
    }

    public void hideErrorView() {
        mPipExoPlayerView.hideErrorView();
    }

    public void showErrorView(ExoPlaybackException error) {
        mPipExoPlayerView.showErrorView(error, 0, 0, 0);
    }

    public void showErrorView(int index) {
        mPipExoPlayerView.showErrorView(index);
    }

    public void enablePipExoShutter(boolean enable) {
        Clog.d("PipView", "enableShutter - enable: " + enable);
        mPipExoPlayerView.enableShutter(enable);
    }

    /**
     * Changes only the surface view's visibility; the player binding is left as it is.
     */
    public void setVideoSurfaceVisibility(int visibility) {
        mPipExoPlayerView.getExoPlayerView().getVideoSurfaceView().setVisibility(visibility);
    }

    /**
     * Collapses the help layout if it is showing, otherwise the channel name, and the animation's
     * end listener then hides the whole info layout; with neither visible, the layout is hidden
     * directly.
     */
    private class HideRunnable implements Runnable {
        @Override
        public void run() {
            if (mHelpLayout.getVisibility() == View.VISIBLE) {
                animateHideHelpView(mHelpLayout);
            } else if (mChannelNameTextView.getVisibility() == View.VISIBLE) {
                animateHideHelpView(mChannelNameTextView);
            } else {
                mChannelInfoLayout.setVisibility(View.GONE);
            }
        }
    }
}
