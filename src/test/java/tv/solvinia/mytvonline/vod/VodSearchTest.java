/*
 * A Robolectric test of title search. The list's search control starts the search activity, and
 * text entered in its field filters the catalogue into the grid_dock results. The checks cover a
 * lowercase fragment, an uppercase fragment in the middle of a word that must match regardless of
 * case, and a query with no match that shows the empty text and leaves no results.
 */
package tv.solvinia.mytvonline.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import tv.solvinia.mytvonline.real.R;

/** Searching the VOD catalogue of an Xtream server by title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VodSearchTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VodStandIns.connectXtream(app);
    }

    @After
    public void tearDown() {
        VodStandIns.release();
    }

    @Test
    public void searchFindsATitle() {
        VodListActivity list = VodStandIns.start(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false));
        VodStandIns.idleUntil(() -> VodStandIns.texts(list.findViewById(R.id.content_container))
                .contains("Desert Run"), "movies shown");
        list.findViewById(R.id.search_container).performClick();
        // Robolectric records started intents instead of launching them, so the test polls until
        // one is recorded, takes it and starts the search activity itself.
        VodStandIns.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null, "search opened");
        Intent toSearch = shadowOf(list).getNextStartedActivity();
        assertEquals(VodSearchActivity.class.getName(), toSearch.getComponent().getClassName());

        VodSearchActivity search = VodStandIns.start(VodSearchActivity.class, toSearch);
        // the title is typed into the field, which shows and holds the focus the screen gives it
        EditText field = search.findViewById(R.id.search_edit);
        // A width above zero shows the field is laid out, and isFocused shows the screen gave it
        // focus without any click.
        assertTrue(field.isFocused() && field.getWidth() > 0);
        // append adds to the current text as typing would; setText below replaces the whole query.
        field.append("desert");
        View results = search.findViewById(R.id.grid_dock);
        VodStandIns.idleUntil(() -> VodStandIns.texts(results).contains("Desert Run"), "found");
        // Comparing the whole list proves that exactly one title matches.
        assertEquals(List.of("Desert Run"), VodStandIns.texts(results));

        // the name matches anywhere and in any case
        field.setText("ORT");
        // ORT occurs in Sky Fortress only when case is ignored, and only that title is expected.
        VodStandIns.idleUntil(() -> VodStandIns.texts(results).contains("Sky Fortress"), "found again");
        assertEquals(List.of("Sky Fortress"), VodStandIns.texts(results));

        field.setText("no such film");
        // The empty text becoming shown is the signal that the search finished with nothing to
        // list.
        VodStandIns.idleUntil(() -> search.findViewById(R.id.empty_text).isShown(), "nothing found");
        assertTrue(VodStandIns.texts(results).isEmpty());
    }
}
