/*
 * Stand-in for the device vendor's SysApi SDK (a device service, not served by any registry). It
 * plays the device: creating it binds the vendor service, which connects only when the service
 * package com.paydevice.system.sysapiservice is installed. Each request is recorded as a line
 * "sysapi <request> <args>" in the file named by the environment variable DMS_DEVICE_LOG (default
 * target/device-calls.log), the same record the shell stand-ins in stubs/shell keep, and answers come
 * through the ISysApiCallback on a service thread, as binder callbacks do. Nothing is really rebooted,
 * wiped, upgraded or installed.
 */
package com.paydevice.sdk.sysapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SysApi {
    /** Result of onAppInstallResult for an accepted package; failures are negative. */
    public static final int INSTALL_SUCCEEDED = 0;
    public static final int INSTALL_FAILED = -1;
    /** onSystemUpdateError code for an upgrade that failed. */
    public static final int UPDATE_FAILED = 225;
    private static final String SERVICE_PACKAGE = "com.paydevice.system.sysapiservice";
    private static final long GB = 1024L * 1024L * 1024L;
    private static final ExecutorService SERVICE_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sysapi-service");
        thread.setDaemon(true);
        return thread;
    });

    private final ISysApiCallback callback;

    /** Binds the vendor service; onConnectedCallback follows once it is bound. */
    public SysApi(Context context, ISysApiCallback callback) {
        this.callback = callback;
        record("bind");
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException absent) {
            installed = false;
        }
        if (installed) {
            SERVICE_THREAD.execute(callback::onConnectedCallback);
        }
    }

    public String getSerialNumber() {
        record("getSerialNumber");
        String serial = System.getProperty("sysapi.serial", Build.SERIAL);
        return serial == null ? "" : serial;
    }

    /** Total memory in whole GB, rounded up as the device is sold; 0 when unknown. */
    public int getTotalMemory() {
        record("getTotalMemory");
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("MemTotal:")) {
                    long kb = Long.parseLong(line.replaceAll("[^0-9]", ""));
                    return (int) ((kb * 1024L + GB - 1) / GB);
                }
            }
        } catch (IOException | NumberFormatException unknown) {
            return 0;
        }
        return 0;
    }

    /** Total data storage in whole GB, rounded up; 0 when unknown. */
    public int getTotalStorage() {
        record("getTotalStorage");
        long bytes = new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        return (int) ((bytes + GB - 1) / GB);
    }

    public void setScreenBrightness(int brightness) {
        record("setScreenBrightness " + brightness);
    }

    public void reboot() {
        record("reboot");
    }

    public void systemRecovery() {
        record("systemRecovery");
    }

    /** Answers onSystemUpdateError(UPDATE_FAILED) for a package it cannot read. */
    public void systemUpgrade(String path) {
        record("systemUpgrade " + path);
        boolean readable = path != null && new File(path).canRead();
        SERVICE_THREAD.execute(() -> {
            if (readable) {
                callback.onSystemUpdateProgress(100);
            } else {
                callback.onSystemUpdateError(UPDATE_FAILED);
            }
        });
    }

    /** Answers onAppInstallResult: INSTALL_SUCCEEDED for a readable file, else INSTALL_FAILED. */
    public void installApp(String path) {
        record("installApp " + path);
        boolean readable = path != null && new File(path).canRead();
        SERVICE_THREAD.execute(() -> callback.onAppInstallResult(readable ? INSTALL_SUCCEEDED : INSTALL_FAILED));
    }

    private static synchronized void record(String request) {
        String target = System.getenv("DMS_DEVICE_LOG");
        File file = new File(target == null || target.isEmpty() ? "target/device-calls.log" : target);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (Writer writer = new FileWriter(file, true)) {
            writer.write("sysapi " + request + "\n");
        } catch (IOException ignored) {
            // The record is only a trace of the requests; the device answers regardless.
        }
    }
}
