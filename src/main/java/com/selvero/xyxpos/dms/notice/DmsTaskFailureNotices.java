/*
 * Turns task results into failure messages and launches DmsTaskFailureActivity to show them.
 * result works on the main looper. It ignores task ids it has already seen and queues a message
 * only for FAIL results while some app window is in front. drain launches the activity from the
 * resumed activity when no launch is pending. The opening flag stays set until the activity calls
 * next, or until that launch's 2000 ms timeout clears the queue. resume and closed post another
 * drain.
 */
package com.selvero.xyxpos.dms.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.bean.RemoteStatus;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;

public final class DmsTaskFailureNotices {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Insertion order makes this a bounded set that drops the oldest ids first; the 257th distinct
     * id evicts the first one.
     */
    private static final LinkedHashMap<String, Boolean> FINISHED = new LinkedHashMap<>();

    private static final ArrayDeque<String> PENDING = new ArrayDeque<>();

    private static boolean opening;

    /** Counts the launches, so that a timeout acts only for the launch that posted it. */
    private static int launches;

    private DmsTaskFailureNotices() {
    }

    public static void result(Context context, String taskId, RemoteStatus status, String reason) {
        if (taskId == null || taskId.trim().isEmpty()) {
            return;
        }
        if (status != RemoteStatus.SUCCESS && status != RemoteStatus.FAIL) {
            return;
        }
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            if (FINISHED.containsKey(taskId)) {
                return;
            }
            // SUCCESS and FAIL both mark the id, so a later FAIL for a task that already succeeded
            // is ignored.
            FINISHED.put(taskId, true);
            while (FINISHED.size() > 256) {
                FINISHED.remove(FINISHED.keySet().iterator().next());
            }
            // A failure that arrives while no window is in front is recorded but never shown.
            if (status != RemoteStatus.FAIL || !hasForegroundWindow()) {
                return;
            }
            // A null or blank reason is replaced by the dms_unknown_error text.
            String text = reason == null || reason.trim().isEmpty()
                    ? app.getString(R.string.dms_unknown_error)
                    : reason.trim();
            PENDING.addLast(app.getString(R.string.dms_task_failed_reason, text));
            drain();
        });
    }

    public static void background() {
        PENDING.clear();
        opening = false;
    }

    public static void resume() {
        MAIN.post(DmsTaskFailureNotices::drain);
    }

    private static boolean hasForegroundWindow() {
        // First the resumed activity, then any live activity that holds window focus.
        if (foreground() != null) {
            return true;
        }
        if (DMSApplication.instance == null) {
            return false;
        }
        for (Activity activity : DMSApplication.instance.activities) {
            if (!activity.isDestroyed() && activity.hasWindowFocus()) {
                return true;
            }
        }
        return false;
    }

    private static Activity foreground() {
        Activity activity = DMSApplication.instance == null
                ? null
                : DMSApplication.instance.getResumedActivity();
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    private static void drain() {
        if (PENDING.isEmpty() || opening) {
            return;
        }
        Activity activity = foreground();
        // Does not launch over itself. With no resumed activity, the messages stay queued until
        // resume or closed drains again.
        if (activity instanceof DmsTaskFailureActivity || activity == null) {
            return;
        }
        opening = true;
        try {
            activity.startActivity(new Intent(activity, DmsTaskFailureActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION));
            // If the activity has not called next within 2000 ms, the queue is discarded and the
            // flag cleared so later failures can launch again. A later launch has its own timeout.
            int launch = ++launches;
            MAIN.postDelayed(() -> {
                if (opening && launch == launches) {
                    background();
                }
            }, 2000L);
        } catch (RuntimeException e) {
            // If the launch throws, the queued messages are dropped and opening is cleared.
            background();
            Log.e("DmsTaskFailure", "任务失败提醒窗口启动失败，跳过本机提醒", e);
        }
    }

    static String next() {
        // Clearing opening here makes the pending timeout's check fail, so the queue survives once
        // the activity has started reading it.
        opening = false;
        return PENDING.pollFirst();
    }

    static void closed() {
        opening = false;
        MAIN.post(DmsTaskFailureNotices::drain);
    }
}
