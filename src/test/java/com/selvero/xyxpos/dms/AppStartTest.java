/*
 * Starts the app under Robolectric with its own DMSApplication and checks what startup does in
 * each process. In the main process, onCreate sets DMSApplication.instance, loads the config,
 * starts DMSActionService and, without SysApi, settles a fallback serial after three seconds. The
 * two secondary processes return before that setup. Broadcasts for boot and the app's START_DMS
 * action start the service again. A saved dialog config replaces the MQTT helper and takes
 * precedence over the build defaults on the next ConfigUtil.init.
 */
package com.selvero.xyxpos.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfig;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.selvero.xyxpos.dms.mqtt.MyMqttHelper;
import com.selvero.xyxpos.dms.service.DMSActionService;
import com.selvero.xyxpos.dms.service.DmsServiceStarter;
import com.selvero.xyxpos.dms.util.ConfigUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Waits until a start is queued, then removes it, so each call consumes one start in order.
     */
    private Intent nextStartedService() {
        DmsTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void mainProcessStartsTheServiceConfigAndDeviceSn() {
        Application app = RuntimeEnvironment.getApplication();
        // With no application in a @Config, Robolectric builds the manifest's application and runs
        // its onCreate before the test.
        assertSame(app, DMSApplication.instance);
        assertNotNull(DMSApplication.instance.getMediaProjectionManager());
        assertEquals("https://dms.vendor.example/api/", ConfigUtil.BASE_URL);
        assertEquals(DMSActionService.class.getName(), nextStartedService().getComponent().getClassName());
        // Without SysApi, the stable fallback id becomes the SN after 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        DmsTestSupport.waitFor(() -> !DeviceIdentifierUtils.cachedDeviceSn().isEmpty());
    }

    @Test
    public void secondaryProcessesReturnBeforeTheMainSetup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Consumes the main process's own start first, so the queue holds only what the secondary
        // setups add.
        nextStartedService();
        for (String process : new String[] {":rustdesk", ":filedownloader"}) {
            // Robolectric reports this name as the current process, and onCreate takes its path
            // from it.
            ShadowApplication.setProcessName(app.getPackageName() + process);
            DMSApplication secondary = new DMSApplication();
            // Called by hand because this object is not created by the framework.
            secondary.attachBaseContext(app.getBaseContext());
            secondary.onCreate();
            // No projection manager means the main setup was skipped.
            assertNull(secondary.getMediaProjectionManager());
            // The starter runs in order: the marker's start is the only one queued after onCreate.
            CountDownLatch done = new CountDownLatch(1);
            DmsServiceStarter.start(app, "marker", done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            nextStartedService();
            // The queue is empty after the marker's start, so the secondary onCreate queued no
            // service start of its own.
            assertNull(shadowOf(app).peekNextStartedService());
        }
        // Puts back the main process name for later tests in the same sandbox.
        ShadowApplication.setProcessName(app.getPackageName());
    }

    @Test
    public void bootAndStartDmsBroadcastsStartTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // Drops the start made at app creation, so each assertion sees the start from its
        // broadcast.
        nextStartedService();
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "com.selvero.xyxpos.dms.action.START_DMS"}) {
            // setPackage makes the broadcast explicit to this app, so its manifest receiver gets
            // it.
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            assertEquals(DMSActionService.class.getName(), nextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void savedEnvironmentWinsOverTheDefaultsAndRenewsMqtt() {
        Application app = RuntimeEnvironment.getApplication();
        MyMqttHelper before = MyMqttHelper.getInstance();
        // The https and ssl config is accepted, and after the save getInstance() returns a
        // different helper object.
        assertTrue(ConfigUtil.saveDialogConfig(app, new CoreHttpEnvConfig(
                "https://dms-stub.test:1/api/", "", "ssl://dms-stub.test:1", "device", "secret")));
        assertNotSame(before, MyMqttHelper.getInstance());
        // A fresh init reads the saved values over the defaults; the empty file URL falls back to
        // the build's value.
        ConfigUtil.init(app);
        assertEquals("https://dms-stub.test:1/api/", ConfigUtil.BASE_URL);
        assertEquals(BuildConfig.OSS_FILE_BASE_URL, ConfigUtil.OSS_FILE_BASE_URL);
        assertEquals("ssl://dms-stub.test:1", ConfigUtil.MQTT_URL);
        assertEquals("secret", ConfigUtil.MQTT_PASSWORD);
    }
}
