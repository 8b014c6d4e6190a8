/*
 * Sets the sports-mode buffer threshold to 4000 ms. After the player enters sports mode, it polls
 * the player's last PTS difference every 100 ms and stops sports mode once the difference falls to
 * 4000 ms or less. Other messages are passed to the base handler, and this handler's message code
 * differs from the base codes. Only stop in the base class removes these polls.
 */
package tv.solvinia.mytvonline.live;

import android.os.Looper;
import android.os.Message;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.player.LivePlayer;

public class SportsModeHandler extends BaseSportModeHandler {
    private static final String TAG = "SportsModeHandler";

    private static final int MSG_PTS_BUFFER_CHECK = 0x10000;
    private static final int MIN_LAST_PTS_DIFF_TIME_MS = 4000;

    public SportsModeHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PTS_BUFFER_CHECK:
                LivePlayer livePlayer = (LivePlayer) msg.obj;
                Clog.r(TAG, "MSG_PTS_BUFFER_CHECK - getLastPtsDiffTime: " + livePlayer.getLastPtsDiffTime());
                // The check is strictly greater than the threshold, while the base class starts
                // sports mode at 4000 ms or more. For example, 4500 ms keeps polling, while
                // exactly 4000 ms stops at the first poll.
                if (livePlayer.getLastPtsDiffTime() > getMinLastPtsBufferTimeMs()) {
                    sendMessageDelayed(obtainMessage(MSG_PTS_BUFFER_CHECK, livePlayer), 100);
                } else {
                    livePlayer.stopSportsMode();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    @Override
    void runSportsModeInternal(LivePlayer livePlayer) {
        super.runSportsModeInternal(livePlayer);

        // The player object rides in msg.obj, so each poll re-posts the same player.
        sendMessageDelayed(obtainMessage(MSG_PTS_BUFFER_CHECK, livePlayer), 100);
    }

    @Override
    int getMinLastPtsBufferTimeMs() {
        return MIN_LAST_PTS_DIFF_TIME_MS;
    }
}
