/*
 * Builds JSON snapshots of device capabilities and state. Every field goes through read(), which
 * stores the value or records READ_FAILED under errors, so one failing probe does not stop the
 * others. read(Context) nests the vendor block from vendor() and Android display, power and
 * settings readings. It adds every SystemConfigOperation plus two boot-logo names marked RESERVED,
 * and a fixed list of workflow names. Objects use fastjson's ordered flag, so keys keep insertion
 * order.
 */
package com.selvero.xyxpos.dms.system;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.sysapi.SysApiManager;

import java.util.TimeZone;
import java.util.concurrent.Callable;

public final class SystemCapabilitySnapshot {
    public static final String SERVICE_PACKAGE = "com.paydevice.system.sysapiservice";

    private SystemCapabilitySnapshot() {
    }

    /**
     * installed is false, not an error, when the package is absent; bound comes from
     * SysApiManager; read errors sit in this same object under errors.
     */
    public static JSONObject vendor(Context context) {
        JSONObject values = new JSONObject(true);
        JSONObject errors = new JSONObject(true);
        read(values, errors, "installed", () -> {
            try {
                context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException absent) {
                return false;
            }
        });
        read(values, errors, "bound", () -> SysApiManager.getInstance(context).isSysApiAvailable());
        values.put("errors", errors);
        return values;
    }

    public static JSONObject read(Context context) {
        JSONObject root = new JSONObject(true);
        JSONObject nativeState = new JSONObject(true);
        JSONObject errors = new JSONObject(true);
        root.put("schemaVersion", 1);
        // Wall-clock milliseconds at the moment the snapshot was built.
        root.put("observedAt", System.currentTimeMillis());
        root.put("sysApi", vendor(context));
        root.put("readbackSource", "ANDROID");
        read(nativeState, errors, "display", () -> {
            DisplayManager manager = context.getSystemService(DisplayManager.class);
            // A missing service throws, so the field is reported as failed instead of being
            // written as null.
            if (manager == null) throw new IllegalStateException("DisplayManager unavailable");
            Display display = manager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) throw new IllegalStateException("Primary display unavailable");
            DisplayMetrics metrics = new DisplayMetrics();
            // Real metrics give the full display size rather than the area left for app windows.
            display.getRealMetrics(metrics);
            JSONObject value = new JSONObject(true);
            value.put("displayId", Display.DEFAULT_DISPLAY);
            // getRotation returns 0 to 3, one per quarter turn, so ROTATION_270 (3) becomes 270.
            value.put("rotationDegrees", display.getRotation() * 90);
            value.put("width", metrics.widthPixels);
            value.put("height", metrics.heightPixels);
            value.put("densityDpi", metrics.densityDpi);
            return value;
        });
        read(nativeState, errors, "interactive", () -> {
            PowerManager manager = context.getSystemService(PowerManager.class);
            if (manager == null) throw new IllegalStateException("PowerManager unavailable");
            return manager.isInteractive();
        });
        // getInt throws when the setting is absent, which read() turns into READ_FAILED.
        read(nativeState, errors, "brightnessRaw", () -> Settings.System.getInt(
                context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // Any nonzero setting value counts as enabled.
        read(nativeState, errors, "autoTime", () ->
                Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME) != 0);
        read(nativeState, errors, "autoTimeZone", () ->
                Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) != 0);
        read(nativeState, errors, "timeZone", () -> TimeZone.getDefault().getID());
        // Evaluated against a context built from the system resources' configuration rather than
        // the caller's.
        read(nativeState, errors, "use24Hour", () -> DateFormat.is24HourFormat(context.createConfigurationContext(
                android.content.res.Resources.getSystem().getConfiguration())));
        root.put("nativeState", nativeState);
        root.put("errors", errors);
        JSONObject configurations = new JSONObject(true);
        // All entries are placeholders; this snapshot reports no per-operation support.
        for (SystemConfigOperation operation : SystemConfigOperation.values())
            configurations.put(operation.name(), "RESERVED");
        configurations.put("BOOT_LOGO_SET", "RESERVED");
        configurations.put("BOOT_LOGO_RESET", "RESERVED");
        root.put("configurations", configurations);
        JSONArray workflows = new JSONArray();
        String[] types = {"DEVICE_BRIGHTNESS_ADJUSTMENT", "DEVICE_MEDIA_VOLUME", "DEVICE_NOTICE_VOLUME",
                "DEVICE_ALARM_CLOCK_VOLUME", "DEVICE_APK_ACTION", "DEVICE_RESTART", "DEVICE_SHUTDOWN",
                "DEVICE_RECOVERY_FACTORY", "FIRMWARE_UPGRADE", "FIRMWARE_BATCH_UPGRADE"};
        for (String type : types) workflows.add(type);
        root.put("existingWorkflows", workflows);
        return root;
    }

    /**
     * LinkageError is caught too, so an API missing on the device also lands in errors instead of
     * ending the snapshot.
     */
    private static void read(JSONObject target, JSONObject errors, String field,
                             Callable<?> source) {
        try {
            target.put(field, source.call());
        } catch (Exception | LinkageError error) {
            errors.put(field, "READ_FAILED");
            CoreLogger.e("DmsSysApi", "系统能力读取失败 field=" + field, error);
        }
    }
}
