/*
 * Shows the ac3_content_alert notice with OK and Cancel buttons and a do-not-show-again check box.
 * OK (which 0) shows the loading state, blocks further keys, opens the market through
 * MolUtils.startMarket4Audio, then dismisses. Any other button dismisses after turning off the
 * setting with setAskSwCodecEnabled(false), but only if the box is checked.
 */
package tv.solvinia.mytvonline.common.dialog

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import tv.solvinia.mytvonline.common.manager.PrefManager
import tv.solvinia.mytvonline.common.util.MolUtils
import tv.solvinia.mytvonline.real.R

class TrackRestrictedDialog(activity: FragmentActivity) : TwoButtonWithCheckBoxDialog(
    activity.getString(R.string.notice),
    activity.getString(R.string.ac3_content_alert),
    null,
    activity.getString(R.string.ok),
    activity.getString(R.string.cancel),
    0,
    null,
    activity.getString(R.string.do_not_show_again),
    false,
    null
) {
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHoldLastSelectMode(true)

        setOnButtonClickListener(object : OnButtonClickListener {
            override fun onButtonClicked(which: Int, isChecked: Boolean) {
                when (which) {
                    0 -> {
                        // Loading is shown before the market is started, so the dialog gives
                        // feedback while that call runs.
                        onLoading(true)

                        setOnKeyListener { _, _, _ -> true } // prevent user key event

                        MolUtils.startMarket4Audio(context)
                        dismiss()
                    }
                    else -> {
                        // An unchecked box leaves the preference as it was, so the notice can
                        // appear again.
                        if (isChecked) {
                            PrefManager.getInstance().setAskSwCodecEnabled(false)
                        }
                        dismiss()
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
