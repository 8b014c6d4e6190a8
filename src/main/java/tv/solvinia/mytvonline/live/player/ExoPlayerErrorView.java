/*
 * Shows a player error message with either an info icon or a countdown-style progress bar, inside
 * the inflated error layout. The constructor inflates the layout and shows the "unknown" message
 * with the icon. setUiSize then scales spacing, icon, text and progress to one of three sizes, and
 * setErrorMessage uses the retry interval to choose between icon and progress.
 */
package tv.solvinia.mytvonline.live.player;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class ExoPlayerErrorView extends FrameLayout {
    private FrameLayout mImageContainer;
    private ImageView mImageView;
    private ProgressBar mProgress;
    private TextView mTextView;

    private View mEmptySpaceTop;
    private View mEmptySpaceBottom;

    public ExoPlayerErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoPlayerErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_exo_player_view_error, this, true);

        mImageContainer = view.findViewById(R.id.image_container);
        mImageView = view.findViewById(R.id.image_error);
        mProgress = view.findViewById(R.id.progress);
        mTextView = view.findViewById(R.id.text_error);

        mEmptySpaceTop = view.findViewById(R.id.empty_space_top);
        mEmptySpaceBottom = view.findViewById(R.id.empty_space_bottom);
        
        setErrorMessage(getResources().getString(R.string.unknown), 0);
    }

    /**
     * uiSize 1 and 2 pick the medium and small resources; any other value keeps the large defaults
     * set above. Spaces are applied first, then the icon, text size, a four-line limit and the
     * progress size.
     */
    public void setUiSize(int uiSize) {
        setSpaces(uiSize);

        int drawableResId = R.drawable.ic_info_gray;
        int errorTextSizeId = R.dimen.live_exo_error_text_size;
        int errorProgressSizeId = R.dimen.live_exo_error_progress_size;

        switch (uiSize) {
            case 1: // medium
                drawableResId = R.drawable.ic_info_gray_small;
                errorTextSizeId = R.dimen.live_exo_error_text_size_medium;
                errorProgressSizeId = R.dimen.live_exo_error_progress_size_medium;
                break;
            case 2: // small
                drawableResId = R.drawable.ic_info_gray_small;
                errorTextSizeId = R.dimen.live_exo_error_text_size_small;
                errorProgressSizeId = R.dimen.live_exo_error_progress_size_small;
                break;
            default:
                break;
        }

        setDrawable(drawableResId);
        setErrorMessageSize(getResources().getDimensionPixelSize(errorTextSizeId));
        setErrorMessageLines(4);
        setProgressSize(getResources().getDimensionPixelSize(errorProgressSizeId));
    }

    /**
     * The weights split the height between the top gap, the icon area and the bottom gap. The
     * default 4, 3, 3 gives the icon area 3 of 10 units; small uses 1, 4, 0.5, giving it 4 of 5.5
     * units, so smaller views spend more of their height on the icon.
     */
    private void setSpaces(int uiSize) {
        float topSpaceWeight = 4;
        float bottomSpaceWeight = 3;
        float imageContainerWeight = 3;

        switch (uiSize) {
            case 1: // medium
                topSpaceWeight = 1;
                bottomSpaceWeight = 0.75f;
                imageContainerWeight = 5;
                break;
            case 2: // small
                topSpaceWeight = 1;
                bottomSpaceWeight = 0.5f;
                imageContainerWeight = 4;
                break;
            default:
                break;
        }

        // Height 0 with a weight makes the parent LinearLayout share its height by these weights;
        // these views must sit directly in a LinearLayout for these params to apply.
        mEmptySpaceTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, topSpaceWeight));
        mEmptySpaceBottom.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, bottomSpaceWeight));
        mImageContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, imageContainerWeight));
    }

    public void setDrawable(int drawableResId) {
        mImageView.setImageDrawable(getResources().getDrawable(drawableResId, null));
    }

    /**
     * @param message      error message
     * @param retryInterval Reconnection retry interval. It appear as progress.
     */
    public void setErrorMessage(String message, int retryInterval) {
        // A positive interval in seconds swaps the icon for the progress bar and animates it from
        // 0 to full over that time, so an interval of 5 fills it over 5000 ms. Zero or a negative
        // interval shows the icon and hides the progress.
        if (retryInterval > 0) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setProgress(mProgress.getMax());
            mImageView.setVisibility(View.GONE);

            ObjectAnimator animation = ObjectAnimator.ofInt(mProgress, "progress", 0, mProgress.getMax());
            // Multiplying by a long keeps large intervals from overflowing int milliseconds.
            animation.setDuration(retryInterval * 1000L);
            animation.start();
        } else {
            mImageView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }

        mTextView.setText(message);
    }


    /**
     * True only after a message set with a positive retry interval, until a later call sets one
     * without it.
     */
    public boolean isProgressShown() {
        return (mProgress.getVisibility() == VISIBLE);
    }

    public String getErrorMessage() {
        return mTextView.getText().toString();
    }

    /**
     * The size is in raw pixels, matching the getDimensionPixelSize values that setUiSize passes.
     */
    public void setErrorMessageSize(int textSize) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setErrorMessageLines(int lines) {
        mTextView.setMaxLines(lines);
    }

    /**
     * Changes the existing params in place, so the progress bar must already have layout params
     * from the inflated layout.
     */
    public void setProgressSize(int progressSize) {
        ViewGroup.LayoutParams params = mProgress.getLayoutParams();
        params.width = progressSize;
        params.height = progressSize;
        mProgress.setLayoutParams(params);
    }
}
