/*
 * Pairs a channel with a list of its alarms and a display mode that starts at
 * ScheduleItem.ITEM_MODE_NORMAL. AlarmConflictGridAdapter.setMode writes that mode on every item.
 * The alarm list is kept by reference, so later changes to it show through getAlarmItems.
 */
package tv.solvinia.mytvonline.alarm.model;

import java.util.ArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.AlarmItem;

public class ConflictItem {
    private ServiceInfo serviceInfo;
    private ArrayList<AlarmItem> alarmItems;
    private int mode = ScheduleItem.ITEM_MODE_NORMAL;

    public ConflictItem(ServiceInfo serviceInfo, ArrayList<AlarmItem> alarmItems) {
        this.serviceInfo = serviceInfo;
        this.alarmItems = alarmItems;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public ArrayList<AlarmItem> getAlarmItems() {
        return alarmItems;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
