/*
 * Panel that shows a title, an optional count and either a channel grid or a help layout,
 * depending on whether its adapter holds items. The ChannelGridView is created in code and placed
 * in a container, and that container's visibility is swapped with the help layout. initAdapter
 * must be called before any list, count-driven or listener method, because each of them goes
 * through mAdapter. Every list change follows the same path: change the adapter, call
 * notifyDataSetChanged, then switch visibility.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.real.R;

public class ChannelEditGridLayout extends FrameLayout {

    private FrameLayout mGridContainer;
    private RelativeLayout mHelpLayout;
    private ChannelGridView mGridView;
    private TextView mTitleTextView;
    private TextView mCountTextView;
    private ChannelGridAdapter mAdapter;

    public ChannelEditGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelEditGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as root attaches the layout, so v and this lead to the same child
        // views.
        View v = LayoutInflater.from(context).inflate(R.layout.layout_favorite_editor_channel_grid, this);

        mTitleTextView = v.findViewById(R.id.title_text_view);
        mGridContainer = v.findViewById(R.id.channel_grid_container);
        mHelpLayout = v.findViewById(R.id.channel_grid_help_layout);
        mCountTextView = findViewById(R.id.item_count_text_view);

        // The grid is added inside mGridContainer, so hiding the container also hides the grid.
        mGridView= new ChannelGridView(getContext());
        mGridContainer.addView(mGridView);
    }

    /**
     * The checkbox adapter takes priority: (true, true) gives CheckBoxChannelGridAdapter, and only
     * (false, true) gives DeleteChannelGridAdapter.
     */
    public void initAdapter(boolean isCheckBox, boolean showDelete) {
        if (isCheckBox) {
            mAdapter = new CheckBoxChannelGridAdapter();
        } else if (showDelete){
            mAdapter = new DeleteChannelGridAdapter();
        }

        mGridView.setAdapter(mAdapter);
    }

    public void setCountTextViewVisibility(int visibility) {
        mCountTextView.setVisibility(visibility);
    }

    /**
     * The denominator is fixed, so 12 becomes "12/300". The count is not compared with it.
     */
    public void setCount(int count) {
        int max = 300;
        String text = String.valueOf(count) + "/" + String.valueOf(max);
        mCountTextView.setText(text);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    /**
     * A null or empty list clears the adapter and shows help. Otherwise the items are replaced,
     * selection moves to the first cell, and the grid is shown.
     */
    void setChannelList(List<ChannelItem> items) {
        if (items == null || items.isEmpty()) {
            mAdapter.clearItems();

            mAdapter.notifyDataSetChanged();
            mGridContainer.setVisibility(GONE);
            mHelpLayout.setVisibility(VISIBLE);
        } else {
            mAdapter.setItems(items);
            mGridView.setSelectedPosition(0);

            mAdapter.notifyDataSetChanged();
            mGridContainer.setVisibility(VISIBLE);
            mHelpLayout.setVisibility(GONE);
        }
    }

    void addChannel(ChannelItem item) {
        mAdapter.addItem(item);
        mAdapter.notifyDataSetChanged();

        // isShown is also false when an ancestor is hidden, so in that case the visibilities are
        // set again.
        if (!mGridContainer.isShown()) {
            mGridContainer.setVisibility(VISIBLE);
            mHelpLayout.setVisibility(GONE);
        }
    }

    void addChannels(ArrayList<ChannelItem> items) {
        mAdapter.addItems(items);
        mAdapter.notifyDataSetChanged();

        if (!mGridContainer.isShown()) {
            mGridContainer.setVisibility(VISIBLE);
            mHelpLayout.setVisibility(GONE);
        }
    }

    void removeChannel(ChannelItem item) {
        mAdapter.removeItem(item);
        mAdapter.notifyDataSetChanged();

        // Emptiness is checked after the removal, so taking out the last item switches the panel
        // back to help.
        if (mAdapter.getItems().isEmpty()) {
            mGridContainer.setVisibility(GONE);
            mHelpLayout.setVisibility(VISIBLE);
        }
    }

    void removeChannels(ArrayList<ChannelItem> items) {
        mAdapter.removeItems(items);
        mAdapter.notifyDataSetChanged();

        if (mAdapter.getItems().isEmpty()) {
            mGridContainer.setVisibility(GONE);
            mHelpLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Scans with ChannelItem.equals, which matches on service info, and refreshes only the first
     * matching row. Nothing happens when no item matches.
     */
    public void notifyItem(ChannelItem item) {
        for (int i = 0 ; i < mAdapter.getItemCount() ; i++) {
            ChannelItem model = (ChannelItem) mAdapter.getItems().get(i);

            if (model.equals(item)) {
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Stores the given instance at the first matching position, so later reads return the new
     * object. This method issues no notify call itself.
     */
    public void changeItem(ChannelItem item) {
        for (int i = 0 ; i < mAdapter.getItemCount() ; i++) {
            ChannelItem model = (ChannelItem) mAdapter.getItems().get(i);

            if (model.equals(item)) {
                mAdapter.setItem(i, item);
                break;
            }
        }
    }

    ChannelGridView getGridView() {
        return mGridView;
    }

    ChannelGridAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * page_up moves the selection 11 positions back, and otherwise 11 positions forward.
     */
    public void pageUpDown(boolean page_up) {
        mGridView.changeSelectedPosition(page_up ? -11 : 11);
    }

    /**
     * Only the checkbox adapter takes a check listener. With any other adapter the call does
     * nothing.
     */
    void setOnItemCheckedListener(CheckBoxChannelGridAdapter.OnItemCheckedListener listener) {
        if (mAdapter instanceof CheckBoxChannelGridAdapter) {
            ((CheckBoxChannelGridAdapter) mAdapter).setOnItemCheckedListener(listener);
        }
    }

    void setOnItemClickListener(View.OnClickListener listener) {
        mAdapter.setOnItemClickListener(listener);
    }

    void setOnItemFocusChangeListener(View.OnFocusChangeListener listener) {
        mAdapter.setOnItemFocusChangeListener(listener);
    }
}
