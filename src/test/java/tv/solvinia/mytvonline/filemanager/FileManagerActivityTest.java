/*
 * Runs the file picker on real folders made under the external storage directory. The picker lists
 * the storages, opens usb1, steps into m3u and back out with BACK, and then returns the path of
 * the file picked. The helpers read and click the actions of the current GuidedStepSupportFragment
 * by title, and send key down and up pairs to the activity. The browse fragment is fetched once
 * and checked after each step, so each change of folder is expected to replace its actions, not
 * the fragment.
 */
package tv.solvinia.mytvonline.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tv.solvinia.mytvonline.register.TvServiceHost;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** The file picker lists the storages, walks folders and returns the chosen file's path. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

    @After
    public void release() {
        // Releases the shared MOLTvManager after each test, so no state carries over into the next
        // one.
        MOLTvManager.getInstance().release();
    }

    /**
     * Titles are gathered into a set, so the checks ignore the order of the actions and would not
     * see a duplicated title.
     */
    private static Set<String> titles(GuidedStepSupportFragment browse) {
        Set<String> titles = new HashSet<>();
        for (GuidedAction action : browse.getActions()) {
            titles.add(action.getTitle().toString());
        }
        return titles;
    }

    private static void click(GuidedStepSupportFragment browse, String title) {
        for (GuidedAction action : browse.getActions()) {
            if (action.getTitle().toString().equals(title)) {
                // The fragment's click handler is called directly, as if the action had been
                // chosen, without going through its views.
                browse.onGuidedActionClicked(action);
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void returnsTheChosenFileOfAnAllowedExtension() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvServiceHost.bind(app);
        // usb1 sits directly in the external storage directory, and its full path is the title the
        // picker must list next to Internal Storage.
        File usb = new File(Environment.getExternalStorageDirectory(), "usb1");
        File folder = new File(usb, "m3u");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "channels.m3u").createNewFile());
        assertTrue(new File(folder, "readme.txt").createNewFile());

        // extension_list limits the files shown to m3u, so readme.txt must not appear in the
        // folder listing below.
        Intent intent = new Intent(app, FileManagerActivity.class)
                .putStringArrayListExtra("extension_list", new ArrayList<>(Arrays.asList("m3u")));
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        GuidedStepSupportFragment browse =
                GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
        assertEquals(new HashSet<>(Arrays.asList("Internal Storage", usb.getPath())), titles(browse));

        click(browse, usb.getPath());
        // Inside usb1 the list holds only the parent entry .. and the m3u folder.
        assertEquals(new HashSet<>(Arrays.asList("..", "m3u")), titles(browse));
        // a D-pad key moves the selection, it does not go up
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(new HashSet<>(Arrays.asList("..", "m3u")), titles(browse));

        click(browse, "m3u");
        assertEquals(new HashSet<>(Arrays.asList("..", "channels.m3u")), titles(browse));
        // Back goes up one level
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(new HashSet<>(Arrays.asList("..", "m3u")), titles(browse));

        click(browse, "m3u");
        click(browse, "channels.m3u");
        // Picking an allowed file finishes the activity with RESULT_OK and puts the file's full
        // path into the path extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(folder, "channels.m3u").getPath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
    }
}
