package com.fensarel.extmanager.device.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface the service calls when the screen turns on or off. TDeviceManager subclasses Stub
 * to pass the event to an IScreenStatusListener.
 */
public interface IScreenStatusCallback extends IInterface {
    void screenStatusListener(boolean isScreenStatus) throws RemoteException;

    abstract class Stub extends Binder implements IScreenStatusCallback {
        private static final String DESCRIPTOR = "com.fensarel.extmanager.device.callback.IScreenStatusCallback";
        /**
         * Transaction codes in declaration order; Stub and Proxy must agree on them.
         */
        static final int TRANSACTION_screenStatusListener = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a Proxy that marshals every call.
         */
        public static IScreenStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin != null && iin instanceof IScreenStatusCallback) ? (IScreenStatusCallback) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_screenStatusListener: {
                    data.enforceInterface(DESCRIPTOR);
                    screenStatusListener(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: writes the token and the arguments, blocks on transact with flags 0, then
         * reads the exception header and the result.
         */
        private static class Proxy implements IScreenStatusCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void screenStatusListener(boolean isScreenStatus) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isScreenStatus ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_screenStatusListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
