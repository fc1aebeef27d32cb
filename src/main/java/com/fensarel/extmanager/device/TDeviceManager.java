/*
 * Wraps a device-control service reached over Binder behind a lazily created singleton, turning
 * each remote call into a plain method. The Binder handle comes from BinderPool under
 * BINDER_DEVICE and is cached in one field that every forwarding method reads. The constructor
 * tries the lookup once; most public methods retry it when the cache is still null, then forward
 * the call unchanged. RemoteException is caught and printed, so callers get a fixed fallback ("",
 * null, -1 or false), or nothing happens for void calls. A death recipient clears the cache when
 * the remote side dies, so the next call looks the service up again.
 */
package com.fensarel.extmanager.device;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fensarel.extmanager.BinderPool;
import com.fensarel.extmanager.device.callback.IScreenStatusCallback;
import com.fensarel.extmanager.device.callback.IScreenStatusListener;
import com.fensarel.extmanager.util.MyLogUtils;

/**
 * Callers cannot tell a fallback value from a real answer, so an empty string, null, -1 or false
 * may mean the service was unreachable rather than the real state.
 */
public class TDeviceManager {
    private static final String TAG = "EXT-TDeviceManager";
    /**
     * volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a non-null reference before the constructor has finished.
     */
    private volatile static TDeviceManager sInstance;
    /**
     * Null until a lookup succeeds, and set back to null by the death recipient or a failed
     * linkToDeath; every public method tests it before forwarding.
     */
    private IDevicesManager mTDeviceManagerProxy;

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
     * check inside the lock stops two racing threads from both constructing. The first call also
     * runs the constructor and so the first Binder lookup.
     */
    public static TDeviceManager getInstance() {
        if (sInstance == null) {
            synchronized (TDeviceManager.class) {
                if (sInstance == null) {
                    sInstance = new TDeviceManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the cached proxy if present; otherwise looks it up, caches it and hooks its death.
     * Returns null when the pool has no device binder yet, and callers may simply try again later.
     */
    private IDevicesManager getService() {
        if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy;
        // Stub.asInterface returns null for a null binder, so an unready pool shows up here as a
        // null field rather than an exception.
        mTDeviceManagerProxy = IDevicesManager.Stub.asInterface(BinderPool.getInstance().queryBinder(BinderPool.BINDER_DEVICE));
        if (mTDeviceManagerProxy == null) {
            Log.w(TAG, "ext service has not init finish, IDevicesManager is null");
            return null;
        }
        try {
            // The recipient lets the class drop a proxy whose remote process has gone away,
            // instead of failing on every later call with the same dead handle.
            mTDeviceManagerProxy.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    MyLogUtils.w(TAG, "binderDied: ");
                    // The recipient removes itself first, then clears the cache; it reads the
                    // field, so this relies on the cache still holding the proxy it was linked to.
                    mTDeviceManagerProxy.asBinder().unlinkToDeath(this, 0);
                    // Clearing the field is what sends the next public call back through
                    // getService for a fresh binder.
                    mTDeviceManagerProxy = null;
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
            // Already dead: no recipient would clear it, so the next call looks it up again.
            mTDeviceManagerProxy = null;
        }
        return mTDeviceManagerProxy;
    }

    /**
     * Private, so instances come only from getInstance. The return value is ignored because
     * getService stores its result in the field; if the service is not ready yet, the field stays
     * null and later calls retry.
     */
    private TDeviceManager() {
        getService();
    }

    /**
     * Typical forwarding method: retry the lookup if needed, forward when a proxy exists, and keep
     * the default otherwise.
     */
    public String getTopPackage() {
        // Defaults to "" when there is no service or the call throws.
        String topPackage = "";
        try {
            // getService writes the field as a side effect, so the next line reads the field again
            // rather than using the return value.
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) topPackage = mTDeviceManagerProxy.getTopPackage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return topPackage;
    }

    public String getTopActivity() {
        String topActivity = "";
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) topActivity = mTDeviceManagerProxy.getTopActivity();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return topActivity;
    }

    /**
     * All arguments go to the service unchanged; no path, rotation, region or quality checks are
     * made here, so any limits are the service's.
     */
    public boolean screenShot(String saveFilePath, int rotate, int x, int y, int width, int height, int quality) {
        // false is returned when there is no service or the call throws, the same value as a failed
        // capture.
        boolean result = false;
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) result = mTDeviceManagerProxy.screenShot(saveFilePath, rotate, x, y, width, height, quality);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setBacklight(int value) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setBacklight(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The meaning of values other than -1 is defined by the service.
     */
    public int replaceBootLogoAnimation(String zipPath, String savePath) {
        // -1 is returned when there is no service or the call throws. Any other value comes from the
        // service.
        int result = -1;
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) result = mTDeviceManagerProxy.replaceBootLogoAnimation(zipPath, savePath);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns straight from the try block, so -1 is reached only when there is no proxy or the
     * call throws.
     */
    public int getProjectId() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getProjectId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Unlike getTopPackage, the fallback here is null, so callers must null-check the result.
     */
    public String getSn() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getSn();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same null fallback as getSn.
     */
    public String getUuId() {

        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getUuId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when the service is unreachable.
     */
    public String getDeviceName() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getDeviceName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards the name unchanged, with no empty or null check.
     */
    public void setDeviceName(String deviceName) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setDeviceName(deviceName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null fallback, as with the other hotspot getter below.
     */
    public String getHotspotSSid() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getHotspotSSid();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when the service is unreachable.
     */
    public String getHotspotPwd() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getHotspotPwd();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null fallback.
     */
    public String getProjectionScreenCode() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getProjectionScreenCode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null fallback; the string is passed through as the service returns it.
     */
    public String getWeather() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getWeather();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fire-and-forget: a missing service or a remote failure leaves the screen state unchanged and
     * the caller is not told.
     */
    public void setScreenOn() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setScreenOn();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setScreenOff() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setScreenOff();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * false is both the service's "off" answer and the fallback, so an unreachable service looks
     * like a screen that is off.
     */
    public boolean getScreenStatus() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getScreenStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null or empty package name stops before any lookup, so no remote call is made. Each
     * registration wraps the listener in a new callback stub; the service holds that stub, not the
     * listener itself.
     */
    public void registerScreenStatusChargeListener(String callPackage, IScreenStatusListener listener) {
        try {
            if (TextUtils.isEmpty(callPackage)) {
                Log.d(TAG, "registerScreenStatusChargeListener:the packageName is empty");
                return;
            }
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null)
                mTDeviceManagerProxy.registerScreenStatusChargeListener(callPackage, new IScreenStatusCallback.Stub() {

                    @Override
                    public void screenStatusListener(boolean isScreenStatus) throws RemoteException {
                        // A null listener still registers with the service, but its events are
                        // dropped here.
                        if (listener != null) {
                            listener.screenStatusListener(isScreenStatus);
                        }
                    }
                });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal is keyed only by package name, so it must match the name given when registering; the
     * callback object is not passed.
     */
    public void unregisterScreenStatusChargeListener(String callPackage) {
        try {
            if (TextUtils.isEmpty(callPackage)) {
                Log.d(TAG, "unregisterScreenStatusChargeListener:the packageName is empty");
                return;
            }
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null)
                mTDeviceManagerProxy.unregisterScreenStatusChargeListener(callPackage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Void forwarder: no result, and remote failures are only printed.
     */
    public void openSettings() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.openSettings();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void openWhiteboard() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.openWhiteboard();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The path is logged only when a proxy exists, just before it is forwarded unchanged.
     */
    public void openFileManager(String path) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) {
                Log.d(TAG, "openFileManager:the path is " + path);
                mTDeviceManagerProxy.openFileManager(path);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Silent no-op when the service is unreachable.
     */
    public void openProjectionScreen() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.openProjectionScreen();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void openMoreApp() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.openMoreApp();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Silent no-op when the service is unreachable.
     */
    public void openWelcomePage() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.openWelcomePage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void openHomePage() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.openHomePage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is logged and forwarded unchanged; its effect is decided by the service.
     */
    public void openClearAPP(boolean isNowClear) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) {
                Log.d(TAG, "openClearAPP:the isAutoClear is " + isNowClear);
                mTDeviceManagerProxy.openClearAPP(isNowClear);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty-string fallback, unlike the null fallback of getSn and getDeviceName.
     */
    public String getDeviceType() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getDeviceType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Empty string when the service is unreachable.
     */
    public String getNTPService() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getNTPService();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * false covers both a rejected value and an unreachable service.
     */
    public boolean setNTPService(String ntpService) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.setNTPService(ntpService);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * false is also returned when the service cannot be reached, so it does not prove ADB is off.
     */
    public boolean isADBEnable() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.isADBEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setADBEnable(boolean isEnable) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setADBEnable(isEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Year, month and day go through without range checks, so whatever month numbering the service
     * expects applies to callers.
     */
    public void setDay(int year, int month, int day) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setDay(year, month, day);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hour and minute are forwarded without range checks.
     */
    public void setTime(int hourOfDay, int minute) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setTime(hourOfDay, minute);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void set24HourFormat(boolean isEnable) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.set24HourFormat(isEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * false may mean 12-hour format or no service.
     */
    public boolean is24HourFormat() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.is24HourFormat();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * false may mean manual time or no service.
     */
    public boolean isAutoTime() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.isAutoTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setAutoTime(boolean isAuto) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setAutoTime(isAuto);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty string when the service is unreachable.
     */
    public String getCurrentTimeZone() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getCurrentTimeZone();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setTimeZone(String tz) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setTimeZone(tz);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty-string fallback, like getCurrentTimeZone.
     */
    public String getTimeType() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getTimeType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setTimeType(String type) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setTimeType(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * false may mean USB disabled or no service.
     */
    public boolean isUsbEnable() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.isUsbEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setUsbEnable(boolean isEnable) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setUsbEnable(isEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty string when the service is unreachable.
     */
    public String getMac() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getMac();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Empty string when the service is unreachable.
     */
    public String getSystemVersion() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getSystemVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The value is forwarded without a range check.
     */
    public void setVolume(int volume) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setVolume(volume);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setBootApp(String appName) {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setBootApp(appName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty string when the service is unreachable.
     */
    public String getBootApp() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getBootApp();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * -1 marks an unreachable service; any other value, and its unit, come from the service as
     * returned.
     */
    public long getSystemSpace() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getSystemSpace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same -1 fallback as getSystemSpace.
     */
    public long getUsedSpace() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getUsedSpace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same -1 fallback as getSystemSpace.
     */
    public long getSurplusSpace() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) return mTDeviceManagerProxy.getSurplusSpace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Takes no arguments: which log level is set is decided entirely by the service.
     */
    public void setLogVLevel() {
        try {
            if (mTDeviceManagerProxy == null) getService();
            if (mTDeviceManagerProxy != null) mTDeviceManagerProxy.setLogVLevel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


}
