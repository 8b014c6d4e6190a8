package tv.solvinia.mytvonline.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.db.VodProvider;
import tv.solvinia.mytvonline.vod.fragment.VodGroupListFragment;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.parser.VodParseListener;
import tv.solvinia.mytvonline.vod.parser.VodParseReqData;
import tv.solvinia.mytvonline.vod.parser.VodParseType;
import tv.solvinia.mytvonline.vod.parser.VodParser;
import tv.solvinia.mytvonline.vod.service.VodResData;
import tv.solvinia.mytvonline.vod.service.VodService;

/** The VOD catalogue screen of an Xtream Codes server. */
@RunWith(RobolectricTestRunner.class)
public class VodCatalogueTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Gives the texts under the view with this id, as VodStandIns collects them, so assertions can
     * compare titles and labels as strings.
     */
    private static List<String> texts(VodListActivity activity, int id) {
        View view = activity.findViewById(id);
        return VodStandIns.texts(view);
    }

    @After
    public void tearDown() {
        VodStandIns.release();
    }

    @Test
    public void xtreamCategoriesListTheirMovies() {
        VodStandIns.connectXtream(app);
        Intent intent = new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false);
        VodListActivity activity = VodStandIns.start(VodListActivity.class, intent);
        VodStandIns.idleUntil(() -> texts(activity, R.id.content_container).contains("Office Plants"), "movies shown");

        // "All" first, then favourites and history, then the server's categories
        assertEquals(List.of("All", "Favorite", "History", "Action", "Comedy"),
                texts(activity, R.id.top_category_container));
        // "All" shows the movies of both server categories together.
        List<String> all = texts(activity, R.id.content_container);
        assertTrue(all.toString(), all.containsAll(List.of("Harbour Chase", "Desert Run", "Sky Fortress",
                "The Wrong Wedding", "Office Plants")));

        VodGroupListFragment groups = (VodGroupListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.top_category_container);
        // Position 4 is Comedy, counting All, Favorite, History, Action, Comedy from 0.
        groups.setSelectedPosition(4);
        // The wait needs Desert Run gone as well as Office Plants present. That shows the list was
        // replaced by the category, not added to.
        VodStandIns.idleUntil(() -> texts(activity, R.id.content_container).contains("Office Plants")
                && !texts(activity, R.id.content_container).contains("Desert Run"), "Comedy shown");
        List<String> comedy = texts(activity, R.id.content_container);
        assertTrue(comedy.toString(), comedy.containsAll(List.of("The Wrong Wedding", "Office Plants")));
        assertEquals("Comedy",
                ((android.widget.TextView) activity.findViewById(R.id.content_title)).getText().toString());
    }

    @Test
    public void mainMenuOpensTheVodCatalogue() {
        VodStandIns.connectXtream(app);
        // the series catalogue, whose Menu key shows the main menu
        VodListActivity series = VodStandIns.start(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", true));
        VodStandIns.idleUntil(() -> texts(series, R.id.content_container).contains("Lighthouse Keepers"),
                "series shown");
        // A full key press, down and then up, is sent to the screen.
        series.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        series.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        VodStandIns.idleUntil(() -> series.getSupportFragmentManager().findFragmentByTag("MainMenuFragment") != null,
                "main menu");
        // The main menu is a dialog, so its views sit in the dialog's own window and are searched
        // from that decor view, not the activity's.
        View menu = ((DialogFragment) series.getSupportFragmentManager().findFragmentByTag("MainMenuFragment"))
                .getDialog().getWindow().getDecorView();
        // VodStandIns.open returns the intent fired by picking "VOD", and the test starts that
        // screen itself.
        Intent toMovies = VodStandIns.open(series, menu, "VOD");
        assertEquals(VodListActivity.class.getName(), toMovies.getComponent().getClassName());

        VodListActivity movies = VodStandIns.start(VodListActivity.class, toMovies);
        VodStandIns.idleUntil(() -> texts(movies, R.id.content_container).contains("Harbour Chase"), "movies shown");
    }

    @Test
    public void stalkerCategoriesListTheirMovies() {
        VodStandIns.connectStalker(app);
        VodListActivity activity = VodStandIns.start(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false));
        // the portal's pages, newest first, with its own filters
        VodStandIns.idleUntil(() -> texts(activity, R.id.content_container).containsAll(
                List.of("Office Plants", "Desert Run", "The Wrong Wedding", "Harbour Chase", "Sky Fortress")),
                "movies shown");
        assertEquals(List.of("All", "Favorite", "History", "Action", "Comedy"),
                texts(activity, R.id.top_category_container));
        List<String> all = texts(activity, R.id.content_container);
        // The first four entries are the Stalker filter buttons, shown ahead of the movies.
        assertEquals(List.of("Title: All", "Genre: All", "Year: All", "Sort: Added time"), all.subList(0, 4));
        assertTrue(all.indexOf("Office Plants") < all.indexOf("Desert Run"));

        VodGroupListFragment groups = (VodGroupListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.top_category_container);
        // Position 3 is Action in the same group order.
        groups.setSelectedPosition(3);
        VodStandIns.idleUntil(() -> texts(activity, R.id.content_container).contains("Sky Fortress")
                && !texts(activity, R.id.content_container).contains("Office Plants"), "Action shown");
        assertTrue(texts(activity, R.id.content_container).containsAll(List.of("Desert Run", "Harbour Chase")));
    }

    @Test
    public void stalkerHistoryOpensAMovieThePortalNoLongerLists() {
        VodStandIns.connectStalker(app);
        VodListActivity activity = VodStandIns.start(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false));
        VodStandIns.idleUntil(() -> texts(activity, R.id.content_container).contains("Office Plants"), "movies shown");
        // watched earlier, since removed from the portal: the search that refreshes it finds nothing
        VodHistoryItemData gone = new VodHistoryItemData();
        gone.setId("1099");
        gone.setName("Night Ferry");
        gone.setCategoryId("11");
        // The history entry is written straight to the store, so History holds a movie that no
        // portal page lists.
        assertTrue(VodManager.get().insertHistoryVodListData(3, false, gone));
        ((VodGroupListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.top_category_container))
                .setSelectedPosition(2);
        // Even though the refreshing search finds nothing, picking the entry still leads to the
        // details screen.
        Intent toDetails = VodStandIns.open(activity, activity.findViewById(R.id.content_container), "Night Ferry");
        assertEquals(VodDetailsActivity.class.getName(), toDetails.getComponent().getClassName());
    }

    @Test
    public void leavingWhileTheVodServiceIsUnpreparedDropsTheWait() {
        MolServerInfo info = VodStandIns.connectXtream(app);
        // the VOD service is not prepared again after the reconnect
        VodManager.get().stop();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, VodService.class));
        // The server info extra makes the screen connect by itself; setup runs it through create,
        // start and resume.
        ActivityController<VodListActivity> screen = Robolectric.buildActivity(VodListActivity.class,
                new Intent(app, VodListActivity.class)
                        .putExtra("solvinia.intent.extra.EXTRA_NEED_TO_CONNECT_SERVER", info)).setup();
        // The wait holds until the connection progress reaches "100 %", so the screen is waiting
        // on the service when it is left.
        VodStandIns.idleUntil(() -> VodStandIns.texts(screen.get().getWindow().getDecorView())
                .contains("100 %"), "server connected");
        screen.pause().stop().destroy();
        // The manager's private listener is read by reflection. It must be null once the screen is
        // destroyed, or the manager would still hold the destroyed screen.
        assertNull(ReflectionHelpers.getField(VodManager.get(), "listener"));
    }

    @Test
    public void aGroupHiddenForMoviesCanAlsoBeHiddenForSeries() {
        // This database uses id 78, apart from the 77 the playlist test uses.
        assertTrue(VodProvider.getInstance().start(app, 78, 1));
        try {
            VodProvider.getInstance().checkBasicTable();
            VodProvider.getInstance().setHiddenVodGroup(false, "3", 1);
            // Group "3" is hidden with false and then with true. Both lists hold it once, so the
            // second call does not replace the first.
            VodProvider.getInstance().setHiddenVodGroup(true, "3", 1);
            assertEquals(List.of("3"), VodProvider.getInstance().getHiddenVodGroupIdList(true));
            assertEquals(List.of("3"), VodProvider.getInstance().getHiddenVodGroupIdList(false));
        } finally {
            // The database is stopped in finally, so a failed assertion does not leave it open for
            // the next test.
            VodProvider.getInstance().stop();
        }
    }

    @Test
    public void playlistAdultGroupLocksEveryEntry() throws Exception {
        // a playlist's VOD file with two movies in an adult group
        File m3u = new File(app.getCacheDir(), "vod.m3u");
        // Both entries carry group-title "Adult", and that group is what marks them censored.
        Files.writeString(m3u.toPath(), "#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"\" group-title=\"Adult\",First\nhttp://host/first.mp4\n"
                + "#EXTINF:-1 tvg-logo=\"\" group-title=\"Adult\",Second\nhttp://host/second.mp4\n");
        // The database directory for id 77 is made before start opens the store in it.
        new File(VodProvider.getVodDbDir(77)).mkdirs();
        assertTrue(VodProvider.getInstance().start(app, 77, 10));
        // Completion is reported on the parser's side, so the flag is atomic to be seen by the
        // waiting test thread.
        AtomicBoolean done = new AtomicBoolean();
        VodParser parser = new VodParser(app);
        parser.start(new VodParseListener() {
            public void onParserStart(VodParseReqData reqData) {
            }

            public void onParserUpdated(int session, int totalCount, boolean addOrUpdateList) {
            }

            public void onParserComplete(VodResData resultData, int result) {
                done.set(true);
            }
        });
        VodParseReqData request = new VodParseReqData(1, VodParseType.PLAYLIST);
        request.setFilePath(m3u.getPath());
        request.setReserveValue(2);
        parser.requestParse(request);
        try {
            VodStandIns.idleUntil(done::get, "playlist parsed");
            // Playlist entries are keyed by their stream URL. A censored value of 1 for each shows
            // that the whole group was locked.
            for (String id : List.of("http://host/first.mp4", "http://host/second.mp4")) {
                assertEquals(id, 1, VodProvider.getInstance().getVodListItemData(id, false).getCensored());
            }
        } finally {
            // The parser is stopped before the provider it writes into.
            parser.stop();
            VodProvider.getInstance().stop();
        }
    }
}
