/*
 * Tries to open a remote authorization page at once, from the focused foreground activity or from
 * the background. In the background it uses the RustDesk accessibility launch or the input-service
 * context. When that is not possible or the page does not appear within two seconds, it hands the
 * request to DmsAuthorizationLauncher. Each request's intent carries its key as an extra, so
 * lifecycle callbacks can map an activity back to it. Becoming visible cancels the queued
 * fallback, and destruction removes the request. opening stays true while any request is starting
 * or visible, and DmsAuthorizationLauncher.drain then opens nothing.
 */
package com.selvero.xyxpos.dms.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.selvero.xyxpos.core.permission.CorePermissionManager;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostRuntime;
import com.selvero.xyxpos.remote.rustdesk.RustDeskInputService;

import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

public final class DmsRemoteAuthorizationLauncher {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final LinkedHashMap<String, Request> REQUESTS = new LinkedHashMap<>();
    private static final String REQUEST_KEY = "dms.remote.authorization.key";
    private static final String TAG = "DmsRemoteAuthorization";
    /**
     * Recomputed only by refreshOpening on the main thread. volatile lets isLaunching callers on
     * other threads see the latest value.
     */
    private static volatile boolean opening;

    private DmsRemoteAuthorizationLauncher() {}

    /**
     * Below Android 10 there is no background-start limit. Otherwise the overlay permission or a
     * present input service is required.
     */
    public static boolean canStartFromBackground(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || CorePermissionManager.canDrawOverlays(context)
                || RustDeskHostRuntime.hasInputService();
    }

    public static boolean isLaunching() { return opening; }

    /**
     * Always returns true, with the work posted. An invalid request or one whose key is already
     * held is ignored.
     */
    public static boolean launch(Context context, Intent intent, String key,
                                 long timeoutMillis, BooleanSupplier valid) {
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            if (!valid.getAsBoolean() || REQUESTS.containsKey(key)) return;
            Request request = new Request(app, intent, key,
                    SystemClock.elapsedRealtime() + timeoutMillis, valid);
            REQUESTS.put(key, request);
            MAIN.postDelayed(() -> remove(request), timeoutMillis);
            Activity resumed = DMSApplication.instance == null
                    ? null : DMSApplication.instance.getResumedActivity();
            boolean foreground = resumed != null && resumed.hasWindowFocus();
            // Falls back instead of opening when another page is already starting or showing, when
            // the other launcher just opened one, or when the app is in the background without a
            // way to start activities.
            if (opening || DmsAuthorizationLauncher.isLaunching()
                    || (!foreground && !canStartFromBackground(app))) {
                fallback(request);
                return;
            }
            // Background starts use the input-service instance when it exists, otherwise the
            // application context, which the NEW_TASK flag on the intent allows.
            Context source = foreground ? resumed : RustDeskInputService.Companion.getInstance();
            if (source == null) source = app;
            request.starting = true;
            refreshOpening();
            Log.i(TAG, "打开受控确认 key=" + key
                    + " foreground=" + foreground
                    + " source=" + source.getClass().getName());
            // In the foreground it starts directly from the resumed activity. In the background
            // the accessibility launch is tried first, and startActivitySafely is used only if
            // that returns false. fallback runs only when the last attempt fails.
            if ((foreground || !RustDeskHostRuntime.launchAccessibilityAuthorization(request.intent))
                    && !CorePermissionManager.startActivitySafely(source, request.intent)) {
                fallback(request);
                return;
            }
            // Hand over to the notification/foreground path if the page never shows up
            MAIN.postDelayed(() -> {
                if (!current(request)) {
                    remove(request);
                } else if (!request.visible) {
                    fallback(request);
                }
            }, 2_000L);
        });
        return true;
    }

    /**
     * Matches the resumed activity through the key extra in its intent. This also catches a page
     * later opened by DmsAuthorizationLauncher, since fallback passes it the same tagged intent.
     */
    public static void onActivityResumed(Activity activity) {
        MAIN.post(() -> visible(requestFor(activity)));
    }

    public static void onRequestVisible(String key) {
        MAIN.post(() -> visible(REQUESTS.get(key)));
    }

    /**
     * A request that is stale, expired or invalid is removed rather than marked visible.
     */
    private static void visible(Request request) {
        if (request == null) return;
        if (!current(request)) {
            remove(request);
            return;
        }
        request.starting = false;
        request.visible = true;
        refreshOpening();
        // Now that the page is showing, any queued fallback and its notification are withdrawn.
        DmsAuthorizationLauncher.cancel(request.key);
        Log.i(TAG, "受控确认页面已恢复 key=" + request.key);
    }

    public static void onActivityDestroyed(Activity activity) {
        // A configuration change recreates the activity with the same intent, so the request is
        // kept.
        if (activity.isChangingConfigurations()) return;
        MAIN.post(() -> remove(requestFor(activity)));
    }

    public static void cancel(String key) {
        MAIN.post(() -> {
            remove(REQUESTS.get(key));
            DmsAuthorizationLauncher.cancel(key);
        });
    }

    private static Request requestFor(Activity activity) {
        Intent intent = activity.getIntent();
        return intent == null ? null : REQUESTS.get(intent.getStringExtra(REQUEST_KEY));
    }

    /**
     * True only while the map still holds this exact object, the deadline has not passed and the
     * caller's validity check holds.
     */
    private static boolean current(Request request) {
        return REQUESTS.get(request.key) == request
                && SystemClock.elapsedRealtime() < request.deadline
                && request.valid.getAsBoolean();
    }

    /**
     * Queues the request with DmsAuthorizationLauncher at most once, with only the remaining time.
     * For example, a 60 s request that falls back after 2 s gets 58 s. Its validity is
     * current(request), so removing, replacing or expiring this request drops the queued copy too.
     */
    private static void fallback(Request request) {
        if (!current(request)) {
            remove(request);
            return;
        }
        request.starting = false;
        refreshOpening();
        if (request.queued) return;
        request.queued = true;
        Log.i(TAG, "受控确认等待前台或通知入口 key=" + request.key);
        DmsAuthorizationLauncher.launch(request.context, request.intent, request.key,
                request.deadline - SystemClock.elapsedRealtime(), () -> current(request));
    }

    /**
     * The identity check lets stale timers and callbacks do nothing. Removal also cancels the key
     * in DmsAuthorizationLauncher.
     */
    private static void remove(Request request) {
        if (request != null && REQUESTS.get(request.key) == request) {
            REQUESTS.remove(request.key);
            refreshOpening();
            DmsAuthorizationLauncher.cancel(request.key);
        }
    }

    private static void refreshOpening() {
        opening = REQUESTS.values().stream().anyMatch(item -> item.starting || item.visible);
    }

    private static final class Request {
        final Context context;
        final Intent intent;
        final String key;
        final long deadline;
        final BooleanSupplier valid;
        /**
         * Set once fallback has queued the request with DmsAuthorizationLauncher, so later
         * fallbacks do not queue it again.
         */
        boolean queued;
        /**
         * True from the start attempt until the page is visible or the request falls back; it
         * counts toward opening.
         */
        boolean starting;
        boolean visible;

        Request(Context context, Intent intent, String key, long deadline, BooleanSupplier valid) {
            this.context = context;
            // The key extra lets requestFor find this request from the activity. NEW_TASK is
            // needed because starts may come from a non-activity context.
            this.intent = new Intent(intent).putExtra(REQUEST_KEY, key)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            this.key = key;
            this.deadline = deadline;
            this.valid = valid;
        }
    }
}
