package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the system TV service calls with its notify messages (codes in config/TTVNotifyMessage).
 */
public interface ITVServiceNotifyMessageListener extends IInterface {
    void onNotifyMessageReceived(int msg, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements ITVServiceNotifyMessageListener {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.ITVServiceNotifyMessageListener";
        static final int TRANSACTION_onNotifyMessageReceived = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITVServiceNotifyMessageListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITVServiceNotifyMessageListener) {
                return (ITVServiceNotifyMessageListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onNotifyMessageReceived) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onNotifyMessageReceived(data.readInt(), data.readBundle(getClass().getClassLoader()));
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ITVServiceNotifyMessageListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onNotifyMessageReceived(int msg, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(msg);
                    data.writeBundle(bundle);
                    mRemote.transact(TRANSACTION_onNotifyMessageReceived, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
