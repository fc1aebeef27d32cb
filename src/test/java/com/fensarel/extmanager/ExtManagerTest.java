package com.fensarel.extmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.fensarel.extmanager.camera.TCameraManager;
import com.fensarel.extmanager.camera.model.ManualModel;
import com.fensarel.extmanager.device.TDeviceManager;
import com.fensarel.extmanager.sound.TSoundManager;
import com.fensarel.extmanager.source.TSourceManager;
import com.fensarel.extproxy.DeviceService;
import com.fensarel.extproxy.ExtProxyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The T*Manager calls through the ext_proxy stand-in. Its feature binders are handed out behind
 * forwarding binders, so every call goes through the Proxy, the parcels and the Stub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExtManagerTest {
    private ExtProxyService extProxy;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void registerExtProxy() throws Exception {
        // The SDK's singletons cache their proxies, and statics outlive a test in the sandbox.
        for (Class<?> singleton : new Class<?>[]{BinderPool.class, TSourceManager.class,
                TDeviceManager.class, TCameraManager.class, TSoundManager.class}) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        extProxy = new ExtProxyService() {
            @Override
            public IBinder queryBinder(int binderCode) {
                IBinder local = super.queryBinder(binderCode);
                return local == null ? null : new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                        return local.transact(code, data, reply, flags);
                    }
                };
            }
        };
        ShadowServiceManager.addBinderService(IBinderPool.SERVICE_NAME, IBinderPool.class, extProxy);
    }

    @Test
    public void sourceIsReadSetAndItsChangeReachesTheRegisteredPackage() {
        TSourceManager sources = TSourceManager.getInstance();
        extProxy.source.defaultSource = 3;
        sources.registerSourceChargeListener("com.example.panel", events::add);
        sources.registerSourceChargeListener("", charge -> events.add("empty package"));

        assertEquals(3, sources.getDefaultSourceValue());
        assertTrue(sources.setCurrentSource(5));
        assertEquals(5, sources.getCurrentSourceValue());
        assertEquals(Collections.singletonList(true), events);

        sources.unregisterSourceChargeListener("com.example.panel");
        sources.setCurrentSource(6);
        assertEquals(1, events.size());
    }

    @Test
    public void topPackageAndActivityComeFromTheDevice() {
        extProxy.device.topPackage = "com.example.board";
        extProxy.device.topActivity = "com.example.board.MainActivity";
        assertEquals("com.example.board", TDeviceManager.getInstance().getTopPackage());
        assertEquals("com.example.board.MainActivity", TDeviceManager.getInstance().getTopActivity());
    }

    @Test
    public void screenShotWritesTheRequestedFile() {
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        assertTrue(TDeviceManager.getInstance().screenShot(shot.getPath(), 90, 0, 0, 40, 20, 80));
        assertTrue(shot.length() > 0);
    }

    @Test
    public void backlightIsSet() {
        TDeviceManager.getInstance().setBacklight(80);
        assertEquals(80, extProxy.device.backlight);
    }

    @Test
    public void bootLogoZipIsInstalledAtTheSavePath() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File zip = new File(dir, "bootanimation.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("desc.txt"));
            out.write("1920 1080 30\n".getBytes());
        }
        File installed = new File(dir, "installed.zip");
        assertEquals(0, TDeviceManager.getInstance().replaceBootLogoAnimation(zip.getPath(), installed.getPath()));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(installed.toPath()));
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
        devices.setDeviceName("Room 2");
        assertEquals(Arrays.asList(7, "sn", "uuid", "Room 2", "ssid", "pwd", "code", "weather", "type", "mac", "version"),
                Arrays.asList(devices.getProjectId(), devices.getSn(), devices.getUuId(), devices.getDeviceName(),
                        devices.getHotspotSSid(), devices.getHotspotPwd(), devices.getProjectionScreenCode(),
                        devices.getWeather(), devices.getDeviceType(), devices.getMac(), devices.getSystemVersion()));
    }

    @Test
    public void screenPowerIsReportedToTheRegisteredPackage() {
        TDeviceManager devices = TDeviceManager.getInstance();
        devices.registerScreenStatusChargeListener("com.example.panel", events::add);
        devices.registerScreenStatusChargeListener("", on -> events.add("empty package"));

        devices.setScreenOff();
        assertFalse(devices.getScreenStatus());
        devices.setScreenOn();
        assertTrue(devices.getScreenStatus());
        devices.unregisterScreenStatusChargeListener("com.example.panel");
        devices.setScreenOff();
        assertEquals(Arrays.asList(false, true), events);
    }

    @Test
    public void systemScreensAreOpened() {
        TDeviceManager devices = TDeviceManager.getInstance();
        devices.openSettings();
        devices.openWhiteboard();
        devices.openFileManager("/sdcard/Documents");
        devices.openProjectionScreen();
        devices.openMoreApp();
        devices.openWelcomePage();
        devices.openHomePage();
        devices.openClearAPP(true);
        assertEquals(Arrays.asList("settings", "whiteboard", "fileManager:/sdcard/Documents", "projectionScreen",
                "moreApp", "welcomePage", "homePage", "clearApp:now"), extProxy.device.openedScreens);
    }

    @Test
    public void dateTimeAndNtpSettingsAreStoredAndReadBack() {
        TDeviceManager devices = TDeviceManager.getInstance();
        assertTrue(devices.setNTPService("localhost"));
        devices.setDay(2024, 5, 17);
        devices.setTime(8, 30);
        devices.set24HourFormat(true);
        devices.setAutoTime(true);
        devices.setTimeZone("Europe/Berlin");
        devices.setTimeType("24");

        assertEquals("localhost", devices.getNTPService());
        DeviceService device = extProxy.device;
        assertArrayEquals(new int[]{2024, 5, 17, 8, 30}, new int[]{device.year, device.month, device.day, device.hourOfDay, device.minute});
        assertTrue(devices.is24HourFormat());
        assertTrue(devices.isAutoTime());
        assertEquals("Europe/Berlin", devices.getCurrentTimeZone());
        assertEquals("24", devices.getTimeType());
    }

    @Test
    public void adbUsbAndLogLevelAreSwitched() {
        TDeviceManager devices = TDeviceManager.getInstance();
        devices.setADBEnable(true);
        devices.setUsbEnable(true);
        devices.setLogVLevel();
        assertTrue(devices.isADBEnable());
        assertTrue(devices.isUsbEnable());
        assertTrue(extProxy.device.verboseLog);
    }

    @Test
    public void volumeIsSet() {
        TDeviceManager.getInstance().setVolume(35);
        assertEquals(35, extProxy.device.volume);
    }

    @Test
    public void autostartAppIsStoredAndReadBack() {
        TDeviceManager.getInstance().setBootApp("com.example.kiosk");
        assertEquals("com.example.kiosk", TDeviceManager.getInstance().getBootApp());
    }

    @Test
    public void storageFiguresComeFromTheDataPartition() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
        TDeviceManager devices = TDeviceManager.getInstance();
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, devices.getSystemSpace());
        assertEquals(70L * ShadowStatFs.BLOCK_SIZE, devices.getUsedSpace());
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, devices.getSurplusSpace());
    }

    @Test
    public void cameraIsListedSelectedAndKilled() {
        TCameraManager cameras = TCameraManager.getInstance();
        extProxy.camera.cameras.put("0", "built-in");
        extProxy.camera.cameras.put("1", "usb");
        extProxy.camera.innerCamera = true;
        cameras.setCurrentCameraDevice("1");
        assertEquals(extProxy.camera.cameras, cameras.getCameras());
        assertEquals("1", cameras.getCameraId());
        assertTrue(cameras.isInnerCamera());
        cameras.killCamera();
        assertTrue(extProxy.camera.cameraKilled);
    }

    @Test
    public void aiTrackingSwitchesAreSetAndRead() {
        TCameraManager cameras = TCameraManager.getInstance();
        assertTrue(cameras.setAiDoaValue(1));
        assertTrue(cameras.setAiFrameValue(0));
        assertTrue(cameras.setManualFrameValue(1));
        assertArrayEquals(new int[]{1, 0, 1},
                new int[]{cameras.getAiDoaValue(), cameras.getAiFrameValue(), cameras.getManualFrameValue()});
    }

    @Test
    public void manualFramingPresetsAreKeptNamedAppliedAndDeleted() {
        TCameraManager cameras = TCameraManager.getInstance();
        assertNull(cameras.getManualList());
        String desk = cameras.addManual();
        cameras.setControl(TCameraManager.right, TCameraManager.single);
        String door = cameras.addManual();
        cameras.modifyManualName(desk, "Desk");
        cameras.modifyManualName(door, "Entrance");

        List<ManualModel> presets = cameras.getManualList();
        assertEquals(2, presets.size());
        assertEquals(Arrays.asList(desk, "Desk", "0,0,0"),
                Arrays.asList(presets.get(0).getId(), presets.get(0).getName(), presets.get(0).getValue()));
        assertEquals(Arrays.asList(door, "", "1,0,0"),
                Arrays.asList(presets.get(1).getId(), presets.get(1).getName(), presets.get(1).getValue()));

        cameras.setManual(door);
        cameras.setControl(TCameraManager.top, TCameraManager.single);
        cameras.updateManual();
        assertEquals(door, cameras.getCurrentManual());
        assertEquals("1,1,0", cameras.getManualList().get(1).getValue());
        cameras.resetManual();
        assertEquals("", cameras.getCurrentManual());
        cameras.deleteManual(desk);
        assertEquals(Collections.singletonList(door), Arrays.asList(cameras.getManualList().get(0).getId()));
    }

    @Test
    public void panTiltZoomControlSendsTheCodeForDirectionAndPress() {
        TCameraManager cameras = TCameraManager.getInstance();
        cameras.setControl(TCameraManager.left, TCameraManager.single);
        assertEquals(0x030102, extProxy.camera.lastControl);
        cameras.setControl(TCameraManager.add, TCameraManager.start);
        assertEquals(0x010203, extProxy.camera.lastControl);
        cameras.setControl(TCameraManager.down, TCameraManager.stop);
        assertEquals(0x020302, extProxy.camera.lastControl);
        assertArrayEquals(new int[]{-1, 0, 0}, extProxy.camera.position);

        extProxy.camera.deviceState = new boolean[]{true, false};
        assertArrayEquals(new boolean[]{true, false}, cameras.getDeviceState());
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
        assertEquals(Arrays.asList(false, true), events);
    }

    @Test
    public void soundAnglesStreamWhileDoaCallbacksAreOn() throws Exception {
        TSoundManager sound = TSoundManager.getInstance();
        sound.registerAngleListener("MeetingActivity", events::add);
        assertTrue(sound.setDeviceDoaCbEnable(true));
        extProxy.sound.reportAngle(42.5f);
        sound.unregisterAngleListener("MeetingActivity");
        extProxy.sound.reportAngle(90f);
        assertEquals(Collections.singletonList(42.5f), events);
    }

    @Test
    public void withoutExtProxyEveryCallReturnsItsDefault() {
        ShadowServiceManager.setServiceAvailability(IBinderPool.SERVICE_NAME, false);
        TSourceManager sources = TSourceManager.getInstance();
        TDeviceManager devices = TDeviceManager.getInstance();
        TCameraManager cameras = TCameraManager.getInstance();
        devices.setBacklight(10);
        sources.registerSourceChargeListener("com.example.panel", events::add);

        assertEquals(Arrays.asList(-1, false, "", "", false, -1, -1, null, "", -1L),
                Arrays.asList(sources.getCurrentSourceValue(), sources.setCurrentSource(1), devices.getTopPackage(),
                        devices.getTopActivity(), devices.screenShot("/nowhere.jpg", 0, 0, 0, 1, 1, 50),
                        devices.replaceBootLogoAnimation("a.zip", "b.zip"), devices.getProjectId(), devices.getSn(),
                        devices.getBootApp(), devices.getSystemSpace()));
        assertEquals(Arrays.asList(null, -1, null, "", null, false),
                Arrays.asList(cameras.getCameraId(), cameras.getAiDoaValue(), cameras.getManualList(),
                        cameras.getCurrentManual(), cameras.addManual(), TSoundManager.getInstance().setDeviceDoaCbEnable(true)));
        assertEquals(0, cameras.getDeviceState().length);
    }
}
