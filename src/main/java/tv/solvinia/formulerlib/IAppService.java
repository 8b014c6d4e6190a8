package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * The app service's binder interface for package installs and uninstalls, as AppServiceManager calls it. The
 * methods are listed by name; a method's transaction code is FIRST_CALL_TRANSACTION plus its place in that
 * order. Arguments and results cross the binder with Parcel.writeValue/readValue, listeners as their binders.
 */
public interface IAppService extends IInterface {
    void requestDownloadAndInstall(String packageName, IAppServiceDownloadInstallListener listener) throws RemoteException;
    int requestInstall(String packageName, boolean forceCurrentApp) throws RemoteException;
    int requestInstallWithListener(String packageName, boolean forceCurrentApp, IAppServiceInstallListener listener) throws RemoteException;
    void requestUninstall(String packageName, IAppServiceUninstallListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IAppService {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.IAppService";

        static final Method[] METHODS = ReflectiveBinder.methods(IAppService.class);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAppService) {
                return (IAppService) iin;
            }
            return ReflectiveBinder.proxy(IAppService.class, DESCRIPTOR, METHODS, obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return ReflectiveBinder.onTransact(this, DESCRIPTOR, METHODS, code, data, reply)
                    || super.onTransact(code, data, reply, flags);
        }
    }
}
