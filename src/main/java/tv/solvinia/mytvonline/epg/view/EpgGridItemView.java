/*
 * Builds one horizontal EPG grid cell whose width and left margin come from a programme's start
 * and end times against the visible window start, using the pixels-per-millisecond RATE of the
 * EpgGridItemViewMargin singleton. The static factories build a programme cell, a no-information
 * cell, a loading cell and a no-favorites cell. A programme cell shows its name, catchup icon and
 * alarm icon, while the text-only cells hide the loading image and show a message.
 * EpgGridItemViewMargin must be constructed before any cell, since every cell reads its singleton.
 */
package tv.solvinia.mytvonline.epg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.real.R;

public class EpgGridItemView extends RelativeLayout {
    private Epg mEpg = null;
    private long mStartTime = 0;
    private long mEndTime = 0;

    public EpgGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EpgGridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private EpgGridItemView(Context context, Epg epg, long startTimeMs, long endTimeMs, long startVisibleTimeMs, String defaultName) {
        super(context);
        initView(context, epg, startTimeMs, endTimeMs, startVisibleTimeMs, defaultName);
    }

    public static EpgGridItemView getInstance(Context context, Epg epg, long startTimeMs, long endTimeMs, long startVisibleTimeMs) {
        return new EpgGridItemView(context, epg, startTimeMs, endTimeMs, startVisibleTimeMs, null);
    }

    public static EpgGridItemView getNoEpgInstance(Context context, long startTimeMs, long endTimeMs, long startVisibleTimeMs) {
        return new EpgGridItemView(context, null, startTimeMs, endTimeMs, startVisibleTimeMs, context.getString(R.string.noinfo));
    }

    /**
     * With no Epg and no text, the loading image stays visible and no name is set; passing
     * startTimeMs as the visible start makes the left offset zero.
     */
    public static EpgGridItemView getLoadingInstance(Context context, long startTimeMs, long endTimeMs) {
        return new EpgGridItemView(context, null, startTimeMs, endTimeMs, startTimeMs, null);
    }

    public static EpgGridItemView getNoFavoriteItemInstance(Context context, long startTimeMs, long endTimeMs, long startVisibleTimeMs) {
        return new EpgGridItemView(context, null, startTimeMs, endTimeMs, startVisibleTimeMs, context.getString(R.string.msg_clear_filter));
    }

    /**
     * Used by the XML constructors: all times are 0, so initViewParams ends with a width of -2,
     * the numeric value of WRAP_CONTENT.
     */
    private void initView(Context context) {
        initView(context, null, 0, 0, 0, null);
    }

    private void initView(Context context, Epg epg, long startTimeMs, long endTimeMs, long startVisibleTimeMs, String noDataString) {
        mStartTime = startTimeMs;
        mEndTime = endTimeMs;
        mEpg = epg;

        LayoutInflater.from(context).inflate(R.layout.epg_grid_item_layout, this);
        initViewParams(startVisibleTimeMs, startTimeMs, endTimeMs);

        setPadding(EpgGridItemViewMargin.getInstance().PADDING_EPG_ITEM, 0, EpgGridItemViewMargin.getInstance().PADDING_EPG_ITEM, 0);
        setBackgroundResource(R.drawable.selector_epg_grid_item_bg);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        ImageView catchupIcon = findViewById(R.id.epg_grid_horizontal_catchup);
        MolUtils.drawVectorToBitmapDrawable(catchupIcon, R.drawable.ic_recplay);

        if (mEpg != null) {
            setCatchupVisibility(mEpg.isCatchup());
            findViewById(R.id.epg_grid_item_image_loading).setVisibility(View.GONE);
            setEpgName(mEpg.getName());

            setAlarmIconAndVisibility();
        } else if (noDataString != null) {
            findViewById(R.id.epg_grid_item_image_loading).setVisibility(View.GONE);
            setEpgName(noDataString);
        }
    }

    /**
     * Offset is (start - visibleStart) × RATE and width is duration × RATE, both clipped to the
     * row. With RATE 0.0001 px/ms (6 px per minute), a programme starting 30 min before the
     * visible start and lasting 60 min gets offset -180. Its width is 360 - 180 = 180, then 178
     * after the 2 px cut, then 178 minus the both-side margin, with a left margin of 0.
     */
    private void initViewParams(long startVisibleTimeMs, long startTimeMs, long endTimeMs) {
        // round all times down to whole minutes
        startTimeMs = startTimeMs / (60 * 1000) * (60 * 1000);
        endTimeMs = endTimeMs / (60 * 1000) * (60 * 1000);
        startVisibleTimeMs = startVisibleTimeMs / (60 * 1000) * (60 * 1000);

        // Full row width in pixels; RATE maps the row's whole duration (GRID_TIME_LENGTH) onto
        // exactly this width.
        int totalWidth = EpgGridItemViewMargin.getInstance().TIME_LENGTH_WIDTH + EpgGridItemViewMargin.getInstance().ADD_TIME_WIDTH;
        int marginLeft = (int) ((startTimeMs - startVisibleTimeMs) * EpgGridItemViewMargin.getInstance().RATE);

        // A negative offset means the programme began before the visible start; adding it trims
        // off the hidden part.
        int width = (int) ((endTimeMs - startTimeMs) * EpgGridItemViewMargin.getInstance().RATE)
                + (marginLeft < 0 ? marginLeft : 0);

        // Trims whatever would pass the row's right edge; for example, offset 800 and width 300 in
        // a 900 px row leave width 100.
        if ((marginLeft < 0 ? 0 : marginLeft) + width > totalWidth) {
            width -= ((marginLeft < 0 ? 0 : marginLeft) + width - totalWidth);
        }

        width -= 2;

        // Side margins come off only when the width exceeds them, so a 3 px cell with 4 px of
        // margins keeps 3 px instead of going to -1.
        if (width > EpgGridItemViewMargin.getInstance().MARGIN_EPG_ITEM_BOTH_SIDE) {
            width -= EpgGridItemViewMargin.getInstance().MARGIN_EPG_ITEM_BOTH_SIDE;
        }

        LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        // For an unclipped cell, left margin plus one-side margin, width minus both sides, and the
        // right margin add back to the time span's pixels, so the cell and its margins fit inside
        // its slot. A clipped start sits flush at 0.
        lp.setMargins((marginLeft < 0 ? 0 : marginLeft + EpgGridItemViewMargin.getInstance().MARGIN_EPG_ITEM_ONE_SIDE)
                , 0, EpgGridItemViewMargin.getInstance().MARGIN_EPG_ITEM_ONE_SIDE, 0);
        setLayoutParams(lp);
    }

    private void setCatchupVisibility(boolean isCatchup) {
        ImageView catchupIcon = findViewById(R.id.epg_grid_horizontal_catchup);
        catchupIcon.setVisibility((isCatchup ? View.VISIBLE : View.GONE));
    }

    private void setEpgName(String name) {
        TextView epgName = findViewById(R.id.epg_grid_horizontal_name);
        epgName.setVisibility(View.VISIBLE);
        if (name == null) {
            epgName.setText(R.string.noinfo);
        } else {
            epgName.setText(name);
        }
    }

    public Epg getEpg() {
        return mEpg;
    }

    /**
     * Returns the alarm's type only when an alarm exists for this programme, is not weekly or
     * passes AlarmManager.isFrequentDay for its start, and has not started yet; otherwise it
     * returns -1.
     */
    private int getAlarmType() {
        AlarmManager alarmManager = AlarmManager.getInstance();
        AlarmItem tempAlarm = alarmManager.getAlarm(mEpg);

        int type = -1;

        if (tempAlarm != null && (!tempAlarm.getAlarm().isWeekly()
                || AlarmManager.isFrequentDay(tempAlarm.getAlarm().getStartTimeMs(), tempAlarm.getAlarm(), true))) {
            long now = System.currentTimeMillis();

            if (now < tempAlarm.getAlarm().getStartTimeMs()) {
                type = tempAlarm.getAlarm().getType();
            }
        }

        return type;
    }

    /**
     * Type 0 shows the reminder icon, type 1 the recording icon, and -1 or any other value hides
     * it.
     */
    public void setAlarmIconAndVisibility() {
        ImageView reminderIcon = findViewById(R.id.epg_grid_horizontal_remind);

        switch (getAlarmType()) {
            case 0: {
                reminderIcon.setVisibility(View.VISIBLE);
                reminderIcon.setImageResource(R.drawable.ic_remind);
            }
            break;
            case 1: {
                reminderIcon.setVisibility(View.VISIBLE);
                reminderIcon.setImageResource(R.drawable.ic_rec);
            }
            break;
            default: {
                reminderIcon.setVisibility(View.GONE);
            }
            break;
        }
    }

    /**
     * Returns the unrounded start given at construction, which is 0 for XML-built cells; the
     * minute rounding happens only inside initViewParams.
     */
    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

}
