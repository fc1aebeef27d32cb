/*
 * Binder interface that carries one boolean microphone-state event between processes. Stub is the
 * receiving side: onTransact checks the interface token, turns the int back into a boolean and
 * calls the implementation. Proxy is the sending side: it writes the token and the value, makes a
 * blocking transact and rethrows any exception the remote side reported. asInterface returns the
 * local object in the same process and wraps a remote binder in a Proxy otherwise. A process-wide
 * fallback implementation can be set for calls the remote side does not handle.
 */
package com.fensarel.extmanager.sound.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMicrophoneCallback extends IInterface {

    public static abstract class Stub extends Binder implements IMicrophoneCallback {

        private static final String DESCRIPTOR = "com.fensarel.extmanager.sound.callback.IMicrophoneCallback";
        /**
         * Code 1 equals IBinder.FIRST_CALL_TRANSACTION, the first code available for user calls;
         * Proxy and Stub must agree on it.
         */
        static final int TRANSACTION_microphoneChangeListener = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMicrophoneCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // In-process case: the Stub itself is returned and calls become direct Java calls with
            // no parceling.
            if (iin != null && iin instanceof IMicrophoneCallback) {
                return (IMicrophoneCallback) iin;
            }
            return new IMicrophoneCallback.Stub.Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the binder framework's descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_microphoneChangeListener:
                    // Parcel.enforceInterface throws SecurityException if the caller wrote a
                    // different interface token.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Booleans travel as ints: the Proxy writes 1 for true and 0 for false, and
                    // any nonzero value reads back as true.
                    _arg0 = data.readInt() != 0;
                    this.microphoneChangeListener(_arg0);
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes go to Binder's default handling, which reports them as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(IMicrophoneCallback impl) {
            // Only the first non-null implementation is kept; later calls, or a null argument,
            // leave it unchanged and return false.
            if (IMicrophoneCallback.Stub.Proxy.sDefaultImpl == null && impl != null) {
                IMicrophoneCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IMicrophoneCallback getDefaultImpl() {
            return IMicrophoneCallback.Stub.Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IMicrophoneCallback {

            /**
             * Static, so one fallback is shared by every proxy of this interface in the process.
             */
            public static IMicrophoneCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void microphoneChangeListener(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    boolean _status =
                            mRemote.transact(TRANSACTION_microphoneChangeListener, _data, _reply, 0);
                    // A false result means the remote side did not handle the code; the fallback
                    // then takes the call if one is set, and otherwise execution goes on to
                    // readException.
                    if (!_status && (IMicrophoneCallback.Stub.getDefaultImpl() != null)) {
                        getDefaultImpl().microphoneChangeListener(enable);
                        return;
                    }
                    // Rethrows an exception the remote side wrote into the reply; after
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    // The parcels come from a shared pool and go back in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Does nothing, and asBinder returns null, so it has no binder to send across processes.
     */
    class Default implements IMicrophoneCallback {

        @Override
        public void microphoneChangeListener(boolean enable) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public void microphoneChangeListener(boolean enable) throws RemoteException;
}
