/*
 * Builds one focusable row of an episode list. It shows an image with a title overlay, a focus
 * border, title and description text, and a progress bar, all inflated from one layout and cached
 * in initUI. setSelected switches every focus-dependent visual at once. showLoading swaps the real
 * content for a spinner and a placeholder text block. Callers fill the content through the
 * getters.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class VodEpisodeListItemView extends RelativeLayout {

    private FrameLayout mEpisodeImgContainer;
    private ImageView mEpisodeImgView;
    private LinearLayout mImgTitleMaskView;
    private TextView mImgTitleView;
    private View mEpisodeImgFocusBorder;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private ProgressBar mProgressBar;
    private LinearLayout mTextContainer;
    private ProgressBar mImageViewLoading;
    private LinearLayout mTextContainerDummy;

    public VodEpisodeListItemView(Context context) {
        super(context);

        buildVodEpisodeListItemView(context);
    }

    /**
     * This depends on initUI having cached the views, so the child views must be looked up before
     * selection changes. On each change it swaps the overlay gradient, scales the title and
     * recolours the description. It also shows the focus border, using INVISIBLE rather than GONE
     * so the layout does not shift.
     */
    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);

        mImgTitleMaskView.setBackgroundResource(
                isSelected
                ? R.drawable.shape_episode_img_gradient_focused
                : R.drawable.shape_episode_img_gradient_normal);

        Animation animation = AnimationUtils.loadAnimation(getContext(),
                isSelected ? R.anim.scale_1_1 : R.anim.scale_1_0);
        // setFillAfter keeps the title at its scaled size once the animation ends. It stays
        // enlarged until the opposite animation runs on deselection.
        animation.setFillAfter(true);
        mTitleView.startAnimation(animation);

        mDescriptionView.setTextColor(getResources().getColor(
                isSelected ? R.color.vod_episode_list_title : R.color.vod_episode_list_description_unfocus,
                null));

        mEpisodeImgFocusBorder.setVisibility(isSelected ? VISIBLE : INVISIBLE);
    }

    private void buildVodEpisodeListItemView(Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(getResources().getColor(android.R.color.transparent, null));
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View view = LayoutInflater.from(context).inflate(
                R.layout.cardview_episode_list_item, this, false);

        initUI(view);
        addView(view);
    }

    private void initUI(View view) {

        mEpisodeImgContainer = view.findViewById(R.id.episode_img_container);
        mEpisodeImgView = view.findViewById(R.id.episode_img);
        // The image is clipped to its view's outline, so its corners follow the shape of the
        // view's background.
        mEpisodeImgView.setClipToOutline(true);
        mImgTitleMaskView = view.findViewById(R.id.episode_card_view_top_gradient);
        mImgTitleView = view.findViewById(R.id.episode_img_title);
        mEpisodeImgFocusBorder = view.findViewById(R.id.episode_focus_border);
        mTitleView = view.findViewById(R.id.episode_text_title);
        mDescriptionView = view.findViewById(R.id.episode_text_description);
        mProgressBar = view.findViewById(R.id.history_progressbar);
        mTextContainer = view.findViewById(R.id.episode_text_container);
        mImageViewLoading = view.findViewById(R.id.episode_loading);
        mTextContainerDummy = view.findViewById(R.id.episode_text_container_dummy);
    }

    public FrameLayout getEpisodeImgContainer() {
        return mEpisodeImgContainer;
    }

    public ImageView getEpisodeImgView() {
        return mEpisodeImgView;
    }

    public TextView getImgTitleView() {
        return mImgTitleView;
    }

    public View getEpisodeImgFocusBorder() {
        return mEpisodeImgFocusBorder;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public TextView getDescriptionView() {
        return mDescriptionView;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * When enabled is true, the image, the image title and the text container are hidden, and the
     * spinner and the placeholder text block are shown. When it is false, each flips back.
     * INVISIBLE keeps every view's space, so the row keeps its size during loading. The progress
     * bar and the focus border are left untouched.
     */
    public void showLoading(boolean enabled) {

        mEpisodeImgView.setVisibility(enabled ? INVISIBLE : VISIBLE);
        mImgTitleView.setVisibility(enabled ? INVISIBLE : VISIBLE);
        mTextContainer.setVisibility(enabled ? INVISIBLE : VISIBLE);
        mImageViewLoading.setVisibility(enabled ? VISIBLE : INVISIBLE);
        mTextContainerDummy.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }
}
