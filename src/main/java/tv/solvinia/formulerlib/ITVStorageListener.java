package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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
        static final int TRANSACTION_onMediaMounted = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onMediaUnmounted = FIRST_CALL_TRANSACTION + 1;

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
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onMediaMounted && code != TRANSACTION_onMediaUnmounted) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            List<StorageInfo> list = data.createTypedArrayList(StorageInfo.CREATOR);
            StorageInfo info = data.readTypedObject(StorageInfo.CREATOR);
            if (code == TRANSACTION_onMediaMounted) {
                onMediaMounted(list, info);
            } else {
                onMediaUnmounted(list, info);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ITVStorageListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onMediaMounted(List<StorageInfo> stInfoList, StorageInfo listenerInfo) throws RemoteException {
                call(TRANSACTION_onMediaMounted, stInfoList, listenerInfo);
            }

            @Override
            public void onMediaUnmounted(List<StorageInfo> stInfoList, StorageInfo listenerInfo) throws RemoteException {
                call(TRANSACTION_onMediaUnmounted, stInfoList, listenerInfo);
            }

            private void call(int code, List<StorageInfo> stInfoList, StorageInfo listenerInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(stInfoList);
                    data.writeTypedObject(listenerInfo, 0);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
