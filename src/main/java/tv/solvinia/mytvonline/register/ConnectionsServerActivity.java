/*
 * Hosts the server-connection screens in one fragment container and returns the connection outcome
 * to the caller as an activity result. The launch intent decides the first fragment: a credentials
 * form, a connect menu, or a blank playlist or portal form. Fragments then swap screens through
 * changeFragment and report back through the OnConnectResultListener callbacks. A failure shows an
 * error dialog or cancels at once. A success is posted to a weakly-referenced Handler, which sets
 * RESULT_OK with the server info and sat index and then finishes.
 */
package tv.solvinia.mytvonline.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.installer.InstallerManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.playlist.NewEditPlaylistFragment;
import tv.solvinia.mytvonline.register.portal.NewEditPortalFragment;
import tv.solvinia.mytvonline.register.portal.SimpleEditPortalFragment;

public class ConnectionsServerActivity extends BaseActivity implements ConnectProgressFragment.OnConnectResultListener {
    private static final String TAG = "ConnectionsServerActivity";
    /**
     * Server info taken from the launch intent in initFragment; it stays null when the intent
     * carries none.
     */
    private MolServerInfo mMolServerInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Clog.r(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connections_server);
        // On recreation the fragment manager restores the fragments it had, so adding one again
        // would stack a duplicate in the container.
        if (savedInstanceState == null) {
            initFragment();
        }
    }

    @Override
    protected void onStart() {
        Clog.r(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Clog.r(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Clog.r(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Clog.r(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Clog.r(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onFail(MolServerInfo molServerInfo, int errCode, String errMsg) {
        Intent intent = new Intent();
        intent.putExtra("param_portal_activity_result", 5);
        if (molServerInfo != null) {
            intent.putExtra("param_mol_server_info", molServerInfo);
        }
        intent.putExtra("param_error_code", errCode);
        // Error code 1 finishes silently with no dialog; every other code waits for the user to
        // close the error dialog.
        if (errCode == 1) {
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        } else {
            String title = getString(R.string.error);
            // With errMsg "Timeout" and errCode 3 the text is "Timeout\nCode: 3"; an empty or null
            // errMsg falls back to the standard message for that code.
            String msg = TextUtils.isEmpty(errMsg) ?
                    ConnectionsConstant.getConnectErrMsg(this, errCode) : errMsg + "\n" + "Code: " + errCode;
            OneButtonDialog dialog = new OneButtonDialog(title, msg, null, getString(R.string.ok),
                    new CommonDialog.IButtonEventListener() {
                        @Override
                        public void onButtonClicked(int whichButton) {
                            setResult(Activity.RESULT_CANCELED, intent);
                            finish();
                        }
                    });
            // Dismissing the dialog without pressing OK also delivers the cancel result and
            // finishes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            });
            dialog.showDialog(getSupportFragmentManager(), "OneButtonDialog", this);
        }
    }

    @Override
    public void onConnectStatus(MolServerInfo molServerInfo, int status) {
        Clog.r(TAG, "onConnectStatus status = " + status);
    }

    @Override
    public void onComplete(MolServerInfo molServerInfo, int satIndex) {
        Clog.r(TAG, "onComplete");
        // what 1 selects the completion branch in UiHandler; the sat index travels in the
        // message's data bundle.
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        msg.obj = molServerInfo;
        msg.getData().putInt("sat_index", satIndex);
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment cf = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (((cf instanceof IDispatchKeyEvent) && ((IDispatchKeyEvent)cf).dispatchKeyEvent(event))) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void initFragment() {
        Fragment fragment;
        String molServerType = "server_type_portal";
        if (getIntent() != null) {
            // getStringExtra returns null when the extra is absent and so overwrites the portal
            // default; null still falls through to the portal form below.
            mMolServerInfo = getIntent().getParcelableExtra("param_mol_server_info");
            molServerType = getIntent().getStringExtra("param_mol_server_type");
        }
        if (mMolServerInfo != null) {
            // An installer portal that needs login but lacks a user id or password opens the
            // credentials form first. Every other known server goes straight to the connect menu.
            if (InstallerManager.isInstallerPortal(mMolServerInfo) && mMolServerInfo.getLoginRequired()
                        && (TextUtils.isEmpty(mMolServerInfo.getUserId()) || TextUtils.isEmpty(mMolServerInfo.getPassword())))
            {
                fragment = new SimpleEditPortalFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("param_mol_server_info", mMolServerInfo);
                fragment.setArguments(bundle);
            } else {
                fragment = new ConnectMenuFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("param_mol_server_info", mMolServerInfo);
                fragment.setArguments(bundle);
            }
        } else {
            // With no server info the screen creates a new entry, and only the exact playlist type
            // picks the playlist form.
            if ("server_type_playlist".equals(molServerType)) {
                fragment = new NewEditPlaylistFragment();
            } else {
                fragment = new NewEditPortalFragment();
            }
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    public void changeFragment(Fragment fragment) {
        // Replacing while adding to the back stack lets Back return to the previous fragment; only
        // the enter transition is animated.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(R.anim.slide_in_left_short, 0, 0, 0);
        t.replace(R.id.fragment_container, fragment, "ConnectProgressFragment");
        t.addToBackStack(null);
        t.commit();
    }

    private void handleConnectComplete(MolServerInfo molServerInfo, Bundle bundle) {
        int satIndex = bundle.getInt("sat_index");
        Clog.r(TAG, "handleConnectComplete sat:" + satIndex);
        Intent intent = new Intent();
        // Result code 1 marks a successful connection, paired with RESULT_OK.
        intent.putExtra("param_portal_activity_result", 1);
        intent.putExtra("param_mol_server_info", molServerInfo);
        intent.putExtra("param_sat_index", satIndex);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Created with no looper argument, so it binds to the thread that constructs the activity.
     */
    private Handler mHandler = new UiHandler(this);
    private static class UiHandler extends Handler {
        /**
         * A weak reference keeps a queued message from holding the activity alive after it is
         * destroyed.
         */
        WeakReference<ConnectionsServerActivity> weakActivity;

        UiHandler(ConnectionsServerActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    MolServerInfo molServerInfo = msg.obj == null ? null : (MolServerInfo) msg.obj;
                    weakActivity.get().handleConnectComplete(molServerInfo, msg.getData());
                    break;
                }
            }
        }
    }
}
