/*
 * Builds the TV-series history preview channel from VOD history data and upserts it through
 * PreviewChannelManager. Manager.sync reduces the history to one entry per series id, keeping the
 * first entry and the list order. For each kept entry it creates a TYPE_TV_EPISODE program. That
 * program's launch intent carries the episode, unique and season ids along with the vod and server
 * ids. The resulting channel is titled with the prefix from getChannelInternalId.
 */
package tv.solvinia.mytvonline.previewChannel.channels

import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import androidx.tvprovider.media.tv.TvContractCompat
import kotlinx.coroutines.launch
import tv.solvinia.mytvonline.common.manager.ConnectionsManager
import tv.solvinia.mytvonline.deeplink.SchemeLinkActivity
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager
import tv.solvinia.mytvonline.real.R
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData

object TVSeriesHistoryChannel {
    object Manager: PreviewChannelManager.AbsChannelManager() {
        override val CHANNEL_UID: String
            get() = TVSeriesHistoryChannel.CHANNEL_UID

        @JvmStatic
        fun sync() {
            val db_id = ConnectionsManager.getInstance().dbId
            val userName = ConnectionsManager.getInstance().nickName
            val manager = PreviewChannelManager
            // Unlike the two favourites channels, this lookup runs on the calling thread, outside
            // the coroutine and before the context check. It therefore runs even when no
            // application context is set.
            val help = manager.getChannelInternalId(db_id, userName,Manager.CHANNEL_UID)
            val context = manager.applicationContext
            if (context != null) {
                manager.coroutinScope.launch {
                    // This passes true, the same value that TVSeriesFavoriteChannel passes to
                    // getVodFavDatas.
                    val vodHistories = Manager.getVodHistoryDatas(true)
                    val programLists = ArrayList<PreviewChannelManager.PreviewProgramData>()
                    val distinctIds = HashSet<String>()
                    val revHistories = ArrayList<VodHistoryItemData>()
                    // keep only the first history entry of each series
                    vodHistories.forEach {
                        // HashSet.add returns false for an id it already holds. A history with ids
                        // A, B, A therefore leaves revHistories holding A, B, in that order.
                        if(distinctIds.add(it.id)) {
                            revHistories.add(it)
                        }
                    }
                    revHistories.forEach {
                        // Besides vod_id and server_id, this intent adds episode_id, vod_unique_id
                        // and vod_season_id, taken from the history entry that was kept.
                        val extra = Intent(context, SchemeLinkActivity::class.java).apply {
                            putExtra(
                                "channel_type",
                                PreviewChannelManager.ChannelType.TV_SERIES_HISTORY.idx
                            )
                            putExtra("vod_id", it.id)
                            putExtra("episode_id", it.episodeId)
                            putExtra("vod_unique_id", it.uniqueId)
                            putExtra("vod_season_id", it.seasonId)
                            putExtra("server_id", db_id)
                        }
                        // Unlike the favourites programs, this one sets programType to
                        // TYPE_TV_EPISODE and leaves out duration and releaseDate. A null poster
                        // falls back to Uri.EMPTY and a null rating to "".
                        programLists.add(PreviewChannelManager.PreviewProgramData(
                            id = it.id,
                            title = it.name,
                            posterArtUri = it.poster?.toUri() ?: Uri.EMPTY,
                            description = it.description,
                            externalId = it.id,
                            artAspectRatio = TvContractCompat.PreviewPrograms.ASPECT_RATIO_2_3,
                            programType = TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE,
                            actionIntent = extra,
                            genre = it.genres,
                            rating = Manager.checkRatingString(it.rating)?:""
                        ))

                    }
                    val tvInfo = PreviewChannelManager.PreviewChannelData(
                        id = help.first,
                        title = help.second + " " + Manager.getResources(
                            context
                        ).getString(
                            R.string.recent_tvseries_channel_title
                        ),
                        programs = programLists,
                        channelType = PreviewChannelManager.ChannelType.TV_SERIES_HISTORY.idx
                    )
                    // All the deduplicated programs are upserted as one channel. This happens even
                    // when the history is empty.
                    manager.upsert(tvInfo, callbacks = null, true)

                }
            }
        }
    }
    /**
     * Manager exposes this private var through its CHANNEL_UID override.
     */
    private var CHANNEL_UID = "tvseries.history"

    private var TAG = "TVSeriesHistoryChannel"
}
