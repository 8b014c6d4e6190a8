package tv.solvinia.mytvonline.favoriteeditor.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.solvinia.mytvonline.favoriteeditor.BaseGridItemView;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;

/**
 * One focusable, clickable row of the group-select grid, showing a group's display name over a
 * selector background. The constructors chain to the three-argument one, which sets up focus, the
 * background and the inflated text view. The click and focus hooks are empty, so the row does
 * nothing itself on click or focus. setItem stores the item in the base class and shows its name.
 */
public class GroupSelectDialogItemView extends BaseGridItemView {
    private TextView mGroupName;

    public GroupSelectDialogItemView(Context context) {
        this(context, null);
    }

    public GroupSelectDialogItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupSelectDialogItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackground(getResources().getDrawable(R.drawable.selector_dialog_list_button, null));
        setClickable(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout directly to the row.
        View view = inflater.inflate(R.layout.dialog_item_favorite_editor_group_select, this);
        mGroupName = view.findViewById(R.id.group_item_text_view);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onFocusChanged(View view, boolean hasFocus) {

    }

    @Override
    public void setItem(Object item) {
        // The base class stores the item first. The item must be a GroupItem, or the cast fails.
        super.setItem(item);
        GroupItem groupItem = (GroupItem) item;
        mGroupName.setText(groupItem.getDisplayName(getContext()));
    }
}
