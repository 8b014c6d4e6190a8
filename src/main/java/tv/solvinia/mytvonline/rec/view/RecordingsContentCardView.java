/*
 * Builds one focusable card for a recordings list. It inflates a list-item layout into itself and
 * caches its child views, so callers fill the card through the text setters, the toggles for check
 * box, lock icon and dim overlay, and getters for the image, info, duration and progress views. It
 * also prepares a fade-in animator that raises the background image's alpha to 1 over the
 * platform's short animation time.
 */
package tv.solvinia.mytvonline.rec.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.MolCheckBox;
import tv.solvinia.mytvonline.real.R;

public class RecordingsContentCardView extends RelativeLayout {
    private RelativeLayout mImageArea;
    private ImageView mImageBgView;

    private ViewGroup mInfoArea;
    private TextView mTitleView;
    private TextView mContentInfoView;
    private ProgressBar mProgressBar;
    private TextView mDurationView;
    private MolCheckBox mCheckBox;
    private ImageView mLockIconView;
    private ImageView mDimView;
    private ObjectAnimator mFadeInAnimator;

    /**
     * This is the only constructor, so the card is created from code with just a Context and
     * builds its whole view tree immediately.
     */
    public RecordingsContentCardView(Context context) {
        super(context);
        buildCardView();
    }

    private void buildCardView() {
        // Being focusable in both key and touch mode lets the card itself take focus and selection
        // on a remote or a touch screen.
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Passing this as the parent with attachToRoot false resolves the item's root layout
        // params against this RelativeLayout, yet returns the inflated view itself. initUI can
        // then search it before addView attaches it.
        View view = LayoutInflater.from(getContext()).
                inflate(
                        R.layout.recordings_content_list_item,
                        this,
                        false
                );
        initUI(view);
        addView(view);
    }

    private void initUI(View view) {
        mImageArea = view.findViewById(R.id.img_area);

        mImageBgView = view.findViewById(R.id.app_bg);
        mInfoArea = view.findViewById(R.id.info_field);

        mTitleView = view.findViewById(R.id.title);
        mContentInfoView = view.findViewById(R.id.content);
        mDurationView = view.findViewById(R.id.duration_txt);
        mCheckBox = view.findViewById(R.id.item_checkbox);
        mCheckBox.setType(1);

        mLockIconView = view.findViewById(R.id.lock_icon);
        // The lock icon starts hidden and appears only after setLockVisible(true).
        mLockIconView.setVisibility(View.GONE);
        MolUtils.drawVectorToBitmapDrawable(mLockIconView, R.drawable.ic_lock);

        mDimView = view.findViewById(R.id.item_dim);

        // The animator has no start value, so when run it animates alpha from whatever the image
        // currently has up to fully opaque.
        mFadeInAnimator =
                ObjectAnimator.ofFloat(mImageBgView, RelativeLayout.ALPHA, 1F);
        mFadeInAnimator.setDuration(mImageBgView.getResources().getInteger(
                android.R.integer.config_shortAnimTime));

        mProgressBar = view.findViewById(R.id.recording_history_progressbar);

    }

    public void setTitleText(String title) {
        // findViewById returns null when the layout has no view with that id, so these two setters
        // skip the update instead of throwing.
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setContentInfo(String info) {
        if (mContentInfoView != null) {
            mContentInfoView.setText(info);
        }
    }

    public RelativeLayout getImageArea() {
        return mImageArea;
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

    public TextView getContentInfoView() {
        return mContentInfoView;
    }

    public TextView getDurationView() { return mDurationView; }

    public void setCheckBoxVisible(boolean need) {
        // GONE rather than INVISIBLE, so a hidden check box, lock icon or dim overlay also gives
        // up its layout space.
        mCheckBox.setVisibility(need ? VISIBLE : GONE);
    }

    public void setCheck(boolean need) {
        mCheckBox.setChecked(need);
    }

    public  void setLockVisible(boolean need) {
        mLockIconView.setVisibility(need ? VISIBLE : GONE);

    }

    public void setDim(boolean need) {
        mDimView.setVisibility(need ? VISIBLE : GONE);
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }
}
