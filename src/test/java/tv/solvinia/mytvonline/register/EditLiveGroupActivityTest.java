/*
 * Connects a portal with ConnectionsServerActivityTest.connectXtream and opens
 * EditLiveGroupActivity. It unchecks the Sports group and saves, then checks that
 * ConnectionsManager stores Sports as hidden and that LiveManager no longer lists it. The
 * activity's guided-step fragments fill their actions asynchronously, so runUntil polls the looper
 * until the expected fragment is current and has enough actions.
 */
package tv.solvinia.mytvonline.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** The live group editor hides a group of the connected portal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyTvOnlineApp.class)
public class EditLiveGroupActivityTest {

    @After
    public void release() {
        MOLTvManager.getInstance().release();
    }

    /**
     * Returns the current guided step once it is an instance of step with at least minActions
     * actions. Otherwise it advances the looper 100 ms and sleeps 10 ms, for up to 300 rounds, and
     * then fails with the step's simple name.
     */
    private static GuidedStepSupportFragment runUntil(FragmentManager fm, Class<?> step, int minActions)
            throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            GuidedStepSupportFragment current = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
            if (step.isInstance(current) && current.getActions().size() >= minActions) {
                return current;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        throw new AssertionError("no " + step.getSimpleName());
    }

    @Test
    public void hidesALiveGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server connected here is the one whose groups the editor lists; its id is read from
        // ConnectionsManager right after.
        ConnectionsServerActivityTest.connectXtream(app, TvServiceHost.bind(app));
        int dbId = ConnectionsManager.getInstance().getDbId();

        EditLiveGroupActivity activity = Robolectric.buildActivity(EditLiveGroupActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // The menu counts as ready with two actions; action 0 opens the group list.
        GuidedStepSupportFragment menu = runUntil(fm, EditLiveGroupActivity.EditGroupMenuFragment.class, 2);
        menu.onGuidedActionClicked(menu.findActionById(0));

        // select all, no group, then News, Sports, Kids
        GuidedStepSupportFragment groups = runUntil(fm, EditLiveGroupActivity.EditLiveGroupFragment.class, 5);
        for (GuidedAction action : groups.getActions()) {
            if ("Sports".equals(action.getTitle().toString())) {
                assertTrue(action.isChecked());
                // Unchecking the action changes only its checked state; the button clicked next is
                // what makes the editor save the selection.
                action.setChecked(false);
            }
        }
        // Clicking the button action with id 1000 saves the selection and returns the editor to
        // its menu. runUntil waits for that menu before the result is read.
        groups.onGuidedActionClicked(groups.findButtonActionById(1000));
        runUntil(fm, EditLiveGroupActivity.EditGroupMenuFragment.class, 2);

        // The stored groups come back as parallel arrays: str_list holds the names, and
        // hidden_list holds, at the same index, 1 for a hidden group and 0 for a shown one.
        Bundle result = ConnectionsManager.getInstance().getOttLiveGroup(dbId, 0);
        String[] names = result.getStringArray("str_list");
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], "Sports".equals(names[i]) ? 1 : 0, result.getIntArray("hidden_list")[i]);
        }
        List<String> shown = new ArrayList<>();
        // LiveManager's group list reflects the change as well: News stays and Sports is gone.
        for (GroupItem group : LiveManager.getInstance().getGroupList()) {
            shown.add(group.getName());
        }
        assertTrue(shown.toString(), shown.contains("News"));
        assertFalse(shown.toString(), shown.contains("Sports"));
    }
}
