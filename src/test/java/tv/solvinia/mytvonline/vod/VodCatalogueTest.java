package tv.solvinia.mytvonline.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.fragment.VodGroupListFragment;

/** The VOD catalogue screen of an Xtream Codes server. */
@RunWith(RobolectricTestRunner.class)
public class VodCatalogueTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VodStandIns.connectXtream(app);
    }

    private static List<String> texts(VodListActivity activity, int id) {
        View view = activity.findViewById(id);
        return VodStandIns.texts(view);
    }

    @Test
    public void xtreamCategoriesListTheirMovies() {
        Intent intent = new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false);
        VodListActivity activity = Robolectric.buildActivity(VodListActivity.class, intent).setup().get();
        VodStandIns.idleUntil(() -> texts(activity, R.id.content_container).contains("Office Plants"), "movies shown");

        // "All" first, then favourites and history, then the server's categories
        assertEquals(List.of("All", "Favorite", "History", "Action", "Comedy"),
                texts(activity, R.id.top_category_container));
        List<String> all = texts(activity, R.id.content_container);
        assertTrue(all.toString(), all.containsAll(List.of("Harbour Chase", "Desert Run", "Sky Fortress",
                "The Wrong Wedding", "Office Plants")));

        VodGroupListFragment groups = (VodGroupListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.top_category_container);
        groups.setSelectedPosition(4);
        VodStandIns.idleUntil(() -> texts(activity, R.id.content_container).contains("Office Plants")
                && !texts(activity, R.id.content_container).contains("Desert Run"), "Comedy shown");
        List<String> comedy = texts(activity, R.id.content_container);
        assertTrue(comedy.toString(), comedy.containsAll(List.of("The Wrong Wedding", "Office Plants")));
        assertEquals("Comedy", ((android.widget.TextView) activity.findViewById(R.id.content_title)).getText().toString());
    }
}
