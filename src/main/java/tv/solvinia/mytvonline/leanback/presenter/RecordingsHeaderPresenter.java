/*
 * Builds the rows of a recordings category header list and styles them by entry type. Each row is
 * a CategoryListItemView whose setSelected override chooses background and text colour from one of
 * three states. A focused row uses the given drawable and focus colour. An unfocused row with a
 * selected background enabled uses the selected drawable or transparency. Any other row is
 * transparent with the unfocused colour. Height, right margin and text left padding are fixed when
 * a row is created, while text size, colour and focusability are set on each bind from the header
 * type.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.leanback.view.CategoryListItemView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.rec.model.RecordingsHeaderData;

public class RecordingsHeaderPresenter extends Presenter {
    private Drawable mBgDrawable;
    /**
     * Not assigned anywhere in this class, so it stays null and selected rows fall back to a
     * transparent background.
     */
    private Drawable mSelectedBgDrawable;
    private int mSelectedTextColor;
    private int mUnFocusTextColor;
    private int mFocusTextColor;
    private int mViewHeight;
    private int mRightMargin;
    private int mTextLeftPadding;

    public RecordingsHeaderPresenter(Drawable bgDrawable, int viewHeight, int rightMargin, int textLeftPadding,
                                     int focusTextColor, int unFocusTextColor) {
        super();
        mBgDrawable = bgDrawable;
        mViewHeight = viewHeight;
        mRightMargin = rightMargin;
        mTextLeftPadding = textLeftPadding;
        mFocusTextColor = focusTextColor;
        mUnFocusTextColor = unFocusTextColor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final Context context = parent.getContext();
        CategoryListItemView cardView = new CategoryListItemView(parent.getContext()) {
            @Override
            public void setSelected(boolean focus) {
                super.setSelected(focus);
                TextView view = getTextView();

                int color = mUnFocusTextColor;
                if (focus) {
                    // Focus is checked first, so a focused row always shows the focus drawable
                    // even when its selected background is enabled.
                    setBackground(mBgDrawable);
                    color = mFocusTextColor;
                } else if (isEnableSelectedBg()) {
                    if (mSelectedBgDrawable != null)
                        setBackground(mSelectedBgDrawable);
                    else
                        setBackgroundColor(parent.getResources().getColor(android.R.color.transparent, null));

                    // A value of -1 means no selected colour, which falls back to the unfocused
                    // colour.
                    color = mSelectedTextColor != -1 ? mSelectedTextColor : mUnFocusTextColor;
                } else {
                    setBackgroundColor(parent.getResources().getColor(android.R.color.transparent, null));
                }

                if(view != null) {
                    view.setSelected(focus);
                    view.setTextColor(color);
                }
            }
        };
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        // Full width, the fixed height from the constructor, and a margin on the right side only.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mViewHeight);
        params.setMargins(0, 0, mRightMargin, 0);
        cardView.setLayoutParams(params);

        //set mTextLeftMargin
        int mTextLeftMargin = mTextLeftPadding;
        TextView textView = cardView.getTextView();
        // Only the left padding is replaced; top, right and bottom keep the view's own values.
        textView.setPadding(mTextLeftMargin, textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        CategoryListItemView view = (CategoryListItemView)viewHolder.view;
        TextView textView = view.getTextView();

        final Context context = view.getContext();
        final Resources resources = context.getResources();

        RecordingsHeaderData recordingsHeaderData = (RecordingsHeaderData)item;
        textView.setText(recordingsHeaderData.getTitle());

        // Type 1 entries are section labels with smaller, half-opacity text and no focus, so D-pad
        // navigation skips them; other types are focusable white menu entries. Both branches set
        // focusability because a recycled row may have been the other type. A later setSelected
        // call replaces the text colour set here.
        if(recordingsHeaderData.getType() == 1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.recordings_header_item_text));
            textView.setTextColor(resources.getColor(R.color.white_opacity_fifty, null));
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.recordings_menu_title_text));
            textView.setTextColor(Color.WHITE);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
