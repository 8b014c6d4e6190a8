/*
 * Frame layout that stops focus from leaving the settings list toward the start side. The start
 * side is left in left-to-right layouts and right in right-to-left ones. Returning the grid itself
 * keeps focus inside it.
 */
package tv.solvinia.mytvonline.setting

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.leanback.widget.VerticalGridView
import tv.solvinia.mytvonline.real.R

class CustomFocusFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = -1
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Looked up by id on first use, so the grid must already be a descendant when the first focus
     * search runs.
     */
    private val verticalGridView: VerticalGridView by lazy {
        findViewById<View>(R.id.vertical_grid) as VerticalGridView
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // focused must not be null; its layout direction decides which arrow points toward the
        // start side.
        val isRtl = (ViewCompat.getLayoutDirection(focused!!) == ViewCompat.LAYOUT_DIRECTION_RTL)
        val arrowStart = if (isRtl) View.FOCUS_RIGHT else View.FOCUS_LEFT
        if (direction == arrowStart && verticalGridView.hasFocus()) {
            // focus at setting item doesn't move toward the start side
            return verticalGridView
        }
        return super.focusSearch(focused, direction)
    }

    companion object
}
