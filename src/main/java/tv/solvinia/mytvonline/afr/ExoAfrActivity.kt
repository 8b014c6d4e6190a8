/*
 * Adds HDMI hot-plug and app-switch handling to the AFR activity. The HDMI broadcast's state extra
 * is passed to the AfrManager. Moving to the launcher or another Android app restores the display
 * rate and then stops AFR through the activity's handler. Stopping an IAfrFragment marks AFR as
 * ready.
 */
package tv.solvinia.mytvonline.afr

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.Fragment
import tv.solvinia.formulerlib.config.TAppState
import tv.solvinia.mytvonline.common.util.Clog

abstract class ExoAfrActivity : BaseAfrActivity() {

    open fun isReceiveVideoTrackEventUntilOnDestroy(): Boolean {
        return false
    }

    open fun onEnableVideoTrack() {

    }

    open fun onDisableVideoTrack() {

    }

    override fun onPostFragmentStopped(f: Fragment) {
        if (f is IAfrFragment) {
            Clog.r(TAG, "onPostFragmentStopped - IAfrFragment")
            mIsAfrReady = true
        }
    }

    override fun getIntentFilter(): IntentFilter {
        return super.getIntentFilter().also {
            it.addAction("android.intent.action.HDMI_PLUGGED")
        }
    }

    override fun handleBroadcastReceived(context: Context?, intent: Intent) {
        if ("android.intent.action.HDMI_PLUGGED" == intent.action) {
            // A missing extra counts as plugged, which AfrManager ignores.
            val plugged = intent.getBooleanExtra("state", true)
            Clog.r(TAG, "received HDMI_PLUGGED - plugged: $plugged")
            mAfrManager.onHdmiChanged(plugged)
        }
    }


    override fun handleTvStateChanged(currentState: Int, previousState: Int) {
        Clog.r(TAG, "handleTvStateChanged - state : $currentState")
        if (currentState == TAppState.STATE_Launcher ||
            currentState == TAppState.STATE_AndroidApp) {
            // The restore runs right away while the stop is posted, and the idle check is made
            // only when the posted task runs.
            mAfrManager.restoreFrameRate(false)

            mHandler.post {
                if (!mAfrManager.afrState.isIdle) {
                    //stop afr.
                    mAfrManager.stop()
                }
            }
        }
    }


    companion object {
        private const val TAG = "ExoAfrActivity"
    }
}
