/*
 * Grid cell for one FavoriteGroupItem. It shows the group's display name, an add icon for type 0
 * entries, and an extra image that serves as a move handle or a delete marker. setItem resets the
 * cell on every bind and switches between the normal selector background and an enlarged move-mode
 * look, based on the item's flag. The focus and click callbacks from the base class are empty, so
 * the cell itself reacts to neither.
 */
package tv.solvinia.mytvonline.favoriteeditor.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.solvinia.mytvonline.favoriteeditor.BaseGridItemView;
import tv.solvinia.mytvonline.real.R;

public class GroupItemView extends BaseGridItemView {

    private View mAddIcon;
    private TextView mTextView;
    private ImageView mImageView;

    public GroupItemView(Context context) {
        this(context, null);
    }

    public GroupItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Also focusable in touch mode, so the cell can take focus from both D-pad and touch
        // input.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);

        setBackground(getResources().getDrawable(R.drawable.selector_fav_edit_group, null));

        View view = LayoutInflater.from(context).inflate(R.layout.layout_favorite_editor_group_item, this);
        mTextView = view.findViewById(R.id.favorite_editor_group_item_text_view);
        mAddIcon = view.findViewById(R.id.favorite_editor_group_item_image);
        mImageView = view.findViewById(R.id.favorite_editor_group_item_move_image);
    }

    @Override
    public void onFocusChanged(View view, boolean hasFocus) {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void setItem(Object object) {
        super.setItem(object);

        FavoriteGroupItem favoriteGroupItem = (FavoriteGroupItem) object;

        // Cleared on every bind because a bound view can be reused, and an offset left by a
        // previous item would otherwise remain.
        setTranslationX(0);

        if (favoriteGroupItem.isMoveMode) {
            enableMoveMode();
        } else {
            disableMoveMode();
        }

        // Type 0 is the "add group" entry
        if (favoriteGroupItem.mType == 0) {
            mAddIcon.setVisibility(VISIBLE);
        } else {
            mAddIcon.setVisibility(GONE);
        }

        mTextView.setText(favoriteGroupItem.mGroupItem.getDisplayName(getContext()));
    }

    /**
     * A scale of 1.1 enlarges the cell by 10 percent. The cell stays selected whether or not it
     * has focus while moving.
     */
    public void enableMoveMode() {
        setBackground(getResources().getDrawable(R.drawable.shape_fav_edit_group_item_move_mode, null));
        setScaleX(1.1f);
        setScaleY(1.1f);

        mImageView.setVisibility(VISIBLE);
        setSelected(true);
    }

    /**
     * Restores the default look and resets alpha, which enableMoveMode never changes, so a faded
     * cell becomes opaque again. Selection then follows actual focus.
     */
    public void disableMoveMode() {
        setBackground(getResources().getDrawable(R.drawable.selector_fav_edit_group, null));
        setScaleX(1.0f);
        setScaleY(1.0f);

        setAlpha(1.0f);

        mImageView.setVisibility(GONE);
        setSelected(isFocused());
    }

    /**
     * The argument is passed straight to TextView.setTextColor, which takes a packed color value.
     */
    public void setTextColor(int colorId) {
        mTextView.setTextColor(colorId);
    }

    /**
     * Only toggles the handle image; unlike enableMoveMode, it leaves background, scale and
     * selection untouched.
     */
    public void setMoveMode(boolean moveMode) {
        mImageView.setVisibility(moveMode? VISIBLE: GONE);
    }

    /**
     * Replaces the image drawable, so the image keeps the delete icon until another drawable is
     * set; setItem only toggles its visibility.
     */
    public void showDeleteImage() {
        mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_small, null));
        mImageView.setVisibility(VISIBLE);
    }

    /**
     * Returns the shown text, which is the display name from the last bind.
     */
    public String getName() {
        return mTextView.getText().toString();
    }
}
