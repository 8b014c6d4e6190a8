/*
 * Checks channel stepping on the live page: starting from the first channel, CH+ tunes to the
 * second and CH- comes back, each read from LiveManager after 500 ms.
 */
package tv.solvinia.mytvonline.live;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.solvinia.mytvonline.live.manager.LiveManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ChannelUpDownJobTest {

    /** CH+ and CH- move to the next and the previous channel. */
    @Test
    public void channelUpAndDownMove() throws Exception {
        LiveHost host = new LiveHost();
        host.start();
        host.press("CHANNEL_UP");
        host.run(500);
        // Global 24 HD follows City News in the playlist order that the live screen test checks.
        assertEquals("Global 24 HD", LiveManager.getInstance().getChannelInfo().getName());
        host.press("CHANNEL_DOWN");
        host.run(500);
        assertEquals("City News", LiveManager.getInstance().getChannelInfo().getName());
    }
}
