package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the app service calls when a package it was asked to uninstall is removed, or not.
 */
public interface IAppServiceUninstallListener extends IInterface {
    void onUninstallComplete(String packageName, boolean success) throws RemoteException;

    abstract class Stub extends Binder implements IAppServiceUninstallListener {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.IAppServiceUninstallListener";
        static final int TRANSACTION_onUninstallComplete = FIRST_CALL_TRANSACTION;

        public Stub() {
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
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onUninstallComplete) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onUninstallComplete(data.readString(), data.readInt() != 0);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IAppServiceUninstallListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onUninstallComplete(String packageName, boolean success) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(success ? 1 : 0);
                    mRemote.transact(TRANSACTION_onUninstallComplete, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
