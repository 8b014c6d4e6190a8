/*
 * Drives the main menu dialog in a plain BaseActivity host. clickMenuItem opens the menu, finds an
 * item by its visible text and clicks the nearest clickable view. typePin sends digit keys to the
 * PIN dialog. The tests then read the next started activity and the latest toast to see whether
 * the settings screen opened. Both helpers idle the main looper after acting, so posted fragment
 * transactions and click handlers have run before the asserts.
 */
package tv.solvinia.mytvonline.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.setting.SettingsActivity;

/**
 * The main menu opens the chosen screen; with the menu lock on, only the right PIN opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuFragmentTest {
    /** A screen that shows the main menu, as the settings and connections screens do. */
    public static class HostActivity extends BaseActivity {
    }

    /**
     * A new host is built for each test in setUp, and the helpers look up dialogs in its support
     * fragment manager.
     */
    private HostActivity mHost;

    @Before
    public void setUp() {
        // This runs before the activity is built, so preferences are ready when the host and the
        // menu use them.
        PrefManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        mHost = Robolectric.setupActivity(HostActivity.class);
    }

    /**
     * Searches the view tree depth-first for the first TextView whose characters equal text
     * exactly, and returns null if none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void clickMenuItem(String title) {
        DialogUtils.showMainMenuDialog(mHost.getSupportFragmentManager());
        // Lets the show transaction commit, so the tag lookup below finds the menu dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) mHost.getSupportFragmentManager().findFragmentByTag("MainMenuFragment");
        View item = findText(menu.getDialog().getWindow().getDecorView(), title);
        assertNotNull("menu item " + title, item);
        // The matched text view is often not the clickable one. Climbing to the first clickable
        // ancestor reaches the row that handles the choice. If no view is clickable, the climb
        // stops at the root and the click goes there.
        View row = item;
        while (!row.isClickable() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The PIN dialog must already be showing under the tag PinDialogFragment, or the lookup
     * returns null.
     */
    private void typePin(String pin) {
        DialogFragment pinDialog = (DialogFragment) mHost.getSupportFragmentManager().findFragmentByTag("PinDialogFragment");
        Dialog dialog = pinDialog.getDialog();
        // down from the title's back button to the PIN boxes
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        for (char c : pin.toCharArray()) {
            // Maps a digit to its key code. For example, '7' gives KEYCODE_0 + 7, which is
            // KEYCODE_7.
            int code = KeyEvent.KEYCODE_0 + (c - '0');
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsItemOpensTheSettingsScreen() {
        clickMenuItem("Settings");

        Intent next = shadowOf(mHost).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void lockedMenuRefusesAWrongPinAndOpensWithTheRightOne() {
        // Turns the menu lock on with PIN 1234 before the menu opens, so choosing Settings asks
        // for a PIN instead of opening the screen.
        PrefManager.getInstance().putInt("pref_settings_menu_lock_onoff", 1);
        PrefManager.getInstance().putString("pref_settings_menu_lock_pin", "1234");

        clickMenuItem("Settings");
        typePin("0000");

        // A wrong PIN starts nothing and shows a toast. The PIN dialog is still found by its tag
        // for the second attempt.
        assertNull(shadowOf(mHost).getNextStartedActivity());
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());

        typePin("1234");

        assertEquals(SettingsActivity.class.getName(),
                shadowOf(mHost).getNextStartedActivity().getComponent().getClassName());
    }
}
