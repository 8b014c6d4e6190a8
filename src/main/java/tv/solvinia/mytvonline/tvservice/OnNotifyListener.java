/*
 * Callback receiving a numeric message code with a Bundle of details.
 */
package tv.solvinia.mytvonline.tvservice;

import android.os.Bundle;

public interface OnNotifyListener {
    void onNotifyMessageReceived(int msg, Bundle bundle);
}
