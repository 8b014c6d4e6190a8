/*
 * Provides one shared instance, created on the first getInstance call and kept in the inherited
 * sInstance field. The server connect and disconnect hooks are left empty.
 */
package tv.solvinia.mytvonline.common.manager;

import tv.solvinia.formulerlib.model.MolServerInfo;

public class ConnectionsManager extends ConnectionsManagerBase {

    private ConnectionsManager() {
        // prevent outside instantiation
    }

    public static ConnectionsManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionsManager();
        }
        return sInstance;
    }

    @Override
    protected void onConnectServer(MolServerInfo server) {
        // do nothing
    }

    @Override
    protected void onDisconnectServer(MolServerInfo server) {
        // do nothing
    }
}
