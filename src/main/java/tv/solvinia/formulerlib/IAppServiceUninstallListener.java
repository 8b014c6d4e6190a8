/*
 * Reports the end of an uninstall over a binder through one callback carrying a package name and a
 * success flag, with no message, unlike the install listeners. A listener extends Stub.
 * asInterface gives back the listener itself in its own process and a ReflectiveBinder proxy
 * elsewhere, and onTransact lets ReflectiveBinder handle a call before Binder does.
 */
package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * Callback the app service calls when a package it was asked to uninstall is removed, or not.
 */
public interface IAppServiceUninstallListener extends IInterface {
    void onUninstallComplete(String packageName, boolean success) throws RemoteException;

    abstract class Stub extends Binder implements IAppServiceUninstallListener {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.IAppServiceUninstallListener";

        static final Method[] METHODS = ReflectiveBinder.methods(IAppServiceUninstallListener.class);

        public Stub() {
            // Records this object under DESCRIPTOR; that lets queryLocalInterface in asInterface
            // return it directly and lets Binder's default onTransact answer a descriptor query.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppServiceUninstallListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAppServiceUninstallListener) {
                return (IAppServiceUninstallListener) iin;
            }
            return ReflectiveBinder.proxy(IAppServiceUninstallListener.class, DESCRIPTOR, METHODS, obj);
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
