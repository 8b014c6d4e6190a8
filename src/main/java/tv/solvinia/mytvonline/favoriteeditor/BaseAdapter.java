/*
 * Adapts an untyped item list to a RecyclerView, creating each row through a fresh Presenter from
 * newPresenter and binding items through that presenter. Click, long-click and focus events from
 * each BaseGridItemView pass through fixed forwarding listeners to callbacks that can be set or
 * replaced at any time, and a change reaches existing rows too. The item mutators only change the
 * list; callers must send the RecyclerView change notifications themselves.
 */
package tv.solvinia.mytvonline.favoriteeditor;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter extends RecyclerView.Adapter<ViewHolder> {

    protected ArrayList<Object> mItems = new ArrayList<>();
    private View.OnClickListener mOnClickCallback;
    private View.OnFocusChangeListener mOnFocusChangeCallback;
    private View.OnLongClickListener mOnLongClickCallback;

    /**
     * Always returns true, consuming the long press whether or not a callback is set, so no click
     * follows it.
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mOnLongClickCallback != null) {
                mOnLongClickCallback.onLongClick(v);
            }
            return true;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickCallback != null) {
                mOnClickCallback.onClick(v);
            }
        }
    };

    private View.OnFocusChangeListener mOnFocusChangeListener =  new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (mOnFocusChangeCallback != null) {
                mOnFocusChangeCallback.onFocusChange(v, hasFocus);
            }
        }
    };

    public abstract Presenter newPresenter();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored. Each holder gets its own presenter, which must create a
        // BaseGridItemView or the cast below throws ClassCastException.
        Presenter presenter = newPresenter();
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(parent);

        BaseGridItemView baseGridItemView = (BaseGridItemView) holder.view;
        baseGridItemView.setOnItemLongClickListener(mOnLongClickListener);
        baseGridItemView.setOnItemClickListener(mOnClickListener);
        baseGridItemView.setOnItemFocusChangeListener(mOnFocusChangeListener);

        return new ViewHolder(presenter, baseGridItemView, holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mItem = mItems.get(position);
        holder.mPresenter.onBindViewHolder(holder.mHolder, holder.mItem);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns the live internal list, not a copy, so changes made through it bypass this adapter's
     * methods.
     */
    public ArrayList<?> getItems() {
        return mItems;
    }

    public void setItem(int index, Object item) {
        mItems.set(index, item);
    }
    public void setItems(List<?> item) {
        // Copies the given list, so later changes to the argument do not reach the adapter.
        mItems = new ArrayList<>(item);
    }

    public void clearItems() {
        mItems.clear();
    }

    public void addItem(Object item) {
        mItems.add(item);
    }

    public void addItem(int index, Object item) {
        mItems.add(index, item);
    }

    public void addItems(ArrayList<?> items) {
        for (int i=0;i<items.size();i++) {
            addItem(items.get(i));
        }
    }

    /**
     * Removes the first element equal to item; an Integer argument lands here, not in
     * removeItem(int).
     */
    public void removeItem(Object item) {
        mItems.remove(item);
    }

    public void removeItem(int index) {
        mItems.remove(index);
    }

    /**
     * items.get(i) is typed as Object, so each element is removed by equality, not by index.
     */
    public void removeItems(ArrayList<?> items) {
        for (int i=0;i<items.size();i++) {
            removeItem(items.get(i));
        }
    }

    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        mOnLongClickCallback = listener;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        mOnClickCallback = listener;
    }

    public void setOnItemFocusChangeListener(View.OnFocusChangeListener listener) {
        mOnFocusChangeCallback = listener;
    }

}
