/*
 * Screen section that holds two ChannelEditGridLayouts from one inflated layout: a group grid with
 * checkboxes and a favorite grid with delete cells and a count. Most public methods simply pass
 * data, focus requests or listeners to one of the two grids. The favorite count is kept current by
 * an OnBindListener that runs on every row bind and every adapter removeItem. Paging goes to
 * whichever grid currently holds focus.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.favoriteeditor.OnFocusSearchListener;
import tv.solvinia.mytvonline.real.R;

public class ChannelEditLayout extends FrameLayout {

    private ChannelEditGridLayout mChannelEditGridLayoutGroup;
    private ChannelEditGridLayout mChannelEditGridLayoutFavorite;

    public ChannelEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View v = LayoutInflater.from(context).inflate(R.layout.layout_favorite_editor_channel_editor, this);

        mChannelEditGridLayoutGroup = v.findViewById(R.id.group_channel_list);
        mChannelEditGridLayoutFavorite = v.findViewById(R.id.favorite_channel_list);

        // Adapters must exist before the setCount, setChannelList and getAdapter calls below, all
        // of which use them.
        mChannelEditGridLayoutGroup.initAdapter(true, false);
        mChannelEditGridLayoutFavorite.initAdapter(false, true);

        mChannelEditGridLayoutFavorite.setCountTextViewVisibility(VISIBLE);
        mChannelEditGridLayoutFavorite.setCount(0);
        // Starting with a null list leaves the favorite panel empty and showing its help layout.
        mChannelEditGridLayoutFavorite.setChannelList(null);

        // The count text is recomputed from the adapter size. Additions update it through the
        // rebinding that follows notifyDataSetChanged, and removals update it through
        // onUnbindViewHolder.
        mChannelEditGridLayoutFavorite.getAdapter().setOnBindListener(new ChannelGridAdapter.OnBindListener() {
            @Override
            public void onBindViewHolder() {
                mChannelEditGridLayoutFavorite.setCount(mChannelEditGridLayoutFavorite.getAdapter().getItemCount());
            }

            @Override
            public void onUnbindViewHolder() {
                mChannelEditGridLayoutFavorite.setCount(mChannelEditGridLayoutFavorite.getAdapter().getItemCount());
            }
        });
    }

    /**
     * When hidden, both grids move their selection back to the first position, so they start at
     * the top when shown again.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility != VISIBLE) {
            if (mChannelEditGridLayoutFavorite.getGridView().getChildCount() >= 0) {
                mChannelEditGridLayoutFavorite.getGridView().setSelectedPosition(0);
            }
            if (mChannelEditGridLayoutGroup.getGridView().getChildCount() >= 0) {
                mChannelEditGridLayoutGroup.getGridView().setSelectedPosition(0);
            }
        }
    }

    /**
     * The focused child is cast to DeleteChannelItemView. The result is null when no cell in the
     * favorite grid has focus.
     */
    public DeleteChannelItemView getFocusedItem() {
        return (DeleteChannelItemView) mChannelEditGridLayoutFavorite.getGridView().getFocusedChild();
    }

    /**
     * Notifies removal at the view's adapter position, then drops its item from the adapter. When
     * the count reaches zero, setFavoriteChannels(null) brings back the help layout.
     */
    public void removeItemView(DeleteChannelItemView view) {
        mChannelEditGridLayoutFavorite.getAdapter().notifyItemRemoved(mChannelEditGridLayoutFavorite.getGridView().getChildAdapterPosition(view));
        mChannelEditGridLayoutFavorite.getAdapter().removeItem(view.getItem());

        if (getFavoriteItemCount() <= 0) {
            setFavoriteChannels(null);
        }
    }

    /**
     * Only the grid that has focus pages. If neither has focus, nothing happens.
     */
    public void pageUpDown(boolean page_up) {
        if (mChannelEditGridLayoutGroup.hasFocus()) {
            mChannelEditGridLayoutGroup.pageUpDown(page_up);
        } else if (mChannelEditGridLayoutFavorite.hasFocus()){
            mChannelEditGridLayoutFavorite.pageUpDown(page_up);
        }
    }

    public int getFavoriteItemCount() {
        return mChannelEditGridLayoutFavorite.getAdapter().getItemCount();
    }

    public boolean hasFocusFavorite() {
        return mChannelEditGridLayoutFavorite.hasFocus();
    }

    public boolean hasFocusGroup() {
        return mChannelEditGridLayoutGroup.hasFocus();
    }

    public void requestFocusToFavorite() {
        mChannelEditGridLayoutFavorite.requestFocus();
    }

    public void requestFocusToGroup() {
        mChannelEditGridLayoutGroup.requestFocus();
    }

    public void setGroupListTitle(String title) {
        mChannelEditGridLayoutGroup.setTitle(title);
    }

    public void setChannelListTitle(String title) {
        mChannelEditGridLayoutFavorite.setTitle(title);
    }

    public void setGroupChannels(List<ChannelItem> items) {
        mChannelEditGridLayoutGroup.setChannelList(items);
    }

    /**
     * Flags the first group item whose service info matches item, then refreshes the whole group
     * grid even if nothing matched. item must be non-null, because its equals is called.
     */
    public void setItemChecked(boolean isCheck, ChannelItem item) {
        for (int i = 0; i < mChannelEditGridLayoutGroup.getAdapter().getItems().size(); i++) {
            ChannelItem model = (ChannelItem) mChannelEditGridLayoutGroup.getAdapter().getItems().get(i);

            if (item.equals(model)) {
                model.isChecked = isCheck;
                break;
            }
        }
        mChannelEditGridLayoutGroup.getAdapter().notifyDataSetChanged();
    }

    /**
     * Swaps the stored instance without a refresh. notifyFavoriteChannelItem redraws the matching
     * row.
     */
    public void changeFavoriteChannelItem(ChannelItem item) {
        mChannelEditGridLayoutFavorite.changeItem(item);
    }

    public void notifyFavoriteChannelItem(ChannelItem item) {
        mChannelEditGridLayoutFavorite.notifyItem(item);
    }

    public void setFavoriteChannels(List<ChannelItem> items) {
        mChannelEditGridLayoutFavorite.setChannelList(items);
    }

    public void addFavoriteChannel(ChannelItem item) {
        mChannelEditGridLayoutFavorite.addChannel(item);
    }

    public void addFavoriteChannels(ArrayList<ChannelItem> items) {
        mChannelEditGridLayoutFavorite.addChannels(items);
    }

    public void removeFavoriteChannel(ChannelItem item) {
        mChannelEditGridLayoutFavorite.removeChannel(item);
    }

    public void removeFavoriteChannels(ArrayList<ChannelItem> items) {
        mChannelEditGridLayoutFavorite.removeChannels(items);
    }

    public void setFocusSearchListenerFavorite(OnFocusSearchListener listener) {
        mChannelEditGridLayoutFavorite.getGridView().setOnFocusSearchListener(listener);
    }

    public void setFocusSearchListenerGroup(OnFocusSearchListener listener) {
        mChannelEditGridLayoutGroup.getGridView().setOnFocusSearchListener(listener);
    }

    public void setOnItemCheckedListenerGroup(CheckBoxChannelGridAdapter.OnItemCheckedListener listener) {
        mChannelEditGridLayoutGroup.setOnItemCheckedListener(listener);
    }

    public void setOnItemClickListenerFavorite(View.OnClickListener listener) {
        mChannelEditGridLayoutFavorite.setOnItemClickListener(listener);
    }

    public void setOnItemFocusChangeListenerFavorite(View.OnFocusChangeListener listener) {
        mChannelEditGridLayoutFavorite.setOnItemFocusChangeListener(listener);
    }
}
