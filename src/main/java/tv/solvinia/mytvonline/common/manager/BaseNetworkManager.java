/*
 * Watches Wi-Fi, Ethernet and internet reachability, and reports changes to a listener on a
 * caller-chosen looper. Wi-Fi broadcasts and Ethernet callbacks only schedule a debounced check on
 * a private HandlerThread. That thread then works out the network state, starts or stops the
 * InternetChecker, and keeps the last network and internet states. Every listener call is posted
 * to ListenerHandler, so state is read and changed only on the worker thread. initEthernet runs
 * inside this constructor, and release must be called to unregister the receiver and stop the
 * thread.
 */
package tv.solvinia.mytvonline.common.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import tv.solvinia.mytvonline.common.network.InternetChecker;
import tv.solvinia.mytvonline.common.network.InternetState;
import tv.solvinia.mytvonline.common.network.NetworkState;
import tv.solvinia.mytvonline.common.network.OnNetworkListener;
import tv.solvinia.mytvonline.common.util.Clog;

abstract class BaseNetworkManager {

    private static final String TAG = "BaseNetworkManager";

    abstract void initEthernet(Context context);

    abstract void releaseEthernet(Context context);

    /**
     * Bursts of events within this window collapse into one check, one second after the last
     * event.
     */
    private static final int NETWORK_CHANGED_DELAY = 1000; // msec
    private static final int RSSI_CHANGED_DELAY = 1000; // msec

    /**
     * The codes only need to be distinct within each handler. The inside and listener values
     * overlap, but they are sent to different handlers.
     */
    private static final int MSG_BASE = 0x1000;
    private static final int MSG_INSIDE_WIFI_CHANGED = MSG_BASE + 0;
    private static final int MSG_INSIDE_INTERNET_CHANGED = MSG_BASE + 0x10;
    private static final int MSG_INSIDE_RSSI_CHANGED = MSG_BASE + 0x100;

    private static final int MSG_LISTENER_NETWORK_CHANGED = 0x1000;
    private static final int MSG_LISTENER_RSSI_CHANGED = 0x1100;
    private static final int MSG_LISTENER_RESPONSE_NETWORK_INFO = 0x2000;

    // internal ethernet / wifi states
    private static final int ETHERNET_STATE_DISCONNECTED = 10;
    private static final int ETHERNET_STATE_CONNECTED = 11;
    private static final int WIFI_STATE_DISABLED = 100;
    private static final int WIFI_STATE_ENABLED = 101;
    private static final int WIFI_STATE_CONNECTED = 103;

    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;

    private HandlerThread mHandlerThread;
    private NetworkHandler mNetworkHandler;
    private ListenerHandler mListenerHandler;
    private NetworkReceiver mNetworkReceiver;
    private InternetChecker mInternetChecker;
    private OnNetworkListener mListener;

    /**
     * Carries both states in one message object, because Message has only two int arguments and
     * these are enums.
     */
    private static class NetworkData {

        NetworkState networkState;
        InternetState internetState;

        NetworkData(NetworkState networkState, InternetState internetState) {
            this.networkState = networkState;
            this.internetState = internetState;
        }
    }

    public BaseNetworkManager(Context context, Looper listenerLooper) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Starting the thread before getLooper() is needed, because the looper only exists once
        // the thread runs.
        mHandlerThread = new HandlerThread(TAG + "_" + HandlerThread.class.getSimpleName());
        mHandlerThread.start();
        mNetworkHandler = new NetworkHandler(mHandlerThread.getLooper());
        mListenerHandler = new ListenerHandler(listenerLooper);

        mInternetChecker = new InternetChecker();

        mNetworkReceiver = new NetworkReceiver();
        context.registerReceiver(mNetworkReceiver, getIntentFilter());

        // Called before the first check is posted, so Ethernet events already go to the handler
        // when the initial state is computed.
        initEthernet(context);

        // Forces an initial evaluation. Because mLastNetworkState starts as NO_CONNECTION, the
        // listener is told only if the device is actually connected or Wi-Fi is on.
        mNetworkHandler.sendEmptyMessage(MSG_INSIDE_WIFI_CHANGED);
    }

    public void release(Context context) {
        // Event sources are stopped first, so nothing can queue new messages after the queues are
        // cleared below.
        context.unregisterReceiver(mNetworkReceiver);

        releaseEthernet(context);

        mInternetChecker.release();
        mNetworkHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
        mListenerHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        return intentFilter;
    }

    /**
     * May be set at any time. Events handled while it is null are dropped, not replayed.
     */
    public void setOnNetworkListener(OnNetworkListener listener) {
        mListener = listener;
    }

    /**
     * Uses the same debounce as Wi-Fi broadcasts, because Ethernet is re-read during the same
     * network check.
     */
    void onEthernetStateChanged() {
        mNetworkHandler.removeMessages(MSG_INSIDE_WIFI_CHANGED);
        mNetworkHandler.sendEmptyMessageDelayed(MSG_INSIDE_WIFI_CHANGED, NETWORK_CHANGED_DELAY);
    }

    /**
     * Always answers through onResponseNetworkState with the cached states, even if nothing has
     * changed. It runs through the worker thread so it is ordered after any pending checks.
     */
    public void requestNetworkState() {
        mNetworkHandler.sendEmptyMessage(MSG_LISTENER_RESPONSE_NETWORK_INFO);
    }

    /**
     * Returns a level from 0 to 4 on a five-step scale, or -1 when there is no connection info.
     * For example, a strong signal maps to 4 and a very weak one to 0.
     */
    private int getWifiStrength() {
        int progress = -1;
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            progress = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        }
        return progress;
    }

    class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        // Drops any pending check before rescheduling, so only the last of several
                        // broadcasts triggers one.
                        mNetworkHandler.removeMessages(MSG_INSIDE_WIFI_CHANGED);
                        mNetworkHandler.sendEmptyMessageDelayed(MSG_INSIDE_WIFI_CHANGED, NETWORK_CHANGED_DELAY);
                        break;

                    case WifiManager.RSSI_CHANGED_ACTION:
                        mNetworkHandler.removeMessages(MSG_INSIDE_RSSI_CHANGED);
                        mNetworkHandler.sendEmptyMessageDelayed(MSG_INSIDE_RSSI_CHANGED, RSSI_CHANGED_DELAY);
                    default:
                        break;
                }
            }
        }
    }

    private class NetworkHandler extends Handler {

        /**
         * These fields are touched only on the worker thread, which is why no locking is used.
         */
        private InternetState mLastInternetState = InternetState.NOT_CHECKED;
        private NetworkState mLastNetworkState = NetworkState.NO_CONNECTION;

        NetworkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INSIDE_WIFI_CHANGED:
                    // The listener is notified only when the derived state differs from the last
                    // one. Unchanged broadcasts are silent.
                    NetworkState currentState = getNetworkStateLocked();
                    if (mLastNetworkState != currentState) {
                        Clog.r(TAG, "network state changed " + mLastNetworkState + " to " + currentState);
                        switch (currentState) {
                            case ETHERNET_CONNECTED:
                            case WIFI_CONNECTED:
                                // A new connection makes the old reachability result invalid, so
                                // the listener first sees NOT_CHECKED until the checker reports.
                                mLastInternetState = InternetState.NOT_CHECKED;
                                mInternetChecker.startWatching((internetConnected) -> {
                                    // Only the latest reachability result is kept queued, and it
                                    // is handled on this same thread.
                                    mNetworkHandler.removeMessages(MSG_INSIDE_INTERNET_CHANGED);
                                    mNetworkHandler.sendMessage(mNetworkHandler.obtainMessage(MSG_INSIDE_INTERNET_CHANGED, internetConnected));
                                }, getLooper(), 1000);
                                break;
                            case NO_CONNECTION:
                            case WIFI_ENABLED_BUT_NOT_CONNECTED:
                                mInternetChecker.stopWatching();
                                mLastInternetState = InternetState.NOT_CHECKED;
                                break;
                            default:
                                break;
                        }
                        mLastNetworkState = currentState;
                        // arg1 carries the current signal level, and obj carries the new network
                        // state together with the current internet state.
                        mListenerHandler.sendMessage(mListenerHandler.obtainMessage(MSG_LISTENER_NETWORK_CHANGED,
                                getWifiStrength(), 0, new NetworkData(mLastNetworkState, mLastInternetState)));
                    }
                    break;

                case MSG_INSIDE_RSSI_CHANGED:
                    mListenerHandler.sendMessage(mListenerHandler.obtainMessage(MSG_LISTENER_RSSI_CHANGED, getWifiStrength(), 0));
                    break;

                case MSG_INSIDE_INTERNET_CHANGED:
                    // msg.obj is the boxed boolean from the checker callback.
                    InternetState nextInternetState
                            = (boolean) msg.obj ? InternetState.CONNECTED : InternetState.DISCONNECTED;
                    // Repeated results with the same value are ignored, so the listener hears only
                    // about transitions between CONNECTED and DISCONNECTED.
                    if (mLastInternetState != nextInternetState) {
                        mListenerHandler.sendMessage(mListenerHandler.obtainMessage(MSG_LISTENER_NETWORK_CHANGED,
                                getWifiStrength(), 0, new NetworkData(mLastNetworkState, nextInternetState)));
                        mLastInternetState = nextInternetState;
                    }
                    break;

                case MSG_LISTENER_RESPONSE_NETWORK_INFO:
                    mListenerHandler.sendMessage(mListenerHandler.obtainMessage(MSG_LISTENER_RESPONSE_NETWORK_INFO, getWifiStrength(), 0,
                            new NetworkData(mLastNetworkState, mLastInternetState)));
                    break;
                default:
                    break;
            }
        }

        /**
         * Ethernet takes priority over Wi-Fi. When neither is up, the Ethernet path is used, which
         * gives NO_CONNECTION.
         */
        private NetworkState getNetworkStateLocked() {
            int ethernetState = getEthernetStateLocked();
            int wifiState = getWifiStateLocked();
            int topType = getTopNetworkType(ethernetState, wifiState);
            switch (topType) {
                case ConnectivityManager.TYPE_ETHERNET:
                    return getStateFromEthernet(ethernetState);
                default:
                    return getStateFromWifi(wifiState);
            }
        }

        private int getEthernetStateLocked() {
            NetworkInfo ethernetInfo = null;
            // From Android N on, networks are listed through getAllNetworks. Older versions use
            // getAllNetworkInfo. In both cases the first Ethernet entry found decides the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Network[] networks = mConnectivityManager.getAllNetworks();
                if (networks != null && networks.length > 0) {
                    for (Network network : networks) {
                        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
                        if (networkInfo != null) {
                            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                                ethernetInfo = networkInfo;
                                break;
                            }
                        } else {
                            Clog.r(TAG, "getEthernetInfo networkInfo is null");
                        }
                    }
                }
            } else {
                NetworkInfo[] infos = mConnectivityManager.getAllNetworkInfo();
                if (infos != null && infos.length > 0) {
                    for (NetworkInfo info : infos) {
                        if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                            ethernetInfo = info;
                            break;
                        }
                    }
                }
            }
            // No Ethernet entry at all counts as disconnected.
            return ethernetInfo != null && ethernetInfo.isConnected() ?
                    ETHERNET_STATE_CONNECTED : ETHERNET_STATE_DISCONNECTED;
        }

        private int getWifiStateLocked() {
            boolean isWifiConnected = false;
            int wifiState = WIFI_STATE_DISABLED;
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            boolean enabled = mWifiManager.isWifiEnabled();
            if (enabled) {
                wifiState = WIFI_STATE_ENABLED;
                if (wifiInfo != null) {
                    // Wi-Fi counts as connected only when the SSID is non-empty, the supplicant
                    // state is COMPLETED, and the detailed state is CONNECTED or OBTAINING_IPADDR.
                    // Otherwise an enabled radio stays WIFI_STATE_ENABLED.
                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                    String ssid = wifiInfo.getSSID();
                    wifiInfo.getIpAddress();
                    String ssidState = wifiInfo.getSupplicantState().toString();
                    if (!TextUtils.isEmpty(ssid) && ssidState != null && ssidState.equals("COMPLETED") &&
                            (state == NetworkInfo.DetailedState.CONNECTED
                                    || state == NetworkInfo.DetailedState.OBTAINING_IPADDR))
                        isWifiConnected = true;
                }
                if (isWifiConnected) {
                    wifiState = WIFI_STATE_CONNECTED;
                }
            } else {
                wifiState = WIFI_STATE_DISABLED;
            }
            return wifiState;
        }
    }

    /**
     * Runs on the caller's looper, so listener callbacks arrive on that thread, for example the
     * main thread.
     */
    private class ListenerHandler extends Handler {

        ListenerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LISTENER_NETWORK_CHANGED:
                    // The listener is checked on each message, so messages still queued after
                    // release are dropped safely.
                    if (mListener != null) {
                        NetworkData data = (NetworkData) msg.obj;
                        mListener.onNetworkChanged(data.networkState, data.internetState, msg.arg1);
                    }
                    break;

                case MSG_LISTENER_RSSI_CHANGED:
                    if (mListener != null) {
                        mListener.onRssiChanged(msg.arg1);
                    }
                    break;

                case MSG_LISTENER_RESPONSE_NETWORK_INFO:
                    if (mListener != null) {
                        NetworkData data = (NetworkData) msg.obj;
                        mListener.onResponseNetworkState(data.networkState, data.internetState, msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For example, Ethernet disconnected and Wi-Fi enabled gives TYPE_WIFI. Both off gives
     * TYPE_ETHERNET, which getStateFromEthernet maps to NO_CONNECTION.
     */
    private static int getTopNetworkType(int ethernetState, int wifiState) {
        if (ethernetState != ETHERNET_STATE_DISCONNECTED) {
            return ConnectivityManager.TYPE_ETHERNET;
        }
        if (wifiState >= WIFI_STATE_ENABLED) {
            return ConnectivityManager.TYPE_WIFI;
        }
        return ConnectivityManager.TYPE_ETHERNET;
    }

    private static NetworkState getStateFromEthernet(int ethernetState) {
        switch (ethernetState) {
            case ETHERNET_STATE_CONNECTED:
                return NetworkState.ETHERNET_CONNECTED;
            default:
                return NetworkState.NO_CONNECTION;
        }
    }

    private static NetworkState getStateFromWifi(int wifiState) {
        switch (wifiState) {
            case WIFI_STATE_CONNECTED:
                return NetworkState.WIFI_CONNECTED;
            case WIFI_STATE_ENABLED:
                return NetworkState.WIFI_ENABLED_BUT_NOT_CONNECTED;
            default:
                return NetworkState.NO_CONNECTION;
        }
    }
}
