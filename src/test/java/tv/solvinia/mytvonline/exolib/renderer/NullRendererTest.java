package tv.solvinia.mytvonline.exolib.renderer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NullRendererTest {

    /** A seek back to the start after playback reached 5 s puts the media clock at 0. */
    @Test
    public void seekBackToStartResetsTheClock() throws Exception {
        NullRenderer renderer = new NullRenderer(null, null);
        renderer.onPositionReset(5_000_000, false);
        renderer.onPositionReset(0, false);
        assertEquals(0, renderer.getPositionUs());
    }
}
