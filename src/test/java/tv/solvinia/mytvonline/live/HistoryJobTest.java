/*
 * Checks the channel history of service type 0 by tuning with the number keys and then going back
 * with a short BACK, reading channel names from LiveManager.
 */
package tv.solvinia.mytvonline.live;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.live.manager.LiveManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class HistoryJobTest {

    private static List<String> history() {
        List<String> names = new ArrayList<>();
        for (ServiceInfo s : LiveManager.getInstance().getHistoryChannelList(0)) names.add(s.getName());
        return names;
    }

    /** The channels watched are kept newest first; a short BACK returns to the one watched before. */
    @Test
    public void historyKeepsTheLastChannels() throws Exception {
        LiveHost host = new LiveHost();
        host.start();
        host.press("3");
        // The 3000 ms run lets the digit entry time out and the tune to channel 3 finish before
        // the next digit, so 3 and 2 are not read as 32.
        host.run(3000);
        host.press("2");
        host.run(3000);
        // The start channel plus two number tunes gives three entries, and waiting for all three
        // covers an entry that is stored after the channel has already changed.
        host.runUntil(() -> history().size() == 3);
        assertEquals(List.of("Global 24 HD", "Sport One", "City News"), history());

        // The first BACK, after 1000 ms, hides the info bar as in the channel list test, and the
        // second returns to Sport One, the channel watched before Global 24 HD.
        host.press("BACK");
        host.run(1000);
        host.press("BACK");
        host.run(3000);
        assertEquals("Sport One", LiveManager.getInstance().getChannelInfo().getName());
    }
}
