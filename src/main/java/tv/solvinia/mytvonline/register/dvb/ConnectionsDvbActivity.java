/*
 * Hosts a DVB setup flow in one activity: it reads a server info and a request mode from the
 * launching intent, and the mode picks the first fragment, which is placed in a container and can
 * later be swapped by tag. Connect results arrive through the progress-fragment listener. Success
 * is posted through a handler and ends the activity with RESULT_OK plus the server info and
 * satellite index. Failure ends it with RESULT_CANCELED, either at once or after an error dialog.
 * While the loading bar is visible, every key event is swallowed, and a static helper builds the
 * country labels for the tuner type.
 */
package tv.solvinia.mytvonline.register.dvb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.constant.BrandType;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectProgressFragment;
import tv.solvinia.mytvonline.register.ConnectionsConstant;
import tv.solvinia.mytvonline.tuner.DvbCountry;
import tv.solvinia.mytvonline.tuner.DvbManager;

public class ConnectionsDvbActivity extends BaseActivity implements ConnectProgressFragment.OnConnectResultListener {

    /**
     * Created in the constructor, so it binds to the looper of the thread that builds the
     * activity; onComplete posts through it instead of finishing directly.
     */
    private Handler mHandler;
    /**
     * Tracks the last fragment set by changeFragment; a back-stack pop does not update it.
     */
    private Fragment mFragment;
    /**
     * Holds -1 when the intent lacks the extra, which onCreate treats as an error.
     */
    private int mDvbDataReqMode;
    /**
     * Starts from the intent and is replaced whenever an import or scan fragment is opened with a
     * new server info.
     */
    private MolServerInfo mMolServerInfo;
    /**
     * Its visibility is the only loading state; isLoading, showLoading and hideLoading all read or
     * write it.
     */
    private RelativeLayout mLoadingBar;

    public ConnectionsDvbActivity() {
        mHandler = new UiHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app state is switched before the layout is set, so it is already changed while the
        // first fragment is being built.
        LiveManager.getInstance().changeAppState(TAppState.STATE_DVBTScanMenu);

        setContentView(R.layout.activity_dvb_connections);

        mLoadingBar = (RelativeLayout) findViewById(R.id.loading_bar_container);

        Bundle fragmentArgs = new Bundle();

        if (getIntent() != null) {
            // Fragment arguments only carry the server info when an intent exists; otherwise the
            // first fragment gets an empty bundle.
            mMolServerInfo = getIntent().getParcelableExtra("param_mol_server_info");
            mDvbDataReqMode = getIntent().getIntExtra("param_dvb_data_req_mode", -1);
            fragmentArgs.putParcelable("param_mol_server_info", mMolServerInfo);
        }

        Clog.r("ConnectionsDvbActivity", "onCreate dvb mode = " + mDvbDataReqMode);
        // Mode 1 opens the menu, 2 the import and 3 the scan fragment; any other value besides -1
        // leaves the container empty.
        if (mDvbDataReqMode == -1) {
            String errorMsg = getString(R.string.search) + " " + getString(R.string.error);
            Clog.e("ConnectionsDvbActivity", "search mode error (MODE_NONE)");
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            // Finishing here returns to the caller without setting a result.
            finish();
        } else if (mDvbDataReqMode == 1) {
            changeFragment("DvbMenuFragment", fragmentArgs);
        } else if (mDvbDataReqMode == 2) {
            changeFragment("DvbImportFragment", fragmentArgs);
        } else if (mDvbDataReqMode == 3) {
            changeFragment("DvbScanFragment", fragmentArgs);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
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
        // Returning true while loading consumes the key so neither fragments nor the default
        // handling see it.
        if (isLoading()) {
            Clog.r("ConnectionsDvbActivity", "dispatchKeyEvent ignore key event loading...");
            return true;
        }

        // let the search result fragment consume the key first
        Fragment f = getSupportFragmentManager().findFragmentByTag("DvbSearchResultFragment");
        if (f != null) {
            // The default dispatch runs only when the fragment is missing, does not implement the
            // interface, or returns false.
            if (f instanceof IDispatchKeyEvent && ((IDispatchKeyEvent) f).dispatchKeyEvent(event)) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Holds the activity weakly so a queued message does not keep a destroyed activity reachable.
     */
    private static class UiHandler extends Handler {
        WeakReference<ConnectionsDvbActivity> weakActivity;

        UiHandler(ConnectionsDvbActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            int msgWhat = msg.what;
            // Only what == 1, the value onComplete uses, is handled; any other message is dropped.
            if (msgWhat != 1) {
                return;
            }

            MolServerInfo serverInfo = null;
            Object obj = msg.obj;
            if (obj != null) {
                serverInfo = (MolServerInfo) obj;
            }

            ConnectionsDvbActivity activity = weakActivity.get();
            if (activity == null) {
                // If the activity has already been collected, the result is discarded.
                return;
            }
            activity.handleConnectComplete(serverInfo, msg.getData());
        }
    }

    private void handleConnectComplete(MolServerInfo serverInfo, Bundle msgData) {
        // getInt returns 0 if the key is absent, so a missing index reads as satellite 0.
        int satIndex = msgData.getInt("sat_index");

        Intent resultIntent = new Intent();
        // Result flag 1 marks success for the caller, matching RESULT_OK below.
        resultIntent.putExtra("param_portal_activity_result", 1);
        resultIntent.putExtra("param_mol_server_info", serverInfo);
        resultIntent.putExtra("param_sat_index", satIndex);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Reports failure with result flag 5. Error code 1 finishes silently, and every other code
     * shows a dialog first. For example, an empty message with code 3 takes its text from
     * ConnectionsConstant, while "Timeout" with code 3 shows "Timeout\nCode: 3".
     */
    @Override
    public void onFail(MolServerInfo serverInfo, int errCode, String errMsg) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("param_portal_activity_result", 5);
        // The server info extra is only added when one was supplied, so the caller may receive
        // none.
        if (serverInfo != null) {
            resultIntent.putExtra("param_mol_server_info", serverInfo);
        }
        resultIntent.putExtra("param_error_code", errCode);

        if (errCode == 1) {
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        } else {
            String errorTxt = getString(R.string.error);
            String errStr = TextUtils.isEmpty(errMsg) ? ConnectionsConstant.getConnectErrMsg(this, errCode)
                    : errMsg + "\nCode: " + errCode;

            OneButtonDialog dialog = new OneButtonDialog(
                    errorTxt,
                    errStr,
                    null,
                    getString(R.string.ok), new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(int clickedBtn) {
                    // The button path and the dismiss listener set the same canceled result.
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                }
            }
            );

            // finish as well when the dialog is dismissed
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                }
            });

            dialog.showDialog(getSupportFragmentManager(), "OneButtonDialog", this);
        }
    }

    @Override
    public void onComplete(MolServerInfo serverInfo, int satIndex) {
        // obtainMessage reuses a pooled message already targeted at this handler.
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        msg.obj = serverInfo;
        // getData creates the bundle on first use, so the index can be written without attaching
        // one first.
        msg.getData().putInt("sat_index", satIndex);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onConnectStatus(MolServerInfo serverInfo, int status) {
        // do nothing
    }

    /**
     * Uses no back stack, so the new fragment replaces the current one without a way back.
     */
    public void changeFragment(String tag, Bundle args) {
        changeFragment(tag, args, false);
    }

    public void changeFragment(String tag, Bundle args, boolean isBack) {
        Clog.r("ConnectionsDvbActivity", "chageFragment tag = " + tag);
        // An empty tag is ignored before any transaction begins.
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment fragment = null;
        // Only these four tags create fragments; any other tag ends without committing anything
        // and leaves mFragment unchanged.
        if (tag.equals("DvbImportFragment")) {
            fragment = new DvbImportFragment();
        } else if (tag.equals("DvbScanFragment")) {
            fragment = new DvbScanFragment();
        } else if (tag.equals("DvbSearchFragment")) {
            fragment = new DvbSearchFragment();
        } else if (tag.equals("DvbMenuFragment")) {
            fragment = new DvbMenuFragment();
        }

        if (fragment != null) {
            fragment.setArguments(args);
            if (isBack) {
                // With isBack, the back key pops back to the fragment being replaced.
                ft.addToBackStack(null);
            }
            // The tag is stored with the fragment so it can be found later by tag.
            ft.replace(R.id.fragment_container, fragment, tag);
            ft.commit();
            mFragment = fragment;
        }
    }

    /**
     * Opens import with back-stack history, so the caller can return to the current screen.
     */
    public void changeDvbImportFragment(MolServerInfo serverInfo) {
        mMolServerInfo = serverInfo;

        Bundle args = new Bundle();
        args.putParcelable("param_mol_server_info", mMolServerInfo);
        changeFragment("DvbImportFragment", args, true);
    }

    /**
     * Same as the import path but for scanning; the stored server info is updated first.
     */
    public void changeDvbScanFragment(MolServerInfo serverInfo) {
        mMolServerInfo = serverInfo;

        Bundle args = new Bundle();
        args.putParcelable("param_mol_server_info", mMolServerInfo);
        changeFragment("DvbScanFragment", args, true);
    }

    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * ATSC tuners get a single label. Otherwise seven labels follow a fixed order: default, Italy,
     * France, Australia, New Zealand, Ireland, UK.
     */
    public static String[] getSelectCountryItems(Context context) {
        String[] items;
        if (DvbManager.get().isAtsc()) {
            items = new String[1];
            items[0] = context.getString(DvbCountry.ATSC.getStringId());
        } else {
            items = new String[7];
            // The default entry uses a brand-specific string on OpenBox builds.
            if (BrandType.isOpenBox()) {
                items[0] = context.getString(R.string.country_default_openobx);
            } else {
                items[0] = context.getString(DvbCountry.DEFAULT.getStringId());
            }
            items[1] = context.getString(DvbCountry.ITALY.getStringId());
            items[2] = context.getString(DvbCountry.FRANCE.getStringId());
            items[3] = context.getString(DvbCountry.AUSTRALIA.getStringId());
            items[4] = context.getString(DvbCountry.NEWZEALAND.getStringId());
            items[5] = context.getString(DvbCountry.IRELAND.getStringId());
            items[6] = context.getString(DvbCountry.UK.getStringId());
        }

        return items;
    }

    /**
     * Requires onCreate to have run, because the bar reference is set there.
     */
    public boolean isLoading() {
        return mLoadingBar.getVisibility() == View.VISIBLE;
    }

    public void showLoading() {
        mLoadingBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        mLoadingBar.setVisibility(View.GONE);
    }
}
