package com.selvero.xyxpos.dms.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The user's and the system's part of the start (README, "Run the app"): input by files in target/start
 * (tap, drag, back, broadcast, launch, notification), window focus as a device gives it, the app's
 * notifications as the shade shows them, and the pages of other apps that the app opens (runtime-permission
 * and screen-capture prompts, device admin, settings pages), each waiting for the user's answer in
 * target/start/answer, on which the start does what Android does.
 */
final class HostInput {
    private static final String TAG = "DmsStart";

    /** A page of another app, and the activity that waits for its result (or null). */
    private static final class Page {
        final Intent intent;
        final Activity opener;

        Page(Intent intent, Activity opener) {
            this.intent = intent;
            this.opener = opener;
        }
    }

    private final File work;
    private final Consumer<Boolean> cover;
    private final Runnable uncover;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Page> pages = new ArrayDeque<>();
    private final Set<String> denied = new HashSet<>();
    /** The app's notifications by tag and id: all those posted, and those shown (oldest first). */
    private final Map<String, StatusBarNotification> posted = new HashMap<>();
    private final Map<String, StatusBarNotification> shown = new LinkedHashMap<>();
    private View focused;
    private long screenshotAt;

    /** cover pauses the front activity under a page (and stops it unless the page is a dialog); uncover resumes it. */
    HostInput(File work, Consumer<Boolean> cover, Runnable uncover) {
        this.work = work;
        this.cover = cover;
        this.uncover = uncover;
    }

    /** The windows on screen.png, bottom to top: the topmost opaque activity's window (base) and those over it. */
    static List<View> windows(View base) {
        List<View> shown = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View window = windows.getRootView(name);
            if ((window == base || !shown.isEmpty()) && window.getVisibility() == View.VISIBLE) {
                shown.add(window);
            }
        }
        return shown;
    }

    /** Another app's activity started over the app's front activity (opener, or null). */
    void open(Intent intent, Activity opener) {
        ShadowActivity.IntentForResult forResult = opener == null ? null : shadowOf(opener).peekNextStartedActivityForResult();
        boolean result = forResult != null && forResult.intent.filterEquals(intent);
        if (result) {
            shadowOf(opener).getNextStartedActivityForResult();
        }
        Page page = new Page(intent, result ? opener : null);
        pages.push(page);
        // The permission and screen-capture prompts are dialogs: the app's activity stays visible under them.
        cover.accept(capture(intent) || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        say("waiting for the user on " + describe(page) + ": write allow or deny into target/start/answer");
        screenshotAt = System.currentTimeMillis() + 1000;
    }

    /** One turn of the loop: the user's files, then the focus. */
    void step(View base) throws Exception {
        // An answer waits in its file until a page is there to take it.
        String answer = pages.isEmpty() ? null : read("answer");
        if (answer != null) {
            Page page = pages.pop();
            say(answer + " on " + describe(page));
            answer(page, answer.startsWith("allow"));
            uncover.run();
        }
        List<View> windows = base == null ? new ArrayList<>() : windows(base);
        String tap = read("tap");
        String drag = read("drag");
        if (tap != null) {
            touch(windows, numbers(tap), 0);
        }
        if (drag != null) {
            touch(windows, numbers(drag), 10);
        }
        if (read("back") != null && focused != null) {
            long now = SystemClock.uptimeMillis();
            focused.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            focused.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            screenshotAt = System.currentTimeMillis() + 1000;
        }
        String broadcast = read("broadcast");
        if (broadcast != null) {
            for (String action : broadcast.split("\\s+")) {
                say("broadcast " + action);
                app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            }
            screenshotAt = System.currentTimeMillis() + 1000;
        }
        notifications();
        if (read("launch") != null) {
            // The app's icon on the home screen.
            say("launch");
            app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
            screenshotAt = System.currentTimeMillis() + 1000;
        }
        if (read("notification") != null) {
            tapNotification();
        }
        focus(windows);
        if (screenshotAt != 0 && System.currentTimeMillis() >= screenshotAt) {
            screenshotAt = 0;
            new File(work, "screenshot").createNewFile();
        }
    }

    /** Names each notification that the app posts while its notifications are allowed (shown); cancelled ones go. */
    private void notifications() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Set<String> active = new HashSet<>();
        for (StatusBarNotification notification : shadowOf(manager).getActiveNotifications()) {
            String key = notification.getTag() + " " + notification.getId();
            active.add(key);
            StatusBarNotification before = posted.put(key, notification);
            if ((before == null || before.getNotification() != notification.getNotification()) && manager.areNotificationsEnabled()
                    && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                shown.remove(key);
                shown.put(key, notification);
                say("notification " + describe(notification));
            }
        }
        posted.keySet().retainAll(active);
        shown.keySet().retainAll(active);
    }

    /** A tap on the newest notification shown: its content intent sent, and the notification gone when auto-cancel. */
    private void tapNotification() throws PendingIntent.CanceledException {
        StatusBarNotification newest = null;
        for (StatusBarNotification notification : shown.values()) {
            newest = notification;
        }
        if (newest == null) {
            say("no notification of the app is shown");
            return;
        }
        say("tap on the notification " + describe(newest));
        Notification notification = newest.getNotification();
        if (notification.contentIntent != null) {
            notification.contentIntent.send();
        }
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app.getSystemService(NotificationManager.class).cancel(newest.getTag(), newest.getId());
        }
        screenshotAt = System.currentTimeMillis() + 1000;
    }

    private static String describe(StatusBarNotification notification) {
        return "\"" + notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + "\": \""
                + notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) + "\"";
    }

    /**
     * The front window has focus, as on a device: the topmost focusable one, none while another app's page
     * is over the app.
     */
    private void focus(List<View> windows) {
        View top = null;
        for (View window : windows) {
            if ((((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                top = window;
            }
        }
        if (!pages.isEmpty()) {
            top = null;
        }
        if (top != focused) {
            if (focused != null && focused.getViewRootImpl() != null) {
                ((ShadowViewRootImpl) Shadow.extract(focused.getViewRootImpl())).callWindowFocusChanged(false);
            }
            focused = top;
            if (top != null && top.getViewRootImpl() != null) {
                ((ShadowViewRootImpl) Shadow.extract(top.getViewRootImpl())).callWindowFocusChanged(true);
            }
        }
    }

    /**
     * A touch along the points (x y pairs in screen.png's pixels), with steps moves between each two, on the
     * topmost window there (a modal window takes touches outside it too, as on a device).
     */
    private void touch(List<View> windows, float[] points, int steps) {
        View target = null;
        float left = 0;
        float top = 0;
        for (int i = windows.size() - 1; i >= 0 && target == null && points.length >= 2; i--) {
            View window = windows.get(i);
            int flags = ((WindowManager.LayoutParams) window.getLayoutParams()).flags;
            left = (app.getResources().getDisplayMetrics().widthPixels - window.getWidth()) / 2f;
            top = (app.getResources().getDisplayMetrics().heightPixels - window.getHeight()) / 2f;
            boolean inside = points[0] >= left && points[0] < left + window.getWidth()
                    && points[1] >= top && points[1] < top + window.getHeight();
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0
                    && (inside || (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0)) {
                target = window;
            }
        }
        if (target == null) {
            return;
        }
        long down = SystemClock.uptimeMillis();
        long time = down;
        List<float[]> path = new ArrayList<>();
        for (int i = 0; i + 3 < points.length; i += 2) {
            for (int step = 1; step <= steps; step++) {
                float f = step / (float) steps;
                path.add(new float[] {points[i] + (points[i + 2] - points[i]) * f, points[i + 1] + (points[i + 3] - points[i + 1]) * f});
            }
        }
        dispatch(target, down, time, MotionEvent.ACTION_DOWN, points[0] - left, points[1] - top);
        for (float[] point : path) {
            dispatch(target, down, time += 20, MotionEvent.ACTION_MOVE, point[0] - left, point[1] - top);
        }
        // Held at the end before lifting, so a drag scrolls by its length and doesn't fling.
        float x = points[points.length - 2] - left;
        float y = points[points.length - 1] - top;
        if (steps > 0) {
            dispatch(target, down, time += 300, MotionEvent.ACTION_MOVE, x, y);
        }
        dispatch(target, down, time + 20, MotionEvent.ACTION_UP, x, y);
        screenshotAt = System.currentTimeMillis() + 1000;
    }

    private static void dispatch(View window, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** What Android does on the user's answer: grants or not and calls back, returns the result, changes the setting. */
    private void answer(Page page, boolean allow) {
        String action = String.valueOf(page.intent.getAction());
        int code = allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Intent data = null;
        String detail = "";
        if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
            String[] permissions = page.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[permissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            detail = String.join(",", permissions);
            code = Activity.RESULT_OK;
            data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        } else if (action.equals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)) {
            detail = page.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName.class).flattenToString();
        }
        if (capture(page.intent)) {
            data = allow ? new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection()) : null;
        } else {
            // What the page grants stays over a reboot, as Android keeps it (the start's device keeps the answer).
            grant(action, detail, allow);
            StartDevice.keepAnswer(action + " " + detail, allow);
        }
        if (page.opener != null) {
            shadowOf(page.opener).receiveResult(page.intent, code, data);
        }
    }

    /** At the boot: what the user granted or refused on other apps' pages in earlier runs of this device. */
    void restore() {
        StartDevice.answers().forEach((page, allow) -> grant(page.substring(0, page.indexOf(' ')), page.substring(page.indexOf(' ') + 1), allow));
    }

    /** What a page switches on an answer (detail: the permissions asked for, or the device admin's component). */
    private void grant(String action, String detail, boolean allow) {
        if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
            permission(allow, detail.split(","));
        } else if (action.equals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN) && allow) {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(ComponentName.unflattenFromString(detail));
        } else if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            ShadowSettings.setCanDrawOverlays(allow);
        } else if (action.equals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                || action.equals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) {
            access(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, allow);
        } else if (action.equals(Settings.ACTION_MANAGE_WRITE_SETTINGS)) {
            access(AppOpsManager.OPSTR_WRITE_SETTINGS, allow);
        } else if (action.equals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allow);
        } else if (action.equals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)) {
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(allow);
        } else if (action.equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
            // The app's page: its runtime permissions and its notifications.
            permission(allow, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(allow);
        }
    }

    /** The app's special access, switched on or off as its settings page does. */
    private void access(String op, boolean allow) {
        app.getSystemService(AppOpsManager.class).setMode(op, Process.myUid(), app.getPackageName(),
                allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Grants or revokes; a refused runtime permission shows its rationale the first time, as on a device. */
    private void permission(boolean allow, String... permissions) {
        if (allow) {
            shadowOf(app).grantPermissions(permissions);
            return;
        }
        shadowOf(app).denyPermissions(permissions);
        for (String permission : permissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, denied.add(permission));
        }
    }

    private boolean capture(Intent intent) {
        return intent.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent());
    }

    private String describe(Page page) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(page.intent.getAction())) {
            return "the permission prompt for "
                    + String.join(", ", page.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        }
        if (capture(page.intent)) {
            return "the screen-capture prompt";
        }
        Intent intent = page.intent;
        return "the page " + (intent.getAction() != null ? intent.getAction() : intent.getComponent())
                + (intent.getData() != null ? " " + intent.getData() : "");
    }

    private static void say(String line) {
        System.out.println("DMS start: " + line);
        Log.i(TAG, line);
    }

    /** The text of target/start/NAME, which is then removed, or null when there is none. */
    private String read(String name) throws IOException {
        File file = new File(work, name);
        if (!file.exists()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        file.delete();
        return text;
    }

    private static float[] numbers(String text) {
        String[] words = text.split("[\\s,]+");
        float[] numbers = new float[words.length];
        for (int i = 0; i < words.length; i++) {
            numbers[i] = Float.parseFloat(words[i]);
        }
        return numbers;
    }

    /** The grant of the screen-capture prompt: a projection token as MediaProjectionManager takes it. */
    private static final class Projection extends IMediaProjection.Stub {
        @Override
        public void start(IMediaProjectionCallback callback) {
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public void setTaskId(int id) {
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void notifyVirtualDisplayCreated(int id) {
        }
    }
}
