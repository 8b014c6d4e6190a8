/*
 * Shows a notice that counts down and then reboots the device through MolUtils.rebootDevice, or
 * reboots at once when OK is pressed. The countdown runs on a Handler: onResume posts
 * TimeoutRunnable, which rewrites the message and reposts itself every second, and onPause removes
 * it so no tick fires while the dialog is paused.
 */
package tv.solvinia.mytvonline.common.dialog

import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import tv.solvinia.mytvonline.common.util.MolUtils
import tv.solvinia.mytvonline.real.R

class RebootDialog(activity: FragmentActivity) : OneButtonDialog(
    activity.getString(R.string.notice),
    activity.getString(R.string.codec_reboot_msg, 5),
    null,
    activity.getString(R.string.ok),
    null
) {
    companion object

    val handler = Handler()
    private val runnable = TimeoutRunnable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHoldLastSelectMode(true)

        // Consumes every key except DPAD_CENTER, so only the center key gets through to the
        // button.
        setOnKeyListener { _, _, event ->
            return@setOnKeyListener (event.keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
        }

        setButtonEventListener(object : IButtonEventListener {
            override fun onButtonClicked(id: Int) {
                // Drops the pending tick so the countdown cannot trigger a second reboot.
                handler.removeCallbacksAndMessages(null)
                reboot()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        handler.post(runnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
    }

    inner class TimeoutRunnable : Runnable {
        /**
         * Kept across pause and resume, so the count picks up where it stopped. Runs show 5, 4, 3,
         * 2, 1 and 0, and the seventh run, about six seconds after the first, reboots.
         */
        private var timeoutSec = 5

        override fun run() {
            if (timeoutSec >= 0) {
                setMessage(getString(R.string.codec_reboot_msg, timeoutSec))
                timeoutSec--
                handler.postDelayed(this, 1000 /* 1sec */)
            } else {
                reboot()
            }
        }
    }

    private fun reboot() {
        MolUtils.rebootDevice(requireActivity())
    }
}
