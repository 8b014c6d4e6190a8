/*
 * Builds the DVR options list and handles clicks on its four rows: timeshift on/off, recording
 * path, local timeshift path and extra recording time. newItems gives each row a ValueGetter that
 * reads the current value from MOLTvManager or MolStorageUtils. onItemClicked dispatches by item
 * id, either to a direct toggle or to a selection dialog. Each change is written back through
 * MOLTvManager, then updateItem redraws the row so it shows the new value. Subclasses supply
 * onTimeShiftEnabled.
 */
package tv.solvinia.mytvonline.setting

import android.content.res.Resources

import androidx.fragment.app.FragmentManager

import tv.solvinia.mytvonline.common.dialog.CommonDialog
import tv.solvinia.mytvonline.common.dialog.ListDialog
import tv.solvinia.mytvonline.common.model.ListDialogItem
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.common.util.DialogUtils
import tv.solvinia.mytvonline.common.util.MolStorageUtils
import tv.solvinia.mytvonline.real.R
import tv.solvinia.mytvonline.tvservice.MOLTvManager

abstract class BaseDvrOptionsFragment : BaseSettingsFragment() {

    /**
     * Called from onItemClicked right after the timeshift config is set to enabled, never when it
     * is disabled.
     */
    abstract fun onTimeShiftEnabled()

    override fun getIconId(): Int = R.drawable.ic_arrow_left

    override fun getTitleId(): Int = R.string.settings_title_dvr_options

    /**
     * Builds a fresh list on each call. The getters query state on every getValue call instead of
     * capturing it here, so a row shows current values after updateItem.
     */
    override fun newItems(): ArrayList<SettingsItem> {
        return arrayListOf(
            SettingsItem(
                ITEM_TIMESHIFT,
                20,
                getString(R.string.settings_title_timeshift),
                getString(R.string.settings_detail_info_timeshift),
                R.drawable.ic_timeshift,
                object : ValueGetter {
                    override fun getValue(): String {
                        return getSwitchString(MOLTvManager.isTimeShiftConfigEnabled())
                    }
                }),

            SettingsItem(
                ITEM_RECORDING_PATH,
                0,
                getString(R.string.settings_title_record_path),
                getString(R.string.settings_detail_info_record_path),
                R.drawable.ic_storage,
                StorageValueGetter(true, resources)),

            SettingsItem(
                ITEM_LOCAL_TIMESHIFT_PATH,
                0,
                getString(R.string.settings_title_local_timeshift_path),
                getString(R.string.settings_detail_info_local_timeshift_path),
                R.drawable.ic_storage,
                StorageValueGetter(false, resources)),

            SettingsItem(
                ITEM_EXTRA_RECORDING_TIME,
                30,
                getString(R.string.settings_title_extra_recording_time),
                getString(R.string.settings_detail_info_extra_recording_time),
                R.drawable.ic_more_time_24px,
                object : ValueGetter {
                    override fun getValue(): String {
                        // Config 58 holds the extra recording time in its low byte
                        val time = MOLTvManager.getInstance().getConfig(58)
                            .and(0x000000FF)
                        Clog.r(TAG, "getValueExtraRecordingTime : - $time")

                        // Example: a raw config of 0x00050005 masks to 5 and is shown as "5 min".
                        // A low byte of 0 shows the off string.
                        return if (time > 0) {
                            "$time ${getString(R.string.min)}"
                        } else {
                            getString(R.string.off)
                        }
                    }
                }),
        )
    }

    override fun handleMenuKey() {
        // nothing to do
    }

    override fun onItemClicked(item: SettingsItem) {
        when (item.id) {
            ITEM_TIMESHIFT -> {
                // Toggles by the row's displayed value. A value of exactly "off" turns timeshift
                // on, and any other value turns it off.
                val timeShiftEnabled = "off" == item.value
                MOLTvManager.setTimeShiftConfigEnabled(timeShiftEnabled)
                if (timeShiftEnabled) {
                    onTimeShiftEnabled()
                }
                // Refreshes the row so its getter re-reads the config just written.
                updateItem(item)
            }

            ITEM_RECORDING_PATH -> showSelectStorageDialog(
                item, "pref_record_path"
            ) { path -> MOLTvManager.getInstance().appStorageRecordPath(path) }

            ITEM_LOCAL_TIMESHIFT_PATH -> showSelectStorageDialog(
                item, "pref_local_timeshift_path"
            ) { path -> MOLTvManager.getInstance().appStorageTimeshiftPath(path) }

            ITEM_EXTRA_RECORDING_TIME -> showExtraRecordingTimeDialog(item)
        }
    }

    /**
     * Pops the back stack down to and including the entry named "DvrOptionsFragment".
     * fragmentManager!! throws if the fragment is no longer attached.
     */
    override fun onTitleIconClicked() {
        fragmentManager!!.popBackStackImmediate(
            "DvrOptionsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
    }

    /**
     * Shared by both path rows. Only prefKey and the apply action differ, so the saved-path lookup
     * and the change check work the same for recording and timeshift storage.
     */
    private fun showSelectStorageDialog(
        item: SettingsItem, prefKey: String, selectedAction: (path: String) -> Unit
    ) {
        val storageInfoList = MOLTvManager.getInstance().storageInfoList
        val savedPath = mPref.getString(prefKey, "")

        Clog.r(TAG, "showStoragePathDialog - item: $item, saved path: $savedPath")

        // Falls back to row 0 when the saved path is empty or matches no current storage. If
        // several entries share the mount path, the last one wins.
        var checkIndex = 0
        for ((i, info) in storageInfoList.withIndex()) {
            if (savedPath == info.mountPath) {
                checkIndex = i
            }
        }

        DialogUtils().showSelectStorageDialog(
            requireActivity(), storageInfoList, checkIndex, item.id,
            object : DialogUtils.ISelectStorageListener {
                override fun onStorageSelected(path: String, deviceName: String, type: Int) {
                    Clog.r(TAG, "showStoragePathDialog - selected path : $path")
                    // Choosing the already saved storage does nothing, so the action and the row
                    // refresh run only for a real change.
                    if (savedPath != path) {
                        selectedAction.invoke(path)
                        updateItem(item)
                    }
                }
            })
    }

    /**
     * Shows the minute choices as a single-choice list, with the current value pre-selected, and
     * stores the picked value in config 58.
     */
    private fun showExtraRecordingTimeDialog(item: SettingsItem) {
        val itemValue = item.intValue
        val dialogItems = ArrayList<ListDialogItem>()
        // let fills dialogItems in place and returns the preselected index. Example: an item value
        // of 5 matches index 3. A value with no match leaves index 0, the off row.
        val checkIndex = dialogItems.let { result ->
            var value = 0
            for (i in EXTRA_RECORDING_TIME_VALUES.indices) {
                if (i == 0) {
                    result.add(ListDialogItem(i, 1, getString(R.string.off)))
                    continue
                }
                result.add(ListDialogItem(
                    i, 1, "${EXTRA_RECORDING_TIME_VALUES[i]} ${getString(R.string.min)}"
                ))

                if (itemValue == EXTRA_RECORDING_TIME_VALUES[i]) {
                    value = i
                }
            }

            // Marks the preselected row. This also makes the off row selected when nothing
            // matched.
            result[value].isSelected = true
            value
        }

        val dialog = ListDialog(null, null, item.title, dialogItems, checkIndex,
            object : CommonDialog.IButtonEventListener {
                override fun onButtonClicked(button: Int) {
                    // button is used as the row index into EXTRA_RECORDING_TIME_VALUES. Example:
                    // row 2 gives 3 minutes, stored as 3 or (3 shl 16) = 196611.
                    val time = EXTRA_RECORDING_TIME_VALUES[button] and 0xFF
                    // Same minutes in the low byte and in the upper half
                    val timeValue = time or (time shl 16)
                    Clog.r(TAG, "showExtraRecordingTimeDialog - time : $timeValue")
                    MOLTvManager.getInstance().setConfig(58, timeValue)
                    updateItem(item)
                }
            })

        showDialog(dialog, "ListDialog")
    }

    /**
     * Backs both storage rows. isRecordPath picks either the recording or the local timeshift path
     * data on every call.
     */
    private class StorageValueGetter(
        private val isRecordPath: Boolean,
        private val resources: Resources
    ) : ValueGetter {
        override fun getValue(): String {
            return getValueStorageInfo(isRecordPath)
        }

        override fun isStrikethrough(): Boolean {
            return !isStorageConnected(isRecordPath)
        }

        /**
         * Formats the value as the storage type text plus the device name in brackets. An empty
         * saved path yields an empty string.
         */
        private fun getValueStorageInfo(recordPath: Boolean): String {
            val pathData = getPathData(recordPath)

            return if (pathData.path.isNotEmpty()) {
                "${MolStorageUtils.typeToString(resources, pathData.type)} (${pathData.name})"
            } else {
                ""
            }
        }

        /**
         * Reports connected only if a current storage entry matches the saved name, type and mount
         * path together. An empty storage list gives false, so the row is drawn struck through.
         */
        private fun isStorageConnected(recordPath: Boolean): Boolean {
            val pathData = getPathData(recordPath)

            var isConnected = false
            for (info in MOLTvManager.getInstance().storageInfoList) {
                if (info.deviceName == pathData.name
                    && info.deviceType == pathData.type
                    && info.mountPath == pathData.path) {
                    isConnected = true
                }
            }
            return isConnected
        }

        private fun getPathData(recordPath: Boolean): MolStorageUtils.PathData {
            return if (recordPath) {
                MolStorageUtils.getRecordPathData()
            } else {
                MolStorageUtils.getLocalTsRecordPathData()
            }
        }
    }

    companion object {
        private const val TAG = "BaseDvrOptionsFragment"

        /**
         * Row ids that onItemClicked switches on, also passed to the storage dialog.
         */
        private const val ITEM_TIMESHIFT = 2000
        private const val ITEM_RECORDING_PATH = 2001
        private const val ITEM_LOCAL_TIMESHIFT_PATH = 2002
        private const val ITEM_EXTRA_RECORDING_TIME = 2003

        /**
         * Minutes offered in the dialog, in the same order as its rows. Index 0 is the off row.
         */
        private val EXTRA_RECORDING_TIME_VALUES = intArrayOf(0, 1, 3, 5, 10)
    }
}
