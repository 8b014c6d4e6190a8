/*
 * Shows the schedule screen by putting a ScheduleFragment into the layout's fragment container.
 * Hardware keys go first to the resumed fragment, then MENU key-down opens the main menu dialog,
 * and anything left goes to the default activity handling.
 */
package tv.solvinia.mytvonline.alarm;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.alarm.page.ScheduleFragment;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.real.R;

/**
 * The schedule screen: hosts ScheduleFragment, the list of reminders and recordings.
 */
public class ScheduleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment itself and replacing it again would drop that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ScheduleFragment(), "ScheduleFragment").commit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The resumed fragment gets the key first; MENU opens the main menu.
        Fragment fragment = getResumedFragmentTop();
        if (fragment instanceof IDispatchKeyEvent && ((IDispatchKeyEvent) fragment).dispatchKeyEvent(event)) {
            return true;
        }
        // Only the key-down of MENU opens the dialog, and the matching key-up falls through to the
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            DialogUtils.showMainMenuDialog(getSupportFragmentManager());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
