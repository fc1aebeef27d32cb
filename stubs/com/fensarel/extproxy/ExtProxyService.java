/*
 * Stand-in for the device ROM's "ext_proxy" system service (the extmanager SDK's IBinderPool host):
 * it hands out the four feature binders that the SDK has clients for, each a plain in-memory
 * stand-in of the device feature. Nothing in the app registers it; tests add it to the service
 * manager under IBinderPool.SERVICE_NAME.
 */
package com.fensarel.extproxy;

import android.os.IBinder;

import com.fensarel.extmanager.BinderPool;
import com.fensarel.extmanager.IBinderPool;

public class ExtProxyService extends IBinderPool.Stub {
    public final DeviceService device = new DeviceService();
    public final SourceService source = new SourceService();
    public final CameraService camera = new CameraService();
    public final SoundService sound = new SoundService();

    @Override
    public IBinder queryBinder(int binderCode) {
        switch (binderCode) {
            case BinderPool.BINDER_DEVICE:
                return device;
            case BinderPool.BINDER_SOURCE:
                return source;
            case BinderPool.BINDER_CAMERA:
                return camera;
            case BinderPool.BINDER_SOUND:
                return sound;
            default:
                return null;
        }
    }
}
