/*
 * Kinds of local network link the device can report.
 */
package tv.solvinia.mytvonline.common.network;

public enum NetworkState {
	NO_CONNECTION,
	ETHERNET_CONNECTED,
	WIFI_ENABLED_BUT_NOT_CONNECTED,
	WIFI_CONNECTED
}
