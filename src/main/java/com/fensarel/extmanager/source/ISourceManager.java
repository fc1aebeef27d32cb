/*
 * Defines a Binder interface for reading and setting an integer source value and for registering
 * per-package source-charge callbacks, along with the marshalling code for both ends of the call.
 * A client wraps a service IBinder with Stub.asInterface. The returned Proxy writes the interface
 * token and arguments into a Parcel, sends it with a transaction code and reads the reply. On the
 * service side, Stub.onTransact checks the token, reads the arguments back in the same order,
 * calls the concrete implementation and writes the result. Default is a no-op implementation that
 * can be installed as the fallback Proxy uses when a transaction is not handled.
 */
package com.fensarel.extmanager.source;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fensarel.extmanager.source.callback.ISourceChargeCallback;

public interface ISourceManager extends IInterface{
    int getDefaultSourceValue()  throws RemoteException;
    int getCurrentSourceValue() throws RemoteException;
    /**
     * The result crosses the wire as an int, 1 for true and 0 for false.
     */
    boolean setCurrentSource(int source) throws RemoteException;
    /**
     * The callback travels as its binder. unregisterSourceChargeListener takes only packageName,
     * so the package name is the only value that can identify a registration to remove.
     */
    void registerSourceChargeListener(String packageName,ISourceChargeCallback callback) throws RemoteException;
    void unregisterSourceChargeListener(String packageName) throws RemoteException;

    /**
     * Service-side base class: a concrete service extends it, implements the five methods, and is
     * itself the Binder that clients receive.
     */
    abstract class Stub extends Binder implements ISourceManager {
        /**
         * Must match on both ends: writeInterfaceToken sends it, and enforceInterface rejects a
         * parcel whose token differs.
         */
        private static final String DESCRIPTOR = "com.fensarel.extmanager.source.ISourceManager";
        /**
         * Codes are numbered in method order from FIRST_CALL_TRANSACTION. Both ends rely on these
         * constants, so inserting or reordering one changes the meaning of every later code for a
         * peer built with the old numbering.
         */
        static final int TRANSACTION_getDefaultSourceValue = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getCurrentSourceValue = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setCurrentSource = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerSourceChargeListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unregisterSourceChargeListener= IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can hand it straight back to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISourceManager asInterface(IBinder obj){
            if (obj == null) {
                return null;
            } else {
                // A non-null result means the binder is a local Stub, so calls go directly to it
                // without parcels. Otherwise a Proxy marshals every call across processes.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof ISourceManager) ? ((ISourceManager) iin) :
                        new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the interface name; no token check
                // is done for this code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getDefaultSourceValue: {
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR,
                    // before the implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getDefaultSourceValue();
                    // The no-exception header is written before the result so the Proxy's
                    // readException consumes it before readInt reads the value.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCurrentSourceValue: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getCurrentSourceValue();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setCurrentSource: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = setCurrentSource(data.readInt());
                    reply.writeNoException();
                    // The Proxy turns any non-zero int back into true.
                    reply.writeInt((_result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerSourceChargeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads arguments in the order the Proxy wrote them: the package name string
                    // first, then the callback binder, which asInterface wraps for calling back
                    // into the client.
                    registerSourceChargeListener(data.readString(), ISourceChargeCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterSourceChargeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterSourceChargeListener(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not know.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation over a remote IBinder. Each method obtains two pooled
         * parcels, sends one blocking transaction (flags 0) and recycles both parcels in finally,
         * even when the call throws or returns early.
         */
        private static class Proxy implements ISourceManager {
            /**
             * Process-wide fallback shared by every Proxy instance. It is set at most once,
             * through Stub.setDefaultImpl.
             */
            public static ISourceManager sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getDefaultSourceValue() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDefaultSourceValue, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a fallback is installed, is the call delegated instead of
                    // the reply being read.
                    if (!_status && ISourceManager.Stub.getDefaultImpl() != null) {
                        _result = ISourceManager.Stub.getDefaultImpl().getDefaultSourceValue();
                    } else {
                        // readException rethrows an exception the service wrote in place of
                        // writeNoException, so a remote failure surfaces here before readInt runs.
                        _reply.readException();
                        _result = _reply.readInt();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getCurrentSourceValue() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCurrentSourceValue, _data, _reply, 0);
                    if (!_status && ISourceManager.Stub.getDefaultImpl() != null) {
                        _result = ISourceManager.Stub.getDefaultImpl().getCurrentSourceValue();
                    } else {
                        _reply.readException();
                        _result = _reply.readInt();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setCurrentSource(int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCurrentSource, _data, _reply, 0);
                    if (!_status && ISourceManager.Stub.getDefaultImpl() != null) {
                        // Returning from inside try still runs finally, so both parcels are
                        // recycled on this path as well.
                        return ISourceManager.Stub.getDefaultImpl().setCurrentSource(source);
                    }
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerSourceChargeListener(String packageName, ISourceChargeCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // A null callback is sent as a null binder instead of failing here.
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerSourceChargeListener, _data, _reply, 0);
                    if (!_status && ISourceManager.Stub.getDefaultImpl() != null) {
                        ISourceManager.Stub.getDefaultImpl().registerSourceChargeListener(packageName,callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterSourceChargeListener(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterSourceChargeListener, _data, _reply, 0);
                    if (!_status && ISourceManager.Stub.getDefaultImpl() != null) {
                        ISourceManager.Stub.getDefaultImpl().unregisterSourceChargeListener(packageName);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Installs the fallback only once. It returns false and keeps the current fallback when
         * one is already set or the argument is null.
         */
        public static boolean setDefaultImpl(ISourceManager sDefaultImpl) {
            if (Proxy.sDefaultImpl == null && sDefaultImpl != null) {
                Proxy.sDefaultImpl = sDefaultImpl;
                return true;
            }
            return false;
        }

        public static ISourceManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: both getters return 0, setCurrentSource returns false, the listener
     * calls do nothing and asBinder returns null. It suits the setDefaultImpl fallback, not an
     * object to send over Binder.
     */
    class Default implements ISourceManager {
        @Override
        public int getDefaultSourceValue() throws RemoteException {
            return 0;
        }

        @Override
        public int getCurrentSourceValue() throws RemoteException {
            return 0;
        }

        @Override
        public boolean setCurrentSource(int source) throws RemoteException {
            return false;
        }

        @Override
        public void registerSourceChargeListener(String packageName,ISourceChargeCallback callback) throws RemoteException {

        }

        @Override
        public void unregisterSourceChargeListener(String packageName) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
