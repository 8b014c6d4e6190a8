/*
 * Reports VPN networks coming and going to one listener. The constructor registers a network
 * callback that any VPN network can match. onAvailable forwards only networks whose type is VPN,
 * while onLost forwards every lost network that matches. isVpnConnected is a separate synchronous
 * scan. release must be called to unregister the callback, and events that arrive while no
 * listener is set are dropped.
 */
package tv.solvinia.mytvonline.live;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import tv.solvinia.mytvonline.common.util.Clog;

public class VpnManager {

    /**
     * A default NetworkRequest requires NOT_VPN, NOT_RESTRICTED and TRUSTED. Removing all three
     * lets VPN networks match, and widens the match to other networks too.
     */
    private static final NetworkRequest VPN_REQUEST = new NetworkRequest.Builder()
        // vpn network doesn't use these capabilities
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
        .build();


    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            boolean isVpn = false;
            if (network != null) {
                NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
                isVpn = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_VPN;
            }

            if (isVpn && mOnVpnListener != null) {
                mOnVpnListener.onVpnChanged(true, network);
            }

            Clog.d("VpnManager", "onAvailable - isVpn: " + isVpn);
        }

        @Override
        public void onLost(Network network) {
            // No VPN type check is made here, so the listener also receives false for non-VPN
            // networks that are lost.
            if (mOnVpnListener != null) {
                mOnVpnListener.onVpnChanged(false, network);
            }
        }
    };

    public VpnManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback stays registered from here until release is called.
        mConnectivityManager.registerNetworkCallback(VPN_REQUEST, mNetworkCallback);
    }

    public void release() {
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
    }

    /**
     * Returns true at the first network that is a VPN, available and connected. It returns false
     * when the array is empty or nothing qualifies.
     */
    public boolean isVpnConnected() {
        Network[] networks = mConnectivityManager.getAllNetworks();
        for (Network n : networks) {
            NetworkInfo info = mConnectivityManager.getNetworkInfo(n);
            if (info != null && info.getType() == ConnectivityManager.TYPE_VPN
                && info.isAvailable() && info.isConnected()) {

                return true;
            }
        }

        return false;
    }

    public interface OnVpnListener {
        void onVpnChanged(boolean connected, Network network);
    }

    private OnVpnListener mOnVpnListener;

    public void setOnVpnListener(OnVpnListener listener) {
        mOnVpnListener = listener;
    }
}
