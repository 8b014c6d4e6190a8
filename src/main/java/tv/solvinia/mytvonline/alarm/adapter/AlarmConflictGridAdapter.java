/*
 * RecyclerView adapter that shows one row per ConflictItem. Each view holder gets its own
 * ConflictGridPresenter, built with the adapter's start and end times, and wraps that presenter's
 * leanback view holder. Bind, recycle, attach and detach callbacks are passed on to the holder's
 * presenter. When a presenter reports a selected alarm item view, the event goes to the
 * AdapterListener, if one is set.
 */
package tv.solvinia.mytvonline.alarm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.solvinia.mytvonline.alarm.model.ConflictItem;
import tv.solvinia.mytvonline.alarm.view.AlarmItemView;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.leanback.presenter.ConflictGridPresenter;

public class AlarmConflictGridAdapter extends RecyclerView.Adapter<AlarmConflictGridAdapter.ViewHolder> {
    private AdapterListener mAdapterListener;
    /**
     * Held by reference from the constructor, never copied or null-checked, so getItemCount and
     * onBindViewHolder need a non-null list.
     */
    private ArrayList<ConflictItem> conflictItems = null;
    private long startTime = 0;
    private long endTime = 0;

    public AlarmConflictGridAdapter(Context context, ArrayList<ConflictItem> conflictItems, long startTimeMs, long endTimeMs) {
        this.conflictItems = conflictItems;
        this.startTime = startTimeMs;
        this.endTime = endTimeMs;
    }

    public void setAdapterListener(AdapterListener l) {
        mAdapterListener = l;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A fresh presenter per holder means each holder keeps its own select listener. The end
        // time is given only here; the start time is applied again on each bind.
        ConflictGridPresenter presenter = new ConflictGridPresenter(startTime, endTime);
        Presenter.ViewHolder presenter_holder = presenter.onCreateViewHolder(parent);
        ViewHolder holder = new ViewHolder(presenter, presenter_holder.view, presenter_holder);

        presenter.setOnAlarmItemViewSelectListener(new ConflictGridPresenter.OnAlarmItemViewSelectListener() {
            @Override
            public void onAlarmSelected(AlarmItemView alarmItemView) {
                // The listener field is read when the event fires, so a listener set after holders
                // were created still gets events.
                if (mAdapterListener != null) {
                    mAdapterListener.onAlarmItemViewSelected(alarmItemView);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(AlarmConflictGridAdapter.ViewHolder viewHolder, int position) {
        // The item is stored before binding, so getServiceInfo hands the presenter the item for
        // this position.
        viewHolder.mConflictItem = conflictItems.get(position);
        // Holders are reused across positions, so the start time is pushed again before every
        // bind.
        viewHolder.mPresenter.setStartTime(startTime);
        viewHolder.mPresenter.onBindViewHolder(viewHolder.mHolder, viewHolder.getServiceInfo());
    }

    @Override
    public void onViewRecycled(AlarmConflictGridAdapter.ViewHolder viewHolder)
    {
        viewHolder.mPresenter.onUnbindViewHolder(viewHolder.mHolder);
    }

    @Override
    public void onViewAttachedToWindow(AlarmConflictGridAdapter.ViewHolder viewHolder) {
        Clog.r("AlarmConflictGridAdapter", "onViewAttachedToWindow");
        viewHolder.mPresenter.onViewAttachedToWindow(viewHolder.mHolder);
    }

    @Override
    public void onViewDetachedFromWindow(AlarmConflictGridAdapter.ViewHolder viewHolder) {
        Clog.r("AlarmConflictGridAdapter", "onViewDetachedFromWindow");
        viewHolder.mPresenter.onViewDetachedFromWindow(viewHolder.mHolder);
    }

    @Override
    public int getItemCount() {
        return conflictItems.size();
    }

    /**
     * Changes the mode on every ConflictItem in the list but does not notify observers, so rows
     * already bound keep showing the old mode until they are bound again.
     */
    public void setMode(int mode) {
        for(int i = 0 ; i < conflictItems.size() ; i++) {
            ConflictItem conflictItem = conflictItems.get(i);
            conflictItem.setMode(mode);
        }
        return;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ConflictGridPresenter mPresenter;
        final Presenter.ViewHolder mHolder;
        ConflictItem mConflictItem;

        public final ConflictGridPresenter getPresenter() {
            return mPresenter;
        }

        public final ConflictItem getServiceInfo() {
            return mConflictItem;
        }

        ViewHolder(ConflictGridPresenter presenter, View view, Presenter.ViewHolder holder) {
            super(view);
            mPresenter = presenter;
            mHolder = holder;
        }
    }

    /**
     * The default method throws NullPointerException (throw null), so every listener passed in
     * must override it.
     */
    public static class AdapterListener {
        public void onAlarmItemViewSelected(AlarmItemView alarmItemView) {
            throw null;
        }
    }
}
