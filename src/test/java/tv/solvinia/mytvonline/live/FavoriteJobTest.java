/*
 * Checks favourite toggling from the live channel list. The list is opened and moved down to the
 * second channel, then BLUE is pressed twice, first adding the channel to the first favourite
 * group and then removing it, each time read back from LiveFavoriteManager.
 */
package tv.solvinia.mytvonline.live;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class FavoriteJobTest {

    /** BLUE on the channel chosen in the list puts it into the favourite group, and BLUE again takes it out. */
    @Test
    public void blueKeyTogglesTheChannelInTheFavouriteGroup() throws Exception {
        LiveHost host = new LiveHost();
        host.start();
        host.press("BACK");
        host.run(1000);
        host.press("DPAD_UP");
        // DPAD_DOWN in the opened list selects the second channel, which is index 1 of
        // LiveManager's channel list.
        host.press("DPAD_DOWN");
        ServiceInfo second = LiveManager.getInstance().getChannelList().get(1);
        // The first group of service type 0 is the favourite group that BLUE fills, and it must
        // not hold the channel before the key is pressed.
        GroupItem favorites = LiveFavoriteManager.getInstance().getGroupList(0).get(0);
        assertFalse(LiveFavoriteManager.getInstance().isFavoriteChannelInGroup(favorites.getId(), second));

        host.press("PROG_BLUE");
        // Each press gets 500 ms of app time before the check, so the toggle has been stored.
        host.run(500);
        assertTrue(LiveFavoriteManager.getInstance().isFavoriteChannelInGroup(favorites.getId(), second));

        host.press("PROG_BLUE");
        host.run(500);
        assertFalse(LiveFavoriteManager.getInstance().isFavoriteChannelInGroup(favorites.getId(), second));
    }
}
