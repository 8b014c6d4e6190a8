/*
 * Hosts an ExoPlayerView and an error overlay inside an inflated layout, passes LiveView lifecycle
 * calls to the player, and builds retry or failure text from playback exceptions. The player view
 * is created in code and added to the layout's player container. It starts hidden until startVideo
 * shows and resumes it. Showing an error always enables the shutter first, and disabling the
 * shutter hides the error view, so the two stay in step. An optional listener is told each time
 * the overlay is shown or hidden and receives the text the error view actually holds.
 */
package tv.solvinia.mytvonline.live.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exolib.renderer.VideoDecoderExceptionForExceedsCapabilities;
import tv.solvinia.mytvonline.real.R;

public class LiveExoPlayerView extends FrameLayout implements LiveView {

    /**
     * Receives the overlay's message and retry delay when it appears, and a call when it is
     * cleared.
     */
    public interface OnErrorViewListener {
        void onErrorViewShown(String msg, int nextRetryTime);
        void onErrorViewHidden();
    }

    private ViewGroup mLiveExoPlayerContainer;
    private ExoPlayerView mExoPlayerView;
    private ExoPlayerErrorView mErrorView;
    private OnErrorViewListener mOnErrorViewListener;

    public LiveExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot true returns this view itself, so later findViewById calls
        // search the inflated children.
        mLiveExoPlayerContainer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_live_exo_player_view, this, true);

        mExoPlayerView = new ExoPlayerView(context);
        // The player is set up here during construction, and the public init() repeats the same
        // call.
        mExoPlayerView.init();
        final ViewGroup exoPlayerContainer = mLiveExoPlayerContainer.findViewById(R.id.container_exo_player_view);
        exoPlayerContainer.addView(mExoPlayerView);
        // Starts hidden so nothing is drawn before startVideo.
        mExoPlayerView.setVisibility(GONE);

        mErrorView = mLiveExoPlayerContainer.findViewById(R.id.exo_player_view_error);
    }

    @Override
    public void init() {
        mExoPlayerView.init();
    }

    @Override
    public void startVideo() {
        mExoPlayerView.setVisibility(VISIBLE);
        mExoPlayerView.onResume();
    }

    @Override
    public void stopVideo() {
        mExoPlayerView.setVisibility(GONE);
        mExoPlayerView.onPause();
    }

    @Override
    public View getVideoView() {
        return mExoPlayerView;
    }

    @Override
    public void onChannelLocked() {
        // Pauses without hiding, unlike stopVideo, so the player view keeps its place on screen.
        mExoPlayerView.onPause();
    }

    @Override
    public void setRatio(int ratio) {
        mExoPlayerView.setRatio(ratio);
    }

    @Override
    public void resumePlayer() {
        mExoPlayerView.onResume();
    }

    @Override
    public void pausePlayer() {
        mExoPlayerView.onPause();
    }

    public void setPlayErrorUiSize(int order) {
        mErrorView.setUiSize(order);
    }

    public ExoPlayerView getExoPlayerView() {
        return mExoPlayerView;
    }

    public void enableShutter(boolean enable) {
        // Disabling the shutter first clears any error overlay, because the overlay is only ever
        // shown with the shutter enabled.
        if(!enable) {
            hideErrorView();
        }
        mExoPlayerView.enableShutterView(enable);
    }

    public boolean isShutterEnabled() {
        return mExoPlayerView.isShutterEnabled();
    }

    /**
     * Builds the first paragraph of the message. While retrying it is a counter, such as retry 2
     * of 5, using an infinity label when maxRetryCount is -1 or lower. Otherwise it is a hint
     * chosen by the exception's cause.
     */
    private String getErrorGuideMsg(ExoPlaybackException error,
                                    boolean isRetrying,
                                    int retryCount, int maxRetryCount) {
        if (isRetrying) {
            return getContext().getString(R.string.msg_live_retrying,
                    retryCount,
                    maxRetryCount > -1 ? String.valueOf((maxRetryCount)) : getContext().getString(R.string.infinity));
        }

        // InvalidResponseCodeException is a subclass of HttpDataSourceException, so it must be
        // tested first or it would fall into the generic network branch.
        if (error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            return getContext().getString(R.string.msg_contact_server);
        } else if (error.getCause() instanceof HttpDataSource.HttpDataSourceException){
            // The argument 0 or 1 tells the two network-type causes apart within the same message.
            return getContext().getString(R.string.online_subtitle_invalid_network, 0);
        } else if (error.getCause() instanceof UnsupportedOperationException) {
            return getContext().getString(R.string.online_subtitle_invalid_network, 1);
        } else if (error.getCause() instanceof VideoDecoderExceptionForExceedsCapabilities){
            return getContext().getString(R.string.video_error_can_not_play);
        } else {
            return getContext().getString(R.string.video_error_try_later);
        }
    }

    /**
     * Builds the detail paragraph: the HTTP status code, a generic network line, or the simple
     * class name of any other cause.
     */
    private String getErrorInfoMsg(ExoPlaybackException error) {
        if (error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            return getContext().getString(R.string.msg_live_http_invalid_response,
                    ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode);
        } else if (error.getCause() instanceof HttpDataSource.HttpDataSourceException
                || error.getCause() instanceof UnsupportedOperationException) {
            return getContext().getString(R.string.msg_network_error_occurred);
        } else {
            return getContext().getString(R.string.msg_play_error, error.getCause().getClass().getSimpleName());
        }
    }

    public void showErrorView(ExoPlaybackException error,
                              int retryCount,
                              int maxRetryCount,
                              int retryInterval) {
        Clog.d("LiveExoPlayerView", "showErrorView - retryCount: " + retryCount
                + ", maxRetryCount: " + maxRetryCount
                + ", retryInterval: " + retryInterval);
        // Retrying holds when the maximum is -1 or lower (unlimited) or the count has not passed
        // it. For example, with a max of 3, retryCount 3 still retries, while 4 does not and gets
        // a delay of 0.
        final boolean isRetrying = maxRetryCount <= -1 || retryCount <= maxRetryCount;
        showErrorView(getErrorGuideMsg(error, isRetrying, retryCount, maxRetryCount) + "\n\n"
                + getErrorInfoMsg(error), isRetrying ? retryInterval : 0);
    }

    public void showErrorView(int errorNumber) {
        // A network message keyed by errorNumber, shown with no retry delay.
        showErrorView(getContext().getString(R.string.online_subtitle_invalid_network, errorNumber), 0);
    }

    private void showErrorView(String msg, int nextRetryTime) {
        Clog.d("LiveExoPlayerView", "showErrorView - msg: " + msg + ", retryInterval: " + nextRetryTime);
        // Every public show path ends here, so the shutter is always on while the overlay is
        // visible.
        enableShutter(true);

        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.setErrorMessage(msg, nextRetryTime);

        if (mOnErrorViewListener != null) {
            // Passes the text stored in the error view, not msg, so the listener sees what the
            // view kept.
            mOnErrorViewListener.onErrorViewShown(mErrorView.getErrorMessage(), nextRetryTime);
        }
    }

    public void hideErrorView() {
        mErrorView.setVisibility(View.GONE);
        // Resets the text and delay so the stored message no longer reflects the previous error.
        mErrorView.setErrorMessage("", 0);

        if (mOnErrorViewListener != null) {
            // Called on every hide, even when the overlay was already hidden.
            mOnErrorViewListener.onErrorViewHidden();
        }
    }

    public boolean isErrorViewShown() {
        // isShown is false if this view or any ancestor is not visible, not only when the error
        // view itself is hidden.
        return mErrorView.isShown();
    }

    public String getErrorMessage() {
        return mErrorView.getErrorMessage();
    }

    public boolean isRetrying() {
        // Retry state is read from the error view's progress indicator rather than kept in a
        // field.
        return mErrorView.isProgressShown();
    }

    public void setOnErrorViewListener(OnErrorViewListener listener) {
        mOnErrorViewListener = listener;
    }
}
