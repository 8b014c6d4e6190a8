/*
 * Shows the recording in progress and lets the user stop it, jump to live, or change how long it
 * runs using the D-pad. The RecordingStatus is taken from the host LiveActivity's PVR controller
 * when the view is created. onResume fills in the channel, start and end times and file name from
 * it, and onRecordTimeUpdated keeps the recorded length current. Left and right presses on the
 * focused duration row go through onKey to the static duration helpers and then to the PVR
 * controller. The stored status and the end time change only when the controller returns 0.
 * Durations are in seconds and start times in milliseconds.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import tv.solvinia.formulerlib.config.DeviceType;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.player.pvr.OnPvrListener;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackTime;
import tv.solvinia.mytvonline.live.player.pvr.RecordingStatus;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class LiveRecordDialogFragment extends BaseDialog implements OnPvrListener, DialogInterface.OnKeyListener {
    private static final String TAG = "LiveRecordDialogFragment";
    protected TextView mTitle;

    private TextView mTitleChannelName;
    private RelativeLayout mGoToLive;
    private RelativeLayout mStopRecord;
    private RelativeLayout mDurationLayout;
    private TextView mDurationTime;
    private TextView mChannel;
    private TextView mStartTime;
    private TextView mRecordedLength;
    private TextView mEndTime;
    private TextView mRecordingDevice;
    private TextView mFileName;


    /**
     * Status of the current recording, read once in onCreateView. onKey writes each accepted
     * duration back into it, so the next step starts from the new value.
     */
    private RecordingStatus rec;
    /**
     * Both formats are built in onResume from the device time and date settings, so they stay null
     * until the first resume; onKey uses them to redraw the end time.
     */
    private SimpleDateFormat mTimeFormat;
    private SimpleDateFormat mDateFormat;

    /**
     * Counts ACTION_DOWN events since the last release of left or right. Holding a key repeats
     * ACTION_DOWN, so once the count passes 20 the step grows from one minute to ten.
     */
    private int repeatCount = 0;
    /**
     * Recorded length in seconds from the latest onRecordTimeUpdated. It stays 0 until the first
     * update, which makes the lowest allowed duration two minutes.
     */
    private int mRecordingPosition;

    public LiveRecordDialogFragment() {
        disableBlur();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Clog.r(TAG, "onCreate");
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme);
        // Sends the dialog's key events to onKey, where D-pad left and right adjust the duration.
        setOnKeyListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Clog.r(TAG, "onCreateView");

        RelativeLayout liveRecordingLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_live_recording, container, false);

        ImageButton backIcon = liveRecordingLayout.findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mTitle = liveRecordingLayout.findViewById(R.id.title);
        mTitle.setText(R.string.pvr_recording);

        mTitleChannelName = liveRecordingLayout.findViewById(R.id.title_channel_name);
        mTitleChannelName.setSelected(true);

        mGoToLive = liveRecordingLayout.findViewById(R.id.live_record_go_to_live_button);
        mStopRecord = liveRecordingLayout.findViewById(R.id.live_record_stop_button);
        mDurationLayout = liveRecordingLayout.findViewById(R.id.live_record_duration_button);
        mDurationTime = liveRecordingLayout.findViewById(R.id.live_record_duration_time);

        mChannel = liveRecordingLayout.findViewById(R.id.live_record_channel_value);
        mStartTime = liveRecordingLayout.findViewById(R.id.live_record_start_time_value);
        mEndTime = liveRecordingLayout.findViewById(R.id.live_record_end_time_value);
        mRecordedLength = liveRecordingLayout.findViewById(R.id.live_record_record_length_value);
        mRecordingDevice = liveRecordingLayout.findViewById(R.id.live_record_record_device_value);
        mFileName = liveRecordingLayout.findViewById(R.id.live_record_file_name_value);

        // Assumes the host activity is a LiveActivity. The status read here is reused by every
        // later callback; it may be null, and onResume handles that by dismissing.
        LiveActivity liveActivity = (LiveActivity) getActivity();
        rec = liveActivity.getPvrController().getNowRecordingStatus();

        // If no record path is set, the temporary path is used instead. The first storage volume
        // whose mount path matches gives the device label; if none matches, the device field keeps
        // its layout text.
        String recordPath = PrefManager.getInstance().getString("pref_record_path", null);
        if (TextUtils.isEmpty(recordPath)) {
            recordPath = PrefManager.getInstance().getString("pref_temp_record_path", null);
        }
        List<StorageInfo> storageInfoList = MOLTvManager.getInstance().getStorageInfoList();
        for (int i = 0; i < storageInfoList.size(); i++) {
            if (TextUtils.equals(recordPath, storageInfoList.get(i).getMountPath())) {
                // Any device type other than SD card or network is labelled as USB, and the label
                // is followed by the mount path in parentheses.
                String recordingDevice = getString(R.string.usb_device);
                StorageInfo storageInfo = storageInfoList.get(i);
                // device type 2: SD card, 4: network drive
                if (storageInfo.getDeviceType() == DeviceType.SDCARD) {
                    recordingDevice = getString(R.string.sdcard);
                } else if (storageInfo.getDeviceType() == DeviceType.NETWORK) {
                    recordingDevice = getString(R.string.net_drive);
                }
                recordingDevice = recordingDevice + " (" + storageInfo.getMountPath() + ")";
                mRecordingDevice.setText(recordingDevice);
                break;
            }
        }

        mStopRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveActivity activity = (LiveActivity) getActivity();
                // Stops the engine that owns this recording, by its id, then closes the dialog.
                activity.stopRecord(rec.getRecEngineId());
                dismiss();
            }
        });

        // The listener may be set before the view exists; setOnGoToLiveClickListener handles the
        // case where it is set afterwards.
        if (mOnGoToLiveClickListener != null) {
            mGoToLive.setOnClickListener(mOnGoToLiveClickListener);
        }
        return liveRecordingLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        Clog.r(TAG, "onResume");
        // The formats are rebuilt on every resume so a changed time or date setting shows up.
        // Locale.US fixes the digits and AM/PM text whatever the device language.
        mTimeFormat = new SimpleDateFormat(TimeUtils.getTimeFormat(getActivity()), Locale.US);
        mDateFormat = new SimpleDateFormat(TimeUtils.getDateFormatBaseTimePattern(getActivity()), Locale.US);
        // With no active recording there is nothing to show, so the dialog closes itself.
        if (this.rec == null) {
            Clog.r(TAG, "onResume - force dismiss dialog");
            dismiss();
            return;
        }

        String channelName = rec.getRecChannelName();
        // When there is a channel name, the title gains a trailing separator and the name goes in
        // its own view; otherwise the title set in onCreateView stays.
        if (channelName != null && !channelName.isEmpty()) {
            String title = getString(R.string.pvr_recording) + " - ";
            mTitle.setText(title);
            mTitleChannelName.setText(channelName);
        }

        mDurationTime.setText(rec.getDurationText());
        mChannel.setText(rec.getRecChannelName());
        long startTime = rec.getStartTime();
        // Duration is in seconds and start time in milliseconds, so a 3600 s recording started at
        // T ends at T + 3,600,000 ms.
        long endTime = rec.getStartTime() + (rec.getDuration() * 1000);

        mStartTime.setText(String.format("%s, %s",
                mDateFormat.format(startTime),
                mTimeFormat.format(startTime)));
        mEndTime.setText(String.format("%s, %s",
                mDateFormat.format(endTime),
                mTimeFormat.format(endTime)));

        mFileName.setText(rec.getRecFileName());

        ServiceInfo nowServiceInfo = LiveManager.getInstance().getChannelInfo();
        LiveActivity activity = (LiveActivity) getActivity();
        // Hides go-to-live when the channel being watched equals the recorded channel, which is
        // looked up by its index among all services.
        if (activity.isRecording()) {
            ServiceInfo currentRecordingInfo =
                    LiveManager.getInstance().getChannelInfoBySvcIndexInAll(rec.getRecChannelIdx());
            if (nowServiceInfo.equals(currentRecordingInfo)) {
                mGoToLive.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Clog.r(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Clog.r(TAG, "onDestroy");
    }

    @Override
    public void onRecordTimeUpdated(PlaybackTime playbackTime) {
        // The max time is the length recorded so far. Keeping it lets a decrease stop short of
        // cutting the end below what is already on disk.
        mRecordingPosition = playbackTime.getMaxTimeSec();
        mRecordedLength.setText(RecordingStatus.recordingTimeToString(mRecordingPosition));
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Left and right ACTION_DOWN are consumed even when the duration row lacks focus, so these
        // keys never move focus inside this dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_LEFT: // Duration Decrease
                    if (mDurationLayout.hasFocus()) {
                        // Left passes the count before incrementing it and right passes it after,
                        // so ten-minute steps start one event later when decreasing.
                        int toSetDuration = decreaseRecordDuration(rec.getDuration(), mRecordingPosition, repeatCount);
                        repeatCount++;

                        LiveActivity activity = (LiveActivity) getActivity();
                        // The local status and the end time change only when the controller
                        // returns 0; on any other result the screen keeps the old duration.
                        if (activity.getPvrController().setRecordDuration(rec.getRecEngineId(), rec.getAlarmId(), toSetDuration) == 0) {
                            Log.v(TAG, "set Duration : " + toSetDuration);
                            rec.setDuration(toSetDuration);

                            mDurationTime.setText(rec.getDurationText());
                            long endTime = rec.getStartTime() + (rec.getDuration() * 1000);
                            mEndTime.setText(String.format("%s, %s",
                                    mDateFormat.format(endTime),
                                    mTimeFormat.format(endTime)));
                        } else {
                            Log.v(TAG, "set Duration Fail");
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT: // Duration Increase
                    if (mDurationLayout.hasFocus()) {
                        repeatCount++;
                        final int duration = increaseRecordDuration(rec.getDuration(), mRecordingPosition, repeatCount);

                        LiveActivity activity = (LiveActivity) getActivity();

                        if (activity.getPvrController().setRecordDuration(rec.getRecEngineId(), rec.getAlarmId(), duration) == 0) {
                            Log.v(TAG, "set Duration : " + duration);
                            rec.setDuration(duration);
                            mDurationTime.setText(rec.getDurationText());
                            long endTime = rec.getStartTime() + (rec.getDuration() * 1000);

                            mEndTime.setText(String.format("%s, %s",
                                    mDateFormat.format(endTime),
                                    mTimeFormat.format(endTime)));
                        } else {
                            Log.v(TAG, "set Duration Fail");
                        }
                    }
                    return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // On release, Back and Escape close the dialog, and releasing left or right resets the
            // count so the next press starts again with one-minute steps.
            int key = event.getKeyCode();
            switch (key) {
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    dismiss();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    repeatCount = 0;
                    return true;
            }
        }
        // Other keys, including Back and Escape on key down, fall through to the dialog's default
        // handling.
        return false;
    }

    /**
     * Kept so onCreateView can attach it when the listener was set before the view was created.
     */
    private View.OnClickListener mOnGoToLiveClickListener;

    public void setOnGoToLiveClickListener(View.OnClickListener listener) {
        mOnGoToLiveClickListener = listener;
        if (mGoToLive != null) {
            mGoToLive.setOnClickListener(listener);
        }
    }

    /**
     * Public static helpers that apply the stepping rules without an instance. valueType is the
     * repeat count from onKey, and all values are in seconds.
     */
    public static int increaseRecordDuration(
            final int recordDuration,
            final int recordingTime,
            final int valueType
    ) {
        return increaseDecreaseRecordDuration(recordDuration, recordingTime, valueType, true);
    }

    public static int decreaseRecordDuration(
            final int recordDuration,
            final int recordingTime,
            final int valueType
    ) {
        return increaseDecreaseRecordDuration(recordDuration, recordingTime, valueType, false);
    }

    /**
     * Steps the duration by one minute, or by ten when valueType exceeds 20, then clamps the
     * result. Increases are capped at 24 hours (86,400 s); decreases are kept above the recorded
     * length plus two minutes. Increases skip the lower bound and decreases skip the cap.
     */
    private static int increaseDecreaseRecordDuration(
            final int recordDuration,
            final int recordingTime,
            final int valueType,
            final boolean increase
    ) {
        int toSetDuration = recordDuration;
        final int oneMinute = 60;

        // The lowest end a decrease may reach; for example, 500 s recorded gives 620 s.
        int minimumValue = recordingTime + (2 * oneMinute);

        // extend duration 10 min in long key down
        if (valueType > 20) {
            if (increase) {
                toSetDuration += 10 * oneMinute;
            } else {
                toSetDuration -= 10 * oneMinute;
            }
        } else {
            if (increase) {
                toSetDuration += oneMinute;
            } else {
                toSetDuration -= oneMinute;
            }
        }

        if (increase) {
            // Example: 86,000 s with valueType 25 becomes 86,600 s, which is capped to 86,400 s.
            if (toSetDuration > (24 * 60 * 60)) {
                toSetDuration = 24 * 60 * 60;
            }
        } else {
            if (toSetDuration < minimumValue) {
                // Below the floor, the result becomes one minute past it, rounded down to a whole
                // minute. Example: recorded 500 s and duration 660 s; one step gives 600 s, which
                // is under 620, so it becomes 680 s and rounds down to 660 s.
                toSetDuration = minimumValue + oneMinute;
                toSetDuration -= toSetDuration % oneMinute;
            }
        }

        return toSetDuration;
    }

}
