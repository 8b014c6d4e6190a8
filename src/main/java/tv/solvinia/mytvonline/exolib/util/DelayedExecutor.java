/*
 * Runs execute for one item at a time on a Handler looper and keeps only the newest request. start
 * hands an item to the handler. Once execute returns true the executor stays busy until complete,
 * cancel, or a release message sent delayMs later clears it. A start that arrives while busy
 * replaces the waiting item, which runs as soon as the busy state ends. All of this state is
 * changed only in handleMessage, on the looper passed in or on a thread created here.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public abstract class DelayedExecutor<E> {

    public static final int WHAT_PRE_EXECUTE = 0;
    public static final int WHAT_POST_EXECUTE = 2;
    public static final int WHAT_CANCEL_EXECUTE = 3;

    public final long delayMs;
    public Handler handler;
    public HandlerThread handlerThread;
    public boolean busy;
    /**
     * Newest item waiting to run; while the executor is busy, each new start overwrites it.
     */
    public E pending;

    public abstract boolean execute(E params);

    public DelayedExecutor() {
        this(1000L);
    }

    public DelayedExecutor(long delayMs) {
        this(delayMs, null);
    }

    public DelayedExecutor(long delayMs, Looper looper) {
        System.currentTimeMillis();
        this.delayMs = delayMs;
        if (looper == null) {
            handlerThread = new HandlerThread("DelayedExcutor", 5);
            handlerThread.start();
            looper = handlerThread.getLooper();
        }
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_PRE_EXECUTE: {
                        // Overwrites any item still waiting, then tries to run it at once.
                        pending = (E)msg.obj;
                        executePending();
                        break;
                    }
                    // 1: delayed release posted after a successful execute
                    case 1:
                    // Both the timed release and an explicit complete end the busy state and then
                    // run any item that arrived meanwhile.
                    case WHAT_POST_EXECUTE: {
                        setBusy(false);
                        executePending();
                        break;
                    }
                    case WHAT_CANCEL_EXECUTE: {
                        pending = null;
                        setBusy(false);
                        break;
                    }
                }
                super.handleMessage(msg);
            }

            void executePending() {
                if (pending != null) {
                    if (busy == false) {
                        // A false result drops the item and leaves the executor idle; true marks
                        // it busy.
                        if (execute(pending)) {
                            // Example: with the default 1000 ms, a run that never calls complete
                            // is released one second after it started; a delay of 0 or less leaves
                            // it busy until complete or cancel.
                            if (delayMs > 0) {
                                removeMessages(1);
                                sendEmptyMessageDelayed(1, delayMs);
                            }
                            setBusy(true);
                        }
                        // Cleared whether or not execute succeeded, so a rejected item is not
                        // retried.
                        pending = null;
                    }
                }
            }
        };
        this.busy = false;
    }

    public void complete() {
        // Removes the pending release and any earlier complete so only one release message is
        // queued.
        handler.removeMessages(1);
        handler.removeMessages(WHAT_POST_EXECUTE);
        handler.sendEmptyMessage(WHAT_POST_EXECUTE);
    }

    private boolean setBusy(boolean busy) {
        return this.busy = busy;
    }

    public void start(E params) {
        // Removes starts not yet handled, so only the latest params reach the handler.
        handler.removeMessages(WHAT_PRE_EXECUTE);
        handler.sendMessage(handler.obtainMessage(WHAT_PRE_EXECUTE, params));
    }

    public void cancel() {
        handler.removeMessages(1);
        handler.removeMessages(WHAT_POST_EXECUTE);
        // Discards the waiting item and clears busy without executing anything.
        handler.sendEmptyMessage(WHAT_CANCEL_EXECUTE);
    }

    /**
     * Quits the handler thread this executor started once its queued messages are handled. A
     * looper passed in is left running.
     */
    public void release() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }
}
