/*
 * Inflates the group list screen, made of a title, a delete area and a GroupGridView, and owns the
 * GroupGridAdapter that holds FavoriteGroupItem objects. Callers replace, add, move, swap and
 * remove items through this class. Each change updates the adapter list and signals the grid,
 * either with a full refresh or with a notification for one position. Lookups match items by the
 * id of the wrapped GroupItem. The class also reports the grid's on-screen top and bottom and
 * forwards focus requests and listeners to the title, the adapter and the grid.
 */
package tv.solvinia.mytvonline.favoriteeditor.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.favoriteeditor.OnFocusSearchListener;
import tv.solvinia.mytvonline.real.R;

public class GroupGridLayout extends FrameLayout {

    private RelativeLayout mContainer;
    private RelativeLayout mDeleteAreaLayout;
    private CommonTitleView mTitleView;
    private GroupGridView mGridView;
    private GroupGridAdapter mAdapter;

    public GroupGridLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupGridLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View view = LayoutInflater.from(context).inflate(R.layout.layout_favorite_editor_group_list, this, true);

        mContainer = view.findViewById(R.id.group_container);
        mDeleteAreaLayout = view.findViewById(R.id.group_delete_layout);

        mTitleView = view.findViewById(R.id.group_list_title_view);
        mTitleView.setTitleText(getResources().getString(R.string.my_groups));

        mGridView = view.findViewById(R.id.group_list_grid_view);

        mAdapter = new GroupGridAdapter();
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Replaces the whole list and redraws every cell.
     */
    public void setGroupList(ArrayList<FavoriteGroupItem> favoriteGroupItems) {
        mAdapter.setItems(favoriteGroupItems);
        mAdapter.notifyDataSetChanged();
    }

    public void addGroup(FavoriteGroupItem favoriteGroupItem) {
        mAdapter.addItem(favoriteGroupItem);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebinds the cell of the first item whose GroupItem id equals the given one. The list itself
     * is not changed, so any change must already be in the stored object. With no match, nothing
     * happens.
     */
    public void notifyItem(FavoriteGroupItem favoriteGroupItem) {
        for (int i=0; i<mAdapter.getItemCount(); i++) {
            FavoriteGroupItem group = (FavoriteGroupItem) mAdapter.getItems().get(i);
            if (group.mGroupItem.getId() == favoriteGroupItem.mGroupItem.getId()) {
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Puts the given object in place of the first item whose GroupItem id matches. With no match,
     * the list is left as it was.
     */
    public void changeItem(FavoriteGroupItem favoriteGroupItem) {
        for (int i=0; i<mAdapter.getItemCount(); i++) {
            FavoriteGroupItem group = (FavoriteGroupItem) mAdapter.getItems().get(i);
            if (group.mGroupItem.getId() == favoriteGroupItem.mGroupItem.getId()) {
                mAdapter.setItem(i, favoriteGroupItem);
                break;
            }
        }
    }

    public RelativeLayout getDeleteAreaLayout() {
        return mDeleteAreaLayout;
    }

    public int getItemCount() {
        return mAdapter.getItemCount();
    }

    public int getViewPosition(GroupItemView groupItemView) {
        return mGridView.getChildAdapterPosition(groupItemView);
    }

    public int getSelectedPosition() {
        return mGridView.getSelectedPosition();
    }

    public Object getItem(int index) {
        return mAdapter.getItems().get(index);
    }

    /**
     * Moves by removing and then inserting. For example, with from 1 and to 3 in the list A B C D
     * E, removing B leaves A C D E, and inserting at 3 gives A C D B E. B then sits at index 3,
     * which matches what notifyItemMoved reports.
     */
    public void moveItem(int from, int to) {
        FavoriteGroupItem object = (FavoriteGroupItem) mAdapter.getItems().get(from);

        mAdapter.removeItem(from);
        mAdapter.addItem(to, object);

        mAdapter.notifyItemMoved(from, to);
    }

    public void removeItemView(GroupItemView groupItemView) {
        // The cell's adapter position is looked up and reported as removed, and then the backing
        // item is removed by the object the cell holds rather than by index.
        mAdapter.notifyItemRemoved(mGridView.getChildAdapterPosition(groupItemView));
        mAdapter.removeItem(groupItemView.getItem());
    }

    public int getGridViewHeight() {
        return mGridView.getHeight();
    }

    /**
     * Reads the grid's position in window coordinates; element 1 of the array is the y value.
     */
    public int getGridViewTopY() {
        int rightViewTopY;
        int[] rightLocation = new int[2];
        mGridView.getLocationInWindow(rightLocation);
        rightViewTopY = rightLocation[1];

        return rightViewTopY;
    }

    /**
     * Window y of the grid's bottom edge. For example, a top of 120 plus a height of 400 gives
     * 520. The height is 0 until the grid has been laid out.
     */
    public int getGridViewBottomY() {
        return getGridViewTopY() + getGridViewHeight();
    }

    public void requestFocusToTitleView() {
        mTitleView.requestFocus();
    }

    public void requestFocusGroupListView() {
        mGridView.requestFocus();
    }

    public void setTitleEventListener(CommonTitleView.ITitleEventListener listener) {
        mTitleView.setTitleEventListener(listener);
    }

    public void setOnItemLongClickListener(OnLongClickListener listener) {
        mAdapter.setOnItemLongClickListener(listener);
    }

    public void setOnItemClickListener(OnClickListener listener) {
        mAdapter.setOnItemClickListener(listener);
    }

    public void setOnItemFocusChangeListener(OnFocusChangeListener listener) {
        mAdapter.setOnItemFocusChangeListener(listener);
    }

    /**
     * Focus vetoes are handled by the grid itself, not by this frame.
     */
    public void setOnFocusSearchListener(OnFocusSearchListener listener) {
        mGridView.setOnFocusSearchListener(listener);
    }
}
