/*
 * Turns a user's request to set, change or remove an alarm for a programme-guide entry into calls
 * on the AlarmManager singleton, and shows dialogs wherever the user must choose. Requests enter
 * through either setAlarm method or deleteAlarm. Single alarms go straight to setAlarmInternal or
 * deleteAlarmInternal, while weekly alarms first get a dialog asking whether to change only this
 * occurrence or the whole series. When saving reports a conflict, the user confirms, single
 * conflicting alarms are deleted, and weekly ones are resolved one dialog at a time before the new
 * alarm is saved. Every save passes through setAlarmInternal, which re-checks the start time
 * because dialogs can stay open while the clock runs.
 */
package tv.solvinia.mytvonline.alarm;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.page.AlarmConflictDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;

/**
 * Abstract: handleAlarmSaved and handleAlarmDeleted are not defined here, so a concrete class
 * decides what happens after a change succeeds; the only state kept is the last toast.
 */
public abstract class AlarmEditHelper implements OnAlarmEditListener {
    /**
     * Last toast shown, kept so the next one can cancel it instead of queuing behind it.
     */
    private Toast mToast;

    /**
     * Toggles an alarm for a guide entry: the same type again removes the existing alarm, a
     * different type switches it to that type, and no alarm yet creates one. Entries that have
     * already started are ignored apart from a log line.
     */
    public void setAlarm(final FragmentActivity activity, ServiceInfo serviceInfo, Epg epg, final int type) {
        if (epg.getStartTimeMs() > System.currentTimeMillis()) {
            AlarmItem existedAlarmItem = AlarmManager.getInstance().getAlarm(epg);
            if (existedAlarmItem != null) {
                if (existedAlarmItem.getAlarm().getType() == type) {
                    // Goes through deleteAlarm, so an existing weekly alarm still triggers the
                    // "this one or all" question.
                    deleteAlarm(existedAlarmItem, activity);
                } else {
                    existedAlarmItem.getAlarm().setType(type);
                    setAlarm(existedAlarmItem, activity);
                }
            } else {
                // If createAlarmItem yields null, the next setAlarm shows the alarm-limit warning
                // dialog instead of saving.
                AlarmItem alarmItem = AlarmManager.getInstance()
                        .createAlarmItem(
                                ConnectionsManager.getInstance().getDbId(),
                                type,
                                epg,
                                serviceInfo,
                                LiveManager.getInstance().getGroup()
                        );
                setAlarm(alarmItem, activity);
            }
        } else {
            Clog.d("AlarmEditHelper", "setAlarm - invalid epg");
        }
    }

    /**
     * Entry point for saving a prepared item: rejects null and too-soon starts, then decides
     * whether a weekly alarm's edit needs the "this one or all" question before saving.
     */
    public void setAlarm(final AlarmItem alarmItem, final FragmentActivity activity) {
        Clog.d("AlarmEditHelper", "setAlarm - " + alarmItem);
        if (alarmItem == null) {
            final DialogUtils dialogUtils = new DialogUtils();
            dialogUtils.showWarningDialog(activity, activity.getString(R.string.alarm_warning_alarm_max));
        } else if (isImpossibleStartTime(alarmItem)) {
            showToast(activity, R.string.msg_alarm_can_not_be_set);
        } else {
            // The stored alarm with the same number is the version before editing; null means the
            // item is new, so no question is asked.
            final AlarmItem oldAlarmItem = AlarmManager.getInstance().getAlarm(alarmItem.getAlarm().getNumber());
            // a weekly alarm whose time of day changed
            final boolean isRepeatModified
                    = (oldAlarmItem != null)
                    && (oldAlarmItem.getAlarm().isWeekly())
                    && ((oldAlarmItem.getAlarm().getStartTimeMs()
                    % 86400000L != alarmItem.getAlarm().getStartTimeMs()
                    % 86400000L)
                    || (oldAlarmItem.getAlarm().getEndTimeMs()
                    % 86400000L != alarmItem.getAlarm().getEndTimeMs()
                    % 86400000L));
            // 10 selects the edit wording, and a choice then runs setWeeklyAlarm; deleteAlarm
            // passes 11 for the delete wording.
            if (isRepeatModified) {
                showWeeklyAlarmEditTypeSelectDialog(activity, alarmItem,
                        10);
            } else {
                setAlarmInternal(alarmItem, activity);
            }
        }
    }

    /**
     * Single alarms are removed at once; weekly alarms first ask whether to drop only this
     * occurrence or the whole series.
     */
    public void deleteAlarm(final AlarmItem alarmItem, final FragmentActivity activity) {
        Clog.d("AlarmEditHelper", "deleteAlarm - " + alarmItem);
        if (alarmItem.getAlarm().isWeekly()) {
            showWeeklyAlarmEditTypeSelectDialog(activity, alarmItem,
                    11);
        } else {
            deleteAlarmInternal(alarmItem);
        }
    }

    /**
     * Shown after AlarmManager.setAlarm reports a clash. Nothing changes unless the user confirms;
     * an empty conflict list only logs an error.
     */
    private void showConflictDialog(
            final AlarmItem alarmItem,
            final FragmentActivity activity
    ) {
        final ArrayList<AlarmItem> conflictedAlarms
                = AlarmManager.getInstance().getConflictedAlarms(alarmItem);
        Clog.d("AlarmEditHelper", "showConflictDialog - alarmItem: " + alarmItem
                + ", conflictedAlarms: " + conflictedAlarms);
        if (!conflictedAlarms.isEmpty()) {
            final AlarmConflictDialog alarmConflictDialog
                    = AlarmConflictDialog.newAlarmConflictDialog(alarmItem, conflictedAlarms);
            alarmConflictDialog.show(activity.getSupportFragmentManager(),
                    "AlarmConflictDialog");
            // The listener fires only on the user's confirmation, which comes after the dialog is
            // shown, so attaching it after show still catches it.
            alarmConflictDialog.setConflictList(
                    new AlarmConflictDialog.IConflictListener() {
                        @Override
                        public void onUserConfirmed(){
                            // Checked again because time passes while the dialog is open.
                            if (isImpossibleStartTime(alarmItem)) {
                                showToast(activity, R.string.msg_alarm_can_not_be_set);
                            } else {
                                final ArrayList<AlarmItem> singleAlarms
                                        = new ArrayList<>();
                                final ArrayList<AlarmItem> weeklyAlarms
                                        = new ArrayList<>();
                                // Single conflicts are deleted outright, but each weekly one needs
                                // its own choice, so the list is split first.
                                for (AlarmItem oldItem : conflictedAlarms) {
                                    if (oldItem.getAlarm().isWeekly()) {
                                        weeklyAlarms.add(oldItem);
                                    } else {
                                        singleAlarms.add(oldItem);
                                    }
                                }
                                if (!singleAlarms.isEmpty()) {
                                    for (AlarmItem oldItem : singleAlarms) {
                                        deleteAlarmInternal(oldItem);
                                    }
                                }
                                // With no weekly conflicts the save is retried now;
                                // setAlarmInternal can still return here if the manager reports
                                // another conflict.
                                if (weeklyAlarms.isEmpty()) {
                                    setAlarmInternal(alarmItem, activity);
                                } else {
                                    // weeklyAlarms is a fresh list owned by this flow, so the
                                    // chained dialogs may shrink it.
                                    showConflictedWeeklyAlarmEditTypeSelectDialog(
                                            weeklyAlarms, alarmItem, activity);
                                }
                            }
                        }
                    });
        } else {
            Clog.e("AlarmEditHelper", "showConflictDialog - invalid conflict alarms");
        }
    }

    /**
     * Asks whether an edit or delete of a weekly alarm applies to this occurrence only (id 0) or
     * the whole series (id 1); type 10 gives edit title and icon, any other value delete.
     */
    private void showWeeklyAlarmEditTypeSelectDialog(
            final FragmentActivity activity,
            final AlarmItem alarmItem,
            final int type
    ) {
        Clog.d("AlarmEditHelper", "showWeeklyAlarmEditTypeSelectDialog - alarmItem: " + alarmItem);
        final String title = type == 10
                ? activity.getString(R.string.title_weekly_alarm_edit_type_select_edit)
                : activity.getString(R.string.title_weekly_alarm_edit_type_select_delete);
        final ArrayList<ListDialogItem> items = getWeeklyAlarmEditTypeItems(activity, type);
        // When AlarmManager.isFrequentDay says no for the alarm's start time, only "all" and
        // cancel remain. Item ids are fixed at creation, so removing index 0 leaves "all" as id 1
        // and cancel as id 2.
        if (!AlarmManager.isFrequentDay(alarmItem.getAlarm().getStartTimeMs(),
                alarmItem.getAlarm(), true)) {
            items.remove(0);       // remove the "this one only" item
        }
        final ListDialog listDialog = new ListDialog(
                title,
                getWeeklyAlarmEditTypeDescription(alarmItem, activity),
                null,
                items,
                0,
                null
        );
        listDialog.setOnItemClickListener(
                new ListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, ListDialogItem item) {
                        // 0: this one only, 1: all
                        if (item.getId() == 0
                                || item.getId() == 1) {
                            if (type == 10) {
                                setWeeklyAlarm(alarmItem, activity, item.getId());
                            } else {
                                deleteWeeklyAlarm(alarmItem, item.getId());
                            }
                        }
                    }
                }
        );
        listDialog.setTopIcon(activity.getResources().getDrawable(
                type == 10
                        ? R.drawable.ic_create
                        : R.drawable.ic_delete,
                null));
        listDialog.showDialog(activity.getSupportFragmentManager(),
                "ListDialog", activity);
    }

    /**
     * Resolves weekly conflicts one at a time, always on the head of the list, calling itself with
     * the rest. The list must be non-empty, since get(0) throws otherwise.
     */
    private void showConflictedWeeklyAlarmEditTypeSelectDialog(
            final ArrayList<AlarmItem> conflictedAlarms,
            final AlarmItem newAlarm,
            final FragmentActivity activity
    ) {
        Clog.d("AlarmEditHelper", "showConflictedWeeklyAlarmEditTypeSelectDialog - newAlarm: "
                + newAlarm + ", conflictedAlarms: " + conflictedAlarms);
        final AlarmItem conflictedAlarm = conflictedAlarms.get(0);
        final ArrayList<ListDialogItem> items
                = getWeeklyAlarmEditTypeItems(activity,
                11);
        final int titleId;
        // When both alarms are weekly and share a day, only whole-series deletion and cancel are
        // offered, under a title for duplicated days.
        if (newAlarm.getAlarm().isWeekly() && conflictedAlarm.getAlarm().isWeekly()
                && AlarmManager.hasDuplicatedDays(newAlarm, conflictedAlarm)) {
            items.remove(0);       // remove the "this one only" item
            titleId = R.string.title_weekly_alarm_edit_type_select_delete_weekly_duplicated;
        } else {
            titleId = R.string.title_weekly_alarm_edit_type_select_delete;
        }
        final ListDialog listDialog = new ListDialog(
                activity.getString(titleId),
                getWeeklyAlarmEditTypeDescription(conflictedAlarm, activity),
                null,
                items,
                0,
                null
        );
        listDialog.setOnItemClickListener(
                new ListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, ListDialogItem item) {
                        // If the new alarm's start is now too close, a toast is shown and the
                        // remaining conflicts are left as they are.
                        if (isImpossibleStartTime(newAlarm)) {
                            showToast(activity, R.string.msg_alarm_can_not_be_set);
                        } else if (item.getId() == 0
                                || item.getId() == 1) {
                            int result = deleteWeeklyAlarm(conflictedAlarm, item.getId());
                            // A failed delete or a cancel (id 2) ends the chain without saving the
                            // new alarm.
                            if (result == 0) {
                                // Dropping the resolved head makes the recursive call handle the
                                // next conflict; once the list is empty the new alarm is saved.
                                conflictedAlarms.remove(0);
                                if (!conflictedAlarms.isEmpty()) {
                                    showConflictedWeeklyAlarmEditTypeSelectDialog(
                                            conflictedAlarms, newAlarm, activity);
                                } else {
                                    setAlarmInternal(newAlarm, activity);
                                }
                            }
                        }
                    }
                }
        );
        listDialog.setTopIcon(activity.getResources().getDrawable(
                R.drawable.ic_delete,
                null));
        listDialog.showDialog(activity.getSupportFragmentManager(),
                "ListDialog", activity);
    }

    /**
     * Builds the dialog body: event name, a line break, start and end as date and time, then the
     * length in minutes. With a 24-hour clock and 60 minutes: "News\n<date> 20:00 - <date>
     * 21:00(60" followed by the R.string.min text and ")".
     */
    private String getWeeklyAlarmEditTypeDescription(
            final AlarmItem alarmItem,
            final FragmentActivity activity
    ) {
        final String localeDateFormat = TimeUtils.getDateFormat(activity);
        final String timeFormat = DateFormat.is24HourFormat(activity)
                ? "HH:mm"
                : "hh:mm a";
        // Joins the date pattern from TimeUtils with a 24-hour or 12-hour time pattern chosen by
        // the device setting; Locale.US renders month names and AM/PM markers in US English.
        final SimpleDateFormat sdf = new SimpleDateFormat(
                localeDateFormat + " " + timeFormat, Locale.US);
        return alarmItem.getAlarm().getEventName()
                + "\n" + sdf.format(alarmItem.getAlarm().getStartTimeMs())
                + " - " + sdf.format(alarmItem.getAlarm().getEndTimeMs())
                + "(" + alarmItem.getAlarm().getDurationMinute() + activity.getString(R.string.min) + ")";
    }

    /**
     * Returns a new list each call, so callers may remove entries: id 0 this one, id 1 all, then
     * cancel whose id is the list size at that point, 2. Type 11 gives delete wording, any other
     * value edit wording.
     */
    private ArrayList<ListDialogItem> getWeeklyAlarmEditTypeItems(
            final FragmentActivity activity,
            final int type
    ) {
        final ArrayList<ListDialogItem> items = new ArrayList<>();
        items.add(
                new ListDialogItem(
                        0,
                        1,
                        type == 11
                                ? activity.getString(
                                R.string.item_weekly_alarm_edit_type_this_delete)
                                : activity.getString(
                                R.string.item_weekly_alarm_edit_type_this_edit)
                )
        );
        items.add(
                new ListDialogItem(
                        1,
                        1,
                        type == 11
                                ? activity.getString(
                                R.string.item_weekly_alarm_edit_type_all_delete)
                                : activity.getString(
                                R.string.item_weekly_alarm_edit_type_all_edit)
                )
        );
        items.add(
                new ListDialogItem(
                        items.size(),
                        1,
                        activity.getString(R.string.cancel)
                )
        );
        return items;
    }

    /**
     * Applies a weekly edit. Choice 1 saves the edited item over the whole series; choice 0
     * removes only this occurrence through deleteWeeklyAlarm and saves a new item built from the
     * edited one. Other values throw.
     */
    private void setWeeklyAlarm(
            final AlarmItem alarmItem,
            final FragmentActivity activity,
            final int type
    ) {
        Clog.d("AlarmEditHelper", "setWeeklyAlarm - " + alarmItem + ", type: " + type);
        if (type == 1 || type == 0) {
            if (isImpossibleStartTime(alarmItem)) {
                showToast(activity, R.string.msg_alarm_can_not_be_set);
            } else {
                if (type == 1) {
                    setAlarmInternal(alarmItem, activity);
                } else {
                    // The new item is created only after the single occurrence is gone; on failure
                    // nothing is saved and the error is only logged.
                    final int result = deleteWeeklyAlarm(alarmItem,
                            0);
                    if (result == 0) {
                        setAlarmInternal(AlarmManager.getInstance()
                                .createAlarmItem(alarmItem), activity);
                    } else {
                        Clog.e("AlarmEditHelper", "setWeeklyAlarm - deleteWeeklyAlarm failed - "
                                + "ret: " + result + ", alarmItem: " + alarmItem);
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("setWeeklyAlarm - invalid type: " + type);
        }
    }

    /**
     * True when the alarm must be refused, counting whole minutes. For a single alarm any start
     * before now plus three minutes is refused: with now at minute N, a start at N+2 is refused
     * and one at N+3 accepted.
     */
    private static boolean isImpossibleStartTime(final AlarmItem alarmItem) {
        final long minFutureTimeInMinutes = 3;
        final long eventTimeInMinutes
                = alarmItem.getAlarm().getStartTimeMs() / 60000L;
        final long currentTimeMs = System.currentTimeMillis();
        final long currentTimeInMinutes = currentTimeMs / 60000L;
        boolean ret;
        // For weekly alarms only a start inside [now, now + 3 minutes) is refused, so a start time
        // already past today is accepted.
        if (alarmItem.getAlarm().isWeekly()) {
            // daysOfWeek is a day bitmask; ANDing with today's bit gives non-zero when the alarm
            // repeats today.
            ret = (alarmItem.getAlarm().getDaysOfWeek() & AlarmItem.getAlarmDay(currentTimeMs))
                    != 0;
            if (ret) {
                // Minutes since UTC midnight, compared with the alarm's stored start-only time in
                // minutes.
                final long currentTimeOnlyInMinutes
                        = (currentTimeMs % 86400000L)
                        / 60000L;
                final long startTimeOnlyInMinutes
                        = alarmItem.getAlarm().getStartTimeOnly() / 60000L;
                ret = (startTimeOnlyInMinutes < currentTimeOnlyInMinutes + minFutureTimeInMinutes)
                        && (startTimeOnlyInMinutes >= currentTimeOnlyInMinutes);
            } else {
                // Not repeating today: the absolute start is tested against the same window, so a
                // past absolute start passes.
                ret = (eventTimeInMinutes < currentTimeInMinutes + minFutureTimeInMinutes)
                        && (eventTimeInMinutes >= currentTimeInMinutes);
            }
        } else {
            ret = eventTimeInMinutes < currentTimeInMinutes + minFutureTimeInMinutes;
        }
        return ret;
    }

    /**
     * Every save ends here, often after a dialog delay, so the start time is checked once more.
     * Result codes: 0 saved, 1 conflict dialog, 4 or 5 a failure toast, anything else a printed
     * stack trace.
     */
    private void setAlarmInternal(final AlarmItem alarmItem, final FragmentActivity activity) {
        Clog.d("AlarmEditHelper", "setAlarmInternal - alarmItem: " + alarmItem);
        if (isImpossibleStartTime(alarmItem)) {
            showToast(activity, R.string.msg_alarm_can_not_be_set);
        } else {
            // An empty name is replaced with the default new-event text before saving, since later
            // dialogs show the name.
            if (TextUtils.isEmpty(alarmItem.getAlarm().getEventName())) {
                Clog.r("AlarmEditHelper", "setAlarmInternal - invalid alarm name");
                alarmItem.getAlarm().setEventName(activity.getString(R.string.alarm_new_event_name));
            }
            final int result = AlarmManager.getInstance().setAlarm(alarmItem);
            switch (result) {
                case 0: {
                    // saved
                    handleAlarmSaved(alarmItem);
                    break;
                }
                case 1: {
                    // conflicts with other alarms
                    showConflictDialog(alarmItem, activity);
                    break;
                }
                // Both codes lead to the same failure toast.
                case 4:
                case 5: {
                    showToast(activity, R.string.msg_set_alarm_failed_cause_runnig);
                    break;
                }
                // Any other code is only reported by a printed stack trace; the user sees no
                // message.
                default:
                    try {
                        throw new Exception("setAlarmInternal - alarm set failed - result: "
                                + result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Choice 1 deletes the whole alarm, choice 0 asks the manager to drop only this occurrence;
     * both call handleAlarmDeleted on success and return 0, which callers treat as the only
     * success. Any other choice throws IllegalArgumentException.
     */
    private int deleteWeeklyAlarm(final AlarmItem alarmItem, final int type) {
        Clog.d("AlarmEditHelper", "deleteWeeklyAlarm - " + alarmItem + ", type: " + type);
        int result;
        if (type == 1) {
            result = deleteAlarmInternal(alarmItem);
        } else if (type == 0) {
            result = AlarmManager.getInstance().deleteWeeklyAlarmOnce(alarmItem);
            if (result == 0) {
                handleAlarmDeleted(alarmItem);
            } else {
                Clog.r("AlarmEditHelper", "deleteWeeklyAlarm - deleteWeeklyAlarmOnce failed "
                        + "- result: " + result);
            }
        } else {
            throw new IllegalArgumentException("deleteWeeklyAlarm - invalid type: " + type);
        }
        return result;
    }

    /**
     * Deletes by alarm number and returns the manager's code, 0 on success; on failure
     * handleAlarmDeleted is not called and a stack trace is printed.
     */
    private int deleteAlarmInternal(final AlarmItem alarmItem) {
        Clog.d("AlarmEditHelper", "deleteWeeklyAlarm - " + alarmItem);
        final int result = AlarmManager.getInstance().deleteAlarm(alarmItem.getAlarm().getNumber());
        if (result == 0) {
            handleAlarmDeleted(alarmItem);
        } else {
            try {
                throw new Exception("deleteAlarmInternal - alarm delete failed "
                        + "- result: " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void showToast(final Context context, final int resId) {
        // Cancelling the previous toast lets a new message replace it at once instead of waiting
        // behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
