/*
 * Tracks the currently selected channel and group, and keeps adult group ids each mapped to its
 * own list of ServiceInfo. Group ids must be registered through addGroupId or syncAdultGroups
 * before addChannel can store channels under them. Lookups scan every registered list and return
 * the first match. The companion helper matches a query against any equal-length slice of a
 * target, ignoring accents.
 */
package tv.solvinia.mytvonline.live.manager

import android.util.SparseArray
import androidx.core.util.forEach

import java.text.Collator
import java.util.ArrayList

import tv.solvinia.formulerlib.model.ServiceInfo
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.live.model.GroupItem

class ChannelManager {
    companion object {
        private const val TAG = "ChannelManager"

        @JvmStatic
        fun containsIncludeDiacritical(
            target: String,
            query: String
        ): Boolean {
            if (query.length > target.length) {
                return false
            }

            val collator = Collator.getInstance()
            collator.strength = Collator.PRIMARY

            val posGap = target.length - query.length
            for (i in 0..posGap) {
                val temp = target.substring(i, i + query.length)
                if (collator.compare(temp, query) == 0) {
                    return true
                }
            }

            return false
        }
    }

    /**
     * A defaultGroupId of -2 means no default group is set. Keys of channelSparseArray are the
     * registered adult group ids.
     */
    class AdultData(
        private var defaultGroupId: Int = -2,
        private val channelSparseArray: SparseArray<ArrayList<ServiceInfo>> = SparseArray()
    ) {

        fun clear() {
            defaultGroupId = -2
            channelSparseArray.clear()
        }

        fun clearChannels() {
            // Empties each list but keeps its key, so isAdultGroup stays true for every registered
            // id.
            channelSparseArray.forEach { key, _ -> channelSparseArray[key].clear() }
        }

        fun isAdultGroup(id: Int): Boolean {
            return channelSparseArray[id] != null
        }

        fun addGroupId(id: Int, isDefault: Boolean) {
            Clog.r(TAG, "add adult group - id: $id, isDefault: $isDefault")
            if (isDefault) {
                if (defaultGroupId != -2) {
                    Clog.e(
                        TAG,
                        "duplicated default group id. prev: $defaultGroupId, new: $id "
                    )
                }
                defaultGroupId = id
            }
            // Puts a fresh empty list under id, replacing any list and channels already stored
            // there.
            channelSparseArray.put(id, arrayListOf())
        }

        fun syncAdultGroups(groupIds: ArrayList<Int>, defaultId: Int) {
            // Keys to drop are collected first and removed afterwards, so the index loop over the
            // array is not shifted while it runs.
            val removeIds = arrayListOf<Int>()
            val adultIds = channelSparseArray
            for (i in 0 until adultIds.size()) {
                val key = adultIds.keyAt(i)
                if (!groupIds.any { it == key }) {
                    removeIds.add(key)
                }
            }
            for (i in removeIds.indices) {
                adultIds.remove(removeIds[i])
            }
            for (id in groupIds) {
                // Groups that are already registered keep their channels and their current default
                // state.
                if (!isAdultGroup(id)) {
                    addGroupId(id, id == defaultId)
                }
            }

        }

        fun addChannel(id: Int, serviceInfo: ServiceInfo) {
            // Precondition: id must already be registered, or the sparse array yields no list to
            // add to.
            channelSparseArray[id].add(serviceInfo)
        }

        fun getChannels(groupId: Int): ArrayList<ServiceInfo> {
            // Returns the stored list itself, so changes made by the caller change this data.
            return channelSparseArray[groupId]
        }

        fun getChannelSize(): Int {
            var size = 0
            channelSparseArray.forEach { key, _ ->
                size += channelSparseArray[key].size
            }

            return size
        }

        fun hasChannels(): Boolean {
            return getChannelSize() > 0
        }

        fun getChannel(uniqueId: String): ServiceInfo? {
            return getChannel { info -> info.uniqueId == uniqueId }
        }

        fun getChannel(serviceIndex: Int): ServiceInfo? {
            return getChannel { info -> info.serviceIndex == serviceIndex }
        }

        fun getChannel(serviceId: Long): ServiceInfo? {
            return getChannel { info -> info.svcId == serviceId }
        }

        private fun getChannel(function: (ServiceInfo) -> Boolean): ServiceInfo? {
            // SparseArray keeps its keys in ascending order, so a channel found in several groups
            // is taken from the lowest group id. The inline forEach lets the return exit the whole
            // method.
            channelSparseArray.forEach { key, _ ->
                val list = channelSparseArray.get(key)
                for (info in list) {
                    if (function(info)) {
                        return info
                    }
                }
            }
            return null
        }

    }

    var channelInfo: ServiceInfo? = null
        set(value) {
            // The log adds the channel name only when value is non-null.
            Clog.r(TAG, "setChannelInfo : $value${value?.let { ", ${it.name}" } ?: ""}")
            field = value
        }

    var group: GroupItem? = null
        set(value) {
            Clog.r(TAG, "setGroup : $value")
            field = value
        }

    val adultData: AdultData = AdultData()
}
