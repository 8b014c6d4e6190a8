/*
 * Shows the first-run screen: it fills the header labels with the IP, MAC address and serial
 * number, then hosts an OnBoardingFragment whose buttons start the portal, playlist or terrestrial
 * setup screens. Those screens return here through onActivityResult, where request codes 1, 2 and
 * 3 match the ones the fragment uses when starting them. A successful result with command 1 goes
 * through executeConnected, which opens live TV or the connections list. A cancelled result leaves
 * this screen only when a server is already registered, or, for code 3, when a connection is
 * active.
 */
package tv.solvinia.mytvonline;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.NetworkStatusManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class OnBoardingActivity extends BaseActivity {

	private TextView mIpTextView;
	private TextView mMacAddressView;
	private TextView mSnView;
	private TextView mTitleIdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboarding);

		initIpAndMac();
		setTitle();

		initFragment();
	}

	private void setTitle() {
		mTitleIdView = findViewById(R.id.title_id);
		String id = "";

		mTitleIdView.setText(id);
	}

	private void initIpAndMac() {
		mIpTextView = findViewById(R.id.ip_text);
		String ipAddr = NetworkStatusManager.getConnectedIpAddr(this);
		Clog.r("OnBoardingActivity", "initIpAndMac ipAddr = " + ipAddr);
		// With no connected address the IP label is cleared entirely, rather than showing the ip
		// prefix on its own.
		if (TextUtils.isEmpty(ipAddr)) {
			mIpTextView.setText("");
		} else {
			mIpTextView.setText(getString(R.string.ip) + ' ' + ipAddr);
		}

		mMacAddressView = findViewById(R.id.real_mac_text);
		String macAddress = MOLTvManager.getInstance().getMacAddress();

		if (TextUtils.isEmpty(macAddress)) {
			macAddress = getString(R.string.empty);
		} else {
			// force the vendor prefix onto the shown MAC address
			if (!macAddress.startsWith("00:1e:b8")) {
				// Keeps everything from index 8 on and replaces the first eight characters, so
				// "aa:bb:cc:dd:ee:ff" becomes "00:1e:b8:dd:ee:ff". A value shorter than eight
				// characters makes substring throw.
				macAddress = "00:1e:b8" + macAddress.substring(8);
			}
		}

		mMacAddressView.setText(getString(R.string.mac) + ' ' + macAddress);

		mSnView = findViewById(R.id.real_sn_text);
		String sn = MOLTvManager.getInstance().getSerialNumber();
		// A missing serial is shown as the empty-string resource after the "SN " prefix, and the
		// label is made visible in both cases.
		if (TextUtils.isEmpty(sn)) {
			sn = getString(R.string.empty);
		}
		mSnView.setText("SN " + sn);
		mSnView.setVisibility(View.VISIBLE);

	}

	private void initFragment() {
		OnBoardingFragment fragment = new OnBoardingFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.fragment_container, fragment);
		transaction.commit();
	}

	/**
	 * Code 1 comes back from the portal screen, 2 from the playlist screen and 3 from the
	 * terrestrial screen, as started by OnBoardingFragment. With RESULT_OK the intent is read
	 * directly, so it must be non-null. Any command other than 1 leaves this screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Clog.r("OnBoardingActivity", "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				int command = data.getIntExtra("param_portal_activity_result", 0);
				Clog.r("OnBoardingActivity", "onActivityResult REQ_PORTAL command = " + command);
				if (command == 1) {
					executeConnected(data);
				}
			} else {
				// On cancel the user goes to the connections list only if a server is already
				// registered. With none registered, onboarding stays on screen.
				if (MOLTvManager.getInstance().hasRegisteredServers()) {
					MolUtils.startConnectionsActivity(this);
					finish();
				}
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				int command = data.getIntExtra("param_portal_activity_result", 0);
				Clog.r("OnBoardingActivity", "onActivityResult REQ_PLAYLIST command = " + command);
				if (command == 1) {
					executeConnected(data);
				}
			} else {
				if (MOLTvManager.getInstance().hasRegisteredServers()) {
					MolUtils.startConnectionsActivity(this);
					finish();
				}
			}
		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				int command = data.getIntExtra("param_portal_activity_result", 0);
				Clog.r("OnBoardingActivity", "onActivityResult REQ_PLAYLIST command = " + command);
				if (command == 1) {
					executeConnected(data);
				}
			} else {
				// A terrestrial setup may already have connected a server before it was cancelled.
				// A dbId other than -1 means a connection exists, so live TV opens directly.
				int dbId = ConnectionsManager.getInstance().getDbId();
				if (dbId != -1) {
					MolUtils.startLiveActivity(this, TVConstants.ServiceType.TV);
					finish();
				} else {
					if (MOLTvManager.getInstance().hasRegisteredServers()) {
						MolUtils.startConnectionsActivity(this);
						finish();
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A connection counts as usable only when the result carries server info, the live channel
	 * list is non-empty and the returned satIndex is non-zero. A missing satIndex reads as 0,
	 * which counts as failure. On any failure the server is disconnected, a toast is shown and the
	 * connections list opens, but this activity is not finished, so it stays beneath the list.
	 */
	private void executeConnected(Intent data) {
		boolean result = false;
		MolServerInfo molServerInfo = data.getParcelableExtra("param_mol_server_info");
		if (molServerInfo == null) {
			Clog.r("OnBoardingActivity", "onActivityResult molServerInfo is null");
			ConnectionsManager.getInstance().disconnectServer();
			Toast.makeText(this, "Connect Fail", Toast.LENGTH_SHORT).show();
			MolUtils.startConnectionsActivity(this);
			return;
		}

		int satIndex = data.getIntExtra("param_sat_index", 0);
		Clog.r("OnBoardingActivity", "onActivityResult - satIndex:" + satIndex);

		boolean hasChannels = LiveManager.getInstance().hasChannels();
		if (hasChannels && satIndex != 0) {
			result = true;
		}

		if (result) {
			MolUtils.startLiveActivity(this, TVConstants.ServiceType.TV);
			finish();
		} else {
			ConnectionsManager.getInstance().disconnectServer();
			Toast.makeText(this, "Connect Fail", Toast.LENGTH_SHORT).show();
			MolUtils.startConnectionsActivity(this);
		}
	}
}
