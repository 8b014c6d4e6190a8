/*
 * A top title bar with a clickable back-icon container, a main title, a second title and a divider
 * line. Each constructor inflates the layout into this view and then looks up the children in
 * initLayout. Clicks on the icon container are passed to one optional listener. The show and hide
 * methods switch the line and both titles together, and the second title can also be shown on its
 * own by setting its text.
 */
package tv.solvinia.mytvonline.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class CommonTitleView extends LinearLayout {

    /**
     * Callback for clicks on the back icon container.
     */
    public interface ITitleEventListener {
        void onBackBtnClicked();
    }

    private ImageView mIconView;
    private TextView mTitleText;
    private TextView mTitleText2;
    private View mLineView;
    private RelativeLayout mIconContainer;
    private ITitleEventListener mListener = null;

    public CommonTitleView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.common_upper_title, this, true);
        initLayout();
    }

    public CommonTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.common_upper_title, this, true);
        initLayout();
    }

    public CommonTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.common_upper_title, this, true);
        initLayout();
    }

    private void initLayout() {
        mIconView = findViewById(R.id.common_title_icon);

        mIconContainer = findViewById(R.id.common_title_icon_container);
        // The listener is attached to the container rather than the ImageView, so the whole
        // container area is the click and focus target.
        mIconContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onBackBtnClicked();
            }
        });
        mLineView = findViewById(R.id.common_title_line);
        mTitleText = findViewById(R.id.common_title);
        // A TextView must be selected for marquee scrolling when its layout sets that ellipsize
        // mode.
        mTitleText.setSelected(true);
        mTitleText2 = findViewById(R.id.common_title2);

    }

    public void setTitleEventListener(final ITitleEventListener listener) {
        mListener = listener;
    }

    public void setTitleText(final String title) {
        mTitleText.setText(title);
    }

    public void setTitleText(final int resId) {
        mTitleText.setText(resId);
    }

    public String getTitleText() {
        // Unlike CommonMenuTitleView, this method does not check for null text.
        return mTitleText.getText().toString();
    }

    /**
     * Only the String overload forces the second title visible. The resource overload keeps the
     * current visibility.
     */
    public void setTitleText2(final String title) {
        if (mTitleText2.getVisibility() != VISIBLE)
            mTitleText2.setVisibility(VISIBLE);
        mTitleText2.setText(title);
    }

    public void setTitleText2(final int resId) {
        mTitleText2.setText(resId);
    }

    public void requestBackBtnFocus() {
        mIconContainer.requestFocus();
    }

    public void clearBackBtnFocus() {
        mIconContainer.clearFocus();
    }

    public boolean hasBackBtnFocus() {
        return mIconContainer.hasFocus();
    }

    /**
     * A null drawable or bitmap is ignored, so the current image stays.
     */
    public void setBackBtnImage(final Drawable icon) {
        if (icon != null) {
            mIconView.setImageDrawable(icon);
        }
    }

    public void setBackBtnImage(final Bitmap icon) {
        if (icon != null) {
            mIconView.setImageBitmap(icon);
        }
    }

    public void showTitle() {
        showTitle(true);
    }

    /**
     * The line and the main title are always shown. The second title is shown or removed according
     * to needToSecondTitle.
     */
    public void showTitle(boolean needToSecondTitle) {
        mLineView.setVisibility(View.VISIBLE);
        mTitleText.setVisibility(View.VISIBLE);
        mTitleText2.setVisibility(needToSecondTitle ? View.VISIBLE : View.GONE);
    }

    public void hideTitle() {
        hideTitle(false);
    }

    /**
     * Both titles are always removed. The divider stays only when isShowLint is true.
     */
    public void hideTitle(boolean isShowLint) {
        if (isShowLint) {
            mLineView.setVisibility(View.VISIBLE);
        } else {
            mLineView.setVisibility(View.GONE);
        }
        mTitleText.setVisibility(View.GONE);
        mTitleText2.setVisibility(View.GONE);
    }
}
