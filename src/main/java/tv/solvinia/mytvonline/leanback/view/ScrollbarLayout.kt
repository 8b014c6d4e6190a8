/*
 * Draws a scrollbar thumb for a list whose item count and container height are supplied by the
 * caller. setScrollBarHeight must run before setScrollBarPosition, because it stores the item
 * count, the thumb height and the pixel step per scrolled item that positioning reads. The math
 * subtracts 10 + 1 rows that need no scrolling and keeps the selection 5 rows below the top, so
 * the thumb moves only for positions between those limits. Moves animate over 50 ms unless they
 * wrap between the first and last item.
 */
package tv.solvinia.mytvonline.leanback.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import kotlin.math.max
import kotlin.math.min

import tv.solvinia.mytvonline.real.R

class ScrollbarLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object

    private val SCROLLBAR: View by lazy { findViewById(R.id.scroll) }
    private val ANIMATOR by lazy {
        ValueAnimator().apply {
            addUpdateListener { animation: ValueAnimator -> SCROLLBAR.y = animation.animatedValue as Float }
            duration = 50
        }
    }

    private val MIN_ITEM_HEIGHT by lazy { resources.getDimensionPixelOffset(R.dimen.live_classic_item_layout_height) }

    private var itemCount = 0
    private var scrollbarHeight = 0
    private var oneStepSize = 0f
    private var prevPosition = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_scrollbar, this)
        // One-shot listener: after the first layout pass it requests another layout of the thumb,
        // then unregisters itself.
        SCROLLBAR.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                SCROLLBAR.requestLayout()
                SCROLLBAR.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    fun setScrollBarHeight(itemCount: Int, height: Int) {
        this.itemCount = itemCount

        // For example, 31 items give 20 scroll steps, while 11 or fewer items give 0, which makes
        // both the thumb height and the step 0.
        val itemForScroll = max(itemCount - 10 - 1, 0)
        scrollbarHeight = getScrollbarHeight(itemForScroll, height)
        oneStepSize = getOneStepSize(itemForScroll, scrollbarHeight, height)

        SCROLLBAR.run {
            layoutParams = layoutParams.apply {
                this.height = scrollbarHeight
            }
        }
    }

    /**
     * childrenPosition : [0, itemCount - 1]
     */
    fun setScrollBarPosition(childrenPosition: Int, isAnim: Boolean) {
        // A wrap from last to first, or first to last, jumps without animation.
        val isBottomTopMove = (prevPosition == itemCount - 1 && childrenPosition == 0)
                || (prevPosition == 0 && childrenPosition == itemCount - 1)

        // With 31 items, position 3 gives 0, position 12 gives 7, and position 30 gives min(25,
        // 20) = 20. With fewer than 11 items pos goes negative, but the step is 0, so dy stays 0.
        val pos = min(max(childrenPosition - 5, 0), itemCount - 10 - 1)

        val dy = oneStepSize * pos
        prevPosition = childrenPosition

        // Skips the move when the thumb is already at the target.
        if (dy != SCROLLBAR.y) {
            setScrollbarY(dy, if (isBottomTopMove) false else isAnim)
        }
    }

    private fun setScrollbarY(targetY: Float, isAnim: Boolean) {
        if (isAnim) {
            ANIMATOR.run {
                setFloatValues(SCROLLBAR.y, targetY)
                start()
            }
        } else {
            // Cancelling first stops a running animation from overwriting the direct assignment on
            // its next frame.
            ANIMATOR.cancel()
            SCROLLBAR.y = targetY
        }
    }

    /**
     * @param itemCount = All items size - 10 - 1
     */
    private fun getScrollbarHeight(itemCount: Int, containerHeight: Int): Int {
        return if (itemCount <= 0) {
            0
        } else {
            // Example with a minimum of 60 px, 900 px of container and 20 steps: 60 / 3 * 20 =
            // 400, so the thumb is 500 px tall. The thumb shrinks as the count grows but never
            // goes below the minimum.
            val result = (containerHeight - MIN_ITEM_HEIGHT / (itemCount.toFloat() / 10 + 1) * itemCount.toFloat()).toInt()
            max(MIN_ITEM_HEIGHT, result)
        }
    }

    /**
     * @param itemCount = All items size - 10 - 1
     */
    private fun getOneStepSize(itemCount: Int, scrollbarHeight: Int, containerHeight: Int): Float {
        // Spreads the free track over the steps, so the last step puts the thumb's bottom at the
        // container's bottom. With the numbers above, (900 - 500) / 20 = 20 px, and 20 steps give
        // 400 + 500 = 900.
        return if (itemCount <= 0) 0f else (containerHeight.toFloat() - scrollbarHeight) / itemCount.toFloat()
    }
}
