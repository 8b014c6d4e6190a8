/*
 * Settings screen with a hidden service action: typing a fixed four-digit code shows a wait
 * message and progress, registers a notify listener with MOLTvManager and starts the CPU repair on
 * a background thread. The listener forwards only the CpuRepair notification to UiHandler, which
 * handles it on the main thread. The handler hides the progress, unregisters the listener, toasts
 * any error text and, when the result is 0, reboots the device four seconds later.
 */
package tv.solvinia.mytvonline.setting

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import java.lang.ref.WeakReference

import tv.solvinia.formulerlib.config.TTVNotifyMessage
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.common.util.MolUtils
import tv.solvinia.mytvonline.real.R
import tv.solvinia.mytvonline.tvservice.MOLTvManager
import tv.solvinia.mytvonline.tvservice.OnNotifyListener

@Suppress("PrivatePropertyName", "PrivateClassMemberNamingConvention")
class SettingsActivity : BaseSettingsActivity() {

    private val mProgressTextView: TextView by lazy { findViewById<TextView>(R.id.loading_text) }
    private val mHandler: UiHandler by lazy { UiHandler(this@SettingsActivity) }
    /**
     * Digits typed toward the hidden code; replaced with a new buffer after four digits or on any
     * other key-down.
     */
    private var mHiddenKey: StringBuffer = StringBuffer()

    companion object {
        private const val TAG = "SettingsActivity"
        // These share UiHandler's what-space with NOTIFYMSG_SYSTEM_CpuRepair, so they must differ
        // from it or the earlier when branch would take its messages.
        private const val MULTI_CUT_REPAIR_RESULT = 1
        private const val MULTI_CUT_REPAIR_SUCCESS = 2
        private const val MULTI_PROGRESS_HIDE = 16
    }

    /**
     * Holds the activity weakly so queued messages don't keep it alive. Messages that arrive after
     * it was collected are ignored.
     */
    private class UiHandler(activity: SettingsActivity) : Handler() {
        private val weakActivity: WeakReference<SettingsActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MULTI_CUT_REPAIR_RESULT -> weakActivity.get()?.handleCpuRepairResult(msg.obj as String)
                MULTI_CUT_REPAIR_SUCCESS -> weakActivity.get()?.handleCpuRepairSuccess()
                MULTI_PROGRESS_HIDE -> weakActivity.get()?.handleProgressHide()

                // CPU repair notification from the TV service
                TTVNotifyMessage.NOTIFYMSG_SYSTEM_CpuRepair -> {
                    val bundle = msg.obj as Bundle?
                    weakActivity.get()?.handleNotifySystemCpuRepair(bundle)
                }
            }
        }
    }

    private val mNotifyListener = object : OnNotifyListener {
        override fun onNotifyMessageReceived(type: Int, bundle: Bundle?) {
            if (type == TTVNotifyMessage.NOTIFYMSG_SYSTEM_CpuRepair) {
                // The type is reused as what and the bundle as obj, so UiHandler's CpuRepair
                // branch receives it.
                mHandler.sendMessage(mHandler.obtainMessage(type, bundle))
            }
        }
    }

    override fun dispatchKeyEventInternal(event: KeyEvent): Boolean {
        val eventAction = event.action
        val keyCode = event.keyCode
        if (eventAction == KeyEvent.ACTION_DOWN) {
            if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
                // KEYCODE_3 minus KEYCODE_0 gives 3, which is appended as text.
                mHiddenKey.append(keyCode - KeyEvent.KEYCODE_0)
                val hiddenKey: String = mHiddenKey.toString()
                Clog.r(TAG, "intputKeyInfo = $hiddenKey")

                // To enter the password, you need 4 numbers
                if (hiddenKey.length == 4) {
                    if (hiddenKey == "0330") {
                        showCpuRepairDialog()
                    }
                    mHiddenKey = StringBuffer()
                }
                // Digit key-downs are consumed and never reach the base class.
                return true
            } else {
                //if the character is not a number, the entered number is initialized.
                mHiddenKey = StringBuffer()
            }
        }
        // Non-digit keys and all key-up events go on to the base handling.
        return super.dispatchKeyEventInternal(event)
    }

    private fun showCpuRepairDialog() {
        Clog.r(TAG, "showCpuRepairDialog")
        try {
            val waitMsg = getString(R.string.please_wait)

            mProgressTextView.visibility = View.VISIBLE
            mProgressTextView.text = waitMsg
            progress.visibility = View.VISIBLE

            // Added before the repair starts so that the reply cannot be missed.
            MOLTvManager.getInstance().addNotifyListener(mNotifyListener)

            // The result comes back only through the notify listener, never from this thread.
            Thread {
                MOLTvManager.getInstance().appCpuRepair()
            }.start()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener)
        super.onDestroy()
    }

    private fun handleProgressHide() {
        if (progress.isShown) {
            progress.visibility = View.GONE
        }
    }

    private fun handleCpuRepairResult(msg: String) {
        progress.visibility = View.GONE
        Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_SHORT).show()
    }

    private fun handleCpuRepairSuccess() {
        progress.visibility = View.GONE
        MolUtils.rebootDevice(this@SettingsActivity)
    }

    private fun handleNotifySystemCpuRepair(bundle: Bundle?) {
        progress.visibility = View.GONE
        // Dropped after the first reply, so each repair run needs a new showCpuRepairDialog call
        // to hear back.
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener)
        if (bundle != null) {
            try {
                val result = bundle.getInt("result")
                val otpErrMsg = bundle.getString("otp_err_msg")
                Clog.r(TAG, "handleNotifySystemCpuRepair - otp_err_msg = $otpErrMsg")
                if (otpErrMsg != null) {
                    // Posted rather than shown directly, so the toast appears on a later handler
                    // pass.
                    mHandler.sendMessage(mHandler.obtainMessage(MULTI_CUT_REPAIR_RESULT, otpErrMsg))
                }
                if (result == 0) {
                    // With result 0, the reboot runs 4000 ms later, after any error toast has been
                    // queued.
                    mHandler.sendEmptyMessageDelayed(MULTI_CUT_REPAIR_SUCCESS, 4000)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
