/*
 * Inflates one category-list row from cardview_category_item and keeps direct references to its
 * title container, text, icon and line container, so callers can restyle the row without repeated
 * lookups. Every constructor runs buildLayout, so the references are set before any getter can be
 * called. The selected-background flag is only stored for callers; nothing in this class reads it.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class CategoryListItemView extends RelativeLayout {
    private RelativeLayout mAllContainer;
    private LinearLayout mTitleContainer;
    private LinearLayout mLineContainer;
    private TextView mTextView;
    private ImageView mImageView;

    private boolean mEnableSelectedBg;

    public CategoryListItemView(Context context) {
        super(context);
        buildLayout();
    }

    public CategoryListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public CategoryListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildLayout();
    }

    private void buildLayout() {
        // Passing this as root with attachToRoot false builds RelativeLayout params from the
        // layout's own attributes without attaching; addView below then attaches the inflated root
        // with those params as the only child.
        mAllContainer = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.cardview_category_item, this, false);
        mTitleContainer = (LinearLayout) mAllContainer.findViewById(R.id.category_item_title_container);
        mTextView = (TextView) mAllContainer.findViewById(R.id.category_item_text);
        mImageView = (ImageView) mAllContainer.findViewById(R.id.category_item_icon);
        mLineContainer = (LinearLayout) mAllContainer.findViewById(R.id.category_item_line_container);

        addView(mAllContainer);
    }

    public RelativeLayout getAllContainer() {
        return mAllContainer;
    }

    public TextView getTextView() {
        return mTextView;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public LinearLayout getTitleContainer() {
        return mTitleContainer;
    }

    public LinearLayout getLineContainer() {
        return mLineContainer;
    }

    public boolean isEnableSelectedBg() {
        return mEnableSelectedBg;
    }

    public void setEnableSelectedBg(boolean mCheckSelectedBg) {
        this.mEnableSelectedBg = mCheckSelectedBg;
    }
}
