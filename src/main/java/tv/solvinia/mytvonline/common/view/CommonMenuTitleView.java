/*
 * A menu title bar with an icon-and-text button, a title text area, an optional second title, a
 * divider line, and a container for caller-supplied views. Each constructor inflates the layout
 * into this view before initLayout looks up the children, so no accessor works until construction
 * finishes. Clicks on the button are forwarded to a single optional listener. Adding a custom view
 * hides the title text and line so the custom content takes their place.
 */
package tv.solvinia.mytvonline.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class CommonMenuTitleView extends RelativeLayout {
    private LinearLayout mTitleTxtLayout = null;
    private RelativeLayout mCustomLayout;
    private TextView mTitleText;
    private TextView mTitleText2;
    private View mLineView;
    private MenuIconButton mIconBtnContainer;
    private ITitleEventListener mListener = null;

    /**
     * Callback for clicks on the menu icon button, set with setTitleEventListener.
     */
    public interface ITitleEventListener {
        void onIconBtnClicked();
    }

    public CommonMenuTitleView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's children become children of this view, and
        // initLayout can find them with findViewById.
        inflater.inflate(R.layout.common_menu_title_view, this, true);
        initLayout();
    }

    public CommonMenuTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.common_menu_title_view, this, true);
        initLayout();
    }

    public CommonMenuTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.common_menu_title_view, this, true);
        initLayout();
    }

    /**
     * Resets the button label from the string resource, overwriting any text set through
     * setIconBtnTitle.
     */
    public void refresh() {
        mIconBtnContainer.setText(getContext().getString(R.string.vod_group_list_title_menu_text));
    }

    private void initLayout() {
        mIconBtnContainer = findViewById(R.id.common_title_button);
        mIconBtnContainer.setIcon(R.drawable.ic_menu);
        mIconBtnContainer.setText(getContext().getString(R.string.vod_group_list_title_menu_text));
        mIconBtnContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click with no registered listener is ignored.
                if (mListener != null)
                    mListener.onIconBtnClicked();
            }
        });
        mCustomLayout = findViewById(R.id.common_title_custom_layout);
        mTitleTxtLayout = findViewById(R.id.common_title_txt_layout);

        mLineView = findViewById(R.id.common_title_line);
        mTitleText = findViewById(R.id.common_title);
        mTitleText2 = findViewById(R.id.common_menu_title);
    }

    /**
     * The title is hidden only while it is shown on screen, and the divider goes with it. Returns
     * the container's child count after the add, so the first added view gives 1.
     */
    public int addViewInCustomLayout(View view) {
        if (mTitleText.isShown()) {
            hideTitle(false);
        }
        mCustomLayout.addView(view);
        return mCustomLayout.getChildCount();
    }

    /**
     * Returns the first child whose tag string equals tag. Untagged children are skipped, and a
     * null tag or no match returns null.
     */
    public View getViewFromTag(String tag) {
        if (tag == null)
            return null;
        for (int i = 0; i < mCustomLayout.getChildCount(); i++) {
            if (mCustomLayout.getChildAt(i).getTag() == null)
                continue;
            if (mCustomLayout.getChildAt(i).getTag().toString().equals(tag)) {
                return mCustomLayout.getChildAt(i);
            }
        }
        return null;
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
        // Returns null only when the TextView has no text object. Otherwise it returns the text as
        // a String.
        return mTitleText.getText() == null ? null : mTitleText.getText().toString();
    }

    /**
     * Shows the second title before setting text. The resource overload below sets text without
     * changing visibility.
     */
    public void setTitleText2(final String title) {
        if (mTitleText2.getVisibility() != VISIBLE)
            mTitleText2.setVisibility(VISIBLE);
        mTitleText2.setText(title);
    }

    public String getTitleText2() {
        return mTitleText2.getText() == null ? null : mTitleText2.getText().toString();
    }

    public void setTitleText2(final int resId) {
        mTitleText2.setText(resId);
    }

    public void requestIconBtnFocus() {
        mIconBtnContainer.requestFocus();
    }

    public void clearIconBtnFocus() {
        mIconBtnContainer.clearFocus();
    }

    public boolean hasIconBtnFocus() {
        return mIconBtnContainer.hasFocus();
    }

    public MenuIconButton getIconBtnContainer() {
        return mIconBtnContainer;
    }

    public void setIconBtnIcon(final Drawable icon) {
        if (icon != null) {
            mIconBtnContainer.setIcon(icon);
        }
    }

    public void setIconBtnIcon(final int resId) {
        mIconBtnContainer.setIcon(resId);
    }

    public void setIconBtnBackground(final Drawable background) {
        if (background != null) {
            mIconBtnContainer.setBackground(background);
        }
    }

    public void setIconBtnBackground(final int resId) {
        mIconBtnContainer.setBackgroundResource(resId);
    }

    public void setIconBtnTitle(String title) {
        mIconBtnContainer.setText(title);
    }

    /**
     * Only the icon button's enabled state changes. The super implementation is not called, so
     * this view's own enabled flag is left as it was.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        mIconBtnContainer.setEnabled(isEnabled);
    }

    /**
     * Restores both the divider and the title text layout, undoing either hideTitle variant.
     */
    public void showTitle() {
        mLineView.setVisibility(View.VISIBLE);
        mTitleTxtLayout.setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        hideTitle(false);
    }

    /**
     * The title text layout is always hidden. The divider stays visible only when isShowLine is
     * true.
     */
    public void hideTitle(boolean isShowLine) {
        if (isShowLine) {
            mLineView.setVisibility(View.VISIBLE);
        } else {
            mLineView.setVisibility(View.GONE);
        }
        mTitleTxtLayout.setVisibility(View.GONE);
    }

    public void setLineVisible(boolean is) {
        mLineView.setVisibility(is ? View.VISIBLE : View.GONE);
    }
}
