/*
 * Routes app download, install and uninstall requests to an IAppService binder held by one shared
 * instance obtained through getInstance. The binder has to be supplied with setAppServiceBinder
 * before requests can succeed, and removeAppServiceBinder clears it again. Each request method
 * calls straight through to the binder inside a try block. When that call throws, including the
 * NullPointerException raised while no binder is set, the stack trace is printed. Methods that
 * take a listener then report failure to it themselves, and methods returning int return 0.
 */
package tv.solvinia.formulerlib.manager;

import android.os.RemoteException;

import tv.solvinia.formulerlib.IAppService;
import tv.solvinia.formulerlib.IAppServiceDownloadInstallListener;
import tv.solvinia.formulerlib.IAppServiceInstallListener;
import tv.solvinia.formulerlib.IAppServiceUninstallListener;

public class AppServiceManager implements IAppServiceManager
{
    /**
     * Null until setAppServiceBinder is called and again after removeAppServiceBinder; every
     * request dereferences it without a null check and relies on the catch block to turn the
     * resulting exception into a failure.
     */
    private IAppService mAppServiceBinder;

    private AppServiceManager()
    {

    }

    /**
     * Returns the one instance held by the Singleton holder class; the private constructor leaves
     * no other way to create one.
     */
    public static AppServiceManager getInstance()
    {
        return Singleton.instance;
    }

    public void setAppServiceBinder(IAppService appService)
    {
        mAppServiceBinder = appService;
    }

    public void removeAppServiceBinder()
    {
        mAppServiceBinder = null;
    }

    public void requestDownloadAndInstall(String packageName, IAppServiceDownloadInstallListener listener)
    {
        try
        {
            // Success and failure callbacks after a normal return are left to the binder side;
            // this method only reports failure itself when the call throws.
            mAppServiceBinder.requestDownloadAndInstall(packageName, listener);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // A null listener is allowed, in which case a failed request is only printed and the
            // caller learns nothing.
            if (listener != null)
            {
                try
                {
                    // Failure is reported as false with a null third argument, the same shape
                    // requestInstallWithListener uses.
                    listener.onInstallComplete(packageName, false, null);
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
        }
    }

    public int requestInstallWithListener(String packageName, boolean forceCurrentApp, IAppServiceInstallListener listener)
    {
        // Stays 0 if the binder call throws, so 0 is what callers see for a missing binder or a
        // failed remote call.
        int result = 0;

        try
        {
            result = mAppServiceBinder.requestInstallWithListener(packageName, forceCurrentApp, listener);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (listener != null)
            {
                try
                {
                    listener.onInstallComplete(packageName, false, null);
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    public int requestInstall(String packageName, boolean forceCurrentApp)
    {
        // As in requestInstallWithListener, 0 is returned when the binder call throws, but no
        // listener is told.
        int result = 0;

        try
        {
            result = mAppServiceBinder.requestInstall(packageName, forceCurrentApp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public void requestUninstall(String packageName, IAppServiceUninstallListener listener)
    {
        try
        {
            mAppServiceBinder.requestUninstall(packageName, listener);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (listener != null)
            {
                try
                {
                    // Uninstall failure is reported with false; only a RemoteException from this
                    // callback is caught, so any other exception it throws propagates to the
                    // caller.
                    listener.onUninstallComplete(packageName, false);
                }
                catch (RemoteException ee)
                {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * The JVM initializes this holder class once, on first use, which getInstance triggers;
     * instance is created during that initialization.
     */
    static class Singleton
    {
        private static AppServiceManager instance = new AppServiceManager();
    }
}
