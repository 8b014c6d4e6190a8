/*
 * Passes the result of an install request back over a binder through one callback. The listener
 * side extends Stub and implements onInstallComplete. Whoever holds the binder calls asInterface,
 * which returns the listener itself in the same process or a ReflectiveBinder proxy across
 * processes. Transactions the proxy sends are decoded by ReflectiveBinder before Binder's own
 * onTransact sees them.
 */
package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * Callback the app service calls when a package it was asked to install is installed, or not.
 */
public interface IAppServiceInstallListener extends IInterface {
    void onInstallComplete(String packageName, boolean success, String message) throws RemoteException;

    abstract class Stub extends Binder implements IAppServiceInstallListener {
        /**
         * Differs from the download-install listener's descriptor although the callback signature
         * is the same, so queryLocalInterface never hands one kind of listener out as the other.
         */
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.IAppServiceInstallListener";

        static final Method[] METHODS = ReflectiveBinder.methods(IAppServiceInstallListener.class);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppServiceInstallListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAppServiceInstallListener) {
                return (IAppServiceInstallListener) iin;
            }
            return ReflectiveBinder.proxy(IAppServiceInstallListener.class, DESCRIPTOR, METHODS, obj);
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
