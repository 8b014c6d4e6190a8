/*
 * Drives automatic frame rate matching: a start call sets the state to running and gets a source
 * rate, either directly or by polling a FrameRateGetter through FrameRateRequester. When the AFR
 * preference is on, a valid rate goes to the subclass's setFrameRate. Each state change is stored
 * in afrState and then pushed to every registered listener. Results from the requester's worker
 * thread are first posted to the main looper. stop, release and an HDMI unplug return the state to
 * idle or not supported.
 */
package tv.solvinia.mytvonline.afr

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import tv.solvinia.mytvonline.common.manager.PrefManager
import tv.solvinia.mytvonline.common.util.Clog

abstract class AfrManager {

    interface OnAfrListener {
        fun onAfrStateChanged(state: Int, frameRate: Double, convertedFpsGot: Double, videoFormatChanged: Boolean)
    }

    /**
     * Written only by subclasses (AfrManagerImpl stores the converted rate it applies); this class
     * never reads it.
     */
    var nextFrameRate: Double = 0.0
    val afrState: AfrState = AfrState()
    val policy = PolicyImpl()

    private val callbacks = CopyOnWriteArrayList<OnAfrListener>()
    private val frameRateRequester = FrameRateRequester()
    /**
     * Rate results and failures are re-posted to the main looper, so state changes and listener
     * calls happen on the main thread.
     */
    private val onFrameRateListener = object : FrameRateRequester.OnFrameRateListener {
        override fun onFrameRateUpdated(frameRate: Double) {
            Clog.r(TAG, "onFrameRateUpdated: $frameRate")
            handler.post {
                handleFrameRate(frameRate)
            }
        }

        override fun onFailed() {
            Clog.r(TAG, "failed to get frame rate")
            handler.post {
                // Checked when the posted task runs, so a failure arriving after stop leaves the
                // state idle.
                if (!afrState.isIdle) {
                    changeAfrState(AfrState.STATE_FAILED_TO_GET_FRAME_RATE, 0.0, 0.0, false)
                }
            }
        }
    }

    init {
        frameRateRequester.registerOnFrameRateListener(onFrameRateListener)
    }

    /**
     * Unregisters from the requester before stopping, and clears listeners only after stop, so
     * they still receive the change to idle.
     */
    fun release() {
        Clog.r(TAG, "release")
        frameRateRequester.unregisterOnFrameRateListener(onFrameRateListener)
        if (!afrState.isIdle) {
            stop()
        }
        callbacks.clear()
    }

    /**
     * Handles the rate synchronously on the caller's thread, so listeners see running and then the
     * result within this one call.
     */
    fun start(frameRate: Double) {
        Clog.r(TAG, "start - frameRate : $frameRate")
        changeAfrState(AfrState.STATE_RUNNING, frameRate, 0.0, false)
        handleFrameRate(frameRate)
    }

    /**
     * Listeners see running at once; the rate result or failure arrives later on the main thread
     * through onFrameRateListener.
     */
    fun start(frameRateGetter: FrameRateGetter) {
        Clog.r(TAG, "start")
        changeAfrState(AfrState.STATE_RUNNING, 0.0, 0.0, false)
        frameRateRequester.request(frameRateGetter)
    }

    fun stop() {
        Clog.r(TAG, "stop")
        frameRateRequester.stop()
        // Drops rate results already posted to the main thread but not yet run, so a stale rate
        // cannot be applied after the change to idle.
        handler.removeCallbacksAndMessages(null)
        changeAfrState(AfrState.STATE_IDLE, 0.0, 0.0, false)
    }

    private fun changeAfrState(state: Int, frameRate: Double, fpsGot: Double, fpsChanged: Boolean) {
        afrState.set(state, frameRate, fpsGot, fpsChanged)
        for (callback in callbacks) {
            callback.onAfrStateChanged(state, frameRate, fpsGot, fpsChanged)
        }
    }

    /**
     * There are three outcomes. A rate not in FPS_ARRAY gives failed with rate 0. A valid rate
     * with the preference off gives enabled, converted rate 0 and no format change. Otherwise the
     * subclass result supplies the state, converted rate and format flag, while the requested rate
     * is kept; for example, 25.0 makes AfrManagerImpl try 50.0 and then 25.0.
     */
    private fun handleFrameRate(frameRate: Double) {
        var fps = frameRate
        var fpsGot = 0.0
        var afrState = AfrState.STATE_ENABLED
        var needWaitEvent = false

        if (!isValidFrameRate(frameRate)) {
            afrState = AfrState.STATE_FAILED
            fps = 0.0
        } else {
            if (isAfrSettingsEnabled()) {
                val ret = setFrameRate(frameRate)
                fpsGot = ret.convertedFrameRate
                afrState = ret.state
                needWaitEvent = ret.isFormatChanged
            }
        }
        changeAfrState(afrState, fps, fpsGot, needWaitEvent)
    }

    fun onHdmiChanged(plugged: Boolean) {

        // Only an unplug acts: idle first if running, then the display rate is restored, then not
        // supported, so listeners see both changes in that order; plugged events are ignored.
        if (!plugged) {
            if (!afrState.isIdle) {
                // stop afr
                stop()
            }
            restoreFrameRate(true)
            changeAfrState(AfrState.STATE_NOT_SUPPORTED, 0.0, 0.0, false)
        }
    }

    abstract fun setFrameRate(frameRate: Double): AfrState

    abstract fun restoreFrameRate(restoreNoMode: Boolean): Boolean

    fun registerAfrListener(listener: OnAfrListener) {
        // Duplicate registrations are ignored; the copy-on-write list lets a listener unregister
        // during a callback.
        if (!callbacks.contains(listener)) {
            callbacks.add(listener)
        }
    }

    fun unregisterAfrListener(listener: OnAfrListener) {
        callbacks.remove(listener)
    }

    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    companion object {
        private const val TAG = "AfrManager"

        /**
         * Parallel by index to STRING_FPS_ARRAY; both must keep the same order and length for
         * frameRateToString.
         */
        @JvmField
        val FPS_ARRAY = doubleArrayOf(60.0, 59.94, 50.0, 30.0, 29.97, 25.0, 24.0, 23.976)
        @JvmField
        val STRING_FPS_ARRAY = arrayOf("60.0", "59.94", "50.0", "30.0", "29.97", "25.0", "24.0", "23.976")

        @JvmStatic
        fun isAfrSettingsEnabled(): Boolean {
            // Off unless the stored int is exactly 1; an unset preference reads as 0 and counts as
            // off.
            return PrefManager.getInstance().getInt("pref_afr_enabled", 0) == 1
        }

        /**
         * Uses exact double comparison, so a value such as 23.98 or 59.9401 is rejected; only the
         * eight listed values pass.
         */
        fun isValidFrameRate(frameRate: Double): Boolean {
            for (ref in FPS_ARRAY) {
                if (frameRate == ref) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun frameRateToString(frameRate: Double): String {
            for (i in FPS_ARRAY.indices) {
                if (frameRate == FPS_ARRAY[i]) {
                    return STRING_FPS_ARRAY[i]
                }
            }
            return ""
        }
    }
}
