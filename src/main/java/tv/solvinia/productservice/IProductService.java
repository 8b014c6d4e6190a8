/*
 * Defines a Binder interface for reading, setting and restoring a video output mode and for
 * listing the system's enabled and current outputs. asInterface turns an IBinder into an
 * IProductService: it returns the local object when one is registered under DESCRIPTOR and wraps
 * the binder in Proxy otherwise. Each Proxy method writes the interface token and any arguments,
 * transacts with its fixed code, checks for a remote exception and then reads the result. When
 * transact returns false and a default implementation has been assigned, the call goes to that
 * implementation instead.
 */
package tv.solvinia.productservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProductService extends android.os.IInterface {

    public abstract String getSaveVideoOutput()
            throws android.os.RemoteException;

    public abstract void setVideoOutput(String mode)
            throws android.os.RemoteException;

    public abstract String restoreVideoOutput()
            throws android.os.RemoteException;

    public abstract java.lang.String[] getSystemEnableVideoOutput()
            throws android.os.RemoteException;

    public abstract java.lang.String getSystemCurrentVideoOutput()
            throws android.os.RemoteException;

    /**
     * Stub holds the descriptor, the transaction codes and asInterface; Proxy is the caller-side
     * half that does the marshalling.
     */
    public static abstract class Stub extends android.os.Binder implements tv.solvinia.productservice.IProductService {

        private static class Proxy implements IProductService {
            private IBinder mRemote;

            /**
             * This is null unless some code assigns it, so while it is unset the fallback branches
             * in Proxy never run.
             */
            public static IProductService sDefaultImpl;

            Proxy(IBinder impl) {
                mRemote = impl;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setVideoOutput(String mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try{
                    // The token has to equal DESCRIPTOR so the receiving side can check that both
                    // ends speak the same interface.
                    _data.writeInterfaceToken("tv.solvinia.productservice.IProductService");
                    _data.writeString(mode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setVideoOutput,_data,_reply,0);
                    // Here the reply is read when transact succeeded or when there is no fallback,
                    // so a false status with no default still reads the reply.
                    if(_status || getDefaultImpl() == null){
                        // readException rethrows an exception the remote side wrote into the
                        // reply. It has to run before any result is read, because that exception
                        // header comes first in the parcel.
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().setVideoOutput(mode);
                }finally{
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSaveVideoOutput() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try{
                    _data.writeInterfaceToken("tv.solvinia.productservice.IProductService");
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSaveVideoOutput,_data,_reply,0);
                    if(_status || getDefaultImpl() == null){
                        _reply.readException();
                        // readString returns null if the remote side wrote a null string.
                        return _reply.readString();
                    }
                    return getDefaultImpl().getSaveVideoOutput();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String restoreVideoOutput() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try{
                    _data.writeInterfaceToken("tv.solvinia.productservice.IProductService");
                    boolean _status = mRemote.transact(Stub.TRANSACTION_restoreVideoOutput,_data,_reply,0);
                    if(_status || getDefaultImpl() == null){
                        _reply.readException();
                        return _reply.readString();
                    }
                    return getDefaultImpl().restoreVideoOutput();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String[] getSystemEnableVideoOutput() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try{
                    _data.writeInterfaceToken("tv.solvinia.productservice.IProductService");
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSystemEnableVideoOutput,_data,_reply,0);
                    if(_status || getDefaultImpl() == null){
                        _reply.readException();
                        // createStringArray returns null when the remote side wrote a null array.
                        return _reply.createStringArray();
                    }
                    return getDefaultImpl().getSystemEnableVideoOutput();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSystemCurrentVideoOutput() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try{
                    _data.writeInterfaceToken("tv.solvinia.productservice.IProductService");
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSystemCurrentVideoOutput,_data,_reply,0);
                    if(_status || getDefaultImpl() == null){
                        _reply.readException();
                        return _reply.readString();
                    }
                    return getDefaultImpl().getSystemCurrentVideoOutput();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        private final static String DESCRIPTOR = "tv.solvinia.productservice.IProductService";

        public static IProductService getDefaultImpl(){
            return Proxy.sDefaultImpl;
        }

        /**
         * A null binder gives a null service rather than a Proxy that would fail on the first
         * call.
         */
        public static tv.solvinia.productservice.IProductService asInterface(android.os.IBinder obj) {
            if((obj == null)){
                return null;
            }
            // queryLocalInterface returns the object only when the binder lives in this process
            // and was attached under DESCRIPTOR. For other processes, calls go through Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(((iin!=null)&&(iin instanceof tv.solvinia.productservice.IProductService))){
                return ((tv.solvinia.productservice.IProductService)iin);
            }
            return new Proxy(obj);
        }

        private static final int TRANSACTION_setVideoOutput = IBinder.FIRST_CALL_TRANSACTION + 0;

        private static final int TRANSACTION_getSaveVideoOutput = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static final int TRANSACTION_restoreVideoOutput = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Offset 3 is skipped. These codes form the wire contract, so the remote side has to
         * dispatch on exactly the same numbers.
         */
        private static final int TRANSACTION_getSystemEnableVideoOutput = IBinder.FIRST_CALL_TRANSACTION + 4;

        private static final int TRANSACTION_getSystemCurrentVideoOutput = IBinder.FIRST_CALL_TRANSACTION + 5;
    }

}
