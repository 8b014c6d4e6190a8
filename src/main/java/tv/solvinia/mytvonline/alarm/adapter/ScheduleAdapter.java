/*
 * Turns a list of alarms into a flat RecyclerView list of date header rows and alarm rows.
 * setScheduleItems expands weekly alarms into one item per repeat day through AlarmManager and
 * sorts them by start time. It then groups neighbouring alarms with the same formatted date under
 * one header and sets the first/last-date flags on each group. getItemViewType returns each row's
 * item type, which decides whether the row's presenter takes focus. setItemMode switches every
 * row's mode and clears its check state.
 */
package tv.solvinia.mytvonline.alarm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.alarm.model.ScheduleItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.leanback.presenter.SchedulePresenter;
import tv.solvinia.mytvonline.real.R;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ViewHolder> {
    private ArrayList<ScheduleItem> mScheduleItems = new ArrayList<>();
    private int itemMode = ScheduleItem.ITEM_MODE_NORMAL;
    private AdapterListener mAdapterListener;

    public void setAdapterListener(AdapterListener l) {
        mAdapterListener = l;
    }

    /**
     * Builds the display order. A weekly alarm is replaced by the items getDaysOfWeekItems returns
     * for it; any other alarm is kept as is.
     */
    private ArrayList<AlarmItem> getAlarmsForDisplay(ArrayList<AlarmItem> alarms) {
        ArrayList<AlarmItem> retAlarms = new ArrayList<>();
        for (int i = 0 ; i < alarms.size() ; i++) {
            AlarmItem alarmItem = alarms.get(i);

            // 반복알람이면 반복요일별 개별알람을 생성
            if (alarmItem.getAlarm().isWeekly()) {
                retAlarms.addAll(AlarmManager.getInstance().getDaysOfWeekItems(alarmItem));
            } else {
                retAlarms.add(alarmItem);
            }
        }

        // Sorted ascending by start time; Long.compare avoids the overflow that subtracting longs
        // could cause. Collections.sort is stable, so alarms with equal start times keep their
        // input order. The grouping below relies on this order, because it only compares each
        // alarm with the date before it.
        Collections.sort(retAlarms, new Comparator<AlarmItem>() {
            @Override
            public int compare(AlarmItem o1, AlarmItem o2) {
                return Long.compare(o1.getAlarm().getStartTimeMs(), o2.getAlarm().getStartTimeMs());
            }
        });

        Clog.r("ScheduleAdapter", "getAlarmsForDisplay: " + retAlarms);
        return retAlarms;
    }

    /**
     * Clears and rebuilds the whole list on each call but does not notify observers. With alarms A
     * and B on today and C on a later day, the result is [header "today" (first), A (first), B
     * (last), header C-date, C (first, last), empty header]: 6 rows.
     */
    public void setScheduleItems(Context context, ArrayList<AlarmItem> alarms) {
        mScheduleItems.clear();
        // The pattern is "EEE, " plus the app date pattern with a four-digit year cut to two
        // digits and dashes turned into dots, so a pattern like "yyyy-MM-dd" becomes "EEE,
        // yy.MM.dd". Locale.US keeps weekday names in English whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, " + TimeUtils.getDateFormat(context).replace("yyyy", "yy").replace("-", "."), Locale.US);
        String todayStr = dateFormat.format(System.currentTimeMillis());
        String lastDateStr = null;
        ScheduleItem scheduleItem = null;

        for (AlarmItem alarmItem : getAlarmsForDisplay(alarms)) {
            String dateStr = dateFormat.format(alarmItem.getAlarm().getStartTimeMs());
            // lastDateStr starts as null, so the first alarm always opens a group. Alarms are
            // grouped by the formatted string, not by their raw times.
            if (!TextUtils.equals(lastDateStr, dateStr)) {
                // Only the header text changes to the localized "today" string; the grouping key
                // is still dateStr.
                if (TextUtils.equals(todayStr, dateStr)) {
                    scheduleItem = new ScheduleItem(context.getString(R.string.today));
                } else {
                    scheduleItem = new ScheduleItem(dateStr);
                }


                // mark first date, or close the previous date group
                if (TextUtils.isEmpty(lastDateStr)) {
                    scheduleItem.setFirstDate(true);
                } else {
                    ScheduleItem lastItem = mScheduleItems.get(mScheduleItems.size() - 1);
                    lastItem.setLastDate(true);
                }

                // add date item
                mScheduleItems.add(scheduleItem);

                // add schedule item
                ScheduleItem item = new ScheduleItem(alarmItem);
                // The first alarm row in each group is also flagged as first, so a group with one
                // alarm ends up flagged both first and last.
                item.setFirstDate(true);
                mScheduleItems.add(item);
                lastDateStr = dateStr;
            } else {
                mScheduleItems.add(new ScheduleItem(alarmItem));
            }
        }

        // Runs only when there was at least one alarm, so an empty alarm list leaves the adapter
        // empty. Otherwise the final alarm row closes its group and a header row with empty text
        // is added at the end.
        if (mScheduleItems.size() > 0) {
            ScheduleItem lastItem = mScheduleItems.get(mScheduleItems.size() - 1);
            lastItem.setLastDate(true);
            mScheduleItems.add(new ScheduleItem(""));
        }

        Clog.r("ScheduleAdapter", "ScheduleItem Size : " + mScheduleItems.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SchedulePresenter presenter = new SchedulePresenter();
        Presenter.ViewHolder presenter_holder = presenter.onCreateViewHolder(parent);
        // Header rows get a non-focusable holder and alarm rows a focusable one; any other view
        // type leaves the presenter's default.
        switch (viewType) {
            case ScheduleItem.ITEM_TYPE_NORMAL:
                presenter.setViewHolderFocus(false);
                break;
            case ScheduleItem.ITEM_TYPE_SCHEDULE:
                presenter.setViewHolderFocus(true);
                break;
        }

        ViewHolder scheduleHolder = new ViewHolder(presenter, presenter_holder.view, presenter_holder);
        // Called once per created holder, not on every bind.
        if (mAdapterListener != null) {
            mAdapterListener.onCreate(scheduleHolder);
        }

        return scheduleHolder;
    }

    @Override
    public void onBindViewHolder(ScheduleAdapter.ViewHolder viewHolder, int position) {
        viewHolder.mScheduleItem = mScheduleItems.get(position);
        viewHolder.mPresenter.onBindViewHolder(viewHolder.mHolder, viewHolder.getServiceInfo());
    }

    @Override
    public void onViewRecycled(ScheduleAdapter.ViewHolder viewHolder)
    {
        viewHolder.mPresenter.onUnbindViewHolder(viewHolder.mHolder);
    }

    @Override
    public void onViewAttachedToWindow(ScheduleAdapter.ViewHolder viewHolder) {
        Clog.r("ScheduleAdapter", "onViewAttachedToWindow");
        viewHolder.mPresenter.onViewAttachedToWindow(viewHolder.mHolder);
    }

    @Override
    public void onViewDetachedFromWindow(ScheduleAdapter.ViewHolder viewHolder) {
        Clog.r("ScheduleAdapter", "onViewDetachedFromWindow");
        viewHolder.mPresenter.onViewDetachedFromWindow(viewHolder.mHolder);
    }

    @Override
    public int getItemCount() {
        return mScheduleItems.size();
    }

    public ScheduleItem getItem(int position) {
        return mScheduleItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mScheduleItems.get(position).getItemType();
    }

    public int getItemMode() { return itemMode; }

    /**
     * Applies to header rows too and clears every check mark; no observer is notified here.
     */
    public void setItemMode(int mode) {
        itemMode = mode;

        for (int i = 0 ; i < getItemCount() ; i++) {
            mScheduleItems.get(i).setItemMode(mode);
            mScheduleItems.get(i).setCheck(false);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final Presenter mPresenter;
        final Presenter.ViewHolder mHolder;
        ScheduleItem mScheduleItem;

        public final Presenter.ViewHolder getViewHolder() {
            return mHolder;
        }

        public final ScheduleItem getServiceInfo() {
            return mScheduleItem;
        }

        ViewHolder(Presenter presenter, View view, Presenter.ViewHolder holder) {
            super(view);
            mPresenter = presenter;
            mHolder = holder;
        }
    }

    /**
     * The default method throws NullPointerException (throw null), so every listener passed in
     * must override onCreate.
     */
    public static class AdapterListener {
        public void onCreate(ScheduleAdapter.ViewHolder holder) {
            throw null;
        }
    }
}
