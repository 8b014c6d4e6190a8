/*
 * Horizontal progress bar that uses the app's own progress drawable. The two-argument constructor
 * supplies the platform horizontal progress bar style.
 */
package tv.solvinia.mytvonline.live.page

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

import tv.solvinia.mytvonline.real.R

class EpgProgress : ProgressBar {
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        android.R.attr.progressBarStyleHorizontal
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        progressDrawable = resources.getDrawable(R.drawable.new_live_info_progress, null)
    }
}
