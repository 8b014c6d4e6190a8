/*
 * Hosts the VOD search screen. onCreate and every new intent build a fresh VodSearchFragment from
 * the current intent's extras and replace fragment_container with it, so a repeated launch
 * restarts the search with the new parameters. On key release, F10, the red key with the function
 * modifier, or key code 249 opens live TV; other keys reach the fragment before normal dispatch.
 * showLoading and hideLoading toggle a loading overlay with optional text.
 */
package tv.solvinia.mytvonline.vod;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.fragment.VodSearchFragment;

public class VodSearchActivity extends BaseActivity {
    private FrameLayout mFragmentContainer;
    private RelativeLayout mLoadingContainer;
    private ProgressBar mLoadingProgress;
    private TextView mLoadingText;

    /**
     * Set when a new intent carries FLAG_ACTIVITY_REORDER_TO_FRONT and never cleared; finish uses
     * it to bring this task back to the front.
     */
    boolean mIsRestoredToTop = false;
    private VodSearchFragment mSearchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vod_search);
        mFragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        mLoadingContainer = (RelativeLayout) findViewById(R.id.search_loading_container);
        mLoadingProgress = (ProgressBar) findViewById(R.id.search_loading_bar);
        mLoadingText = (TextView) findViewById(R.id.search_loading_text);

        initFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // setIntent must come before initFragment, which reads its extras from getIntent; without
        // it the fragment would be rebuilt from the previous launch's extras.
        setIntent(newIntent);
        initFragment();

        if ((newIntent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            mIsRestoredToTop = true;
        }
    }

    @Override
    public void finish() {
        super.finish();

        // All three conditions must hold: KitKat or later, not the task root, and reordered to
        // front. After finishing, the task is then moved forward with the home screen behind it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isTaskRoot() && mIsRestoredToTop) {
            Clog.d("VodSearchActivity", "reorder to front to taskRecord(Mol2 Activity Task). ");
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(getTaskId(),  ActivityManager.MOVE_TASK_WITH_HOME);
        }
    }

    @Override
    protected void onResume() {
        // The VOD app state is set before super.onResume, so it is in place while the base class
        // resumes.
        LiveManager.getInstance().changeAppState(TAppState.STATE_OTT_VOD);

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_UP) {
            // The red key needs the function modifier; F10 passes the inner check on its own.
            if (keyCode == KeyEvent.KEYCODE_F10 || keyCode == KeyEvent.KEYCODE_PROG_RED) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_F10 || event.isFunctionPressed()) {
                    MolUtils.startLiveActivity(this, 0);
                    return true;
                }
            }
            else if (keyCode == 249) {
                MolUtils.startLiveActivity(this, 0);
                return true;
            }
        }

        // Events not consumed above, including the key-down half of the live shortcuts, go to the
        // search fragment first; normal dispatch runs only when the fragment returns false.
        if (mSearchFragment != null) {
            if (mSearchFragment.dispatchKeyEvent(event)) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void showLoading() {
        showLoading(null);
    }
    /**
     * A null or empty text hides the label so text from an earlier call is not shown; nothing
     * changes if the container view was not found.
     */
    public void showLoading(String text) {
        if (mLoadingContainer != null) {
            mLoadingContainer.setVisibility(View.VISIBLE);
            mLoadingProgress.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(text)) {
                mLoadingText.setText(text);
                mLoadingText.setVisibility(View.VISIBLE);

            } else {
                mLoadingText.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Hides the container and the spinner, but leaves the label's own visibility as it was.
     */
    public void hideLoading() {
        if (mLoadingContainer != null) {
            mLoadingContainer.setVisibility(View.GONE);
            mLoadingProgress.setVisibility(View.GONE);
        }
    }

    private void initFragment() {
        mSearchFragment = new VodSearchFragment();

        Bundle args = new Bundle();
        // Defaults when an extra is absent: not a TV series, group type 1 and cast id -1, while
        // the group, query and tmdb id stay null.
        args.putParcelable("param_group", getIntent().getParcelableExtra("param_group"));
        args.putBoolean("param_is_tvseries", getIntent().getBooleanExtra("param_is_tvseries", false));
        args.putInt("param_vod_list_group_type", getIntent().getIntExtra("param_vod_list_group_type", 1));

        args.putString("param_reserved_query", getIntent().getStringExtra("param_reserved_query"));
        args.putString("param_reserved_tmdb_id", getIntent().getStringExtra("param_reserved_tmdb_id"));
        args.putInt("param_reserved_cast_id", getIntent().getIntExtra("param_reserved_cast_id", -1));

        mSearchFragment.setArguments(args);

        // Each call swaps in the newly built fragment under the tag "VodSearchFragment", and
        // mSearchFragment always points at the latest one for key dispatch.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mSearchFragment, "VodSearchFragment")
                .commit();
    }

}
