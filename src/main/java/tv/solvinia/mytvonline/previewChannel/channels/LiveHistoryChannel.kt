/*
 * Keeps a launcher preview channel filled with the recently watched live channels of the current
 * connection. sync reads the history list and looks up the channel's internal id, then schedules a
 * 300 ms one-shot timer that runs updateHistory. updateHistory turns each history entry into
 * preview program data through convert and upserts the channel with a title, a dbId check and an
 * intent for each program. A "|"-separated preference string holds blacklisted channel unique ids,
 * whose programs get no content uri. liveTimer is shared between calls, so a new sync cancels the
 * previous timer if its task has not yet run.
 */
package tv.solvinia.mytvonline.previewChannel.channels

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule
import kotlinx.coroutines.runBlocking
import tv.solvinia.formulerlib.config.TVConstants
import tv.solvinia.mytvonline.MyTvOnlineApp
import tv.solvinia.mytvonline.common.constant.SolviniaConfig
import tv.solvinia.mytvonline.common.manager.ConnectionsManager
import tv.solvinia.mytvonline.common.manager.PrefManager
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.common.util.TimeUtils
import tv.solvinia.mytvonline.deeplink.SchemeLinkActivity
import tv.solvinia.mytvonline.epg.EpgManager
import tv.solvinia.mytvonline.epg.model.Epg
import tv.solvinia.mytvonline.isNullOrEmptyOrBlank
import tv.solvinia.mytvonline.live.manager.LiveManager
import tv.solvinia.mytvonline.live.model.HistoryChannelInfo
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager.ChannelType
import tv.solvinia.mytvonline.real.R

class LiveHistoryChannel {
    /**
     * =============================================================================================
     * Manager
     * =============================================================================================
     */
    companion object Manager : PreviewChannelManager.AbsChannelManager() {
        private val TAG = "LivePreviewChannel"

        /**
         * Combined with the connection's dbId and nickname to find this channel's internal id.
         */
        override val CHANNEL_UID = "live.history"

        /**
         * Holds the last scheduled timer so that the next sync can cancel it.
         */
        private var liveTimer: Timer? = null

        fun getTAG() = LiveHistoryChannel.TAG

        /**
         * Returns null for an empty or blank preference, otherwise the split ids; for example
         * "a|b" gives ["a", "b"].
         */
        fun getLauncherChannelHistoryBlackList(): Array<String>? {
            val blackList = PrefManager.getInstance().getString("pref_launcher_history_channel_blacklist", "")
            return if (blackList.isNullOrEmptyOrBlank()) {
                null
            } else {
                // The pipe is escaped because a bare "|" in a regex means alternation, not a
                // literal separator.
                Regex("\\|").split(blackList).toTypedArray()
            }
        }

        /**
         * Does nothing if either the internal id lookup or the channel id lookup returns null.
         */
        fun deleteHistories() {
            PreviewChannelManager.getChannelInternalId(
                ConnectionsManager.getInstance().dbId,
                ConnectionsManager.getInstance().nickName,
                CHANNEL_UID)?.run {
                PreviewChannelManager.getChannelId(first)?.let { PreviewChannelManager.deleteProgramsByChannelId(it) }
            }
        }

        /**
         * Appends the uid only if it is not already stored; for example a stored "a|b" plus "c"
         * becomes "a|b|c".
         */
        fun addLauncherChannelHistoryBlackListItem(uid: String) {
            if(!SolviniaConfig.ATV) return
            getLauncherChannelHistoryBlackList()?.run {
                val pref = PrefManager.getInstance()
                if (isEmpty()) {
                    pref.putString("pref_launcher_history_channel_blacklist", uid)
                } else {
                    if (!this.contains(uid)) {
                        pref.putString("pref_launcher_history_channel_blacklist", "${joinToString("|")}|$uid")
                    }
                }
            } ?: let {
                // With no stored list, the uid becomes the whole preference value.
                PrefManager.getInstance().putString("pref_launcher_history_channel_blacklist", uid)
            }
        }

        fun sync() {
            liveTimer?.cancel()
            // The history is read on the calling thread, so the timer task works on this snapshot.
            val histories =
                LiveManager.getInstance().getHistoryChannelInfoList(0)

            val dbId = ConnectionsManager.getInstance().dbId
            val channelInternalId = PreviewChannelManager.getChannelInternalId(dbId, ConnectionsManager.getInstance().nickName, CHANNEL_UID)
            // A non-daemon timer named after TAG.
            val timer = Timer(TAG, false)
            timer.schedule(300) {
                // The timer's thread ends after this run, also when the update throws.
                timer.cancel()
                runBlocking {
                    // The pair's first value is used as the channel id and its second value as the
                    // title prefix.
                    updateHistory(dbId, channelInternalId!!, histories)
                }
            }
            liveTimer = timer
        }

        /**
         * Does nothing when PreviewChannelManager has no application context.
         */
        private fun updateHistory(dbId: Int, channelId: Pair<String, String>, histories: List<HistoryChannelInfo>) {
            val context = PreviewChannelManager.applicationContext
            context?.let { ctx ->
                val programsData = convert(ctx, histories)
                // For example, a second value of "Home" gives "Home " followed by the localized
                // recent-channel title.
                val channelTitle = "${channelId.second} ${getResources(context).getString(R.string.recent_channel_title)}"
                PreviewChannelManager.upsert(PreviewChannelManager.PreviewChannelData(
                    channelId.first,
                    channelTitle,
                    null,
                    programsData,
                    ChannelType.LIVE_HISTORY.idx), object : PreviewChannelManager.PreviewChannelInterface {
                    // Upsert errors are ignored.
                    override fun onError(e: PreviewChannelManager.PreviewChannelError) {
                    }
                }, true, {
                    Clog.r(TAG, "sync dbId:$dbId")
                    // A dbId of -1 makes this check return false for the upsert.
                    if (dbId == -1) {
                        Clog.e(TAG, "sync unknown dbid")
                        return@upsert false
                    }
                    return@upsert true
                }, { data, channelId ->
                    data.programs.forEach {
                        // Each program gets an intent to SchemeLinkActivity whose extras identify
                        // the channel type, channel, program, group and server.
                        it.actionIntent = Intent(ctx, SchemeLinkActivity::class.java).apply {
                            putExtra("channel_type", ChannelType.LIVE_HISTORY.idx)
                            putExtra("channel_id", channelId)
                            putExtra("unique_channel_id", it.externalId)
                            putExtra("group_id", it.groupId)
                            putExtra("server_id", dbId)
                        }
                    }
                })
            }
        }

        /**
         * History entries whose channel cannot be found among TV services are skipped, so the
         * result can be shorter than the input.
         */
        private fun convert(context: Context, histories: List<HistoryChannelInfo>) : List<PreviewChannelManager.PreviewProgramData> {
            val programs = ArrayList<PreviewChannelManager.PreviewProgramData>()
            // Uses the app's time format pattern with Locale.US to format the EPG start and end
            // times.
            val format = SimpleDateFormat(TimeUtils.getTimeFormat(context), Locale.US)
            val blackList = getLauncherChannelHistoryBlackList()
            Clog.r(TAG, "blackList >> ${blackList?.joinToString("|")}")
            for(history in histories) {
                val sInfo = LiveManager.getInstance().getChannelInfoByUniqueIdInAll(TVConstants.ServiceType.TV, history.channelUniqueId)
                Clog.r(TAG, "convertHistoryData sInfo:$sInfo")
                sInfo?.run {
                    val poster = LiveManager.getInstance().getIconUrl(sInfo)
                    // Falls back to Uri.EMPTY when the channel has no icon URL.
                    val posterUri = poster?.let { Uri.parse(poster) } ?: Uri.EMPTY
                    // Falls back from the name to the short name, then to "no name".
                    val title = sInfo.getName() ?: sInfo.getShortName() ?: "no name"
                    // The cast throws ClassCastException unless the context is the MyTvOnlineApp
                    // instance.
                    val app = context as MyTvOnlineApp
                    var epg : Epg?
                    try {
                        // Any exception from the EPG lookup is treated as having no current
                        // program.
                        epg = EpgManager.getInstance().getNowPlayingEpg(sInfo)
                    } catch (e: Exception) {
                        Clog.e(TAG, "epg exception ${e.stackTrace}")
                        epg = null
                    }

                    // Locked, recording, placeholder-url and blacklisted channels get no intent uri
                    val targetUri = if (isLock || (app.pvrController?.isRecording() == true) || (history.channelUrl == "url")) {
                        null
                    } else {
                        // A channel is blacklisted when its uniqueId equals one of the stored ids.
                        if (blackList?.firstOrNull { it == uniqueId } == null)
                            Uri.parse(history.channelUrl)
                        else
                            null
                    }

                    // With an EPG entry this gives "name  \nstart - end", otherwise just the
                    // channel title.
                    val description = epg?.let {
                        val time = format.format(it.startTimeMs) + " - " + format.format(it.endTimeMs)
                        "${it.name}  \n$time"
                    } ?: title
                    val data = PreviewChannelManager.PreviewProgramData(
                        id = uniqueId,
                        contentUri = targetUri,
                        title = title,
                        externalId = uniqueId,
                        description = description,
                        posterArtUri = posterUri,
                        startTime = epg?.startTimeMs ?: 0,
                        endTime = epg?.endTimeMs ?: 0,
                        logoUri = posterUri,
                        groupId = history.groupId,
                        other = history)
                    programs.add(data)
                }
            }

            // Programs keep the order of the history list.
            return programs
        }
    }
}
