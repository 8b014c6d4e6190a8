package tv.solvinia.mytvonline.tuner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PiconManagerTest {
    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The picon archive comes from its fixed host (here the local server, through the JVM's proxy
     * setting) and is unpacked; a channel's name, as the scan reports it, finds its logo.
     */
    @Test
    public void downloadedPiconsGiveTheChannelsTheirLogos() throws Exception {
        URI server = URI.create(StandIns.register(RuntimeEnvironment.getApplication()));
        System.setProperty("http.proxyHost", server.getHost());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

        DvbManager.get().refreshPicon();
        String path = null;
        for (int i = 0; i < 100 && path == null; i++) {
            Thread.sleep(100);
            path = DvbManager.get().getPiconPath("Kids & Family");
        }
        assertTrue(path, path != null && new File(URI.create(path)).isFile());
        assertNull(DvbManager.get().getPiconPath("Nowhere TV"));
    }
}
