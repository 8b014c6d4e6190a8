/*
 * Shows a floating menu beside a selected group row, with an arrow pointing back at that row.
 * onCreateView fills a MenuAdapter from two parallel resource arrays, one of icons and one of
 * titles. initListView then wires the list, and setViewsTopY places the list and the arrow from
 * the row's window position. getListViewTopY may flip the list upward and move mArrowPosition to
 * the last row. Item clicks are passed on to mOnItemClickListener, which the caller sets.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import tv.solvinia.mytvonline.real.R

/**
 * mSelectedGroupItemView is the row the menu anchors to. mGroupListViewBottomY is the lowest
 * window y the menu may reach before it is placed upward instead.
 */
class MenuDialog(
    private val mSelectedGroupItemView: View,
    private val mGroupListViewBottomY: Int,
    viewToAttachBlur: ViewGroup,
    blurTargetView: ViewGroup,
    blurAlpha: Float
) : FavEditorBaseDialogFragment(
    viewToAttachBlur,
    blurTargetView,
    blurAlpha,
) {

    class ItemData(val iconId: Int, val title: String)


    class MenuAdapter : BaseAdapter() {
        private val items = mutableListOf<ItemData>()
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses convertView when given, otherwise inflates, which needs a non-null parent. The
         * first row gets the top background, the last row the bottom one, and the rest the middle
         * one. With a single item, position 0 is checked first, so it gets the top background.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View = convertView ?: (parent!!.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater).inflate(
                R.layout.list_item_fav_edit_menu, parent, false
            )

            val imageView = view.findViewById<ImageView>(R.id.image_view)
            imageView.setImageDrawable(
                imageView.resources.getDrawable(
                    items[position].iconId, null
                )
            )
            val textView = view.findViewById<TextView>(R.id.text_view)
            textView.text = items[position].title
            if (position == 0) {
                view.setBackgroundResource(R.drawable.selector_fav_edit_menu_item_top)
            } else if (position == items.size - 1) {
                view.setBackgroundResource(R.drawable.selector_fav_edit_menu_item_bottom)
            } else {
                view.setBackgroundResource(R.drawable.selector_fav_edit_menu_item)
            }
            return view
        }

        fun add(iconId: Int, title: String) {
            items.add(
                ItemData(
                    iconId,
                    title
                )
            )
        }

    }

    /**
     * Read lazily, so the lookup happens on first use, which is inside getListViewTopY during
     * onCreateView.
     */
    private val mItemHeight: Int by lazy {
        resources.getDimensionPixelSize(R.dimen.fav_edit_menu_list_item_height)
    }


    /**
     * Index of the menu row the arrow lines up with. It stays 0 unless getListViewTopY flips the
     * list, which sets it to the last index.
     */
    private var mArrowPosition: Int = 0
    private lateinit var mImageViewArrow: ImageView

    private lateinit var mListView: ListView
    var mOnItemClickListener: AdapterView.OnItemClickListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.layout_favorite_menu, container)

        mImageViewArrow = root.findViewById(R.id.image_view_arrow)
        mListView = root.findViewById(R.id.list_view)

        val menuAdapter = MenuAdapter()
        // The title count drives the loop. getResourceId yields -1 for a missing icon entry, and
        // the TypedArray is recycled once read.
        val typedArray = resources.obtainTypedArray(R.array.fav_edit_menu_icons)
        val strings = resources.getStringArray(R.array.fav_edit_menu_titles)
        for (i in strings.indices) {
            menuAdapter.add(typedArray.getResourceId(i, -1), strings[i])
        }
        typedArray.recycle()
        initListView(menuAdapter)
        // Must run after initListView, because the list height is computed from the adapter's
        // count.
        setViewsTopY()
        return root
    }

    override fun onResume() {
        super.onResume()
        // Puts focus in the list so key navigation starts inside the menu.
        mListView.requestFocus()
    }

    private fun initListView(menuAdapter: MenuAdapter) {
        mListView.adapter = menuAdapter
        mListView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Uses the highlighted arrow only while the selected row is the one the arrow
                // points from.
                mImageViewArrow.setImageDrawable(
                    context!!.getDrawable(
                        if (position == mArrowPosition) R.drawable.ic_fav_edit_left_arrow_selected
                        else R.drawable.ic_fav_edit_left_arrow
                    )
                )
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        mListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                mOnItemClickListener?.onItemClick(parent, view, position, id)
            }
        }
    }

    private fun getListViewTopY(selectedGroupItemTopY: Float, selectedGroupItemHeight: Float): Float {
        // Example: with rows 60 px high and 5 items, the height is 300. With a row top of 800, a
        // row height of 80 and a bottom limit of 1000, 1100 exceeds 1000. The top is then 800 −
        // 300 + 80 = 580, so the list ends level with the row's bottom at 880.
        val listViewHeight: Float = (mItemHeight * mListView.adapter.count).toFloat()
        if (selectedGroupItemTopY + listViewHeight > mGroupListViewBottomY) {
            // Set arrow position to last for aligning center of arrow to selected item
            mArrowPosition = mListView.adapter.count - 1
            return (selectedGroupItemTopY - listViewHeight
                    + selectedGroupItemHeight)
        }
        return selectedGroupItemTopY
    }

    private fun setViewsTopY() {
        val location = IntArray(2)
        mSelectedGroupItemView.getLocationInWindow(location)

        val selectedGroupItemTopY: Float = location[1].toFloat()

        val listViewTopY = getListViewTopY(selectedGroupItemTopY, mSelectedGroupItemView.height.toFloat())
        mListView.y = listViewTopY

        // Centres the arrow on the first menu row, or on the last row when flipped, using the
        // anchor row's bottom minus half a row height (integer halving).
        if (mArrowPosition <= 0) {
            mImageViewArrow.y = (mListView.y + mItemHeight / 2)
        } else {
            mImageViewArrow.y = (selectedGroupItemTopY + mSelectedGroupItemView.height - mItemHeight / 2)
        }
    }

    /**
     * Setter alternative to assigning mOnItemClickListener directly. Clicks before it is set are
     * dropped by the safe call.
     */
    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener) {
        this.mOnItemClickListener = listener
    }


}
