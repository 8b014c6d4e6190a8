/*
 * Builds a focusable list row in code: a single-line label pinned to the left and a check image
 * pinned to the right, with setChecked showing or hiding only the image.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

/**
 * A dialog list row for an on/off filter: the option text on the left and a check mark on the
 * right while the filter is on.
 */
public class FilterItemView extends RelativeLayout {

    private final TextView mTextView;
    private final ImageView mCheckView;

    public FilterItemView(Context context) {
        super(context);
        final Resources res = getResources();

        // Full width and a fixed height from dimen resources, so the rows stack evenly in the
        // dialog list.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, res.getDimensionPixelSize(R.dimen.dialog_type1_btn_height)));
        // Focusable in both modes so D-pad and touch can move focus here, which lets the selector
        // background show the focused state.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setPadding(res.getDimensionPixelSize(R.dimen.dialog_btn_padding_left), 0, res.getDimensionPixelSize(R.dimen.dialog_btn_padding_right), 0);
        setBackground(res.getDrawable(R.drawable.selector_dialog_list_button, null));

        mTextView = new TextView(context);
        mTextView.setSingleLine();
        mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // getDimensionPixelSize already returns pixels, so the size is set in px to avoid scaling
        // it a second time.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.dialog_multi_btn_item_text1));
        mTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mTextView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        mTextView.setTextColor(res.getColorStateList(R.color.selector_dialog_list_item, null));
        // The text follows the row's focus, so its colour selector matches the background.
        mTextView.setDuplicateParentStateEnabled(true);
        // Matching the parent's height lets CENTER_VERTICAL gravity centre the text within the
        // row.
        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(mTextView, textParams);

        mCheckView = new ImageView(context);
        mCheckView.setImageResource(R.drawable.ic_check_yellow);
        LayoutParams checkParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        checkParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(mCheckView, checkParams);
        // Rows start unchecked; INVISIBLE rather than GONE keeps the image's space, so toggling
        // does not change the layout.
        setChecked(false);
    }

    /**
     * The label has no setter of its own; callers set its text through this view.
     */
    public TextView getTextView() {
        return mTextView;
    }

    public void setChecked(boolean checked) {
        mCheckView.setVisibility(checked ? VISIBLE : INVISIBLE);
    }
}
