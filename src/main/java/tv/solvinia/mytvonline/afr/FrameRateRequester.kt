/*
 * Polls a FrameRateGetter on its own handler thread. It reports the first listed rate, or a
 * failure after repeated misses, to registered listeners, again through that thread's queue. Each
 * request replaces the pending runnable with a fresh one, so the retry count restarts at zero.
 */
package tv.solvinia.mytvonline.afr

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CopyOnWriteArrayList

internal class FrameRateRequester {

    private val handlerThread = HandlerThread("HT_$TAG")
    /**
     * The thread starts on first use of this handler, which can come from stop as well as from
     * request.
     */
    private val workHandler: Handler by lazy {
        handlerThread.also {
            it.start()
        }.let {
            Handler(it.looper)
        }
    }
    internal val listeners =  CopyOnWriteArrayList<OnFrameRateListener>()

    /**
     * Placeholder with no getter; it serves only as a removeCallbacks target, because request
     * replaces it before posting.
     */
    private var runnable: FrameRateRunnable = FrameRateRunnable(null)

    fun request(frameRateGetter: FrameRateGetter) {
        workHandler.removeCallbacks(runnable)
        runnable = FrameRateRunnable(frameRateGetter)
        workHandler.post(runnable)
    }

    fun stop() {
        // Clears pending retries and listener posts that have not run yet.
        workHandler.removeCallbacksAndMessages(null)
    }

    fun registerOnFrameRateListener(listener: OnFrameRateListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun unregisterOnFrameRateListener(listener: OnFrameRateListener) {
        listeners.remove(listener)
    }

    inner class FrameRateRunnable(private val frameRateGetter: FrameRateGetter?) : Runnable {
        private var retryCount = 0
        private var debugFlag = true

        override fun run() {
            val fpsGot = frameRateGetter!!.getFrameRate()

            if (AfrManager.isValidFrameRate(fpsGot)) {
                if (debugFlag) {
                    workHandler.post {
                        for (listener in listeners) {
                            listener.onFrameRateUpdated(fpsGot)
                        }
                    }
                }
            } else {
                // delay to wait frame rate
                if (retryCount <= 50) {
                    // Retries every 100 ms while retryCount is 0 to 50, giving 51 delays (about
                    // 5.1 s); the next miss after that reports failure.
                    workHandler.postDelayed(this, 100)
                    retryCount++
                } else {
                    // failed
                    workHandler.post {
                        for (listener in listeners) {
                            listener.onFailed()
                        }
                    }
                }
            }
        }
    }

    interface OnFrameRateListener {
        fun onFrameRateUpdated(frameRate: Double)
        fun onFailed()
    }

    companion object {
        private const val TAG = "FrameRateRequester"
    }
}
