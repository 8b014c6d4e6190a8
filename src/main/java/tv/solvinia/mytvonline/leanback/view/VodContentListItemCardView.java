/*
 * Builds the card for one VOD list item from cardview_vod_content_list_item. The child views are
 * cached in fields once, when the card is built. Getters hand those views to callers, which fill
 * in the artwork, favourite and lock badges, and watch progress. The title and info setters change
 * only the text. A fade-in animator for the artwork is built here but not started in this class;
 * it is package-visible.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class VodContentListItemCardView extends RelativeLayout {
    private RelativeLayout mImageArea;
    private ImageView mNoImageView;
    private ImageView mImageView;
    private ImageView mFavoriteView;
    private ImageView mLockView;
    private ViewGroup mInfoArea;
    private TextView mTitleView;
    private TextView mContentInfoView;

    private ProgressBar mProgressBar;

    ObjectAnimator mFadeInAnimator;

    public VodContentListItemCardView(Context context) {
        super(context);
        buildVodItemCardView();
    }

    /**
     * Inflating with this view as parent but not attached gives the root layout params from this
     * RelativeLayout; addView then attaches it. The root is rendered in a hardware layer.
     */
    private void buildVodItemCardView() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(getResources().getColor(android.R.color.transparent, null));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.cardview_vod_content_list_item, this, false);
        rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        initUI(rootView);
        addView(rootView);
    }

    /**
     * A field stays null if its id is missing from the layout. The animator setup, however,
     * dereferences mImageView, so the layout must contain vod_list_item_img.
     */
    private void initUI(View rootView) {
        mImageArea = rootView.findViewById(R.id.vod_list_item_img_container);
        mNoImageView = rootView.findViewById(R.id.vod_list_item_no_img);
        mImageView = rootView.findViewById(R.id.vod_list_item_img);
        mFavoriteView = rootView.findViewById(R.id.vod_list_item_fav_img);
        mLockView = rootView.findViewById(R.id.vod_list_item_lock_img);

        mInfoArea = rootView.findViewById(R.id.info_field);
        mTitleView = rootView.findViewById(R.id.info_field_title);
        mProgressBar = rootView.findViewById(R.id.history_progressbar);
        mContentInfoView = rootView.findViewById(R.id.info_field_content);

        // Only the end alpha of 1 is given, so the animation starts from whatever alpha the image
        // has when it is started. A caller must lower the alpha first to see a fade.
        mFadeInAnimator = ObjectAnimator.ofFloat(mImageView, ALPHA, 1);
        mFadeInAnimator.setDuration(mImageView.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * Ignores the call when the layout has no title view.
     */
    public void setTitleText(String title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setContentInfo(String contentText) {
        if (mContentInfoView != null) {
            mContentInfoView.setText(contentText);
        }
    }

    public RelativeLayout getImageArea() {
        return mImageArea;
    }

    public ImageView getNoImageView() {
        return mNoImageView;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public ImageView getFavoriteView() {
        return mFavoriteView;
    }

    public ImageView getLockView() {
        return mLockView;
    }

    public ViewGroup getInfoArea() {
        return mInfoArea;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public TextView getContentInfoView() {
        return mContentInfoView;
    }

    public ProgressBar getProgressBar() { return mProgressBar; }
}
