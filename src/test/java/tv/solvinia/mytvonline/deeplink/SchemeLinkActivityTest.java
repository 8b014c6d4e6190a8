/*
 * Launches SchemeLinkActivity with two kinds of intent: one carrying channel extras, and a VIEW
 * intent whose content URI holds the ids as query parameters. Both must start MolService with
 * action ACTION_STARTED_BY_RECENT_LIVE, passing the channel id, server id and group id as extras.
 * A search link without groupId must finish the activity and start neither a service nor an
 * activity.
 */
package tv.solvinia.mytvonline.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.solvinia.mytvonline.MolService;

/**
 * A home-screen preview program and a global search result open their channel through MolService.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemeLinkActivityTest {
    @Test
    public void previewProgramOpensItsChannelThroughMolService() {
        // The values only need to come through unchanged. channel_type is sent but not checked on
        // the started service.
        Intent program = new Intent(RuntimeEnvironment.getApplication(), SchemeLinkActivity.class)
                .putExtra("channel_type", 5)
                .putExtra("unique_channel_id", "city.news")
                .putExtra("server_id", 3)
                .putExtra("group_id", 7);

        SchemeLinkActivity activity = Robolectric.buildActivity(SchemeLinkActivity.class, program).setup().get();

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MolService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_STARTED_BY_RECENT_LIVE", started.getAction());
        assertEquals("city.news", started.getStringExtra("unique_channel_id"));
        assertEquals(3, started.getIntExtra("server_id", -1));
        assertEquals(7, started.getIntExtra("group_id", -1));
    }

    @Test
    public void searchResultLinkCarriesItsIdsToMolService() {
        // Query names map to extras: uniqueId becomes unique_channel_id, serverId becomes
        // server_id, and groupId becomes group_id. The 12 in the path is not checked.
        Intent search = new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://android.media.tv/channel/12?source=TvSearch&uniqueId=sport.one&groupId=2&serverId=4"));

        SchemeLinkActivity activity = Robolectric.buildActivity(SchemeLinkActivity.class, search).setup().get();

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals("ACTION_STARTED_BY_RECENT_LIVE", started.getAction());
        assertEquals("sport.one", started.getStringExtra("unique_channel_id"));
        // The -1 defaults make a missing extra fail the check instead of matching by chance.
        assertEquals(4, started.getIntExtra("server_id", -1));
        assertEquals(2, started.getIntExtra("group_id", -1));
    }

    @Test
    public void searchLinkWithoutGroupIdFinishesWithoutStartingAnything() {
        Intent search = new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://android.media.tv/channel/12?source=TvSearch&uniqueId=sport.one&serverId=4"));

        SchemeLinkActivity activity = Robolectric.buildActivity(SchemeLinkActivity.class, search).setup().get();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
