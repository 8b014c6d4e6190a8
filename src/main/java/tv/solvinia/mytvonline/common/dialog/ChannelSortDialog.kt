package tv.solvinia.mytvonline.common.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.solvinia.mytvonline.common.manager.ConnectionsManager
import tv.solvinia.mytvonline.live.manager.LiveManager
import tv.solvinia.mytvonline.real.R

/**
 * Swallows every key, including Back, so the spinner cannot be dismissed by the user; it closes
 * only when the refresh finishes.
 */
class ChannelSortDialog : BaseDialog() {

    companion object {}

    private var refreshJob: Job? = null

    init {
        setOnKeyListener { _, _, _ -> true }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        ProgressBar(context).let { progressBar ->
            val spinnerWidth = progressBar.resources.getDimensionPixelSize(R.dimen.spinner_width)
            progressBar.layoutParams = ViewGroup.LayoutParams(spinnerWidth, spinnerWidth)
            return progressBar
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onStart() {
        super.onStart()
        // The channel refresh runs once, on the IO dispatcher so it stays off the main thread;
        // the dismiss is then switched back to Main because it touches the view hierarchy, and it
        // allows state loss because the app may have been left while the refresh ran.
        if (refreshJob != null) return
        refreshJob = CoroutineScope(Dispatchers.IO).launch {
            LiveManager.getInstance().refreshAllChannelList(ConnectionsManager.getInstance().dbId)
            launch(Dispatchers.Main) {
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        refreshJob?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
