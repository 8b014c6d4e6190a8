/*
 * Shows the device's IP address, MAC address and serial number above a ConnectionsFragmentImpl
 * that lists servers, and passes results from server screens back into that fragment. onCreate
 * fills the info texts, installs a focus-search listener that defers to the default and attaches
 * the fragment; key events reach the fragment first. For request codes 1 to 3, onActivityResult
 * reads a command code from the returned Intent and turns it into a live-screen launch, an item
 * refresh, a delete or an edit on the fragment. The result handlers use mConnectionsFragmentImpl
 * without null checks, so they depend on onCreate having set it.
 */
package tv.solvinia.mytvonline.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.BrowseFrameLayout;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.manager.NetworkStatusManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class ConnectionsActivity extends BaseActivity  {
    private TextView mIpTextView;
    private TextView mMacAddressView;
    private TextView mSnView;
    private ConnectionsFragmentImpl mConnectionsFragmentImpl;
    private BrowseFrameLayout mBrowseFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connections_list);

        initIpAndMac();

        mBrowseFrame = findViewById(R.id.browse_frame);
        // When the listener returns null, BrowseFrameLayout falls back to the standard
        // focusSearch, so focus moves by the default rules.
        mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View view, int direction) {
                return null;
            }
        });

        initFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a portal or live screen sets the app state back
        // to STATE_OTT_ServerPortal.
        LiveManager.getInstance().changeAppState(TAppState.STATE_OTT_ServerPortal);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Pass key events to the fragment
        Fragment currentFragment = getCurrentFragment();
        // The fragment gets first chance only if it implements IDispatchKeyEvent; when it returns
        // false, the event continues through the activity's normal dispatch.
        if (currentFragment instanceof IDispatchKeyEvent &&
           ((IDispatchKeyEvent)currentFragment).dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void initIpAndMac() {
        mIpTextView = findViewById(R.id.ip_text);
        String ipAddr = NetworkStatusManager.getConnectedIpAddr(ConnectionsActivity.this);
        Clog.r("ConnectionsActivity", "initIpAndMac ipAddr = " + ipAddr);
        // With no connected address the IP label is left blank instead of showing the placeholder
        // text used for the MAC and serial lines below.
        if (TextUtils.isEmpty(ipAddr)) {
            mIpTextView.setText("");
        } else {
            mIpTextView.setText(getString(R.string.ip) + " " + ipAddr);
        }

        mMacAddressView = findViewById(R.id.real_mac_text);
        String macAddress = MOLTvManager.getInstance().getMacAddress();
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = getString(R.string.empty);
        } else {
            // An address that does not already start with the prefix has its first eight
            // characters, three octets and their separators, replaced: "aa:bb:cc:dd:ee:ff" becomes
            // "00:1e:b8:dd:ee:ff".
            String prefix = "00:1e:b8";
            if (!macAddress.startsWith(prefix)) {
                macAddress = prefix + macAddress.substring(8);
            }
        }
        mMacAddressView.setText(getString(R.string.mac) + " " + macAddress);

        mSnView = findViewById(R.id.real_sn_text);
        String sn = MOLTvManager.getInstance().getSerialNumber();
        if (TextUtils.isEmpty(sn)) {
            sn = getString(R.string.empty);
        }
        mSnView.setText("SN " + sn);
        mSnView.setVisibility(View.VISIBLE);
    }

    private void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Reuses a fragment already in the container, such as one the FragmentManager restored
        // after recreation, so no second copy is stacked on it; commit() applies the add later,
        // but the field is assigned at once.
        Fragment existing = fm.findFragmentById(R.id.fragment_container);
        if (existing instanceof ConnectionsFragmentImpl) {
            mConnectionsFragmentImpl = (ConnectionsFragmentImpl) existing;
            return;
        }
        mConnectionsFragmentImpl = new ConnectionsFragmentImpl();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, mConnectionsFragmentImpl);
        transaction.commit();
    }

    private Fragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentById(R.id.fragment_container);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Clog.r("ConnectionsActivity", "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data);
        // Only request codes 1, 2 and 3 are handled here; any other code goes to the superclass.
        if (requestCode == 1 ||
                requestCode == 2 ||
            requestCode == 3) {
            int command = 0;
            // On RESULT_OK the Intent must be non-null because its command extra is read directly;
            // command 0 (extra missing) or any value outside 1 to 4 falls through the switch and
            // does nothing.
            if (resultCode == RESULT_OK) {
                command = data.getIntExtra("param_portal_activity_result", 0);
                Clog.r("ConnectionsActivity", "onActivityResult REQ_PORTAL command = " + command);
                switch (command) {
                    case 1:
                        executeConnected(data);
                        break;
                    case 2:
                        executeDisconnect(data);
                        break;
                    case 3:
                        executeDelete(data);
                        break;
                    case 4:
                        executeEdit(data);
                        break;
                }
            } else {
                // A cancelled result may come without data; when it carries command 5 and a
                // server, that single item is refreshed, and every non-OK result then marks the
                // fragment for a refresh.
                if (data != null) {
                    command = data.getIntExtra("param_portal_activity_result", 0);
                    Clog.r("ConnectionsActivity", "onActivityResult REQ_PORTAL RESULT_CANCEL command = " + command);

                    switch (command) {
                        case 5:
                            MolServerInfo molServerInfo = data.getParcelableExtra("param_mol_server_info");
                            if (molServerInfo != null) {
                                mConnectionsFragmentImpl.refreshConnectItem(molServerInfo);
                            }
                            break;
                    }
                }
                mConnectionsFragmentImpl.needRefresh();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void executeConnected(Intent data) {
        int satIndex = 0;
        int serviceType = 0;
        MolServerInfo molServerInfo = data.getParcelableExtra("param_mol_server_info");
        if (molServerInfo != null) {
            Clog.d("ConnectionsActivity", "executeConnected dbId = " + molServerInfo.getId());
            Clog.d("ConnectionsActivity", "executeConnected serverType = " + molServerInfo.getId());
        } else {
            Clog.d("ConnectionsActivity", "executeConnected molServerInfo is null");
        }

        // satIndex is used only in the log line below; the live screen is started with the service
        // type alone.
        satIndex = data.getIntExtra("param_sat_index", 0);
        // The service type comes from the last channel recorded for this server id, and is 0 when
        // the result holds no server.
        serviceType = molServerInfo != null ? LiveManager.getInstance().getLastChannelInfo(molServerInfo.getId()).getServiceType() : 0;

        Clog.d("ConnectionsActivity", "executeConnected satIndex = " + satIndex + ", serviceType: " + serviceType);
        MolUtils.startLiveActivity(ConnectionsActivity.this, serviceType);
    }

    /**
     * The server passed on here, and in the delete and edit handlers, is whatever the Intent
     * holds, null included.
     */
    private void executeDisconnect(Intent data) {
        MolServerInfo molServerInfo = data.getParcelableExtra("param_mol_server_info");
        mConnectionsFragmentImpl.refreshConnectItem(molServerInfo);
    }

    private void executeDelete(Intent data) {
        MolServerInfo molServerInfo = data.getParcelableExtra("param_mol_server_info");
        mConnectionsFragmentImpl.deleteServer(molServerInfo);
    }

    private void executeEdit(Intent data) {
        MolServerInfo molServerInfo = data.getParcelableExtra("param_mol_server_info");
        mConnectionsFragmentImpl.editServer(molServerInfo);
    }
 }
