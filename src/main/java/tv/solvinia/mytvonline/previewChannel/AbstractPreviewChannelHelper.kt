/*
 * Declares the channel and program operations each preview channel backend implements, and the
 * content URIs that backend uses. Program deletion is implemented once here on top of
 * previewProgramContentUri. The constructor context is not kept; deletion uses
 * PreviewChannelManager.appContext instead.
 */
package tv.solvinia.mytvonline.previewChannel

import android.content.Context
import android.net.Uri
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewProgram
import java.io.IOException
import tv.solvinia.mytvonline.common.util.Clog

abstract class AbstractPreviewChannelHelper(context: Context?) {

    @Throws(IOException::class)
    abstract fun publishChannelImpl(previewChannel: PreviewChannel): Long

    abstract fun getPreviewChannelImpl(channelId: Long): PreviewChannel

    abstract fun updatePreviewChannelImpl(channelId: Long, previewChannel: PreviewChannel)

    abstract fun deletePreviewChannelImpl(channelId: Long)

    abstract fun publishPreviewProgramImpl(previewProgram: PreviewProgram): Long
    abstract val channelContentUri: Uri
    abstract val previewProgramContentUri: Uri

    /**
     * Deletes every program whose channel_id equals the given string. It does nothing when
     * appContext is null. Any exception is only logged, so callers cannot tell whether deletion
     * failed.
     */
    fun deletePreviewProgramsByChannelIdImpl(channelIdString: String) {
        val whereClause = "channel_id=?"
        val context = PreviewChannelManager.appContext
        if (context != null) {
            try {
                val deletedCount = context.contentResolver.delete(previewProgramContentUri,
                                                                  whereClause,
                                                                  arrayOf(channelIdString))
                Clog.d(TAG, "DELETE $deletedCount rows $channelIdString")
            } catch (e: Exception) {
                Clog.d(TAG, "delete programs error $e")
            }
        }
    }

    companion object {
        private const val TAG = "AbstractPreviewChannelHelper"
    }
}
