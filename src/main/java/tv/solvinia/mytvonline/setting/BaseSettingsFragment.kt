/*
 * Base class for settings screens that show a title bar with one icon button above a vertical list
 * of SettingsItem rows. onCreateView builds the list from newItems(). It then wires selection,
 * click and long-click events to the subclass hooks and to the hosting SettingsActivity's
 * itemEventListener. onStart fills in the title, icon and icon text from the subclass getters.
 * Focus moves to the list after its first layout, and dispatchKeyEvent moves it between the icon
 * and the list with the up and down keys.
 */
package tv.solvinia.mytvonline.setting

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import tv.solvinia.mytvonline.IDispatchKeyEvent
import tv.solvinia.mytvonline.common.dialog.CommonDialog
import tv.solvinia.mytvonline.common.manager.PrefManager
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.common.view.CommonMenuTitleView
import tv.solvinia.mytvonline.real.R
import tv.solvinia.mytvonline.setting.fragment.SettingListAdapter

abstract class BaseSettingsFragment : Fragment(), IDispatchKeyEvent {
    val mPref: PrefManager = PrefManager.getInstance()!!

    lateinit var mTitleView: CommonMenuTitleView
    lateinit var mVerticalGridView: VerticalGridView
    lateinit var mRecyclerAdapter: SettingListAdapter

    /**
     * Filled by newItems() in onCreateView and passed to the adapter; updateItem edits it in
     * place, and the selection and click handlers index into it.
     */
    var items: ArrayList<SettingsItem> = arrayListOf()

    /**
     * Last dialog shown through showDialog, kept so that the next call can dismiss it first.
     */
    private var mCurrentDialog: CommonDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Clog.r(TAG, "onCreateView")

        val rootView = inflater.inflate(R.layout.fragment_settings_list, container, false)
        rootView.setBackgroundColor(resources.getColor(R.color.category_list_bg, null))

        mTitleView = rootView.findViewById<View>(R.id.title_container) as CommonMenuTitleView
        mTitleView.setTitleEventListener(object : CommonMenuTitleView.ITitleEventListener {
            override fun onIconBtnClicked() {
                Clog.r(TAG, "onTitleIconClicked")
                onTitleIconClicked()
            }
        })

        items = newItems()
        mRecyclerAdapter = SettingListAdapter(items)

        mVerticalGridView = rootView.findViewById<View>(R.id.vertical_grid) as VerticalGridView
        mVerticalGridView.adapter = mRecyclerAdapter
        mVerticalGridView.setVerticalSpacing(
            resources.getDimension(R.dimen.settings_list_item_vertical_spacing).toInt()
        )
        mVerticalGridView.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder, position: Int, subPosition: Int) {
                // The grid reports -1 when no row is selected; that case is skipped so that items
                // is never indexed with it.
                if (position != -1) {
                    Clog.r(TAG, "onItemSelected : $position")
                    (requireActivity() as SettingsActivity).itemEventListener.onItemSelected(position, items[position])
                }
            }
        })
        mVerticalGridView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Removes itself first, so focus moves to the list only once, after the first
                // layout, and not on every later layout change.
                mVerticalGridView.removeOnLayoutChangeListener(this)

                mTitleView.clearIconBtnFocus()
                mVerticalGridView.requestFocus()
            }
        })

        mRecyclerAdapter.setAdapterListener(object : SettingListAdapter.AdapterListener {
            override fun onItemClick(holderPos: Int) {
                // holderPos goes through getPosition, which matches it against item ids, so the
                // item is found by id rather than by list index.
                val item = items[getPosition(holderPos)]
                onItemClicked(item)
            }

            override fun onItemLongClick(holderPos: Int): Boolean {
                val item = items[getPosition(holderPos)]
                Clog.d(TAG, "onItemLongClick - $item")

                onItemLongClicked(item)
                // Returning true consumes the long press.
                return true
            }
        })

        return rootView
    }

    override fun onStart() {
        super.onStart()
        Clog.r(TAG, "onStart")
        mTitleView.setTitleText(getTitleId())
        mTitleView.setIconBtnIcon(getIconId())
        val iconTextId = getIconTextId()
        // The default -1 from getIconTextId becomes an empty icon title.
        mTitleView.setIconBtnTitle(if (iconTextId >= 0) getString(iconTextId) else "")
    }

    abstract fun getTitleId(): Int

    abstract fun getIconId(): Int

    /**
     * Subclasses return a string resource id; any negative value leaves the icon button without
     * text.
     */
    open fun getIconTextId(): Int = -1

    abstract fun newItems(): ArrayList<SettingsItem>

    abstract fun onItemClicked(item: SettingsItem)

    open fun onItemLongClicked(item: SettingsItem) {
    }

    abstract fun onTitleIconClicked()

    // Moves focus between the title icon button and the first list item
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only key-down events are handled; other actions, and keys whose condition does not hold,
        // return false so that normal dispatch continues.
        if (event!!.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (mTitleView.hasIconBtnFocus()) {
                        mTitleView.clearIconBtnFocus()
                        mVerticalGridView.requestFocus()
                        // Row 0 is reported as selected to the activity; items must not be empty
                        // here.
                        val item = items[0]
                        (requireActivity() as SettingsActivity).itemEventListener.onItemSelected(0, item)
                        return true
                    }
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Up leaves the list only from the top row; from any other row the grid
                    // handles the key itself.
                    if (mVerticalGridView.selectedPosition == 0) {
                        mVerticalGridView.clearFocus()
                        mTitleView.requestIconBtnFocus()
                        (requireActivity() as SettingsActivity).itemEventListener.onTitleIconSelected()
                        return true
                    }
                }

                KeyEvent.KEYCODE_MENU -> {
                    // The menu key is always consumed, whatever handleMenuKey does.
                    handleMenuKey()
                    return true
                }
            }
        }
        return false
    }

    abstract fun handleMenuKey()

    fun showDialog(dialog: CommonDialog, dialogTag: String) {
        // Dismisses the dialog still held, so that only the newest dialog shown through this
        // method is tracked.
        mCurrentDialog?.dismiss()
        mCurrentDialog = dialog

        mCurrentDialog!!.showDialog(requireFragmentManager(), dialogTag, requireActivity())
    }

    /**
     * Resets the title to the generic settings string, not to getTitleId(), and then refreshes the
     * title view.
     */
    fun onLanguageChanged() {
        mTitleView.setTitleText(R.string.settings)
        mTitleView.refresh()
    }

    fun setSelectedPosition(position: Int) {
        // Negative positions, such as the -1 that getPosition returns when no id matches, are
        // ignored.
        if (position >= 0) {
            mVerticalGridView.requestFocus()
            mVerticalGridView.setSelectedPosition(position)
        }
    }

    fun updateItem(item: SettingsItem) {
        // Replaces only the first item whose id matches and refreshes that row; if no id matches,
        // nothing changes.
        for (idx in items.indices) {
            if (items[idx].id == item.id) {
                items[idx] = item
                mRecyclerAdapter.notifyItemChanged(idx)
                break
            }
        }
    }

    /**
     * Treats holderPos as an item id and returns that item's index in items.
     */
    fun getPosition(holderPos: Int) = getPosition(items, holderPos)

    companion object {
        const val TAG = "BaseSettingsFragment"

        // Linear scan that returns the index of the first item with this id, or -1. For example,
        // ids [3, 7, 9] with id 7 give 1.
        fun getPosition(items: ArrayList<SettingsItem>, id: Int): Int {
            val size = items.size
            var position = 0
            while (position < size) {
                if (items[position].id == id) {
                    return position
                }
                position++
            }
            return -1
        }

        fun getSwitchString(value: Boolean) = if (value) "on" else "off";
    }
}
