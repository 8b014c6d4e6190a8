/*
 * Callbacks reporting network and internet state together with an rssi value, or rssi alone.
 */
package tv.solvinia.mytvonline.common.network;

public interface OnNetworkListener {
        void onResponseNetworkState(NetworkState networkState, InternetState internetState, int rssi);

        void onNetworkChanged(NetworkState networkState, InternetState internetState, int rssi);

        void onRssiChanged(int rssi);
}
