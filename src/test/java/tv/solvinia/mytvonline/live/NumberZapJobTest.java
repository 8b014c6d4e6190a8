package tv.solvinia.mytvonline.live;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.solvinia.mytvonline.live.manager.LiveManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class NumberZapJobTest {

    /** A number entered with the digit keys zaps to that channel once the entry pauses. */
    @Test
    public void numberKeysZapToTheChannel() throws Exception {
        LiveHost host = new LiveHost();
        host.start();
        host.press("3");
        host.run(2000);
        assertEquals("Sport One", LiveManager.getInstance().getChannelInfo().getName());
    }
}
