/*
 * Decides, on a Looper's thread, when a live channel may switch into sports mode. The messages
 * queued on this Handler double as state. A pending MSG_CHECK means polling is in progress. A
 * pending MSG_COOL_DOWN means sports mode ran in the last 10 s. A pending MSG_LIMIT_COOL_DOWN
 * means startCheck has been called and stopRunning has not. Polling reads the listener's strength
 * once a second until it is at least 1 outside cooldown, then calls onSportsModeAvailable once and
 * stops. runSportsMode starts the cooldown, and when the cooldown expires while the session flag
 * is still pending, polling restarts.
 */
package tv.solvinia.mytvonline.live;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.player.LivePlayer;

public abstract class BaseSportModeHandler extends Handler {

    private static final String TAG = "BaseSportModeHandler";

    private static final int MSG_CHECK = 0x01000;
    private static final int MSG_COOL_DOWN = 0x02000;
    private static final int MSG_LIMIT_COOL_DOWN = 0x03000;

    private static final long CHECK_DELAY_MS = 1000;
    private static final long COOL_DOWN_DELAY_MS = 10000;
    /**
     * At Integer.MAX_VALUE ms, about 24.8 days, this message works only as a flag read with
     * hasMessages. If it ever fires, it re-posts itself.
     */
    private static final long COOL_DOWN_LIMIT_DELAY_MS = Integer.MAX_VALUE;

    public interface SportsModeListener {
        int getStrength();
        void onSportsModeAvailable();
    }

    private SportsModeListener mCallback;
    private ServiceInfo mLastChannel;
    /**
     * This holds the last polled strength. It is reset to 0 by clearCheck, stopRunning and stop,
     * so availability has to be earned again by a new poll.
     */
    private int mLastBufferStrength;

    public BaseSportModeHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK:
                if (mCallback != null) {
                    mLastBufferStrength = mCallback.getStrength();
                }

                Clog.r(TAG, "MSG_CHECK - mLastBufferStrength: " + mLastBufferStrength);

                // A strength of 1 or more outside cooldown ends polling after a single
                // notification. Any other case re-polls in 1 s, and without a listener the
                // strength stays at its last value.
                if (mLastBufferStrength >= 1 && !hasMessages(MSG_COOL_DOWN)) {
                    if (mCallback != null) {
                        mCallback.onSportsModeAvailable();
                    }
                } else {
                    sendEmptyMessageDelayed(MSG_CHECK, CHECK_DELAY_MS);
                }
                break;
            case MSG_COOL_DOWN:
                Clog.r(TAG, "MSG_COOL_DOWN - start check");
                // If stopRunning removed the session flag during the cooldown, nothing restarts.
                // If clearCheck ran instead, the flag survives and polling resumes.
                if (hasMessages(MSG_LIMIT_COOL_DOWN)) {
                    sendEmptyMessage(MSG_CHECK);
                }
                break;
            case MSG_LIMIT_COOL_DOWN:
                sendEmptyMessageDelayed(MSG_LIMIT_COOL_DOWN, COOL_DOWN_LIMIT_DELAY_MS);
                break;
        }
    }

    public boolean runSportsMode(ServiceInfo selectedChannel, long lastPtsBufferMs, LivePlayer livePlayer) {
        boolean isAvailable = isRunSportsModeAvailable();
        Clog.r(TAG, "runSportsMode - isAvailable: " + isAvailable + ", lastPtsDiffTime: " + lastPtsBufferMs);
        if (isAvailable) {
            // The cooldown starts whenever sports mode is available, even when the buffered time
            // is below the subclass minimum and nothing runs. For example, with a 4000 ms minimum,
            // 3000 ms starts only the 10 s cooldown.
            if (lastPtsBufferMs >= getMinLastPtsBufferTimeMs()) {
                runSportsModeInternal(livePlayer);
            }
            sendEmptyMessageDelayed(MSG_COOL_DOWN, COOL_DOWN_DELAY_MS);
        }

        mLastChannel = selectedChannel;

        return isAvailable;
    }

    void runSportsModeInternal(LivePlayer livePlayer) {
        livePlayer.runSportsMode();
    }

    public boolean isRunSportsModeAvailable() {
        return !hasMessages(MSG_COOL_DOWN) && mLastBufferStrength >= 1;
    }

    public void startCheck(ServiceInfo serviceInfo) {

        Clog.r(TAG, "startCheck");
        // The session flag is re-posted so exactly one copy is pending.
        removeMessages(MSG_LIMIT_COOL_DOWN);
        sendEmptyMessageDelayed(MSG_LIMIT_COOL_DOWN, COOL_DOWN_LIMIT_DELAY_MS);

        // serviceInfo must be non-null. Switching to a different channel cancels any running
        // cooldown, so the new channel is checked at once.
        if (!serviceInfo.equals(mLastChannel)) {
            // reset sports mode check
            removeMessages(MSG_COOL_DOWN);
        }

        if (hasMessages(MSG_COOL_DOWN)) {
            Clog.r(TAG, "startCheck - now cool down");
        } else if (!hasMessages(MSG_CHECK)) {
            sendEmptyMessage(MSG_CHECK);
        } else {
            Clog.r(TAG, "startCheck - already checking");
        }
    }

    abstract int getMinLastPtsBufferTimeMs();

    public void clearCheck() {
        Clog.r(TAG, "clearCheck");
        removeMessages(MSG_CHECK);
        mLastBufferStrength = 0;
    }

    public void stopRunning() {
        Clog.r(TAG, "stopRunning");
        removeMessages(MSG_LIMIT_COOL_DOWN);
        removeMessages(MSG_CHECK);
        mLastBufferStrength = 0;
    }

    public void stop() {
        Clog.r(TAG, "stop");
        // This removes every message, including the subclass's own, and forgets the last channel.
        removeCallbacksAndMessages(null);
        mLastChannel = null;
        mLastBufferStrength = 0;
    }

    public void setSportsModeListener(SportsModeListener callback) {
        mCallback = callback;
    }
}
