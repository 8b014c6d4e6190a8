/*
 * Hosts the VOD details screen. When the source loads, the new intent is installed and a fresh
 * VodDetailsFragment replaces fragment_container; when it fails, a resumed activity shows a toast
 * and closes. showLoading and hideLoading toggle the loading bar and do nothing before it is
 * found. finish brings this task forward when the activity was reordered to the front.
 */
package tv.solvinia.mytvonline.vod;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.fragment.VodDetailsFragment;
import tv.solvinia.mytvonline.vod.recent.RecentSupportActivity;

public class VodDetailsActivity extends RecentSupportActivity {
    private ProgressBar mLoadingView;
    private VodDetailsFragment mDetailsFragment;

    /**
     * Set once a new intent arrives with FLAG_ACTIVITY_REORDER_TO_FRONT and never reset; finish
     * reads it.
     */
    boolean mIsRestoredToTop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_detail);

        initUI();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        if ((newIntent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            mIsRestoredToTop = true;
        }
    }

    @Override
    protected void onSourceLoaded(Intent intent) {
        Clog.r("VodDetailsActivity", "** onSourceLoaded **");

        // The intent is replaced before the fragment is built, so later getIntent calls return the
        // loaded source's intent.
        setIntent(intent);
        this.initFragment();
    }

    @Override
    protected void onSourceLoadFailed() {
        // Only a resumed activity shows the toast and closes; a paused or stopped one only logs
        // the failure.
        if (isResumed()) {
            Toast.makeText(VodDetailsActivity.this, getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
            VodDetailsActivity.this.finish();
        } else {
            Clog.e("VodDetailsActivity", "source load failed but this activity already released");
        }
    }

    @Override
    public void finish() {
        super.finish();

        // All three conditions must hold: KitKat or later, not the task root, and reached by a
        // reorder. After finishing, the activity's task is then moved to the front with the home
        // screen behind it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isTaskRoot() && mIsRestoredToTop) {
            Clog.d("VodDetailsActivity", "reorder to front to taskRecord(Mol2 Activity Task). ");
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(getTaskId(),  ActivityManager.MOVE_TASK_WITH_HOME);
        }
    }

    @Override
    protected void onResume() {
        // The app state is set before super.onResume, so it is already in place while the base
        // class resumes.
        LiveManager.getInstance().changeAppState(TAppState.STATE_OTT_VOD);

        super.onResume();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_UP) {
            // On key release, F10 alone, or the red programme key together with the function
            // modifier, calls startLiveActivity with 0 and consumes the event.
            if ( (keyCode == KeyEvent.KEYCODE_F10 || keyCode == KeyEvent.KEYCODE_PROG_RED)
                    && (event.getKeyCode() == KeyEvent.KEYCODE_F10 || event.isFunctionPressed())) {
                MolUtils.startLiveActivity(this, 0);
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void initUI() {
        mLoadingView =  (ProgressBar)findViewById(R.id.detail_loading_bar);
    }

    private void initFragment() {
        mLoadingView =  (ProgressBar)findViewById(R.id.detail_loading_bar);
        mDetailsFragment = new VodDetailsFragment();

        // A plain commit throws if the activity state has already been saved, unlike the
        // commitAllowingStateLoss used by VodConnectionActivity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mDetailsFragment)
                .commit();
    }

    public void showLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }
    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }
}
