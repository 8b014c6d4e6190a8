/*
 * RecyclerView adapter that shows a list of arbitrary objects as DefaultTextPresenter rows. The
 * appearance setters for height, background, text sizes and colour lists only store values. Those
 * values are applied to a fresh presenter in onCreateViewHolder, so they affect only rows created
 * afterwards. A click goes to the optional listener with the holder, whose getItem returns the
 * object bound last.
 */
package tv.solvinia.mytvonline.live.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tv.solvinia.mytvonline.leanback.presenter.DefaultTextPresenter;
import tv.solvinia.mytvonline.real.R;

public class SimpleTextAdapter extends RecyclerView.Adapter<SimpleTextAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final DefaultTextPresenter mPresenter;
        final DefaultTextPresenter.ViewHolder mHolder;
        Object mItem;

        public final DefaultTextPresenter.ViewHolder getViewHolder() {
            return mHolder;
        }

        public final Object getItem() {
            return mItem;
        }

        ViewHolder(DefaultTextPresenter presenter, View v, DefaultTextPresenter.ViewHolder holder) {
            super(v);
            mPresenter = presenter;
            mHolder = holder;
        }
    }

    /**
     * A row the adapter shows (DefaultItem and its kinds).
     */
    public interface Item {
    }

    public interface OnItemClickListener {
        void onItemClick(ViewHolder holder);
    }

    /**
     * Not copied: the caller's list is used directly. It must be set through the constructor or
     * setItemList before getItemCount is called.
     */
    private List<Object> itemList;
    private OnItemClickListener mOnItemClickListener;
    /**
     * A value of -1, and 0 for the colour lists, means the presenter default is left unchanged;
     * onCreateViewHolder skips these values.
     */
    private int itemHeight = -1;
    private int itemTextSize = -1;
    private int itemTextSize2 = -1;
    private int itemTextColorList = 0;
    private int itemTextColorList2 = 0;
    /**
     * Default row background; setting it to -1 keeps the presenter's own background.
     */
    private int itemBgRes = R.drawable.selector_default_item_bg;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Accepts a raw List, so any element type can be shown; the list is used as given.
     */
    public void setItemList(List itemList) {
        this.itemList = itemList;
    }

    public SimpleTextAdapter() {
    }

    public SimpleTextAdapter(List items) {
        itemList = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        DefaultTextPresenter presenter = new DefaultTextPresenter();
        // Only values changed from their default values are passed on to the new presenter, before
        // it creates its view.
        if (itemHeight != -1)
            presenter.setHeight(itemHeight);
        if (itemBgRes != -1)
            presenter.setLayoutBg(itemBgRes);
        if (itemTextSize != -1)
            presenter.setTextSize(itemTextSize);
        if (itemTextSize2 != -1)
            presenter.setTextSize2(itemTextSize2);
        if (itemTextColorList != 0)
            presenter.setTextColorList(itemTextColorList);
        if (itemTextColorList2 != 0)
            presenter.setTextColorList2(itemTextColorList2);
        DefaultTextPresenter.ViewHolder createdHolder = presenter.onCreateViewHolder(parent);
        ViewHolder vh = new ViewHolder(presenter, createdHolder.view, createdHolder);
        // The listener is read at click time, and the captured vh gives it the object bound last.
        vh.getViewHolder().view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(vh);
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The bound object is stored on the holder so the click listener can read it through
        // getItem.
        holder.mItem = itemList.get(position);
        holder.mPresenter.onBindViewHolder(holder.mHolder, holder.getItem());

    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        holder.mPresenter.onViewDetachedFromWindow(holder.mHolder);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public Object getItem(int position) {
        // Unlike the direct get in onBindViewHolder, this is bounds-checked: -1 or a position past
        // the end returns null.
        return position > -1 && position < itemList.size() ? itemList.get(position) : null;
    }

    public void setItemHeight(int height) {
        this.itemHeight = height;
    }

    public void setItemTextSize(int textSize) {
        this.itemTextSize = textSize;
    }

    public void setItemTextSize2(int textSize2) {
        this.itemTextSize2 = textSize2;
    }

    public void setItemTextColorList(int textColorList) {
        this.itemTextColorList = textColorList;
    }

    public void setItemTextColorList2(int textColorList2) {
        this.itemTextColorList2 = textColorList2;
    }

    public void setItemBgRes(int itemBgRes) {
        this.itemBgRes = itemBgRes;
    }
}
