/*
 * Result of the internet probe; only CONNECTED counts as connected.
 */
package tv.solvinia.mytvonline.common.network;

public enum InternetState {
    NOT_CHECKED,
    CONNECTED,
    DISCONNECTED;

    public boolean isConnected() {
        return (this == CONNECTED);
    }
}
