package tv.solvinia.mytvonline.afr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import standin.afr.DisplayModeStandIn;
import tv.solvinia.mytvonline.common.manager.PrefManager;

/** Auto frame rate: a video's rate switches the display's output mode through the display-mode service. */
@RunWith(RobolectricTestRunner.class)
public class AfrManagerImplTest {
    private DisplayModeStandIn mDisplay;

    @Before
    public void bindDisplayService() {
        Application app = RuntimeEnvironment.getApplication();
        // as the app's onCreate does
        PrefManager.getInstance().initialize(app);
        mDisplay = StandIns.registerDisplayMode(app);
        // bind returns whether the bind request was accepted. The connection itself arrives only
        // after the main looper is idled.
        assertTrue(AfrBinder.INSTANCE.bind(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AfrBinder.INSTANCE.isBound());
        PrefManager.getInstance().putInt("pref_afr_enabled", 1);
    }

    @Test
    public void switchesToTheFirstSupportedCandidateAndRestoresTheSavedMode() {
        AfrManagerImpl afr = new AfrManagerImpl();
        afr.start(25.0);

        // 25 fps plays at 50 Hz when the display has it
        assertEquals(AfrState.STATE_ENABLED, afr.getAfrState().getState());
        // 25 fps is doubled to 50.0 Hz, so the chosen output is 1080p50hz.
        assertEquals(50.0, afr.getAfrState().getConvertedFrameRate(), 0);
        assertTrue(afr.getAfrState().isFormatChanged());
        assertEquals("1080p50hz", mDisplay.getSystemCurrentVideoOutput());

        // the same rate again changes nothing
        assertFalse(afr.setFrameRate(25.0).isFormatChanged());

        // Passing true restores the saved 1080p60hz and reports true. A second restore with false
        // reports false and changes nothing.
        assertTrue(afr.restoreFrameRate(true));
        assertEquals("1080p60hz", mDisplay.getSystemCurrentVideoOutput());
        assertFalse(afr.restoreFrameRate(false));
    }

    @Test
    public void aRateTheDisplayLacksIsNotSupportedAndRestores() {
        // The display is set to 720p50hz before the start. For 23.976 the state is NOT_SUPPORTED,
        // and the output is expected to be 1080p60hz afterwards.
        mDisplay.setVideoOutput("720p50hz");
        AfrManagerImpl afr = new AfrManagerImpl();
        afr.start(23.976);

        assertEquals(AfrState.STATE_NOT_SUPPORTED, afr.getAfrState().getState());
        assertEquals("1080p60hz", mDisplay.getSystemCurrentVideoOutput());
    }

    @Test
    public void withTheSettingOffTheDisplayIsLeftAlone() {
        // With the setting at 0 the state still reads ENABLED, but the converted rate stays 0.0
        // and the output is not touched.
        PrefManager.getInstance().putInt("pref_afr_enabled", 0);
        AfrManagerImpl afr = new AfrManagerImpl();
        afr.start(25.0);

        assertEquals(AfrState.STATE_ENABLED, afr.getAfrState().getState());
        assertEquals(0.0, afr.getAfrState().getConvertedFrameRate(), 0);
        assertEquals("1080p60hz", mDisplay.getSystemCurrentVideoOutput());
    }
}
