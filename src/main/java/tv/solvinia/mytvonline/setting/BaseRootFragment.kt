/*
 * Builds the root settings screen. newItems assembles an ordered list of SettingsItem rows, each
 * with a numeric id and a type. onItemClicked dispatches on the type to a switch toggle, a
 * sub-screen transaction or the inner Dialogs helper, which then picks a dialog by id. Row values
 * come from ValueGetter objects that read MOLTvManager config keys, PrefManager, mPref and
 * ConnectionsManager. Dialog callbacks write the same stores back and call updateItem for the row.
 * The ids tie newItems, setSwitchValue, handleEntriesItemClicked and the Dialogs dispatchers
 * together, so all of them must change in step.
 */
package tv.solvinia.mytvonline.setting

import android.os.Bundle
import tv.solvinia.mytvonline.common.dialog.CommonDialog
import tv.solvinia.mytvonline.common.dialog.ListDialog
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog
import tv.solvinia.mytvonline.common.manager.ConnectionsManager
import tv.solvinia.mytvonline.common.manager.PrefManager
import tv.solvinia.mytvonline.common.model.ListDialogItem
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.common.util.DialogUtils
import tv.solvinia.mytvonline.epg.EpgManager
import tv.solvinia.mytvonline.live.manager.LiveManager
import tv.solvinia.mytvonline.real.R
import tv.solvinia.mytvonline.tuner.DvbManager
import tv.solvinia.mytvonline.tvservice.MOLTvManager

/**
 * Abstract root of the settings tree. Subclasses can extend setSwitchValue and
 * resetUserPreferences, which are open, and inherit the list, click and dialog handling below.
 */
abstract class BaseRootFragment: BaseSettingsFragment(){

    /**
     * Dialogs is an inner class and needs this fragment's resources and context, so it is created
     * lazily on the first list or two-button click rather than at construction.
     */
    private val dialogs by lazy { Dialogs() }

    companion object {

        /**
         * The index equals the stored value in hours, so dialog position 3 stores "3" and shows "3
         * hour". Index 0 is shown as off.
         */
        val PLAYBACK_LIMIT_VALUES = intArrayOf(0,1,2,3,4)
    }


    /**
     * The lifecycle overrides only forward to the base class and log under the "RootFragment" tag,
     * so each transition can be traced.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        Clog.r("RootFragment", "onCreate")
    }


    override fun onStart() {

        super.onStart()

        Clog.r("RootFragment", "onStart")
    }


    override fun onResume() {

        super.onResume()
        Clog.r("RootFragment", "onResume")
    }


    override fun onPause() {

        super.onPause()
        Clog.r("RootFragment", "onPause")
    }


    override fun onStop() {

        super.onStop()
        Clog.r("RootFragment", "onStop")
    }


    override fun onDestroy() {

        super.onDestroy()
        Clog.r("RootFragment", "onDestroy")
    }


    override fun getTitleId(): Int {

        return R.string.settings
    }


    override fun getIconId(): Int {

        return R.drawable.ic_menu
    }


    override fun getIconTextId(): Int {

        return R.string.menu
    }


    /**
     * The title icon and the menu key (handleMenuKey below) both open the same main menu dialog.
     */
    override fun onTitleIconClicked() {

        DialogUtils.showMainMenuDialog(fragmentManager)
    }


    override fun handleMenuKey() {

        DialogUtils.showMainMenuDialog(fragmentManager)
    }


    /**
     * Rows are added in display order with ids 0 to 14, and id 7 is never used. The reused title,
     * detailInfo, iconId and type variables are overwritten before each row, so every row must set
     * all four before its add. The ValueGetter objects read current state each time getValue runs,
     * not when the list is built.
     */
    override fun newItems(): ArrayList<SettingsItem> {

        var title = ""
        var detailInfo = ""
        var iconId = R.drawable.ic_menu
        var type = 0

        val items = ArrayList<SettingsItem>()

        // Read once per build. The subtitle language (1), audio language (2) and clear EPG (5)
        // rows appear only if the server was connected at this moment, so a later connection
        // change is not reflected until the list is rebuilt.
        val isServerConnected =
            ConnectionsManager.getInstance().isServerConnected()

        // language (item types: 0 two-button dialog, 10 entries, 20 switch, 30 list dialog)
        type = 30
        title = getString(R.string.settings_title_language)
        detailInfo = getString(R.string.settings_detail_info_menu_language)
        iconId = R.drawable.ic_language

        val currentLanguage = object : ValueGetter {

            override fun getValue(): String {

                val currentLanguage =
                    LocaleHelper.getInstance().getCurrentLanguage(requireContext())

                // Shows the display name of whatever language LocaleHelper reports, which
                // newLanguageDialog later matches by id, not by this text.
                return currentLanguage.displayName
            }
        }

        items.add(
            SettingsItem(
                0,
                type,
                title,
                detailInfo,
                iconId,
                currentLanguage
            )
        )


        if(isServerConnected) {
// subtitle language
            type = 30
            title = getString(R.string.settings_title_subtitle_language)
            detailInfo = getString(R.string.settings_detail_info_subtitle_language)
            iconId = R.drawable.ic_subtitles

            val subtitleLang = object : ValueGetter {

                override fun getValue(): String {

                    val sublang: String
                    // config 43 holds the subtitle language, 255 meaning off
                    var config = MOLTvManager.getInstance().getConfig(43)
                    if (config == 255) {
                        sublang = getString(R.string.off)
                    } else {
                        val subtitleLanguages =
                            resources.getStringArray(R.array.native_language_set)
                        // Config values index native_language_set directly. A value of 2 shows the
                        // third entry, and newMediaLanguageDialog maps that text back to a list
                        // position.
                        sublang = subtitleLanguages[config]
                    }

                    return sublang
                }
            }

            items.add(
                SettingsItem(
                    1,
                    type,
                    title,
                    detailInfo,
                    iconId,
                    subtitleLang
                )
            )
// audio language
            type = 30
            title = getString(R.string.settings_title_audio_language)
            detailInfo = getString(R.string.settings_detail_info_audio_language)
            iconId = R.drawable.ic_audiotrack

            val audioLang = object : ValueGetter {
                override fun getValue(): String {

                    val audioLanguages =
                        resources.getStringArray(R.array.native_language_set)
                    // config 41 holds the audio language
                    val index =
                        MOLTvManager.getInstance().getConfig(41)
                    // No off case here, unlike the subtitle getter, so the audio dialog is built
                    // with hasOff false.
                    return audioLanguages[index]
                }
            }

            items.add(
                SettingsItem(
                    2,
                    type,
                    title,
                    detailInfo,
                    iconId,
                    audioLang
                )
            )

        }

// osd timeout
        type = 30
        title = getString(R.string.settings_title_osd_timeout)
        detailInfo = getString(R.string.settings_detail_info_osd_timeout)
        iconId = R.drawable.ic_osd

        val osdTimeout = object : ValueGetter {

            override fun getValue(): String {

                var timeout: String
                val sec = PrefManager.getOsdTimeoutSec()
                // Zero and negative seconds both show as never. A value of 5 shows as "5" followed
                // by the localized sec string.
                if (sec <= 0) {
                    timeout = getString(R.string.never)
                } else {
                    timeout = "$sec ${getString(R.string.sec)}"
                }

                return timeout
            }
        }

        items.add(
            SettingsItem(
                3,
                type,
                title,
                detailInfo,
                iconId,
                osdTimeout
            )
        )
// channel list style
        type = 30
        title = getString(R.string.settings_title_channel_list_style)
        detailInfo = getString(R.string.settings_detail_info_channel_list_style)
        iconId = R.drawable.ic_channellist

        val channelListStyle = object  : ValueGetter {
            override fun getValue(): String {

                val mPref = mPref
                // Stores the language-neutral ids "Classic" and "Normal" and maps them to
                // localized labels here. An empty stored value also shows as classic, and any
                // other stored string is shown as it is.
                var channelStyle = mPref.getString("pref_settings_channel_list_style", "Classic")
                if ("Classic" == channelStyle || channelStyle.isEmpty()) {
                    channelStyle = resources.getString(R.string.channel_list_style_classic)
                } else if ("Normal" == channelStyle) {
                    channelStyle = resources.getString(R.string.normal)
                }

                return channelStyle
            }
        }

        items.add(
            SettingsItem(
                4,
                type,
                title,
                detailInfo,
                iconId,
                channelListStyle
            )
        )

        // Clearing EPG needs a server connection, so this two-button row is only offered when
        // connected.
        if(isServerConnected) {
            type = 0
            title = getString(R.string.settings_title_clear_epg_data)
            detailInfo = getString(R.string.settings_detail_info_clear_epg)
            iconId = R.drawable.ic_clearepg

            items.add(
                SettingsItem(
                    5,
                    type,
                    title,
                    detailInfo,
                    iconId
                )
            )
        }

        type = 30
        title = getString(R.string.settings_title_playback_limit)
        detailInfo = getString(R.string.settings_detail_info_playback_limit)
        iconId = R.drawable.ic_playback

        val playbackLimit = object : ValueGetter {
            override fun getValue(): String {

                var limit: String
                // A positive server limit overrides the local preference. A server limit of 2
                // shows "2 hour" whatever is stored under pref_settings_playback_limit.
                val playbackLimit = ConnectionsManager.getInstance().getServerPlaybackLimit()
                if (playbackLimit > 0) {
                    limit = playbackLimit.toString() + " " + getString(R.string.hour)
                } else {
                    limit = mPref
                        .getString(
                            "pref_settings_playback_limit",
                            PLAYBACK_LIMIT_VALUES[0].toString()
                        )

                    // The local preference holds the string form of a PLAYBACK_LIMIT_VALUES entry,
                    // so "0" shows off and "3" shows "3 hour".
                    if ("0" == limit) {
                        limit = getString(R.string.off)
                    } else {
                        limit += " " + getString(R.string.hour)
                    }
                }
                return limit
            }
        }

        // The final argument is computed once, at build time, from the server limit. The playback
        // limit dialog separately re-checks the limit before it writes.
        items.add(
            SettingsItem(
                6,
                type,
                title,
                detailInfo,
                iconId,
                playbackLimit,
                false,
                ConnectionsManager.getInstance().getServerPlaybackLimit() <= 0
            )
        )

        // on screen help
        type = 20
        title = getString(R.string.settings_title_on_screen_help)
        detailInfo = getString(R.string.settings_detail_info_on_screen_help)
        iconId = R.drawable.ic_on_screen_help

        val onScreenHelp = object : ValueGetter {

            override fun getValue(): String {
                val onScreenHelp = mPref.isOnScreenHelpEnabled()
                return BaseSettingsFragment.getSwitchString(onScreenHelp)
            }
        }

        items.add(
            SettingsItem(
                8,
                type,
                title,
                detailInfo,
                iconId,
                onScreenHelp
            )
        )

        type = 20
        title = getString(R.string.settings_title_vod_smart_grouping)
        detailInfo = getString(R.string.settings_detail_info_vod_smart_vod_grouping)
        iconId = R.drawable.ic_vod_smart_grouping

        val mode = object : ValueGetter {

            override fun getValue(): String {

                // Returns the raw stored "on" or "off" string, which handleSwitchItemClicked
                // compares against "on" to flip it, with "off" as the default when nothing is
                // stored.
                return mPref
                    .getString(
                        "pref_settings_vod_smart_grouping",
                        "off"
                    )
            }
        }

        items.add(
            SettingsItem(
                9,
                type,
                title,
                detailInfo,
                iconId,
                mode
            )
        )

        // Auto Connect
        type = 20
        title = getString(R.string.settings_title_auto_connect_server)
        detailInfo = getString(R.string.settings_detail_info_auto_connect_server)
        iconId = R.drawable.ic_auto_connect_server

        val autoConnect = object : ValueGetter {

            override fun getValue(): String {
                val autoConnect = mPref.isAutoConnectServerEnabled()
                return BaseSettingsFragment.getSwitchString(autoConnect)
            }
        }

        items.add(
            SettingsItem(
                10,
                type,
                title,
                detailInfo,
                iconId,
                autoConnect
            )
        )
        // player option
        type = 10
        title = getString(R.string.settings_title_player_options)
        detailInfo = getString(R.string.settings_detail_info_player_options)
        iconId = R.drawable.ic_video_settings_24px
        items.add(
            SettingsItem(
                11,
                type,
                title,
                detailInfo,
                iconId
            )
        )

        // DVR options
        type = 10
        title = getString(R.string.settings_title_dvr_options)
        detailInfo = getString(R.string.settings_detail_dvr_options)
        iconId = R.drawable.ic_fiber_dvr_24px

        items.add(
            SettingsItem(
                12,
                type,
                title,
                detailInfo,
                iconId
            )
        )
        // Parental Control
        type = 10
        title = getString(R.string.settings_title_parental_options)
        detailInfo = getString(R.string.settings_detail_parental_options)
        iconId = R.drawable.ic_supervisor_account_24px

        items.add(
            SettingsItem(
                13,
                type,
                title,
                detailInfo,
                iconId
            )
        )
        // Reset default settings
        type = 0
        // The reset row is a two-button item, so a click opens the confirm dialog. A long click
        // instead opens AdvancedOptionsFragment, in onItemLongClicked.
        title = getString(R.string.settings_title_user_preferences)
        detailInfo = getString(R.string.settings_detail_info_user_preference)
        iconId = R.drawable.ic_reset

        val resetDefaultSetting = object : ValueGetter {

            override fun getValue(): String {
                return getString(R.string.reset_default_settings)
            }
        }

        items.add(
            SettingsItem(
                14,
                type,
                title,
                detailInfo,
                iconId,
                resetDefaultSetting,
                true
            )
        )

        return items
    }



    /**
     * Persists a toggled switch by row id: 10 is auto connect, 8 is on-screen help, 9 is VOD smart
     * grouping. The first two store a boolean that is true only for exactly "on". Grouping stores
     * the string itself. Ids outside these three are ignored.
     */
    open fun setSwitchValue(item: SettingsItem, newSwitchValue: String) {

        when (item.id) {

            10 -> {

                mPref.setAutoConnectServerEnabled("on" == newSwitchValue)
            }

            8 -> {

                mPref.setOnScreenHelpEnabled("on" == newSwitchValue)
            }

            9 -> {
                mPref.putString("pref_settings_vod_smart_grouping", newSwitchValue)
            }

        }
    }


    /**
     * The type values come from newItems. A type not listed here is ignored on click.
     */
    override fun onItemClicked(item: SettingsItem) {

        when (item.type) {

            20 -> handleSwitchItemClicked(item)
            10 -> handleEntriesItemClicked(item)
            0 -> dialogs.handleTwoButtonDialogItemClicked(item)
            30 -> dialogs.handleListDialogItemClicked(item)
        }
    }

    /**
     * Only the reset row (id 14) reacts to a long click. It replaces the list container with
     * AdvancedOptionsFragment and adds the change to the back stack, so Back returns to this list.
     */
    override fun onItemLongClicked(item: SettingsItem) {
        if (item.id == 14) {
            run {
                val transaction = requireFragmentManager().beginTransaction()
                transaction.replace(
                    R.id.setting_list_container, AdvancedOptionsFragment()
                )
                    .addToBackStack("AdvancedOptionsFragment")
                    .commit()
            }
        }
    }


    /**
     * Flips the row's current value: "on" becomes "off" and every other value, an empty one
     * included, becomes "on". It then persists the new value through setSwitchValue and refreshes
     * the row with updateItem, in that order, so the refresh sees the new value.
     */
    private fun handleSwitchItemClicked(item: SettingsItem) {

        val value = item.value
        val newSwitchValue = if ("on" == value) "off"
        else "on"
        Clog.r("RootFragment", "handleSwitchItemClicked - " + item.title + "/" + newSwitchValue)

        setSwitchValue(item, newSwitchValue)

        updateItem(item)
    }

    /**
     * Opens the sub-screen for ids 11 (player), 12 (DVR) and 13 (parental), which are the only
     * type 10 rows that newItems creates. The tag passed to addToBackStack names the fragment
     * class.
     */
    private fun handleEntriesItemClicked(item: SettingsItem) {

        Clog.r("RootFragment", "handleEntriesItemClicked - " + item.title)

        var fragment: BaseSettingsFragment? = null
        var tag = ""
        when (item.id) {
            11 -> {
                fragment = PlayerOptionsFragment()
                tag = "PlayerOptionsFragment"
            }
            12 -> {
                fragment = DvrOptionsFragment()
                tag = "DvrOptionsFragment"
            }
            13 -> {
                fragment = ParentalOptionsFragment()
                tag = "ParentalOptionsFragment"
            }


        }
        val transaction = requireFragmentManager().beginTransaction()
        transaction.replace(R.id.setting_list_container, fragment!!)
            .addToBackStack(tag)
            .commit()
    }


    private inner class Dialogs {

        /**
         * Picks the list dialog by row id. Ids 2 and 1 share newMediaLanguageDialog with config
         * keys 41 and 43, and only subtitles (43) get an off entry. An id with no case throws
         * IllegalArgumentException, so a new type 30 row needs a case here.
         */
        fun handleListDialogItemClicked(item: SettingsItem) {

            val dialog = when (item.id) {
                4 -> newChannelListStyleDialog(item)
                6 -> newPlaybackLimitDialog(item)
                2 -> newMediaLanguageDialog(
                    item,
                    41,
                    false
                )
                1 -> newMediaLanguageDialog(
                    item,
                    43,
                    true
                )
                3 -> newOsdTimeoutDialog(item)
                0 -> newLanguageDialog(item)
                else -> throw IllegalArgumentException()
            }
            showDialog(dialog, "ListDialog")
        }

        /**
         * Id 14 leads to the reset confirmation and id 5 to the EPG clear confirmation. Any other
         * type 0 id throws IllegalArgumentException.
         */
        fun handleTwoButtonDialogItemClicked(item: SettingsItem) {

            val dialog = when (item.id) {
                14 -> newResetUserPreferencesPinDialog()
                5 -> newClearEpgDialog()
                else -> throw IllegalArgumentException()
            }
            showDialog(dialog, "TwoButtonDialog")
        }

        /**
         * Marks the entry whose id equals the current language's id and uses its index as the
         * initial position. If none matches, position stays 0 and no entry is marked.
         */
        fun newLanguageDialog(item: SettingsItem): ListDialog {

            val languages = LocaleHelper.Languages.getValues(
                1924,
                1925
            )

            val selectedLanguageId = LocaleHelper.getInstance().getCurrentLanguage(requireContext()).id
            var position = 0
            val items = ArrayList<ListDialogItem>()
            for(i in languages.indices) {
                val dItem = ListDialogItem(i, 1, languages[i].displayName)
                if(selectedLanguageId == languages[i].id)
                {
                    position = i
                    dItem.isSelected = true
                }
                items.add(dItem)
            }

            return ListDialog(
                null,
                null,
                item.title, items, position,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(which: Int) {

                        Clog.r("RootFragment",
                            "newLanguageDialog- selected position : $which")

                        // Sets the new language and then recreates the activity, so every screen
                        // is rebuilt and loads its strings again. The selected index maps straight
                        // into the same languages list used to build the items.
                        LocaleHelper.getInstance().setLanguage(requireContext(), languages[which])
                        requireActivity().recreate()
                    }

                })
        }

        /**
         * Builds a list from native_language_set and, when hasOff is set, inserts an off entry at
         * index 0. The position is found by comparing the row's displayed text with each language
         * name. If no name matches, as when the subtitle row shows off, position stays 0, which is
         * the off entry.
         */
        private fun newMediaLanguageDialog(
            item: SettingsItem, configKey: Int,
            hasOff: Boolean
        ): ListDialog {

            val languages = resources.getStringArray(R.array.native_language_set)
            val selectedLanguage = item.value

            var position = 0
            val items = ArrayList<ListDialogItem>()

            for(i in languages.indices) {

                items.add(ListDialogItem(i, 1, languages[i]))
                if (languages[i] == selectedLanguage) {
                    // The position is computed before the off entry is inserted, so it is shifted
                    // by one in advance. With languages [A, B, C] and B selected, i is 1 and
                    // position is 2, which points at B once the list becomes [off, A, B, C].
                    position = if (hasOff) (i + 1) else i
                }
            }

            if (hasOff) {
                items.add(0, ListDialogItem(0, 1, getString(R.string.off)))
            }
            items[position].isSelected = true

            return ListDialog(
                null,
                null,
                item.title, items, position,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(which: Int) {

                        Clog.r("RootFragment",
                            "newMediaLanguageDialog- selected position : $which")

                        var selectedPosition = which

                        // the leading "off" entry maps to 255, the rest shift back by one
                        if(hasOff) {
                            // This reverses the shift. With hasOff, which 0 stores 255 and which 2
                            // stores 1, which is B in the example above. Without an off entry,
                            // which is stored as it is.
                            if (selectedPosition <= 0) {
                                selectedPosition = 255
                            } else {
                                selectedPosition--
                            }
                        }

                        MOLTvManager.getInstance().setConfig(configKey, selectedPosition)

                        updateItem(item)
                    }
                })
        }

        /**
         * List index i matches timeoutValues index i: entry 0 is labelled never and entries 1 and
         * up show timeoutValues[i] seconds. Position stays 0 unless the row's intValue equals one
         * of those later values.
         */
        private fun newOsdTimeoutDialog(item: SettingsItem): ListDialog {

            var position = 0
            val timeout = item.intValue
            val timeoutValues = SettingConstants.OSD_TIMEOUT_VALUES
            val items = ArrayList<ListDialogItem>()
            items.add(ListDialogItem(0, 1, getString(R.string.never)))
            for (i in 1 until timeoutValues.size) {

                val item = ListDialogItem(i, 1, timeoutValues[i].toString() + " " + getString(R.string.sec))
                if (timeoutValues[i] == timeout) {
                    position = i
                }
                items.add(item)
            }
            items[position].isSelected = true

            return ListDialog(
                null,
                null,
                item.title, items, position,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(which: Int) {

                        Clog.r("RootFragment",
                            "newOsdTimeoutDialog- selected position : $which")

                        // Because the list index matches the array index, the chosen entry's value
                        // is stored directly under pref_settings_osd_timeout and read back by the
                        // OSD timeout row's getter.
                        mPref.putInt("pref_settings_osd_timeout", timeoutValues[which])
                        updateItem(item)
                    }
                })
        }

        /**
         * Both dialog entries use the same localized labels that the row's getter produces, so the
         * current style is found by comparing the displayed text. Classic is marked only when its
         * label matches, but position stays 0 unless normal matches.
         */
        private fun newChannelListStyleDialog(item: SettingsItem): ListDialog {

            var position = 0
            val selectedStyle = item.value
            val styles = ArrayList<String>()
            styles.add(getString(R.string.channel_list_style_classic))
            styles.add(getString(R.string.normal))

            val items = ArrayList<ListDialogItem>()

            val classic = ListDialogItem(0, 1, getString(R.string.channel_list_style_classic))
            if (selectedStyle == classic.strValue1) {
                classic.isSelected = true
            }
            items.add(classic)

            val style = ListDialogItem(1, 1, getString(R.string.normal))
            if (selectedStyle == style.strValue1) {
                style.isSelected = true
                position = 1
            }
            items.add(style)

            return ListDialog(
                null,
                null,
                item.title, items, position,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(which: Int) {

                        Clog.r("RootFragment",
                            "newChannelListStyleDialog - selected position : $which")

                        // Converts the chosen localized label back to the stored id. Anything
                        // other than the normal label is saved as "Classic", so the stored value
                        // does not depend on the UI language.
                        var newStyle = styles[which]
                        var newStyleId = "Classic"
                        if (newStyle == getString(R.string.normal)) {
                            newStyleId = "Normal"
                        }

                        mPref.putString("pref_settings_channel_list_style", newStyleId)
                        updateItem(item)
                    }
                })
        }

        /**
         * Entry 0 is off and entries 1 to 4 show PLAYBACK_LIMIT_VALUES[i] hours. The row's
         * intValue selects the matching position, and position stays 0 when it is not 1 to 4.
         */
        private fun newPlaybackLimitDialog(item: SettingsItem): ListDialog {

            val timeout = item.intValue
            val timeoutValues = PLAYBACK_LIMIT_VALUES
            var position = 0
            val items = ArrayList<ListDialogItem>()
            items.add(ListDialogItem(0, 1, getString(R.string.off)))
            for (i in 1 until timeoutValues.size) {
                val item = ListDialogItem(i, 1, timeoutValues[i].toString() + " " + getString(
                    R.string.hour)
                )
                if (timeoutValues[i] == timeout) {
                    position = i
                }
                items.add(item)
            }
            items[position].isSelected = true

            return ListDialog(
                null,
                null,
                item.title, items, position,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(which: Int) {

                        Clog.r("RootFragment",
                            "newPlaybackLimitDialog - selected position : $which")

                        val serverPlaybackLimit = ConnectionsManager.getInstance().getServerPlaybackLimit()

                        // A positive server limit takes precedence, so the selection is saved only
                        // when there is none. updateItem still runs either way, and the row then
                        // keeps showing the server value.
                        if (serverPlaybackLimit <= 0) {
                            mPref.putString("pref_settings_playback_limit", PLAYBACK_LIMIT_VALUES[which].toString())
                        }

                        updateItem(item)
                    }
                })
        }

        private fun newClearEpgDialog(): TwoButtonDialog {

            return TwoButtonDialog(
                getString(R.string.warning),
                getString(R.string.clear_epg_data_message) , null,
                getString(R.string.ok),
                getString(R.string.cancel),
                1,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(which: Int) {

                        Clog.r("RootFragment",
                             "newClearEpgDialog - selected position : $which")

                        // button 0 is the OK button
                        if (which == 0) {
                            // Clearing is skipped when getDbId returns -1, because the reload in
                            // clearEpg requests EPG for that same database id.
                            if (ConnectionsManager.getInstance().getDbId() != -1) {
                                clearEpg()
                            }
                        }
                    }
                })
        }

        private fun newResetUserPreferencesPinDialog(): TwoButtonDialog {

            return TwoButtonDialog(
                getString(R.string.warning),
                getString(R.string.reset_preference_message) , null,
                getString(R.string.ok),
                getString(R.string.cancel),
                1,
                object : CommonDialog.IButtonEventListener {
                    override fun onButtonClicked(which: Int) {

                        Clog.r("RootFragment",
                            "newResetUserPreferencesPinDialog - selected position : $which")

                        // Index 0 is the OK button, as in newClearEpgDialog. Confirming here does
                        // not reset anything yet. It only moves on to the PIN check.
                        if (which == 0) {
                            showUserPreferencesResetDialog()
                        }


                    }
                })
        }

        /**
         * Requires the hosting activity to be a SettingsActivity, or the cast throws. Preferences
         * are reset and the activity is recreated only when the menu PIN is accepted. A cancelled
         * or rejected PIN changes nothing.
         */
        fun showUserPreferencesResetDialog() {

            (requireActivity() as SettingsActivity).showPinDialog(
                requireActivity().window.decorView,
                object : PinDialogFragment.OnPinDismissListener {
                    override fun onDismiss(accepted: Boolean) {
                        if (accepted) {
                            resetUserPreferences()
                            requireActivity().recreate()
                        }
                    }
                }, null, PinDialogFragment.PinType.MENU
            )
        }

        /**
         * Shows progress, then registers a listener before calling clearEpgData, so the clear-all
         * event is seen even if it arrives at once. The listener removes itself on the first
         * onEpgClearAll, so it runs once. It then requests a full EPG reload for the current
         * database id and hides the progress on the UI thread through runOnUiThread.
         */
        fun clearEpg() {

            (requireActivity() as SettingsActivity).showProgress(true)

            EpgManager.getInstance().addOnEpgUpdateListener(object : EpgManager.OnEpgUpdateListener() {

                override fun onEpgClearAll() {

                    Clog.r("RootFragment", "onEpgClearAll")

                    EpgManager.getInstance().removeOnEpgUpdateListener(this)
                    EpgManager.getInstance().requestEpgAll(ConnectionsManager.getInstance().getDbId())

                    requireActivity().runOnUiThread{
                        (requireActivity() as SettingsActivity)
                            .showProgress(false)
                    }
                }
            })

            EpgManager.getInstance().clearEpgData()
        }
    }
    
    /**
     * Restores defaults in this order: system language, MOLTvManager media config (43 set to 255,
     * meaning subtitles off, and 41 set to 0, the first audio language), cleared picons, cleared
     * preference data and timeshift disabled. The channel list is refreshed only when the server
     * is connected. The PIN flow then recreates the activity so the reset values are shown.
     */
    open fun resetUserPreferences() {

        // Language
        LocaleHelper.getInstance().setLanguage(requireContext(), LocaleHelper.Languages.SYSTEM)

        // MEDIA
        MOLTvManager.getInstance().setConfig(58, 0)

        MOLTvManager.getInstance()
            .setConfig(43, 255)

        MOLTvManager.getInstance()
            .setConfig(41, 0)

        DvbManager.get().clearAllPicon()
        // pref
        mPref.clearSettingData()

        // timeshift
        MOLTvManager.setTimeShiftConfigEnabled(false)

        // Checked at reset time, not from newItems' snapshot. The channel list refresh needs the
        // connected server's database id.
        if (ConnectionsManager.getInstance().isServerConnected()) {

            // refresh channel list
            LiveManager.getInstance()
                .refreshAllChannelList(ConnectionsManager.getInstance().getDbId())
        }
    }
}
