/*
 * Binder interface for the messages the tuner service sends back to a registered client. Its Stub
 * decodes them in the client, and its Proxy encodes them in the service. asInterface returns the
 * local object when one is attached and otherwise wraps the binder. The single transaction carries
 * an int message, a long frequency and an int bandwidth in that order, and both sides must keep
 * that order.
 */
package tv.solvinia.mytvonline.tunerservice;

/**
 * Callback of the USB tuner service: lock state (101-104) and tuner attach/detach (105/106)
 * messages, frequency in Hz and bandwidth in Hz (for 105/106 the environment, 1 = ATSC).
 */
public interface ITunerServiceCallback extends android.os.IInterface {
    void onMessageReceived(int msg, long frequency, int bandwidth) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements ITunerServiceCallback {
        private static final String DESCRIPTOR = "tv.solvinia.mytvonline.tunerservice.ITunerServiceCallback";
        static final int TRANSACTION_onMessageReceived = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITunerServiceCallback asInterface(android.os.IBinder obj) {
            // A null binder gives null, which is how the tuner service Stub turns a null callback
            // argument into null.
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITunerServiceCallback) return (ITunerServiceCallback) iin;
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code other than this and the descriptor query goes to Binder's own onTransact.
            if (code == TRANSACTION_onMessageReceived) {
                data.enforceInterface(DESCRIPTOR);
                onMessageReceived(data.readInt(), data.readLong(), data.readInt());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITunerServiceCallback {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onMessageReceived(int msg, long frequency, int bandwidth) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // The token comes first so that the Stub's enforceInterface accepts the call.
                    // Flags 0 make transact wait for the reply.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(msg);
                    data.writeLong(frequency);
                    data.writeInt(bandwidth);
                    mRemote.transact(TRANSACTION_onMessageReceived, data, reply, 0);
                    // Rethrows an exception the receiver wrote into the reply; both parcels are
                    // recycled either way.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
