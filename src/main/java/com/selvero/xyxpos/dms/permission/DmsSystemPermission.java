/*
 * Lists the system permissions the DMS asks for, and for each one gives its runtime permission
 * names, how its grant state is checked and which settings page to open. BLUETOOTH below Android
 * 12, NOTIFICATIONS below Android 13 and the special-access permissions have no runtime permission
 * names, so they are granted only through a settings page.
 */
package com.selvero.xyxpos.dms.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.selvero.xyxpos.core.permission.CorePermissionDefaults;
import com.selvero.xyxpos.core.permission.CorePermissionManager;

import java.util.Collections;
import java.util.List;

public enum DmsSystemPermission {
    BLUETOOTH, NOTIFICATIONS, OVERLAY, PUBLIC_STORAGE, WRITE_SETTINGS, NOTIFICATION_POLICY;

    /**
     * BLUETOOTH_CONNECT applies from API 31 and POST_NOTIFICATIONS from API 33. Only
     * PUBLIC_STORAGE takes its list from CorePermissionDefaults, and any other case gets an empty
     * list.
     */
    public List<String> runtimePermissions() {
        if (this == BLUETOOTH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return Collections.singletonList(Manifest.permission.BLUETOOTH_CONNECT);
        if (this == NOTIFICATIONS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS);
        if (this == PUBLIC_STORAGE) return CorePermissionDefaults.getPublicFileReadWritePermissions();
        return Collections.emptyList();
    }

    /**
     * Each current constant returns from its own CorePermissionManager check, and areGranted is
     * used only for a constant without one.
     */
    public boolean granted(Context context) {
        if (this == OVERLAY) return CorePermissionManager.canDrawOverlays(context);
        if (this == PUBLIC_STORAGE) return CorePermissionManager.canAccessPublicFiles(context);
        if (this == WRITE_SETTINGS) return CorePermissionManager.canWriteSettings(context);
        if (this == NOTIFICATION_POLICY) return CorePermissionManager.canAccessNotificationPolicy(context);
        if (this == NOTIFICATIONS) return CorePermissionManager.canPostNotifications(context);
        if (this == BLUETOOTH) return CorePermissionManager.canConnectBluetooth(context);
        return CorePermissionManager.areGranted(context, runtimePermissions());
    }

    /**
     * Returns the result of the CorePermissionManager call that opens the page. PUBLIC_STORAGE
     * below Android 11, BLUETOOTH and NOTIFICATIONS all fall through to the app details page.
     */
    public boolean openSettings(Context context) {
        if (this == OVERLAY) {
            return CorePermissionManager.startActivitySafely(context,
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName())));
        }
        if (this == PUBLIC_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return CorePermissionManager.openManageAllFilesSettings(context);
        }
        if (this == WRITE_SETTINGS) return CorePermissionManager.openWriteSettings(context);
        if (this == NOTIFICATION_POLICY) return CorePermissionManager.openNotificationPolicySettings(context);
        return CorePermissionManager.openApplicationDetailsSettings(context);
    }
}
