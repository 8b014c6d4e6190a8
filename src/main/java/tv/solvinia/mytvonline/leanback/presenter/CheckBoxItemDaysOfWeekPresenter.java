/*
 * Leanback presenter that shows each ListDialogItem as a left-aligned, single-line, focusable
 * TextView in a multi-choice dialog list. onCreateViewHolder sets a fixed height, padding, font
 * and the default selector background. onBindViewHolder sets the label and marks checked items
 * with yellow text and a yellow check icon at the right. For unchecked items it resets both, so a
 * recycled view does not keep a previous item's check.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.real.R;

public class CheckBoxItemDaysOfWeekPresenter extends Presenter {
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        final Resources res = parent.getResources();

        // Uses the type1 button height, which differs from the type2 height used by
        // ButtonItemPresenter.
        int viewHeight = res.getDimensionPixelSize(R.dimen.dialog_type1_btn_height);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight);
        view.setLayoutParams(layoutParams);

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        view.setPadding(res.getDimensionPixelSize(R.dimen.dialog_btn_padding_left), 0, res.getDimensionPixelSize(R.dimen.dialog_btn_padding_right), 0);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.dialog_multi_btn_item_text1));
        view.setGravity(Gravity.LEFT | Gravity.CENTER);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        // Every bind replaces both the text colour and the background, so these values matter only
        // before the first bind.
        view.setTextColor(view.getContext().getResources().getColorStateList(R.color.selector_dialog_list_item, null));
        view.setBackground(view.getContext().getResources().getDrawable(R.drawable.selector_dialog_list_button, null));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object item) {
        final ListDialogItem itemData = (ListDialogItem) item;
        TextView view = (TextView) viewHolder.view;

        view.setText(itemData.getStrValue1());

        // The checked state drives both the colour and the trailing check icon. The
        // intrinsic-bounds call sizes the icon by itself, and passing zeros removes any icon.
        if (itemData.isChecked()) {
            view.setTextColor(view.getContext().getResources().getColor(R.color.item_selected_color_yellow, null));
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_yellow, 0);
        } else {
            view.setTextColor(Color.WHITE);
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Sub type 100 uses the dialog button selector; every other item goes back to the list
        // button selector set at creation.
        if (itemData.getSubType() == 100) {
            view.setBackground(view.getContext().getResources().getDrawable(R.drawable.selector_dialog_button, null));
        } else {
            view.setBackground(view.getContext().getResources().getDrawable(R.drawable.selector_dialog_list_button, null));
        }
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {
    }
}
