/*
 * Handles TV launcher broadcasts about this app's preview programs. When the user removes a
 * preview program from the home screen, it looks the program up by id through
 * PreviewChannelManager, reads the server, channel type and VOD ids stored in that program's
 * launch intent, and deletes the matching history or favourite entry through VodManager. All
 * handling runs in a coroutine launched on GlobalScope, so onReceive returns before that work
 * finishes.
 */
package tv.solvinia.mytvonline.previewChannel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.tvprovider.media.tv.TvContractCompat

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.vod.VodManager

class PreviewChannelReceiver : BroadcastReceiver() {

    companion object {
        val TAG: String = "PreviewChannelReceiver"
    }

    /**
     * Both the context and the intent must be non-null; otherwise the broadcast is dropped without
     * any work.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) {
            return
        }

        GlobalScope.launch {
            when (intent.action) {
                "android.media.tv.action.WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED" -> {
                    val bundle = intent.extras
                    if (bundle != null) {
                        bundle.getLong(TvContractCompat.EXTRA_PREVIEW_PROGRAM_ID)
                    }
                }

                "android.media.tv.action.PREVIEW_PROGRAM_BROWSABLE_DISABLED" -> {
                    val extras = intent.extras
                    if (extras != null) {
                        val programId =
                            extras.getLong(TvContractCompat.EXTRA_PREVIEW_PROGRAM_ID)
                        // A null result, such as for an id with no stored program, skips the whole
                        // cleanup, so nothing is removed.
                        val previewProgram =
                            PreviewChannelManager.getPreviewProgramById(programId)
                        if (previewProgram != null) {
                            val intent = previewProgram.intent
                            // The program's launch intent carries the server, type and VOD ids it was built from
                            val programExtras = intent.extras!!
                            val serverId = programExtras.getInt("server_id")
                            val channelTypeValue = programExtras.getInt("channel_type")
                            val vodId = programExtras.getString("vod_id")

                            Clog.d(
                                TAG,
                                "serverId >> $serverId  type >> $channelTypeValue  vodId >> $vodId"
                            )

                            // The stored integer is mapped back to a ChannelType, and any type not
                            // listed below falls into the empty else branch and is ignored.
                            val type = PreviewChannelManager.fromInt(channelTypeValue)
                            when (type) {
                                // Plain VOD entries are removed by vodId with false as the last
                                // argument, and series entries pass true.
                                PreviewChannelManager.ChannelType.VOD_HISTORY -> {
                                    VodManager.get().removeHistoryVodItem(vodId, false)
                                }

                                PreviewChannelManager.ChannelType.VOD_FAV -> {
                                    VodManager.get().removeFavVodItem(vodId, false)
                                }

                                PreviewChannelManager.ChannelType.TV_SERIES_HISTORY -> {
                                    // Series history is the only case that also reads season and
                                    // episode ids from the extras and passes them along with
                                    // vodId.
                                    val seasonId = programExtras.getString("vod_season_id")
                                    val episodeId = programExtras.getString("episode_id")
                                    VodManager.get().removeHistoryVodItem(
                                        vodId, seasonId, episodeId, true
                                    )
                                }

                                PreviewChannelManager.ChannelType.TV_SERIES_FAV -> {
                                    VodManager.get().removeFavVodItem(vodId, true)
                                }

                                else -> {}
                            }
                        }
                    }
                }

                "android.media.tv.action.INITIALIZE_PROGRAMS" -> {
                    // This action is only logged, and no programs are created or changed here.
                    Clog.d(TAG, "Handling INITIALIZE_PROGRAMS broadcast")
                }
            }
        }
    }
}
