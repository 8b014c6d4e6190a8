package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the system TV service calls when its state changes (states in config/TAppState).
 */
public interface ITVServiceStateChangeListener extends IInterface {
    void onTvStateChanged(int state, int previousState) throws RemoteException;

    abstract class Stub extends Binder implements ITVServiceStateChangeListener {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.ITVServiceStateChangeListener";
        static final int TRANSACTION_onTvStateChanged = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITVServiceStateChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITVServiceStateChangeListener) {
                return (ITVServiceStateChangeListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onTvStateChanged) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onTvStateChanged(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ITVServiceStateChangeListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onTvStateChanged(int state, int previousState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    data.writeInt(previousState);
                    mRemote.transact(TRANSACTION_onTvStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
