/*
 * Starts a LiveHost, creates LocalSearchProvider under the search authority and queries it for
 * "sport" as the global search would. It then checks the single suggestion row: its text and the
 * intent data that opens the channel. The query blocks on a separate thread while host.runUntil
 * drives the main thread, where the search itself runs.
 */
package tv.solvinia.mytvonline.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import tv.solvinia.mytvonline.live.LiveHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SearchJobTest {

    /** The global search finds the connected server's channels by name, each opening that channel. */
    @Test
    public void searchFindsAChannelByName() throws Exception {
        LiveHost host = new LiveHost();
        host.start();
        ProviderInfo info = new ProviderInfo();
        info.authority = "tv.solvinia.mytvonline.real.search";
        // create(info) attaches the provider under the same authority the query uri names.
        LocalSearchProvider provider = Robolectric.buildContentProvider(LocalSearchProvider.class).create(info).get();

        // The system asks on a binder thread; the channel search itself runs on the main thread.
        Uri uri = Uri.parse("content://tv.solvinia.mytvonline.real.search/" + SearchManager.SUGGEST_URI_PATH_QUERY
                + "/sport?limit=10");
        // Stays null until the thread has read every row, so runUntil can wait on it; the
        // AtomicReference also publishes the list to the test thread.
        AtomicReference<List<String[]>> rows = new AtomicReference<>();
        Thread binder = new Thread(() -> {
            List<String[]> found = new ArrayList<>();
            // query is called off the test thread because the search it waits for runs on the main
            // looper that host.runUntil keeps turning. try-with-resources closes the cursor.
            try (Cursor c = provider.query(uri, null, null, null, null)) {
                while (c.moveToNext()) {
                    found.add(new String[]{c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                            c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))});
                }
            }
            rows.set(found);
        });
        binder.start();
        host.runUntil(() -> rows.get() != null);

        assertEquals(1, rows.get().size());
        // The row's text puts the channel number before the name, as in "3. Sport One".
        assertEquals("3. Sport One", rows.get().get(0)[0]);
        Uri data = Uri.parse(rows.get().get(0)[1]);
        assertEquals("TvSearch", data.getQueryParameter("source"));
        // The intent data names TvSearch as its source and carries the host's server id and a
        // non-empty uniqueId for the channel.
        assertEquals(String.valueOf(host.serverId), data.getQueryParameter("serverId"));
        assertTrue(data.getQueryParameter("uniqueId").length() > 0);
    }
}
