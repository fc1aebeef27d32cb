/*
 * Serves as the application object for every process of this app. Before looking at the process,
 * it registers remote-desktop providers and authorization callbacks with RustDeskHostRuntime. The
 * :rustdesk process and other secondary processes then stop after a light setup. The main process
 * runs full initialization, and three triggers race to start MQTT: the SysApi connected callback,
 * a restored device SN, and a three-second fallback timer. An atomic flag lets only the first
 * trigger connect. Lifecycle callbacks track the live activities, the resumed activity and a
 * started count, which feed foreground state, crash and memory logs, and helpers such as
 * getLastActivity.
 */
package com.selvero.xyxpos.dms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.parser.ParserConfig;
import com.selvero.xyxpos.core.app.CoreApplicationInitializer;
import com.selvero.xyxpos.core.download.CoreDownloadManager;
import com.selvero.xyxpos.core.language.LanguageManager;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor;
import com.selvero.xyxpos.core.sysapi.SysApiManager;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.selvero.xyxpos.dms.base.DmsDisplayAdaptation;
import com.selvero.xyxpos.dms.firmware.DmsFirmwarePolicyLoader;
import com.selvero.xyxpos.dms.log.ANRWatchDog;
import com.selvero.xyxpos.dms.mqtt.MyMqttHelper;
import com.selvero.xyxpos.dms.notice.DmsTaskFailureNotices;
import com.selvero.xyxpos.dms.oss.AliyunOSSManager;
import com.selvero.xyxpos.dms.permission.DmsAuthorizationLauncher;
import com.selvero.xyxpos.dms.permission.DmsRemoteAuthorizationLauncher;
import com.selvero.xyxpos.dms.remote.DmsRustDeskConfigProvider;
import com.selvero.xyxpos.dms.remote.DmsRustDeskIdentityProvider;
import com.selvero.xyxpos.dms.service.DmsServiceStarter;
import com.selvero.xyxpos.dms.util.ConfigUtil;
import com.selvero.xyxpos.dms.util.InputMethodUtils;
import com.selvero.xyxpos.dms.util.SpUtil;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostRuntime;
import com.paydevice.sdk.sysapi.ISysApiCallback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import me.jessyan.autosize.AutoSize;

/**
 * Application 入口类。
 * <p>
 * 负责全局变量管理、生命周期回调及后台初始化调度。
 */
public class DMSApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "DMSApplication";
    /**
     * Time in milliseconds after onCreate before the fallback runs: it supplies a stable
     * identifier if SysApi has not delivered a device SN, then requests the MQTT connection.
     */
    private static final long DEVICE_SN_FALLBACK_DELAY_MILLIS = 3000L;
    private static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

    /**
     * Activities are added in onActivityCreated and removed in onActivityDestroyed, so the last
     * element is the most recently created activity that is still alive.
     */
    public ArrayList<Activity> activities = new ArrayList<Activity>();
    private String accessToken = "";
    public boolean isLogin = false;
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Hold a result code and an Intent that callers store through setResult and setIntent, kept
     * next to the MediaProjectionManager.
     */
    private int result;
    private Intent intent;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the three MQTT triggers so that only one of them, on whichever thread it runs,
     * actually starts a connection.
     */
    private final AtomicBoolean mqttStartRequested = new AtomicBoolean(false);
    /**
     * Volatile because the uncaught-exception handler can read it from any thread, while lifecycle
     * callbacks write it on the main thread.
     */
    private volatile boolean appInForeground;
    private int startedActivityCount;
    private Activity resumedActivity;
    /**
     * Assigned in onCreate before the process branch, so it is set in every process, including
     * :rustdesk.
     */
    public static DMSApplication instance;
    /**
     * Six worker threads shared by SN restore, the SN fallback and the MQTT connect.
     */
    public static ExecutorService executorService = Executors.newFixedThreadPool(6);

    private ANRWatchDog anrWatchDog;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context through LanguageManager so the application context starts with
        // the selected language.
        super.attachBaseContext(LanguageManager.INSTANCE.attachApplication(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the process check so every process has them; each lambda reloads its
        // value on every call rather than caching it.
        RustDeskHostRuntime.setUnattendedAuthorizationProvider(
                () -> DmsFirmwarePolicyLoader.load(this).unattendedRemoteControl);
        RustDeskHostRuntime.setDeviceIdentityProvider(
                () -> DmsRustDeskIdentityProvider.load(this));
        RustDeskHostRuntime.setServerConfigProvider(
                () -> DmsRustDeskConfigProvider.load(this));
        RustDeskHostRuntime.setBrandIcon(com.selvero.xyxpos.corebase.R.drawable.core_ic_lucky_pos_head);
        // Builds the owner token as "desktop:" plus the command token, e.g. "abc" becomes
        // "desktop:abc". It passes a 120000 ms timeout and a check that the request is still
        // pending. Cancellation and visibility below build the same string, so all three refer to
        // the same request.
        RustDeskHostRuntime.setAuthorizationLauncher((context, intent) -> {
            String commandToken = intent.getStringExtra("commandToken");
            return DmsRemoteAuthorizationLauncher.launch(context, intent,
                    "desktop:" + commandToken,
                    120_000L,
                    () -> RustDeskHostRuntime.isAuthorizationPending(commandToken));
        });
        RustDeskHostRuntime.setAuthorizationCancellation(commandToken ->
                DmsRemoteAuthorizationLauncher.cancel(
                        "desktop:" + commandToken));
        // A visible request is announced; a hidden one is cancelled under the same owner token.
        RustDeskHostRuntime.setAuthorizationVisibility((commandToken, visible) -> {
            String ownerToken = "desktop:" + commandToken;
            if (visible) {
                DmsRemoteAuthorizationLauncher.onRequestVisible(ownerToken);
            } else {
                DmsRemoteAuthorizationLauncher.cancel(ownerToken);
            }
        });
        // Turns on fastjson safe mode globally, which disables autoType class resolution during
        // parsing.
        ParserConfig.getGlobalInstance().setSafeMode(true);
        instance = this;

        // ===== 子进程轻量初始化路径 =====
        // RustDesk 独立进程（:rustdesk）只做显示适配与日志初始化。
        String processName = resolveCurrentProcessName();
        // Only a known name different from the package is treated as a secondary process; an empty
        // name falls through to main-process initialization.
        if (!TextUtils.isEmpty(processName) && !TextUtils.equals(getPackageName(), processName)) {
            // The :rustdesk process returns here, so it never binds SysApi, starts services or
            // connects MQTT.
            if (TextUtils.equals(getPackageName() + ":rustdesk", processName)) {
                DmsDisplayAdaptation.configure();
                CoreLogger.init(this, false);
                return;
            }
            // Any other secondary process gets only language and resumable-download setup.
            LanguageManager.INSTANCE.init(this);
            CoreDownloadManager.setupResumable(this);
            return;
        }
        // Reached only in the main process, or when the process name could not be read.
        RustDeskHostRuntime.useDedicatedProcess(this);
        // ===== 阶段 1：核心基础初始化 =====
        CoreApplicationInitializer.INSTANCE.initSharedBasics(
                this,
                false,
                "dms",
                true,
                false,
                false
        );
        CoreConnectivityMonitor.INSTANCE.start(this);
        // Logged after base initialization so CoreLogger is usable.
        if (TextUtils.isEmpty(processName)) {
            CoreLogger.w(TAG, "当前进程名读取失败，按主进程继续初始化");
        }

        // ===== 阶段 2：主进程初始化 =====
        registerActivityLifecycleCallbacks(this);
        startAnrWatchDog();
        installUncaughtExceptionLogger();
        // Runs before SysApi and background services so display and config values are ready for
        // them.
        initFastInitializations();  // 快速初始化
        AliyunOSSManager.getInstance(this);
        initSysApi();
        restoreConfirmedDeviceSnAsync();
        initBackgroundTasks();
        scheduleDeviceSnFallback();

        // Fetched last; setMediaProjectionManager can replace it later.
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    }
    /**
     * Tries Application.getProcessName on API 28+, then a PID match in running processes, then
     * /proc/self/cmdline. It returns "" if all three fail.
     */
    private String resolveCurrentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }
        }
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                    activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null) {
                int myPid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                    if (processInfo != null && processInfo.pid == myPid) {
                        return processInfo.processName;
                    }
                }
            }
        }
        // cmdline holds NUL-terminated arguments, so removing NULs from the first line turns
        // "pkg:rustdesk\0" into "pkg:rustdesk".
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            String processName = reader.readLine();
            return processName == null ? "" : processName.replace("\0", "").trim();
        } catch (Exception e) {
            CoreLogger.e(TAG, "从 /proc/self/cmdline 读取进程名失败", e);
            return "";
        }
    }

    private void startAnrWatchDog() {
        // The watchdog reports blocked main-thread details only through the error log.
        anrWatchDog = new ANRWatchDog(blockInfo -> CoreLogger.e(TAG, "ANR detected\n" + blockInfo, null));
        anrWatchDog.start();
    }

    /**
     * Captures the previous handler first so it can be chained. The crash still follows the
     * platform path after the extra log line; with no previous handler, the exception is only
     * logged.
     */
    private void installUncaughtExceptionLogger() {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            CoreLogger.w(TAG, "DMS 发生未捕获异常，进程即将退出"
                    + " pid=" + android.os.Process.myPid()
                    + ", thread=" + (thread == null ? "" : thread.getName())
                    + ", foreground=" + appInForeground
                    + ", resumedActivity=" + getActivityName(resumedActivity));
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CoreLogger.w(TAG, "Application onTrimMemory level=" + level
                + ", foreground=" + appInForeground
                + ", activityCount=" + activities.size()
                + ", resumedActivity=" + getActivityName(resumedActivity)
                + ", pid=" + android.os.Process.myPid());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CoreLogger.w(TAG, "Application onLowMemory foreground=" + appInForeground
                + ", activityCount=" + activities.size()
                + ", resumedActivity=" + getActivityName(resumedActivity)
                + ", pid=" + android.os.Process.myPid());
    }

    /**
     * Only onConnectedCallback acts. If bind throws, the error is logged and MQTT still starts
     * through the restored SN or the timed fallback.
     */
    private void initSysApi() {
        try {
            SysApiManager.getInstance(this).bind(new ISysApiCallback() {
                @Override
                public void onSystemUpdateStatusChange(int status) { }
                @Override
                public void onSystemUpdateProgress(int percentage) { }
                @Override
                public void onSystemUpdateError(int errorCode) { }
                @Override
                public void onAppInstallResult(int result) { }
                @Override
                public void onAppUninstallResult(int result) { }
                @Override
                public void onConnectedCallback() {
                    connectMqttOnce("sysapi_connected");
                }
                @Override
                public void onDisconnectCallback() { }
            });
        } catch (Exception error) {
            CoreLogger.e(TAG, "SysApi initialization failed", error);
        }
    }

    /**
     * Reads the persisted SN off the main thread and connects early only when one exists;
     * otherwise it leaves the connection to the other triggers.
     */
    private void restoreConfirmedDeviceSnAsync() {
        executorService.execute(() -> {
            String persisted = DeviceIdentifierUtils.restoreConfirmedDeviceSn(this);
            if (!TextUtils.isEmpty(persisted)) {
                connectMqttOnce("persisted_sysapi_sn");
            }
        });
    }

    /**
     * The delay runs on the main handler, but the work is pushed to the pool. If no SN is cached,
     * a fallback identifier is initialized. The connect request is made in either case and is a
     * no-op if another trigger already won.
     */
    private void scheduleDeviceSnFallback() {
        mainHandler.postDelayed(() -> executorService.execute(() -> {
            if (TextUtils.isEmpty(DeviceIdentifierUtils.cachedDeviceSn())) {
                DeviceIdentifierUtils.init(this);
                CoreLogger.w(TAG, "等待SysApi设备SN超时，使用稳定降级标识");
            }
            connectMqttOnce("device_sn_timeout");
        }), DEVICE_SN_FALLBACK_DELAY_MILLIS);
    }

    // 只在首次调用时发起 MQTT 连接
    private void connectMqttOnce(String reason) {
        // The first caller flips false to true and proceeds; later callers return. The flag stays
        // true after a failed connect, so no later trigger retries from here.
        if (!mqttStartRequested.compareAndSet(false, true)) {
            return;
        }
        executorService.execute(() -> {
            try {
                MyMqttHelper.getInstance().connect();
            } catch (Exception e) {
                CoreLogger.e(TAG, "MQTT connection failed", e);
            }
        });
    }

    private void initBackgroundTasks() {
        DmsServiceStarter.start(this, "dms_application");
    }

    /**
     * AutoSize goes first so its configuration is in place before the first Activity inflates
     * layouts.
     */
    private void initFastInitializations() {
        // AutoSize 优先初始化，确保首个 Activity 创建前完成配置。
        AutoSize.initCompatMultiProcess(this);
        DmsDisplayAdaptation.configure();
        ConfigUtil.init(this);
        SpUtil.getInstance().refreshFromSp();
    }

    /**
     * Reads through the static instance rather than this.
     */
    public String getAccessToken(){
        return instance.accessToken;
    }

    public void setAccessToken(String accessToken){
        this.accessToken = accessToken;
    }

    /**
     * Prefers the resumed, non-finishing activity. Otherwise it returns the most recently created
     * tracked one, which may itself be finishing. It returns null when none is tracked.
     */
    public Activity getLastActivity() {
        if (resumedActivity != null && !resumedActivity.isFinishing()) {
            return resumedActivity;
        }
        if (activities != null && activities.size() > 0) {
            return activities.get(activities.size() - 1);
        }
        return null;
    }

    public Activity getResumedActivity() {
        if (resumedActivity != null && !resumedActivity.isFinishing()) {
            return resumedActivity;
        }
        return null;
    }

    private String getActivityName(Activity activity) {
        return activity == null ? "" : activity.getClass().getSimpleName();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Also acknowledges the launch intent, so an activity opened for an authorization request
        // reports that it arrived.
        activities.add(activity);
        DmsAuthorizationLauncher.acknowledge(activity.getIntent());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counts start and stop pairs; any started activity marks the app as foreground.
        startedActivityCount++;
        appInForeground = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
        DmsRemoteAuthorizationLauncher.onActivityResumed(activity);
        // Resumes task failure notices whenever any activity comes to the front.
        DmsTaskFailureNotices.resume();
        InputMethodUtils.hideSoftInput(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only if this activity is still recorded, so a later resume of another activity is
        // not erased.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Never goes below zero, even if a stop arrives without a matching start.
        if (startedActivityCount > 0) {
            startedActivityCount--;
        }
        appInForeground = startedActivityCount > 0;
        // A configuration change such as rotation can briefly drop the count to 0.
        // isChangingConfigurations suppresses the background notice in that case.
        if (!appInForeground && !activity.isChangingConfigurations()) {
            DmsTaskFailureNotices.background();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Lets the remote authorization launcher release anything tied to this activity before it
        // is untracked.
        DmsRemoteAuthorizationLauncher.onActivityDestroyed(activity);
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
        activities.remove(activity);
    }

    /**
     * Finishes every tracked activity except the one passed in, or all of them if it is null.
     * finish does not remove entries during the loop, since removal happens later in
     * onActivityDestroyed.
     */
    public void finishAll(Activity activity) {
        for (Activity tracked : activities) {
            if (tracked != activity)
                tracked.finish();
        }
    }

    public int getResult() {
        return result;
    }

    public Intent getIntent() {
        return intent;
    }

    public MediaProjectionManager getMediaProjectionManager() {
        return mMediaProjectionManager;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setMediaProjectionManager(MediaProjectionManager mediaProjectionManager) {
        this.mMediaProjectionManager = mediaProjectionManager;
    }
}
