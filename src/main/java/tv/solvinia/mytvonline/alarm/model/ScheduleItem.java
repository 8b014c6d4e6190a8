/*
 * One row of the schedule list: the String constructor makes a date header (ITEM_TYPE_NORMAL) and
 * the AlarmItem constructor makes an alarm row (ITEM_TYPE_SCHEDULE). The type is fixed when the
 * row is built, and the other payload stays null. ScheduleAdapter sets the first/last-date flags
 * that mark group edges, and mode and check state hold selection.
 */
package tv.solvinia.mytvonline.alarm.model;

import tv.solvinia.mytvonline.alarm.AlarmItem;

public class ScheduleItem {
    /**
     * These values are also returned as RecyclerView view types by
     * ScheduleAdapter.getItemViewType.
     */
    public static final int  ITEM_TYPE_NORMAL = 0;
    public static final int  ITEM_TYPE_SCHEDULE = 1;

    public static final int ITEM_MODE_NORMAL = 0;

    private int itemType;
    private int itemMode = ITEM_MODE_NORMAL;
    private boolean isCheck = false;

    private String dateText = null;
    /**
     * Both flags start false. ScheduleAdapter sets first on the first header and on each group's
     * first alarm row, and last on each group's final alarm row.
     */
    private boolean isFirstDate = false;
    private boolean isLastDate = false;

    private AlarmItem alarmItem = null;

    public ScheduleItem(String str) {
        itemType = ITEM_TYPE_NORMAL;
        dateText = str;
    }

    public ScheduleItem(AlarmItem alarmItem) {
        itemType = ITEM_TYPE_SCHEDULE;
        this.alarmItem = alarmItem;
    }

    public void setItemMode(int mode) {
        this.itemMode = mode;
    }
    public int getItemMode() {
        return itemMode;
    }

    public int getItemType() {
        return itemType;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getDateText() {
        return dateText;
    }

    public boolean isFirstDate() {
        return isFirstDate;
    }

    public void setFirstDate(boolean isFirstDate) {
        this.isFirstDate = isFirstDate;
    }

    public boolean isLastDate() {
        return isLastDate;
    }

    public void setLastDate(boolean isLastDate) {
        this.isLastDate = isLastDate;
    }

    public AlarmItem getAlarmItem() {
        return alarmItem;
    }
}
