/*
 * Applies a frame rate through AfrBinder by taking the policy's candidate rates in order and using
 * the first one the display reports as supported; when none match, it restores the display
 * instead.
 */
package tv.solvinia.mytvonline.afr

class AfrManagerImpl : AfrManager() {

    /**
     * Returns -1.0 when no candidate is supported; for example, 29.97 with only 60 and 30
     * supported tries 59.94 and 29.97, then picks 30.0.
     */
    private fun convertFrameRate(frameRate: Double): Double {
        var fps = -1.0
        var available = AfrBinder.getSupportedFrameRates()
        for (ref in policy.convertFrameRate(frameRate)) {
            if (available.contains(ref)) {
                fps = ref
                break
            }
        }
        return fps
    }

    override fun setFrameRate(frameRate: Double): AfrState {
        val fps = convertFrameRate(frameRate)
        var afrState: Int
        val videoFormatChanged: Boolean

        if (fps >= 0.0) {
            afrState = AfrState.STATE_ENABLED
            nextFrameRate = fps
            videoFormatChanged = AfrBinder.setFrameRate(fps)
        } else {
            afrState = AfrState.STATE_NOT_SUPPORTED
            videoFormatChanged = restoreFrameRate(true)
        }
        // In the unsupported case the returned converted rate is -1.0.
        return AfrState().also {
            it.set(afrState, frameRate, fps, videoFormatChanged)
        }
    }

    override fun restoreFrameRate(restoreNoMode: Boolean): Boolean {
        return AfrBinder.restoreFrameRate(restoreNoMode)
    }
}
