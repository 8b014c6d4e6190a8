/*
 * Fills the TV provider's channel and preview-program tables directly through the ContentResolver.
 * It then checks that PreviewChannelManager.deleteChannelByDbId removes the channels whose
 * internal provider id carries the given server id, together with their programs.
 */
package tv.solvinia.mytvonline.previewChannel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.tvprovider.TvProviderStandIns;

@RunWith(RobolectricTestRunner.class)
public class PreviewChannelManagerTest {
    private static final Uri CHANNELS = Uri.parse("content://solvinia.media.tv/channel");
    private static final Uri PROGRAMS = Uri.parse("content://solvinia.media.tv/preview_program");

    /**
     * Inserts a channel whose internal id is the package name, a dot and internalId. It then
     * inserts one program titled internalId that points at that channel, and returns the channel's
     * new row id.
     */
    private static long channel(Application app, String internalId) {
        ContentValues channel = new ContentValues();
        channel.put("internal_provider_id", app.getPackageName() + "." + internalId);
        long id = ContentUris.parseId(app.getContentResolver().insert(CHANNELS, channel));
        ContentValues program = new ContentValues();
        program.put("channel_id", id);
        program.put("title", internalId);
        app.getContentResolver().insert(PROGRAMS, program);
        return id;
    }

    private static List<String> rows(Application app, Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // Sorted by the queried column, so the asserted lists have a fixed order.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, column)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /** Removing a server's channels removes those of that server id only, with their programs. */
    @Test
    public void deletingAServersChannelsKeepsOtherServers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvProviderStandIns.register();
        PreviewChannelManager.Companion.initialize(app);
        channel(app, "1.live.history");
        channel(app, "10.live.history");
        // Server ids 1, 10 and 21 all contain the digit 1, and 10 also starts with it. The
        // assertions below still require that only "1.live.history" is removed.
        channel(app, "21.live.favorite.32769");

        PreviewChannelManager.Companion.deleteChannelByDbId(1);
        // Polls up to 200 times at 10 ms until the channel count is no longer 3.
        for (int i = 0; i < 200 && rows(app, CHANNELS, "internal_provider_id").size() == 3; i++) Thread.sleep(10);

        String p = app.getPackageName() + ".";
        assertEquals(List.of(p + "10.live.history", p + "21.live.favorite.32769"), rows(app, CHANNELS, "internal_provider_id"));
        // The deleted channel's program must be gone too; program titles are the internal ids
        // without the package prefix.
        assertEquals(List.of("10.live.history", "21.live.favorite.32769"), rows(app, PROGRAMS, "title"));
    }
}
