/*
 * Builds the TV-series favourites preview channel from favourite VOD data and hands it to
 * PreviewChannelManager to insert or update. Manager.sync reads the connection's dbId and
 * nickName, then, on PreviewChannelManager's coroutine scope, turns each favourite item into a
 * program whose launch intent targets SchemeLinkActivity. It upserts one channel holding all of
 * those programs. Nothing is built when the manager has no application context.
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

object TVSeriesFavoriteChannel {
    object Manager: PreviewChannelManager.AbsChannelManager() {
        override val CHANNEL_UID: String
            get() = TVSeriesFavoriteChannel.CHANNEL_UID

        @JvmStatic
        fun sync() {
            val db_id = ConnectionsManager.getInstance().dbId
            val userName = ConnectionsManager.getInstance().nickName
            val manager = PreviewChannelManager
            val context = manager.applicationContext
            if (context != null) {
                manager.coroutinScope.launch {
                    // The returned pair supplies the channel id (first) and a prefix that is
                    // joined with a space before the localized channel title (second).
                    val help = manager.getChannelInternalId(db_id, userName,Manager.CHANNEL_UID)
                    val programList = ArrayList<PreviewChannelManager.PreviewProgramData>()
                    // The argument is true here, while VodFavoriteChannel makes the same call with
                    // false.
                    val data = Manager.getVodFavDatas(true)
                    data.forEach {
                        // SchemeLinkActivity receives these extras when the program is opened, and
                        // server_id repeats the dbId that was read before the coroutine started.
                        val extra = Intent(context, SchemeLinkActivity::class.java).apply {
                            putExtra(
                                "channel_type",
                                PreviewChannelManager.ChannelType.TV_SERIES_FAV.idx
                            )
                            putExtra("vod_id", it.id)
                            putExtra("server_id", db_id)
                        }
                        // A null poster becomes Uri.EMPTY and a null rating string becomes "". A
                        // 45-minute item gets a duration of 45 * 60 * 1000 = 2,700,000.
                        programList.add(PreviewChannelManager.PreviewProgramData(
                            id = it.id,
                            title = it.name,
                            posterArtUri = it.poster?.toUri() ?: Uri.EMPTY,
                            description = it.description,
                            externalId = it.id,
                            // duration is given in minutes, the program expects milliseconds
                            duration = it.duration * 60 * 1000,
                            artAspectRatio = TvContractCompat.PreviewPrograms.ASPECT_RATIO_2_3,
                            actionIntent = extra,
                            genre = it.genres,
                            rating = Manager.checkRatingString(it.rating)?:"",
                            releaseDate = it.year
                        ))
                    }

                    val tvInfo = PreviewChannelManager.PreviewChannelData(
                        id = help.first,
                        title = help.second + " " + Manager.getResources(
                            context
                        ).getString(
                            R.string.fav_tvseries_channel_title
                        ),
                        programs = programList,
                        channelType = PreviewChannelManager.ChannelType.TV_SERIES_FAV.idx
                    )
                    // All programs built above go into a single upsert, so an empty favourites
                    // list still upserts the channel, just with no programs.
                    manager.upsert(tvInfo, callbacks = null, true)
                }
            }
        }
    }
    /**
     * This is a private var on the outer object, and Manager reads it through its CHANNEL_UID
     * override getter.
     */
    private var CHANNEL_UID = "tvseries.favorite"

    private const val TAG = "TVSeriesFavoriteChannel"
}
