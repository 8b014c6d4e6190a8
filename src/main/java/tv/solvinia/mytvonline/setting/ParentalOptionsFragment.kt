/*
 * Builds the parental control settings list. PIN setting and adult group lock appear only while
 * the server is connected; the menu lock switch and menu lock PIN always appear. PIN changes open
 * dialogs on the host SettingsActivity. Toggling the adult group lock first needs a successful PIN
 * entry, while the menu lock switch flips at once.
 */
package tv.solvinia.mytvonline.setting

import androidx.fragment.app.FragmentManager

import java.util.ArrayList

import tv.solvinia.mytvonline.common.dialog.PinDialogFragment
import tv.solvinia.mytvonline.common.manager.ConnectionsManager
import tv.solvinia.mytvonline.common.manager.PrefManager
import tv.solvinia.mytvonline.real.R

class ParentalOptionsFragment : BaseSettingsFragment() {
    companion object {
        private const val ITEM_ID_PIN_SETTING = 3000
        private const val ITEM_ID_ADULT_GROUP = 3001
        private const val ITEM_ID_MENU_LOCK = 3002
        private const val ITEM_ID_MENU_LOCK_PIN = 3003
    }

    override fun newItems(): ArrayList<SettingsItem> {
        val items = ArrayList<SettingsItem>()

        // Both server-related items are skipped when the server is not connected. In that case the
        // list holds only the two menu lock items.
        if (ConnectionsManager.getInstance().isServerConnected()) {
            items.add(
                SettingsItem(
                    ITEM_ID_PIN_SETTING,
                    0,
                    getString(R.string.settings_title_pin_setting),
                    getString(
                        R.string.settings_detail_info_pin_setting
                    ),
                    R.drawable.ic_lock
                )
            )
            // The ValueGetter reads PrefManager each time the value is asked for, so the shown
            // state follows the stored flag.
            items.add(
                SettingsItem(
                    ITEM_ID_ADULT_GROUP,
                    21,
                    getString(R.string.title_settings_lock_adult_group),
                    getString(R.string.description_settings_lock_adult_group),
                    R.drawable.ic_admin_panel_settings_24px,
                    object : ValueGetter {
                        override fun getValue(): String {
                            return getSwitchString(PrefManager.isAdultPinEnabled())
                        }
                    }
                )
            )
        }

        // Menu lock is stored as an int: 1 means on, and any other value, including the default 0,
        // reads as off.
        items.add(
            SettingsItem(
                ITEM_ID_MENU_LOCK,
                20,
                getString(R.string.settings_title_menu_lock_onoff),
                getString(R.string.settings_detail_info_menu_lock_onoff),
                R.drawable.ic_admin_panel_settings_24px,
                object : ValueGetter {
                    override fun getValue(): String {
                        return getSwitchString(
                            mPref.getInt(
                                "pref_settings_menu_lock_onoff",
                                0
                            )
                                    == 1
                        )
                    }
                }
            )
        )

        items.add(
            SettingsItem(
                ITEM_ID_MENU_LOCK_PIN,
                0,
                getString(R.string.settings_title_menu_lock_pin),
                getString(
                    R.string.settings_detail_info_menu_lock_pin
                ),
                R.drawable.ic_lock
            )
        )

        return items
    }

    override fun onItemClicked(item: SettingsItem) {
        when (item.id) {
            // The host activity must be a SettingsActivity, or the cast throws ClassCastException.
            ITEM_ID_PIN_SETTING -> {
                (requireActivity() as SettingsActivity).showPinChangeDialog(
                    PinDialogFragment.PinType.PARENTAL
                )
            }
            ITEM_ID_ADULT_GROUP -> {
                (requireActivity() as SettingsActivity).showPinDialog(
                    requireActivity().window.decorView,
                    object : PinDialogFragment.OnPinDismissListener {
                        // The flag changes only after a successful PIN entry; a cancelled or
                        // failed entry leaves it as it was.
                        override fun onDismiss(success: Boolean) {
                            if (success) {
                                // The new state is derived from the shown value. "off" enables the
                                // adult PIN, and any other value disables it.
                                PrefManager.setAdultPinEnabled(item.value == "off")
                                updateItem(item)
                            }
                        }
                    }, null, PinDialogFragment.PinType.PARENTAL
                )
            }
            ITEM_ID_MENU_LOCK -> {
                // Flips the stored int from the shown value: "off" stores 1, anything else stores
                // 0.
                mPref.putInt(
                    "pref_settings_menu_lock_onoff",
                    if (item.value == "off") 1
                    else 0
                )
                updateItem(item)
            }
            ITEM_ID_MENU_LOCK_PIN -> {
                (requireActivity() as SettingsActivity).showPinChangeDialog(
                    PinDialogFragment.PinType.MENU
                )
            }
        }
    }

    override fun handleMenuKey() {}

    override fun onTitleIconClicked() {
        // Pops down to and including the entry named after this class, which closes this screen.
        fragmentManager!!.popBackStackImmediate(
            "ParentalOptionsFragment",
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
    }

    override fun getIconId(): Int = R.drawable.ic_arrow_left

    override fun getTitleId(): Int = R.string.settings_title_parental_options

}
