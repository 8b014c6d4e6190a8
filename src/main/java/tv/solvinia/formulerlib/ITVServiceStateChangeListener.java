/*
 * Declares the TV-state callback and its binder Stub. The receiving side extends Stub and
 * implements onTvStateChanged, and the sending side gets the interface from asInterface.
 * ReflectiveBinder carries the two int arguments as Parcel values.
 */
package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * Callback the system TV service calls when its state changes (states in config/TAppState).
 */
public interface ITVServiceStateChangeListener extends IInterface {
    void onTvStateChanged(int state, int previousState) throws RemoteException;

    abstract class Stub extends Binder implements ITVServiceStateChangeListener {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.ITVServiceStateChangeListener";

        /**
         * The single method takes code FIRST_CALL_TRANSACTION; the proxy and the Stub both use
         * this array, so their codes match.
         */
        static final Method[] METHODS = ReflectiveBinder.methods(ITVServiceStateChangeListener.class);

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
            // A binder from another process gets a reflective proxy. The proxy writes DESCRIPTOR
            // as the interface token, and the remote onTransact enforces it.
            return ReflectiveBinder.proxy(ITVServiceStateChangeListener.class, DESCRIPTOR, METHODS, obj);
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
