/*
 * Holds the latest AFR state code with the requested rate, the converted rate and a format-change
 * flag. Only code in the same module can change them, through set, which replaces all four
 * together. The companion groups the codes: idle and running count as waiting, three codes count
 * as failed, and only 0 counts as enabled.
 */
package tv.solvinia.mytvonline.afr

class AfrState {
    var state: Int = STATE_IDLE
        private set
    var requestedFrameRate = 0.0
        private set
    var convertedFrameRate = 0.0
        private set
    var isFormatChanged = false
        private set

    internal fun set(state: Int, requestedFrameRate: Double, convertedFrameRate: Double, isFormatChanged: Boolean) {
        this.state = state
        this.requestedFrameRate = requestedFrameRate
        this.convertedFrameRate = convertedFrameRate
        this.isFormatChanged = isFormatChanged
    }

    override fun toString(): String {
        return "AfrState[state: ${stateToString(state)}, frameRate: $requestedFrameRate, convertedFrameRate: $convertedFrameRate]"
    }

    val isIdle:Boolean
        get() = isIdle(state)

    val isWaiting:Boolean
        get() = isWaiting(state)

    companion object {
        // Enabled is the only non-negative code; every other listed code is negative.
        const val STATE_ENABLED = 0
        const val STATE_RUNNING = -2
        const val STATE_IDLE = -3
        const val STATE_FAILED = -4
        const val STATE_FAILED_TO_GET_FRAME_RATE = -5
        const val STATE_NOT_SUPPORTED = -6

        fun isIdle(state: Int): Boolean {
            return (state == STATE_IDLE)
        }

        @JvmStatic
        fun isWaiting(state: Int): Boolean {
            // True both before any rate is handled and while a rate is still being fetched.
            return (state == STATE_IDLE || state == STATE_RUNNING)
        }

        @JvmStatic
        fun isFailed(state: Int): Boolean {
            // Covers an invalid rate, a rate the getter never delivered, and the not-supported
            // state set by AfrManagerImpl or on HDMI unplug.
            return (state == STATE_FAILED || state == STATE_FAILED_TO_GET_FRAME_RATE ||
                state == STATE_NOT_SUPPORTED)
        }

        @JvmStatic
        fun isEnabled(state: Int): Boolean {
            return (state == STATE_ENABLED)
        }

        @JvmStatic
        fun stateToString(state: Int): String {
            return when (state) {
                STATE_ENABLED -> "AfrState.STATE_ENABLED"
                STATE_RUNNING -> "AfrState.STATE_RUNNING"
                STATE_IDLE -> "AfrState.STATE_IDLE"
                STATE_FAILED -> "AfrState.STATE_FAILED"
                STATE_FAILED_TO_GET_FRAME_RATE -> "AfrState.STATE_FAILED_TO_GET_FRAME_RATE"
                STATE_NOT_SUPPORTED -> "STATE_NOT_SUPPORTED"
                else -> "STATE_UNKNOWN"
            }
        }
    }
}
