/*
 * Renders one row of the schedule list. The row is either an alarm entry or a date header, both
 * held in the same inflated layout. initView looks up the child views once. setSchedule then shows
 * one of the two sub-layouts, chosen by item type, and fills the alarm part from the
 * ScheduleItem's AlarmItem: a group background from the first and last date flags, the type icon,
 * the formatted start and end times, the portal name, the event and channel names, and a series
 * marker. The check box is set separately through setCheck, and getters expose the child views.
 */
package tv.solvinia.mytvonline.alarm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import tv.solvinia.formulerlib.config.TAlarmType;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.alarm.model.ScheduleItem;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.common.view.MolCheckBox;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class ScheduleItemView extends RelativeLayout {
    // main
    private ScheduleItem scheduleItem;
    private LinearLayout mLayout;
    private MolCheckBox mCheck;
    private ImageView mRemind;
    private TextView mTime;
    private TextView mPortal;
    private TextView mEventName;
    private TextView mChannel;
    private ImageView mSeries;

    // date
    private LinearLayout mDateLayout;
    private TextView mDate;
    private View mDateMargin;

    private View mline;

    public ScheduleItemView(Context context) {
        super(context);
        // scheduleItem stays null until setSchedule runs, so getScheduleItem returns null on an
        // unbound view.
        scheduleItem = null;
        initView(context);
    }
    public ScheduleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scheduleItem = null;
        initView(context);
    }
    public ScheduleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scheduleItem = null;
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.schedule_item, this);

        // main
        mLayout = rootView.findViewById(R.id.schedule_item_background);
        mCheck = rootView.findViewById(R.id.schedule_item_checkbox);
        mRemind = rootView.findViewById(R.id.schedule_item_icon);
        mTime = rootView.findViewById(R.id.schedule_item_time);
        mPortal = rootView.findViewById(R.id.schedule_item_portal);
        mEventName = rootView.findViewById(R.id.schedule_item_event_name);
        mChannel = rootView.findViewById(R.id.schedule_item_channel_name);
        mSeries = rootView.findViewById(R.id.schedule_item_series);
        mline = rootView.findViewById(R.id.schedule_item_line);

        // date
        mDateLayout = rootView.findViewById(R.id.schedule_date_layout);
        mDate = rootView.findViewById(R.id.schedule_date_text);
        mDateMargin = rootView.findViewById(R.id.schedule_date_margin);

        mCheck.setType(3);
    }

    public void setSchedule(ScheduleItem s) {
        scheduleItem = s;

        // The same view serves both row kinds, so each branch sets the visibility of both
        // sub-layouts.
        switch (s.getItemType()) {
            case ScheduleItem.ITEM_TYPE_SCHEDULE:
                mLayout.setVisibility(View.VISIBLE);
                mDateLayout.setVisibility(View.GONE);
                boolean first = s.isFirstDate();
                boolean last = s.isLastDate();

                // The background follows the row's place in its date group: one drawable for a
                // lone row, and top, bottom and middle variants. The divider line is hidden for
                // the group's last row, which includes a lone row.
                if (first && last) {
                    mLayout.setBackground(getResources().getDrawable(R.drawable.selector_schedule_item_one_bg, null));
                    mline.setVisibility(View.GONE);
                }
                else if (first) {
                    mLayout.setBackground(getResources().getDrawable(R.drawable.selector_schedule_item_up_bg, null));
                    mline.setVisibility(View.VISIBLE);
                }
                else if (last) {
                    mLayout.setBackground(getResources().getDrawable(R.drawable.selector_schedule_item_down_bg, null));
                    mline.setVisibility(View.GONE);
                }
                else {
                    mLayout.setBackground(getResources().getDrawable(R.drawable.selector_schedule_item_bg, null));
                    mline.setVisibility(View.VISIBLE);
                }

                // Only two types map to an icon here. Any other value, including 16, hides the
                // icon.
                int type = s.getAlarmItem().getAlarm().getType();

                // 0: reminder, 1: recording
                switch (type) {
                    case TAlarmType.Alarm_Play:
                        mRemind.setVisibility(View.VISIBLE);
                        mRemind.setImageResource(R.drawable.ic_remind);
                        break;

                    case TAlarmType.Alarm_Recording:
                        mRemind.setVisibility(View.VISIBLE);
                        mRemind.setImageResource(R.drawable.ic_rec);
                        break;

                    default:
                        mRemind.setVisibility(View.GONE);
                        break;
                }

                long startTime = s.getAlarmItem().getAlarm().getStartTimeMs();
                long endTime = s.getAlarmItem().getAlarm().getEndTimeMs();

                // A new formatter is built on every bind from the pattern TimeUtils returns for
                // this context. format(long) treats each value as epoch milliseconds.
                SimpleDateFormat format =
                        new SimpleDateFormat(TimeUtils.getTimeFormat(getContext()));
                String sTime = format.format(startTime);
                String eTime = format.format(endTime);
                int serverDbID = s.getAlarmItem().getServer().getDbId();
                String portal = "";

                // The portal text stays empty when the server id is -1 or when the lookup returns
                // null.
                if (serverDbID != -1) {
                    MolServerInfo serverInfo = MOLTvManager.getInstance().molGetServerInfo(serverDbID);
                    if (serverInfo != null) {
                        portal = serverInfo.getName();
                    }
                }

                mPortal.setText(portal);
                mTime.setText(sTime + " - " + eTime);
                mEventName.setText(s.getAlarmItem().getAlarm().getEventName());
                mChannel.setText(s.getAlarmItem().getChannel().getName());
                // The series marker is shown for any frequency other than 1.
                mSeries.setVisibility(s.getAlarmItem().getAlarm().getFrequency() != 1 ? View.VISIBLE : View.GONE);
                break;

            // Header rows set only the date text. The alarm-row children keep their old contents,
            // hidden under the gone layout.
            case ScheduleItem.ITEM_TYPE_NORMAL:
                mLayout.setVisibility(View.GONE);
                mDateLayout.setVisibility(View.VISIBLE);
                mDate.setText(s.getDateText());
                break;
        }
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    /**
     * Changes only the visible box. The caller must also update the ScheduleItem's check flag, as
     * ScheduleFragment does, or the two will disagree.
     */
    public void setCheck(boolean isCheck) {
        mCheck.setChecked(isCheck);
    }

    /**
     * The getters return the child views looked up in initView, so callers can change them
     * directly.
     */
    public LinearLayout getLayout() {
        return mLayout;
    }

    public MolCheckBox getCheck() {
        return mCheck;
    }

    public ImageView getRemind() {
        return mRemind;
    }

    public TextView getTime() {
        return mTime;
    }

    public TextView getPortal() {
        return mPortal;
    }

    public TextView getEventName() {
        return mEventName;
    }

    public TextView getChannel() {
        return mChannel;
    }

    public ImageView getSeries() {
        return mSeries;
    }

    public TextView getDate() {
        return mDate;
    }

    public View getDateMargin() {
        return mDateMargin;
    }
}
