/*
 * A daemon thread that checks whether the main thread is still processing messages and reports a
 * hang to a listener. Each cycle posts a task that stamps tick on the main thread, sleeps for the
 * timeout, and treats an unchanged tick as a suspected hang. A hang is passed to handleANR, which
 * allows one report per 60 seconds and hands the listener a text dump of the main thread's stack.
 * stopWatching clears running and interrupts the sleep, which ends the loop; nothing shown sets
 * running back to true.
 */
package com.selvero.xyxpos.dms.log;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ANR (Application Not Responding) 检测器
 * 监听主线程是否响应，检测是否发生 ANR
 *
 */
public class ANRWatchDog extends Thread {
    private static final String TAG = "ANRWatchDog";

    /**
     * ANR 默认查询间隔：5 秒
     * 这里使用 5 秒进行快速检测
     */
    private static final int DEFAULT_ANR_TIMEOUT_MS = 5000;

    private final int timeout;
    private final ANRListener listener;
    /**
     * Written by the posted task on the main thread and read by this thread, so volatile makes the
     * update visible here; only whether it changed matters.
     */
    private volatile long tick = 0;
    /**
     * Starts at 0, so the first detection always passes the 60-second throttle.
     */
    private volatile long lastReportTime = 0;  // 上次上报时间，用于防重复
    private final Handler mainHandler;
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final AtomicBoolean reported = new AtomicBoolean(false);  // 标记是否已上报，防止重复上报
    private final boolean ignoreDebugger;

    /**
     * ANR 监听器接口
     */
    public interface ANRListener {
        void onANRDetected(String mainThreadStackTrace);
    }

    /**
     * 构造函数
     *
     * @param timeout    超时时间（毫秒），默认 5000ms
     * @param listener    ANR 监听器
     * @param ignoreDebugger 是否忽略调试器（调试时建议设为 true）
     */
    public ANRWatchDog(int timeout, ANRListener listener, boolean ignoreDebugger) {
        super("ANRWatchDog");  // 设置线程名称
        if (listener == null) {
            throw new IllegalArgumentException("ANRListener cannot be null");
        }
        // A zero or negative timeout falls back to 5000 ms; for example, passing -1 gives 5000.
        this.timeout = timeout > 0 ? timeout : DEFAULT_ANR_TIMEOUT_MS;
        this.listener = listener;
        this.ignoreDebugger = ignoreDebugger;
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            throw new IllegalStateException("Main looper is not available");
        }
        // Runnables posted here run on the main thread behind any messages already queued, so a
        // blocked main thread delays the tick update.
        this.mainHandler = new Handler(mainLooper);
        setDaemon(true);  // 设置为守护线程，应用退出时自动结束
        setPriority(Thread.MAX_PRIORITY);  // 设置最高优先级，确保能及时检测 ANR
    }

    /**
     * 构造函数（使用默认超时时间）
     */
    public ANRWatchDog(ANRListener listener) {
        this(DEFAULT_ANR_TIMEOUT_MS, listener, true);
    }

    @Override
    public void run() {
        setName(TAG);
        Log.i(TAG, "ANR WatchDog started (timeout=" + timeout + "ms)");

        while (running.get()) {
            // 调试模式下忽略，避免断点导致误报
            if (ignoreDebugger && Debug.isDebuggerConnected()) {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    // An interrupt during either sleep ends the loop, which is how stopWatching
                    // stops the thread without waiting out a full timeout.
                    break;
                }
                continue;
            }

            // timeout 时间内 tick 未变化则疑似 ANR（Application Not Responding）
            final long lastTick = tick;

            // 向主线程 Handler 发送 Runnable，更新 tick 标记主线程响应状态
            // 如果主线程正常，会立即更新 tick；如果主线程阻塞，tick 不会更新
            mainHandler.post(() -> tick = System.currentTimeMillis());

            // 等待指定时间（默认 5 秒）
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Log.w(TAG, "ANR WatchDog interrupted");
                break;
            }

            // 检查主线程是否响应
            // 如果 tick 没有变化，说明主线程在 timeout 时间内没有处理消息，疑似 ANR
            // Application Not Responding
            if (tick == lastTick && running.get()) {
                handleANR();
            }
        }

        Log.i(TAG, "ANR WatchDog stopped");
    }

    /**
     * 处理 ANR 事件
     */
    private void handleANR() {
        long currentTime = System.currentTimeMillis();

        // 防重复上报（1分钟内只上报一次）
        if (currentTime - lastReportTime < 60_000) {
            return;
        }

        // 使用 compareAndSet 确保只有一个线程能进入，防止竞态条件
        if (!reported.compareAndSet(false, true)) {
            // 已经有其他线程在处理，直接返回
            return;
        }

        try {
            Log.e(TAG, "ANR detected!");

            // 获取主线程堆栈
            String stackTrace = getMainThreadStackTrace();

            // 立即回调，由监听器决定是否异步处理
            if (listener != null) {
                listener.onANRDetected(stackTrace);
            }

            // Set only after the listener returns, so if building the trace or the callback
            // throws, the throttle is not armed and the next detection reports again.
            lastReportTime = currentTime;
        } catch (Exception e) {
            Log.e(TAG, "Error handling ANR", e);
        } finally {
            // 无论成功还是失败，都重置标志
            reported.set(false);
        }
    }

    /**
     * 获取主线程堆栈跟踪
     * 分析堆栈信息，定位 ANR 原因，识别阻塞的操作
     */
    private String getMainThreadStackTrace() {
        // Every failure path returns the header plus a short note instead of throwing; an
        // exception thrown while collecting traces is appended as its message.
        StringBuilder sb = new StringBuilder();
        sb.append("=== ANR Detected ===\n");
        sb.append("Time: ").append(System.currentTimeMillis()).append("\n");
        sb.append("Timeout: ").append(timeout).append("ms\n\n");

        try {
            // 获取所有线程堆栈，包括主线程、工作线程等
            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();

            if (allStackTraces == null || allStackTraces.isEmpty()) {
                sb.append("(no stack traces available)\n");
                return sb.toString();
            }

            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper == null) {
                sb.append("(main looper not available)\n");
                return sb.toString();
            }

            // The main thread is taken from its looper and used as the key into the map of all
            // thread traces.
            Thread mainThread = mainLooper.getThread();
            if (mainThread == null) {
                sb.append("(main thread not available)\n");
                return sb.toString();
            }

            // 获取主线程堆栈
            if (allStackTraces.containsKey(mainThread)) {
                sb.append("=== Main Thread Stack Trace ===\n");
                StackTraceElement[] mainThreadStack = allStackTraces.get(mainThread);

                // 添加主线程堆栈信息
                if (mainThreadStack != null && mainThreadStack.length > 0) {
                    for (StackTraceElement element : mainThreadStack) {
                        if (element != null) {
                            sb.append("    at ").append(element.toString()).append("\n");
                        }
                    }
                } else {
                    sb.append("    (empty stack trace)\n");
                }
            } else {
                sb.append("    (main thread not found in stack traces)\n");
            }
        } catch (Exception e) {
            sb.append("Error getting stack trace: ").append(e.getMessage()).append("\n");
        }

        return sb.toString();
    }

    /**
     * 停止监听
     */
    public void stopWatching() {
        // Only the first call changes the flag, so repeated calls do not interrupt or log again.
        if (running.compareAndSet(true, false)) {
            interrupt();
            Log.i(TAG, "ANR WatchDog stop requested");
        }
    }

    /**
     * 是否正在运行
     */
    public boolean isRunning() {
        return running.get();
    }
}
