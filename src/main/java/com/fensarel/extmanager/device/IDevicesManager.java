/*
 * Declares the Binder contract for device-level operations and supplies both ends of it. Stub is
 * subclassed by a service and decodes each incoming call in onTransact; Proxy is what
 * Stub.asInterface hands to clients in other processes. A call starts in a Proxy method, which
 * writes the interface token and the arguments into a pooled Parcel and makes a blocking transact.
 * The matching onTransact case checks the token, reads the arguments in the same order, runs the
 * implementation and writes a no-exception header plus any result. Booleans cross as ints, storage
 * figures as longs, and the screen-status listener as a Binder the service can call back through.
 */
package com.fensarel.extmanager.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fensarel.extmanager.device.callback.IScreenStatusCallback;

/**
 * Binder interface of the ext_proxy device feature (pool code 1): foreground app, screenshot, backlight,
 * boot logo, device info, screen power and status callbacks, system screens, date/time, debug switches,
 * volume, autostart app and storage figures. Stub and Proxy must agree on the descriptor, the
 * transaction codes and the order of every value written to and read from the parcels.
 */
public interface IDevicesManager extends IInterface {
    /**
     * The result is whatever string the service writes. A null reaches the caller as null, because
     * writeString and readString both carry null.
     */
    String getTopPackage() throws RemoteException;
    String getTopActivity() throws RemoteException;
    /**
     * The seven arguments are marshalled as one string and six ints, in parameter order, and the
     * result comes back as a 1/0 int. The accepted ranges of rotate, the rectangle and quality are
     * left to the implementation.
     */
    boolean screenShot(String saveFilePath, int rotate, int x, int y, int width, int height, int quality) throws RemoteException;
    /**
     * The int crosses unchanged, and this contract applies no range to it.
     */
    void setBacklight(int value) throws RemoteException;
    /**
     * The int status is passed back exactly as the service writes it. This interface gives no
     * meaning to any particular value.
     */
    int replaceBootLogoAnimation(String zipPath, String savePath) throws RemoteException;
    int getProjectId() throws RemoteException;
    String getSn() throws RemoteException;
    String getUuId() throws RemoteException;
    String getDeviceName() throws RemoteException;
    /**
     * A null name is transported as null. Neither side of the call checks its length or its
     * characters.
     */
    void setDeviceName(String deviceName) throws RemoteException;
    String getHotspotSSid() throws RemoteException;
    String getHotspotPwd() throws RemoteException;
    String getProjectionScreenCode() throws RemoteException;
    String getWeather() throws RemoteException;
    void setScreenOn() throws RemoteException;
    void setScreenOff() throws RemoteException;
    /**
     * The boolean result is carried as an int, 1 or 0, and read back as nonzero means true.
     */
    boolean getScreenStatus() throws RemoteException;
    /**
     * The callback is sent as its Binder, so the service can later call into the caller's object
     * across processes. The unregister method takes only callPackage, so a registration is
     * identified on removal by that string alone.
     */
    void registerScreenStatusChargeListener(String callPackage, IScreenStatusCallback callback) throws RemoteException;
    /**
     * Only the package string is sent; no callback object travels with this call.
     */
    void unregisterScreenStatusChargeListener(String callPackage) throws RemoteException;
    void openSettings() throws RemoteException;
    void openWhiteboard() throws RemoteException;
    /**
     * The path is sent as a possibly null string and handed to the implementation unchecked.
     */
    void openFileManager(String path) throws RemoteException;
    void openProjectionScreen() throws RemoteException;
    void openMoreApp() throws RemoteException;
    void openWelcomePage() throws RemoteException;
    void openHomePage() throws RemoteException;
    /**
     * The flag is sent as an int, 1 for true and 0 for false.
     */
    void openClearAPP(boolean isNowClear) throws RemoteException;
    String getDeviceType() throws RemoteException;
    String getNTPService() throws RemoteException;
    /**
     * The string is forwarded unchecked, and the service's success flag comes back as a 1/0 int
     * that the proxy turns into a boolean.
     */
    boolean setNTPService(String ntpService) throws RemoteException;
    boolean isADBEnable() throws RemoteException;
    /**
     * The flag is sent as 1 or 0 and no result comes back, so the caller learns of a failure only
     * through a thrown exception.
     */
    void setADBEnable(boolean isEnable) throws RemoteException;
    /**
     * The three ints are sent in year, month, day order. Whether month starts at zero or one is
     * defined by the implementation, not by this contract.
     */
    void setDay(int year, int month, int day) throws RemoteException;
    /**
     * hourOfDay is sent before minute as two ints, with no range check on either side.
     */
    void setTime(int hourOfDay, int minute) throws RemoteException;
    void set24HourFormat(boolean isEnable) throws RemoteException;
    boolean is24HourFormat() throws RemoteException;
    boolean isAutoTime() throws RemoteException;
    void setAutoTime(boolean isAuto) throws RemoteException;
    String getCurrentTimeZone() throws RemoteException;
    /**
     * The zone id string is forwarded unchanged; its format is whatever the implementation
     * accepts.
     */
    void setTimeZone(String tz) throws RemoteException;
    String getTimeType() throws RemoteException;
    void setTimeType(String type) throws RemoteException;
    boolean isUsbEnable() throws RemoteException;
    void setUsbEnable(boolean isEnable) throws RemoteException;
    String getMac() throws RemoteException;
    String getSystemVersion() throws RemoteException;
    void setVolume(int volume) throws RemoteException;
    void setBootApp(String appName) throws RemoteException;
    String getBootApp() throws RemoteException;
    /**
     * The three storage figures travel as 64-bit longs, so values above Integer.MAX_VALUE
     * (2,147,483,647) survive the call. The unit is set by the implementation.
     */
    long getSystemSpace() throws RemoteException;
    long getUsedSpace() throws RemoteException;
    long getSurplusSpace() throws RemoteException;
    /**
     * The method takes and returns nothing, so only an exception from the service can reach the
     * caller.
     */
    void setLogVLevel() throws RemoteException;

    abstract class Stub extends Binder implements IDevicesManager {
        /**
         * The descriptor is the interface token every proxy call writes first and enforceInterface
         * checks on arrival. It is also the key attachInterface registers under and
         * queryLocalInterface looks up. A different string on either side makes every call fail
         * with SecurityException.
         */
        private static final String DESCRIPTOR = "com.fensarel.extmanager.device.IDevicesManager";
        /**
         * Transaction codes in declaration order; Stub and Proxy must agree on them.
         */
        static final int TRANSACTION_getTopPackage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getTopActivity = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_screenShot = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setBacklight = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_replaceBootLogoAnimation = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getProjectId = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getSn = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getUuId = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getDeviceName = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setDeviceName = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getHotspotSSid = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getHotspotPwd = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getProjectionScreenCode = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getWeather = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setScreenOn = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setScreenOff = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getScreenStatus = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_registerScreenStatusChargeListener = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_unregisterScreenStatusChargeListener = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_openSettings = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_openWhiteboard = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_openFileManager = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_openProjectionScreen = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_openMoreApp = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_openWelcomePage = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_openHomePage = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_openClearAPP = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getDeviceType = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_getNTPService = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_setNTPService = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_isADBEnable = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setADBEnable = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_setDay = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_setTime = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_set24HourFormat = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_is24HourFormat = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_isAutoTime = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_setAutoTime = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_getCurrentTimeZone = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_setTimeZone = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_getTimeType = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_setTimeType = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_isUsbEnable = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_setUsbEnable = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_getMac = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_getSystemVersion = IBinder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_setVolume = IBinder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_setBootApp = IBinder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_getBootApp = IBinder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_getSystemSpace = IBinder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_getUsedSpace = IBinder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_getSurplusSpace = IBinder.FIRST_CALL_TRANSACTION + 51;
        /**
         * This is the highest code, FIRST_CALL_TRANSACTION + 52, so the table covers the 53
         * declared methods. A new method must take + 53. Reusing or shifting a number makes an
         * older peer dispatch the call to a different method.
         */
        static final int TRANSACTION_setLogVLevel = IBinder.FIRST_CALL_TRANSACTION + 52;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, so
            // in-process callers of asInterface get it directly and skip parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a Proxy that marshals every call.
         */
        public static IDevicesManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the registered object only for a Binder living in this
            // process. A handle from another process gives null, and the call is then wrapped in a
            // Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin != null && iin instanceof IDevicesManager) ? (IDevicesManager) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder that other processes hold a handle to, so it returns
            // itself.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // onTransact is the receiving half of every call. Each case must read exactly the
            // values its Proxy counterpart wrote, in the same order and with the same types, then
            // write the no-exception header before any result. Returning true marks the code as
            // handled.
            switch (code) {
                // The framework asks for the interface name with this code. It carries no token,
                // so it is answered before any enforceInterface check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getTopPackage: {
                    // enforceInterface consumes the token written by writeInterfaceToken and
                    // throws SecurityException on a different descriptor, so a mismatched caller
                    // never has its arguments read.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getTopPackage();
                    // This header must come first in the reply, because the proxy's readException
                    // consumes it before reading the result. Writing the string first would make
                    // the proxy misread it as the header.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getTopActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getTopActivity();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_screenShot: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates these reads left to right, so they yield the path, rotate, x,
                    // y, width and height, then quality, the same order the proxy wrote them.
                    // Reordering the parameters on only one side would shift every int into the
                    // wrong slot without any error.
                    boolean _result = screenShot(data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    // true goes out as 1 and false as 0, matching the proxy's readInt() != 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setBacklight: {
                    data.enforceInterface(DESCRIPTOR);
                    setBacklight(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_replaceBootLogoAnimation: {
                    data.enforceInterface(DESCRIPTOR);
                    // zipPath is read before savePath, mirroring the proxy's write order.
                    int _result = replaceBootLogoAnimation(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getProjectId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getProjectId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSn: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getSn();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getUuId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getUuId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getDeviceName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getDeviceName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setDeviceName: {
                    data.enforceInterface(DESCRIPTOR);
                    setDeviceName(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getHotspotSSid: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getHotspotSSid();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getHotspotPwd: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getHotspotPwd();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getProjectionScreenCode: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getProjectionScreenCode();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getWeather: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getWeather();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setScreenOn: {
                    data.enforceInterface(DESCRIPTOR);
                    setScreenOn();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setScreenOff: {
                    data.enforceInterface(DESCRIPTOR);
                    setScreenOff();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getScreenStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = getScreenStatus();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerScreenStatusChargeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw Binder and is wrapped by
                    // IScreenStatusCallback.Stub.asInterface. The implementation therefore
                    // receives an object whose calls travel back to the registering process.
                    registerScreenStatusChargeListener(data.readString(), IScreenStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterScreenStatusChargeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the package string is read here, matching the single value the proxy
                    // writes.
                    unregisterScreenStatusChargeListener(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    openSettings();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openWhiteboard: {
                    data.enforceInterface(DESCRIPTOR);
                    openWhiteboard();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openFileManager: {
                    data.enforceInterface(DESCRIPTOR);
                    openFileManager(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openProjectionScreen: {
                    data.enforceInterface(DESCRIPTOR);
                    openProjectionScreen();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openMoreApp: {
                    data.enforceInterface(DESCRIPTOR);
                    openMoreApp();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openWelcomePage: {
                    data.enforceInterface(DESCRIPTOR);
                    openWelcomePage();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openHomePage: {
                    data.enforceInterface(DESCRIPTOR);
                    openHomePage();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openClearAPP: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans arrive as ints, and any nonzero value is read as true.
                    openClearAPP(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDeviceType: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getDeviceType();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getNTPService: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getNTPService();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setNTPService: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = setNTPService(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isADBEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isADBEnable();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setADBEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    setADBEnable(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDay: {
                    data.enforceInterface(DESCRIPTOR);
                    // Left-to-right evaluation reads year, month and day in the order the proxy
                    // wrote them.
                    setDay(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTime: {
                    data.enforceInterface(DESCRIPTOR);
                    // hourOfDay is read before minute, the same order the proxy writes them.
                    setTime(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_set24HourFormat: {
                    data.enforceInterface(DESCRIPTOR);
                    set24HourFormat(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_is24HourFormat: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = is24HourFormat();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isAutoTime: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isAutoTime();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setAutoTime: {
                    data.enforceInterface(DESCRIPTOR);
                    setAutoTime(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentTimeZone: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getCurrentTimeZone();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setTimeZone: {
                    data.enforceInterface(DESCRIPTOR);
                    setTimeZone(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTimeType: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getTimeType();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setTimeType: {
                    data.enforceInterface(DESCRIPTOR);
                    setTimeType(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isUsbEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isUsbEnable();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setUsbEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    setUsbEnable(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMac: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getMac();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSystemVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getSystemVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    setVolume(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBootApp: {
                    data.enforceInterface(DESCRIPTOR);
                    setBootApp(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBootApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getBootApp();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSystemSpace: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = getSystemSpace();
                    reply.writeNoException();
                    // writeLong keeps the full 64-bit value, which the proxy reads back with
                    // readLong.
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getUsedSpace: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = getUsedSpace();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getSurplusSpace: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = getSurplusSpace();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_setLogVLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    setLogVLevel();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unlisted codes go to Binder.onTransact, which handles the framework's own
                    // codes and returns false for anything else. A client sending a code beyond +
                    // 52 therefore never reaches the implementation.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: writes the token and the arguments, blocks on transact with flags 0, then
         * reads the exception header and the result.
         */
        private static class Proxy implements IDevicesManager {
            /**
             * This is the remote service handle every proxy call transacts on. It is assigned once
             * in the constructor.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The proxy returns the remote handle rather than itself, so handing the proxy to
                // another Binder call passes along the service's own Binder.
                return mRemote;
            }

            @Override
            public String getTopPackage() throws RemoteException {
                // The data and reply parcels come from Parcel's pool. The finally block returns
                // them even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    // The token must precede every argument, because the stub's enforceInterface
                    // reads it first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the transaction synchronous: this thread waits until the
                    // service's onTransact finishes and the reply parcel is filled.
                    mRemote.transact(Stub.TRANSACTION_getTopPackage, _data, _reply, 0);
                    // If the service side reported an exception, it is rethrown here and the
                    // result read below is skipped. Otherwise this consumes the header written by
                    // writeNoException.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getTopActivity() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTopActivity, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean screenShot(String saveFilePath, int rotate, int x, int y, int width, int height, int quality) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // For screenShot(path, 90, 0, 0, 1280, 720, 80), the parcel holds the token,
                    // the path, then 90, 0, 0, 1280, 720 and 80 in that order. The six ints share
                    // one type, so swapping two of them here or in the stub would not fail but
                    // would hand the service the wrong values.
                    _data.writeString(saveFilePath);
                    _data.writeInt(rotate);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(quality);
                    mRemote.transact(Stub.TRANSACTION_screenShot, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int becomes true, matching the stub's 1/0 encoding.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setBacklight(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The value is written as one int with no clamping on this side.
                    _data.writeInt(value);
                    mRemote.transact(Stub.TRANSACTION_setBacklight, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int replaceBootLogoAnimation(String zipPath, String savePath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // zipPath is written before savePath, because the stub reads them in that
                    // order.
                    _data.writeString(zipPath);
                    _data.writeString(savePath);
                    mRemote.transact(Stub.TRANSACTION_replaceBootLogoAnimation, _data, _reply, 0);
                    _reply.readException();
                    // The int status is returned to the caller unchanged; this side interprets
                    // none of its values.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getProjectId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getProjectId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSn, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getUuId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUuId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getDeviceName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDeviceName, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setDeviceName(String deviceName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, and the stub's readString returns it as null.
                    _data.writeString(deviceName);
                    mRemote.transact(Stub.TRANSACTION_setDeviceName, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getHotspotSSid() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHotspotSSid, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getHotspotPwd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHotspotPwd, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getProjectionScreenCode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getProjectionScreenCode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getWeather() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getWeather, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setScreenOn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Even with no arguments and no result, the call blocks until the service
                    // finishes, and the reply header is still read so that service-side exceptions
                    // reach the caller.
                    mRemote.transact(Stub.TRANSACTION_setScreenOn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setScreenOff() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setScreenOff, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getScreenStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getScreenStatus, _data, _reply, 0);
                    _reply.readException();
                    // Nonzero means true, as written by the stub's 1/0 encoding.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerScreenStatusChargeListener(String callPackage, IScreenStatusCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(callPackage);
                    // A null callback is sent as a null Binder. Otherwise asBinder() supplies the
                    // callback's Binder, so the service gets a handle to the caller's object
                    // rather than a copy of it.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The callback's Binder must stay alive in this process for as long as the
                    // service may call it back; this call only hands over the handle.
                    mRemote.transact(Stub.TRANSACTION_registerScreenStatusChargeListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterScreenStatusChargeListener(String callPackage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the package string is written, matching the stub's single readString.
                    _data.writeString(callPackage);
                    mRemote.transact(Stub.TRANSACTION_unregisterScreenStatusChargeListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openSettings() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_openSettings, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openWhiteboard() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_openWhiteboard, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openFileManager(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null path is sent as null, and the implementation receives it unchanged.
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_openFileManager, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openProjectionScreen() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_openProjectionScreen, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openMoreApp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_openMoreApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openWelcomePage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_openWelcomePage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openHomePage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_openHomePage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openClearAPP(boolean isNowClear) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean goes out as 1 or 0, and the stub treats any nonzero value as
                    // true.
                    _data.writeInt(isNowClear ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_openClearAPP, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getDeviceType() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDeviceType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getNTPService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getNTPService, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setNTPService(String ntpService) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The server string is forwarded unchecked; validation, if any, is up to the
                    // implementation.
                    _data.writeString(ntpService);
                    mRemote.transact(Stub.TRANSACTION_setNTPService, _data, _reply, 0);
                    _reply.readException();
                    // The service's 1/0 result becomes a boolean, with any nonzero value meaning
                    // true.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isADBEnable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isADBEnable, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setADBEnable(boolean isEnable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag is written as 1 or 0. No result comes back, so only an exception
                    // signals failure.
                    _data.writeInt(isEnable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setADBEnable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setDay(int year, int month, int day) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // year, month and day are written in parameter order, which the stub's three
                    // left-to-right readInt calls depend on.
                    _data.writeInt(year);
                    _data.writeInt(month);
                    _data.writeInt(day);
                    mRemote.transact(Stub.TRANSACTION_setDay, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setTime(int hourOfDay, int minute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // hourOfDay precedes minute, matching the stub's read order.
                    _data.writeInt(hourOfDay);
                    _data.writeInt(minute);
                    mRemote.transact(Stub.TRANSACTION_setTime, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void set24HourFormat(boolean isEnable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is sent as 1 or 0.
                    _data.writeInt(isEnable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_set24HourFormat, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean is24HourFormat() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_is24HourFormat, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isAutoTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isAutoTime, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setAutoTime(boolean isAuto) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is sent as 1 or 0, and the stub reads any nonzero value as true.
                    _data.writeInt(isAuto ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setAutoTime, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getCurrentTimeZone() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentTimeZone, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setTimeZone(String tz) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The zone string is written as is, and null is carried as null.
                    _data.writeString(tz);
                    mRemote.transact(Stub.TRANSACTION_setTimeZone, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getTimeType() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTimeType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setTimeType(String type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(type);
                    mRemote.transact(Stub.TRANSACTION_setTimeType, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isUsbEnable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isUsbEnable, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setUsbEnable(boolean isEnable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is written as an int, 1 or 0.
                    _data.writeInt(isEnable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setUsbEnable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getMac() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMac, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSystemVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSystemVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setVolume(int volume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The volume is forwarded as a plain int, with no range check on either side.
                    _data.writeInt(volume);
                    mRemote.transact(Stub.TRANSACTION_setVolume, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setBootApp(String appName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The app name is sent as a possibly null string and used by the
                    // implementation as is.
                    _data.writeString(appName);
                    mRemote.transact(Stub.TRANSACTION_setBootApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getBootApp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBootApp, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getSystemSpace() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSystemSpace, _data, _reply, 0);
                    _reply.readException();
                    // readLong returns the full 64-bit value written by the stub's writeLong, so a
                    // figure above Integer.MAX_VALUE (2,147,483,647), such as 68,719,476,736,
                    // arrives intact.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getUsedSpace() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUsedSpace, _data, _reply, 0);
                    _reply.readException();
                    // This is read as a long, matching writeLong in the stub.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getSurplusSpace() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSurplusSpace, _data, _reply, 0);
                    _reply.readException();
                    // This is read as a long, matching writeLong in the stub.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setLogVLevel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setLogVLevel, _data, _reply, 0);
                    // No value follows the header, so this only surfaces an exception the service
                    // reported. The call returns once the service has finished.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
