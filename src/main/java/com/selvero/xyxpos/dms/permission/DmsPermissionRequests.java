/*
 * Tracks which system permissions are being requested, refused, or need the settings page, and
 * routes each request through DmsAuthorizationLauncher under the key "system:<NAME>" with a
 * two-minute timeout. request and retryDenied queue a permission page unless the permission is
 * already granted, and cancel forgets a permission entirely. complete, called on the caller's
 * thread, rechecks the real grant state, updates the sets, cancels any queued page and posts a
 * DmsPermissionResult on the EventBus.
 */
package com.selvero.xyxpos.dms.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.selvero.xyxpos.dms.ui.SystemPermissionActivity;

import java.util.EnumSet;

import org.greenrobot.eventbus.EventBus;

/**
 * PENDING holds permissions awaiting a result, DENIED those refused in this cycle, and SETTINGS
 * those denied for good in the runtime dialog, which the settings page asks for next.
 */
public final class DmsPermissionRequests {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final EnumSet<DmsSystemPermission> PENDING = EnumSet.noneOf(DmsSystemPermission.class);
    private static final EnumSet<DmsSystemPermission> DENIED = EnumSet.noneOf(DmsSystemPermission.class);
    private static final EnumSet<DmsSystemPermission> SETTINGS = EnumSet.noneOf(DmsSystemPermission.class);
    private DmsPermissionRequests() {}
    public static void request(Context context, DmsSystemPermission permission) {
        Context appContext = context.getApplicationContext();
        MAIN.post(() -> {
            // Already granted: complete clears the sets, cancels any queued page and still posts a
            // granted result.
            if (permission.granted(appContext)) { complete(appContext, permission, false); return; }
            // A permission refused in this cycle waits for retryDenied. One still pending is queued
            // again, since its page may have expired; the launcher drops it while that page waits.
            if (!PENDING.add(permission) && DENIED.contains(permission)) return;
            enqueue(appContext, permission);
        });
    }
    /**
     * The validity supplier is checked when queued and again before opening, so a permission later
     * marked DENIED or cancelled is dropped instead of shown.
     */
    private static void enqueue(Context context, DmsSystemPermission permission) {
        DmsAuthorizationLauncher.launch(context, new Intent(context, SystemPermissionActivity.class)
                .putExtra("permission", permission.name()), key(permission), 120_000L,
                () -> PENDING.contains(permission) && !DENIED.contains(permission));
    }
    /**
     * Copies PENDING first, because complete changes it during the loop. Clearing DENIED makes the
     * validity check pass again for the re-queued page.
     */
    public static void retryDenied(Context context) {
        MAIN.post(() -> {
            for (DmsSystemPermission permission : EnumSet.copyOf(PENDING)) {
                if (permission.granted(context)) complete(context, permission, false);
                else { DENIED.remove(permission); enqueue(context, permission); }
            }
        });
    }
    public static boolean needsSettings(DmsSystemPermission permission) { return SETTINGS.contains(permission); }
    public static void cancel(DmsSystemPermission permission) {
        MAIN.post(() -> { PENDING.remove(permission); DENIED.remove(permission); SETTINGS.remove(permission); DmsAuthorizationLauncher.cancel(key(permission)); });
    }
    /**
     * permanentlyDenied only matters when the permission is still not granted. For example, a
     * permanent refusal puts the permission in all three sets, so a later request returns early
     * and needsSettings becomes true.
     */
    public static void complete(Context context, DmsSystemPermission permission, boolean permanentlyDenied) {
        boolean granted = permission.granted(context); DmsAuthorizationLauncher.cancel(key(permission));
        if (granted) { PENDING.remove(permission); DENIED.remove(permission); SETTINGS.remove(permission); }
        else { PENDING.add(permission); DENIED.add(permission); if (permanentlyDenied) SETTINGS.add(permission); }
        // Posted for both outcomes, so subscribers must check granted.
        EventBus.getDefault().post(new DmsPermissionResult(permission, granted));
    }
    private static String key(DmsSystemPermission permission) { return "system:" + permission.name(); }
}
