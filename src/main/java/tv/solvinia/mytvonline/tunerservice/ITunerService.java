/*
 * Binder interface to the tuner service. Its Stub decodes incoming transactions on the service
 * side, and its Proxy encodes a client's calls. asInterface returns the local object when the
 * binder lives in this process, and otherwise wraps the binder in a Proxy. Transaction codes
 * follow declaration order from FIRST_CALL_TRANSACTION, and both sides write and read arguments in
 * the same order. Adding or reordering a method therefore means changing the codes, the Stub and
 * the Proxy together.
 */
package tv.solvinia.mytvonline.tunerservice;

/**
 * The USB tuner service (bound with action tv.solvinia.mytvonline.tunerservice.TUNE).
 * Tune: frequency in Hz, bandwidth in Hz, option 0 play / 1 scan. Get_Stat: Bundle {stat (10 =
 * locked), freq (Hz), band (Hz)}. Get_Usb_Stat: attached tuner type (0 none, 1 ATSC, 2 DVBT,
 * 3 DVBC, 4 DVBS, 5 ISDBT, 6 DVBT2, 10 MULTICAST_IP).
 */
public interface ITunerService extends android.os.IInterface {
    void registerCallback(ITunerServiceCallback cb) throws android.os.RemoteException;

    void unregisterCallback(ITunerServiceCallback cb) throws android.os.RemoteException;

    void Tune(long frequency, int bandwidth, int option) throws android.os.RemoteException;

    android.os.Bundle Get_Stat() throws android.os.RemoteException;

    int Get_Usb_Stat() throws android.os.RemoteException;

    int Get_Rf_Strength() throws android.os.RemoteException;

    int Get_Quality() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements ITunerService {
        private static final String DESCRIPTOR = "tv.solvinia.mytvonline.tunerservice.ITunerService";
        /**
         * The seven codes are consecutive. The range check in onTransact depends on this, as does
         * the default branch, which expects Get_Usb_Stat to Get_Quality to be the last three.
         */
        static final int TRANSACTION_registerCallback = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_Tune = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_Get_Stat = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_Get_Usb_Stat = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_Get_Rf_Strength = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_Get_Quality = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITunerService asInterface(android.os.IBinder obj) {
            // A null binder gives null, not a Proxy.
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITunerService) return (ITunerService) iin;
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // The descriptor query is answered before the range check and without
            // enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the seven are handed to Binder's own onTransact.
            if (code < TRANSACTION_registerCallback || code > TRANSACTION_Get_Quality) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token the Proxy writes first and throws SecurityException when it names
            // another interface.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerCallback:
                    // A null binder from the caller arrives as a null callback, because
                    // asInterface maps null to null.
                    registerCallback(ITunerServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(ITunerServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_Tune:
                    // Arguments are read in the order the Proxy writes them: the long frequency,
                    // then bandwidth, then option.
                    Tune(data.readLong(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_Get_Stat:
                    android.os.Bundle stat = Get_Stat();
                    reply.writeNoException();
                    // A leading 1 or 0 tells whether a Bundle follows, so a null result travels as
                    // null; Get_Stat in the Proxy reads the same flag.
                    if (stat != null) {
                        reply.writeInt(1);
                        stat.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                default:
                    // Only the three int getters reach this branch, since the range check and the
                    // earlier cases take every other code. The int follows the exception header.
                    int result = code == TRANSACTION_Get_Usb_Stat ? Get_Usb_Stat()
                            : code == TRANSACTION_Get_Rf_Strength ? Get_Rf_Strength() : Get_Quality();
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
            }
            return true;
        }

        private static class Proxy implements ITunerService {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends the prepared request and returns the reply, already past its exception header;
             * the caller must recycle that reply. The request parcel is recycled here in every
             * case, and on failure the reply is recycled before the exception is rethrown.
             */
            private android.os.Parcel call(int code, android.os.Parcel data) throws android.os.RemoteException {
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply, such as the
                    // SecurityException from enforceInterface.
                    reply.readException();
                } catch (RuntimeException | android.os.RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private android.os.Parcel obtain() {
                android.os.Parcel data = android.os.Parcel.obtain();
                // Every request starts with the token that enforceInterface in the Stub checks.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Shared by the three getters, whose replies hold a single int after the header.
             */
            private int callInt(int code) throws android.os.RemoteException {
                android.os.Parcel reply = call(code, obtain());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void registerCallback(ITunerServiceCallback cb) throws android.os.RemoteException {
                android.os.Parcel data = obtain();
                // A null callback is sent as a null binder.
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                // The reply holds nothing beyond the exception header, so it is recycled at once.
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void unregisterCallback(ITunerServiceCallback cb) throws android.os.RemoteException {
                android.os.Parcel data = obtain();
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(TRANSACTION_unregisterCallback, data).recycle();
            }

            @Override
            public void Tune(long frequency, int bandwidth, int option) throws android.os.RemoteException {
                android.os.Parcel data = obtain();
                data.writeLong(frequency);
                data.writeInt(bandwidth);
                data.writeInt(option);
                call(TRANSACTION_Tune, data).recycle();
            }

            @Override
            public android.os.Bundle Get_Stat() throws android.os.RemoteException {
                android.os.Parcel reply = call(TRANSACTION_Get_Stat, obtain());
                try {
                    // A flag of 0 means the service returned null; otherwise a Bundle follows.
                    return reply.readInt() != 0 ? android.os.Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int Get_Usb_Stat() throws android.os.RemoteException {
                return callInt(TRANSACTION_Get_Usb_Stat);
            }

            @Override
            public int Get_Rf_Strength() throws android.os.RemoteException {
                return callInt(TRANSACTION_Get_Rf_Strength);
            }

            @Override
            public int Get_Quality() throws android.os.RemoteException {
                return callInt(TRANSACTION_Get_Quality);
            }
        }
    }
}
