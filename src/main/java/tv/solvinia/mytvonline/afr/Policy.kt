/*
 * Maps a source frame rate to the display rates worth trying, most preferred first.
 */
package tv.solvinia.mytvonline.afr

import tv.solvinia.mytvonline.common.util.Clog

abstract class Policy {

    /**
     * For 25, 30 and 29.97, the doubled rate comes first; for example, 25.0 gives [50.0, 25.0].
     * Fractional rates put the nearby integer rate last. Any other value gives an empty list,
     * which AfrManagerImpl treats as not supported.
     */
    open fun convertFrameRate(frameRate: Double): ArrayList<Double> {
        val ret = arrayListOf<Double>()

        if (frameRate == 25.0) {        // 25.0
            ret.add(50.0)
            ret.add(25.0)
        } else if (frameRate == 30.0) {     // 30.0
            ret.add(60.0)
            ret.add(30.0)
        } else if (frameRate == 24.0) { // 24.0
            ret.add(24.0)
        } else if (frameRate == 50.0) { // 50.0
            ret.add(50.0)
        } else if (frameRate == 60.0) { // 60.0
            ret.add(60.0)
        } else if (frameRate == 23.976) { // 23.976
            ret.add(23.976)
            ret.add(24.0)
        } else if (frameRate == 29.97) { // 29.97
            ret.add(59.94)
            ret.add(29.97)
            ret.add(30.0)
        } else if (frameRate == 59.94) { // 59.94
            ret.add(59.94)
            ret.add(60.0)
        }
        Clog.r(TAG, "convertFrameRate - frameRate: $frameRate, ret: $ret")
        return ret
    }


    companion object {
        private const val TAG = "Afr_Policy"
    }
}
