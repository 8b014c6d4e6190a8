/*
 * Shows an editing dialog for one alarm, whether new or existing, on a remote-driven screen.
 * Setting fields are changed with clicks and left/right key presses. The static entry point stores
 * the item in the fragment arguments and attaches a listener. onCreate rebuilds a working
 * AlarmItem from those arguments, and onCreateView binds the rows and shows its starting values.
 * After that, onKey and onClick change the working item in place and refresh the matching text.
 * Save and delete pass the item to an AlarmEditHelper, whose callbacks go to the listener. Two
 * child dialogs, for the event name and for weekdays, hide the base layout while they are open.
 */
package tv.solvinia.mytvonline.alarm;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tv.solvinia.formulerlib.config.TAlarmType;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.CheckListDialog;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.EditTextDialog;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class AlarmSettingDialog extends BaseDialog
        implements DialogInterface.OnKeyListener, View.OnClickListener {

    /**
     * Set by showAlarmSettingDialog right after construction and used only by the helper callbacks
     * below, so save and delete results reach whoever opened the dialog.
     */
    private OnAlarmEditListener mOnAlarmEditListener;
    /**
     * Working copy that every handler reads and changes. Nothing is written back until save or
     * delete calls the helper.
     */
    private AlarmItem mAlarmItem;

    private TextView mDurationTextView;
    private TextView mTypeTextView;
    private TextView mFrequencyTextView;
    private RelativeLayout mDateModeButton;
    private TextView mDateOrDaysTextView;
    private TextView mDateOrDaysValueTextView;
    private TextView mInfoEventTextView;
    private TextView mStartTimeTextView;
    private TextView mEndTimeTextView;

    private RelativeLayout mInfoEventLayout;
    private RelativeLayout mDurationButton;
    private RelativeLayout mStartTimeButton;
    private RelativeLayout mEndTimeButton;

    /**
     * Kept as a field so the button callback can read the checked items and dismiss the dialog it
     * belongs to.
     */
    private CheckListDialog daysFragment;
    private EditTextDialog mEditTextDialog;

    /**
     * Forwards the helper's saved and deleted results to the listener supplied by the caller.
     */
    private AlarmEditHelper mAlarmEditHelper = new AlarmEditHelper() {
        @Override
        public void handleAlarmSaved(AlarmItem alarmItem) {
            mOnAlarmEditListener.handleAlarmSaved(alarmItem);
        }

        @Override
        public void handleAlarmDeleted(AlarmItem alarmItem) {
            mOnAlarmEditListener.handleAlarmDeleted(alarmItem);
        }
    };
    /**
     * Root content that is made invisible while a child dialog is open and shown again when that
     * dialog is dismissed.
     */
    private RelativeLayout mBaseLayout = null;
    /**
     * Full date and time format used for one-time alarms. It joins the user's date pattern with a
     * 24-hour or 12-hour time pattern.
     */
    private SimpleDateFormat mTimeFormat;

    private AlarmSettingDialog() {
        // default constructor
    }

    /**
     * Puts the item into the fragment arguments under one key, which onCreate reads back.
     */
    private static AlarmSettingDialog getInstance(AlarmItem alarmItem) {
        AlarmSettingDialog alarmSettingDialog = new AlarmSettingDialog();
        Bundle args = new Bundle();
        args.putParcelable("PARAM_ALARM_ITEM", alarmItem);
        alarmSettingDialog.setArguments(args);
        return alarmSettingDialog;
    }

    /**
     * Public way to open the dialog. A null item is shown as a warning dialog, and no settings
     * dialog is created.
     */
    public static void showAlarmSettingDialog(AlarmItem alarmItem, FragmentActivity activity,
                                              OnAlarmEditListener onAlarmEditlistener) {
        if (alarmItem == null) {
            DialogUtils dialogUtils = new DialogUtils();
            dialogUtils.showWarningDialog(activity,
                    activity.getString(R.string.alarm_warning_alarm_max));
            return;
        }

        AlarmSettingDialog alarmSettingDialog = AlarmSettingDialog.getInstance(alarmItem);
        // The listener is set on the instance directly and is not kept in the arguments.
        alarmSettingDialog.mOnAlarmEditListener = onAlarmEditlistener;
        // The tag is the class's simple name.
        alarmSettingDialog.show(activity.getSupportFragmentManager(), AlarmSettingDialog.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentTheme);

        // Builds a new AlarmItem from the argument, so later edits act on this instance.
        mAlarmItem = new AlarmItem((AlarmItem) getArguments().getParcelable("PARAM_ALARM_ITEM"));
        // Key handling goes through onKey below so that left and right presses can change values
        // in place.
        setOnKeyListener(this);
        Clog.d(AlarmSettingDialog.class.getSimpleName(), "onCreate - " + mAlarmItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_alarm_setting, container, false);
        mBaseLayout = rootView.findViewById(R.id.base_layout);

        // back button
        ImageButton backButton = rootView.findViewById(R.id.back_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView titleTextView = rootView.findViewById(R.id.title);
        RelativeLayout typeButton = rootView.findViewById(R.id.alarm_setting_alarm_type);
        RelativeLayout frequencyButton = rootView.findViewById(R.id.alarm_setting_frequency_button);
        mDateModeButton = rootView.findViewById(R.id.alarm_setting_date_button);
        mDurationButton = rootView.findViewById(R.id.alarm_setting_duration_button);

        mStartTimeButton = rootView.findViewById(R.id.alarm_setting_start_time_button);
        mEndTimeButton = rootView.findViewById(R.id.alarm_setting_end_time_button);

        mDurationTextView = rootView.findViewById(R.id.alarm_setting_duration_time);
        mTypeTextView = rootView.findViewById(R.id.alarm_setting_type_text);
        mFrequencyTextView = rootView.findViewById(R.id.alarm_setting_frequency_time);
        mDateOrDaysTextView = rootView.findViewById(R.id.alarm_setting_date_time);
        mDateOrDaysValueTextView = rootView.findViewById(R.id.alarm_setting_date_time_value);
        mStartTimeTextView = rootView.findViewById(R.id.alarm_setting_start_time);
        mEndTimeTextView = rootView.findViewById(R.id.alarm_setting_end_time);
        RelativeLayout infoChannelLayout = rootView.findViewById(R.id.alarm_setting_info_channel);
        TextView infoChannelTextView = rootView.findViewById(R.id.alarm_setting_info_channel_value);
        mInfoEventLayout = rootView.findViewById(R.id.alarm_setting_info_event);
        mInfoEventTextView = rootView.findViewById(R.id.alarm_setting_info_event_value);
        TextView infoPortalTextView = rootView.findViewById(R.id.alarm_setting_info_portal_value);

        // Starts focus on the type row.
        typeButton.requestFocus();
        Clog.r(AlarmSettingDialog.class.getSimpleName(), "onCreateView - db id: "+mAlarmItem.getServer().getDbId());
        // The portal name comes from the server info looked up by the alarm's server database id.
        // The row stays unchanged when no server info is found.
        MolServerInfo serverInfo = MOLTvManager.getInstance().molGetServerInfo(mAlarmItem.getServer().getDbId());
        if (serverInfo != null) {
            infoPortalTextView.setText(serverInfo.getName());
        }

        Button buttonSave = rootView.findViewById(R.id.alarm_setting_save);
        Button buttonCancel = rootView.findViewById(R.id.alarm_setting_cancel);
        View editMargin = rootView.findViewById(R.id.alarm_setting_edit_margin1);
        Button buttonDelete = rootView.findViewById(R.id.alarm_setting_delete);

        buttonCancel.setOnClickListener(this);

        // The type row text depends on whether the alarm is a recording.
        mTypeTextView.setText(mAlarmItem.getAlarm().isRec() ? R.string.epg_record : R.string.epg_remind);

        // Sets the frequency row and the date or days row. This can run before the formats below
        // exist because it builds its own date-only format.
        updateFrequencyInfo();

        buttonSave.setOnClickListener(this);
        frequencyButton.setOnClickListener(this);
        typeButton.setOnClickListener(this);

        buttonDelete.setOnClickListener(this);

        mDateModeButton.setOnClickListener(this);
        // An empty event name is replaced with a default before either branch uses it.
        if (TextUtils.isEmpty(mAlarmItem.getAlarm().getEventName())) {
            mAlarmItem.getAlarm().setEventName(getString(R.string.alarm_new_event_name));
        }
        mInfoEventTextView.setText(mAlarmItem.getAlarm().getEventName());

        String dateFormat = TimeUtils.getDateFormat(getActivity());
        String timeFormat = DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "hh:mm a";

        // Both time formats must be built before setStartTimeText and setEndTimeText run at the
        // end of this method.
        mTimeFormat = new SimpleDateFormat(dateFormat + " " + timeFormat, Locale.US);
        // A weekly alarm shows only the time of day.
        mWeeklyTimeFormat =
                new SimpleDateFormat(DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "hh:mm a", Locale.US);

        // An alarm number already known to AlarmManager means editing. Otherwise the dialog
        // creates a new schedule.
        if (AlarmManager.getInstance().hasAlarm(mAlarmItem.getAlarm().getNumber())) {
            // alarm info
            editMargin.setVisibility(View.VISIBLE);
            buttonDelete.setVisibility(View.VISIBLE);

            // Existing alarm: the delete button is shown, and the channel row is hidden when the
            // channel name is empty.
            String channelName = mAlarmItem.getChannel().getName();
            String eventName = mAlarmItem.getAlarm().getEventName();
            if (TextUtils.isEmpty(channelName)) {
                infoChannelLayout.setVisibility(View.GONE);
            } else {
                infoChannelTextView.setText(channelName);
            }

            if (TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(channelName)) {
                titleTextView.setText(channelName);
            }
            titleTextView.setText(eventName + " / " + channelName);
        } else {
            // New alarm: the event name row is highlighted and made clickable so the name can be
            // edited. Delete is hidden.
            mInfoEventTextView.setTextColor(getResources().getColor(R.color.item_selected_color_yellow, null));
            mInfoEventLayout.setOnClickListener(this);
            titleTextView.setText(R.string.alarm_create_new_schedule);
            infoChannelTextView.setText(mAlarmItem.getChannel().getName());

            editMargin.setVisibility(View.GONE);
            buttonDelete.setVisibility(View.GONE);

            // For a one-time alarm, the start is pushed to at least three minutes from now. For
            // example, with now at 10:00:30, any earlier start becomes 10:03:30.
            long minStartTime = System.currentTimeMillis() + 180000L;

            if (mAlarmItem.getAlarm().isOnce() && mAlarmItem.getAlarm().getStartTimeMs() < minStartTime) {
                mAlarmItem.getAlarm().setStartTimeMs(minStartTime);
            }
        }

        // Duration, start and end text are filled last, after the start time may have been moved.
        setDurationText(mAlarmItem);
        setStartTimeText(mAlarmItem);
        setEndTimeText(mAlarmItem);

        return rootView;
    }

    /**
     * Only ACTION_DOWN left/right on the duration, end-time or start-time rows is consumed. Other
     * keys and rows return false, so normal focus movement still works. A held key sends repeated
     * down events, and each one raises repeatCount to speed up the steps.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int dialogKeyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // The end-time row changes the duration and not the end time directly. The end
                    // time follows from start plus duration.
                    if (mDurationButton.hasFocus() || mEndTimeButton.hasFocus()) {
                        long duration = getDecreasedDuration(mAlarmItem.getAlarm().getDurationMs());
                        mAlarmItem.getAlarm().setDurationMs(duration);
                        setDurationText(mAlarmItem);
                        setEndTimeText(mAlarmItem);
                        repeatCount++;
                        return true;
                    } else if (mStartTimeButton.hasFocus()) {
                        boolean isWeekly = mAlarmItem.getAlarm().isWeekly();
                        long startTime = getDecreasedStartTime(mAlarmItem.getAlarm().getStartTimeMs(), isWeekly);
                        mAlarmItem.getAlarm().setStartTimeMs(startTime);
                        setStartTimeText(mAlarmItem);
                        setEndTimeText(mAlarmItem);

                        // For a one-time alarm the date row follows the start time, because a step
                        // can cross midnight.
                        if (mAlarmItem.getAlarm().isOnce()) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat(TimeUtils.getDateFormat(getActivity()), Locale.US);
                            mDateOrDaysValueTextView.setText(dateFormat.format(mAlarmItem.getAlarm().getStartTimeMs()));
                        }

                        repeatCount++;
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mDurationButton.hasFocus() || mEndTimeButton.hasFocus()) {
                        long duration = getIncreasedDuration(mAlarmItem.getAlarm().getDurationMs());
                        mAlarmItem.getAlarm().setDurationMs(duration);
                        setDurationText(mAlarmItem);
                        setEndTimeText(mAlarmItem);
                        repeatCount++;
                        return true;
                    } else if (mStartTimeButton.hasFocus()) {
                        boolean isWeekly = mAlarmItem.getAlarm().isWeekly();
                        long startTimeMs = getIncreasedStartTime(mAlarmItem.getAlarm().getStartTimeMs(), isWeekly);
                        mAlarmItem.getAlarm().setStartTimeMs(startTimeMs);
                        setStartTimeText(mAlarmItem);
                        setEndTimeText(mAlarmItem);

                        if (mAlarmItem.getAlarm().isOnce()) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat(TimeUtils.getDateFormat(getActivity()), Locale.US);
                            mDateOrDaysValueTextView.setText(dateFormat.format(mAlarmItem.getAlarm().getStartTimeMs()));
                        }

                        repeatCount++;
                        return true;
                    }
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    repeatCount = 0;
                    return true;
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    dismiss();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Shows hours and minutes of the duration. For example, 5400000 ms gives 5400000/3600000 = 1
     * and 1800000/60000 = 30, shown as "01:30".
     */
    private void setDurationText(AlarmItem alarmItem) {
        long durationMs = alarmItem.getAlarm().getDurationMs();
        String durationString = String.format(Locale.ENGLISH, "%02d:%02d",
                durationMs / 3600000L,
                durationMs % 3600000L / 60000L);
        mDurationTextView.setText(durationString);
    }

    /**
     * Weekly alarms repeat on chosen days, so only the time of day is shown. One-time alarms show
     * date and time.
     */
    private void setStartTimeText(AlarmItem alarmItem) {
        SimpleDateFormat timeFormat = alarmItem.getAlarm().isWeekly() ? mWeeklyTimeFormat : mTimeFormat;
        mStartTimeTextView.setText(timeFormat.format(alarmItem.getAlarm().getStartTimeMs()));
    }

    /**
     * A weekly end time on a later calendar day than the start gets a "+1d " prefix. For example,
     * a 23:00 start with a 2-hour duration shows "+1d 01:00".
     */
    private void setEndTimeText(AlarmItem alarmItem) {
        SimpleDateFormat timeFormat = alarmItem.getAlarm().isWeekly() ? mWeeklyTimeFormat : mTimeFormat;
        String endTimeString = timeFormat.format(alarmItem.getAlarm().getEndTimeMs());
        if (alarmItem.getAlarm().isWeekly() &&
                isNextDay(alarmItem.getAlarm().getStartTimeMs(), alarmItem.getAlarm().getEndTimeMs())) {
            endTimeString = "+1d " + endTimeString;
        }
        mEndTimeTextView.setText(endTimeString);
    }

    /**
     * Number of handled left/right down events since the last key up. It sets the step size in
     * getDecreasedTime and getIncreasedTime.
     */
    private int repeatCount = 0;

    /**
     * Steps back one minute, or ten minutes once more than 20 presses have been handled without a
     * key up.
     */
    private long getDecreasedTime(long decreaseTime) {
        // more than 20 repeats - decrease by 10 minutes
        decreaseTime -= repeatCount > 20 ? 600000L : 60000L;

        return decreaseTime;
    }

    /**
     * Applies the step and then clamps the result. For example, 5 minutes minus a 10-minute step
     * gives -5 minutes, which becomes 3 minutes.
     */
    private long getDecreasedDuration(long decreaseTime) {
        decreaseTime = getDecreasedTime(decreaseTime);

        // The minimum duration is three minutes.
        if (180000L > decreaseTime) {
            decreaseTime = 180000L;
        }

        return decreaseTime;
    }

    /**
     * Applies the step and then clamps by frequency. For a one-time alarm, the earliest start is
     * now plus three minutes, cut down to a whole minute. With now at 10:00:30 that is 10:03:00,
     * so a stepped value of 10:02:00 becomes 10:03:00. For a weekly alarm, a step into the
     * previous day snaps back to the hour boundary of the current start. In a zone offset by whole
     * hours, 00:05 minus 10 minutes gives 23:55 the day before, and this returns 00:00.
     */
    private long getDecreasedStartTime(long startTimeMs, boolean isWeekly) {
        long decreaseTime = getDecreasedTime(startTimeMs);

        long earliestTimeAvailable = System.currentTimeMillis() + 180000L;
        earliestTimeAvailable -= earliestTimeAvailable % 60000L;

        if (isWeekly && isNextDay(decreaseTime, startTimeMs)) {
            // weekly: do not cross into the previous day, stop at the start of the hour
            decreaseTime = startTimeMs - startTimeMs % 3600000L;
        } else if (!isWeekly) {
            // once: not earlier than the earliest available time
            if (earliestTimeAvailable > decreaseTime) {
                decreaseTime = earliestTimeAvailable;
            }
        }

        return decreaseTime;
    }

    /**
     * True when the first time falls in an earlier year, or has a smaller day-of-year number, than
     * the second. Both are read in the default time zone.
     */
    private static boolean isNextDay(long timeMs1, long timeMs2) {
        Calendar time1 = Calendar.getInstance();
        time1.setTimeInMillis(timeMs1);
        Calendar time2 = Calendar.getInstance();
        time2.setTimeInMillis(timeMs2);

        if (time1.get(Calendar.YEAR) < time2.get(Calendar.YEAR)) {
            return true;
        } else if (time1.get(Calendar.DAY_OF_YEAR) < time2.get(Calendar.DAY_OF_YEAR)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Steps forward one minute, or ten minutes once more than 20 presses have been handled without
     * a key up.
     */
    private long getIncreasedTime(long increaseTime) {
        // more than 20 repeats - increase by 10 minutes
        increaseTime += repeatCount > 20 ? 600000L : 60000L;

        return increaseTime;
    }

    /**
     * Applies the step and then caps the result at 86400000 ms.
     */
    private long getIncreasedDuration(long increaseTime) {
        increaseTime = getIncreasedTime(increaseTime);

        // The maximum duration is 24 hour.
        if (86400000L < increaseTime) {
            increaseTime = 86400000L;
        }

        return increaseTime;
    }

    /**
     * Weekly alarms are held within the day of the current start. For example, 23:55 plus 10
     * minutes gives 00:05 the next day. Removing the 5 minutes past the hour and one more minute
     * gives 23:59, in a zone offset by whole hours. One-time alarms are not capped here.
     */
    private long getIncreasedStartTime(long startTimeMs, boolean isWeekly) {
        long increaseTime = getIncreasedTime(startTimeMs);

        if (isWeekly && isNextDay(startTimeMs, increaseTime)) {
            // weekly: do not cross into the next day, stop one minute before the hour
            increaseTime = increaseTime - increaseTime % 3600000L - 60000L;
        }

        return increaseTime;
    }

    /**
     * Frequency 1 shows the one-day text and the start date, dimmed. Frequency 3 shows the weekly
     * text and the chosen days, highlighted. Any other value leaves both rows unchanged.
     */
    private void updateFrequencyInfo() {
        switch (mAlarmItem.getAlarm().getFrequency()) {
            case 1:
                mFrequencyTextView.setText(R.string.alarm_one_day);
                mDateOrDaysTextView.setText(R.string.date);
                mDateOrDaysValueTextView.setTextColor(getResources().getColor(R.color.white_opacity_seventy, null));
                SimpleDateFormat dateFormat = new SimpleDateFormat(TimeUtils.getDateFormat(getActivity()), Locale.US);
                mDateOrDaysValueTextView.setText(dateFormat.format(mAlarmItem.getAlarm().getStartTimeMs()));
                break;
            case 3:
                mFrequencyTextView.setText(R.string.alarm_weekly);
                mDateOrDaysTextView.setText(R.string.alarm_days);
                mDateOrDaysValueTextView.setTextColor(getResources().getColor(R.color.item_selected_color_yellow, null));
                mDateOrDaysValueTextView.setText(getDaysOfWeekString());
                break;
            default:
                break;
        }
    }

    /**
     * Joins the short names of the alarm's frequent days with ", ". It returns an empty string
     * when there are none.
     */
    private String getDaysOfWeekString() {
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<Integer> daysOfWeek = AlarmManager.getFrequentDays(mAlarmItem.getAlarm());
        for (int i = 0; i < daysOfWeek.size(); i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            int day = daysOfWeek.get(i);
            stringBuilder.append(AlarmManager.getShortDayString(day));
        }
        return stringBuilder.toString();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alarm_setting_save:
                Clog.r(AlarmSettingDialog.class.getSimpleName(), "save alarm : " + mAlarmItem.getAlarm());
                // The helper saves the working item, and its callback tells the listener. The
                // dialog closes straight after.
                mAlarmEditHelper.setAlarm(mAlarmItem, getActivity());
                dismiss();
                break;
            case R.id.alarm_setting_delete:
                mAlarmEditHelper.deleteAlarm(mAlarmItem, getActivity());
                dismiss();
                break;
            case R.id.alarm_setting_cancel:
                dismiss();
                break;
            case R.id.alarm_setting_alarm_type:
                // Switches between recording and play. Any type other than recording becomes
                // recording.
                int alarmType = mAlarmItem.getAlarm().getType() == TAlarmType.Alarm_Recording ? TAlarmType.Alarm_Play : TAlarmType.Alarm_Recording;
                mAlarmItem.getAlarm().setType(alarmType);
                mTypeTextView.setText(alarmType == TAlarmType.Alarm_Recording ?
                        R.string.epg_record : R.string.epg_remind);
                setDurationText(mAlarmItem);
                break;
            case R.id.alarm_setting_frequency_button:
                // Switches between frequency 1 and 3. Start and end text are refreshed first
                // because the weekly format differs.
                int frequency = mAlarmItem.getAlarm().isOnce() ? 3 : 1;
                mAlarmItem.getAlarm().setFrequency(frequency);
                setStartTimeText(mAlarmItem);
                setEndTimeText(mAlarmItem);
                updateFrequencyInfo();
                break;
            case R.id.alarm_setting_date_button:
                // Only a weekly alarm opens the day picker. For a one-time alarm the date follows
                // the start time instead.
                if (mAlarmItem.getAlarm().isWeekly()) {
                    // weekly
                    showDaySelectDialog();
                }
                break;
            // This row gets a click listener only for new alarms, in onCreateView.
            case R.id.alarm_setting_info_event:
                // edit text dialog
                mEditTextDialog = new EditTextDialog(null,
                        null,
                        getString(R.string.alarm_event_name),
                        getString(R.string.alarm_event_name), mAlarmItem.getAlarm().getEventName(),
                        getString(R.string.alarm_set),
                        new CommonDialog.IButtonEventListener() {
                            @Override
                            public void onButtonClicked(int buttonIdx) {
                                // The entered text is stored without a check, so it may be empty.
                                mAlarmItem.getAlarm().setEventName(mEditTextDialog.getText());
                                mInfoEventTextView.setText(mEditTextDialog.getText());
                                mEditTextDialog.dismiss();
                            }
                        });
                // When the editor closes, the base layout is shown again and focus goes back to
                // the event row.
                mEditTextDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mBaseLayout.setVisibility(View.VISIBLE);
                        mInfoEventLayout.requestFocus();
                    }
                });
                // Hides the base layout so only the editor is visible while it is open.
                mBaseLayout.setVisibility(View.INVISIBLE);
                mEditTextDialog.showDialog(getFragmentManager(), "EditTextDialog", getActivity());

                break;
            default:
                break;
        }
    }

    /**
     * Builds one checkable entry per day, with ids 2 to 7 first and id 1 last. Each entry's
     * checked state comes from the alarm's current days.
     */
    private ArrayList<ListDialogItem> getDaySelectItems() {
        ArrayList<ListDialogItem> listDialogItems = new ArrayList<>();
        for (int i = 2; i <= 7; i++) {
            listDialogItems.add(new ListDialogItem(i, 100, AlarmManager.getShortDayString(i),
                    AlarmManager.isFrequentDay(i, mAlarmItem.getAlarm(), false)));
        }
        listDialogItems.add(new ListDialogItem(1, 100, AlarmManager.getShortDayString(1),
                AlarmManager.isFrequentDay(1, mAlarmItem.getAlarm(), false)));
        return listDialogItems;
    }

    /**
     * Opens the weekday picker over the base layout, which stays hidden until the picker is
     * dismissed.
     */
    private void showDaySelectDialog() {
        daysFragment = new CheckListDialog(null,
                null,
                getString(R.string.alarm_weekly),
                getString(R.string.alarm_set),
                getDaySelectItems(), 0,
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int buttonIdx) {

                        // The checked ids are collected in list order and stored as the alarm's
                        // days.
                        ArrayList<ListDialogItem> listDialogItems = daysFragment.getListData();
                        ArrayList<Integer> days = new ArrayList<>();
                        for (ListDialogItem item : listDialogItems) {
                            if (item.isChecked()) {
                                days.add(item.getId());
                            }
                        }
                        mAlarmItem.getAlarm().setDaysOfWeek(days);
                        // After the days change, the start time is moved to the earliest matching
                        // time after now, as given by AlarmManager. The time text is then
                        // refreshed.
                        if (mAlarmItem.getAlarm().isWeekly()) {
                            mAlarmItem.getAlarm().setStartTimeMs(AlarmManager.getEarliestStartTimeMs(System.currentTimeMillis(),
                                    mAlarmItem.getAlarm()));
                            setStartTimeText(mAlarmItem);
                            setEndTimeText(mAlarmItem);
                        }
                        mDateOrDaysValueTextView.setText(getDaysOfWeekString());
                        daysFragment.dismiss();
                    }
                });

        // Shows the base layout again on dismiss and puts focus back on the date or days row.
        daysFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mBaseLayout.setVisibility(View.VISIBLE);
                mDateModeButton.requestFocus();
            }
        });
        daysFragment.showDialog(getFragmentManager(), "CheckListDialog", getActivity());
        mBaseLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Time-only format for weekly alarms. It is built in onCreateView along with mTimeFormat and
     * is used by setStartTimeText and setEndTimeText.
     */
    private SimpleDateFormat mWeeklyTimeFormat;
}
