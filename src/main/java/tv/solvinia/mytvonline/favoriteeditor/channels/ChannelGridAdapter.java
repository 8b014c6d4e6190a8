/*
 * Base adapter for the channel grids that keeps items unique by BaseItem equality and reports
 * binds and removals to one optional OnBindListener. Both addItem overloads skip items that are
 * already present, and removeItem finds its target by the same equality scan.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import tv.solvinia.mytvonline.favoriteeditor.BaseAdapter;
import tv.solvinia.mytvonline.favoriteeditor.ViewHolder;

public abstract class ChannelGridAdapter extends BaseAdapter {
    private OnBindListener mOnBindListener;

    /**
     * The listener runs after the base class has bound the row, so it sees the current item count.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (mOnBindListener != null) {
            mOnBindListener.onBindViewHolder();
        }
    }

    /**
     * Duplicates are dropped silently: adding two ChannelItems with the same service info leaves
     * one entry.
     */
    @Override
    public void addItem(Object item) {
        if (containsItem(item) < 0) {
            mItems.add(item);
        }
    }

    @Override
    public void addItem(int index, Object item) {
        if (containsItem(item) < 0) {
            mItems.add(index, item);
        }
    }

    /**
     * The listener runs even when no equal item was found, so the count is refreshed anyway.
     */
    @Override
    public void removeItem(Object item) {
        int index = containsItem(item);

        if (index >= 0) {
            mItems.remove(index);
        }

        if (mOnBindListener != null) {
            mOnBindListener.onUnbindViewHolder();
        }
    }

    /**
     * Returns the index of the first entry equal to item, or -1. The cast requires every item to
     * be a BaseItem.
     */
    private int containsItem(Object item) {
        BaseItem model = (BaseItem)item;

        for (int i = 0 ; i < mItems.size() ; i++) {
            if (model.equals(mItems.get(i))) {
                return i;
            }
        }

        return -1;
    }

    public void setOnBindListener(OnBindListener listener) {
        mOnBindListener = listener;
    }

    public interface OnBindListener {
        void onBindViewHolder();
        void onUnbindViewHolder();
    }
}
