/*
 * Abstract base for PVR control. Subclasses implement the playback, trick-mode, time-shift and
 * recording operations. This class keeps a lock-guarded list of OnPvrListener observers and a
 * single relay, mOnPvrCallback, that fans events out to them and caches the latest time-shift
 * PlaybackTime for getTimeShiftPlaybackTime. Two helpers build RecordingStartData: one from an
 * alarm's schedule plus buffer minutes, and one from the EPG entry of the current live channel.
 */
package tv.solvinia.mytvonline.live.player.pvr;

import android.content.Context;

import java.util.ArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.manager.LiveManager;

public abstract class PvrController {
    /**
     * Every access locks on this list itself, so registration and dispatch running on different
     * threads do not interleave.
     */
    private final ArrayList<OnPvrListener> mOnPvrCallbacks = new ArrayList<>();
    /**
     * Parameter bundle filled by getAlarmRecordingStartData or getRecordingStartData. durationSec
     * is in seconds and startTimeMs is the wall-clock time when the data was built. The
     * package-private constructor keeps creation inside this package.
     */
    public static class RecordingStartData {
        public ServiceInfo serviceInfo;
        public String recordRootPath;
        public String eventName;
        public int durationSec;
        public long startTimeMs;

        RecordingStartData() {}

        @Override
        public String toString() {
            return "[RecordingStartData - recordRootPath:" + recordRootPath +
                    ", serviceInfo:" + serviceInfo +
                    ", eventName:" + eventName +
                    ", durationSec:" + durationSec +
                    ", startTimeMs: " + startTimeMs + "]";
        }
    }
    public abstract boolean isTimeShiftReady();

    public abstract boolean isPlaybackRunning();

    public abstract void setPlaybackStatus(int status);

    public abstract void setTrickMode(int mode);

    public abstract int getTrickMode();

    public abstract void setPlaybackPosition(int engineId, int curPosistionSec);

    public abstract void setPlaybackPositionToLive();

    public abstract void gotoLivePosition();

    public abstract boolean isRecording();

    public abstract RecordingStatus getRecStatus(int mode);

    public abstract RecordingStatus getNowRecordingStatus();

    public abstract int setRecordDuration(int engineId, int mode, int duration);


    /**
     * Adding is idempotent: a listener already present by equals is not added again, so it
     * receives each event once.
     */
    public final void registerOnPvrListener(OnPvrListener l) {
        synchronized (mOnPvrCallbacks) {
            if (!mOnPvrCallbacks.contains(l)) {
                mOnPvrCallbacks.add(l);
            }
        }
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public final void unregisterOnPvrListener(OnPvrListener l) {
        synchronized (mOnPvrCallbacks) {
            mOnPvrCallbacks.remove(l);
        }
    }

    /**
     * Starts as an all-zero snapshot. After the first time-shift update it holds the exact object
     * passed to onTimeShiftTimeUpdated, a shared reference rather than a copy.
     */
    public PlaybackTime mTimeShiftPlaybackTime = new PlaybackTime();

    public final PlaybackTime getTimeShiftPlaybackTime() {
        return mTimeShiftPlaybackTime;
    }

    /**
     * Forwards each overridden event to every registered listener in registration order while
     * holding the list lock. Events it does not override, such as playback start, position change
     * and the four-argument record callbacks, fall to the empty defaults and reach no listener.
     */
    public OnPvrListener mOnPvrCallback = new OnPvrListener() {
        @Override
        public void onPlaybackSpeedChanged(int trickMode, int playMode, int speed, int engineId) {
            synchronized (mOnPvrCallbacks) {
                for (OnPvrListener l : mOnPvrCallbacks) {
                    l.onPlaybackSpeedChanged(trickMode, playMode, speed, engineId);
                }
            }
        }

        @Override
        public void onPlaybackStopped(int trickMode, int playMode, int speed, int engineId, int prePlayMode) {
            synchronized (mOnPvrCallbacks) {
                for (OnPvrListener l : mOnPvrCallbacks) {
                    l.onPlaybackStopped(trickMode, playMode, speed, engineId, prePlayMode);
                }
            }
        }

        @Override
        public void onRecordStarted(int mode, int engineId, int serviceType, int serviceIndex, String channelUniqueId) {
            synchronized (mOnPvrCallbacks) {
                for (OnPvrListener l : mOnPvrCallbacks) {
                        l.onRecordStarted(mode, engineId, serviceType, serviceIndex, channelUniqueId);
                }
            }
        }

        @Override
        public void onRecordStopped(int mode, int engineId, int serviceType, int serviceIndex, String channelUniqueId) {
            synchronized (mOnPvrCallbacks) {
                for (OnPvrListener l : mOnPvrCallbacks) {
                    l.onRecordStopped(mode, engineId, serviceType, serviceIndex, channelUniqueId);
                }
            }
        }

        @Override
        public void onTimeShiftTimeUpdated(PlaybackTime playbackTime) {
            // The cache is replaced before the listeners run and outside the lock, so a listener
            // that calls getTimeShiftPlaybackTime during this callback sees this same update.
            mTimeShiftPlaybackTime = playbackTime;
            synchronized (mOnPvrCallbacks) {
                for (OnPvrListener l : mOnPvrCallbacks) {
                    l.onTimeShiftTimeUpdated(playbackTime);
                }
            }
        }

        @Override
        public void onRecordTimeUpdated(PlaybackTime playbackTime) {
            synchronized (mOnPvrCallbacks) {
                for (OnPvrListener l : mOnPvrCallbacks) {
                    l.onRecordTimeUpdated(playbackTime);
                }
            }
        }
    };

    public abstract int startRecord(Context context, String recordRootPath, boolean isTimeShift, boolean isRecBg);

    public abstract void stopRecord(int engineId);

    public abstract int startAlarmRecordBg(Context context, String recordRootPath, AlarmItem alarmItem,
                                     ServiceInfo serviceInfo, int startBufferTime, String channelUniqueId);

    public abstract int startAlarmRecord(Context context, String recordRootPath, AlarmItem alarmItem,
                                     ServiceInfo serviceInfo, int startBufferTime);

    /**
     * Computes a recording length in seconds: the alarm's duration plus startBufferTime minutes on
     * each side, shortened by however far the buffered start already lies in the past. Example: a
     * 60-minute alarm with a 2-minute buffer gives 3600 + 240 = 3840 s. If now is 5 minutes after
     * the alarm start, epgRecRemain is 300 + 120 = 420, so the result is 3420 s.
     */
    public RecordingStartData getAlarmRecordingStartData(String recordRootPath, AlarmItem alarmItem,
                                                         ServiceInfo serviceInfo, int startBufferTime) {

        long now = System.currentTimeMillis();
        // The buffer time is added before and after the alarm
        int recDuration = (int) (alarmItem.getAlarm().getDurationMs() / 1000) + startBufferTime * 2 * 60;

        int startTimeSec = (int) (alarmItem.getAlarm().getStartTimeMs() / 1000);
        int nowTimeSec = (int) (now / 1000) + startBufferTime * 60;

        // The difference is the number of seconds elapsed since alarm start minus the buffer. When
        // recording begins earlier than that, it is zero or negative and the full length is kept.
        int epgRecRemain = nowTimeSec - startTimeSec;
        if (epgRecRemain > 0) {
            recDuration -= epgRecRemain;
        }

        RecordingStartData ret = new RecordingStartData();
        ret.serviceInfo = serviceInfo;
        ret.recordRootPath = recordRootPath;
        ret.eventName = alarmItem.getAlarm().getEventName();
        ret.durationSec = recDuration;
        ret.startTimeMs = now;

        Clog.r("PvrController", "getAlarmRecordingStartData ret : " + ret);
        return ret;
    }

    /**
     * Picks the programme to record from the EPG entries returned for the channel at timeMs. The
     * first entry wins if it still has at least one minute left; otherwise the second wins if it
     * begins within the next minute. Returns null for an empty list or when neither applies, e.g.
     * the first entry ends in 30 s and the next starts 5 minutes later.
     */
    private  Epg getNowRecordingEpg(ServiceInfo channel, long timeMs) {
        ArrayList<Epg> epgList = EpgManager.getInstance().getChannelEpg(channel, timeMs, 2);
        if (epgList.isEmpty() == false) {
            if (epgList.get(0).getEndTimeMs() - timeMs >= 60000) {
                return epgList.get(0);
            } else if (epgList.size() > 1 && epgList.get(1).getStartTimeMs() - timeMs < 60000) {
                return epgList.get(1);
            }
        }
        return null;
    }

    /**
     * Builds start data for a recording of the channel that LiveManager reports as current. The
     * length runs until the chosen EPG entry ends; with no entry it is a fixed two hours, named
     * after the channel.
     */
    public RecordingStartData getRecordingStartData(String recordRootPath) {
        ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();

        long now = System.currentTimeMillis();
        Epg epg = getNowRecordingEpg(serviceInfo, now);

        RecordingStartData ret = new RecordingStartData();
        ret.serviceInfo = serviceInfo;
        ret.recordRootPath = recordRootPath;
        ret.startTimeMs = now;
        if (epg != null) {
            int durationSec = (int)((epg.getEndTimeMs() - now) / 1000);
            // Round up to a whole minute
            int remainder = durationSec % 60;
            // Example: 1501 s left gives a remainder of 1, so 1500 + 60 = 1560 s; an exact
            // multiple such as 1500 is kept unchanged.
            if (remainder > 0) {
                durationSec -= remainder;
                durationSec += 60;
            }
            ret.durationSec = durationSec;
            ret.eventName = epg.getName();
        } else {
            // 7200 s is two hours, used whenever getNowRecordingEpg finds no suitable programme.
            ret.durationSec = 7200;
            ret.eventName = serviceInfo.getName();
        }

        Clog.r("PvrController", "getRecordingStartData ret : " + ret);
        return ret;
    }

}
