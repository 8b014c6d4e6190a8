/*
 * Publishes the user's VOD watch history as a home-screen preview channel. sync reads the current
 * server id and nickname, derives the channel's internal id and title prefix, then builds program
 * entries on PreviewChannelManager's coroutine scope. Each non-adult history item becomes one
 * program whose intent carries the ids SchemeLinkActivity needs to reopen that VOD. The finished
 * channel is handed to PreviewChannelManager.upsert.
 */
package tv.solvinia.mytvonline.previewChannel.channels

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.launch
import tv.solvinia.mytvonline.common.manager.ConnectionsManager
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.deeplink.SchemeLinkActivity
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager.ChannelType
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager.PreviewChannelData
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager.PreviewChannelError
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager.PreviewProgramData
import tv.solvinia.mytvonline.real.R

class VodHistoryChannel {

    /**
     * The companion is itself the channel manager, so callers use VodHistoryChannel.sync()
     * directly and CHANNEL_UID identifies this channel to the base class.
     */
    companion object Manager : PreviewChannelManager.AbsChannelManager() {

        val TAG = "VodHistoryChannel"

        override val CHANNEL_UID = "vod.history"

        fun sync() {
            Clog.d(TAG, "VodHistoryChannel.sync")
            val dbId = ConnectionsManager.getInstance().dbId
            val nickname = ConnectionsManager.getInstance().nickName
            // The returned pair supplies the internal id (first) and a prefix for the display name
            // (second), both keyed by server, nickname and CHANNEL_UID.
            val channelInternalId = PreviewChannelManager.getChannelInternalId(dbId, nickname, CHANNEL_UID)
            // Without an application context nothing is launched, so the channel is left
            // unchanged.
            PreviewChannelManager.applicationContext?.also { context ->
                PreviewChannelManager.coroutinScope.launch {
                    val items = getVodHistoryDatas(false)
                    val programs = arrayListOf<PreviewChannelManager.PreviewProgramData>()
                    // distinctBy keeps only the first entry per id, so a VOD listed twice yields
                    // one program.
                    val uniqueItems = items.distinctBy { it.id }
                    uniqueItems.forEach {
                        // Adult items are skipped and never appear on the home screen.
                        if (it.isAdult) {
                            //Nothing todo
                        } else {
                            // Season and episode extras are added only when non-null, so the
                            // receiver must treat them as optional.
                            val vodLinkIntent = Intent(context, SchemeLinkActivity::class.java).apply {
                                putExtra("channel_type", ChannelType.VOD_HISTORY.idx)
                                putExtra("vod_id", it.id)
                                putExtra("vod_unique_id", it.uniqueId)
                                putExtra("server_id", dbId)
                                it.seasonId?.let { seasonId ->
                                    putExtra("vod_season_id", seasonId)
                                }
                                it.episodeId?.let { episodeId ->
                                    putExtra("episode_id", episodeId)
                                }
                            }
                            val title = it.name
                            val poster_url = it.poster?.let { Uri.parse(it) } ?: Uri.EMPTY
                            val description = it.description
                            val movie_id = it.id
                            val genre = it.genres
                            // The stored duration is multiplied by 60000, treating it as minutes:
                            // 90 becomes 5,400,000 milliseconds.
                            val duration = it.duration*60*1000
                            // A null result from checkRatingString becomes an empty string, so the
                            // program always gets a non-null rating.
                            val rating = (checkRatingString(it.rating)) ?: ""
                            val year = it.year

                            programs.add(PreviewProgramData(
                                movie_id
                                , null
                                , title
                                , movie_id
                                , 0
                                , description
                                , poster_url
                                , null
                                , null
                                , null
                                , null
                                , 4
                                , vodLinkIntent
                                , duration
                                , genre
                                , rating
                                , year
                            ))
                        }
                    }

                    val displayAppName = getResources(context).getString(R.string.recent_vod_channel_title)
                    // The title joins the id prefix and the localized name with one space.
                    val programList = PreviewChannelData(channelInternalId.first
                            , channelInternalId.second + " " + displayAppName, null, programs, ChannelType.VOD_HISTORY.idx)

                    // Errors from upsert are ignored because onError is empty.
                    PreviewChannelManager.upsert(
                            programList
                            , object : PreviewChannelManager.PreviewChannelInterface {
                        override fun onError(pChannelError: PreviewChannelError) {

                        }
                    }, true)
                }
            }
        }
    }

}
