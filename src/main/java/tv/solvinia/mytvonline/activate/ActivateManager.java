/*
 * Tracks whether the app runs in activate mode and reconciles the connected server with that mode.
 * checkActivate reads a one-shot system property and sets the mode through setActivateMode. It
 * then disconnects the server on top of the connection stack if that server does not fit the mode,
 * decides whether live playback must start, and writes "null" back to the property. The activate
 * server is recognised by the activate key prefix in its reserve2 field. Mode state lives in a
 * singleton that is created on first call.
 */
package tv.solvinia.mytvonline.activate;

import java.util.List;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class ActivateManager {
    private static final String TAG = "ActivateManager";

    private static ActivateManager mInstance;
    /**
     * null means the mode has not been checked yet, "normal" means it was checked and is not
     * activate mode, and any other value is the activate package-name constant.
     */
    private String mActivateModePackageName;
    private boolean mIsActivate;

    public static ActivateManager getInstance() {
        if (mInstance == null) {
            mInstance = new ActivateManager();
        }
        return mInstance;
    }

    private ActivateManager() {
        resetActivate();
    }

    /**
     * Only the exact value "alien" maps to the package-name constant; any other value, including
     * null or empty, gives null.
     */
    private static String getActivatePackageName(String value) {
        return  value != null && !value.isEmpty() && value.equals("alien")
                ? "tv.solvinia.KEY_EXTRA_ACTIVATE_PACKAGE_NAME_tv.solvinia.app.activateserver"
                : null;
    }

    /**
     * Reverse of getActivatePackageName: the full constant in reserve2 gives "alien", and anything
     * else gives null.
     */
    public static String getActivateAppValue(MolServerInfo info) {
        if (info.getReserve2() != null &&
                !info.getReserve2().isEmpty() &&
                info.getReserve2().equals("tv.solvinia.KEY_EXTRA_ACTIVATE_PACKAGE_NAME_tv.solvinia.app.activateserver")) {
            return "alien";
        }

        return null;
    }

    /**
     * An unknown value still marks the mode as checked by storing "normal", so isActivateChecked
     * turns true after any call.
     */
    public void setActivateMode(String value) {
        String activatePackageName = getActivatePackageName(value);
        Clog.r(TAG, "setActivateMode - activatePackageName : " + activatePackageName);
        if (activatePackageName != null) {
            mActivateModePackageName = activatePackageName;
            mIsActivate = true;
        } else {
            mActivateModePackageName = "normal";
            mIsActivate = false;
        }
    }

    public boolean isActivateChecked() {
        return mActivateModePackageName != null;
    }

    public void resetActivate() {
        Clog.r(TAG, "resetActivate");
        mIsActivate = false;
        mActivateModePackageName = null;
    }

    public boolean isActivateMode() {
        return mIsActivate;
    }

    /**
     * Compares by database id against the first activate server found in MOLTvManager's server
     * list, and is false when there is none.
     */
    public boolean isActivateServer(int dbId) {
        MolServerInfo activateServer = getActivateMolServerInfo();
        if (activateServer != null) {
            if (activateServer.getId() == dbId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches only the key prefix, so any reserve2 that starts with that text counts, not just the
     * full constant that getActivateAppValue expects.
     */
    public static boolean isActivateServer(MolServerInfo serverInfo) {
        return serverInfo != null && serverInfo.getReserve2() != null &&
                serverInfo.getReserve2().contains("tv.solvinia.KEY_EXTRA_ACTIVATE_PACKAGE_NAME_");
    }

    /**
     * Returns the first matching entry in list order, or null when the list is null or has no
     * match.
     */
    public MolServerInfo getActivateMolServerInfo() {
        List<MolServerInfo> infos = MOLTvManager.getInstance().getAllMolServerInfos();
        MolServerInfo result = null;

        if (infos != null) {
            for (MolServerInfo info : infos) {
                if (info.getReserve2() != null &&
                        info.getReserve2().contains("tv.solvinia.KEY_EXTRA_ACTIVATE_PACKAGE_NAME_")) {
                    result = info;
                    break;
                }
            }
        }

        return result;
    }

    public boolean checkActivate() {
        // The result is computed from the server that was on the stack before any disconnect, not
        // from the state after it.
        String activateAppValue = SysPropertyUtils.getStartMol2Activate("");
        setActivateMode(activateAppValue);

        boolean needStartLive = true;
        MolServerInfo lastConnectedServer = ConnectionsManager.getInstance().getConnectedServerFromStack();
        if (lastConnectedServer != null) {
            disconnectIfInvalidConnection(lastConnectedServer);
        }

        // Start live when the mode and the server disagree: activate mode with a non-activate
        // server gives true, and normal mode with the activate server gives true. Otherwise it
        // gives false. A null server counts as non-activate, so it gives true in activate mode and
        // false in normal mode.
        if (isActivateMode()) {
            if (!isActivateServer(lastConnectedServer)) {
                Clog.r(TAG, "checkActivate - start live cause activate mode");
                needStartLive = true;
            } else {
                needStartLive = false;
            }
        } else {
            if (isActivateServer(lastConnectedServer)) {
                Clog.r(TAG, "checkActivate - start live cause normal mode");
                needStartLive = true;
            } else {
                needStartLive = false;
            }
        }

        // Writing "null" consumes the property, so the next check reads a value that does not map
        // to activate mode.
        SysPropertyUtils.setStartMol2Activate("null");
        return needStartLive;
    }

    private static void disconnectIfInvalidConnection(MolServerInfo lastConnectedServer) {
        boolean needDisconnect = false;
        boolean isActivateMode = ActivateManager.getInstance().isActivateMode();
        MolServerInfo lastConnectedInfoInDb = ConnectionsManager.getInstance().getLastConnectedMolServerInfo();
        MolServerInfo activateServerInDb = ActivateManager.getInstance().getActivateMolServerInfo();
        // Identity is by id against the database copy, not by the reserve2 prefix.
        boolean connectedServerIsActivateServer = activateServerInDb != null
                && (lastConnectedServer.getId() == activateServerInDb.getId());

        Clog.r(TAG, "disconnectIfInvalidConnection - activate mode server : "
                + (activateServerInDb != null ? activateServerInDb.getName() : ""));

        if (isActivateMode && !connectedServerIsActivateServer) {
            Clog.r(TAG, "disconnectIfInvalidConnection - disconnect normal mode server");
            needDisconnect = true;
        } else if (!isActivateMode) {
            if (connectedServerIsActivateServer) {
                Clog.r(TAG, "disconnectIfInvalidConnection - disconnect activate mode server");
                needDisconnect = true;
            } else if (lastConnectedInfoInDb != null
                    && lastConnectedInfoInDb.getId() != lastConnectedServer.getId()) {
                Clog.r(TAG, "disconnectIfInvalidConnection - disconnect unknown server");
                needDisconnect = true;
            }
        }

        if (needDisconnect) {
            ConnectionsManager.getInstance().disconnectServer(lastConnectedServer);
        }
    }
}
