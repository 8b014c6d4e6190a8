/*
 * Schedules a single delayed callback on a Handler and lets it be cancelled; calling setup again
 * replaces any pending callback.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

public class TimeBomb {
    public boolean cancelled;

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (TimeBomb.this) {
                // Drops a message that was already delivered after cancel set the flag.
                if (cancelled) {
                    return;
                }
                ((TimeBomb.Callback) msg.obj).fire();
                cancelled = false;
            }
        }
    };

    public interface Callback {
        void fire();
    }

    public void cancel() {
        cancelled = true;
        handler.removeMessages(1);
    }

    public void setup(int delayMillis, Callback callback) {
        cancel();
        cancelled = false;
        handler.sendMessageDelayed(handler.obtainMessage(1, callback), delayMillis);
    }
}
