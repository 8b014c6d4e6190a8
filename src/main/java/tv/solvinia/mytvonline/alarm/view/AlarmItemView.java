/*
 * Displays one alarm as an EPG grid cell. initView inflates the shared grid item layout, hides its
 * loading image and shows the name text. setAlarm stores the AlarmItem, writes its event name and
 * picks an icon from a type, which is either the alarm's own or one the caller passes in. Any type
 * other than the three handled values hides the icon. setTime only records start and end times in
 * fields.
 */
package tv.solvinia.mytvonline.alarm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.formulerlib.config.TAlarmType;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.real.R;

public class AlarmItemView extends RelativeLayout {
    /**
     * These fields are package-private, so other classes in this package can read them directly.
     */
    AlarmItem alarm = null;
    long startTime = 0;
    long endTime = 0;

    public AlarmItemView(Context context) {
        super(context);
        initView(context);
    }

    public AlarmItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AlarmItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.epg_grid_item_layout,this);

        findViewById(R.id.epg_grid_item_image_loading).setVisibility(View.GONE);
        findViewById(R.id.epg_grid_horizontal_name).setVisibility(View.VISIBLE);
    }

    public void setAlarm(AlarmItem alarm) {
        // Uses the alarm's stored type. Call the two-argument form to show another icon for the
        // same alarm, such as the value 16.
        setAlarm(alarm, alarm.getAlarm().getType());
    }

    public void setAlarm(AlarmItem alarmItem, int type) {
        alarm = alarmItem;
        ImageView remindIcon = findViewById(R.id.epg_grid_horizontal_remind);
        TextView eventName = findViewById(R.id.epg_grid_horizontal_name);
        eventName.setText(alarmItem.getAlarm().getEventName());

        // 0: reminder, 1: recording, 16: recording deleted
        switch (type) {
            case TAlarmType.Alarm_Play:
                remindIcon.setVisibility(View.VISIBLE);
                remindIcon.setImageResource(R.drawable.ic_remind);
                break;

            case TAlarmType.Alarm_Recording:
                remindIcon.setVisibility(View.VISIBLE);
                remindIcon.setImageResource(R.drawable.ic_rec);
                break;

            case 16:
                remindIcon.setVisibility(View.VISIBLE);
                remindIcon.setImageResource(R.drawable.ic_rec_del);
                break;

            // Any other type hides the icon, so a reused view does not keep the icon of a previous
            // alarm.
            default:
                remindIcon.setVisibility(View.GONE);
                break;
        }
    }

    public AlarmItem getAlarm() {
        return alarm;
    }

    public void setTime(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
