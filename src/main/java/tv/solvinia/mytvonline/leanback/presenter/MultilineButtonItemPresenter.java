/*
 * Inflates a row with an icon and two text lines and fills it from a ListDialogItem on each bind.
 * The inflater is created from the first parent's context and reused for every later row. The view
 * fields are overwritten by every bind, so they only ever refer to the most recently bound row.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.real.R;

public class MultilineButtonItemPresenter extends Presenter {
    private LayoutInflater mInflater = null;
    private ImageView mItemIcon = null;
    private TextView mItemText1 = null;
    private TextView mItemText2 = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        if (mInflater == null)
            mInflater = LayoutInflater.from(parent.getContext());

        // Inflated without a parent, so layout params from the XML root are not applied to the
        // row.
        View presenterView = mInflater.inflate(R.layout.multi_button_presenter, null);

        return new ViewHolder(presenterView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ListDialogItem favoriteMenuItem = (ListDialogItem) item;
        mItemIcon = (ImageView)viewHolder.view.findViewById(R.id.item_icon);
        mItemText1 = (TextView)viewHolder.view.findViewById(R.id.item_text1);
        mItemText2 = (TextView)viewHolder.view.findViewById(R.id.item_text2);

        // numValue1 carries an icon resource id: -1 hides the icon, 0 leaves the icon as the
        // layout or a previous bind left it, and any other value is loaded as the image.
        if (favoriteMenuItem.getNumValue1() == -1) {
            mItemIcon.setVisibility(View.GONE);
        } else if (favoriteMenuItem.getNumValue1() != 0) {
            mItemIcon.setImageResource(favoriteMenuItem.getNumValue1());
        }

        mItemText1.setText(favoriteMenuItem.getStrValue1());
        mItemText2.setText(favoriteMenuItem.getStrValue2());


        // The second line is white for unselected items or when the row has focus at bind time; a
        // selected, unfocused row uses the dialog list colour state list instead.
        if (favoriteMenuItem.isSelected()) {
            if (viewHolder.view.hasFocus()) {
                mItemText2.setTextColor(Color.WHITE);
            } else {
                mItemText2.setTextColor(mItemText2.getContext()
                        .getResources().getColorStateList(R.color.selector_dialog_list_item, null));
            }
        } else {
            mItemText2.setTextColor(Color.WHITE);
        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
