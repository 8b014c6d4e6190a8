/*
 * Shows progress as a child view whose width is set to a fraction of this layout's width. Callers
 * either give a raw value against max, or a start, end and now time that is turned into whole
 * minutes. Width changes can be applied at once or animated over one second.
 */
package tv.solvinia.mytvonline.live.page

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import tv.solvinia.mytvonline.real.R

class EpgProgressView : FrameLayout {

    companion object {
        private const val EPG_PROGRESS_ANIM_DURING: Long = 1000
    }

    private val valueView by lazy {
        // The inflated layout must contain this view, and its layout params must be RelativeLayout
        // params for setProgressInternal.
        findViewById<View>(R.id.live_epg_progress_value)!!
    }

    private var mProgress = 0

    var max:Int = 1
        set(value) {
            field = value
            // Setting a new scale drops the stored progress value.
            mProgress = 0
        }


    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.layout_epg_progress_view, this, true)
    }

    @JvmOverloads
    fun setProgress(progress:Int, animate: Boolean = false) {
        mProgress = progress
        setProgressInternal(progress, animate)
    }

    fun getProgress(): Int {
        return mProgress
    }

    @JvmOverloads
    fun setProgress(startTime: Long, endTime: Long, nowTime:Long = System.currentTimeMillis(), animate: Boolean = true) {
        // Integer division truncates milliseconds to whole minutes. For example, a one-hour
        // program watched for 15 minutes gives max 60 and progress 15.
        val start = startTime / 60000
        val end = endTime / 60000
        val now = nowTime / 60000

        max = (end - start).toInt()

        val progress = when {
            // A time past the end is clamped to a full bar, and a time at or before the start
            // gives an empty bar.
            now > end -> max
            now <= start -> 0
            else -> (now - start).toInt()
        }

        setProgressInternal(progress, animate)
    }

    private fun setProgressInternal(progress:Int, animate: Boolean) {
        val progressRatio = progress.toFloat() / max
        // The view's current width is used, so before layout the bar width comes out as 0.
        val progressPx = (width * progressRatio).toInt()
        val lp = valueView.layoutParams as RelativeLayout.LayoutParams

        if (animate) {
            // The animation starts from the bar's present width. Each frame reassigns layoutParams
            // so that the new width is laid out.
            ValueAnimator.ofInt(lp.width, progressPx).apply {
                addUpdateListener {
                    val p = valueView.layoutParams
                    p.width = it.animatedValue as Int
                    valueView.layoutParams = p
                }
                duration = EPG_PROGRESS_ANIM_DURING
            }.start()
        } else {
            lp.width = progressPx
            valueView.layoutParams = lp
        }

        mProgress = progress
    }

}
