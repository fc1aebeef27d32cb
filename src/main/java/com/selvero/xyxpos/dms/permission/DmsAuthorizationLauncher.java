/*
 * Keeps authorization-page intents queued by key and opens them one at a time, only while a
 * DMSPermissionActivity is resumed, focused and reports that it can launch. launch posts a request
 * to the main thread, schedules its removal at the timeout and calls drain. If nothing opens, it
 * posts a notification whose tap intent carries a dms-auth URI naming the key, and asks for the
 * notification permission when it is missing. After a page opens, the launching flag blocks
 * further drains until onPermissionPageResumed clears it. drainForeground retries later, and
 * acknowledge and cancel drop a request and its notification.
 */
package com.selvero.xyxpos.dms.permission;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.selvero.xyxpos.core.permission.CorePermissionManager;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.ui.DMSPermissionActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

public final class DmsAuthorizationLauncher {
    /**
     * Every read and write of REQUESTS runs in a task posted to this handler, so the map is only
     * touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String CHANNEL = "dms_authorization";
    /**
     * Holds one request per key, kept in insertion order, so drain tries the oldest request first.
     */
    private static final LinkedHashMap<String, Request> REQUESTS = new LinkedHashMap<>();
    /**
     * Set when drain opens a page and cleared only by onPermissionPageResumed; while it is set,
     * drain opens nothing.
     */
    private static boolean launching;
    private DmsAuthorizationLauncher() {}
    /**
     * Always returns true, because the work runs later on the main thread. If valid is false at
     * that point, or the key is already queued, the call does nothing, so a duplicate keeps the
     * earlier request and its deadline. timeout is in milliseconds and sets both the deadline and
     * the removal timer.
     */
    public static boolean launch(Context context, Intent intent, String key, long timeout, BooleanSupplier valid) {
        final Context appContext = context.getApplicationContext();
        MAIN.post(() -> {
            if (!valid.getAsBoolean() || REQUESTS.get(key) != null) return;
            Request request = new Request(appContext, intent, key, SystemClock.elapsedRealtime() + timeout, valid);
            REQUESTS.put(key, request);
            // The timer removes this exact object, so a newer request queued under the same key
            // after this one expired survives.
            MAIN.postDelayed(() -> remove(request), timeout);
            if (!drain()) {
                notifyRequest(request);
                // Without notification permission, notifyRequest posts nothing, so the request
                // waits for a foreground drain while the permission is asked for.
                if (!DmsSystemPermission.NOTIFICATIONS.granted(appContext)) DmsPermissionRequests.request(appContext, DmsSystemPermission.NOTIFICATIONS);
            }
        });
        return true;
    }
    /**
     * Meant to be called when the app returns to the foreground, so queued requests that only had
     * a notification get opened.
     */
    public static void drainForeground() { MAIN.post(DmsAuthorizationLauncher::drain); }
    public static void onPermissionPageResumed() { launching = false; }
    public static boolean isLaunching() { return launching; }
    public static void acknowledge(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null && "dms-auth".equals(data.getScheme())) cancel(data.getLastPathSegment());
    }
    /**
     * Returns true only when one page was started. It iterates over a copy because remove changes
     * the map. Expired or no-longer-valid requests are removed along the way.
     */
    private static boolean drain() {
        Activity activity = DMSApplication.instance == null ? null : DMSApplication.instance.getResumedActivity();
        if (launching || DmsRemoteAuthorizationLauncher.isLaunching()
                || !(activity instanceof DMSPermissionActivity)
                || !activity.hasWindowFocus() || !((DMSPermissionActivity) activity).canLaunchSystemAuthorization()) return false;
        for (Request request : new ArrayList<>(REQUESTS.values())) {
            if (SystemClock.elapsedRealtime() >= request.deadline || !request.valid.getAsBoolean()) { remove(request); continue; }
            // A request whose page fails to start stays queued for a later drain, and the next
            // request is tried.
            if (!CorePermissionManager.startActivitySafely(activity, request.intent)) { Log.e("DmsAuthorization", "无法打开授权页 key=" + request.key + " intent=" + request.intent); continue; }
            // Stops after one page, so the next request waits until onPermissionPageResumed clears
            // the flag and drain runs again.
            launching = true;
            remove(request);
            return true;
        }
        return false;
    }
    private static void notifyRequest(Request request) {
        // Returning without a notification leaves the request in the map, so it can still be
        // opened by a foreground drain.
        if (!DmsSystemPermission.NOTIFICATIONS.granted(request.context)) { Log.w("DmsAuthorization", "通知不可用，保留到 DMS 前台 key=" + request.key); return; }
        NotificationManager manager = (NotificationManager) request.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id keeps the user's importance setting, so
            // reading it back shows whether the user turned it off.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, request.context.getString(R.string.dms_system_authorization), NotificationManager.IMPORTANCE_DEFAULT));
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
            if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) { Log.w("DmsAuthorization", "授权通知渠道关闭，保留前台入口 key=" + request.key); return; }
        }
        // The copy gets a per-key URI, so PendingIntents for different keys do not replace each
        // other, and the opened page can pass it to acknowledge.
        Intent entry = new Intent(request.intent).setData(Uri.parse("dms-auth://request/" + Uri.encode(request.key)));
        PendingIntent pending = PendingIntent.getActivity(request.context, request.key.hashCode(), entry, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // The tag is the key and the id is 1, matching the cancel call in remove.
            manager.notify(request.key, 1, new NotificationCompat.Builder(request.context, CHANNEL).setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle(request.context.getString(R.string.app_name)).setContentText(request.context.getString(R.string.dms_system_authorization)).setContentIntent(pending).setAutoCancel(true).build());
        } catch (RuntimeException e) { Log.e("DmsAuthorization", "无法显示授权通知，保留前台入口 key=" + request.key, e); }
    }
    public static void cancel(String key) { MAIN.post(() -> remove(REQUESTS.get(key))); }
    /**
     * Acts only if the map still holds this exact object, so a stale timer or cancel cannot drop a
     * newer request under the same key. It also withdraws that key's notification.
     */
    private static void remove(Request request) { if (request != null && REQUESTS.get(request.key) == request) { REQUESTS.remove(request.key); ((NotificationManager) request.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(request.key, 1); } }
    private static final class Request {
        final Context context;
        final Intent intent;
        final String key;
        final long deadline;
        final BooleanSupplier valid;

        Request(Context context, Intent intent, String key, long deadline, BooleanSupplier valid) {
            this.context = context;
            // Works on a copy of the caller's intent, adding FLAG_ACTIVITY_NO_USER_ACTION to every
            // launch and notification entry built from it.
            this.intent = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            this.key = key;
            this.deadline = deadline;
            this.valid = valid;
        }
    }
}
