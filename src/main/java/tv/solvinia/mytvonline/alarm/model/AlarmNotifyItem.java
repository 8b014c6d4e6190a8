/*
 * Bundles an alarm with the channel and channel group it belongs to, under an id, as a
 * PendingItem. Fields are set only in the constructor and none is checked, so the getters return
 * whatever was passed in, null included.
 */
package tv.solvinia.mytvonline.alarm.model;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.model.PendingItem;

public class AlarmNotifyItem implements PendingItem {
    AlarmItem alarmItem;
    int alarmId;
    ServiceInfo alarmChannel;
    GroupItem alarmGroup;
    public AlarmNotifyItem(int id, AlarmItem alarmItem, ServiceInfo alarmChannel, GroupItem alarmGroup) {
        this.alarmId = id;
        this.alarmItem = alarmItem;
        this.alarmChannel = alarmChannel;
        this.alarmGroup = alarmGroup;
    }

    public AlarmItem getAlarmItem() {
        return alarmItem;
    }
    public ServiceInfo getAlarmChannel() {
        return alarmChannel;
    }
    public GroupItem getAlarmGroup() {
        return alarmGroup;
    }
}
