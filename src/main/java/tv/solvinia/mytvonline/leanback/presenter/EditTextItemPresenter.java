/*
 * Binds a ListDialogItem to an inflated row with an optional header, an edit text, and an optional
 * button icon. The header comes from strValue1, the edit text content from strValue2, and sub type
 * 101 shows the icon container with numValue1 as the image resource. The inflater is created on
 * the first call and reused for every later view.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.real.R;

/**
 * The view fields belong to the presenter, not the holder. onBindViewHolder looks them up from
 * the bound holder's view before writing to them.
 */
public class EditTextItemPresenter extends Presenter {
    private LayoutInflater mInflater = null;

    private TextView mItemHeader = null;
    private EditText mItemEditText = null;
    private RelativeLayout mItemBtnContainer = null;
    private ImageView mItemBtnIcon = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The inflater is taken from the first parent's context and kept for all later views.
        if (mInflater == null)
            mInflater = LayoutInflater.from(parent.getContext());

        // Inflating with a null root means the layout root's own layout_* attributes are not
        // applied until the row adds the view.
        View view = mInflater.inflate(R.layout.edittext_item_presenter, null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The item must be a ListDialogItem; any other type fails this cast.
        ListDialogItem listData = (ListDialogItem)item;

        // The fields are reassigned on each bind, so after it they point at the last-bound row's
        // views.
        mItemHeader = (TextView)viewHolder.view.findViewById(R.id.header_text);
        mItemEditText = (EditText)viewHolder.view.findViewById(R.id.item_edittext);
        mItemBtnContainer = (RelativeLayout)viewHolder.view.findViewById(R.id.item_icon_container);
        mItemBtnIcon = (ImageView)viewHolder.view.findViewById(R.id.item_icon);

        // A null strValue1 hides the header entirely instead of leaving an empty line.
        if (listData.getStrValue1() == null) {
            mItemHeader.setVisibility(View.GONE);
        } else {
            mItemHeader.setVisibility(View.VISIBLE);
            mItemHeader.setText(listData.getStrValue1());
        }

        // sub type 101 carries a button icon next to the edit text
        if (listData.getSubType() == 101) {
            mItemBtnContainer.setVisibility(View.VISIBLE);
            // numValue1 is treated as a drawable resource id; 0 keeps the image view's current
            // image.
            if (listData.getNumValue1() != 0)
                mItemBtnIcon.setImageResource(listData.getNumValue1());
        } else {
            mItemBtnContainer.setVisibility(View.GONE);
        }

        // The edit text is overwritten on every bind, so anything typed into a recycled row is
        // replaced by strValue2.
        mItemEditText.setText(listData.getStrValue2());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
