/*
 * Saves ten portals and one playlist through MOLTvManager, opens ConnectionsActivity and reads the
 * Leanback rows its ConnectionsFragment builds. Clicks go straight to the fragment's item-click
 * listener. The add tile of the full portal row must show the limit toast and start nothing. A
 * saved server must start ConnectionsServerActivity carrying its MolServerInfo.
 */
package tv.solvinia.mytvonline.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** The connections browser lists the saved servers by kind, opens one, and refuses an eleventh portal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyTvOnlineApp.class, qualifiers = "w960dp-h540dp")
public class ConnectionsActivityTest {

    @After
    public void release() {
        // Releases the manager, so the eleven saved servers do not reach another test.
        MOLTvManager.getInstance().release();
    }

    /**
     * Maps each tile to a string: a saved server by its name, any other item, such as an add tile,
     * by toString.
     */
    private static List<String> tiles(ListRow row) {
        List<String> names = new ArrayList<>();
        ObjectAdapter items = row.getAdapter();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            names.add(item instanceof MolServerInfo ? ((MolServerInfo) item).getName() : item.toString());
        }
        return names;
    }

    @Test
    public void listsTheServersOpensOneAndRefusesAnEleventhPortal() {
        Application app = RuntimeEnvironment.getApplication();
        String base = TvServiceHost.bind(app);
        MOLTvManager tv = MOLTvManager.getInstance();
        // Ten portals fill the portal row up to the limit that the toast below names.
        for (int i = 1; i <= 10; i++) {
            tv.molAddPortalServer("Portal " + i, base, "demo", "demo123", null, "0000", "0", 0, "0");
        }
        tv.molAddPlaylistServer("Home", base + "/playlist.m3u", null, null, null, "0000", 0, "0");

        ConnectionsActivity activity = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ConnectionsFragment browser = (ConnectionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ObjectAdapter rows = browser.getAdapter();
        ListRow portals = (ListRow) rows.get(0);
        ListRow playlists = (ListRow) rows.get(1);
        assertEquals(activity.getString(R.string.portals), portals.getHeaderItem().getName());
        // Eleven items: the add tile first, then the ten portals.
        assertEquals(11, portals.getAdapter().size());
        assertEquals(activity.getString(R.string.add_portal), tiles(portals).get(0));
        assertEquals("[" + activity.getString(R.string.add_playlist) + ", Home]", tiles(playlists).toString());

        // the add tile of a full portal row is refused
        browser.getOnItemViewClickedListener().onItemClicked(null, portals.getAdapter().get(0), null, portals);
        assertEquals(activity.getString(R.string.connections_server_limited, 10), ShadowToast.getTextOfLatestToast());
        // The refusal must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a saved server opens its menu
        MolServerInfo home = (MolServerInfo) playlists.getAdapter().get(1);
        browser.getOnItemViewClickedListener().onItemClicked(null, home, null, playlists);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionsServerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Home", ((MolServerInfo) started.getParcelableExtra("param_mol_server_info")).getName());
    }
}
