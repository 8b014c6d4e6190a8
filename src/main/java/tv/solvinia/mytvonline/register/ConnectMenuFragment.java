/*
 * Shows a connect, edit and delete menu for one saved server, passed in under
 * "param_mol_server_info". The connect entry reads Disconnect when that server's id matches the
 * connection manager's current db id. Connect swaps in a ConnectProgressFragment, edit swaps in a
 * portal or playlist edit fragment, and delete asks in a dialog and then returns result code 3.
 * Disconnect runs on a background thread while a loading bar swallows keys. Message 1 to
 * UiHandler, sent either by that thread or by a 20-second timeout, finishes the activity with
 * result code 2. Both results carry the server info back to the caller.
 */
package tv.solvinia.mytvonline.register;

import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.activate.ActivateManager;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.ConnectionsManagerBase;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.installer.InstallerManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.playlist.NewEditPlaylistFragment;
import tv.solvinia.mytvonline.register.portal.NewEditPortalFragment;

public class ConnectMenuFragment extends Fragment implements IDispatchKeyEvent {
    /**
     * Taken from the hosting activity in onCreate when it implements the interface; otherwise it
     * stays null, and that null is what connectServer hands on.
     */
    private ConnectProgressFragment.OnConnectResultListener mConnectListener;

    private CommonTitleView mCommonTitleView;
    private LinearLayout mMenuContainer;
    private TextView mConnectView;
    private TextView mEditView;
    private TextView mDeleteView;
    private ProgressBar mLoadingBar;
    private CommonDialog mDialog;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment. handleMessage therefore runs there, not on the disconnect worker thread.
     */
    private Handler mHandler = new UiHandler(this);
    /**
     * initUI dereferences this without a check, so the fragment's arguments must carry the server
     * info.
     */
    private MolServerInfo mMolServerInfo;

    /**
     * Reached only through UiHandler message 1, either after disconnectServer returns or when the
     * 20-second timeout fires first. Result extra 2 marks a disconnect to the caller.
     */
    private void handleDisconnected() {
        hideLoadingBar();

        Intent intent = new Intent();
        intent.putExtra("param_portal_activity_result", 2);
        intent.putExtra("param_mol_server_info", mMolServerInfo);

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Clog.r("ConnectMenuFragment", "onCreate");
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mMolServerInfo = getArguments().getParcelable("param_mol_server_info");
        }
        if(getActivity() instanceof ConnectProgressFragment.OnConnectResultListener) {
            mConnectListener = (ConnectProgressFragment.OnConnectResultListener)getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Clog.r("ConnectMenuFragment","onCreateView");
        View view = inflater.inflate(R.layout.fragment_connect_menu, container, false);
        view.setBackground(MolUtils.getWallpaper(getContext()));
        initUI(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Clog.r("ConnectMenuFragment", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Clog.r("ConnectMenuFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Clog.r("ConnectMenuFragment", "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Clog.r("ConnectMenuFragment", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Clog.r("ConnectMenuFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Clog.r("ConnectMenuFragment","onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Clog.r("ConnectMenuFragment", "onDestroyView");
        // The open dialog and the loading bar are cleared before the view goes away, so neither
        // outlives the view it belongs to.
        dismissDialog();
        hideLoadingBar();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Clog.r("ConnectMenuFragment", "onDestroy");
        // Drops a pending timeout or completion message. A message sent later by a still-running
        // disconnect thread is handled by UiHandler's null and isAdded checks instead.
        mHandler.removeMessages(1);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the loading bar is visible every key is consumed, Back included, so the user
        // cannot leave during a disconnect.
        if (mLoadingBar.getVisibility() == View.VISIBLE) {
            Clog.r("ConnectMenuFragment", "dispatchKeyEvent loading...");
            return true;
        }

        // Only the key-down of Back finishes the activity. Other keys, and Back's key-up, return
        // false so normal handling such as focus movement continues.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    getActivity().finish();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private void initUI(View view) {
        Clog.r("ConnectMenuFragment", "initUI");
        boolean isInstallerSever = InstallerManager.isInstallerPortal(mMolServerInfo);
        boolean isActivateServer = ActivateManager.isActivateServer(mMolServerInfo);

        mCommonTitleView = view.findViewById(R.id.common_title_container);
        mMenuContainer = view.findViewById(R.id.connect_menu_container);
        mConnectView = view.findViewById(R.id.menu_connect);
        mEditView = view.findViewById(R.id.menu_edit);
        mDeleteView = view.findViewById(R.id.menu_delete);
        mLoadingBar = view.findViewById(R.id.connect_menu_loading_bar);

        String title = mMolServerInfo.getName();
        int itemId = mMolServerInfo.getId();
        mCommonTitleView.setTitleText(title);
        mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                getActivity().finish();
            }
        });
        // The server counts as connected only when its id is not -1 and equals getDbId(). For
        // example, id 5 with db id 5 shows Disconnect, and id 5 with db id 7 shows Connect. The -1
        // check keeps an id of -1 from matching a db id of -1.
        if(itemId != -1 && itemId == ConnectionsManager.getInstance().getDbId()){
            mConnectView.setText(getString(R.string.disconnect));
        } else {
            mConnectView.setText(getString(R.string.connect));
        }
        mConnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click handler decides by comparing the label with the string resources, so
                // the label set above is the only record of which action applies.
                if(mConnectView.getText() != null){
                    String buttonMenu = mConnectView.getText().toString();
                    if(buttonMenu.equals(getString(R.string.connect))){
                        connectServer();
                    } else if(buttonMenu.equals(getString(R.string.disconnect))){
                        disconnect();
                    }
                }
            }
        });

        mEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeEditFragment();
            }
        });
        // Installer and activate servers get no delete entry. The connected server's entry is
        // disabled and unfocusable so D-pad navigation skips it, and it never gets a click
        // listener.
        if(isInstallerSever || isActivateServer){
            mDeleteView.setVisibility(View.GONE);
        } else {
            if(itemId != -1 && itemId == ConnectionsManager.getInstance().getDbId()){
                mDeleteView.setEnabled(false);
                mDeleteView.setFocusable(false);
                mDeleteView.setFocusableInTouchMode(false);
                mDeleteView.setTextColor(getResources().getColor(R.color.disable_color, null));
            } else {
                mDeleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteServerDialog();
                    }
                });
            }
        }
    }

    private void connectServer() {
        ConnectProgressFragment fragment = new ConnectProgressFragment();
        // The activity's listener is passed along so the progress fragment reports its result to
        // the activity. Replace plus addToBackStack lets Back return to this menu.
        fragment.setOnConnectResultListener(mConnectListener);
        Bundle arguments = new Bundle();
        arguments.putParcelable("param_mol_server_info", mMolServerInfo);
        fragment.setArguments(arguments);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left_short, 0, 0, 0);
        transaction.replace(R.id.fragment_container, fragment, "ConnectProgressFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void disconnect() {
        showLoadingBar();

        // This is the timeout: if disconnectServer has not returned within 20,000 ms, message 1
        // fires anyway and the activity finishes.
        mHandler.sendEmptyMessageDelayed(1, 20 * 1000);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionsManager.getInstance().disconnectServer();

                // The pending timeout is removed before the completion message is sent, so in the
                // normal case only one message 1 reaches handleDisconnected.
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessage(1);
            }
        }).start();
    }

    private void changeEditFragment() {
        if(mMolServerInfo != null){
            Fragment editFragment = null;
            String tag = null;
            // The edit screen is chosen by server type: portal servers get NewEditPortalFragment
            // and playlist servers get NewEditPlaylistFragment, each with the same server info
            // argument.
            int type = mMolServerInfo.getType();
            if(type == MolServerInfo.TYPE_PORTAL){
                editFragment = new NewEditPortalFragment();
                tag = "NewEditPortalFragment";
            } else if(type == MolServerInfo.TYPE_PLAYLIST){
                editFragment = new NewEditPlaylistFragment();
                tag = "NewEditPlaylistFragment";
            }
            Bundle arguments = new Bundle();
            arguments.putParcelable("param_mol_server_info", mMolServerInfo);
            editFragment.setArguments(arguments);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, 0);
            transaction.replace(R.id.fragment_container, editFragment, tag);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void showDeleteServerDialog() {
        String title = getString(R.string.connections_server_delete_title, mMolServerInfo.getName());
        String message = getString(R.string.connections_server_delete_msg);
        CommonDialog.IButtonEventListener listener = new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int which) {
                // Only button index 0 deletes; any other button just closes the dialog.
                if (which == 0) {
                    deleteServer();
                }
            }
        };
        TwoButtonDialog dialog = new TwoButtonDialog(title, message, null,
                getString(R.string.ok), getString(R.string.cancel), 1, listener);
        dialog.showDialog(getFragmentManager(), "TwoButtonDialog", getActivity());
        dialog.setTopIcon(getResources().getDrawable(R.drawable.ic_delete, null));
        // The dismiss listener clears mDialog, so dismissDialog in onDestroyView never dismisses a
        // dialog that has already closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mDialog = null;
            }
        });
        mDialog = dialog;
    }

    private void deleteServer() {
        // On success the activity finishes with result code 3 and the server info. On failure a
        // "fail delete" toast appears and the menu stays open.
        if(ConnectionsManagerBase.deleteServer(mMolServerInfo)){
            Intent intent = new Intent();
            intent.putExtra("param_mol_server_info", mMolServerInfo);
            intent.putExtra("param_portal_activity_result", 3);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            String message = getString(R.string.fail) + " " + getString(R.string.delete);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void showLoadingBar() {
        mLoadingBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingBar() {
        mLoadingBar.setVisibility(View.GONE);
    }


    /**
     * The handler is static and holds the fragment weakly, so queued messages don't keep a
     * destroyed fragment alive. The isAdded check stops handleDisconnected from calling
     * getActivity on a detached fragment.
     */
    private static class UiHandler extends Handler {
        WeakReference<ConnectMenuFragment> weakFragment;

        UiHandler(ConnectMenuFragment fragment) {
            weakFragment = new WeakReference<ConnectMenuFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectMenuFragment fragment = weakFragment.get();
            if (msg.what == 1 && fragment != null && fragment.isAdded()) {
                fragment.handleDisconnected();
            }
        }
    }
}
