/*
 * Checks channel locking from the live channel list: YELLOW on the second channel marks it locked
 * without asking for a PIN, and tuning to it with OK makes it current while a PinDialogFragment
 * opens.
 */
package tv.solvinia.mytvonline.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.live.manager.LiveManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LockJobTest {

    /**
     * Returns the first PinDialogFragment that the activity's fragment manager holds, or null when
     * none is open, so the test can assert both that it is absent and that it is present.
     */
    private static PinDialogFragment pinDialog(LiveActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PinDialogFragment) return (PinDialogFragment) f;
        }
        return null;
    }

    /** YELLOW locks the channel chosen in the list; tuning to it then asks for the PIN instead of playing. */
    @Test
    public void lockedChannelAsksForThePin() throws Exception {
        LiveHost host = new LiveHost();
        LiveActivity activity = host.start();
        host.press("BACK");
        host.run(1000);
        host.press("DPAD_UP");
        host.press("DPAD_DOWN");
        host.press("PROG_YELLOW");
        host.run(500);
        assertTrue(LiveManager.getInstance().getChannelList().get(1).isLock());
        // Locking alone must not open the PIN dialog.
        assertNull(pinDialog(activity));

        host.press("DPAD_CENTER");
        // The 2000 ms run covers the tune and the opening of the dialog; the locked channel still
        // becomes the current channel.
        host.run(2000);
        assertEquals("Global 24 HD", LiveManager.getInstance().getChannelInfo().getName());
        assertNotNull(pinDialog(activity));
    }
}
