package tv.solvinia.mytvonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import tv.solvinia.mytvonline.live.LiveActivity;

/**
 * The launcher screen opens the live screen only when the TV service belongs to the same release.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Test
    public void sameReleaseOpensLiveAndAnotherAsksForTheUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // register empties the data directory and installs the TV service package with the app's
        // versionCode, so the first launch passes the gate.
        StandIns.register(app);

        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);

        assertEquals(LiveActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        PackageInfo service = app.getPackageManager().getPackageInfo(StandIns.TV_SERVICE_PACKAGE, 0);
        // Raising the code by 100 puts the service in another release. The long version code is
        // set to the same value so both fields agree.
        service.versionCode += 100;
        service.setLongVersionCode(service.versionCode);
        // Installing again replaces the package info that the second launch reads.
        shadowOf(app.getPackageManager()).installPackage(service);

        IntroActivity other = Robolectric.setupActivity(IntroActivity.class);
        // Idling runs the work the activity queued on the main looper, such as showing the dialog,
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(other).getNextStartedActivity());
        assertFalse(other.isFinishing());
        assertNotNull(other.getSupportFragmentManager().findFragmentByTag("OneButtonDialog"));
    }
}
