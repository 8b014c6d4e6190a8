/*
 * Receives a bound service's interface when it connects and disconnects.
 */
package tv.solvinia.mytvonline;

import android.os.IInterface;

public interface OnBindListener {
    void onServiceConnected(IInterface service);

    void onServiceDisconnected();
}
