/*
 * Declares the Binder contract for camera control and supplies both ends of it. Stub is subclassed
 * by a service and decodes each incoming call; Proxy is what Stub.asInterface hands to a client in
 * another process. Each Proxy method writes the interface token and its arguments into a pooled
 * Parcel, makes a blocking transact with its TRANSACTION_ code, then reads the exception header
 * and the result. The matching onTransact case checks the token, reads the arguments in the same
 * order, calls the implementation and writes a no-exception header and then the result. Both sides
 * must keep the descriptor string, the code numbering and the read/write order identical.
 */
package com.fensarel.extmanager.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Binder interface of the ext_proxy camera feature (pool code 3): camera selection, AI tracking
 * switches, manual framing presets and pan/tilt/zoom control. Presets travel as strings
 * "id-,-name-,-value", a missing name as "@null".
 */
public interface ICameraManager extends IInterface {
    /**
     * The id travels through writeString and readString, so a null from the service reaches the
     * caller as null rather than as an empty string.
     */
    String getCameraId() throws RemoteException;
    /**
     * The boolean result crosses as an int, 1 or 0, and the proxy maps any nonzero value to true.
     * The int argument is forwarded unchanged, and the values it may take are decided by the
     * implementation.
     */
    boolean setAiDoaValue(int state) throws RemoteException;
    int getAiDoaValue() throws RemoteException;
    boolean setAiFrameValue(int state) throws RemoteException;
    int getAiFrameValue() throws RemoteException;
    /**
     * The Map is raw. The stub sends it with Parcel.writeMap and the proxy rebuilds a HashMap, so
     * every key and value must be a type Parcel.writeValue can marshal, or the call fails with a
     * runtime exception.
     */
    Map getCameras() throws RemoteException;
    void setCurrentCameraDevice(String cameraId) throws RemoteException;
    boolean isInnerCamera() throws RemoteException;
    boolean setManualFrameValue(int state) throws RemoteException;
    int getManualFrameValue() throws RemoteException;
    /**
     * Elements are preset strings in the id-,-name-,-value form described above. The list is
     * copied string by string across the call, and a null list from the service arrives as null.
     */
    List<String> getManualList() throws RemoteException;
    /**
     * The array length is whatever the implementation returns; nothing in this contract fixes how
     * many flags there are or what each index means.
     */
    boolean[] getDeviceState() throws RemoteException;
    String addManual() throws RemoteException;
    void updateManual() throws RemoteException;
    /**
     * The two strings are marshalled in parameter order, manual first, so the proxy's writes and
     * the stub's reads must both keep that order.
     */
    void modifyManualName(String manual, String newName) throws RemoteException;
    void deleteManual(String id) throws RemoteException;
    void setManual(String id) throws RemoteException;
    void resetManual() throws RemoteException;
    String getCurrentManual() throws RemoteException;
    /**
     * The int is forwarded as is. The meaning of each code lives entirely in the implementation,
     * and no range is applied on either side.
     */
    void setControl(int code) throws RemoteException;
    void killCamera() throws RemoteException;

    abstract class Stub extends Binder implements ICameraManager {
        /**
         * The descriptor has three uses: it is the token each proxy call writes first, the token
         * enforceInterface checks on the receiving side, and the key that attachInterface and
         * queryLocalInterface use for the in-process shortcut. If it changes on one side only,
         * every call fails the token check.
         */
        private static final String DESCRIPTOR = "com.fensarel.extmanager.camera.ICameraManager";
        /**
         * Transaction codes in declaration order; Stub and Proxy must agree on them.
         */
        static final int TRANSACTION_getCameraId = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setAiDoaValue = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAiDoaValue = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setAiFrameValue = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getAiFrameValue = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCameras = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setCurrentCameraDevice = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isInnerCamera = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setManualFrameValue = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getManualFrameValue = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getManualList = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getDeviceState = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_addManual = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_updateManual = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_modifyManualName = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_deleteManual = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_setManual = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_resetManual = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_getCurrentManual = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_setControl = IBinder.FIRST_CALL_TRANSACTION + 19;
        /**
         * The codes are positional, from FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 20,
         * one for each of the 21 methods. A new method must take + 21. Renumbering an existing
         * code makes an older peer run a different method for the same call.
         */
        static final int TRANSACTION_killCamera = IBinder.FIRST_CALL_TRANSACTION + 20;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it,
            // so callers in the same process get the object itself and skip parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a Proxy that marshals every call.
         */
        public static ICameraManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the registered object only when obj is a local Binder. A
            // binder from another process yields null, so the next line builds a Proxy around it.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin != null && iin instanceof ICameraManager) ? (ICameraManager) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so this instance is what other processes receive and
            // call into.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // onTransact is the receiving half of every call. Each case reads the arguments in the
            // exact order the matching Proxy method wrote them, invokes the implementation, then
            // writes the no-exception header and the result. Returning true tells the Binder
            // framework the code was handled.
            switch (code) {
                // This framework query asks for the interface name. It carries no token, so it is
                // answered without enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getCameraId: {
                    // enforceInterface consumes the header written by writeInterfaceToken and
                    // throws SecurityException when the descriptor differs, so a mismatched client
                    // never has its arguments read or the implementation run.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getCameraId();
                    // The header must come before the result, because the proxy calls
                    // readException before reading any value. Reversing the two writes would make
                    // the proxy misread the result as the header.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setAiDoaValue: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = setAiDoaValue(data.readInt());
                    reply.writeNoException();
                    // true goes out as 1 and false as 0, matching the proxy's readInt() != 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getAiDoaValue: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getAiDoaValue();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAiFrameValue: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = setAiFrameValue(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getAiFrameValue: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getAiFrameValue();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCameras: {
                    data.enforceInterface(DESCRIPTOR);
                    Map _result = getCameras();
                    reply.writeNoException();
                    // writeMap writes the entry count, then each key and value through writeValue.
                    // A null map is written as count -1 and reaches the proxy as null.
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_setCurrentCameraDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null when the caller passed null, so the implementation
                    // must tolerate a null camera id.
                    setCurrentCameraDevice(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isInnerCamera: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isInnerCamera();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setManualFrameValue: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = setManualFrameValue(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getManualFrameValue: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getManualFrameValue();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getManualList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = getManualList();
                    reply.writeNoException();
                    // The list is written as a count followed by each string. A null list is sent
                    // as -1, which the proxy's createStringArrayList turns back into null.
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getDeviceState: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean[] _result = getDeviceState();
                    reply.writeNoException();
                    // The array is written as its length followed by one int per element. A null
                    // array goes out as length -1, and createBooleanArray on the proxy returns
                    // null for it.
                    reply.writeBooleanArray(_result);
                    return true;
                }
                case TRANSACTION_addManual: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = addManual();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_updateManual: {
                    data.enforceInterface(DESCRIPTOR);
                    updateManual();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_modifyManualName: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates call arguments left to right, so the first readString becomes
                    // manual and the second becomes newName, mirroring the proxy's write order.
                    modifyManualName(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteManual: {
                    data.enforceInterface(DESCRIPTOR);
                    deleteManual(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setManual: {
                    data.enforceInterface(DESCRIPTOR);
                    setManual(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resetManual: {
                    data.enforceInterface(DESCRIPTOR);
                    resetManual();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentManual: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getCurrentManual();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setControl: {
                    data.enforceInterface(DESCRIPTOR);
                    setControl(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_killCamera: {
                    data.enforceInterface(DESCRIPTOR);
                    killCamera();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unlisted codes fall through to Binder.onTransact, including any number a
                    // newer client might send. It handles the framework's own codes and returns
                    // false for the rest, so such a call never reaches the implementation.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: writes the token and the arguments, blocks on transact with flags 0, then
         * reads the exception header and the result.
         */
        private static class Proxy implements ICameraManager {
            /**
             * This is the remote Binder handle that every call goes through. It is set once in the
             * constructor and never replaced.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The proxy returns the remote handle rather than itself, so passing it on to
                // another call sends the original service Binder.
                return mRemote;
            }

            @Override
            public String getCameraId() throws RemoteException {
                // Both parcels come from Parcel's pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    // The token must be the first value written, because the stub's
                    // enforceInterface reads it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: the calling thread blocks until the
                    // service's onTransact returns and the reply is filled.
                    mRemote.transact(Stub.TRANSACTION_getCameraId, _data, _reply, 0);
                    // readException reads the header written by writeNoException. If the service
                    // side reported an exception instead, it is rethrown here and no result is
                    // read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setAiDoaValue(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_setAiDoaValue, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int becomes true, which matches the stub's 1/0 encoding.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getAiDoaValue() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAiDoaValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setAiFrameValue(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_setAiFrameValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getAiFrameValue() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAiFrameValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Map getCameras() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCameras, _data, _reply, 0);
                    _reply.readException();
                    // The proxy's own class loader is used to rebuild the values, so any
                    // Parcelable stored in the map must be loadable through it, or unmarshalling
                    // fails.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setCurrentCameraDevice(String cameraId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null and sends a null marker, which the stub's
                    // readString turns back into null.
                    _data.writeString(cameraId);
                    mRemote.transact(Stub.TRANSACTION_setCurrentCameraDevice, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isInnerCamera() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isInnerCamera, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setManualFrameValue(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_setManualFrameValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getManualFrameValue() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getManualFrameValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<String> getManualList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getManualList, _data, _reply, 0);
                    _reply.readException();
                    // createStringArrayList builds a new ArrayList from the count and strings that
                    // writeStringList sent. A count of -1 yields null.
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean[] getDeviceState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDeviceState, _data, _reply, 0);
                    _reply.readException();
                    // createBooleanArray allocates a new array of the length that was sent. A
                    // length of -1 yields null.
                    _result = _reply.createBooleanArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String addManual() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_addManual, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updateManual() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_updateManual, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void modifyManualName(String manual, String newName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The strings are written in parameter order, because the stub's two
                    // readString calls depend on manual coming before newName.
                    _data.writeString(manual);
                    _data.writeString(newName);
                    mRemote.transact(Stub.TRANSACTION_modifyManualName, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteManual(String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_deleteManual, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setManual(String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_setManual, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resetManual() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resetManual, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getCurrentManual() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentManual, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setControl(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The code is written as a single int, with no range check on this side.
                    _data.writeInt(code);
                    mRemote.transact(Stub.TRANSACTION_setControl, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void killCamera() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Even with no arguments and no result, the reply is still read, so an
                    // exception raised by the service reaches the caller.
                    mRemote.transact(Stub.TRANSACTION_killCamera, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
