/*
 * Leanback presenter that draws one row of a scheduling-conflict grid: a channel view plus one
 * AlarmItemView per conflicting alarm. Each alarm view is placed horizontally by its start time
 * and sized by its duration within a time window of fixed pixel width. The presenter holds a
 * single focus index, item list and row view, so it tracks one row at a time, and each bind clears
 * and rebuilds that list. preFocus and nextFocus move the index. activeFocus highlights the
 * matching item and reports it to the listener, but only while the row view has focus.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.leanback.widget.Presenter;

import java.util.ArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.alarm.model.ConflictItem;
import tv.solvinia.mytvonline.alarm.model.ScheduleItem;
import tv.solvinia.mytvonline.alarm.view.AlarmItemView;
import tv.solvinia.mytvonline.leanback.view.EpgGridRowView;
import tv.solvinia.mytvonline.real.R;

public class ConflictGridPresenter extends Presenter {
    /**
     * Static, so the margin that the first bind reads from resources is reused by every instance.
     */
    private static int margin = 0;
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Window length in milliseconds, fixed by the constructor; setStartTime moves the window but
     * keeps this length.
     */
    private long timeLength = 0;
    /**
     * Index into conflictItems of the highlighted item; it is not reset when the list is rebuilt.
     */
    private int focus = 0;
    private int alarmItemBg = R.drawable.selector_alarm_conflict_item_bg;
    private int margin2 = 0;
    private int margin6 = 0;
    private int timeLenWidth = 0;
    /**
     * Views of the most recently bound row; each bind rebuilds this list.
     */
    private ArrayList<AlarmItemView> conflictItems = new ArrayList<>();
    /**
     * Last row view created. activeFocus(true) dereferences it, so onCreateViewHolder must run
     * before any focus call; clearConflictViewHolder sets it back to null.
     */
    private EpgGridRowView conflictGridView = null;

    public interface OnAlarmItemViewSelectListener {
        void onAlarmSelected(AlarmItemView selectedView);
    }

    private OnAlarmItemViewSelectListener onAlarmItemViewSelectListener = null;

    public ConflictGridPresenter(long startTime, long endTime) {
        super();
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeLength = endTime - startTime;
    }

    /**
     * Steps focus back, stopping at 0, then refreshes the highlight.
     */
    public void preFocus() {
        focus--;
        if (focus < 0) {
            focus = 0;
        }
        activeFocus(true);
    }

    /**
     * Steps focus forward, clamped at the last index. With an empty list the clamp gives -1, which
     * matches no item.
     */
    public void nextFocus() {
        focus++;
        if (focus >= conflictItems.size()) {
            focus = conflictItems.size() - 1;
        }
        activeFocus(true);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Each new row view becomes the one this presenter tracks. Its focus listener mirrors
        // focus changes into item highlighting and into the row's own focused flag.
        conflictGridView = new EpgGridRowView(parent.getContext());
        conflictGridView.setFocused(true);

        conflictGridView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (conflictGridView != null) {
                    activeFocus(hasFocus);
                    conflictGridView.setFocused(hasFocus);
                }
            }
        });
        return new ViewHolder(conflictGridView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof ConflictItem) {
            final ServiceInfo serviceInfo = ((ConflictItem) item).getServiceInfo();
            final Context context = viewHolder.view.getContext();

            ((EpgGridRowView) viewHolder.view).updateChannelView(serviceInfo);

            // Normal-mode items use the conflict selector background and any other mode gets the
            // plain alarm item shape. The value is stored in a field that createConflictItemView
            // reads, so it must be set before conflictItemUpdate runs.
            if (((ConflictItem) item).getMode() == ScheduleItem.ITEM_MODE_NORMAL) {
                alarmItemBg = R.drawable.selector_alarm_conflict_item_bg;
            } else {
                alarmItemBg = R.drawable.shape_alarm_item_bg;
            }

            // Pixel width of the whole time window, which createConflictItemView needs to convert
            // milliseconds into pixels.
            timeLenWidth = context.getResources().getDimensionPixelOffset(R.dimen.conflict_presenter_time_len);

            conflictItemUpdate(context, viewHolder, (ConflictItem) item);
        }
    }

    private void conflictItemUpdate(Context context, final ViewHolder viewHolder, ConflictItem conflictItem) {
        if (context == null) {
            return;
        }

        // Drops the previous row's views before the new ones are added.
        conflictItems.clear();

        ArrayList<AlarmItem> alarms = conflictItem.getAlarmItems();
        if (alarms.size() > 0) {
            // A margin of 0 means "not yet loaded", so the dimension is read only once; margin2
            // and margin6 are derived from it on every bind.
            if (margin == 0) {
                margin = (int) context.getResources().getDimension(R.dimen.epg_presenter_margin);
            }
            margin2 = margin * 2;
            margin6 = margin * 6;

            for (int i = 0; i < alarms.size(); i++) {
                AlarmItem alarmItem = alarms.get(i);

                AlarmItemView itemView = createConflictItemView(context, alarmItem);
                if (conflictItem.getMode() == ScheduleItem.ITEM_MODE_NORMAL) {
                    itemView.setAlarm(alarmItem);
                } else {
                    itemView.setAlarm(alarmItem, 16);
                }
                conflictItems.add(itemView);
            }
        }

        ((EpgGridRowView) viewHolder.view).addAlarmItemViews(conflictItems);

        // If the row already has focus, no focus-change event will fire, so the new list is
        // highlighted right away.
        if (viewHolder.view.hasFocus() == true) {
            activeFocus(true);
        }

    }

    private AlarmItemView createConflictItemView(Context context, AlarmItem alarmItem) {
        if (context == null) {
            return null;
        }

        long duration = alarmItem.getAlarm().getDurationMs();
        long alarmTime = alarmItem.getAlarm().getStartTimeMs();
        long cur = this.startTime;
        long last = alarmTime + duration;
        // Pixels per millisecond. Example: 600 px over a 60-minute window (3,600,000 ms) gives
        // 1/6000. An alarm starting 10 minutes before the window and lasting 30 minutes then gets
        // start = -100 and itemWidth = 300 - 100 = 200, and is drawn from x 0.
        float ratio = ((float) timeLenWidth) / this.timeLength;

        int start = (int) ((alarmTime - cur) * ratio);
        // the part before the grid start is cut off
        int itemWidth = (int) (duration * ratio) + (start < 0 ? start : 0);

        // An item that runs past the right edge is trimmed to end at timeLenWidth. For example,
        // xStart 500 and width 200 in a 600 px window become width 100.
        int xStart = start < 0 ? 0 : start;
        if (xStart + itemWidth > timeLenWidth) {
            itemWidth = itemWidth - (xStart + itemWidth - timeLenWidth);
        }
        // Leaves a gap of one margin on each side, but only for items wider than both margins
        // together; narrower items keep their full width.
        if (itemWidth > margin2) {
            itemWidth -= margin2;
        }

        AlarmItemView itemView = new AlarmItemView(context);
        RelativeLayout.LayoutParams allLayoutParams = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Only items that start inside the window get the extra left gap; clipped items sit flush
        // at 0.
        allLayoutParams.setMargins((start < 0) ? 0 : start + margin, 0, margin, 0);
        itemView.setPadding(margin6, 0, margin6, 0);
        itemView.setLayoutParams(allLayoutParams);
        itemView.setBackgroundResource(alarmItemBg);
        itemView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        itemView.setTime(alarmTime, last);
        itemView.setAlarm(alarmItem);

        return itemView;
    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    /**
     * With true, highlights only the item at focus and passes it to the listener, and does nothing
     * unless the row view has focus. With false, clears every highlight.
     */
    public void activeFocus(boolean activate) {
        if (activate) {
            if (conflictGridView.hasFocus()) {
                for (int i = 0; i < conflictItems.size(); i++) {
                    conflictItems.get(i).setActivated(focus == i);
                    if (focus == i) {
                        if (onAlarmItemViewSelectListener != null) {
                            onAlarmItemViewSelectListener.onAlarmSelected(conflictItems.get(i));
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < conflictItems.size(); i++) {
                conflictItems.get(i).setActivated(false);
            }
        }
    }

    /**
     * Moves the window to begin at startTime and sets endTime to start + timeLength + timeLength *
     * 61 / 634. For example, timeLength 634,000 gives start + 695,000. timeLength, and so the
     * pixel scale, stay unchanged.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        this.endTime = this.startTime + this.timeLength + this.timeLength * 61 / 634;
    }

    /**
     * Detaches the focus listener and forgets the row view. After this, preFocus, nextFocus and
     * activeFocus(true) need a new onCreateViewHolder first.
     */
    public void clearConflictViewHolder () {
        if (conflictGridView != null) {
            conflictGridView.setOnFocusChangeListener(null);
            conflictGridView = null;
        }
    }

    public void setOnAlarmItemViewSelectListener (OnAlarmItemViewSelectListener listener) {
        this.onAlarmItemViewSelectListener = listener;
    }


}
