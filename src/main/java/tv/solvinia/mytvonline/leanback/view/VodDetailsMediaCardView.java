/*
 * Wraps one media image in a focusable, transparent card. All three constructors run the same
 * setup, which inflates the layout, keeps its image view and adds the layout as the card's only
 * child. Callers load pictures through getImageView.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.solvinia.mytvonline.real.R;

public class VodDetailsMediaCardView extends RelativeLayout {

    public VodDetailsMediaCardView(Context context) {
        super(context);
        buildVodDetailsMediaCardView(context);
    }

    public VodDetailsMediaCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildVodDetailsMediaCardView(context);
    }

    public VodDetailsMediaCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildVodDetailsMediaCardView(context);
    }

    private ImageView mImgView;

    private void buildVodDetailsMediaCardView(Context context) {
        Resources res = context.getResources();
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(res.getColor(android.R.color.transparent, null));
        // These WRAP_CONTENT params belong to the card itself. A parent that adds the card with
        // its own params replaces them.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The layout is inflated without attaching it, and addView below then makes it the card's
        // single child.
        View root = LayoutInflater.from(context).inflate(R.layout.cardview_vod_details_media, this, false);
        mImgView = root.findViewById(R.id.media_img);
        addView(root);
    }

    public ImageView getImageView() {
        return mImgView;
    }
}
