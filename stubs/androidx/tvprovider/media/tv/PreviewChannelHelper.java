// Stand-in for androidx.tvprovider's PreviewChannelHelper (not served by a registry): writes and reads preview channels and programs through the TV provider's content URIs.
package androidx.tvprovider.media.tv;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;

public class PreviewChannelHelper {
    private final Context mContext;

    public PreviewChannelHelper(Context context) {
        mContext = context;
    }

    /**
     * After inserting, the library's publishChannel also stores the channel's logo and deletes the
     * channel if that fails; this stub writes no logo, here or in updatePreviewChannel.
     */
    public long publishChannel(PreviewChannel channel) throws IOException {
        Uri uri = mContext.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI,
                channel.toContentValues());
        if (uri == null || uri.equals(Uri.EMPTY)) {
            throw new IOException("Channel insertion failed");
        }
        return ContentUris.parseId(uri);
    }

    public PreviewChannel getPreviewChannel(long channelId) {
        try (Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(TvContractCompat.Channels.CONTENT_URI, channelId),
                PreviewChannel.Columns.PROJECTION, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? PreviewChannel.fromCursor(cursor) : null;
        }
    }

    public void updatePreviewChannel(long channelId, PreviewChannel update) {
        PreviewChannel current = getPreviewChannel(channelId);
        if (current != null && current.hasAnyUpdatedValues(update)) {
            mContext.getContentResolver().update(
                    ContentUris.withAppendedId(TvContractCompat.Channels.CONTENT_URI, channelId),
                    update.toContentValues(), null, null);
        }
    }

    public void deletePreviewChannel(long channelId) {
        mContext.getContentResolver().delete(
                ContentUris.withAppendedId(TvContractCompat.Channels.CONTENT_URI, channelId), null, null);
    }

    public long publishPreviewProgram(PreviewProgram program) {
        Uri uri = mContext.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI,
                program.toContentValues());
        return uri == null ? -1 : ContentUris.parseId(uri);
    }
}
