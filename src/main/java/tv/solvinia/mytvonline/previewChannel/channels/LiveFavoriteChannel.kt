/*
 * Publishes each live favorite group as its own preview channel and can remove a group's channel
 * again. sync debounces calls with a 300 ms one-shot Timer. When the timer fires, the group list
 * is read on the timer thread. The rest of the work runs on the shared PreviewChannelManager
 * coroutine scope. It reads up to 25 favorites per group inside a favorite-manager transaction,
 * turns each into program data with now-playing EPG text, and upserts one channel per group.
 * deleteFavoriteGroup rebuilds the same internal id from dbId, nickName and the
 * "live.favorite.<groupId>" key, so both methods must keep that key format identical.
 */
package tv.solvinia.mytvonline.previewChannel.channels

import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.launch
import tv.solvinia.mytvonline.common.manager.ConnectionsManager
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.common.util.TimeUtils
import tv.solvinia.mytvonline.deeplink.SchemeLinkActivity
import tv.solvinia.mytvonline.epg.EpgManager
import tv.solvinia.mytvonline.live.favorite.FavoriteChannelInfo
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager
import tv.solvinia.mytvonline.live.manager.LiveManager
import tv.solvinia.mytvonline.live.model.GroupItem
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager.ChannelType
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager.PreviewChannelData
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager.PreviewProgramData
import tv.solvinia.mytvonline.real.R

/**
 * Preview channels built from the live favorite groups, one channel per group.
 */
class LiveFavoriteChannel {
    /**
     * The companion object is the channel manager itself, so sync and deleteFavoriteGroup are
     * called on the class without creating an instance.
     */
    companion object : PreviewChannelManager.AbsChannelManager() {
        val TAG = LiveFavoriteChannel::class.java.simpleName
        private val manager by lazy {
            LiveFavoriteManager.getInstance()
        }

        /**
         * Holds the most recently scheduled timer so that a newer sync can cancel one that has not
         * fired yet.
         */
        private var liveTimer: Timer? = null

        override val CHANNEL_UID: String = "live.favorite"

        fun sync() {
            // For example, two syncs 100 ms apart cancel the first timer before it fires, so only
            // one rebuild runs, 300 ms after the second call.
            liveTimer?.cancel()
            // The connection's dbId and nickName are captured when sync is called, not when the
            // timer fires. Channel ids and the server_id extra therefore follow the connection as
            // it was at call time.
            val dbId = ConnectionsManager.getInstance().dbId
            val nickName = ConnectionsManager.getInstance().nickName
            // The false argument makes this a non-daemon timer thread.
            val timer = Timer(LiveHistoryChannel.getTAG(), false)
            liveTimer = timer
            timer
                .schedule(300L) {
                    // The timer's thread ends after this run, so a failed run leaves no thread
                    // behind and the next sync starts a new timer.
                    timer.cancel()
                    val mgr = manager
                    val liveManager = LiveManager.getInstance()
                    val lMgr = LiveFavoriteManager.getInstance()
                    val grps = mgr.getGroupList(0)
                    val context = PreviewChannelManager.applicationContext
                    val favMap = mutableMapOf<FavGroup, List<FavoriteChannelInfo>>()
                    PreviewChannelManager.coroutinScope.launch {
                        measureTimeMillis {
                            lMgr.beginTransaction()
                            // Favorites are ordered by position before truncation. A group holding
                            // 40 favorites contributes the 25 with the lowest positions.
                            grps.forEach { grp ->
                                favMap += FavGroup(
                                    id = grp.id,
                                    name = grp.name
                                ) to lMgr.getFavoriteChannelInfoList(grp.id)
                                    .sortedBy { it.position }
                                    .take(25)
                            }
                            // The commit is reached only if every read succeeded. An exception
                            // inside the block skips it and ends the coroutine.
                            lMgr.commitTransaction()

                            // One formatter is built per run and shared by all groups. Its pattern
                            // comes from TimeUtils for the current context, with Locale.US digits.
                            val sdf = SimpleDateFormat(
                                TimeUtils.getTimeFormat(context),
                                Locale.US
                            )

                            // The internal id key joins the uid and group id, so group 7 maps to
                            // "live.favorite.7". The pair's first value becomes the channel id,
                            // and its second value starts the channel title.
                            favMap.forEach { (favGroup, channels) ->
                                favGroup.internalId = PreviewChannelManager.getChannelInternalId(
                                    dbId,
                                    nickName,
                                    "${CHANNEL_UID}.${favGroup.id}"
                                )

                                val programs = mutableListOf<PreviewProgramData>()
                                // Favorites whose chId is not found by LiveManager are skipped. A
                                // channel can therefore hold fewer programs than the group has
                                // favorites.
                                channels.forEach { channelInfo ->
                                    liveManager.getChannelInfoByUniqueIdInAll(
                                        0,
                                        channelInfo.chId
                                    )?.also {
                                        // A missing icon falls back to Uri.EMPTY, and the same URI
                                        // is also used as poster art.
                                        val logoUri =
                                            LiveManager.getInstance().getIconUrl(it)
                                                ?.let { icon -> Uri.parse(icon) }
                                                ?: Uri.EMPTY
                                        val ch = it.name ?: it.shortName ?: "no name"
                                        var preview = ch
                                        // An EPG lookup that throws is logged and treated like
                                        // having no EPG, so the program is still added with its
                                        // name only.
                                        val epg = try {
                                            EpgManager.getInstance()
                                                .getNowPlayingEpg(it)
                                        } catch (e: Exception) {
                                            Clog.e(TAG, "epg exception ${e.stackTrace}")
                                            null
                                        }
                                        // With EPG "News" formatted as 10:00 to 11:00, the
                                        // description becomes "News  \n10:00 - 11:00". Without
                                        // EPG, the description is the channel name and both times
                                        // stay 0.
                                        if (epg != null) {
                                            val tm = "%s - %s".format(
                                                sdf.format(epg.startTimeMs),
                                                sdf.format(epg.endTimeMs)
                                            )
                                            preview = "${epg.name}  \n$tm"
                                        }

                                        programs += PreviewProgramData(
                                            externalId = it.uniqueId,
                                            logoUri = logoUri,
                                            title = ch,
                                            id = it.uniqueId,
                                            description = preview,
                                            startTime = epg?.startTimeMs ?: 0L,
                                            endTime = epg?.endTimeMs ?: 0L,
                                            posterArtUri = logoUri,
                                            groupId = favGroup.id,
                                            other = it
                                        )
                                    }
                                }

                                // The title reads "<internalId second> <localized favorite title>
                                // - <group name>". The localized part is empty when context is
                                // null. The !! operators throw if getChannelInternalId returned
                                // null or a null first value.
                                val channel = PreviewChannelData(
                                    favGroup.internalId!!.first!!,
                                    "${favGroup.internalId!!.second} ${
                                        context?.resources?.getString(
                                            R.string.fav_live_channel_title
                                        ) ?: ""
                                    } - ${favGroup.name}",
                                    null,
                                    programs,
                                    ChannelType.LIVE_FAV.idx
                                )
                                PreviewChannelManager.upsert(
                                    data = channel,
                                    onCreatedChannel = { data, channelId ->
                                        data.programs.forEach { prgm ->
                                            Intent(context, SchemeLinkActivity::class.java).apply {
                                                // These extras are what SchemeLinkActivity receives
                                                // for a program. The callback sets an intent on each
                                                // program of data with the channelId the upsert
                                                // supplies.
                                                putExtra("channel_type", ChannelType.LIVE_FAV.idx)
                                                putExtra("channel_id", channelId)
                                                putExtra("unique_channel_id", prgm.externalId)
                                                putExtra("group_id", prgm.groupId)
                                                putExtra("server_id", dbId)

                                            }.also { intent -> prgm.actionIntent = intent }
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
        }

        /**
         * This method uses the same key format as sync, so it targets the channel that sync
         * created for this group. Nothing is launched when getChannelInternalId returns null.
         */
        fun deleteFavoriteGroup(playerType: Int, group: GroupItem) {
            val dbId = ConnectionsManager.getInstance().dbId
            val nickName = ConnectionsManager.getInstance().nickName
            PreviewChannelManager.getChannelInternalId(
                dbId,
                nickName,
                "${CHANNEL_UID}.${group.id}"
            )?.also {
                PreviewChannelManager.coroutinScope.launch {
                    // Only the pair's first value, the channel id, is needed to remove the channel
                    // together with its programs.
                    PreviewChannelManager.deleteChannelNPrograms(it.first)
                }
            }
        }

        /**
         * FavGroup is the key of favMap. Its equality and hash cover all four fields, including
         * internalId, which sync assigns after the key is already in the map.
         */
        class FavGroup(
            val id: Int = 0,
            val name: String?,
            var internalId: Pair<String?, String>? = null,
            private var favServiceList: List<PreviewProgramData>? = null
        ) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                return other is FavGroup &&
                        this.id == other.id &&
                        this.name == other.name &&
                        this.internalId == other.internalId &&
                        this.favServiceList == other.favServiceList
            }

            override fun hashCode(): Int {
                var result = id.hashCode()
                // For a null name, Kotlin's nullable hashCode returns 0, so groups without a name
                // still hash without throwing.
                result = 31 * result + name.hashCode()
                result = 31 * result + internalId.hashCode()
                result = 31 * result + favServiceList.hashCode()
                return result
            }

            /**
             * Lists all four fields, so a logged key shows its internalId and program list
             * alongside id and name.
             */
            override fun toString(): String {
                return "FavGroup(id=$id, name=$name, internalId=$internalId, favServiceList=$favServiceList)"
            }
        }
    }
}
