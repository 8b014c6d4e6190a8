/*
 * Checks that ChannelSortDialog removes itself once the channel refresh ends, even after its host
 * activity has been paused and stopped. The test shows the dialog, leaves the activity, and then
 * polls the fragment manager until the dialog's tag is gone.
 */
package tv.solvinia.mytvonline.common.dialog;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;

/**
 * The sort spinner closes when the channel refresh ends, also when the app was left meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSortDialogTest {

    @Test
    public void closesWhenRefreshEndsAfterAppWasLeft() throws Exception {
        PrefManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        ConnectionsManager.getInstance(); // made on the main thread, as the app does
        ActivityController<MainMenuFragmentTest.HostActivity> controller =
                Robolectric.buildActivity(MainMenuFragmentTest.HostActivity.class).setup();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        ChannelSortDialog dialog = new ChannelSortDialog();
        dialog.disableBlur();
        dialog.show(fm, "ChannelSortDialog");
        // Runs the show transaction now, so the dialog is attached before the activity stops.
        fm.executePendingTransactions();
        controller.pause().stop();
        // This loop runs at most 100 rounds of 50 ms, about 5 s in all. The real sleep gives
        // background work time, and idling the main looper runs the work that work posts back.
        for (int i = 0; i < 100 && fm.findFragmentByTag("ChannelSortDialog") != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(fm.findFragmentByTag("ChannelSortDialog"));
    }
}
