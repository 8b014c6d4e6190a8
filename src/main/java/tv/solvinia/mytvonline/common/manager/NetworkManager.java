/*
 * Supplies Ethernet monitoring to the base manager by registering an EthernetManager listener. Any
 * availability change on any interface triggers the base's debounced network recheck.
 */
package tv.solvinia.mytvonline.common.manager;

import android.content.Context;
import android.net.EthernetManager;
import android.os.Looper;

/*
 * extended for Ethernet state monitoring.
 */
public class NetworkManager extends BaseNetworkManager {

    /**
     * These fields have no initializers on purpose. They are set by initEthernet during the base
     * constructor, and an initializer would run afterwards and reset them to null.
     */
    private EthernetManager mEthernetManager;
    private EthernetManager.Listener mGtvEthernetListener;

    public NetworkManager(Context context, Looper listenerLooper) {
        super(context, listenerLooper);
    }

    @Override
    void initEthernet(Context context) {
        mEthernetManager = (EthernetManager) context.getSystemService(Context.ETHERNET_SERVICE);
        mGtvEthernetListener = new EthernetManager.Listener() {
            @Override
            public void onAvailabilityChanged(String iface, boolean isAvailable) {
                onEthernetStateChanged();
            }
        };
        mEthernetManager.addListener(mGtvEthernetListener);
    }

    @Override
    void releaseEthernet(Context context) {
        // Must remove the same listener object that initEthernet added.
        mEthernetManager.removeListener(mGtvEthernetListener);
    }
}
