/*
 * Works out the firmware policy once per process and keeps it in a static volatile field. load()
 * is synchronized, so parallel first calls parse only once. The file is read only when the app has
 * a system flag and the same signature as the "android" package. In every other case the result is
 * REGULAR, and that result is cached too. A thrown exception returns REGULAR without caching it.
 */
package com.selvero.xyxpos.dms.firmware;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.selvero.xyxpos.core.log.CoreLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Loads the policy file only for system apps signed with the platform key and
 * caches the result after a successful load.
 */
public final class DmsFirmwarePolicyLoader {

    public static final String POLICY_PATH = "/system/etc/dms/firmware.properties";
    private static volatile DmsFirmwarePolicy current;

    private DmsFirmwarePolicyLoader() {
    }

    public static synchronized DmsFirmwarePolicy load(Context context) {
        if (current != null) {
            return current;
        }
        DmsFirmwarePolicy policy = DmsFirmwarePolicy.REGULAR;
        try {
            // Either flag counts, so a system app installed as an update still passes.
            boolean system = (context.getApplicationInfo().flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            // SIGNATURE_MATCH means this package is signed with the same certificate as the
            // "android" system package.
            boolean platform = context.getPackageManager().checkSignatures(
                    "android", context.getPackageName()) == PackageManager.SIGNATURE_MATCH;
            File file = new File(POLICY_PATH);
            // A missing file leaves REGULAR, which is then cached. A file added later only takes
            // effect in a new process.
            if (system && platform && file.isFile()) {
                try (InputStreamReader reader = new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8)) {
                    // true is passed because the platform signature was already checked above. Any
                    // parse error goes to the catch block.
                    policy = DmsFirmwarePolicy.parse(reader, context.getPackageName(), true);
                }
            }
            CoreLogger.i("DmsFirmware", "固件策略加载 package=" + context.getPackageName()
                    + " system=" + system + " platformSigned=" + platform
                    + " managed=" + policy.managed
                    + " maintenanceDefault=" + policy.remoteMaintenanceDefault
                    + " unattended=" + policy.unattendedRemoteControl);
        } catch (Exception exception) {
            CoreLogger.e("DmsFirmware", "固件策略读取失败 path=" + POLICY_PATH, exception);
            // Not cached, so a later call tries again
            return DmsFirmwarePolicy.REGULAR;
        }
        current = policy;
        return current;
    }
}
