/*
 * Defines the remote calls for muting the microphone and for the sound-direction angle stream, as
 * a server-side Stub that a service extends and a Proxy that clients reach through
 * Stub.asInterface. A Proxy call writes the interface token and its arguments into a Parcel and
 * sends it under a fixed transaction code. The Stub's onTransact checks the token, reads the
 * arguments back in the same order, calls the service's implementation and writes an exception
 * header, followed by a result only for setDeviceDoaCbEnable. Callbacks cross as binders and are
 * rewrapped on the receiving side by their own Stub.asInterface. The unregister calls carry only
 * the class-name string, so that string is all a service has to match a removal against.
 */
package com.fensarel.extmanager.sound;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fensarel.extmanager.sound.callback.IMicrophoneCallback;
import com.fensarel.extmanager.sound.callback.ISoundAngleCallback;

/**
 * Binder interface of the ext_proxy sound feature (pool code 4): microphone mute with per-class
 * state callbacks, and the sound-direction (DOA) angle stream.
 */
public interface ISoundManager extends IInterface {
    void setMicMute() throws RemoteException;
    void setMicUnMute() throws RemoteException;
    /**
     * classname is written before the callback binder, and the Stub reads them in that same order,
     * so both sides must keep that sequence.
     */
    void registerMicrophoneListener(String classname, IMicrophoneCallback callback) throws RemoteException;
    void unregisterMicrophoneListener(String classname) throws RemoteException;
    /**
     * This is the only method with a return value, and its boolean is read from the reply after
     * the exception header.
     */
    boolean setDeviceDoaCbEnable(boolean enable) throws RemoteException;
    void registerAngleListener(String classname, ISoundAngleCallback callback) throws RemoteException;
    void unregisterAngleListener(String classname) throws RemoteException;

    abstract class Stub extends Binder implements ISoundManager {
        private static final String DESCRIPTOR = "com.fensarel.extmanager.sound.ISoundManager";
        /**
         * Transaction codes in declaration order; Stub and Proxy must agree on them.
         */
        static final int TRANSACTION_setMicMute = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setMicUnMute = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerMicrophoneListener = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterMicrophoneListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setDeviceDoaCbEnable = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registerAngleListener = IBinder.FIRST_CALL_TRANSACTION + 5;
        /**
         * New methods take the next offset; changing an existing offset would make a separately
         * built Stub and Proxy dispatch the same code to different methods.
         */
        static final int TRANSACTION_unregisterAngleListener = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in
            // asInterface hands in-process callers the object itself and skips Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a Proxy that marshals every call.
         */
        public static ISoundManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also rejects a local object registered under this descriptor
            // that does not implement ISoundManager, and falls back to a Proxy.
            return (iin != null && iin instanceof ISoundManager) ? (ISoundManager) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // A descriptor query is answered with the DESCRIPTOR string and no exception
                // header, unlike every method case below.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setMicMute: {
                    // enforceInterface throws SecurityException when the token the caller wrote
                    // differs from DESCRIPTOR, so a Parcel meant for another interface never
                    // reaches setMicMute.
                    data.enforceInterface(DESCRIPTOR);
                    setMicMute();
                    // writeNoException writes the success header that Proxy consumes with
                    // readException before reading any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setMicUnMute: {
                    data.enforceInterface(DESCRIPTOR);
                    setMicUnMute();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerMicrophoneListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // A client that registered a null callback sends a null binder; asInterface
                    // then returns null, so implementations can receive a null callback here.
                    registerMicrophoneListener(data.readString(), IMicrophoneCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterMicrophoneListener: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterMicrophoneListener(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDeviceDoaCbEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans cross as ints, and any nonzero value counts as true: Proxy writes 1
                    // for enable=true, so the service sees true.
                    boolean _result = setDeviceDoaCbEnable(data.readInt() != 0);
                    reply.writeNoException();
                    // The result must follow the exception header, because Proxy calls
                    // readException before readInt; swapping these two writes would misread the
                    // reply.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerAngleListener: {
                    data.enforceInterface(DESCRIPTOR);
                    registerAngleListener(data.readString(), ISoundAngleCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterAngleListener: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterAngleListener(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which returns false for codes it does
                    // not handle itself.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: writes the token and the arguments, blocks on transact with flags 0, then
         * reads the exception header and the result.
         */
        private static class Proxy implements ISoundManager {
            /**
             * asBinder returns this remote binder rather than the proxy, so the binder can be
             * passed on or compared by identity.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setMicMute() throws RemoteException {
                // Both Parcels come from a pool and are recycled in finally, so they go back even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setMicMute, _data, _reply, 0);
                    // readException rethrows, on this thread, an exception the service wrote into
                    // the reply instead of the success header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setMicUnMute() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setMicUnMute, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerMicrophoneListener(String classname, IMicrophoneCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(classname);
                    // A null callback is sent as a null binder rather than failing with a
                    // NullPointerException here, so null reaches the service.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerMicrophoneListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterMicrophoneListener(String classname) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the class name is sent; no binder tells the service which callback
                    // object to drop.
                    _data.writeString(classname);
                    mRemote.transact(Stub.TRANSACTION_unregisterMicrophoneListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setDeviceDoaCbEnable(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // _result is assigned only inside try; if transact or readException throws, the
                // method leaves through finally without returning a value.
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setDeviceDoaCbEnable, _data, _reply, 0);
                    _reply.readException();
                    // Traced: the service returns true, the Stub writes 1, and 1 != 0 gives true
                    // here; a returned false gives 0 and so false.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerAngleListener(String classname, ISoundAngleCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(classname);
                    // A null callback is handled the same way as in registerMicrophoneListener: it
                    // is sent as a null binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerAngleListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterAngleListener(String classname) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // As with the microphone list, the class name sent here is the only key the
                    // service gets for the removal.
                    _data.writeString(classname);
                    mRemote.transact(Stub.TRANSACTION_unregisterAngleListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
