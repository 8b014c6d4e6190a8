/*
 * Declares the four app request operations that AppServiceManager implements: download-and-install
 * and uninstall take a listener and return nothing, while the two install calls return an int.
 */
package tv.solvinia.formulerlib.manager;

import tv.solvinia.formulerlib.IAppServiceDownloadInstallListener;
import tv.solvinia.formulerlib.IAppServiceInstallListener;
import tv.solvinia.formulerlib.IAppServiceUninstallListener;

public interface IAppServiceManager
{
    void requestDownloadAndInstall(String packageName, IAppServiceDownloadInstallListener listener);
    int requestInstallWithListener(String packageName, boolean forceCurrentApp, IAppServiceInstallListener listener);
    int requestInstall(String packageName, boolean forceCurrentApp);
    void requestUninstall(String packageName, IAppServiceUninstallListener listener);
}
