/*
 * Defines the binder contract for fetching another binder by integer code, with the marshalling
 * for both ends. Proxy, used across processes, writes the interface token and the code, sends
 * transaction 1, then reads back an exception header and a strong binder. Stub.onTransact on the
 * service side reads the same fields in the same order and calls the subclass's queryBinder.
 * asInterface returns the local object inside the same process and a Proxy otherwise, and a static
 * default implementation answers calls the remote side does not handle.
 */
package com.fensarel.extmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBinderPool extends IInterface {
    /**
     * Name under which BinderPool looks the service up in ServiceManager.
     */
    String SERVICE_NAME = "ext_proxy";

    /**
     * 通过服务代码返回相应的Binder对象
     * @param binderCode 服务代码
     * @return 指定服务的Binder
     * @throws RemoteException 远程连接异常
     */
    IBinder queryBinder(int binderCode) throws RemoteException;

    abstract class Stub extends Binder implements IBinderPool {
        /**
         * Written by Proxy as the interface token and checked by enforceInterface in the Stub, so
         * both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.fensarel.extmanager.IBinderPool";
        /**
         * Proxy sends this code and onTransact dispatches on it, so the two must agree.
         */
        static final int TRANSACTION_queryBinder = 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, so callers
            // in the same process skip the Proxy and its parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBinderPool asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A non-null local interface means the binder lives in this process and can be
                // called directly.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IBinderPool) ?
                        (IBinderPool) iin : new Proxy(obj);
            }
        }

        /**
         * Accepts only the first non-null implementation; later calls return false and keep the
         * one already set.
         */
        public static boolean setDefaultImpl(IBinderPool impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IBinderPool getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor; any other unknown code goes
            // to Binder's default handling.
            if (code != TRANSACTION_queryBinder) {
                if (code == INTERFACE_TRANSACTION) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                } else {
                    return super.onTransact(code, data, reply, flags);
                }
            } else {
                // The reads mirror Proxy's writes: token first, then the int code.
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                IBinder _result = this.queryBinder(_arg0);
                // The no-exception header must come before the binder because Proxy calls
                // readException before readStrongBinder.
                reply.writeNoException();
                reply.writeStrongBinder(_result);
                return true;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBinderPool {
            /**
             * Static, so one fallback is shared by every Proxy instance.
             */
            public static IBinderPool sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public IBinder queryBinder(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                IBinder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    boolean _status = this.mRemote.transact(TRANSACTION_queryBinder, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only with a default set, is the local fallback used.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().queryBinder(code);
                        return _result;
                    }

                    // Rethrows an exception the service wrote into the reply before the binder is
                    // read.
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    // Both parcels are recycled even on the early fallback return or a thrown
                    // exception.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }

    /**
     * No-op implementation whose queryBinder and asBinder both return null.
     */
    class Default implements IBinderPool{

        @Override
        public IBinder queryBinder(int binderCode) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
