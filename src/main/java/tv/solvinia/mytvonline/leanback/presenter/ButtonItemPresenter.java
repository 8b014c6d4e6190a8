/*
 * Leanback presenter that renders each ListDialogItem as a single-line, centred, focusable
 * TextView button. onCreateViewHolder builds the view once, taking its sizes from dimension
 * resources and its background from the constructor. onBindViewHolder then sets the optional
 * leading icon, the label, the text colour and the background for each item. It overrides the
 * creation-time defaults every time a holder is reused.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.real.R;

public class ButtonItemPresenter extends Presenter {
    /**
     * Drawable resource used as the default button background, both at creation and when binding
     * any item whose sub type is not 100.
     */
    final int backgroundResId;

    public ButtonItemPresenter(int backgroundResId) {
        super();
        this.backgroundResId = backgroundResId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        final Resources res = parent.getResources();

        int viewHeight = res.getDimensionPixelSize(R.dimen.dialog_type2_btn_height);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight);
        view.setLayoutParams(layoutParams);

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        view.setPadding(res.getDimensionPixelSize(R.dimen.dialog_btn_padding_left), 0, res.getDimensionPixelSize(R.dimen.dialog_btn_padding_right), 0);
        view.setSingleLine();
        // The row height is fixed, so long labels stay on one line and scroll as a marquee instead
        // of wrapping.
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.dialog_btn_text));
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        // The default text colour is a colour state list, so it follows the view's state; binding
        // may replace it with plain white.
        view.setTextColor(view.getContext().getResources().getColorStateList(R.color.selector_dialog_list_item, null));
        view.setBackground(view.getContext().getResources().getDrawable(this.backgroundResId, null));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        final ListDialogItem itemData = (ListDialogItem) item;
        TextView view = (TextView) viewHolder.view;

        // setCompoundDrawables uses the drawable's own bounds, so they are set explicitly to the
        // settings icon size. Clearing the drawable in the else branch stops a reused view from
        // showing the previous item's icon.
        Drawable drawable = itemData.getEmogi();
        if (drawable != null) {
            drawable.setBounds(
                    0,
                    0,
                    view.getResources().getDimensionPixelSize(R.dimen.settings_external_player_icon_width),
                    view.getResources().getDimensionPixelSize(R.dimen.settings_external_player_icon_height));
            view.setCompoundDrawables(drawable, null, null, null);
        } else {
            view.setCompoundDrawables(null, null, null, null);
        }
        view.setText(itemData.getStrValue1());

        // Only selected items keep the state-dependent colour list; every other item is forced to
        // white in every state.
        if (itemData.isSelected()) {
            view.setTextColor(view.getContext().getResources().getColorStateList(R.color.selector_dialog_list_item, null));
        } else {
            view.setTextColor(Color.WHITE);
        }

        // Sub type 100 switches to the dialog button selector. Any other value restores the
        // constructor's background, which a recycled view needs after it has shown a sub type 100
        // item.
        if (itemData.getSubType() == 100) {
            view.setBackground(view.getContext().getResources().getDrawable(R.drawable.selector_dialog_button, null));
        } else {
            view.setBackground(view.getContext().getResources().getDrawable(this.backgroundResId, null));
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
