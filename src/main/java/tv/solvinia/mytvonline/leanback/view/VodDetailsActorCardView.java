/*
 * Builds a focusable, transparent card for an actor entry. It inflates its layout, caches the
 * image area, the two background image views, the info area and the two text views, and exposes
 * each through a getter so callers fill in the content. It also prepares a fade-in animator on the
 * image view, but this class never starts it.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class VodDetailsActorCardView extends RelativeLayout {

    public VodDetailsActorCardView(Context context) {
        super(context);
        buildVodItemCardView();
    }

    /**
     * Animates the image view's alpha toward 1. It is package-visible and is built in initUI but
     * never started in this class.
     */
    ObjectAnimator mFadeInAnimator;

    private RelativeLayout mImageArea;
    private ImageView mNoImageBgView;
    private ImageView mImageBgView;
    private ViewGroup mInfoArea;

    private TextView mTitleView;
    private TextView mCharacterView;

    private void buildVodItemCardView() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundResource(android.R.color.transparent);
        // The layout is inflated with attachToRoot false and then added with addView, so its root
        // becomes the single child of this card. initUI can run before addView because every
        // lookup goes through the inflated root directly.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.cardview_vod_details_actor, this, false);
        initUI(view);
        addView(view);

    }

    private void initUI(View rootView) {
        mImageArea = rootView.findViewById(R.id.img_area);
        mNoImageBgView = rootView.findViewById(R.id.app_no_bg);
        mImageBgView = rootView.findViewById(R.id.app_bg);
        mInfoArea = rootView.findViewById(R.id.info_field);
        mTitleView = rootView.findViewById(R.id.title);
        mCharacterView = rootView.findViewById(R.id.content);
        // The fade goes from the view's current alpha to 1, so a caller must lower the alpha first
        // to see any fade. Its duration is the platform's short animation time.
        mFadeInAnimator = ObjectAnimator.ofFloat(mImageBgView, RelativeLayout.ALPHA, 1.f);
        mFadeInAnimator.setDuration(mImageBgView.getResources().getInteger(
                android.R.integer.config_shortAnimTime));
    }

    public void setTitleText(String title) {
        // mTitleView is null only when the inflated layout has no view with the title id, and then
        // the text is silently dropped.
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public RelativeLayout getImageArea() {
        return mImageArea;
    }
    public ImageView getNoImageBgView() {
        return mNoImageBgView;
    }

    public ImageView getImageBgView() {
        return mImageBgView;
    }

    public ViewGroup getInfoArea() {
        return mInfoArea;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public TextView getCharacterView() {
        return mCharacterView;
    }
}
