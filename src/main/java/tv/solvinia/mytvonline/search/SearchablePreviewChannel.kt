/*
 * Searches the preview channel programs for titles that match any query term and stores one search
 * suggestion per match. Each pass clears the inherited list and reads every program. For each
 * match it builds an extras bundle and picks a cover image according to the channel type stored in
 * the program's intent. It then hands the whole list to insertDatas in one call and logs how long
 * the pass took.
 */
package tv.solvinia.mytvonline.search

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import kotlin.time.ExperimentalTime
import kotlin.time.measureTimedValue
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager

class SearchablePreviewChannel (context: Context): SearchableManager.SearchableDataManager(context) {
    companion object {
        private var TAG = "SearchablePreviewChannel"
    }


    @OptIn(ExperimentalTime::class)
    override fun queryAndInsert(rawQueryStringList: List<String>) {
        // The list is inherited and reused across calls, so clearing it keeps results from an
        // earlier query from being inserted again.
        datas.clear()

        measureTimedValue {
            // When no program list is available, nothing is inserted in this pass.
            PreviewChannelManager.getAllPrograms()?.let { allPrograms ->
                for (ifo in allPrograms) {
                    // query terms are matched literally, case-insensitive
                    if ("(?i)${rawQueryStringList.joinToString("|") { Regex.escape(it) }}".toRegex()
                            .containsMatchIn(ifo.title)) {
                        val t = ifo.intent
                        // A program whose intent has no extras is skipped, because the apply block
                        // never runs for it.
                        t.extras?.apply {
                            // Bundle.getInt returns 0 when channel_type is absent.
                            val type = getInt("channel_type")
                            Clog.d(TAG, "type >> $type  ${ifo.title}")
                            val bundle: Bundle
                            val coverUri: Uri
                            val id: String?
                            when (PreviewChannelManager.fromInt(type)) {
                                // Live entries are keyed by channel_id and carry the group and
                                // server ids plus the program's own channel id, with the logo as
                                // cover.
                                PreviewChannelManager.ChannelType.LIVE_HISTORY -> {
                                    val gid = getInt("group_id")
                                    val sid = getInt("server_id")
                                    id = getString("channel_id")
                                    bundle = bundleOf(
                                        Pair("channel_id", id),
                                        Pair("group_id", gid),
                                        Pair("server_id", sid),
                                        Pair("unique_channel_id", ifo.channelId),
                                        Pair("channel_type", type)
                                    )
                                    // Missing artwork becomes Uri.EMPTY, so the cover column still
                                    // receives a string.
                                    coverUri = ifo.logoUri ?: Uri.EMPTY
                                }
                                // Favourite and history VOD entries use vod_id both as the row key
                                // and as vod_unique_id, with poster art as cover.
                                PreviewChannelManager.ChannelType.VOD_FAV,
                                PreviewChannelManager.ChannelType.VOD_HISTORY -> {
                                    id = getString("vod_id")
                                    bundle = bundleOf(Pair("channel_type", type),
                                        Pair("vod_id", id),
                                        Pair("vod_unique_id", id))
                                    coverUri = ifo.posterArtUri ?: Uri.EMPTY
                                }
                                // Series history is keyed by vod_unique_id rather than vod_id, and
                                // both ids go into the bundle along with the episode and season
                                // ids.
                                PreviewChannelManager.ChannelType.TV_SERIES_HISTORY -> {
                                    val vodId = getString("vod_id")
                                    val episodeId = getString("episode_id")
                                    id = getString("vod_unique_id")
                                    val seasonId = getString("vod_season_id")
                                    bundle = bundleOf(Pair("channel_type", type),
                                        Pair("vod_id", vodId),
                                        Pair("vod_unique_id", id),
                                        Pair("episode_id", episodeId),
                                        Pair("vod_season_id", seasonId))
                                    coverUri = ifo.posterArtUri ?: Uri.EMPTY
                                }
                                else -> {
                                    // Any other type is treated like a VOD entry keyed by vod_id,
                                    // with optional episode and season ids.
                                    id = getString("vod_id")
                                    val episodeId = getString("episode_id")
                                    val seasonId = getString("vod_season_id")
                                    bundle = bundleOf(Pair("channel_type", type),
                                        Pair("vod_id", id),
                                        Pair("vod_unique_id", id),
                                        Pair("episode_id", episodeId),
                                        Pair("vod_season_id", seasonId))
                                    coverUri = ifo.posterArtUri ?: Uri.EMPTY
                                }
                            }
                            // The chosen id key must be present. A program missing it is skipped
                            // and the rest of the pass continues.
                            if (id == null) return@apply
                            // For example, a VOD_HISTORY program whose extras hold vod_id 42
                            // becomes a row with _id 42, its type number as text, and the bundle's
                            // toString text as the intent extra data; a later match with the same
                            // _id replaces it on insert.
                            SearchableEntity(
                                type = type.toString(),
                                _id = id,
                                suggest_intent_extra_data = bundle.toString(),
                                suggest_text_1 = ifo.title ?: "",
                                suggest_text_2 = ifo.description ?: "",
                                suggest_result_card_image = coverUri.toString()).let(datas::add)
                        }
                    }
                }
                // The full batch is written once after the loop, so all matches from this pass
                // reach the database in a single insert call.
                insertDatas(datas)
            }
        }.let {
            // it is a TimedValue that pairs the block's result with the elapsed duration.
            Clog.d(TAG, "transaction measure $it")
        }
    }
}
