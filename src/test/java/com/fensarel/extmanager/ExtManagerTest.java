/*
 * Tests the four T*Manager singletons against an in-process ExtProxyService that is registered
 * with Robolectric's service manager. Before each test, the setup clears each cached sInstance
 * field and registers a fresh service. queryBinder wraps each feature binder in a plain Binder
 * that forwards transact, so queryLocalInterface finds no local interface and every manager call
 * goes through its Proxy and parcels. Tests seed fields on the service's feature objects (source,
 * device, camera, sound), call the managers, and check the returned values and the listener events
 * collected in events.
 */
package com.fensarel.extmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.fensarel.extmanager.camera.TCameraManager;
import com.fensarel.extmanager.device.TDeviceManager;
import com.fensarel.extmanager.sound.TSoundManager;
import com.fensarel.extmanager.source.TSourceManager;
import com.fensarel.extproxy.DeviceService;
import com.fensarel.extproxy.ExtProxyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The T*Manager calls through the ext_proxy stand-in. Its feature binders are handed out behind
 * forwarding binders, so every call goes through the Proxy, the parcels and the Stub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExtManagerTest {
    /**
     * A new one is registered for each test; tests reach its feature objects directly, both to
     * seed values and to read what a manager call changed.
     */
    private ExtProxyService extProxy;
    /**
     * Holds what registered listeners receive, in arrival order; the source and microphone tests
     * compare it with expected lists.
     */
    private final List<Object> events = new ArrayList<>();
    /** Feature codes whose next binder is handed out already dead, as a service that died on the way. */
    private final Set<Integer> deadOnce = new HashSet<>();

    /**
     * Runs before each test: it first resets the singletons, then builds and registers a new
     * ExtProxyService under IBinderPool.SERVICE_NAME. The reset has to come first, or a manager
     * could keep a proxy to the previous test's service.
     */
    @Before
    public void registerExtProxy() throws Exception {
        // The SDK's singletons cache their proxies, and statics outlive a test in the sandbox.
        for (Class<?> singleton : new Class<?>[]{BinderPool.class, TSourceManager.class,
                TDeviceManager.class, TCameraManager.class, TSoundManager.class}) {
            // Each listed class must declare a static sInstance field, or getDeclaredField throws
            // NoSuchFieldException and the setup fails.
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        extProxy = new ExtProxyService() {
            @Override
            public IBinder queryBinder(int binderCode) {
                // Set.remove returns true only when the code was present, and it removes the code.
                // So each add hands out one dead binder, and the next query for the same code gets
                // a working one.
                if (deadOnce.remove(binderCode)) {
                    // A dynamic IBinder whose queryLocalInterface returns null, so the caller
                    // builds a remote proxy. Every other call on it, transact and linkToDeath
                    // included, throws DeadObjectException.
                    return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                            (binder, method, args) -> {
                                if (method.getName().equals("queryLocalInterface")) return null;
                                throw new DeadObjectException();
                            });
                }
                // The real feature binder from the superclass; a null result stays null and is not
                // wrapped.
                IBinder local = super.queryBinder(binderCode);
                // An anonymous Binder has no attached interface, so queryLocalInterface returns
                // null and callers have to marshal through transact.
                return local == null ? null : new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                        // Passes the raw transaction code and parcels to the local binder, which
                        // unmarshals them in its Stub and writes into the same reply parcel.
                        return local.transact(code, data, reply, flags);
                    }
                };
            }
        };
        // From here on, ServiceManager.getService returns extProxy for the pool name, so
        // BinderPool lookups reach this object.
        ShadowServiceManager.addBinderService(IBinderPool.SERVICE_NAME, IBinderPool.class, extProxy);
    }

    @Test
    public void sourceIsReadSetAndItsChangeReachesTheRegisteredPackage() {
        TSourceManager sources = TSourceManager.getInstance();
        // Seeded before the read, so 3 can only come back through the proxy and parcel path.
        extProxy.source.defaultSource = 3;
        sources.registerSourceChargeListener("com.example.panel", events::add);
        // Registered under an empty package name; the expected events contain only true, so this
        // listener never receives the change.
        sources.registerSourceChargeListener("", charge -> events.add("empty package"));

        assertEquals(3, sources.getDefaultSourceValue());
        assertTrue(sources.setCurrentSource(5));
        assertEquals(5, sources.getCurrentSourceValue());
        // Exactly one event, true, from the change to 5.
        assertEquals(Collections.singletonList(true), events);

        sources.unregisterSourceChargeListener("com.example.panel");
        sources.setCurrentSource(6);
        // With the only receiving package unregistered, the change to 6 adds nothing and the count
        // stays 1.
        assertEquals(1, events.size());
    }

    @Test
    public void aSourceServiceThatDiedBeforeItsDeathLinkIsLookedUpAgain() {
        // The first source binder handed out is dead; reading 3 anyway means the manager queried
        // BinderPool again after the failure.
        deadOnce.add(BinderPool.BINDER_SOURCE);
        extProxy.source.defaultSource = 3;
        assertEquals(3, TSourceManager.getInstance().getDefaultSourceValue());
    }

    @Test
    public void deviceInfoIsReadAndTheNameIsSet() {
        TDeviceManager devices = TDeviceManager.getInstance();
        DeviceService device = extProxy.device;
        device.projectId = 7;
        device.sn = "sn";
        device.uuid = "uuid";
        device.hotspotSsid = "ssid";
        device.hotspotPwd = "pwd";
        device.projectionScreenCode = "code";
        device.weather = "weather";
        device.deviceType = "type";
        device.mac = "mac";
        device.systemVersion = "version";
        // The name goes in through the manager, not onto the service, so reading it back checks
        // the setter's round trip.
        devices.setDeviceName("Room 2");
        assertEquals(Arrays.asList(7, "sn", "uuid", "Room 2", "ssid", "pwd", "code", "weather", "type", "mac", "version"),
                Arrays.asList(devices.getProjectId(), devices.getSn(), devices.getUuId(), devices.getDeviceName(),
                        devices.getHotspotSSid(), devices.getHotspotPwd(), devices.getProjectionScreenCode(),
                        devices.getWeather(), devices.getDeviceType(), devices.getMac(), devices.getSystemVersion()));
    }

    @Test
    public void cameraIsListedSelectedAndKilled() {
        TCameraManager cameras = TCameraManager.getInstance();
        extProxy.camera.cameras.put("0", "built-in");
        extProxy.camera.cameras.put("1", "usb");
        extProxy.camera.innerCamera = true;
        cameras.setCurrentCameraDevice("1");
        // The map that comes back through the parcel equals the service's map by content.
        assertEquals(extProxy.camera.cameras, cameras.getCameras());
        assertEquals("1", cameras.getCameraId());
        assertTrue(cameras.isInnerCamera());
        cameras.killCamera();
        assertTrue(extProxy.camera.cameraKilled);
    }

    @Test
    public void microphoneMuteIsReportedToTheRegisteredClass() {
        TSoundManager sound = TSoundManager.getInstance();
        sound.registerMicrophoneListener("MeetingActivity", events::add);
        sound.setMicMute();
        assertTrue(extProxy.sound.micMuted);
        sound.setMicUnMute();
        sound.unregisterMicrophoneListener("MeetingActivity");
        sound.setMicMute();
        // Two events from the two calls made while the listener was registered; the mute after
        // unregistering adds none.
        assertEquals(Arrays.asList(false, true), events);
    }

    @Test
    public void withoutExtProxyEveryCallReturnsItsDefault() {
        // The pool service becomes unavailable, so no manager gets a binder.
        ShadowServiceManager.setServiceAvailability(IBinderPool.SERVICE_NAME, false);
        TSourceManager sources = TSourceManager.getInstance();
        TDeviceManager devices = TDeviceManager.getInstance();
        TCameraManager cameras = TCameraManager.getInstance();
        // Neither call may throw while the service is missing.
        devices.setBacklight(10);
        sources.registerSourceChargeListener("com.example.panel", events::add);

        // With no binder, each method returns a fixed fallback: -1 or -1L for numbers, false for
        // booleans, and the empty string or null depending on the method. The list pins each one.
        assertEquals(Arrays.asList(-1, false, "", "", false, -1, -1, null, "", -1L),
                Arrays.asList(sources.getCurrentSourceValue(), sources.setCurrentSource(1), devices.getTopPackage(),
                        devices.getTopActivity(), devices.screenShot("/nowhere.jpg", 0, 0, 0, 1, 1, 50),
                        devices.replaceBootLogoAnimation("a.zip", "b.zip"), devices.getProjectId(), devices.getSn(),
                        devices.getBootApp(), devices.getSystemSpace()));
        assertEquals(Arrays.asList(null, -1, null, "", null, false),
                Arrays.asList(cameras.getCameraId(), cameras.getAiDoaValue(), cameras.getManualList(),
                        cameras.getCurrentManual(), cameras.addManual(), TSoundManager.getInstance().setDeviceDoaCbEnable(true)));
        // getDeviceState falls back to an empty array, not null.
        assertEquals(0, cameras.getDeviceState().length);
    }
}
