/*
 * Hands out per-service binders, chosen by integer code, from one system service looked up under
 * IBinderPool.SERVICE_NAME. getInstance supplies one lazily created instance for the process.
 * queryBinder goes through getService, which caches the proxy and links a death recipient that
 * clears the cache, so the first call after the service dies looks it up again. Any failure is
 * printed and ends as a null binder.
 */
package com.fensarel.extmanager;

import android.os.IBinder;
import android.os.ServiceManager;

import com.fensarel.extmanager.util.MyLogUtils;

public class BinderPool {
    /**
     * Codes passed to queryBinder to pick which binder the pool returns; the camera manager asks
     * with BINDER_CAMERA.
     */
    public static final int BINDER_NONE = -1;
    public static final int BINDER_INSTALLER = 0;
    public static final int BINDER_DEVICE = 1;
    public static final int BINDER_SOURCE = 2;
    public static final int BINDER_CAMERA = 3;
    public static final int BINDER_SOUND = 4;
    public static final int BINDER_POWER = 5;
    public static final int BINDER_ETH = 6;
    public static final int BINDER_WIFI = 7;
    public static final int BINDER_OTHER = 10;

    private final static String TAG = "BinderPool";
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile BinderPool sInstance;
    private IBinderPool mBinderPool;

    public static BinderPool getInstance() {
        if (sInstance == null) {
            synchronized (BinderPool.class) {
                if (sInstance == null) {
                    sInstance = new BinderPool();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null on any exception, including the NullPointerException raised when getService
     * found no service.
     */
    public IBinder queryBinder(int code) {
        try {
            return getService().queryBinder(code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private IBinderPool getService() {
        if (mBinderPool != null) {
            return mBinderPool;
        }
        // With no service registered this is null, so the asBinder call below throws and the catch
        // leaves the cache cleared.
        mBinderPool = IBinderPool.Stub.asInterface(ServiceManager.getService(IBinderPool.SERVICE_NAME));

        try {
            mBinderPool.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    MyLogUtils.w(TAG, "binderDied: ");
                    mBinderPool.asBinder().unlinkToDeath(this, 0);
                    // Clearing the cache makes the next getService resolve a fresh binder.
                    mBinderPool = null;
                }
            }, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // A service already dead when linked gets no death recipient, so it is dropped here.
            mBinderPool = null;
        }
        return mBinderPool;
    }
}
