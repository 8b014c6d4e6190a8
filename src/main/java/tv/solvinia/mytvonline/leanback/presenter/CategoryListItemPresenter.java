/*
 * Leanback presenter for a vertical category menu whose rows are CategoryListData items. Each row
 * view overrides setSelected so that it swaps its own background and text colour, using the
 * drawables and colours passed to one of the two constructors. A selected row gets the focus
 * background and colour. An unselected row gets either a transparent background or the
 * selected-row look, depending on the view's isEnableSelectedBg flag. onBindViewHolder turns each
 * row into a thin, non-focusable separator or a focusable titled row with an optional vector icon.
 * It resets height, focusability and visibility on every bind, because views are recycled between
 * the two kinds.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.leanback.view.CategoryListItemView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.model.CategoryListData;

public class CategoryListItemPresenter extends Presenter {
    /**
     * Row height and right margin in pixels, applied to the layout params at creation; every bind
     * later overwrites the height from dimension resources.
     */
    private int mViewHeight;
    private int mRightMargin;
    private int mTextLeftPadding;

    /**
     * Background and text colour for a row whose setSelected(true) is called. The unfocus colour
     * is also the row's initial colour and its default colour when unselected.
     */
    private Drawable mBgDrawable;
    private int mFocusTextColor;
    private int mUnFocusTextColor;

    /**
     * Look for unselected rows that have the selected background enabled: a null drawable means
     * transparent, and -1 means fall back to mUnFocusTextColor. Opaque white as an int is
     * 0xFFFFFFFF, which equals -1, so passing white here also triggers that fallback. The first
     * constructor leaves both fields at null and -1.
     */
    private Drawable mSelectedBgDrawable;
    private int mSelectedTextColor = -1;

    public CategoryListItemPresenter(Drawable bgDrawable,
                                     int viewHeight,
                                     int rightMargin,
                                     int textLeftPadding,
                                     int focusTextColor,
                                     int unfocusTextColor) {
        super();
        this.mBgDrawable = bgDrawable;
        this.mViewHeight = viewHeight;
        this.mRightMargin = rightMargin;
        this.mTextLeftPadding = textLeftPadding;
        this.mFocusTextColor = focusTextColor;
        this.mUnFocusTextColor = unfocusTextColor;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        final Context context = parent.getContext();

        // Anonymous subclass, so that selection state rather than bind drives the background and
        // text colour. It captures parent to look up the transparent colour.
        CategoryListItemView view = new CategoryListItemView(context) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                TextView textView = getTextView();
                int color = mUnFocusTextColor;
                if (selected) {
                    setBackground(mBgDrawable);
                    color = mFocusTextColor;
                } else {
                    // With the flag on, an unselected row shows mSelectedBgDrawable, or a
                    // transparent background when none was given, together with the selected text
                    // colour. With the flag off it turns transparent and keeps the unfocus colour.
                    if (isEnableSelectedBg()) {
                        if (mSelectedBgDrawable != null) {
                            setBackground(mSelectedBgDrawable);
                        } else {
                            setBackgroundColor(parent.getResources().getColor(android.R.color.transparent, null));
                        }
                        color = mSelectedTextColor != -1 ? mSelectedTextColor : mUnFocusTextColor;
                    } else {
                        setBackgroundColor(parent.getResources().getColor(android.R.color.transparent, null));
                    }
                }
                // The text view mirrors the row's selected state and takes the colour chosen
                // above.
                if (textView != null) {
                    textView.setSelected(selected);
                    textView.setTextColor(color);
                }
            }
        };

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        // FrameLayout.LayoutParams carry the right margin. The height is the constructor value
        // only until the first bind replaces it.
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mViewHeight);
        ((FrameLayout.LayoutParams) layoutParams).setMargins(0, 0, mRightMargin, 0);
        view.setLayoutParams(layoutParams);

        TextView textView = view.getTextView();
        // Starts in the unfocused colour, matching an unselected row before any setSelected call.
        textView.setTextColor(mUnFocusTextColor);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object item) {
        CategoryListItemView view = (CategoryListItemView) viewHolder.view;

        final CategoryListData data = (CategoryListData) item;

        view.getAllContainer();
        LinearLayout titleContainer = view.getTitleContainer();
        TextView textView = view.getTextView();
        ImageView imageView = view.getImageView();
        LinearLayout lineContainer = view.getLineContainer();

        final Resources resources = view.getContext().getResources();

        // type 1 is a separator line row
        if (data.getType() == 1) {
            // Separator rows cannot take focus, so focus navigation passes over them; they also
            // shrink to the separator line height.
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            ViewGroup.LayoutParams allLayoutParams = view.getLayoutParams();
            allLayoutParams.height = resources.getDimensionPixelSize(R.dimen.mainmenu_item_line_height);
            view.setLayoutParams(allLayoutParams);

            titleContainer.setVisibility(View.GONE);
            lineContainer.setVisibility(View.VISIBLE);
        } else {
            // Every property is set back explicitly, because a recycled view may last have been a
            // separator row.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            ViewGroup.LayoutParams allLayoutParams = view.getLayoutParams();
            allLayoutParams.height = resources.getDimensionPixelSize(R.dimen.mainmenu_item_height);
            view.setLayoutParams(allLayoutParams);

            titleContainer.setVisibility(View.VISIBLE);
            lineContainer.setVisibility(View.GONE);

            // A resource id of -1 marks "no icon". With an icon, the text's left padding comes
            // from the text-margin dimension; without one, it comes from the icon-margin
            // dimension.
            if (data.getDrawableResId() != -1) {
                MolUtils.drawVectorToBitmapDrawable(imageView, data.getDrawableResId());
                imageView.setVisibility(View.VISIBLE);
                textView.setPadding(
                        resources.getDimensionPixelSize(R.dimen.mainmenu_item_text_margin_left),
                        textView.getPaddingTop(),
                        textView.getPaddingRight(),
                        textView.getPaddingBottom());
            } else {
                imageView.setVisibility(View.GONE);
                textView.setPadding(
                        resources.getDimensionPixelSize(R.dimen.mainmenu_item_icon_margin_left),
                        textView.getPaddingTop(),
                        textView.getPaddingRight(),
                        textView.getPaddingBottom());
            }

            // TextUtils.isEmpty also covers null, so a missing title shows as empty text.
            if (TextUtils.isEmpty(data.getTitle())) {
                textView.setText("");
            } else {
                textView.setText(data.getTitle());
            }
        }
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {

    }

    /**
     * Constructor variant that also sets the look for unselected rows with the selected background
     * enabled; the shorter constructor leaves those fields at null and -1.
     */
    public CategoryListItemPresenter(Drawable bgDrawable,
                                     int viewHeight,
                                     int rightMargin,
                                     int textLeftPadding,
                                     int focusTextColor,
                                     int unfocusTextColor,
                                     Drawable selectedBgDrawable,
                                     int selectedTextColor) {
        super();
        this.mBgDrawable = bgDrawable;
        this.mSelectedBgDrawable = selectedBgDrawable;
        this.mViewHeight = viewHeight;
        this.mRightMargin = rightMargin;
        this.mTextLeftPadding = textLeftPadding;

        this.mFocusTextColor = focusTextColor;
        this.mUnFocusTextColor = unfocusTextColor;
        this.mSelectedTextColor = selectedTextColor;
    }
}
