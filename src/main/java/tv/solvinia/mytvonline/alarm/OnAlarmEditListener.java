/*
 * Callback interface that receives an alarm item after it is saved or deleted.
 */
package tv.solvinia.mytvonline.alarm;

public interface OnAlarmEditListener {
    void handleAlarmSaved(AlarmItem saveItem);
    void handleAlarmDeleted(AlarmItem deleteItem);
}
