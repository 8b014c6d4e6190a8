/*
 * Exercises SettingsActivity against a bound TV service. A switch row is toggled and its value is
 * checked both in PrefManager and in a new activity; the parental PIN is changed through the PIN
 * dialog after a portal is connected. page returns the fragment in the settings container, and row
 * scrolls a titled item into view and returns its view. click performs the click and idles the
 * main looper, so the page reacts before the next lookup.
 */
package tv.solvinia.mytvonline.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.leanback.widget.VerticalGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectionsServerActivityTest;
import tv.solvinia.mytvonline.register.TvServiceHost;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** The settings pages: a value changes and persists, and the parental PIN changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyTvOnlineApp.class, qualifiers = "w960dp-h540dp")
public class SettingsActivityTest {
    private Application mApp;
    /**
     * Base url of the local server, used by connectXtream in the PIN test.
     */
    private String mBase;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mBase = TvServiceHost.bind(mApp);
    }

    @After
    public void release() {
        MOLTvManager.getInstance().release();
    }

    private static BaseSettingsFragment page(SettingsActivity activity) {
        // The current page is whichever BaseSettingsFragment sits in the settings list container;
        // it changes when a row opens a subpage.
        return (BaseSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.setting_list_container);
    }

    /** The row of the settings item titled title, scrolled into view. */
    private static android.view.View row(SettingsActivity activity, String title) {
        BaseSettingsFragment page = page(activity);
        VerticalGridView grid = page.mVerticalGridView;
        // Titles are matched exactly. setSelectedPosition followed by idle makes the grid bind
        // that row, so its holder is not null.
        for (int i = 0; i < page.getItems().size(); i++) {
            if (page.getItems().get(i).getTitle().equals(title)) {
                grid.setSelectedPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                return grid.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private static void click(SettingsActivity activity, String title) {
        row(activity, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSwitchValueChangesAndPersists() {
        // on by default
        assertTrue(PrefManager.getInstance().isOnScreenHelpEnabled());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String title = activity.getString(R.string.settings_title_on_screen_help);
        // Reads the switch inside the row, which shows the stored value.
        assertTrue(((Switch) row(activity, title).findViewById(R.id.item_switch)).isChecked());
        click(activity, title);
        assertFalse(((Switch) row(activity, title).findViewById(R.id.item_switch)).isChecked());

        // A new activity reads the value afresh, so PrefManager and the rebuilt row must both show
        // it off.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(PrefManager.getInstance().isOnScreenHelpEnabled());
        assertFalse(((Switch) row(activity, title).findViewById(R.id.item_switch)).isChecked());
    }

    private static void typePin(DialogFragment dialog, String pin) {
        for (char c : pin.toCharArray()) {
            // Maps a digit character to its key code by offset: '7' gives KEYCODE_0 + 7, which is
            // KEYCODE_7. Only the digits 0 to 9 map to digit keys.
            int keyCode = KeyEvent.KEYCODE_0 + (c - '0');
            // Each digit is sent as a down and up pair, as a remote press delivers it.
            dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        // Idling after the whole PIN lets the dialog act on it before the next PIN is typed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theParentalPinChanges() throws Exception {
        // Connecting a portal gives a server whose stored PIN the change also updates, which the
        // last assertion checks.
        ConnectionsServerActivityTest.connectXtream(mApp, mBase);
        int dbId = ConnectionsManager.getInstance().getDbId();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, activity.getString(R.string.settings_title_parental_options));
        // The parental options row opens its own page in the same container.
        assertTrue(page(activity) instanceof ParentalOptionsFragment);
        click(activity, activity.getString(R.string.settings_title_pin_setting));

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PinDialogFragment");
        // down moves focus from the title's back button to the PIN boxes
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        typePin(dialog, "1111");  // wrong: stays at the old PIN
        // After the refused entry comes the current PIN, then the new PIN twice to confirm it.
        typePin(dialog, "0000");
        typePin(dialog, "1234");
        typePin(dialog, "1234");

        // The dialog removes itself once the new PIN is confirmed.
        assertFalse(dialog.isAdded());
        assertEquals("1234", ConnectionsManager.getInstance().getPincode());
        // The new PIN is kept both by ConnectionsManager and in the connected server's stored
        // info.
        assertEquals("1234", MOLTvManager.getInstance().molGetServerInfo(dbId).getPincode());
    }
}
