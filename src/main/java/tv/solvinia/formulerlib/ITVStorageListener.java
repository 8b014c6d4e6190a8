/*
 * Declares the storage mount and unmount callback and its binder Stub. A listener extends Stub,
 * and the sender reaches it through asInterface, whose proxy parcels the list and StorageInfo
 * values via ReflectiveBinder.
 */
package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.List;

import tv.solvinia.formulerlib.model.StorageInfo;

/**
 * Callback the system TV service calls when a storage device is mounted or unmounted: the storages now
 * present and the one that changed.
 */
public interface ITVStorageListener extends IInterface {
    void onMediaMounted(List<StorageInfo> stInfoList, StorageInfo listenerInfo) throws RemoteException;

    void onMediaUnmounted(List<StorageInfo> stInfoList, StorageInfo listenerInfo) throws RemoteException;

    abstract class Stub extends Binder implements ITVStorageListener {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.ITVStorageListener";

        /**
         * Sorted by name, onMediaMounted gets FIRST_CALL_TRANSACTION and onMediaUnmounted gets
         * FIRST_CALL_TRANSACTION + 1. Renaming or adding a method can shift these codes, so both
         * ends need the same interface.
         */
        static final Method[] METHODS = ReflectiveBinder.methods(ITVStorageListener.class);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITVStorageListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITVStorageListener) {
                return (ITVStorageListener) iin;
            }
            return ReflectiveBinder.proxy(ITVStorageListener.class, DESCRIPTOR, METHODS, obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes beyond the two methods return false from ReflectiveBinder and go to Binder's
            // default onTransact, which answers framework codes such as the interface query.
            return ReflectiveBinder.onTransact(this, DESCRIPTOR, METHODS, code, data, reply)
                    || super.onTransact(code, data, reply, flags);
        }
    }
}
