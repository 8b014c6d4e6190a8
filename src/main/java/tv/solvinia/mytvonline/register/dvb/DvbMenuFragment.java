/*
 * Menu screen for one terrestrial DVB server entry, or for a new entry when no server info arrives
 * in the arguments. The connect item's label is chosen by comparing the entry's id with the
 * connection manager's current id, and a click on it either connects or disconnects. Both actions
 * post messages to a weakly referencing handler: message 2 runs the connect attempt, and message 1
 * finishes the activity with a result. Import and scan first create a placeholder server if none
 * exists, connect to it, then ask the hosting ConnectionsDvbActivity to swap fragments. Failures
 * go to the activity through its connect-result listener, and a successful delete finishes the
 * activity with result code 3.
 */
package tv.solvinia.mytvonline.register.dvb;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.ConnectionsManagerBase;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectProgressFragment;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class DvbMenuFragment extends Fragment
        implements View.OnClickListener
        , IDispatchKeyEvent {

    /**
     * Server entry the menu acts on. Null means no entry was passed in; import or scan then
     * creates one and stores it here, so later taps and failure handling reuse that same entry.
     */
    private MolServerInfo mMolServerInfo;
    private CommonTitleView mCommonTitleView;
    // UI
    private LinearLayout mMenuContainer;
    private TextView mConnectView;
    private TextView mDvbImportView;
    private TextView mDvbScanView;
    private TextView mDeleteView;

    /**
     * Delete confirmation currently on screen, kept so onDestroyView can dismiss it; the dialog's
     * dismiss listener clears it.
     */
    private CommonDialog mDialog;

    /**
     * Assigned only when the host activity implements the interface, yet handleConnectServer and
     * onFail call it with no null check, so the host has to implement it.
     */
    private ConnectProgressFragment.OnConnectResultListener mConnectListener;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * handleMessage runs there. Message 1 means the disconnect finished or timed out, and message
     * 2 means run the connect attempt.
     */
    private Handler mHandler = new UiHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Clog.r("DvbMenuFragment", "onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The same key is reused for the server info extra that handleDisconnected and
            // deleteServer put in the activity result.
            mMolServerInfo = getArguments().getParcelable("param_mol_server_info");
        }

        if (getActivity() instanceof ConnectProgressFragment.OnConnectResultListener) {
            mConnectListener = (ConnectProgressFragment.OnConnectResultListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Clog.r("DvbMenuFragment", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_dvb_menu, container, false);
        rootView.setBackground(MolUtils.getWallpaper(this.getContext()));

        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Clog.r("DvbMenuFragment", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Clog.r("DvbMenuFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Clog.r("DvbMenuFragment", "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Clog.r("DvbMenuFragment", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Clog.r("DvbMenuFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Clog.r("DvbMenuFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Clog.r("DvbMenuFragment", "onDestroyView");
        // Both calls go through getActivity(), and hideLoadingBar casts it, so they run here while
        // the fragment is still attached.
        dismissDialog();
        hideLoadingBar();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Clog.r("DvbMenuFragment", "onDestroy");
        // Drops pending messages, including the 20-second disconnect timeout and the 3-second
        // delayed connect, so neither fires after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a BACK key-down is consumed, and it finishes the whole activity instead of popping
        // the fragment. Every other event returns false so the caller can handle it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    getActivity().finish();
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_connect:
                // The label set by initUI serves as the state flag: the connect text starts
                // connectServer, the disconnect text starts disconnect, and any other text does
                // nothing.
                if (mConnectView.getText() != null) {
                    String text = mConnectView.getText().toString();
                    if (text.equals(getString(R.string.connect))) {
                        connectServer();
                    } else if (text.equals(getString(R.string.disconnect))) {
                        disconnect();
                    }
                }
                break;
            case R.id.menu_delete:
                showDeleteServerDialog();
                break;
            case R.id.menu_import:
                changeDvbImportFragment();
                break;
            case R.id.menu_scan:
                changeDvbScanFragment();
                break;
        }
    }

    private static class UiHandler extends Handler {
        WeakReference<DvbMenuFragment> weakFragment;

        UiHandler(DvbMenuFragment fragment) {
            weakFragment = new WeakReference<DvbMenuFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DvbMenuFragment fragment = weakFragment.get();
            // Ignores messages that arrive after the fragment was garbage collected or detached,
            // because both handlers below need getActivity().
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    fragment.handleDisconnected();
                    break;
                case 2:
                    fragment.handleConnectServer();
                    break;
            }
        }
    }

    /**
     * Returns result code 2 with the server info to the activity that started this one, then
     * closes it.
     */
    private void handleDisconnected() {
        hideLoadingBar();

        Intent intent = new Intent();
        intent.putExtra("param_portal_activity_result", 2);
        intent.putExtra("param_mol_server_info", mMolServerInfo);
        getActivity().setResult(AppCompatActivity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * A result of 20 is the only success value here; any other result goes to onFail. On success
     * the listener gets the entry and the server group read from ConnectionsManager, and only then
     * is the loading bar hidden.
     */
    private void handleConnectServer() {
        int result = ConnectionsManager.getInstance().connectDvb(getActivity(),
                mMolServerInfo, 500);
        if (result != 20) {
            onFail(result);
        } else {
            int server = ConnectionsManager.getInstance().getServerGroup();
            mConnectListener.onComplete(mMolServerInfo, server);
            hideLoadingBar();
        }
    }

    private void initView(View rootView) {
        Clog.r("DvbMenuFragment", "initView");
        mCommonTitleView = rootView.findViewById(R.id.common_title_container);
        mMenuContainer = rootView.findViewById(R.id.connect_menu_container);
        mConnectView = rootView.findViewById(R.id.menu_connect);
        mDvbImportView = rootView.findViewById(R.id.menu_import);
        mDvbScanView = rootView.findViewById(R.id.menu_scan);
        mDeleteView = rootView.findViewById(R.id.menu_delete);
    }

    /**
     * The scan item is always shown and clickable, and import is hidden. With server info, the
     * title comes from the entry name and connect and delete are shown. When the entry is the
     * current connection, the label reads disconnect and delete is greyed, unfocusable and gets no
     * click listener. Without server info, the title is the terrestrial string and only scan
     * remains visible.
     */
    private void initUI(View rootView) {
        Clog.r("DvbMenuFragment", "initUI");
        mDvbScanView.setVisibility(View.VISIBLE);
        mDvbScanView.setOnClickListener(this);
        mDvbImportView.setVisibility(View.GONE);

        String titleText = getString(R.string.terrestrial);
        if (mMolServerInfo != null) {
            titleText = mMolServerInfo.getName();
            mConnectView.setVisibility(View.VISIBLE);
            mDeleteView.setVisibility(View.VISIBLE);
            // The -1 guard keeps an entry with id -1 from matching when the manager reports -1,
            // which connectServer treats as having no connection.
            if (mMolServerInfo.getId() != -1
                    && mMolServerInfo.getId() == ConnectionsManager.getInstance().getDbId()) {
                mConnectView.setText(getString(R.string.disconnect));
                mDeleteView.setFocusable(false);
                mDeleteView.setFocusableInTouchMode(false);
                mDeleteView.setTextColor(getResources().getColor(R.color.disable_color, null));
            } else {
                mConnectView.setText(getString(R.string.connect));
                mDeleteView.setOnClickListener(this);
            }
            mConnectView.setOnClickListener(this);
        } else {
            mConnectView.setVisibility(View.GONE);
            mDeleteView.setVisibility(View.GONE);

            // Import was set GONE a few lines above, so this branch always focuses the scan item.
            if (mDvbImportView.getVisibility() == View.VISIBLE) {
                mDvbImportView.requestFocus();
            } else {
                mDvbScanView.requestFocus();
            }
        }
        mCommonTitleView.setTitleText(titleText);
        mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                getActivity().finish();
            }
        });
    }

    private void connectServer() {
        showLoadingBar();
        // When some server is connected (id not -1), it is disconnected first and the connect
        // message is posted 3000 ms later. Otherwise message 2 is posted at once. Either way the
        // connect runs on the handler's thread.
        if (ConnectionsManager.getInstance().getDbId() != -1) {
            // disconnect
            ConnectionsManager.getInstance().disconnectServer();
            mHandler.sendEmptyMessageDelayed(2, 3000);
        } else {
            // connect to the server directly;
            mHandler.sendEmptyMessage(2);
        }
    }

    private void disconnect() {
        showLoadingBar();
        // The delayed message 1 ends the screen after 20 s even if disconnectServer never returns.
        // When the worker thread finishes first, it removes that pending timeout and posts message
        // 1 right away.
        mHandler.sendEmptyMessageDelayed(1, 20000);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionsManager.getInstance().disconnectServer();
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * With no entry, a placeholder DVB-T2 server is added with fixed arguments and read back by
     * its id. An id of -1 or a null lookup reports code 5. Then connectDvb is called without the
     * timeout argument used in handleConnectServer, and only result 20 moves on to the import
     * fragment.
     */
    private void changeDvbImportFragment() {
        if (mMolServerInfo == null) {
            int id = MOLTvManager.getInstance().molAddDvbT2Server4Scan("0", "0", "0000", null);
            if (id == -1) {
                onFail(5);
                return;
            }
            // Storing the placeholder here means a second tap or onFail uses this entry instead of
            // adding another one.
            mMolServerInfo = MOLTvManager.getInstance().molGetServerInfo(id);
            if (mMolServerInfo == null) {
                onFail(5);
                return;
            }
        }

        int result = ConnectionsManager.getInstance().connectDvb(getActivity(), mMolServerInfo);
        if (result != 20) {
            // Fail to connect
            onFail(result);
            return;
        }

        ((ConnectionsDvbActivity) getActivity()).changeDvbImportFragment(mMolServerInfo);
    }

    /**
     * Same steps as changeDvbImportFragment, except that on success the host switches to the scan
     * fragment.
     */
    private void changeDvbScanFragment() {
        if (mMolServerInfo == null) {
            int id = MOLTvManager.getInstance().molAddDvbT2Server4Scan("0", "0", "0000", null);
            if (id == -1) {
                onFail(5);
                return;
            }
            mMolServerInfo = MOLTvManager.getInstance().molGetServerInfo(id);
            if (mMolServerInfo == null) {
                onFail(5);
                return;
            }
        }

        int result = ConnectionsManager.getInstance().connectDvb(getActivity(), mMolServerInfo);
        if (result != 20) {
            // Fail to connect
            onFail(result);
            return;
        }

        ((ConnectionsDvbActivity) getActivity()).changeDvbScanFragment(mMolServerInfo);
    }

    private void showDeleteServerDialog() {
        // mMolServerInfo is dereferenced with no check. That holds because initUI attaches the
        // delete listener only when server info is present.
        String title = getString(R.string.connections_server_delete_title, mMolServerInfo.getName());
        String msg = getString(R.string.connections_server_delete_msg);
        // Only button index 0 leads to deleteServer; any other index just lets the dialog close.
        TwoButtonDialog dialog = new TwoButtonDialog(title, msg, null,
                getString(R.string.ok), getString(R.string.cancel),
                1, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int which) {
                switch (which) {
                    case 0:
                        deleteServer();
                        break;
                }
            }
        });
        dialog.showDialog(getFragmentManager()
                , "TwoButtonDialog"
                , getActivity());
        dialog.setTopIcon(getResources().getDrawable(R.drawable.ic_delete, null));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });
        // The dialog is stored after showDialog returns, so dismissDialog can find it until its
        // dismiss listener clears the field.
        mDialog = dialog;
    }

    private void deleteServer() {
        // Only entries of type TYPE_DVB_T2 are deleted; any other type logs the type and shows a
        // failure toast instead.
        if (mMolServerInfo == null
                || mMolServerInfo.getType() != MolServerInfo.TYPE_DVB_T2) {
            Clog.r("DvbMenuFragment",
                    "deleteDvbT2Server mol server type error : " + mMolServerInfo.getType());
            Toast.makeText(getActivity(),
                    getString(R.string.fail) + " " + getString(R.string.delete)
                    , Toast.LENGTH_LONG).show();
            return;
        }

        int dbId = mMolServerInfo.getId();

        // An entry that is the current connection is disconnected before it is removed.
        if (ConnectionsManager.getInstance().getDbId() == dbId) {
            // disconnect
            ConnectionsManager.getInstance().disconnectServer();
        }

        // On success the result carries code 3, unlike the code 2 from handleDisconnected. On
        // failure the screen stays open with a toast.
        if (ConnectionsManagerBase.deleteServer(mMolServerInfo)) {
            // finish activity after deleting server success
            Intent intent = new Intent();
            intent.putExtra("param_mol_server_info", mMolServerInfo);
            intent.putExtra("param_portal_activity_result", 3);
            getActivity().setResult(AppCompatActivity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.fail) + " " + getString(R.string.delete)
                    , Toast.LENGTH_LONG).show();
        }
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Both loading helpers cast the host to ConnectionsDvbActivity, so this fragment only works
     * inside that activity.
     */
    private void showLoadingBar() {
        ((ConnectionsDvbActivity) getActivity()).showLoading();
    }

    private void hideLoadingBar() {
        ((ConnectionsDvbActivity) getActivity()).hideLoading();
    }

    private void onFail(int result) {
        onFail(result, null);
    }

    /**
     * Logs the code and message, hides the loading bar, and disconnects this entry when one
     * exists. The listener then gets the entry, the code and a message that may be null. A
     * placeholder created for scan or import stays in mMolServerInfo after a failure.
     */
    private void onFail(int result, String msg) {
        Clog.e("DvbMenuFragment", "onFail errCode = " + result);
        Clog.e("DvbMenuFragment", "onFail message = " + msg);
        hideLoadingBar();
        if (mMolServerInfo != null) {
            ConnectionsManager.getInstance().disconnectServer(mMolServerInfo);
        }

        mConnectListener.onFail(mMolServerInfo, result, msg);
    }
}
