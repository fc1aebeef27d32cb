package com.selvero.xyxpos.dms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.fensarel.extmanager.IBinderPool;
import com.fensarel.extproxy.ExtProxyService;
import com.selvero.stub.server.DmsServerStub;
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfig;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.mqtt.MyMqttHelper;
import com.selvero.xyxpos.dms.util.ConfigUtil;
import com.selvero.xyxpos.dms.util.LibAppUtils;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start (README, "Run the app"): the app runs under Robolectric as Android would host it, with its
 * stand-in hosts: the management server ({@link DmsServerStub}, in this JVM) and the MQTT broker
 * (mosquitto, through stubs/start.sh). It does the system's part: the launcher activity is shown, services
 * that the app starts are created and started (bound ones Robolectric binds for real), activities that it
 * starts come to the front, the :rustdesk process runs ({@link RustDeskProcess}), the user's input and the
 * pages of other apps go through {@link HostInput}, and the main looper runs in real time. In the normal test run it stops once the
 * device has logged in and subscribed to its command topic (at most a minute) and checks both;
 * stubs/start.sh runs it for -Ddms.start.seconds (0: until target/start/stop appears).
 * A PNG of the front screen and the app's log go to target/start at the end and whenever
 * target/start/screenshot appears.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DmsStartTest {
    private static final File WORK = new File("target/start");
    private static final int SERVER_PORT = Integer.parseInt(System.getenv().getOrDefault("DMS_SERVER_PORT", "18443"));
    private static final String MQTT_PORT = System.getenv().getOrDefault("DMS_MQTT_PORT", "18883");

    private static DmsStartTest running;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Activity> paused = new HashSet<>();
    private final Set<Activity> stopped = new HashSet<>();
    private int startId;
    /** The app's task is behind the home screen (moveTaskToBack), kept. */
    private boolean behind;
    private final HostInput input = new HostInput(WORK, this::cover, () -> uncover(behind ? null : activities.peek()));
    private final RustDeskProcess rustdesk = new RustDeskProcess();

    /**
     * The device as it is before the app starts: its serial (which the SysApi stand-in reads), what it keeps
     * between runs (StartDevice: data, shared storage, boot count), an ethernet network, its vendor SysApi
     * service (the stand-in connects when that package is installed) and the ext_proxy system service.
     */
    @Implements(DMSApplication.class)
    public static class DeviceBeforeStart extends ShadowApplication {
        @RealObject
        private DMSApplication app;

        @Implementation
        protected void onCreate() {
            System.setProperty("sysapi.serial", "DMSSTART0001");
            StartDevice.boot(app, "https://oss-stub.test:" + SERVER_PORT);
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
            shadowOf(ethernet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ethernet);
            PackageInfo sysApiService = new PackageInfo();
            sysApiService.packageName = "com.paydevice.system.sysapiservice";
            shadowOf(app.getPackageManager()).installPackage(sysApiService);
            ShadowServiceManager.addBinderService(IBinderPool.SERVICE_NAME, IBinderPool.class, new ExtProxyService());
            reflector(Start.class, app).onCreate();
        }
    }

    @ForType(DMSApplication.class)
    interface Start {
        @Direct
        void onCreate();
    }

    /** The display's part in a screen capture: the projection's virtual display shows the screen as it is. */
    @Implements(MediaProjection.class)
    public static class ScreenMirror {
        @RealObject
        private MediaProjection projection;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            CountDownLatch drawn = new CountDownLatch(1);
            // Robolectric's ImageReader takes what its Surface's hardware canvas draws (a software canvas stays 0×0).
            new Handler(Looper.getMainLooper()).post(() -> {
                Canvas canvas = surface.lockHardwareCanvas();
                canvas.drawBitmap(running.screen(), null, new Rect(0, 0, width, height), null);
                surface.unlockCanvasAndPost(canvas);
                drawn.countDown();
            });
            try {
                drawn.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            return reflector(Projection.class, projection).createVirtualDisplay(name, width, height, dpi, flags,
                    surface, callback, handler);
        }
    }

    @ForType(MediaProjection.class)
    interface Projection {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                            Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    @Test
    @Config(shadows = {DeviceBeforeStart.class, StartDevice.SharedStorage.class, StartDevice.ArchiveSigners.class,
            StartDevice.DownloadsProcess.class, ScreenMirror.class}, qualifiers = "w800dp-h1280dp")
    public void deviceLogsInAndSubscribesToItsCommandTopic() throws Exception {
        running = this;
        String seconds = System.getProperty("dms.start.seconds");
        long limit = seconds == null ? 60 : Long.parseLong(seconds);
        long end = limit == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + 1000L * limit;
        WORK.mkdirs();
        new File(WORK, "stop").delete();
        host("broker");
        DmsServerStub server = new DmsServerStub(new File("stubs/server-data"), new File(WORK, "server"));
        server.start(SERVER_PORT);
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        input.restore();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = System.nanoTime();
        String sn = "";
        boolean started = false;
        try {
            while (System.currentTimeMillis() < end && !new File(WORK, "stop").exists()) {
                rustdesk.keep(app);
                File environment = new File(WORK, "environment");
                String mqtt = environment.isFile() ? new String(Files.readAllBytes(environment.toPath()), StandardCharsets.UTF_8).trim() : "";
                if (!started && !LibAppUtils.getSn().isEmpty() || environment.delete()) {
                    // Once the device knows its SN, and again when target/start/environment appears (with the
                    // broker's URL, or empty for the first one), what the environment dialog saves: the stand-in
                    // server and the broker, by their host names. Then, the first time, the launcher activity,
                    // or for a boot (dms.start.boot) BOOT_COMPLETED with no screen of the app opened.
                    assertTrue(ConfigUtil.saveDialogConfig(app, new CoreHttpEnvConfig(
                            "https://dms-stub.test:" + SERVER_PORT + "/api/", "https://oss-stub.test:" + SERVER_PORT + "/",
                            mqtt.isEmpty() ? "ssl://dms-stub.test:" + MQTT_PORT : mqtt, "dms-device", "dms-stub")));
                    if (!started && Boolean.getBoolean("dms.start.boot")) {
                        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
                    } else if (!started) {
                        launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                    }
                    started = true;
                }
                if (started) {
                    drive(app);
                }
                long now = System.nanoTime();
                looper.idleFor(Duration.ofNanos(now - last));
                last = now;
                if (sn.isEmpty() && subscribed(LibAppUtils.getSn())) {
                    sn = LibAppUtils.getSn();
                    Files.write(new File(WORK, "sn").toPath(), sn.getBytes(StandardCharsets.UTF_8));
                    System.out.println("DMS start: device " + sn + " subscribed to /DMS/PAD/" + sn);
                }
                if (seconds == null && !sn.isEmpty() && loggedIn(server)) {
                    end = Math.min(end, System.currentTimeMillis() + 4000L);
                }
                if (new File(WORK, "screenshot").delete()) {
                    snapshot();
                }
                Thread.sleep(20);
            }
        } finally {
            snapshot();
            StartDevice.shutDown();
            MyMqttHelper.resetForConfigurationChange();
            server.stop();
            host("stop");
            System.clearProperty("robolectric.bindRealServices");
            System.clearProperty("sysapi.serial");
        }
        assertTrue("token call in " + server.requests(), loggedIn(server));
        assertTrue("subscription in target/start/broker.log", !sn.isEmpty());
    }

    private static boolean loggedIn(DmsServerStub server) {
        return server.requests().stream().anyMatch(r -> r.path.endsWith("oauth2/token") && r.status == 200);
    }

    private static boolean subscribed(String sn) throws IOException {
        return !sn.isEmpty() && new String(Files.readAllBytes(new File(WORK, "broker.log").toPath()),
                StandardCharsets.UTF_8).contains("\t/DMS/PAD/" + sn + " (QoS 1)");
    }

    private static void host(String command) throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/start.sh", command).inheritIO().start().waitFor());
    }

    /** The system's part: started and stopped services, started and finished activities. */
    private void drive(Application app) throws Exception {
        ShadowApplication system = shadowOf(app);
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            ComponentName component = resolve(app, intent, false);
            if (component == null) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(component.getClassName());
            if (service == null) {
                service = Robolectric.buildService(
                        Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                services.put(component.getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            ComponentName component = resolve(app, intent, false);
            ServiceController<? extends Service> service = component == null ? null : services.remove(component.getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Intent intent; (intent = system.getNextStartedActivity()) != null; ) {
            launch(app, intent);
        }
        boolean frontFinished = !activities.isEmpty() && activities.peek().get().isFinishing();
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> activity = it.next();
            if (activity.get().isFinishing()) {
                it.remove();
                close(activity);
            }
        }
        if (frontFinished && !activities.isEmpty() && !behind) {
            uncover(activities.peek());
        }
        if (activities.stream().anyMatch(activity -> shadowOf(activity.get()).isTaskMovedToBack())) {
            // The task goes behind the home screen and is kept: its activities paused, then stopped.
            behind = true;
            for (ActivityController<? extends Activity> activity : activities) {
                ReflectionHelpers.setField(shadowOf(activity.get()), "isTaskMovedToBack", false);
                if (paused.add(activity.get())) {
                    activity.pause();
                }
                if (stopped.add(activity.get())) {
                    activity.stop();
                }
            }
        }
        input.step(base());
    }

    /**
     * An activity of the app comes to the front, over the one there (which stays visible under a translucent
     * one); an instance already in the stack gets the intent instead when its launch mode or the flags say so.
     */
    private void launch(Application app, Intent intent) throws Exception {
        ComponentName component = resolve(app, intent, true);
        if (component == null) {
            input.open(intent, activities.isEmpty() ? null : activities.peek().get());
            return;
        }
        behind = false;
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && !activities.isEmpty()
                && activities.getLast().get().getComponentName().equals(component)) {
            // From the home screen, the kept task comes back to the front as it was: the visible activities
            // started again, the top one resumed.
            for (ActivityController<? extends Activity> activity : activities) {
                if (stopped.remove(activity.get())) {
                    activity.restart();
                }
                if (!translucent(activity.get())) {
                    break;
                }
            }
            uncover(activities.peek());
            return;
        }
        ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
        boolean anywhere = info.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean top = anywhere || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        ActivityController<? extends Activity> existing = activities.stream().limit(anywhere ? activities.size() : top ? 1 : 0)
                .filter(activity -> activity.get().getClass().getName().equals(component.getClassName()))
                .findFirst().orElse(null);
        if (existing != null) {
            while (activities.peek() != existing) {
                close(activities.pop());
            }
            existing.newIntent(intent);
            uncover(existing);
            return;
        }
        ActivityController<? extends Activity> below = activities.peek();
        if (below != null && paused.add(below.get())) {
            below.pause();
        }
        activities.push(Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup());
        shadowOf(activities.peek().get()).setIsTaskRoot(below == null);
        if (below != null && !translucent(activities.peek().get()) && stopped.add(below.get())) {
            below.stop();
        }
    }

    /** Another app's page comes over the front activity: paused under it, and stopped unless the page is a dialog. */
    private void cover(boolean dialog) {
        ActivityController<? extends Activity> front = activities.peek();
        if (front != null && paused.add(front.get())) {
            front.pause();
        }
        if (front != null && !dialog && stopped.add(front.get())) {
            front.stop();
        }
    }

    private void uncover(ActivityController<? extends Activity> activity) {
        if (activity == null) {
            return;
        }
        if (stopped.remove(activity.get())) {
            activity.restart();
        }
        if (paused.remove(activity.get())) {
            activity.resume();
        }
    }

    private void close(ActivityController<? extends Activity> activity) {
        if (!paused.remove(activity.get())) {
            activity.pause();
        }
        if (!stopped.remove(activity.get())) {
            activity.stop();
        }
        activity.destroy();
    }

    /** Whether the activity under it stays visible: a translucent or floating (dialog) window, as Android has it. */
    private static boolean translucent(Activity activity) {
        TypedArray style = activity.obtainStyledAttributes(
                new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        try {
            return style.getBoolean(0, false) || style.getBoolean(1, false);
        } finally {
            style.recycle();
        }
    }

    /** The app's own component for an intent, or null for another app's (the system's pages, see HostInput). */
    private static ComponentName resolve(Application app, Intent intent, boolean activity) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            PackageManager pm = app.getPackageManager();
            ResolveInfo info = activity ? pm.resolveActivity(intent, 0) : pm.resolveService(intent, 0);
            component = info == null ? null : activity
                    ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                    : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        return component != null && component.getPackageName().equals(app.getPackageName()) ? component : null;
    }

    /** The decor of the topmost opaque activity (the bottom one when all are translucent), or null (none, or behind). */
    private View base() {
        return activities.isEmpty() || behind ? null : activities.stream().filter(activity -> !translucent(activity.get()))
                .findFirst().orElse(activities.getLast()).get().getWindow().getDecorView();
    }

    /** The front screen as the display shows it. */
    private Bitmap screen() {
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The home screen, plain, under the topmost opaque activity's window (or under the app's floating pages
        // when none is open) and the windows over it, each centred as a dialog is.
        canvas.drawColor(Color.DKGRAY);
        View front = base();
        for (View window : front == null ? new ArrayList<View>() : HostInput.windows(front)) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (window != front && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** The front screen as target/start/screen.png, and the app's log so far as target/start/app.log. */
    private void snapshot() throws IOException {
        Bitmap bitmap = screen();
        try (FileOutputStream out = new FileOutputStream(new File(WORK, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter log = new PrintWriter(new File(WORK, "app.log"), "UTF-8")) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                log.println("VDIWEA".charAt(Math.max(0, Math.min(5, item.type - 2))) + "/" + item.tag + ": " + item.msg);
                if (item.throwable != null) {
                    item.throwable.printStackTrace(log);
                }
            }
        }
    }
}
