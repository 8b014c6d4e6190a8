/*
 * Helpers that tell whether the caller is on the main thread, and that run a Runnable at once when
 * already on a Handler's looper or else post it.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil
{
    public static final boolean isRunningOnUiThread() {
        return Looper.getMainLooper().getThread()
                == java.lang.Thread.currentThread();
    }
    public static void postOrRun(Handler handler, Runnable runnable) {
        postOrRun(handler, runnable, 0);
    }
    public static void postOrRun(Handler handler, Runnable runnable, long delay) {
        // When the Runnable runs inline, the delay is ignored.
        if(handler.getLooper() == Looper.myLooper())
            runnable.run();
        else
            handler.postDelayed(runnable,delay);
    }
}
