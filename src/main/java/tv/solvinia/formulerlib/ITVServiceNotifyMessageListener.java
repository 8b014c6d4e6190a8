/*
 * Declares the notify-message callback and its binder Stub. The receiving side extends Stub and
 * implements onNotifyMessageReceived, while a caller turns the binder it holds into this interface
 * with asInterface. Calls cross through ReflectiveBinder and are keyed by METHODS.
 */
package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * Callback the system TV service calls with its notify messages (codes in config/TTVNotifyMessage).
 */
public interface ITVServiceNotifyMessageListener extends IInterface {
    void onNotifyMessageReceived(int msg, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements ITVServiceNotifyMessageListener {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.ITVServiceNotifyMessageListener";

        /**
         * With only one method, its transaction code is FIRST_CALL_TRANSACTION; any later code
         * makes ReflectiveBinder.onTransact return false.
         */
        static final Method[] METHODS = ReflectiveBinder.methods(ITVServiceNotifyMessageListener.class);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITVServiceNotifyMessageListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // This finds the Stub only in its own process, because the constructor attached it
            // under DESCRIPTOR; calls on it then stay direct, with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITVServiceNotifyMessageListener) {
                return (ITVServiceNotifyMessageListener) iin;
            }
            return ReflectiveBinder.proxy(ITVServiceNotifyMessageListener.class, DESCRIPTOR, METHODS, obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes that ReflectiveBinder rejects fall to Binder's default handling.
            return ReflectiveBinder.onTransact(this, DESCRIPTOR, METHODS, code, data, reply)
                    || super.onTransact(code, data, reply, flags);
        }
    }
}
