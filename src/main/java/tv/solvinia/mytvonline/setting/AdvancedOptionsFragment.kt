/*
 * Builds the advanced settings list from a single MAC item. Its value is read from the
 * pref_mac_address preference, and is empty when that is unset. A click on the item passes its
 * current value to the modify-MAC dialog of the hosting SettingsActivity. The menu key is ignored,
 * and the title icon pops this fragment's back-stack entry.
 */
package tv.solvinia.mytvonline.setting

import androidx.fragment.app.FragmentManager

import java.util.ArrayList

import tv.solvinia.mytvonline.real.R

/**
 * Advanced options, opened by a long press on the reset item: the custom MAC address prefix.
 */
class AdvancedOptionsFragment : BaseSettingsFragment() {
    companion object {
        private const val ITEM_ID_MAC_PREFIX = 4000
    }

    override fun newItems(): ArrayList<SettingsItem> {
        val items = ArrayList<SettingsItem>()
        items.add(
            SettingsItem(
                ITEM_ID_MAC_PREFIX,
                0,
                getString(R.string.mac),
                getString(R.string.settings_detail_info_modify_mac),
                R.drawable.ic_admin_panel_settings_24px,
                object : ValueGetter {
                    override fun getValue(): String = mPref.getString("pref_mac_address", "")
                }
            )
        )
        return items
    }

    override fun onItemClicked(item: SettingsItem) {
        // The cast requires the host to be a SettingsActivity; any other host throws
        // ClassCastException.
        if (item.id == ITEM_ID_MAC_PREFIX) {
            (requireActivity() as SettingsActivity).showModifyMacDialog(item.value)
        }
    }

    override fun handleMenuKey() {}

    override fun onTitleIconClicked() {
        // POP_BACK_STACK_INCLUSIVE removes the entry named AdvancedOptionsFragment together with
        // everything above it. If no entry has that name, nothing is popped.
        fragmentManager!!.popBackStackImmediate(
            "AdvancedOptionsFragment",
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
    }

    override fun getIconId(): Int = R.drawable.ic_arrow_left

    override fun getTitleId(): Int = R.string.settings_title_advanced_options
}
