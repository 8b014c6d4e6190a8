/*
 * Wraps two image views, a stream-info icon and a frame-rate icon, inflated from one layout into
 * this frame. Callers set either drawable by resource id and toggle the whole frame with show and
 * hide.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tv.solvinia.mytvonline.real.R;

public class LiveStreamInfoIcon extends FrameLayout {

    private ImageView mImageView;
    private ImageView mImageViewFrameRate;

    public LiveStreamInfoIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveStreamInfoIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(
                R.layout.new_layout_live_stream_info_icon, this, true
        );
        mImageView = view.findViewById(R.id.live_info_stream_info_image);
        mImageViewFrameRate = view.findViewById(R.id.live_info_stream_info_frame_rate_image);
    }

    public void setImage(int res) {
        // Loads the drawable without a theme.
        mImageView.setImageDrawable(getResources().getDrawable(res, null));
    }

    public ImageView getImageView() { return mImageView; }

    public void setImageFrameRate(int res) {
        mImageViewFrameRate.setImageDrawable(getResources().getDrawable(res, null));
    }

    public ImageView getImageViewFrameRate() { return mImageViewFrameRate; }

    public void show(int resId) {
        // A negative id keeps the current image and only makes the frame visible, as with
        // show(-1).
        if (resId >= 0) {
            setImage(resId);
        }

        // Visibility is written only when it would change; hide uses GONE, so the hidden frame
        // takes no layout space.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        }
    }
}
