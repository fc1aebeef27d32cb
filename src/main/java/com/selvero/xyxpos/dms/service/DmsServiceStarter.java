/*
 * Runs DMS startup off the caller's thread on one daemon executor. It loads the firmware policy;
 * for a managed policy it seeds the remote-maintenance default and posts a
 * RemoteMaintenanceStateEvent only when that value was published. It then requests
 * DMSActionService. The callback runs after this work finishes or fails, or at once when the
 * context is null.
 */
package com.selvero.xyxpos.dms.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.selvero.xyxpos.dms.bean.RemoteMaintenanceStateEvent;
import com.selvero.xyxpos.dms.firmware.DmsFirmwarePolicy;
import com.selvero.xyxpos.dms.firmware.DmsFirmwarePolicyLoader;
import com.selvero.xyxpos.dms.util.SpUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/** Starts long-lived DMS components without letting firmware prewarm block process startup. */
public final class DmsServiceStarter {
    private static final String TAG = "DmsServiceStarter";

    /**
     * A single thread, so startup requests run one at a time in submit order; the daemon flag
     * means the thread never keeps the process alive.
     */
    private static final Executor STARTUP = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "DMS-startup");
        thread.setDaemon(true);
        return thread;
    });

    private DmsServiceStarter() {
    }

    public static void start(Context context, String source) {
        start(context, source, () -> {
        });
    }

    public static void start(Context context, String source, Runnable afterStart) {
        // With no context nothing is started, and the callback runs synchronously on the caller's
        // thread.
        if (context == null) {
            afterStart.run();
            return;
        }
        // The queued task holds the application context rather than the caller's context; the
        // given context is only the fallback.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        Context startContext = appContext;
        STARTUP.execute(() -> {
            try {
                DmsFirmwarePolicy policy = DmsFirmwarePolicyLoader.load(startContext);
                if (policy.managed) {
                    try {
                        boolean published = SpUtil.getInstance().initializeFirmwareMaintenanceDefault(
                                policy.remoteMaintenanceDefault);
                        if (published) {
                            EventBus.getDefault().post(
                                    new RemoteMaintenanceStateEvent(policy.remoteMaintenanceDefault));
                        }
                    } catch (RuntimeException policyError) {
                        // A policy failure is logged and skipped, so the existing switch is kept
                        // and the service still starts.
                        Log.e(TAG, "出厂策略初始化失败，保留原开关 source=" + source, policyError);
                    }
                }
                Intent intent = new Intent(startContext, DMSActionService.class);
                startService(startContext, intent, source);
            } catch (RuntimeException startupError) {
                Log.e(TAG, "DMS后台初始化失败 source=" + source, startupError);
            } finally {
                // Runs after success or failure alike.
                afterStart.run();
            }
        });
    }

    private static void startService(Context context, Intent intent, String source) {
        try {
            // From API 26 a background start needs startForegroundService; earlier versions use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            Log.i(TAG, "DMS服务启动请求成功 source=" + source + ", service=" + intent.getComponent().getClassName());
        } catch (Exception e) {
            Log.e(TAG, "DMS服务启动请求失败 source=" + source + ", service=" + intent.getComponent().getClassName()
                    + ", error=" + e.getMessage(), e);
        }
    }
}
