package com.selvero.xyxpos.core.permission;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.List;

/**
 * Checks runtime permissions and special access, and opens the system pages that grant them. The
 * open methods return false when no page could be started.
 */
public final class CorePermissionManager {
    private CorePermissionManager() {}

    public static boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** An empty list counts as granted. */
    public static boolean areGranted(Context context, List<String> permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) return false;
        }
        return true;
    }

    public static void requestRuntimePermissionsForResult(Activity activity, List<String> permissions, int requestCode) {
        activity.requestPermissions(permissions.toArray(new String[0]), requestCode);
    }

    /** From Android R on this is the all-files access; before it, the storage permissions. */
    public static boolean canAccessPublicFiles(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return areGranted(context, CorePermissionDefaults.getPublicFileReadWritePermissions());
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean canWriteSettings(Context context) {
        return Settings.System.canWrite(context);
    }

    public static boolean canAccessNotificationPolicy(Context context) {
        return context.getSystemService(NotificationManager.class).isNotificationPolicyAccessGranted();
    }

    /** From Android T on the runtime permission is needed too; notifications must be enabled. */
    public static boolean canPostNotifications(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || isGranted(context, Manifest.permission.POST_NOTIFICATIONS))
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Before Android S, Bluetooth connections need no runtime permission. */
    public static boolean canConnectBluetooth(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Before Android O, installs from unknown sources are a system-wide setting. */
    public static boolean canInstallPackages(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    /** Opens this app's all-files access page, or the general list where that page is missing. */
    public static boolean openManageAllFilesSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return openApplicationDetailsSettings(context);
        return startActivitySafely(context, new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri(context)))
                || startActivitySafely(context, new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
    }

    public static boolean openInstallPackageSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return startActivitySafely(context, new Intent(Settings.ACTION_SECURITY_SETTINGS));
        return startActivitySafely(context, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri(context)));
    }

    public static boolean openWriteSettings(Context context) {
        return startActivitySafely(context, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri(context)));
    }

    public static boolean openNotificationPolicySettings(Context context) {
        return startActivitySafely(context, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    }

    public static boolean openApplicationDetailsSettings(Context context) {
        return startActivitySafely(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)));
    }

    /**
     * Starts the intent and returns false instead of throwing when no activity takes it or the
     * start is refused. Outside an activity the intent gets a new task.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            Log.w("CorePermission", "cannot start " + intent, e);
            return false;
        }
    }

    private static Uri packageUri(Context context) {
        return Uri.parse("package:" + context.getPackageName());
    }
}
