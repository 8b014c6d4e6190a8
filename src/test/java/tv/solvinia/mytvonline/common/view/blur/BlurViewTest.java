/*
 * Checks that a BlurView can be added to an activity's content view, run for 100 ms of main-looper
 * time, removed and added again. The test has no asserts, so it passes when the repeated attach
 * and blur cycle throws nothing.
 */
package tv.solvinia.mytvonline.common.view.blur;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import tv.solvinia.mytvonline.common.dialog.MainMenuFragmentTest;
import tv.solvinia.mytvonline.common.manager.PrefManager;

/** A blur view keeps blurring when it is taken off the screen and put back. */
@RunWith(RobolectricTestRunner.class)
public class BlurViewTest {

    @Test
    public void blursAgainWhenAttachedAgain() {
        PrefManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        MainMenuFragmentTest.HostActivity activity = Robolectric.setupActivity(MainMenuFragmentTest.HostActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        BlurView blur = new BlurView(activity).setupWith(content).setBlurAlgorithm(new SupportRenderScriptBlur(activity));
        // The second round re-attaches the view that was detached, which is the case under test.
        for (int i = 0; i < 2; i++) {
            content.addView(blur);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            content.removeView(blur);
        }
    }
}
