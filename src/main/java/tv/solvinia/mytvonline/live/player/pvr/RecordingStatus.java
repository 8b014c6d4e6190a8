/*
 * Describes one recording through public fields plus getters: engine, mode, file name, channel
 * details, start time and duration in seconds. Code outside this class can create an instance only
 * through the public constructor, which delegates to the private one and then adds the channel
 * unique id. PvrController's getRecStatus and getNowRecordingStatus return this type.
 */
package tv.solvinia.mytvonline.live.player.pvr;

import java.util.Locale;

import tv.solvinia.formulerlib.config.TRecMode;

public class RecordingStatus {
    public int recEngineId;
    public int recMode;
    public String recFileName;
    public int recChannelIdx;
    public long recStartTime;
    public int recDuration;
    public int endTime;
    public int recAlarmId;

    public String recChannelUniqueId;
    public String recChannelName;
    public int recChannelNum;

    /**
     * Fields are first reset to defaults and then overwritten from the arguments. recAlarmId keeps
     * -1, endTime keeps 0 and recChannelUniqueId stays null here, so getAlarmId returns -1 unless
     * the public field is assigned later.
     */
    private RecordingStatus(int recEngineId, long recStartTime, String recFileName, String recChannelName, int recChannelNum, int recChannelIdx, int duration, int mode) {
        this.recEngineId = 0;
        this.recMode = 0;
        this.recAlarmId = -1;
        this.recChannelIdx = 0;
        this.recStartTime = 0;
        this.recDuration = 0;
        this.endTime = 0;
        this.recChannelNum = 0;

        this.recEngineId = recEngineId;

        this.recStartTime = recStartTime;
        this.recFileName = recFileName;

        this.recChannelName = recChannelName;
        this.recChannelNum = recChannelNum;
        this.recChannelIdx = recChannelIdx;

        // Duration is limited to one day
        if (duration > 86400) {
            // Example: 90000 is stored as 86400, while zero and negative values pass through
            // unchanged.
            duration = 86400;
        }
        this.recDuration = duration;
        this.recMode = mode;
    }

    /**
     * recChannelUniqueId is assigned only after the delegated constructor has set every other
     * field.
     */
    public RecordingStatus(int recEngineId, long recStartTime, String recFileName, String recChannelName, int recChannelNum, int recChannelIdx, int duration, int mode, String recChannelUniqueId) {
        this(recEngineId, recStartTime, recFileName, recChannelName, recChannelNum, recChannelIdx, duration, mode);
        this.recChannelUniqueId = recChannelUniqueId;
    }

    /**
     * Recording Mode
     *
     */
    public int getRecMode() {
        return this.recMode;
    }

    /**
     * Recording channel name
     *
     */
    public String getRecChannelName() {
        return this.recChannelName;
    }

    /**
     * Recording Channel Number
     *
     */
    public int getRecChannelNum() {
        return this.recChannelNum;
    }

    /**
     * Recording File name
     *
     */
    public String getRecFileName() {
        return this.recFileName;
    }

    /**
     * Recording Channel index
     *
     */
    public int getRecChannelIdx() {
        return this.recChannelIdx;
    }

    /**
     * Recording engine Id (index)
     *
     */
    public int getRecEngineId() {
        return this.recEngineId;
    }

    /**
     * Set record duration
     *
     */
    public void setDuration(int duration) {
        // Unlike the constructor, this applies no one-day limit, so larger values are stored as
        // given.
        this.recDuration = duration;
    }

    /**
     * Get record duration
     *
     */
    public int getDuration() {
        return this.recDuration;
    }

    /**
     * Get time of recording
     *
     */
    public String getDurationText() {
        return recordingTimeToString(this.recDuration);
    }

    /**
     * Formats a count of seconds as two-digit hours, minutes and seconds, with hours not wrapped
     * at 24. Example: 3725 gives 3725/60 = 62, hence 01:02:05; 90000 gives 25:00:00.
     */
    public static String recordingTimeToString(int time) {
        return String.format(
                Locale.US,
                "%02d:%02d:%02d",
                (time / 60) / 60,
                (time / 60) % 60,
                (time % 60) % 60

        );
    }

    /**
     * Start record time
     *
     */
    public long getStartTime() {
        return this.recStartTime;
    }

    /**
     * Recording Alarm Id
     *
     */
    public int getAlarmId() {
        return this.recAlarmId;
    }

    @Override
    public String toString() {
        // Leaves out the file name, channel number and unique id, and shows the mode by its name
        // through modeToString.
        return "RecordingStatus[recEngineId : " + recEngineId +
                ", recMode : " + modeToString(recMode) +
                ", recChannelIdx : " + recChannelIdx +
                ", recStartTime: " + recStartTime +
                ", recDuration: " + recDuration +
                ", recChannelName: " + recChannelName + "]";
    }

    /**
     * Any value other than the four named recording modes maps to RECMODE_None.
     */
    public static String modeToString(int recMode) {
        switch (recMode) {
            case TRecMode.RECMODE_Recording:
                return "RECMODE_Recording";
            case TRecMode.RECMODE_TempRecording:
                return "RECMODE_TempRecording";
            case TRecMode.RECMODE_CopyRecording:
                return "RECMODE_CopyRecording";
            case TRecMode.RECMODE_KeyWaiting:
                return "RECMODE_KeyWaiting";
            default:
                break;
        }
        return "RECMODE_None";
    }
}
