/*
 * Runs remote commands end to end in one Robolectric JVM. start() brings up DmsServerStub, points
 * the app's environment settings and OSS client at it, connects MyMqttHelper to a Broker subclass
 * of MqttClient, starts DMSActionService and waits for login. Each test injects a command through
 * send, which calls the callback that the helper set on the Broker. It then reads the outcome in
 * three ways: web() finds the /DMS/WEB/<SN> reply in Broker.published, state() and count() scan
 * the server's updateRemoteOperation reports, and deviceCalls() reads the device log written since
 * start(). stop() resets the static singletons and properties that start() set.
 */
package com.selvero.xyxpos.dms.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvero.stub.server.DmsServerStub;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.preference.CorePreferenceStorage;
import com.selvero.xyxpos.core.sysapi.CoreCommandExecutor;
import com.selvero.xyxpos.core.sysapi.SysApiManager;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.bean.DeviceInfoBean;
import com.selvero.xyxpos.dms.notice.DmsTaskFailureActivity;
import com.selvero.xyxpos.dms.notice.DmsTaskFailureNotices;
import com.selvero.xyxpos.dms.oss.AliyunOSSManager;
import com.selvero.xyxpos.dms.retrofit.http.RetrofitFactory;
import com.selvero.xyxpos.dms.service.DMSActionService;
import com.selvero.xyxpos.dms.ui.DMSPermissionActivity;
import com.selvero.xyxpos.dms.ui.MediaProjectRequestActivity;
import com.selvero.xyxpos.dms.util.ConfigUtil;
import com.selvero.xyxpos.dms.util.HttpMethodParams.Device.Key;
import com.selvero.xyxpos.dms.util.RootCmdUtil;
import com.selvero.xyxpos.dms.util.SpUtil;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostActivity;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostEndpoint;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostRuntime;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostService;
import com.selvero.xyxpos.remote.rustdesk.RustDeskInputService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each remote command goes in where MQTT hands it over (the message-arrived entry of MyMqttHelper's
 * client callback) and is checked at the server stand-in (updateRemoteOperation, logReport,
 * appReport, stored objects), in the reply on /DMS/WEB/&lt;SN&gt; and in the device stand-ins' log.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {
    /**
     * This is the serial that the SysApi reports through the sysapi.serial property, and also the
     * suffix of the /DMS/PAD and /DMS/WEB topics.
     */
    private static final String SN = "SN-CMD-1";
    /**
     * The counter is static, so together with System.nanoTime it keeps event ids distinct across
     * all tests in the JVM, e.g. "e3-" followed by the current nanos.
     */
    private static int next;

    /**
     * The cast needs the runner's application to be DMSApplication; ResourceTableTest swaps in a
     * plain Application, and this class does not.
     */
    private final DMSApplication app = (DMSApplication) RuntimeEnvironment.getApplication();
    /**
     * The log file can hold lines from earlier tests, so deviceLogStart marks where this test's
     * part begins.
     */
    private final File deviceLog = new File(System.getenv().getOrDefault("DMS_DEVICE_LOG", "target/device-calls.log"));
    private DmsServerStub server;
    private Broker broker;
    private String oss;
    /**
     * The log length in bytes at the start of the test; deviceCalls() skips everything before it.
     */
    private long deviceLogStart;
    /**
     * Every service started here is destroyed in stop(). JUnit makes a new instance for each test,
     * so this list never needs clearing.
     */
    private final List<ServiceController<DMSActionService>> services = new ArrayList<>();

    /** The broker side of the device's MQTT client: what the device publishes, and the callback to push to. */
    static final class Broker extends MqttClient {
        /**
         * Entries have the form "<topic> <payload>". A CopyOnWriteArrayList lets web() and
         * statuses() iterate while the app's threads keep adding.
         */
        final List<String> published = new CopyOnWriteArrayList<>();
        /**
         * Set by MyMqttHelper and read from the test thread by send() and by the reconnect test,
         * hence volatile.
         */
        volatile MqttCallback callback;
        /**
         * The status test clears this flag to mimic a dropped link before it calls connectionLost.
         */
        volatile boolean connected;

        Broker() throws MqttException {
            // connect, subscribe and publish are overridden below, so none of them makes a
            // connection to this address.
            super("tcp://127.0.0.1:1883", "dms-test", new MemoryPersistence());
        }

        @Override
        public void setCallback(MqttCallback callback) {
            this.callback = callback;
        }

        @Override
        public void connect(MqttConnectOptions options) {
            // Only marks the client connected; the options are ignored.
            connected = true;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        /**
         * Subscriptions are ignored because commands are passed straight to the callback instead
         * of arriving from a broker.
         */
        @Override
        public void subscribe(String topic) {
        }

        @Override
        public void publish(String topic, MqttMessage message) {
            // The payload is decoded as UTF-8 and placed after a single space. web() and
            // statuses() split on the first space, which keeps spaces inside the payload intact.
            published.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8));
        }
    }

    @Before
    public void start() throws Exception {
        // Read before anything in the test can write to the device log.
        deviceLogStart = deviceLog.length();
        // Gives Environment an external storage directory; the factory-reset test keeps its marker
        // there.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        // Server data comes from stubs/server-data, and each test gets a new temp directory for
        // what the server writes.
        server = new DmsServerStub(new File("stubs/server-data"), Files.createTempDirectory("dms-stub").toFile());
        server.start(0);
        oss = "https://oss-stub.test:" + server.port();
        // commit() stores the URLs synchronously, so ConfigUtil.init reads them.
        // RetrofitFactory.reset() then drops any client built for an earlier base URL.
        app.getSharedPreferences("dms_env_config", 0).edit()
                .putString("baseUrl", "https://dms-stub.test:" + server.port() + "/api/")
                .putString("imageUrl", oss + "/").commit();
        ConfigUtil.init(app);
        RetrofitFactory.reset();
        // Uploads go to the same server. A stored object's key is its URL without oss + "/".
        AliyunOSSManager.getInstance(app).register(app, oss, "oss-xjp", "key-id", "secret", null);
        // The SysApi stand-in connects (its service package is installed) and reports the SN.
        System.setProperty("sysapi.serial", SN);
        PackageInfo sysApi = new PackageInfo();
        sysApi.packageName = "com.paydevice.system.sysapiservice";
        shadowOf(app.getPackageManager()).installPackage(sysApi);
        // The singleton is cleared so that getInstance builds a new one for this app. awaitSysApi
        // waits up to 5000 ms and returns null if nothing connects.
        ReflectionHelpers.setStaticField(SysApiManager.class, "instance", null);
        assertNotNull(SysApiManager.getInstance(app).awaitSysApi(5000));
        // SpUtil is made once per JVM: it gets this app's store.
        ReflectionHelpers.setField(SpUtil.getInstance(), "sharedPreferences",
                CorePreferenceStorage.INSTANCE.preferences(app, "app_prefs"));
        // Reloads SpUtil's cached values from the store that was just set.
        SpUtil.getInstance().refreshFromSp();
        // The remote-control test needs remote maintenance on; stop() turns it off again.
        SpUtil.getInstance().setRemoteMaintenanceEnabled(true);
        broker = new Broker();
        // The supplier hands the helper this Broker in place of a real client.
        MyMqttHelper mqtt = new MyMqttHelper(() -> broker, new MqttConnectOptions(), 0L);
        // Installed as the static instance so that app code calling MyMqttHelper.getInstance()
        // uses this helper. connect() then makes the helper set its callback on the Broker, which
        // send() needs.
        ReflectionHelpers.setStaticField(MyMqttHelper.class, "instance", mqtt);
        mqtt.connect();
        DmsTaskFailureNotices.background();
        // The service binds the remote-desktop host: a bare binder, unless the test binds the real one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RustDeskHostService.class), new Binder());
        startService();
        // await allows up to 30 s for DMSActionService to log the device in.
        await(() -> app.isLogin, "login");
    }

    /** Starts DMSActionService as the system does at each start of the app. */
    private void startService() {
        services.add(Robolectric.buildService(DMSActionService.class).create().startCommand(0, 1));
    }

    @After
    public void stop() {
        for (ServiceController<DMSActionService> service : services) service.destroy();
        // Remote-control permission and remote maintenance are both turned off so the next test
        // does not start with them on.
        RustDeskHostRuntime.updatePermission(app, false);
        SpUtil.getInstance().setRemoteMaintenanceEnabled(false);
        server.stop();
        System.clearProperty("sysapi.serial");
        ReflectionHelpers.setStaticField(SysApiManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MyMqttHelper.class, "instance", null);
        // Clears the SN cached by DeviceIdentifierUtils so the next test's setup reads the serial
        // again.
        ReflectionHelpers.setStaticField(DeviceIdentifierUtils.class, "cachedSn", "");
    }

    @Test
    public void testDuplicateUnknownAndClosedPermission() throws Exception {
        // A started activity gives the failure notice a screen to open over, and its shadow
        // records the start.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String test = push("DEVICE_TEST", "");
        assertEquals("SUCCESS", web(test).getString("status"));
        assertEquals("SUCCESS", state(test));
        // The same event id is sent again without waiting. The duplicate is counted only after the
        // next command's reply has arrived, which leaves time to handle it.
        send(test, "DEVICE_TEST", "");

        String unknown = push("DEVICE_SELF_DESTRUCT", "{}");
        assertEquals("FAIL", state(unknown));
        // Both the reason and the original eventData "{}" come back in the reply.
        assertEquals("Unsupported command: DEVICE_SELF_DESTRUCT", web(unknown).getString("reason"));
        assertEquals("{}", web(unknown).getString("eventData"));
        assertEquals("the duplicate is not run again", 1, count(test));
        // The failure is shown over the app's screen, once the main thread has queued it.
        Intent[] notice = new Intent[1];
        await(() -> (notice[0] = shadowOf(screen).getNextStartedActivity()) != null, "failure notice");
        assertEquals(DmsTaskFailureActivity.class.getName(), notice[0].getComponent().getClassName());
        // The recorded intent is turned into a real activity so that its text can be read through
        // text().
        DmsTaskFailureActivity shown = Robolectric.buildActivity(DmsTaskFailureActivity.class, notice[0]).setup().get();
        assertTrue(text(shown.getWindow().getDecorView()).contains("Unsupported command: DEVICE_SELF_DESTRUCT"));

        // With the server's remoteRestart flag false, the restart is refused: the reason mentions
        // it is turned off and no reboot reaches the device log.
        server.device(SN).put("remoteRestart", false);
        String closed = push("DEVICE_RESTART", "");
        assertEquals("FAIL", state(closed));
        assertTrue(web(closed).getString("reason").contains("turned off"));
        assertFalse(deviceCalls().contains("sysapi reboot"));
    }

    @Test
    public void restartAndShutdownAreConfirmedAfterTheNextStart() throws Exception {
        // Boot count 4 is stored before the power commands; a higher count at the next start is
        // what confirms them.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        String restart = send("DEVICE_RESTART", "");
        String shutdown = send("DEVICE_SHUTDOWN", "");
        await(() -> deviceCalls().contains("sysapi reboot") && deviceCalls().contains("svc power shutdown"), "power");
        // The pause gives any premature report time to reach the server before the check that none
        // was sent.
        Thread.sleep(300);
        assertNull(state(restart));
        assertNull(state(shutdown));

        // Raises the boot count and starts the service again, as it would run after a reboot; only
        // now are both commands confirmed.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 5);
        startService();
        assertEquals("Device restarted", web(restart).getString("eventData"));
        assertEquals("SUCCESS", state(restart));
        // Waits for the shutdown reply so that its report has arrived before the state is read.
        web(shutdown);
        assertEquals("SUCCESS", state(shutdown));
    }

    @Test
    public void aShutdownThatTheShellRefusesOnADeviceWithoutSuFails() throws Exception {
        // The device's shell refuses each power command, and it has no su.
        Object shell = ReflectionHelpers.getStaticField(RootCmdUtil.class, "commandRunner");
        Class<?> runner = Class.forName(RootCmdUtil.class.getName() + "$CommandRunner");
        // A dynamic proxy implements the nested CommandRunner interface. When the first word of
        // the command is su, it runs a program that cannot be found; any other command runs sh,
        // which prints "not permitted" to stderr and exits with 1. Each run has a 5000 ms limit.
        ReflectionHelpers.setStaticField(RootCmdUtil.class, "commandRunner", Proxy.newProxyInstance(
                runner.getClassLoader(), new Class<?>[] {runner}, (proxy, method, args) -> CoreCommandExecutor.execute(
                        "su".equals(((String[]) args[0])[0]) ? new String[] {"no-su-on-this-device"}
                                : new String[] {"sh", "-c", "echo not permitted >&2; exit 1"}, 5000, null)));
        try {
            String shutdown = push("DEVICE_SHUTDOWN", "");
            assertEquals("FAIL", state(shutdown));
        } finally {
            ReflectionHelpers.setStaticField(RootCmdUtil.class, "commandRunner", shell);
        }
    }

    @Test
    public void factoryResetIsAcknowledgedAfterTheWipe() throws Exception {
        // Lets the app write its recovery marker to shared storage.
        shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        String reset = send("DEVICE_RECOVERY_FACTORY", "");
        await(() -> deviceCalls().contains("sysapi systemRecovery"), "wipe requested");
        // The pause allows any report to arrive before the check that none was sent, since the
        // reset is acknowledged only after the wipe.
        Thread.sleep(300);
        assertNull(state(reset));
        // The marker directory is named after the event id, under dms/recovery on external
        // storage.
        File marker = new File(android.os.Environment.getExternalStorageDirectory(), "dms/recovery/" + reset);
        assertTrue(marker.isDirectory());

        // The wipe: app data is gone, the marker outside it stays.
        CorePreferenceStorage.INSTANCE.preferences(app, "app_prefs").edit().clear().commit();
        SpUtil.getInstance().refreshFromSp();
        startService();
        web(reset);
        assertEquals("SUCCESS", state(reset));
        // Once the acknowledgement has been sent, the marker is removed.
        assertFalse(marker.exists());
    }

    @Test
    public void brightnessAndVolumesReachTheDevice() throws Exception {
        assertEquals("SUCCESS", state(push("DEVICE_BRIGHTNESS_ADJUSTMENT", "{\"value\":255}")));
        // A value of 255 reaches the SysApi as 100.
        assertTrue(deviceCalls().contains("sysapi setScreenBrightness 100"));
        // A value of 300 is outside the accepted range and fails.
        String tooBright = push("DEVICE_BRIGHTNESS_ADJUSTMENT", "{\"value\":300}");
        assertEquals("out of range is a failure", "FAIL", state(tooBright));
        assertEquals("SUCCESS", state(push("DEVICE_MEDIA_VOLUME", "{\"value\":7}")));
        // Media volume goes through the media shell command on stream 3, which is
        // AudioManager.STREAM_MUSIC; alarm volume uses stream 4, STREAM_ALARM.
        assertTrue(deviceCalls().contains("media volume --set 7 --stream 3"));
        assertEquals("SUCCESS", state(push("DEVICE_ALARM_CLOCK_VOLUME", "{\"value\":5}")));
        assertTrue(deviceCalls().contains("media volume --set 5 --stream 4"));
        assertEquals("SUCCESS", state(push("DEVICE_NOTICE_VOLUME", "{\"value\":3}")));
        // Notification volume is checked in AudioManager itself, not in the device log.
        assertEquals(3, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // A payload without a value fails.
        assertEquals("FAIL", state(push("DEVICE_MEDIA_VOLUME", "{}")));
    }

    @Test
    public void theLogIsUploadedAndItsUrlReported() throws Exception {
        CoreLogger.init(app, false);
        CoreLogger.w("RemoteCommandsTest", "a line for the device log");
        File day = CoreLogger.logDirectory(app);
        // The logger writes asynchronously, so the test waits until the day's log directory has a
        // file before requesting it.
        await(() -> day.list() != null && day.list().length > 0, "log file");
        String log = push("DEVICE_GET_LOG", "");
        // The reply's eventData is the uploaded log's URL, and the first logReport must carry the
        // same URL.
        String url = web(log).getString("eventData");
        assertTrue(url, url.startsWith(oss + "/dms/log/"));
        assertEquals(url, ((JSONObject) server.reports("logReport").get(0)).getString("url"));
        // The object key is the URL after oss + "/": for oss + "/dms/log/a.zip" it is
        // "dms/log/a.zip".
        String uploaded = new String(Files.readAllBytes(server.object(url.substring(oss.length() + 1)).toPath()));
        assertTrue(uploaded.contains("a line for the device log"));
    }

    @Test
    public void bootLogoAndSystemConfigAreValidatedAndCapabilitiesReported() throws Exception {
        // Valid boot-logo parameters fail with BOOT_LOGO_ADAPTER_NOT_READY, while a request
        // without a screen field fails earlier with BOOT_LOGO_INVALID_PARAMS.
        String logo = push("DEVICE_BOOT_LOGO_RESET", "{\"schemaVersion\":1,\"screen\":\"PRIMARY\"}");
        assertTrue(web(logo).getString("reason").startsWith("BOOT_LOGO_ADAPTER_NOT_READY"));
        String badLogo = push("DEVICE_BOOT_LOGO_SET", "{\"schemaVersion\":1}");
        assertTrue(web(badLogo).getString("reason").startsWith("BOOT_LOGO_INVALID_PARAMS"));
        String config = push("DEVICE_SYSAPI_CONFIG",
                "{\"schemaVersion\":1,\"operation\":\"BOOT_ANIMATION_RESET\",\"parameters\":{}}");
        assertTrue(web(config).getString("reason").startsWith("SYSAPI_ADAPTER_NOT_READY"));
        // An operation name the code does not know is rejected as SYSAPI_INVALID_PARAMS, before
        // the adapter is consulted.
        String badConfig = push("DEVICE_SYSAPI_CONFIG", "{\"schemaVersion\":1,\"operation\":\"FLY\",\"parameters\":{}}");
        assertTrue(web(badConfig).getString("reason").startsWith("SYSAPI_INVALID_PARAMS"));
        assertEquals("FAIL", state(config));

        String capabilities = push("DEVICE_SYSAPI_CAPABILITIES", "{\"schemaVersion\":1}");
        assertEquals("SUCCESS", state(capabilities));
        JSONObject snapshot = JSON.parseObject(web(capabilities).getString("eventData"));
        assertEquals(1, snapshot.getIntValue("schemaVersion"));
        // Reports the SysApi as bound because start() connected it.
        assertTrue(snapshot.getJSONObject("sysApi").getBooleanValue("bound"));
    }

    @Test
    public void appsAreListedWithIconsAndClosedClearedOrUninstalled() throws Exception {
        // One ordinary app and one with FLAG_SYSTEM; only the first may be uninstalled.
        install("com.example.shop", 0);
        install("com.example.systemtool", ApplicationInfo.FLAG_SYSTEM);
        assertEquals("SUCCESS", state(push("APP_SELECT", "")));
        JSONObject shop = null;
        // Looks for the shop entry in the first app list reported to the server.
        for (Object app : (JSONArray) server.reports("appReport").get(0)) {
            if ("com.example.shop".equals(((JSONObject) app).getString("packageName"))) shop = (JSONObject) app;
        }
        assertNotNull(shop);
        // The icon is uploaded under dms/appIcon/<package>/icon.png, and the report gives its OSS
        // URL.
        assertEquals(oss + "/dms/appIcon/com.example.shop/icon.png", shop.getString("icon"));
        assertNotNull(server.object("dms/appIcon/com.example.shop/icon.png"));

        String open = push("DEVICE_APK_ACTION", "{\"action\":\"OPEN\",\"packageName\":\"com.example.shop\"}");
        assertEquals("SUCCESS", state(open));
        // OPEN starts the launcher activity that install() registered for the package.
        assertEquals("com.example.shop.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        String absent = push("DEVICE_APK_ACTION", "{\"action\":\"OPEN\",\"packageName\":\"com.example.absent\"}");
        assertEquals("FAIL", state(absent));
        assertEquals("com.example.absent is not installed", web(absent).getString("reason"));
        // A payload without an action fails with its own reason.
        assertEquals("No app action given", web(push("DEVICE_APK_ACTION", "{\"packageName\":\"com.example.shop\"}")).getString("reason"));
        assertEquals("SUCCESS", state(push("APP_CLOSE", "{\"packageName\":\"com.example.shop\"}")));
        assertEquals("SUCCESS", state(push("APP_CLEANING", "{\"packageName\":\"com.example.shop\"}")));
        assertEquals("SUCCESS", state(push("APP_UNINSTALL", "{\"packageName\":\"com.example.shop\"}")));
        String system = push("APP_UNINSTALL", "{\"packageName\":\"com.example.systemtool\"}");
        assertEquals("FAIL", state(system));
        // Close, clear and uninstall reach the device as am force-stop, pm clear and pm uninstall,
        // and no uninstall of the system app is ever issued.
        String calls = deviceCalls();
        assertTrue(calls.contains("am force-stop com.example.shop"));
        assertTrue(calls.contains("pm clear com.example.shop"));
        assertTrue(calls.contains("pm uninstall com.example.shop"));
        assertFalse(calls.contains("pm uninstall com.example.systemtool"));
    }

    @Test
    public void theStatusIsPublishedUnderTheServersIdAndAtOnceAfterEachConnection() throws Exception {
        // The server keeps the id as a number, while the status carries it as a string.
        String id = String.valueOf(server.device(SN).get("id"));
        // Only one status is expected after login.
        await(() -> statuses().size() == 1, "status");
        JSONObject status = statuses().get(0);
        assertEquals(id, status.getString("id"));
        assertEquals(SN, status.getString("deviceId"));
        for (String field : new String[] {"mediaVolume", "notificationVolume", "luminance", "batteryCapacity"}) {
            assertTrue(field, status.containsKey(field));
        }
        // A new connection (MqttStatusConnectionReadyEvent) brings the next status at once, not after 30 s.
        broker.connected = false;
        // The Broker reads as disconnected before the helper learns the connection was lost, so
        // the helper reconnects and publishes again.
        broker.callback.connectionLost(null);
        long lost = System.currentTimeMillis();
        await(() -> statuses().size() == 2, "status after the reconnect");
        // The status after the reconnect must come within 10 s.
        assertTrue(System.currentTimeMillis() - lost < 10_000L);
        // A new id from the server, at the next start, replaces the old one.
        server.device(SN).put("id", 2002L);
        // On the next start the device picks up id 2002 from the server, and the status and the
        // helper both switch to it.
        startService();
        await(() -> statuses().size() == 3, "status under the new id");
        assertEquals("2002", statuses().get(2).getString("id"));
        assertEquals("2002", MyMqttHelper.getInstance().getStatusId());
    }

    @Test
    public void theStatusGoesOnUnderTheSameIdWhenTheConnectionIsRenewed() throws Exception {
        String id = String.valueOf(server.device(SN).get("id"));
        await(() -> statuses().size() == 1, "status");
        // A row changed on the main screen posts the rows' flags alone (postPermissionCacheToService).
        DeviceInfoBean rows = new DeviceInfoBean();
        rows.setRemoteDeviceInfo(false);
        EventBus.getDefault().post(rows);
        // What ConfigUtil.saveDialogConfig does with new MQTT settings: the helper is closed and a new one connects.
        Broker renewed = new Broker();
        // Closes the current helper before a new one with a new Broker replaces it as the static
        // instance.
        MyMqttHelper.resetForConfigurationChange();
        MyMqttHelper mqtt = new MyMqttHelper(() -> renewed, new MqttConnectOptions(), 0L);
        ReflectionHelpers.setStaticField(MyMqttHelper.class, "instance", mqtt);
        mqtt.connect();
        // The trailing space separates the topic from the payload in Broker.published.
        String topic = "/DMS/SERVER/DEVICE/STATUS ";
        await(() -> renewed.published.stream().anyMatch(message -> message.startsWith(topic)), "status on the new connection");
        String message = renewed.published.stream().filter(published -> published.startsWith(topic)).findFirst().get();
        JSONObject status = JSON.parseObject(message.substring(topic.length()));
        assertEquals(id, status.getString("id"));
        assertEquals(id, mqtt.getStatusId());
        // The status on the new connection still carries every status key, so the earlier post of
        // the rows' flags alone did not strip them.
        for (String key : new String[] {Key.STATUS_MOBILE_DATA, Key.STATUS_BLUE_TOOTH_NAME, Key.STATUS_BATTERY_CAPACITY,
                Key.STATUS_NETWORK_NAME, Key.STATUS_NETWORK_VALUE, Key.STATUS_LUMINANCE, Key.STATUS_MEDIA_VOLUME,
                Key.STATUS_NOTIFICATION_VOLUME, Key.STATUS_STORAGE, Key.STATUS_STORAGE_USE, Key.STATUS_MEMORY_USE, Key.STATUS_MEMORY}) {
            assertTrue(key, status.containsKey(key));
        }
    }

    @Test
    public void theDeviceReportsItsInformationAtLoginBeforeItReadsTheServersFlags() throws Exception {
        await(() -> statuses().size() == 1, "status, after the server's flags");
        List<String> paths = new ArrayList<>();
        for (DmsServerStub.Request request : server.requests()) paths.add(request.path);
        // indexOf gives the first request to each path, and -1 if there was none. If deviceInfo
        // had not been requested, report < -1 would fail.
        int report = paths.indexOf("/api/admin/rest/de/deviceStatusReport");
        assertTrue(paths.toString(), report >= 0 && report < paths.indexOf("/api/admin/rest/de/deviceInfo"));
        JSONObject info = (JSONObject) server.reports("deviceStatusReport").get(0);
        for (String key : new String[] {Key.FIRMWARE_VERSION, Key.SYSTEM_VERSION, Key.ETHERNET_MAC, Key.BLUETOOTH_BD_ADDRESS,
                Key.WIFI_MAC, Key.IMEI, Key.STATUS_NETWORK_NAME}) {
            assertTrue(key, info.containsKey(key));
        }
        // The reported model is Build.MODEL, with one screen and a positive memory figure.
        assertEquals(android.os.Build.MODEL, info.getString(Key.PRODUCT_MODEL));
        assertEquals(1, info.getIntValue(Key.SCREEN_COUNT));
        assertTrue(info.getDoubleValue(Key.STATUS_MEMORY) > 0);
    }

    /** Plays the system's capture consent and screen: the projection draws one red frame. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Returns a projection only for RESULT_OK with non-null data; any other answer gives
            // null, as a refused consent does.
            return resultCode == Activity.RESULT_OK && data != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Draws a single red frame into the app's surface, which gives the app an image to
            // capture. The method returns null in place of a VirtualDisplay.
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.RED);
            surface.unlockCanvasAndPost(canvas);
            return null;
        }

        @Implementation
        protected void stop() {
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {ShadowProjectionManager.class, ShadowProjection.class})
    public void aScreenshotIsGrantedCapturedAndUploaded() throws Exception {
        // The consent request is posted as a notification, which needs this permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        String shot = send("DEVICE_SCREEN_SHOT", "");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification[] request = new Notification[1];
        await(() -> {
            for (Notification posted : shadowOf(notifications).getAllNotifications()) {
                // The last notification with a content intent is taken as the consent request.
                if (posted.contentIntent != null) request[0] = posted;
            }
            return request[0] != null;
        }, "consent request");
        // The notification's pending intent opens the page that asks for capture consent.
        Intent consent = shadowOf(request[0].contentIntent).getSavedIntent();
        MediaProjectRequestActivity page = Robolectric.buildActivity(MediaProjectRequestActivity.class, consent).setup().get();
        Intent prompt = shadowOf(page).getNextStartedActivityForResult().intent;
        // The prompt is answered with RESULT_OK and a non-null intent, so ShadowProjectionManager
        // returns a projection.
        shadowOf(page).receiveResult(prompt, Activity.RESULT_OK, new Intent());

        String url = web(shot).getString("eventData");
        assertEquals("SUCCESS", state(shot));
        assertTrue(url, url.startsWith(oss + "/dms/screenshot/") && url.endsWith(".png"));
        byte[] png = Files.readAllBytes(server.object(url.substring(oss.length() + 1)).toPath());
        // The uploaded file must begin with 0x89 and 'P', the first bytes of the PNG signature.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
    }

    /**
     * The :rustdesk host runs in this JVM as in its own process (pid and name set through the
     * shadows, its endpoint as a new process has it). With remote maintenance allowed the service
     * starts it before the main screen opens, and the screen shows it connected; the command's
     * consent page names the partner and opens over the screen, then from the host's accessibility
     * service once the screen is gone.
     */
    @Test
    public void remoteControlIsAcceptedRejectedOrTimesOutAndReported() throws Exception {
        newHostProcess();
        // The pid and process name make the code below run as in the :rustdesk process.
        ShadowProcess.setPid(4200);
        ShadowApplication.setProcessName(app.getPackageName() + ":rustdesk");
        RustDeskHostService host = Robolectric.buildService(RustDeskHostService.class).create().get();
        // Binding to RustDeskHostService now returns the real host's binder instead of the bare
        // Binder from start().
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RustDeskHostService.class), host.onBind(new Intent()));
        ServiceController<RustDeskInputService> input = Robolectric.buildService(RustDeskInputService.class).create();
        // Calls the input service's onServiceConnected by reflection, as the system would.
        ReflectionHelpers.callInstanceMethod(input.get(), "onServiceConnected");
        await(() -> RustDeskHostRuntime.INSTANCE.getState().getOnline(), "host online");
        ActivityController<DMSPermissionActivity> screen =
                Robolectric.buildActivity(DMSPermissionActivity.class).setup().windowFocusChanged(true);
        // Advances the main looper clock 3 s so that the screen's status can update to connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.dms_status_connected),
                ((TextView) screen.get().findViewById(R.id.tv_rustdesk_status)).getText().toString());

        String accepted = send("DEVICE_REMOTE_CONTROL", "");
        RustDeskHostActivity page = consentPage();
        // The consent text names the partner that requests control.
        assertEquals(app.getString(com.selvero.xyxpos.remote.rustdesk.R.string.rd_control_request, "Stand-in Partner Ltd."),
                ((TextView) page.findViewById(com.selvero.xyxpos.remote.rustdesk.R.id.rd_consent_request)).getText().toString());
        page.findViewById(com.selvero.xyxpos.remote.rustdesk.R.id.rd_consent_accept).performClick();
        assertEquals("SUCCESS", web(accepted).getString("status"));
        assertEquals("SUCCESS", state(accepted));

        // With the main screen paused and stopped, the next consent page opens from the host's
        // accessibility service.
        screen.pause().stop();
        String rejected = send("DEVICE_REMOTE_CONTROL", "");
        consentPage().findViewById(com.selvero.xyxpos.remote.rustdesk.R.id.rd_consent_reject).performClick();
        assertEquals(app.getString(com.selvero.xyxpos.remote.rustdesk.R.string.rd_control_cancelled),
                web(rejected).getString("reason"));
        assertEquals("FAIL", state(rejected));

        String unanswered = send("DEVICE_REMOTE_CONTROL", "");
        await(() -> shadowOf(app).peekNextStartedActivity() != null, "consent request");
        // Moves the main looper clock 121 s ahead, past the page's wait, so the unanswered request
        // times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(app.getString(com.selvero.xyxpos.remote.rustdesk.R.string.rd_control_timeout),
                web(unanswered).getString("reason"));
        assertEquals("FAIL", state(unanswered));

        // Tears down the screen, the input service and the permission, then resets the endpoint
        // statics so a later test sees a newly started host.
        screen.destroy();
        input.destroy();
        RustDeskHostRuntime.updatePermission(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        newHostProcess();
    }

    /** The host as a newly started :rustdesk process has it: its endpoint unconfigured. */
    private static void newHostProcess() {
        // Clears the endpoint's static fields: exiting, client and epoch.
        ReflectionHelpers.setStaticField(RustDeskHostEndpoint.class, "exiting", false);
        ReflectionHelpers.setStaticField(RustDeskHostEndpoint.class, "client", null);
        ReflectionHelpers.setStaticField(RustDeskHostEndpoint.class, "epoch", "");
    }

    /** The consent page that the command's request opened. */
    private RustDeskHostActivity consentPage() {
        // peek waits without consuming the start, and get then consumes it, so the next call sees
        // the next page.
        await(() -> shadowOf(app).peekNextStartedActivity() != null, "consent page");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(RustDeskHostActivity.class.getName(), page.getComponent().getClassName());
        return Robolectric.buildActivity(RustDeskHostActivity.class, page).setup().get();
    }

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        // The APK path does not exist, so no real archive is read for the package.
        info.applicationInfo.sourceDir = "/nonexistent.apk";
        ActivityInfo main = new ActivityInfo();
        main.packageName = packageName;
        main.name = packageName + ".Main";
        main.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {main};
        shadowOf(app.getPackageManager()).installPackage(info);
        // Registers the main activity for a MAIN/LAUNCHER intent limited to the package, so a
        // launch lookup by the app finds it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = main;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
    }

    /** Pushes a command and waits for its reply on /DMS/WEB/&lt;SN&gt;; returns its event id. */
    private String push(String action, String eventData) throws Exception {
        // Waits for the reply, so the server's report for the event has normally arrived by the
        // time push returns.
        String eventId = send(action, eventData);
        web(eventId);
        return eventId;
    }

    private String send(String action, String eventData) throws Exception {
        // Builds a new id such as "e5-" followed by the current nanos.
        return send("e" + (++next) + "-" + System.nanoTime(), action, eventData);
    }

    private String send(String eventId, String action, String eventData) throws Exception {
        // The type is APP when the action starts with APP and DEVICE otherwise: APP_CLOSE gives
        // APP, DEVICE_TEST gives DEVICE.
        JSONObject push = new JSONObject().fluentPut("eventId", eventId).fluentPut("type", action.startsWith("APP") ? "APP" : "DEVICE")
                .fluentPut("action", action).fluentPut("eventData", eventData);
        // Hands the message straight to the helper's callback on the test thread, on the device's
        // /DMS/PAD/<SN> topic.
        broker.callback.messageArrived("/DMS/PAD/" + SN, new MqttMessage(push.toJSONString().getBytes(StandardCharsets.UTF_8)));
        return eventId;
    }

    /** The reply published for an event, once it is there. */
    private JSONObject web(String eventId) {
        JSONObject[] reply = new JSONObject[1];
        // Each poll scans everything published so far, and the last reply with a matching eventId
        // wins.
        await(() -> {
            for (String message : broker.published) {
                if (message.startsWith("/DMS/WEB/" + SN + " ")) {
                    JSONObject body = JSON.parseObject(message.substring(message.indexOf(' ') + 1));
                    if (eventId.equals(body.getString("eventId"))) reply[0] = body;
                }
            }
            return reply[0] != null;
        }, "reply to " + eventId);
        return reply[0];
    }

    private List<JSONObject> statuses() {
        List<JSONObject> statuses = new ArrayList<>();
        for (String message : broker.published) {
            // Statuses are returned in publish order.
            if (message.startsWith("/DMS/SERVER/DEVICE/STATUS ")) statuses.add(JSON.parseObject(message.substring(message.indexOf(' ') + 1)));
        }
        return statuses;
    }

    /** The state reported through updateRemoteOperation, or null when none was. */
    private String state(String eventId) {
        String state = null;
        for (Object report : server.reports("updateRemoteOperation")) {
            // The last report for the event decides the state, and null means no report was sent.
            if (eventId.equals(((JSONObject) report).getString("id"))) state = ((JSONObject) report).getString("state");
        }
        return state;
    }

    private int count(String eventId) {
        // Each report for the id is counted, so a duplicate that was run again would give 2.
        int count = 0;
        for (Object report : server.reports("updateRemoteOperation")) {
            if (eventId.equals(((JSONObject) report).getString("id"))) count++;
        }
        return count;
    }

    private String deviceCalls() {
        try {
            byte[] all = deviceLog.isFile() ? Files.readAllBytes(deviceLog.toPath()) : new byte[0];
            // Math.min covers a log shorter than the start mark: with start 500 and a 300-byte
            // file, the result is empty.
            return new String(all, (int) Math.min(deviceLogStart, all.length), all.length - (int) Math.min(deviceLogStart, all.length));
        } catch (java.io.IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static String text(android.view.View view) {
        // A TextView gives its own text. Otherwise the text of all children is joined depth first,
        // and any other view adds nothing.
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(text(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static void await(BooleanSupplier condition, String what) {
        // Fails after 30 s. Each pass idles the main looper so that work the app queued there
        // runs, then sleeps 20 ms so background threads can move on.
        long deadline = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException interrupted) {
                // An interrupt ends the test as a failure.
                throw new AssertionError(interrupted);
            }
        }
    }
}
