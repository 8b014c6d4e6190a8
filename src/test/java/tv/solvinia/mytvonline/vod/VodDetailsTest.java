/*
 * Robolectric tests of the movie details screen. Each test reaches that screen from the movie list
 * by opening a titled card, then waits on the texts of the details window. The first test checks
 * that the overview, rating, runtime and Cast row from TMDB appear beside the portal's title, year
 * and genres. The second test stores a favourite that the catalogue does not list and checks that
 * the stored name, year and genre are still shown. setUp connects before each test and tearDown
 * releases afterwards, so every test starts from the same connected state.
 */
package tv.solvinia.mytvonline.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.fragment.VodDetailsFragment;
import tv.solvinia.mytvonline.vod.fragment.VodGroupListFragment;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.CastEntity;

/** The details screen of a movie, with what TMDB adds to the portal data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VodDetailsTest {
    private Application app;

    @Before
    public void setUp() {
        // The application is taken once per test so the intents below can be built against it.
        app = RuntimeEnvironment.getApplication();
        VodStandIns.connectXtream(app);
    }

    @After
    public void tearDown() {
        VodStandIns.release();
    }

    @Test
    public void detailsShowTmdbData() {
        VodListActivity list = VodStandIns.start(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false));
        // open returns the intent that clicking the card produces, and the assertion checks it
        // targets the details activity before that intent is passed to start.
        Intent intent = VodStandIns.open(list, list.findViewById(R.id.content_container), "Harbour Chase");
        assertEquals(VodDetailsActivity.class.getName(), intent.getComponent().getClassName());

        VodDetailsActivity details = VodStandIns.start(VodDetailsActivity.class, intent);
        View root = details.getWindow().getDecorView();
        String overview = "At night in a busy port, a customs officer tracks a smuggler from ship to ship.";
        // Waiting for the overview before the snapshot means the checks below run on the screen
        // after the TMDB data has been applied, not on its first layout.
        VodStandIns.idleUntil(() -> VodStandIns.texts(root).contains(overview), "TMDB overview");
        // texts is a one-time snapshot, and the failure message prints the whole list so that a
        // missing entry can be seen.
        List<String> texts = VodStandIns.texts(root);
        // portal title and year, TMDB rating, runtime and trailer
        assertTrue(texts.toString(), texts.containsAll(List.of("Watch", "Trailer", "Harbour Chase",
                "2019, Action, Thriller", "74%",
                "99 minutes")));

        // the cast row holds TMDB's cast with their pictures
        VodDetailsFragment fragment = (VodDetailsFragment) details.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The cast row is found by its header name, so the test polls until castRow returns it;
        // get(0) is then cast to CastEntity as the first cast member of that row.
        VodStandIns.idleUntil(() -> castRow(fragment) != null, "cast row");
        CastEntity actor = (CastEntity) castRow(fragment).getAdapter().get(0);
        assertEquals("Tom Gray", actor.getName());
        assertEquals("Officer Reyes", actor.getCharacter());
        // The asserted profile path is a full image address, so the entity in the row already
        // carries the joined base and file name.
        assertEquals("http://image.tmdb.org/t/p/original/tom_gray.jpg", actor.getProfile_path());
    }

    @Test
    public void detailsOfARemovedMovieShowItsStoredEntry() {
        // a favourite whose movie the server no longer has: its info request fails
        VodListFullData gone = new VodListFullData();
        // The entry carries only an id, name, category, year and genres, and these are all the
        // details screen can show for it.
        gone.setId("1099");
        gone.setName("Night Ferry");
        gone.setCategoryId("11");
        gone.setYear("2018");
        gone.setGenres("Drama");
        // The insert must succeed before the list opens so that the Favorite group already holds
        // the entry.
        assertTrue(VodManager.get().insertFavVodListData(2, false, gone));
        VodListActivity list = VodStandIns.start(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false));
        // Waiting for the catalogue title confirms that the list has loaded before the group
        // changes; position 1 is the Favorite group, where the stored card is listed.
        VodStandIns.idleUntil(() -> VodStandIns.texts(list.findViewById(R.id.content_container)).contains("Desert Run"),
                "movies shown");
        ((VodGroupListFragment) list.getSupportFragmentManager().findFragmentById(R.id.top_category_container))
                .setSelectedPosition(1);
        VodDetailsActivity details = VodStandIns.start(VodDetailsActivity.class,
                VodStandIns.open(list, list.findViewById(R.id.content_container), "Night Ferry"));
        View root = details.getWindow().getDecorView();
        // The expected line joins the stored year and genres with a comma, the same pattern as the
        // TMDB case above.
        VodStandIns.idleUntil(() -> VodStandIns.texts(root).contains("2018, Drama"), "stored entry shown");
        assertTrue(VodStandIns.texts(root).toString(), VodStandIns.texts(root).contains("Night Ferry"));
    }

    /**
     * Scans the fragment's rows in order and returns the first ListRow whose header is named Cast,
     * or null while none exists, which is what the polling above relies on.
     */
    private static ListRow castRow(VodDetailsFragment fragment) {
        ObjectAdapter rows = fragment.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof ListRow
                    && "Cast".equals(((ListRow) rows.get(i)).getHeaderItem().getName())) {
                return (ListRow) rows.get(i);
            }
        }
        return null;
    }
}
