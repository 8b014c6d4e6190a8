package tv.solvinia.mytvonline.filemanager;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;

import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;

/**
 * The file picker. Started for a result with the "extension_list" extra; FileBrowseFragment sets
 * RESULT_OK with the chosen file's "path" and finishes.
 */
public class FileManagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new FileBrowseFragment(), android.R.id.content);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment's handler takes the Back press: up one level, or at the root it closes the screen.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && fragment instanceof IDispatchKeyEvent && ((IDispatchKeyEvent) fragment).dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
