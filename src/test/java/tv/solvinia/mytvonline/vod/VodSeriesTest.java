package tv.solvinia.mytvonline.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.annotation.Config;

import java.util.List;

import tv.solvinia.mytvonline.real.R;

/** A series of an Xtream server: from the catalogue to its seasons and episodes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VodSeriesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VodStandIns.connectXtream(app);
    }


    @Test
    public void seriesShowsSeasonsAndEpisodes() {
        VodListActivity list = Robolectric.buildActivity(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", true)).setup().get();
        Intent toDetails = VodStandIns.open(list, list.findViewById(R.id.content_container), "Lighthouse Keepers");

        VodDetailsActivity details = Robolectric.buildActivity(VodDetailsActivity.class, toDetails).setup().get();
        Intent toSeasons = VodStandIns.open(details, details.getWindow().getDecorView(), "Choose episode");
        assertEquals(VodSeasonActivity.class.getName(), toSeasons.getComponent().getClassName());

        VodSeasonActivity seasons = Robolectric.buildActivity(VodSeasonActivity.class, toSeasons).setup().get();
        View root = seasons.getWindow().getDecorView();
        VodStandIns.idleUntil(() -> VodStandIns.texts(root).contains("Supply Boat"), "episodes of season 1");
        List<String> first = VodStandIns.texts(seasons.findViewById(R.id.episode_container));
        // the portal's episodes with TMDB's names and overviews
        assertEquals(List.of("Lighthouse Keepers", "1", "Arrival", "The family moves onto the rock.",
                "2", "The Storm", "A storm cuts them off for a week.",
                "3", "Supply Boat", "The supply boat is late."), first);
        assertTrue(VodStandIns.texts(seasons.findViewById(R.id.season_container))
                .containsAll(List.of("Season 1", "Season 2")));

        View season2 = VodStandIns.clickableWithText(seasons.findViewById(R.id.season_container), "Season 2");
        assertNotNull(season2);
        season2.requestFocus();
        VodStandIns.idleUntil(() -> VodStandIns.texts(root).contains("Fog"), "episodes of season 2");
        assertEquals(List.of("Lighthouse Keepers", "1", "New Keeper", "A stranger is sent to take over.",
                "2", "Fog", "Ships go missing in the fog."),
                VodStandIns.texts(seasons.findViewById(R.id.episode_container)));
    }
}
