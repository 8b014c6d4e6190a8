package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the app service calls when a package it was asked to install is installed, or not.
 */
public interface IAppServiceInstallListener extends IInterface {
    void onInstallComplete(String packageName, boolean success, String message) throws RemoteException;

    abstract class Stub extends Binder implements IAppServiceInstallListener {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.IAppServiceInstallListener";
        static final int TRANSACTION_onInstallComplete = FIRST_CALL_TRANSACTION;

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
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onInstallComplete) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onInstallComplete(data.readString(), data.readInt() != 0, data.readString());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IAppServiceInstallListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onInstallComplete(String packageName, boolean success, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(success ? 1 : 0);
                    data.writeString(message);
                    mRemote.transact(TRANSACTION_onInstallComplete, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
