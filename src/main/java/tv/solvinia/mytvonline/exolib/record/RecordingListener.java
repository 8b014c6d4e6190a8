/*
 * Callbacks for recording and time-shift events: start, stop, pause, resume, readiness, read
 * overflow and status with sizes. The REASON constants label why recording stopped.
 */
package tv.solvinia.mytvonline.exolib.record;

public interface RecordingListener {
    int REASON_PLAYER = 0;
    int REASON_USER = 1;
    int REASON_IOERROR = 2;

    void onStartRecording(int recordMode, boolean isResume, String path);

    void onStopRecording(int reason, String path, int segmentCount);

    void onResumeListener(int code, String timeShiftPath);

    void onPauseListener(int code, String timeShiftPath);

    void onSuccessReadyPlay(long timeNow);

    void onReadOverflow();

    void onUpdateStatus(int code, long lastTimeShiftTime, long totalFileSize);
}
