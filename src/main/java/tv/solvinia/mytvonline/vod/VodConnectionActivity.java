/*
 * Abstract screen that holds back subclass content until VOD data is ready. If the intent carries
 * a server in its extras, onCreate disconnects any active server and shows
 * ConnectProgressFragment; its callback then waits for the VOD service and calls
 * handleReplaceFragmentIfNeeded. Without a server, onCreate refreshes an unloaded or failed VOD
 * list and calls handleReplaceFragmentIfNeeded straight away. That method shows
 * VodConnectionFragment while loading on server types 1 or 10, or clears the back stack and calls
 * onInitialized. The fragment's listener makes the same switch once the state reaches 100.
 */
package tv.solvinia.mytvonline.vod;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectProgressFragment;
import tv.solvinia.mytvonline.register.ConnectionsConstant;
import tv.solvinia.mytvonline.vod.fragment.VodConnectionFragment;

public abstract class VodConnectionActivity extends BaseActivity {

    /**
     * Layout passed to setContentView in onCreate; it must contain R.id.base_layout, the container
     * that every fragment here replaces.
     */
    protected abstract int getBaseLayoutId();
    /**
     * Called after the whole back stack is popped, either when the VOD state is not loading or the
     * server type is neither 1 nor 10, or when VodConnectionFragment reports state 100.
     */
    protected abstract void onInitialized();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getBaseLayoutId());

        // Switches the app to the OTT VOD state before any connection or loading starts.
        LiveManager.getInstance().changeAppState(TAppState.STATE_OTT_VOD);

        Bundle bundle = getIntent().getExtras();
        MolServerInfo molServerInfo = bundle.getParcelable("solvinia.intent.extra.EXTRA_NEED_TO_CONNECT_SERVER");

        // A server in the extras means a new connection must finish before the VOD state is
        // checked; otherwise the state is checked at once.
        if (molServerInfo != null) {
            connectServer(molServerInfo, new RecentVodConnectCallback());
        } else {
            int state = VodManager.get().getVodInitLoadingtState();
            // -1: unloaded, 1: load failed
            if (state == -1
                    || state == 1) {
                Log.d("VodInitializedActivity", "run refresh vod list. currentState: " + VodConstants.parseVodLoadStateToString(state));
                // A load that is already running or complete is left alone, so the list is not
                // fetched again.
                VodManager.get().refreshVodList();
            }

            handleReplaceFragmentIfNeeded();
        }
    }

    /**
     * Chooses between waiting and showing content. Example: server type 10 with state 13 shows
     * VodConnectionFragment; type 10 with state 100, or type 2 with state 13, pops the stack and
     * calls onInitialized.
     */
    private void handleReplaceFragmentIfNeeded() {
        final int mode = ConnectionsManager.getInstance().getServerType();
        final int state = VodManager.get().getVodInitLoadingtState();
        if (isLoading(state) && (mode == 1 || mode == 10)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.base_layout, VodConnectionFragment.newInstance())
                    .addToBackStack("VodConnectionFragment")
                    .commitAllowingStateLoss();

        } else {
            // A null name with POP_BACK_STACK_INCLUSIVE removes every entry, including any
            // ConnectProgressFragment or VodConnectionFragment, so onBackPressed later sees an
            // empty stack.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            onInitialized();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Setting the listener on attach also covers a VodConnectionFragment that the framework
        // recreates, not only the one added in handleReplaceFragmentIfNeeded.
        if (fragment instanceof VodConnectionFragment) {
            ((VodConnectionFragment) fragment).setListener((prevState, currentState) -> {
                // Only a change to 100 ends the wait; a failure (1) or an unknown state leaves the
                // fragment on screen.
                if (!isLoading(currentState)) {
                    // 100: load complete
                    if (currentState == 100) {
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        onInitialized();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The VodManager singleton outlives this screen, so a wait for the VOD service is dropped
        // here.
        VodManager.get().setServiceStateListener(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A non-empty back stack means a progress or connection fragment is showing; back then
        // closes the activity instead of popping only that fragment.
        final int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any server still on the connection stack is disconnected first. ConnectProgressFragment
     * receives molServerInfo as "param_mol_server_info" and reports the outcome through
     * connectCallback.
     */
    private void connectServer(MolServerInfo molServerInfo, RecentVodConnectCallback connectCallback) {
        MolServerInfo activeServerInfo = ConnectionsManager.getInstance().getConnectedServerFromStack();
        if (activeServerInfo != null) {
            ConnectionsManager.getInstance().disconnectServer(activeServerInfo);
        }

        Bundle args = new Bundle();
        args.putParcelable("param_mol_server_info", molServerInfo);

        final String CONNECT_PROGRESS_FRAGMENT = "ConnectProgressFragment";
        ConnectProgressFragment connectProgressFragment = new ConnectProgressFragment();
        connectProgressFragment.setOnConnectResultListener(connectCallback);
        connectProgressFragment.setArguments(args);
        // commitAllowingStateLoss lets the swap run even after the activity state is saved, at the
        // risk of it being lost on restore.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left_short, 0, 0, 0)
                .replace(R.id.base_layout, connectProgressFragment, CONNECT_PROGRESS_FRAGMENT)
                .addToBackStack(CONNECT_PROGRESS_FRAGMENT)
                .commitAllowingStateLoss();
    }

    /**
     * Continues startup once the connection ends: success waits for the VOD service, and failure
     * shows a dialog that closes the activity.
     */
    private class RecentVodConnectCallback implements ConnectProgressFragment.OnConnectResultListener {
        public RecentVodConnectCallback() {}

        @Override
        public void onComplete(MolServerInfo molServerInfo, int satIndex) {
            Log.d("RecentVodConnectCallback", "onComplete molServerInfo: " + molServerInfo + " satIndex: " + satIndex);

            // If the service is not prepared yet, the fragment choice is deferred to the service
            // state listener instead of reading a state that is not ready.
            if (VodManager.get().isPrepared()) {
                   handleReplaceFragmentIfNeeded();

            } else {
                Clog.r("RecentVodConnectCallback", "server connected. wait for vod service initialized");
                VodManager.get().setServiceStateListener(() -> {
                    Clog.r("RecentVodConnectCallback", "vod service initialized");
                    handleReplaceFragmentIfNeeded();
                });
            }
        }

        @Override
        public void onFail(MolServerInfo molServerInfo, int errCode, String errorMsg) {
            Clog.r("RecentVodConnectCallback", "onFail errCode = " + errCode);
            showConnectFailDialog(errCode, errorMsg);
        }

        @Override
        public void onConnectStatus(MolServerInfo molServerInfo, int status) {
            Clog.r("RecentVodConnectCallback", "onConnectStatus status = " + status);
        }
    }

    private void showConnectFailDialog(int errCode, String errMsg) {
        Clog.d("VodInitializedActivity", "showConnectFailDialog errCode:" + errCode + ", msg:" + errMsg);
        String dialogTitle = getString(R.string.error);
        // An empty or null message falls back to text looked up from the error code; otherwise the
        // code is appended, e.g. message "Timeout" with code 7 gives "Timeout\nCode: 7".
        String dialogContent = TextUtils.isEmpty(errMsg) ? ConnectionsConstant.getConnectErrMsg(this, errCode) :
                errMsg + "\n" + "Code: " + errCode;

        final OneButtonDialog dialogFragment
                = new OneButtonDialog(dialogTitle, dialogContent, null, getString(R.string.ok), null);
        dialogFragment.setButtonEventListener(new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int which) {
                Clog.d("VodInitializedActivity", "showConnectFailDialog dismiss");

                dialogFragment.dismiss();
            }
        });
        // Any dismissal, whether from the OK button or otherwise, finishes the activity.
        dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialogFragment.showDialog(getSupportFragmentManager(), "OneButtonDialog", this);
    }

    // -1 (unloaded) and the intermediate loading states 10..20 count as loading
    private boolean isLoading(int state) {
        // 100 (complete), 1 (failed) and any unknown value return false, so
        // handleReplaceFragmentIfNeeded treats them as ready and calls onInitialized.
        switch (state) {
            case -1:
            case 10:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
                return true;

            default:
                return false;
        }
    }

}
