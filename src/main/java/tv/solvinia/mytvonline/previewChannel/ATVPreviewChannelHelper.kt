/*
 * Delegates every backend operation to the androidx PreviewChannelHelper, which works on the
 * platform TvContract channel and preview program tables. The content URIs reported here therefore
 * match the tables that helper writes to, which the inherited program deletion relies on.
 */
package tv.solvinia.mytvonline.previewChannel

import android.content.Context
import android.media.tv.TvContract
import android.net.Uri
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.PreviewProgram
import java.io.IOException

class ATVPreviewChannelHelper(context: Context?) : AbstractPreviewChannelHelper(context) {
    /**
     * Built once from the constructor context and reused for every call on this instance.
     */
    private val previewChannelHelper: PreviewChannelHelper = PreviewChannelHelper(context)

    override val channelContentUri: Uri
        get() = TvContract.Channels.CONTENT_URI

    override val previewProgramContentUri: Uri
        get() = TvContract.PreviewPrograms.CONTENT_URI

    override fun getPreviewChannelImpl(channelId: Long): PreviewChannel =
        previewChannelHelper.getPreviewChannel(channelId)

    override fun updatePreviewChannelImpl(channelId: Long, previewChannel: PreviewChannel) {
        previewChannelHelper.updatePreviewChannel(channelId, previewChannel)
    }

    /**
     * The annotation exposes the IOException that publishChannel may throw to Java callers.
     */
    @Throws(IOException::class)
    override fun publishChannelImpl(previewChannel: PreviewChannel): Long =
        previewChannelHelper.publishChannel(previewChannel)

    override fun publishPreviewProgramImpl(previewProgram: PreviewProgram): Long =
        previewChannelHelper.publishPreviewProgram(previewProgram)

    override fun deletePreviewChannelImpl(channelId: Long) {
        previewChannelHelper.deletePreviewChannel(channelId)
    }

}
