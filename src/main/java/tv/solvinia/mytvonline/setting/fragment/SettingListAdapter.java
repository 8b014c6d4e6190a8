/*
 * Lists SettingsItem entries in a RecyclerView, drawing each row through a leanback
 * SettingItemPresenter and reporting clicks and long clicks to an AdapterListener by item id. Each
 * ViewHolder wraps its own presenter together with the presenter's view holder. onBindViewHolder
 * sets or clears the click handlers from the item's flags and then hands the item to the
 * presenter. The listener must be set before the user can click a row.
 */
package tv.solvinia.mytvonline.setting.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.leanback.presenter.SettingItemPresenter;
import tv.solvinia.mytvonline.setting.SettingsItem;

public class SettingListAdapter extends RecyclerView.Adapter<SettingListAdapter.ViewHolder> {

    private ArrayList<SettingsItem> mListData;
    private AdapterListener mAdapterListener;
    private Animation mFocusAnime = null;

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // A fresh presenter is made for each holder, and viewType is not used here, so every row
        // is built the same way whatever type getItemViewType reports.
        Presenter presenter = new SettingItemPresenter();
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(parent);
        View view = holder.view;
        return new ViewHolder(presenter, view, holder);
    }

    @Override
    public int getItemViewType(int position) {
        return mListData.get(position).getType();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final SettingsItem data = mListData.get(position);

        Clog.r("SettingListAdapter", "Item : " + data.toString());

        // Views are recycled, so the handlers are cleared explicitly for disabled items and for
        // items without long click; otherwise a reused view would keep the previous item's
        // handlers.
        if (data.isEnabled()) {
            holder.mHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is captured at bind time, so a click reports the id of the item
                    // shown when the row was last bound.
                    mAdapterListener.onItemClick(data.getId());
                }
            });

            if (data.isSupportLongClick()) {
                holder.mHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        return mAdapterListener.onItemLongClick(data.getId());
                    }
                });
            } else {
                holder.mHolder.view.setOnLongClickListener(null);
                holder.mHolder.view.setLongClickable(false);
            }
        } else {
            holder.mHolder.view.setOnClickListener(null);
            holder.mHolder.view.setOnLongClickListener(null);
            holder.mHolder.view.setLongClickable(false);
        }

        // The item is stored on the holder first, then passed to the presenter from there, so the
        // presenter always binds the same object the holder records.
        holder.setValue(data);
        holder.mPresenter.onBindViewHolder(holder.mHolder, holder.getValue());
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    public void setListData(ArrayList<SettingsItem> listData) {
        // Only the reference is replaced and no change is notified, so callers must refresh the
        // RecyclerView themselves.
        mListData = listData;
    }

    /**
     * Pairs the RecyclerView holder with the presenter that made the view, so that binding can be
     * delegated to that presenter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        final Presenter mPresenter;
        final Presenter.ViewHolder mHolder;

        private Object mValue = null;
        private Object mExtraValue = null;

        ViewHolder(final Presenter presenter, final View view, final Presenter.ViewHolder holder) {
            super(view);
            mPresenter = presenter;
            mHolder = holder;
        }

        public final Object getValue() {
            return mValue;
        }

        public void setValue(Object value) {
            mValue = value;
        }
    }

    public SettingListAdapter(ArrayList<SettingsItem> itemList) {
        setListData(itemList);
    }

    /**
     * Receives the ids of the clicked items; onItemLongClick returns whether the long click was
     * consumed.
     */
    public interface AdapterListener {
        void onItemClick(int id);

        boolean onItemLongClick(int id);
    }

    public void setAdapterListener(AdapterListener listener) {
        mAdapterListener = listener;
    }
}
