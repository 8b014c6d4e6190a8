/*
 * Manages preview channels and programs through the ContentResolver against a provider at the
 * custom URIs in the companion, not the platform TvContract tables. A channel is addressed by
 * appending its id to the channel URI. A program is inserted using the ContentValues built by
 * getContentValuesFromPreviewProgram. Both publish methods return the new row id, or -1 when the
 * provider throws SecurityException. Other failures, such as a null context or a null insert
 * result, surface as NullPointerException.
 */
package tv.solvinia.mytvonline.previewChannel

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.BaseColumns
import android.util.Log
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewProgram

class AOSPPreviewChannelHelper(private val mContext: Context?): AbstractPreviewChannelHelper(mContext) {

    override val channelContentUri: Uri
        get() = CHANNEL_CONTENT_URI
    override val previewProgramContentUri: Uri
        get() = PREVIEW_PROGRAM_CONTENT_URI

    override fun getPreviewChannelImpl(channelId: Long): PreviewChannel {
        return findPreviewChannel(channelId)!!
    }

    private fun findPreviewChannel(channelId: Long): PreviewChannel? {
        val channelUri = buildChannelUri(channelId)
        // A null cursor or no matching row yields null, and the !! in getPreviewChannelImpl then
        // throws NullPointerException.
        val channel = mContext!!.contentResolver.query(channelUri, PreviewChannel.Columns.PROJECTION, null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                PreviewChannel.fromCursor(cursor)
            } else {
                null
            }
        }
        return channel
    }

    @SuppressLint("RestrictedApi")
    override fun updatePreviewChannelImpl(channelId: Long, previewChannel: PreviewChannel) {
        // The current row is read first, and an update is written only when hasAnyUpdatedValues
        // reports a difference. A missing row gives null, and nothing is written.
        val curChannel = findPreviewChannel(channelId)
        if (curChannel?.hasAnyUpdatedValues(previewChannel) == true) {
            // The id is matched both in the URI and in the _ID selection.
            mContext?.contentResolver?.update(buildChannelUri(channelId),
                                              previewChannel.toContentValues(),
                                              BaseColumns._ID + "=?",
                                              arrayOf(channelId.toString()))

        }
    }

    @SuppressLint("RestrictedApi")
    override fun publishChannelImpl(previewChannel: PreviewChannel): Long {
        return try {
            // With a null context the safe calls yield null, so the check below throws
            // NullPointerException. Only SecurityException is caught.
            val channelUri = mContext?.contentResolver?.insert(CHANNEL_CONTENT_URI,
                                                               previewChannel.toContentValues())
            if (channelUri == null || channelUri == Uri.EMPTY) {
                throw NullPointerException("Channel insertion failed")
            }
            // parseId takes the last path segment, so ".../channel/42" gives 42.
            ContentUris.parseId(channelUri)
        } catch (e: SecurityException) {
            Log.e(TAG, "Your app's ability to insert data into the TvProvider may have been revoked.", e)
            -1
        }
    }

    override fun publishPreviewProgramImpl(previewProgram: PreviewProgram): Long {
        // Stays -1 only if the insert throws SecurityException.
        var programId: Long = -1
        try {
            val contentValues = getContentValuesFromPreviewProgram(previewProgram)
            // A null URI from insert throws NullPointerException here, and that is not caught.
            val programUri = mContext!!.contentResolver.insert(PREVIEW_PROGRAM_CONTENT_URI,
                                                               contentValues)!!
            programId = ContentUris.parseId(programUri)
        } catch (e: SecurityException) {
            Log.e(TAG, "Your app's ability to insert data into the TvProvider may have been revoked.", e)
        }

        return programId
    }

    override fun deletePreviewChannelImpl(channelId: Long) {
        val channelUri = buildChannelUri(channelId)
        mContext!!.contentResolver.delete(channelUri, BaseColumns._ID + "=?", arrayOf(channelId.toString()))
    }

    private fun buildChannelUri(channelId: Long): Uri {
        return ContentUris.withAppendedId(CHANNEL_CONTENT_URI, channelId)
    }

    @SuppressLint("RestrictedApi")
    fun getContentValuesFromPreviewProgram(program: PreviewProgram): ContentValues {
        val values = ContentValues()
        values.put("channel_id", program.channelId)
        values.put("weight", program.weight)
        values.put("availability", program.availability)
        values.put("title", program.title)

        program.intentUri?.let {
            values.put("intent_uri", it.toString())
        }

        program.posterArtUri?.let {
            values.put("poster_art_uri", it.toString())
        }

        program.internalProviderId?.let {
            values.put("internal_provider_id", it)
        }

        program.audioLanguages?.let {
            // The languages are stored as one comma-joined string, so ["en", "fr"] becomes
            // "en,fr".
            values.put("audio_language", it.joinToString(","))
        }

        program.author?.let {
            values.put("author",it)
        }
        program.genre?.let {
            values.put("genre", it)
        }
        program.reviewRating?.let {
            values.put("review_rating", it)
        }
        program.contentId?.let {
            values.put("content_id", it)
        }
        program.description?.let {
            values.put("short_description", it)
        }
        program.packageName?.let {
            values.put("package_name", it)
        }

        return values
    }

    companion object {
        private const val TAG = "AOSPPreviewChannelHelper"
        private val CHANNEL_CONTENT_URI = Uri.parse("content://solvinia.media.tv/channel")
        private val PREVIEW_PROGRAM_CONTENT_URI = Uri.parse("content://solvinia.media.tv/preview_program")
    }
}
