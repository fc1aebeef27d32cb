package com.selvero.xyxpos.dms;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;

import com.selvero.stub.server.DmsServerStub;
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfig;
import com.selvero.xyxpos.dms.retrofit.http.RetrofitFactory;
import com.selvero.xyxpos.dms.service.DMSActionService;
import com.selvero.xyxpos.dms.util.ConfigUtil;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The server stand-in as the app's environment, and waiting on the app's own threads. */
public final class DmsTestSupport {
    private DmsTestSupport() {
    }

    /** Starts the stand-in and saves it as the environment, as the environment dialog does. */
    public static DmsServerStub server() throws Exception {
        // As on a device: shared storage, the calling uid mapping to the app
        // (Environment.isExternalStorageManager), notifications allowed.
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Binder.getCallingUid(), app.getPackageName());
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // No :rustdesk process runs here: the remote-desktop host binds as a bare binder.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RustDeskHostService.class), new Binder());
        DmsServerStub server = new DmsServerStub(new File("stubs/server-data"),
                Files.createTempDirectory("dms-server").toFile());
        server.start(0);
        ConfigUtil.saveDialogConfig(app, new CoreHttpEnvConfig(
                "https://dms-stub.test:" + server.port() + "/api/", "https://oss-stub.test:" + server.port() + "/",
                "", "", ""));
        RetrofitFactory.reset();
        return server;
    }

    private static final List<ServiceController<DMSActionService>> SERVICES = new ArrayList<>();

    /** Starts DMSActionService and waits until the device is logged in. */
    public static void login() {
        startService();
        waitFor(() -> DMSApplication.instance.isLogin);
    }

    /** Starts DMSActionService; stopServices ends it, so that it takes no later test's events. */
    public static void startService() {
        SERVICES.add(Robolectric.buildService(DMSActionService.class).create().startCommand(0, 1));
    }

    public static void stopServices() {
        for (ServiceController<DMSActionService> service : SERVICES) service.destroy();
        SERVICES.clear();
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
