/*
 * Binder interface that carries one float sound-angle event between processes, with the same Stub
 * and Proxy structure as the microphone callback. On the receiving side, Stub.onTransact checks
 * the interface token, reads the float and passes it to the implementation. On the sending side,
 * Proxy writes the token and the float, makes a blocking transact and rethrows any exception
 * carried back in the reply. asInterface chooses between the local object and a new Proxy by
 * looking up the descriptor. A static fallback implementation can be set for calls the remote side
 * does not handle.
 */
package com.fensarel.extmanager.sound.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISoundAngleCallback extends IInterface {

    public static abstract class Stub extends Binder implements ISoundAngleCallback {

        private static final String DESCRIPTOR =
                "com.fensarel.extmanager.sound.callback.ISoundAngleCallback";
        /**
         * Code 1 is IBinder.FIRST_CALL_TRANSACTION; the Proxy sends it and onTransact dispatches
         * on it, so the two must match.
         */
        static final int TRANSACTION_soundAngleChargeListener = 1;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object when the
            // caller shares its process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISoundAngleCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A local match is returned as is, so in-process callers skip parceling altogether.
            if (iin != null && iin instanceof ISoundAngleCallback) {
                return (ISoundAngleCallback) iin;
            }
            return new ISoundAngleCallback.Stub.Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Reply to the framework's descriptor query, which reports which interface
                    // this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_soundAngleChargeListener:
                    // A mismatched interface token makes Parcel.enforceInterface throw
                    // SecurityException before the value is read.
                    data.enforceInterface(DESCRIPTOR);
                    float _arg0;
                    // The float is read exactly as the Proxy wrote it with writeFloat, with no
                    // scaling or conversion.
                    _arg0 = data.readFloat();
                    this.soundAngleChargeListener(_arg0);
                    reply.writeNoException();
                    return true;
            }
            // Codes other than the two above are passed to Binder, which treats them as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(ISoundAngleCallback impl) {
            // Set-once: a fallback already stored, or a null argument, makes this return false and
            // keeps the stored value.
            if (ISoundAngleCallback.Stub.Proxy.sDefaultImpl == null && impl != null) {
                ISoundAngleCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ISoundAngleCallback getDefaultImpl() {
            return ISoundAngleCallback.Stub.Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISoundAngleCallback {

            /**
             * Static field, so the fallback applies to every proxy of this interface in the
             * process.
             */
            public static ISoundAngleCallback sDefaultImpl;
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
            public void soundAngleChargeListener(float value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeFloat(value);
                    boolean _status =
                            mRemote.transact(TRANSACTION_soundAngleChargeListener, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code; the
                    // fallback, if one is set, then receives the same value locally.
                    if (!_status && (ISoundAngleCallback.Stub.getDefaultImpl() != null)) {
                        getDefaultImpl().soundAngleChargeListener(value);
                        return;
                    }
                    // Throws again any exception the receiver wrote into the reply; a reply
                    // written with writeNoException passes without error.
                    _reply.readException();
                } finally {
                    // Both pooled parcels are released in finally, on normal return, on fallback
                    // return and on exception.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null; it can serve as the setDefaultImpl
     * fallback.
     */
    class Default implements ISoundAngleCallback {

        @Override
        public void soundAngleChargeListener(float value) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    void soundAngleChargeListener(float value) throws RemoteException;
}
