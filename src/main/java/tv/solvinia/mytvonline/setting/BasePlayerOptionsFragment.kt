/*
 * Builds a player options settings screen and keeps its stored preferences in step with the rows
 * it shows. newItems creates a SettingsItem for each option, and each item's ValueGetter reads the
 * current value from mPref or ExternalPlayerManager. onItemClicked routes a click by item type:
 * type 20 toggles a switch, type 30 opens a list dialog built by the inner Dialogs helper, and
 * type 10 with id 1004 pushes the online subtitle screen. Every dialog listener writes the choice
 * back and then calls updateItem so the row reads its value again. newItems uses
 * externalPlayerManager, which is only assigned in onCreate, so it must run after onCreate.
 */
package tv.solvinia.mytvonline.setting

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import tv.solvinia.mytvonline.afr.AfrManagerImpl
import tv.solvinia.mytvonline.common.dialog.CommonDialog
import tv.solvinia.mytvonline.common.dialog.ListDialog
import tv.solvinia.mytvonline.common.model.ListDialogItem
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.onlineSubtitle.OnlineSubtitlePolicy
import tv.solvinia.mytvonline.real.R
import tv.solvinia.mytvonline.vod.externalPlayer.ExternalPlayerManager

open class BasePlayerOptionsFragment : BaseSettingsFragment() {

    /**
     * Dialogs is an inner class so its builders can use the fragment's getString, mPref,
     * updateItem and showDialog; lazy creates it on the first list click.
     */
    private val dialogs: Dialogs by lazy {
        Dialogs()
    }

    private inner class Dialogs {
        fun newBufferTimeDialog(item: SettingsItem): ListDialog {
            val value = item.value
            // Keeps only the number before the first space of the shown text, so "5 sec" becomes
            // "5". If it matches no entry from index 1 up, such as when the row shows the off
            // label, selectedIndex stays 0.
            val splited = value.split(" ".toRegex()).toTypedArray()[0]

            val bufferTimeValues = SettingConstants.BUFFER_TIME_VALUES
            val items = ArrayList<ListDialogItem>()
            var selectedIndex = 0
            // The first buffer time value is shown as "off"
            items.add(
                ListDialogItem(0, 1, getString(R.string.off))
            )
            // Each item id equals its array index, so the index the listener receives maps
            // straight back to bufferTimeValues[index].
            for (i in 1 until bufferTimeValues.size) {
                items.add(
                    ListDialogItem(
                        i,
                        1, bufferTimeValues[i] + " " + getString(R.string.sec)
                    )
                )
                if (bufferTimeValues[i] == splited) {
                    selectedIndex = i
                }
            }
            items[selectedIndex].isSelected = true

            return ListDialog(null, null, item.title, items, selectedIndex,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(index: Int) {
                        Clog.r(TAG, "newBufferTimeDialog - selected position : $index")
                        // Stores the string entry itself, not the index. Index 0 stores
                        // BUFFER_TIME_VALUES[0], which the row getter shows as off only when that
                        // entry is "0".
                        mPref.putString("pref_settings_buffer_time", bufferTimeValues[index])
                        updateItem(item)
                    }
                })
        }

        fun newResumePlaybackDialog(item: SettingsItem): ListDialog {
            // The array order defines the stored value: position 0, 1 or 2 is written to
            // pref_player_resume, matching the when branches in the row getter.
            val resumePlaybackStrs = arrayOf(
                getString(R.string.vod_player_resume_playback),
                getString(R.string.vod_player_start_over_playback),
                getString(R.string.vod_player_ask_at_startup)
            )

            val items = ArrayList<ListDialogItem>()
            var selectedIndex = 0

            for ((index, item1) in resumePlaybackStrs.withIndex()) {

                val dialogItem = ListDialogItem(index, 1, item1)
                items.add(dialogItem)

                // The match is by displayed label, since item.value is the text produced by the
                // row getter. If nothing matches, index 0 stays preselected but is not marked
                // selected.
                if (item1 == item.value) {
                    selectedIndex = index
                    dialogItem.isSelected = true
                }
            }

            return ListDialog(null, null, item.title, items, selectedIndex,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(index: Int) {
                        Clog.r(TAG, "newResumePlaybackDialog - selected position : $index")
                        mPref.putInt("pref_player_resume", index)
                        updateItem(item)
                    }
                })
        }

        fun newExternalVodPlayerDialog(item: SettingsItem): ListDialog {

            // The dialog lists a fixed "default" entry at slot 0, followed by each supported
            // player.
            val supportedExternalPlayers = externalPlayerManager.getSupportedExternalPlayers()

            val items = ArrayList<ListDialogItem>()

            items.add(ListDialogItem(0, 1, getString(R.string.default_str)))

            var selectedIndex = 0

            for ((index, externalApp) in supportedExternalPlayers.withIndex()) {
                // Ids are shifted by one because slot 0 is "default". For example, the second
                // supported player gets id 2, and the listener maps it back with
                // supportedExternalPlayers[2 - 1].
                val id = 1 + index
                // If no player is set or none matches, selectedIndex stays 0, so "default" is
                // marked selected.
                if (ExternalPlayerManager.equals(externalPlayerManager.getExternalPlayer(), externalApp))
                    selectedIndex = id
                items.add(
                    ListDialogItem(
                        id,
                        1,
                        externalPlayerManager.loadAppLabel(externalApp),
                        externalPlayerManager.loadAppIcon(externalApp)
                    )
                )
            }
            items[selectedIndex].isSelected = true

            return ListDialog(null, null, item.title, items, selectedIndex,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(index: Int) {
                        // Choosing id 0 clears the external player by passing null. Any other id
                        // stores the player found at index - 1.
                        if (items[index].id != 0) {
                            externalPlayerManager.setExternalPlayer(supportedExternalPlayers[index - 1])
                        } else {
                            externalPlayerManager.setExternalPlayer(null)
                        }
                        updateItem(item)
                    }
                })
        }

        fun newRetryIntervalDialog(item: SettingsItem): ListDialog {
            val intValue = item.intValue
            val retryIntervals = SettingConstants.RETRY_INTERVAL_SEC
            val items = ArrayList<ListDialogItem>()
            var selectedIndex = 0
            for (i in retryIntervals.indices) {
                items.add(
                    ListDialogItem(
                        i,
                        1,
                        if (retryIntervals[i] == -1) getString(R.string.unlimited) else (retryIntervals[i].toString() + " " + getString(R.string.sec))
                    )
                )
                // If the stored interval is not in RETRY_INTERVAL_SEC, the first entry is
                // preselected.
                if (retryIntervals[i] == intValue) {
                    selectedIndex = i
                }
            }
            items[selectedIndex].isSelected = true

            return ListDialog(null, null, item.title, items, selectedIndex,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(index: Int) {
                        Clog.r(TAG, "newBufferTimeDialog - selected position : $index")
                        // Stores the interval value in seconds rather than the list index. For
                        // example, choosing "unlimited" stores -1.
                        mPref.putInt("pref_settings_retry_interval", retryIntervals[index])
                        updateItem(item)
                    }
                })
        }

        fun newRetryCountDialog(item: SettingsItem): ListDialog {
            val intValue = item.intValue
            val retryCounts = SettingConstants.RETRY_COUNT
            val items = ArrayList<ListDialogItem>()
            var selectedIndex = 0
            for (i in retryCounts.indices) {
                items.add(ListDialogItem(i, 1, getRetryCountString(retryCounts[i])))
                // This works like the interval dialog: an unknown stored count preselects entry 0,
                // and the listener stores the count itself.
                if (retryCounts[i] == intValue) {
                    selectedIndex = i
                }
            }
            items[selectedIndex].isSelected = true

            return ListDialog(null, null, item.title, items, selectedIndex,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(index: Int) {
                        Clog.r(TAG, "newBufferTimeDialog - selected position : $index")
                        mPref.putInt("pref_settings_retry_count", retryCounts[index])
                        updateItem(item)
                    }
                })
        }

        /**
         * The ids here must match the ids given in newItems. Any other id leaves dialog null, and
         * nothing is shown.
         */
        fun handleListDialogItemClicked(item: SettingsItem) {
            var dialog: ListDialog? = null
            when (item.id) {
                1000 -> dialog = newBufferTimeDialog(item)
                1001 -> {
                    // The resume dialog is shown under its own tag, "ThreeButtonDialog", and
                    // returns early so it skips the shared show call.
                    showDialog(newResumePlaybackDialog(item), "ThreeButtonDialog")
                    return
                }

                1002 -> dialog = newExternalVodPlayerDialog(item)
                1005 -> dialog = newRetryIntervalDialog(item)
                1006 -> dialog = newRetryCountDialog(item)
            }

            dialog?.let { showDialog(it, "ListDialog") }
        }
    }

    /**
     * Assigned in onCreate. Reading it earlier throws, because it is lateinit.
     */
    lateinit var externalPlayerManager: ExternalPlayerManager

    public override fun getTitleId() = R.string.settings_title_player_options
    public override fun getIconId() = R.drawable.ic_arrow_left

    /**
     * Intentionally empty: the menu key has no effect on this screen.
     */
    public override fun handleMenuKey() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        externalPlayerManager = ExternalPlayerManager(requireContext().packageManager)
    }

    /**
     * The second SettingsItem argument is the type that onItemClicked dispatches on: 30 opens a
     * list dialog, 20 is a switch, and 10 navigates.
     */
    override fun newItems(): ArrayList<SettingsItem> {
        val items = ArrayList<SettingsItem>()
        items.add(
            SettingsItem(
                1000,
                30,
                getString(R.string.settings_title_buffer_time),
                "",
                R.drawable.ic_buffertime,
                object : ValueGetter {
                    override fun getValue(): String {
                        // When nothing is stored, the first buffer time entry is used.
                        val bufferTime = mPref.getString("pref_settings_buffer_time", SettingConstants.BUFFER_TIME_VALUES[0])
                        // A stored "0" is shown as off. Any other value gets the seconds suffix,
                        // for example "10" becomes "10 " plus the sec string.
                        return if (bufferTime == "0") getString(R.string.off) else (bufferTime + " " + getString(R.string.sec))
                    }
                })
        )

        items.add(
            SettingsItem(
                1001,
                30, getString(R.string.settings_title_player),
                getString(R.string.settings_detail_info_resume_playback),
                R.drawable.ic_bookmark,
                object : ValueGetter {
                    override fun getValue(): String {
                        // The default of 2 means "ask at startup" until the user picks another
                        // option.
                        val resumePlayback = mPref.getInt("pref_player_resume", 2)
                        return when (resumePlayback) {
                            0 -> getString(R.string.vod_player_resume_playback)
                            1 -> getString(R.string.vod_player_start_over_playback)
                            2 -> getString(R.string.vod_player_ask_at_startup)
                            else -> "unknown"
                        }
                    }
                }
            )
        )

        // Checked once while the list is built and passed as the final constructor flag. The
        // getter below checks exists() again on every read.
        val hasExternalPlayer = externalPlayerManager.exists()
        items.add(
            SettingsItem(
                1002,
                30,
                getString(R.string.settings_title_external_vod),
                getString(R.string.settings_detail_info_external_vod),
                R.drawable.ic_vodsettings,
                object : ValueGetter {
                    override fun getValue(): String {
                        // When no external player is installed, the row shows "not installed"
                        // instead of a player label. A stored player whose label is null falls
                        // back to "default".
                        if (externalPlayerManager.exists()) {
                            val externalPlayer = externalPlayerManager.getExternalPlayer()
                            if (externalPlayer != null) {
                                return externalPlayerManager.loadAppLabel(externalPlayer)
                                    ?: getString(R.string.default_str)
                            }
                            return getString(R.string.default_str)
                        }
                        return getString(R.string.external_player_not_installed)
                    }
                },
                false,
                hasExternalPlayer
            )
        )

        items.add(
            SettingsItem(
                1003,
                20,
                getString(R.string.settings_title_afr_enabled),
                getString(R.string.settings_detail_info_afr_enabled),
                R.drawable.ic_afr,
                object : ValueGetter {
                    // The preference holds 1 for on and anything else for off.
                    override fun getValue(): String = getSwitchString(mPref.getInt("pref_afr_enabled", 0) == 1)
                }
            )
        )

        // The subtitle row is added only when OnlineSubtitlePolicy enables it. It has no
        // ValueGetter because it only navigates.
        if (OnlineSubtitlePolicy.isOnlineSubtitleEnabled()) {
            items.add(
                SettingsItem(
                    1004,
                    10,
                    getString(R.string.settings_title_online_subtitles),
                    getString(R.string.settings_detail_category_online_subtitle),
                    R.drawable.ic_subtitles
                )
            )
        }

        items.add(
            SettingsItem(
                1005,
                30,
                getString(R.string.title_settings_retry_interval),
                "",
                R.drawable.ic_retry_interval,
                object : ValueGetter {
                    // A value of -1 means unlimited, matching the interval dialog's labels.
                    override fun getValue(): String = mPref.getRetryInterval().let {
                        if (it == -1) getString(R.string.unlimited) else (it.toString() + " " + getString(R.string.sec))
                    }
                }
            )
        )

        items.add(
            SettingsItem(
                1006,
                30,
                getString(R.string.title_settings_retry_count),
                "",
                R.drawable.ic_retry_count,
                object : ValueGetter {
                    // Uses the same formatting as the retry count dialog, so the row and its
                    // dialog show identical text.
                    override fun getValue(): String = getRetryCountString(mPref.getRetryCount())
                }
            )
        )

        return items
    }

    override fun onItemClicked(item: SettingsItem) {
        when (item.type) {
            20 -> handleSwitchItemClicked(item)

            30 -> dialogs.handleListDialogItemClicked(item)

            10 ->
                if (item.id == 1004) {
                    // Replaces the settings list container with the subtitle screen. It is pushed
                    // onto the back stack under this fragment's tag, so Back returns here.
                    requireFragmentManager()
                        .beginTransaction()
                        .replace(R.id.setting_list_container, OnlineSubtitleOptionsFragment())
                        .addToBackStack(tag).commit()
                }
        }
    }

    public override fun onTitleIconClicked() {
        // Pops every entry up to and including the one named "PlayerOptionsFragment", so this
        // screen must be pushed under that exact name. The !! throws if the fragment is detached.
        fragmentManager!!.popBackStackImmediate("PlayerOptionsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun handleSwitchItemClicked(item: SettingsItem) {
        val value = item.value
        // Only the exact text "on" flips to "off"; any other value, including an empty one,
        // becomes "on".
        val newValue = if (value == "on") "off" else "on"

        Clog.r(TAG, "handleSwitchItemClicked - " + item.title + "/" + newValue)
        setSwitchItemValue(item, newValue)
        updateItem(item)
    }

    /**
     * Open so subclasses can handle extra switch ids. Here only id 1003 (AFR) is stored, and other
     * ids change nothing.
     */
    open fun setSwitchItemValue(item: SettingsItem, newSwitchValue: String) {
        if (item.id == 1003) {
            val newValue = if (newSwitchValue == "on") 1 else 0
            mPref.putInt("pref_afr_enabled", newValue)
            // Turning AFR off calls restoreFrameRate(true) right away on a new AfrManagerImpl,
            // rather than only saving the flag.
            if (newValue == 0) {
                val afrManager = AfrManagerImpl()
                afrManager.restoreFrameRate(true)
            }
        }
    }

    /**
     * -1 gives "unlimited", 1 uses the singular "time" string, and any other count uses the
     * plural. For example, 3 becomes "3 " plus the times string.
     */
    private fun getRetryCountString(retryCount: Int): String = when {
        retryCount == -1 -> getString(R.string.unlimited)
        retryCount == 1 -> "$retryCount " + getString(R.string.time)
        else -> "$retryCount " + getString(R.string.times)
    }

    companion object {
        private const val TAG = "PlayerOptionsFragment"
    }
}
