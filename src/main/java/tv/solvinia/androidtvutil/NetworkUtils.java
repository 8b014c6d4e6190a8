/*
 * Reports the ConnectivityManager type of the active network only while it is connected; with no
 * ConnectivityManager, no active network, or one that is not connected, the result is
 * TYPE_NOT_CONNECTED, which is -1.
 */
package tv.solvinia.androidtvutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static final int TYPE_NOT_CONNECTED = -1;

    /**
     * Returns the ConnectivityManager type of the connected active network, or TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) {
            return info.getType();
        }
        return TYPE_NOT_CONNECTED;
    }
}
