/*
 * Builds the VOD favourites preview channel and upserts it through PreviewChannelManager.
 * Manager.sync reads dbId and nickName from ConnectionsManager and fetches favourites with false
 * on the manager's coroutine scope. It skips adult items and builds the remaining programs with
 * SchemeLinkActivity launch intents. Those programs are wrapped in one channel titled with the
 * prefix from getChannelInternalId. Nothing is built when the manager has no application context.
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

object VodFavoriteChannel {
    object Manager: PreviewChannelManager.AbsChannelManager() {
        override val CHANNEL_UID: String
            get() = VodFavoriteChannel.CHANNEL_UID

        @JvmStatic
        fun sync() {
            val db_id = ConnectionsManager.getInstance().dbId
            val userName = ConnectionsManager.getInstance().nickName
            val manager = PreviewChannelManager
            val context = manager.applicationContext
            if (context != null) {
                manager.coroutinScope.launch {
                    // The first element of the pair becomes the channel id, and the second element
                    // prefixes the localized title.
                    val help = manager.getChannelInternalId(db_id, userName,Manager.CHANNEL_UID)
                    val programList = ArrayList<PreviewChannelManager.PreviewProgramData>()
                    // false is passed here, while TVSeriesFavoriteChannel passes true.
                    val data = Manager.getVodFavDatas(false)
                    data.forEach {
                        // return@forEach ends only the current lambda call, so adult favourites
                        // never become programs and the rest keep their order.
                        if (it.isAdult) {
                            return@forEach
                        }
                        // The launch intent carries the VOD_FAV channel type, the item id and the
                        // dbId as server_id.
                        val extra = Intent(context, SchemeLinkActivity::class.java).apply {
                            putExtra(
                                "channel_type",
                                PreviewChannelManager.ChannelType.VOD_FAV.idx
                            )
                            putExtra("vod_id", it.id)
                            putExtra("server_id", db_id)
                        }
                        // A 90-minute item gets a duration of 90 * 60 * 1000 = 5,400,000. A
                        // missing poster becomes Uri.EMPTY and a null rating string becomes "".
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
                            R.string.fav_vod_channel_title
                        ),
                        programs = programList,
                        channelType = PreviewChannelManager.ChannelType.VOD_FAV.idx
                    )
                    // The channel is upserted even if every favourite was adult and programList
                    // stayed empty.
                    manager.upsert(tvInfo, callbacks = null, true)
                }
            }
        }
    }
    /**
     * This is a private var on the outer object, read by Manager through its CHANNEL_UID override
     * getter.
     */
    private var CHANNEL_UID = "vod.fav"

    private const val TAG = "VodFavoriteChannel"
}
