/*
 * Carries one completion callback across a binder. The receiving side subclasses Stub and
 * implements onInstallComplete. The calling side turns that binder into this type with
 * asInterface, getting the object itself when it lives in the same process and a ReflectiveBinder
 * proxy otherwise. Incoming transactions reach ReflectiveBinder first and Binder's default
 * handling after.
 */
package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * Callback the app service calls when a package it was asked to download and install is installed, or not.
 */
public interface IAppServiceDownloadInstallListener extends IInterface {
    void onInstallComplete(String packageName, boolean success, String message) throws RemoteException;

    abstract class Stub extends Binder implements IAppServiceDownloadInstallListener {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.IAppServiceDownloadInstallListener";

        /**
         * Computed once when Stub loads and passed to both the proxy and onTransact, so the
         * sending and receiving paths in this code index one array; adding, removing or renaming
         * the callback changes it.
         */
        static final Method[] METHODS = ReflectiveBinder.methods(IAppServiceDownloadInstallListener.class);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppServiceDownloadInstallListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAppServiceDownloadInstallListener) {
                return (IAppServiceDownloadInstallListener) iin;
            }
            return ReflectiveBinder.proxy(IAppServiceDownloadInstallListener.class, DESCRIPTOR, METHODS, obj);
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
