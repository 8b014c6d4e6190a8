/*
 * Checks HistoryManager's per-server channel history through its companion. The tests use one
 * server id each (1 to 4). add writes in the background, so the helpers poll getByServerId until
 * the expected state shows up. The trim, keep-last and clear cases also check that another
 * server's rows stay as they were.
 */
package tv.solvinia.mytvonline.live.history;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.live.model.HistoryChannelInfo;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

    @Before
    public void setUp() {
        // Runs before every test, so the companion has the Robolectric application before any add
        // or read.
        HistoryManager.Companion.initialize(RuntimeEnvironment.getApplication());
    }

    /** Writes run on the IO pool: each add is awaited before the next, as channel changes are. */
    private void add(int serverId, String uid) throws InterruptedException {
        HistoryManager.Companion.add(serverId, 0, 7, uid, "url");
        // Polls up to 500 times at 10 ms, about five seconds, and returns once the newest entry is
        // the uid just added. Checking only index 0 means a re-add of an older uid counts once
        // that uid has moved to the top.
        for (int i = 0; i < 500; i++) {
            List<String> uids = uids(serverId);
            if (!uids.isEmpty() && uids.get(0).equals(uid)) return;
            Thread.sleep(10);
        }
        throw new AssertionError("history never showed " + uid);
    }

    private static List<String> uids(int serverId) {
        List<String> uids = new ArrayList<>();
        for (HistoryChannelInfo info : HistoryManager.Companion.getByServerId(serverId, 0)) {
            uids.add(info.getChannelUniqueId());
        }
        return uids;
    }

    private static List<String> awaitSize(int serverId, int size) throws InterruptedException {
        // Returns the list even when the size never matched, so the following assertEquals shows
        // what the history held.
        for (int i = 0; i < 500 && uids(serverId).size() != size; i++) Thread.sleep(10);
        return uids(serverId);
    }

    /** History keeps the last channels, newest first, each channel once. */
    @Test
    public void keepsLastChannelsNewestFirst() throws Exception {
        add(1, "a");
        add(1, "b");
        add(1, "c");
        add(1, "a");

        // Re-adding "a" moves it to the front instead of adding a second row: a, b, c, a reads
        // back as a, c, b.
        assertEquals(List.of("a", "c", "b"), uids(1));
        HistoryChannelInfo last = HistoryManager.Companion.getByServerId(1, 0).get(0);
        assertEquals(7, last.getGroupId());
        assertEquals("url", last.getChannelUrl());
    }

    /** The trim, "keep the last channel" and "clear" each touch only the given server's rows. */
    @Test
    public void trimAndClearStayWithinTheServer() throws Exception {
        for (int i = 0; i < 20; i++) add(2, "ch" + i);
        add(3, "x");
        add(3, "y");

        List<String> kept = uids(2);
        // Twenty adds leave sixteen rows, ch19 down to ch4, so ch0 to ch3 were dropped as the
        // oldest.
        assertEquals(16, kept.size());
        assertEquals("ch19", kept.get(0));
        assertEquals("ch4", kept.get(15));

        // With true, the newest row, ch19, stays, and server 3's two rows must be untouched.
        HistoryManager.Companion.deleteBySeverId(2, true);
        assertEquals(List.of("ch19"), awaitSize(2, 1));
        assertEquals(List.of("y", "x"), uids(3));

        HistoryManager.Companion.deleteBySeverId(3, false);
        assertEquals(List.of(), awaitSize(3, 0));
        assertEquals(List.of("ch19"), uids(2));
    }

    /** A failing insert (no channel type) must not stop later history writes. */
    @Test
    public void failedInsertDoesNotStopLaterAdds() throws Exception {
        // The null channel type makes this insert fail. It is not awaited, because it never shows
        // up, and the following add must still reach the history.
        HistoryManager.Companion.add(4, null, 7, "z", "url");
        add(4, "a");

        assertEquals(List.of("a"), uids(4));
    }
}
