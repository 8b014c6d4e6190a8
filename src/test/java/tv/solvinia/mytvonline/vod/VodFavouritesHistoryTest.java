/*
 * Tests of the Favorite and History groups of the movie list, driven through the same screens a
 * user would use. openList starts the list and waits for the catalogue, showGroup switches the
 * group panel and waits for its title, and longPress sends a long key press to a card. A long F4
 * press adds a favourite, and a long DPAD_CENTER press in History asks to remove the entry. The
 * first test creates a favourite and a history entry through real playback, then checks that a
 * favourite made from history keeps all its fields and that removing the history entry leaves the
 * favourite. The second test writes favourites directly to check that an update touches only its
 * own id.
 */
package tv.solvinia.mytvonline.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import tv.solvinia.mytvonline.exoplayer.ContentsPlaybackActivity;
import tv.solvinia.mytvonline.leanback.view.VodContentListItemCardView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.fragment.VodGroupListFragment;
import tv.solvinia.mytvonline.vod.model.VodListFullData;

/** The Favorite and History groups of the VOD catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VodFavouritesHistoryTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VodStandIns.connectXtream(app);
    }


    /**
     * Waiting for a catalogue title ensures the list has been fetched and drawn before a test
     * selects groups or cards.
     */
    private static VodListActivity openList() {
        VodListActivity list = VodStandIns.start(VodListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VodListActivity.class)
                        .putExtra("param_is_tvseries", false));
        VodStandIns.idleUntil(() -> content(list).contains("Desert Run"), "movies shown");
        return list;
    }

    /**
     * Only the card area is read, so titles in the group panel or the header do not count as
     * listed.
     */
    private static List<String> content(VodListActivity list) {
        return VodStandIns.texts(list.findViewById(R.id.content_container));
    }

    /**
     * The tests use position 0 for All, 1 for Favorite and 2 for History. Because && binds before
     * ||, the wait ends either when the title matches and Sky Fortress is absent, or whenever the
     * content area is empty.
     */
    private static void showGroup(VodListActivity list, int position, String title) {
        VodGroupListFragment groups = (VodGroupListFragment) list.getSupportFragmentManager()
                .findFragmentById(R.id.top_category_container);
        groups.setSelectedPosition(position);
        VodStandIns.idleUntil(() -> title.contentEquals(((TextView) list.findViewById(R.id.content_title)).getText())
                && !content(list).contains("Sky Fortress") || content(list).isEmpty(), title + " shown");
    }

    /** A long press of key on the card that shows title. */
    private static void longPress(VodListActivity list, String title, int key) {
        // The text found may sit inside the card, so the loop climbs parents until it reaches the
        // card view itself; it ends at null if there is none, and the assert reports the title.
        View card = VodStandIns.clickableWithText(list.findViewById(R.id.content_container), title);
        while (card != null && !(card instanceof VodContentListItemCardView)) {
            card = (View) card.getParent();
        }
        assertNotNull(title, card);
        // Both events share one down time. The down event has repeat count 1 and FLAG_LONG_PRESS,
        // which marks it as a long press without waiting real time, and the up event ends it.
        long now = SystemClock.uptimeMillis();
        // a view group takes keys itself only while it has the focus
        card.requestFocus();
        card.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        card.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
        // An always-true condition only lets queued work run, so the effect of the press is
        // applied before the caller looks.
        VodStandIns.idleUntil(() -> true, "");
    }

    @After
    public void tearDown() {
        VodStandIns.release();
    }

    @Test
    public void favouritesAndHistoryKeepItems() {
        // a favourite from the catalogue
        VodListActivity list = openList();
        // Long-pressing F4 on a catalogue card is what makes this title a favourite; the Favorite
        // group must then list it.
        longPress(list, "Sky Fortress", KeyEvent.KEYCODE_F4);
        showGroup(list, 1, "Favorite");
        VodStandIns.idleUntil(() -> content(list).contains("Sky Fortress"), "favourite listed");

        // a movie watched for a moment goes to the history
        showGroup(list, 0, "All");
        // Desert Run is opened and Watch is pressed. The test waits until the clock leaves
        // 00:00:00 so a nonzero position exists, then stops and confirms the exit dialog; that OK
        // is what writes the history entry.
        Intent toDetails = VodStandIns.open(list, list.findViewById(R.id.content_container), "Desert Run");
        VodDetailsActivity details = VodStandIns.start(VodDetailsActivity.class, toDetails);
        ContentsPlaybackActivity player = VodStandIns.start(ContentsPlaybackActivity.class,
                VodStandIns.open(details, details.getWindow().getDecorView(), "Watch"));
        VodStandIns.idleUntil(() -> !"00:00:00".equals(((TextView) player.findViewById(R.id.current_time))
                .getText().toString()), "playing");
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        VodStandIns.idleUntil(() -> dialog(player) != null, "exit");
        VodStandIns.clickableWithText(dialog(player).getDialog().getWindow().getDecorView(), "OK").performClick();
        VodStandIns.idleUntil(player::isFinishing, "player closed");

        // A new list is opened so that History is read after the player closed, not from the list
        // that started it.
        VodListActivity again = openList();
        showGroup(again, 2, "History");
        VodStandIns.idleUntil(() -> content(again).contains("Desert Run"), "history listed");
        // Sky Fortress was made a favourite but never played, so History must not show it.
        assertFalse(content(again).contains("Sky Fortress"));

        // a favourite taken from the history keeps the whole entry
        longPress(again, "Desert Run", KeyEvent.KEYCODE_F4);
        // Director and container extension are checked to show that the favourite copies the whole
        // history entry, not just its id and name.
        VodListFullData favourite = VodManager.get().getFavVodFullItem("1002", false);
        assertEquals("Desert Run", favourite.getName());
        assertEquals("11", favourite.getCategoryId());
        assertEquals("Omar Daly", favourite.getDirector());
        assertEquals("mkv", favourite.getContainerExtension());
        showGroup(again, 1, "Favorite");
        VodStandIns.idleUntil(() -> content(again).containsAll(List.of("Sky Fortress", "Desert Run")), "favourites");

        // a long press of OK in the history removes the entry once confirmed
        showGroup(again, 2, "History");
        VodStandIns.idleUntil(() -> content(again).contains("Desert Run"), "history listed again");
        // A long DPAD_CENTER press in History opens the two-button dialog with the removal
        // question, and only its OK removes the entry.
        longPress(again, "Desert Run", KeyEvent.KEYCODE_DPAD_CENTER);
        VodStandIns.idleUntil(() -> dialog(again) != null, "remove dialog");
        View remove = dialog(again).getDialog().getWindow().getDecorView();
        assertTrue(VodStandIns.texts(remove).contains("Remove this item from the history?"));
        VodStandIns.clickableWithText(remove, "OK").performClick();
        // The stored history row has to disappear first, then the card has to leave the view. The
        // final check shows that the favourite with the same id survives the removal.
        VodStandIns.idleUntil(() -> VodManager.get().getHistoryVodFullItem("1002", false) == null, "history removed");
        VodStandIns.idleUntil(() -> !content(again).contains("Desert Run"), "card removed");
        assertNotNull(VodManager.get().getFavVodFullItem("1002", false));
    }

    @Test
    public void updatingAFavouriteKeepsOtherFavourites() {
        // 10021 begins with 1002
        for (String id : List.of("1002", "10021")) {
            VodListFullData favourite = new VodListFullData();
            favourite.setId(id);
            favourite.setName("Movie " + id);
            assertTrue(VodManager.get().insertFavVodListData(2, false, favourite));
        }
        VodListFullData update = new VodListFullData();
        update.setId("1002");
        update.setName("Desert Run");
        // Only id 1002 is given to the update. The following asserts show that this entry was
        // replaced and the prefixed id 10021 kept its own name.
        assertTrue(VodManager.get().updateFavVodListData(2, false, update));
        assertEquals("Desert Run", VodManager.get().getFavVodFullItem("1002", false).getName());
        assertEquals("Movie 10021", VodManager.get().getFavVodFullItem("10021", false).getName());
    }

    /**
     * Two-button dialogs on these screens are found by the tag TwoButtonDialog; null means none is
     * attached, which is what the waits poll for.
     */
    private static DialogFragment dialog(Activity activity) {
        return (DialogFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("TwoButtonDialog");
    }
}
