/*
 * Wraps a leanback vertical grid of live channels, backed by a LiveClassicAdapter, together with a
 * ScrollbarLayout thumb that follows the grid's selection. Selection events move the thumb and are
 * then forwarded to an optional outside listener. Item insertions and removals, and changes to
 * this frame's height, recompute the thumb's size from the item count and the height. Position
 * lookups by ServiceInfo, row redraws and the short-EPG query all go through the adapter.
 */
package tv.solvinia.mytvonline.leanback.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max

import tv.solvinia.formulerlib.model.ServiceInfo
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.live.adapter.LiveClassicAdapter
import tv.solvinia.mytvonline.live.model.GroupItem
import tv.solvinia.mytvonline.real.R

class CustomScrollbarVerticalGrid @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object

    val adapter: LiveClassicAdapter by lazy { LiveClassicAdapter(context) }

    /**
     * Both views are looked up lazily because they exist only after init has inflated the layout
     * into this frame.
     */
    val gridView: LiveVerticalGridView by lazy { findViewById(R.id.vertical_grid) }
    private val scrollbarLayout: ScrollbarLayout by lazy { findViewById(R.id.layout_scrollbar) }

    /**
     * Called after the scrollbar has been updated, for every selection change, including position
     * -1.
     */
    var onChildViewHolderSelectedListener: OnChildViewHolderSelectedListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_custom_scrollbar_vertical_grid, this)

        gridView.setVerticalSpacing(resources.getDimension(R.dimen.live_classic_vertical_space).toInt())
        // ScrollbarLayout subtracts 10 + 1 from the item count in its own math, which matches this
        // page size of 11.
        gridView.setItemCountPerPage(11)
        gridView.addOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                // -1 means nothing is selected, so the thumb is left where it is.
                if (position != -1) {
                    scrollbarLayout.setScrollBarPosition(position, true)
                }

                onChildViewHolderSelectedListener?.onChildViewHolderSelected(parent, child, position, subposition)
            }
        })

        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                Clog.d("CustomScrollbarVerticalGrid", "onItemRangeInserted")
                handleChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                Clog.d("CustomScrollbarVerticalGrid", "onItemRangeRemoved")
                handleChanged()
            }

            // Acts only once the grid has a laid-out height; before that, onSizeChanged does the
            // first sizing.
            private fun handleChanged() {
                if (gridView.height > 0) {
                    refreshScrollbarContainerHeight(gridView.height)
                }
            }
        })

        gridView.adapter = adapter

        // Focus that lands on this frame is passed on to the grid, so key navigation reaches the
        // items.
        onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                gridView.requestFocus()
            }
        }
    }

    /**
     * Growth hides the thumb, and the first layout or a shrink shows and resizes it. For example,
     * 0 to 900 shows it and sizes it for 900, 900 to 600 resizes it for 600, 600 to 900 hides it
     * without resizing, and an unchanged height does nothing.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val point = Point()
        display.getSize(point)

        Clog.d("CustomScrollbarVerticalGrid", "onSizeChanged - h: $h, y:${point.y}, oldh: $oldh")

        if (oldh > 0 && oldh < h) {
            scrollbarLayout.visibility = View.INVISIBLE
        } else if (oldh == 0 && h > 0) {
            scrollbarLayout.visibility = View.VISIBLE
            refreshScrollbarContainerHeight(h)
        } else if (oldh > 0 && h < oldh) {
            scrollbarLayout.visibility = View.VISIBLE
            refreshScrollbarContainerHeight(h)
        }
    }

    /**
     * Reports the inner grid's focus, since focus given to this frame is moved into the grid.
     */
    override fun hasFocus(): Boolean {
        return gridView.hasFocus()
    }

    var selectedPosition: Int
        get() = gridView.selectedPosition
        set(position) {
            // Negative values are clamped to 0, so a negative lookup result selects the first
            // item.
            gridView.selectedPosition = max(position, 0)
        }

    fun setSelectedPosition(serviceInfo: ServiceInfo) {
        selectedPosition = findPosition(serviceInfo)
    }

    fun findPosition(serviceInfo: ServiceInfo): Int {
        return adapter.findPosition(serviceInfo)
    }

    /**
     * Rebinds only the two rows for from and to, not the whole list.
     */
    fun changeSelectedPosition(from: ServiceInfo, to: ServiceInfo) {
        adapter.notifyItemChanged(adapter.findPosition(from))
        adapter.notifyItemChanged(adapter.findPosition(to))
    }

    /**
     * Rebinds every row in place without a structural change, so the data observer above is not
     * triggered and the thumb keeps its size.
     */
    fun notifyAdapter() {
        if (adapter.itemCount > 0) {
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        }
    }

    fun getServicesNeedRequestShortEpg(): ArrayList<Long> {
        // The window starts at the current selection and spans one page of 11 rows; the adapter
        // decides which services in it qualify.
        return adapter.getServicesNeedRequestShortEpg(selectedPosition, gridView.itemCountPerPage)
    }

    fun getChannelAdapterGroup(): GroupItem? {
        return adapter.getGroup()
    }

    /**
     * Height must be set before position, because setScrollBarHeight stores the item count and
     * step size that setScrollBarPosition reads; the position jump is not animated.
     */
    fun refreshScrollbarContainerHeight(height: Int) {
        scrollbarLayout.setScrollBarHeight(adapter.itemCount, height)
        scrollbarLayout.setScrollBarPosition(selectedPosition, false)
    }
}
