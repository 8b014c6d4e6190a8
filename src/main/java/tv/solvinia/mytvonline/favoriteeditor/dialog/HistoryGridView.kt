/*
 * A vertical grid that owns its HistoryAdapter and sizes its own height to the item count times
 * one item height. The height is recomputed on a full adapter change, on attach to a window, and
 * whenever an item animation finishes or animations are ended. This keeps the height in step with
 * the list as items come and go.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import tv.solvinia.mytvonline.favoriteeditor.BaseVerticalGridView
import tv.solvinia.mytvonline.real.R

class HistoryGridView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleArr: Int = 0
) : BaseVerticalGridView(context, attrs, defStyleArr) {
    val historyAdapter = HistoryAdapter()
    /**
     * Only onChanged is overridden, so item-range notifications do not trigger a resize here.
     */
    val observer: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateHeight()
        }
    }

    init {
        adapter = historyAdapter
        historyAdapter.registerAdapterDataObserver(observer)
        itemAnimator = object : DefaultItemAnimator() {
            override fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder) {
                updateHeight()
            }
            override fun endAnimations() {
                super.endAnimations()
                updateHeight()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateHeight()
    }

    fun updateHeight() {
        val itemHeight = resources.getDimensionPixelSize(R.dimen.fav_edit_ch_item_height)

        // For example, 4 items at an item height of 60px give 240px, and an empty adapter gives 0.
        // This needs layoutParams to be non-null when it runs.
        layoutParams.height = historyAdapter.itemCount * itemHeight
        invalidate()
    }

    /**
     * Assumes a valid selection and casts the item at selectedPosition to String; it throws if
     * that item is not a String.
     */
    fun getSelectedItem() = historyAdapter.items[selectedPosition] as String
}
