/*
 * A grid item showing a line of text with an optional checkbox, icon and delete marker, chosen
 * once per instance by three final flags. The constructors chain to the six-argument one, which
 * inflates checkbox_renewal_item into the view and reveals the requested children; the XML
 * constructors pass false for all three. setItem then fills text, check state and icon from a
 * CheckIconTextDeleteItem, and a click toggles the checkbox.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.bumptech.glide.Glide;

import tv.solvinia.mytvonline.favoriteeditor.BaseGridItemView;
import tv.solvinia.mytvonline.leanback.model.CheckIconTextDeleteItem;
import tv.solvinia.mytvonline.real.R;

public class CheckIconTextDeleteView extends BaseGridItemView {
    private AppCompatCheckBox mCheckBox;
    private ImageView mDeleteIcon;
    private RelativeLayout mContainer;
    private TextView mName;
    private ImageView mIcon;

    private final boolean SHOW_CHECKBOX;
    private final boolean SHOW_DELETE;
    private final boolean SHOW_ICON;

    /**
     * Toggles only the checkbox widget; the bound item's checked value is not written here.
     */
    @Override
    public void onClick(View v) {
        mCheckBox.setChecked(!mCheckBox.isChecked());
    }

    /**
     * Marks the given view selected while it has focus and unselected when it loses it.
     */
    @Override
    public void onFocusChanged(View v, boolean hasFocus) {
        v.setSelected(hasFocus);
    }

    public CheckIconTextDeleteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckIconTextDeleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, false, false, false);
    }

    public CheckIconTextDeleteView(Context context, boolean SHOW_CHECKBOX, boolean SHOW_DELETE, boolean SHOW_ICON) {
        this(context, null, 0, SHOW_CHECKBOX, SHOW_DELETE, SHOW_ICON);
    }

    public CheckIconTextDeleteView(Context context, AttributeSet attrs, int defStyleAttr, boolean SHOW_CHECKBOX, boolean SHOW_DELETE, boolean SHOW_ICON) {
        super(context, attrs, defStyleAttr);

        this.SHOW_CHECKBOX = SHOW_CHECKBOX;
        this.SHOW_DELETE = SHOW_DELETE;
        this.SHOW_ICON = SHOW_ICON;

        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackground(getResources().getDrawable(R.drawable.selector_dialog_list_button, null));
        // With neither checkbox nor delete marker shown, the view stays focusable but is not made
        // clickable.
        if (SHOW_CHECKBOX || SHOW_DELETE) {
            setClickable(true);
        }
        setClipToPadding(false);
        setClipChildren(false);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.checkbox_renewal_item, this);

        mContainer = v.findViewById(R.id.item_container);
        mCheckBox = v.findViewById(R.id.item_checkbox);
        mIcon = v.findViewById(R.id.item_icon);
        mName = v.findViewById(R.id.item_text_name);
        mDeleteIcon = v.findViewById(R.id.item_delete);

        // These branches only ever show children; a child whose flag is false keeps whatever
        // visibility the layout gives it.
        if (SHOW_CHECKBOX) {
            mCheckBox.setVisibility(View.VISIBLE);
        }
        if (SHOW_DELETE) {
            mDeleteIcon.setVisibility(View.VISIBLE);
        }
        if (SHOW_ICON) {
            mIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setItem(Object item) {
        super.setItem(item);
        // The item reaches the base class first, even when null or of another type; only then does
        // a mismatch return, leaving text, check state and icon as they were.
        if (item == null || !(item instanceof CheckIconTextDeleteItem)) {
            return;
        }

        CheckIconTextDeleteItem checkIconTextItem = (CheckIconTextDeleteItem) item;
        if (SHOW_CHECKBOX) {
            mCheckBox.setVisibility(View.VISIBLE);
            mCheckBox.setChecked(checkIconTextItem.isChecked());
        }
        // SHOW_DELETE is final, so an instance always takes the same branch: with the delete
        // marker the text gets right padding from fav_checkbox_renewal_item_text_padding_right,
        // otherwise its right padding is forced to 0, keeping the other three.
        if (SHOW_DELETE) {
            mDeleteIcon.setVisibility(View.VISIBLE);
            mName.setPadding(mName.getPaddingLeft(), mName.getPaddingTop(), getResources().getDimensionPixelOffset(R.dimen.fav_checkbox_renewal_item_text_padding_right), mName.getPaddingBottom());
        } else {
            mName.setPadding(mName.getPaddingLeft(), mName.getPaddingTop(), 0, mName.getPaddingBottom());
        }
        mName.setText(checkIconTextItem.getText());

        int placeHolder = checkIconTextItem.getIconResId();
        // Without a URL the resource id is shown directly unless it is -1, in which case the icon
        // keeps its previous image; with a URL Glide loads it, showing the same resource while
        // loading and on failure, with no fade.
        if (TextUtils.isEmpty(checkIconTextItem.getIconUrl())) {
            if (placeHolder != -1) {
                mIcon.setImageResource(placeHolder);
            }
        } else {
            String iconUrl = checkIconTextItem.getIconUrl();
            Glide.with(getContext())
                    .load(iconUrl)
                    .placeholder(placeHolder)
                    .error(placeHolder)
                    .dontAnimate()
                    .into(mIcon);
        }
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public RelativeLayout getContainer() {
        return mContainer;
    }

}
