package com.selvero.xyxpos.dms.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.network.CoreApiTransformer;
import com.selvero.xyxpos.core.permission.CorePermissionManager;
import com.selvero.xyxpos.core.sysapi.SysApiManager;
import com.selvero.xyxpos.core.sysapi.SysApiSubmissionException;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.base.BaseService;
import com.selvero.xyxpos.dms.bean.DeviceInfoBean;
import com.selvero.xyxpos.dms.bean.DownloadReportBean;
import com.selvero.xyxpos.dms.bean.MqttStatusConnectionReadyEvent;
import com.selvero.xyxpos.dms.bean.PartnerInfoBean;
import com.selvero.xyxpos.dms.bean.RecoveryStoragePermissionEvent;
import com.selvero.xyxpos.dms.bean.RemoteStatus;
import com.selvero.xyxpos.dms.bean.ScreenCapturePermissionResultEvent;
import com.selvero.xyxpos.dms.bean.appinfo.AppInfo;
import com.selvero.xyxpos.dms.bean.appinfo.AppRemoteInfoBean;
import com.selvero.xyxpos.dms.bean.appinfo.AppSourceType;
import com.selvero.xyxpos.dms.bean.ota.OtaUpdateBean;
import com.selvero.xyxpos.dms.bean.push.PushBean;
import com.selvero.xyxpos.dms.bootlogo.BootLogoPushProtocol;
import com.selvero.xyxpos.dms.mqtt.MyMqttHelper;
import com.selvero.xyxpos.dms.oss.AliyunOSSManager;
import com.selvero.xyxpos.dms.permission.DmsAuthorizationLauncher;
import com.selvero.xyxpos.dms.retrofit.http.DmsDeviceLoginResponse;
import com.selvero.xyxpos.dms.retrofit.http.bean.BaseEntity;
import com.selvero.xyxpos.dms.retrofit.http.method.CommonHttpUtil;
import com.selvero.xyxpos.dms.system.SystemCapabilitySnapshot;
import com.selvero.xyxpos.dms.system.SystemConfigOperation;
import com.selvero.xyxpos.dms.system.SystemPushProtocol;
import com.selvero.xyxpos.dms.ui.DMSPermissionActivity;
import com.selvero.xyxpos.dms.ui.MediaProjectRequestActivity;
import com.selvero.xyxpos.dms.update.RemoteCommandInbox;
import com.selvero.xyxpos.dms.update.UpdateJournal;
import com.selvero.xyxpos.dms.util.FactoryResetHelper;
import com.selvero.xyxpos.dms.util.FileUtil;
import com.selvero.xyxpos.dms.util.HttpMethodParams.Device.Key;
import com.selvero.xyxpos.dms.util.LibAppUtils;
import com.selvero.xyxpos.dms.util.MacAddressUtils;
import com.selvero.xyxpos.dms.util.MemoryUtils;
import com.selvero.xyxpos.dms.util.NetworkConnectionUtils;
import com.selvero.xyxpos.dms.util.RootCmdUtil;
import com.selvero.xyxpos.dms.util.ScreenCaptureRequestGate;
import com.selvero.xyxpos.dms.util.ScreenImageUtils;
import com.selvero.xyxpos.dms.util.ScreensHotUtil;
import com.selvero.xyxpos.dms.util.SpUtil;
import com.selvero.xyxpos.dms.util.StorageUtils;
import com.selvero.xyxpos.dms.util.appinfo.FilteredAppInfoHelper;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostRuntime;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The resident DMS service, started at app start, at boot, on START_DMS and after a local
 * screen-capture grant. Each start that finds the device logged out logs it in: the SN is awaited,
 * the token is kept, the device's information is reported, the LoginBean is posted and the stored
 * results are flushed.
 * <p>
 * It runs every command pushed over MQTT (the PushBean that MyMqttHelper posts once the inbox has
 * stored it), one at a time, gated by the server's permission flags and the remote-maintenance
 * switch, and answers through the update journal (updateRemoteOperation, logReport, the reply on
 * /DMS/WEB/&lt;SN&gt;). Restart, shutdown and factory reset are confirmed after the next start.
 */
public class DMSActionService extends BaseService {

    private static final String TAG = "DMSActionService";
    private static final String CHANNEL_ID = "dms_action_service";
    private static final long STATUS_INTERVAL_MILLIS = 30_000L;
    private static final long AUTHORIZATION_TIMEOUT_MILLIS = 120_000L;
    /** Commands run one at a time, in arrival order, off the MQTT and main threads. */
    private static final ExecutorService COMMANDS = Executors.newSingleThreadExecutor();
    /** Event ids of the commands started and not yet answered in this process. */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
    /** The screen-capture grant each screenshot waits for, by request token. */
    private static final Map<String, CompletableFuture<ScreenCapturePermissionResultEvent>> GRANTS =
            new ConcurrentHashMap<>();

    private Disposable login;
    private volatile DeviceInfoBean deviceInfo;
    private volatile DmsStatusHeartbeat heartbeat;

    @Override
    public void onCreate() {
        super.onCreate();
        // An update interrupted by a restart or a reboot is confirmed, resumed or reported from here.
        UpdateJournal.IO.execute(() -> {
            try {
                OtaOrApKDownloadService.recoverPending(this);
            } catch (RuntimeException corrupt) {
                CoreLogger.e(TAG, "升级任务恢复失败", corrupt);
            }
        });
        EventBus.getDefault().register(this);
        // Only O and later must enter the foreground: their starters use startForegroundService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Started as dataSync: the mediaProjection type may be taken only after a capture grant.
        enterForeground(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
    }

    private void enterForeground(int type) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_home_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.dms_background_service_running))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(getForegroundNotificationId(), notification, type);
        } else {
            startForeground(getForegroundNotificationId(), notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!DMSApplication.instance.isLogin) {
            if (login == null || login.isDisposed()) {
                login();
            }
        } else {
            COMMANDS.execute(this::started);
        }
        return START_STICKY;
    }

    private void login() {
        DMSApplication app = DMSApplication.instance;
        login = Observable.fromCallable(() -> DeviceIdentifierUtils.awaitDeviceSn(app))
                .flatMap(sn -> CommonHttpUtil.deviceLogin())
                .map(DmsDeviceLoginResponse::parse)
                .subscribeOn(Schedulers.io())
                .subscribe(loginBean -> {
                    app.setAccessToken(DmsDeviceLoginResponse.authorization(loginBean));
                    reportDevice();
                    app.isLogin = true;
                    CoreLogger.i(TAG, "设备登录成功");
                    EventBus.getDefault().post(loginBean);
                    UpdateJournal.flush(app);
                    COMMANDS.execute(this::started);
                }, error -> CoreLogger.e(TAG, "设备登录失败", error));
    }

    /**
     * Once logged in: confirms the power commands of the last run, runs what the inbox still holds
     * and starts the status heartbeat.
     */
    private void started() {
        DMSApplication app = DMSApplication.instance;
        SpUtil sp = SpUtil.getInstance();
        String restart = sp.getRestartEventId();
        if (!TextUtils.isEmpty(restart) && sp.hasBootChangedSinceRestart(restart)) {
            UpdateJournal.completeRemote(app, power(restart, "DEVICE_RESTART"), RemoteStatus.SUCCESS,
                    getString(R.string.dms_task_restart));
            sp.clearRestartEventId(restart);
        }
        String shutdown = sp.getShutdownEventId();
        if (!TextUtils.isEmpty(shutdown) && sp.hasBootChangedSinceShutdown(shutdown)) {
            UpdateJournal.completeRemote(app, power(shutdown, "DEVICE_SHUTDOWN"), RemoteStatus.SUCCESS,
                    getString(R.string.dms_task_shutdown));
            sp.clearShutdownEventId(shutdown);
        }
        confirmFactoryResets();
        for (PushBean push : RemoteCommandInbox.pending(app)) {
            run(push);
        }
        startHeartbeat(refreshPermissions());
    }

    /**
     * A marker outside app data whose id this app no longer holds was left by a reset that wiped
     * the data: the reset is done.
     */
    private void confirmFactoryResets() {
        for (String eventId : FileUtil.getPendingRecoveryEventIds()) {
            if (eventId.equals(SpUtil.getInstance().getFactoryResetEventId())) {
                continue;
            }
            UpdateJournal.completeRemote(DMSApplication.instance,
                    power(eventId, "DEVICE_RECOVERY_FACTORY"), RemoteStatus.SUCCESS,
                    getString(R.string.dms_task_factory_reset));
            FileUtil.clearRecoveryDirectory(eventId);
        }
    }

    private static PushBean power(String eventId, String action) {
        PushBean push = new PushBean();
        push.setEventId(eventId);
        push.setAction(action);
        push.setType("DEVICE");
        return push;
    }

    @Subscribe
    public void onPush(PushBean push) {
        COMMANDS.execute(() -> run(push));
    }

    @Subscribe
    public void onPermissions(DeviceInfoBean info) {
        // The main screen's rows carry the flags alone: the server's id and partner stay.
        DeviceInfoBean known = deviceInfo;
        if (known != null && info.getId() == null) {
            info.setId(known.getId());
            info.setDeviceSn(known.getDeviceSn());
            info.setPartnerName(known.getPartnerName());
            info.setPartnerInfo(known.getPartnerInfo());
        }
        deviceInfo = info;
    }

    @Subscribe
    public void onRecoveryStorage(RecoveryStoragePermissionEvent event) {
        if (event.isGranted() && DMSApplication.instance.isLogin) {
            COMMANDS.execute(this::confirmFactoryResets);
        }
    }

    @Subscribe
    public void onScreenCaptureResult(ScreenCapturePermissionResultEvent event) {
        CompletableFuture<ScreenCapturePermissionResultEvent> grant = GRANTS.get(event.getRequestToken());
        if (grant != null) {
            grant.complete(event);
        }
    }

    @Subscribe
    public void onMqttReady(MqttStatusConnectionReadyEvent event) {
        UpdateJournal.flush(DMSApplication.instance);
        // A renewed connection has a new MyMqttHelper: the heartbeat moves to it, under the same id.
        if (heartbeat != null) {
            startHeartbeat(deviceInfo);
        }
    }

    /**
     * Runs one command unless it was answered before or is running. A command that arrives while
     * the device is logged out stays in the inbox until the login.
     */
    private void run(PushBean push) {
        DMSApplication app = DMSApplication.instance;
        String eventId = push.getEventId();
        if (UpdateJournal.isHandled(app, eventId)) {
            RemoteCommandInbox.remove(app, push);
            return;
        }
        if (!app.isLogin || (!TextUtils.isEmpty(eventId) && !RUNNING.add(eventId))) {
            return;
        }
        String action = push.getAction() == null ? "" : push.getAction();
        try {
            dispatch(push, action);
        } catch (RuntimeException failure) {
            CoreLogger.e(TAG, "远程指令执行失败 eventId=" + eventId + ", action=" + action, failure);
            fail(push, failure.getMessage());
        }
    }

    private void dispatch(PushBean push, String action) {
        switch (action) {
            case "DEVICE_TEST":
                complete(push, true, "");
                break;
            case "DEVICE_REMOTE_CONTROL":
                if (permitted(push, DeviceInfoBean::getRemoteOperation)) {
                    // The consent page names the partner, as the main screen's support card does.
                    PartnerInfoBean partner = deviceInfo.getPartnerInfo();
                    String requester = partner == null || TextUtils.isEmpty(partner.getCompanyName())
                            ? getString(R.string.dms_remote_server_status) : partner.getCompanyName();
                    RustDeskHostRuntime.request(this, requester, AUTHORIZATION_TIMEOUT_MILLIS,
                            (success, detail) -> COMMANDS.execute(() -> complete(push, success,
                                    success ? getString(R.string.dms_task_control) : detail)));
                }
                break;
            case "DEVICE_GET_LOG":
                if (permitted(push, DeviceInfoBean::isRemoteLog)) {
                    uploadLog(push);
                }
                break;
            case "DEVICE_BRIGHTNESS_ADJUSTMENT":
                if (permitted(push, DeviceInfoBean::isRemoteSoundIntensity)) {
                    int value = value(push, "value");
                    shell(push, RootCmdUtil.setBrightness(value), String.valueOf(value),
                            R.string.dms_task_brightness_failed);
                }
                break;
            case "DEVICE_MEDIA_VOLUME":
            case "DEVICE_ALARM_CLOCK_VOLUME":
                if (permitted(push, DeviceInfoBean::isRemoteSoundIntensity)) {
                    boolean media = action.equals("DEVICE_MEDIA_VOLUME");
                    int value = value(push, "value");
                    shell(push, RootCmdUtil.setVolume(media ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM,
                            value), String.valueOf(value),
                            media ? R.string.dms_task_media_volume_failed : R.string.dms_task_alarm_volume_failed);
                }
                break;
            case "DEVICE_NOTICE_VOLUME":
                if (permitted(push, DeviceInfoBean::isRemoteSoundIntensity)) {
                    noticeVolume(push, value(push, "value"));
                }
                break;
            case "DEVICE_RESTART":
                if (permitted(push, DeviceInfoBean::isRemoteRestart)) {
                    restart(push);
                }
                break;
            case "DEVICE_SHUTDOWN":
                if (permitted(push, DeviceInfoBean::isRemoteShutdown)) {
                    shutdown(push);
                }
                break;
            case "DEVICE_RECOVERY_FACTORY":
                if (permitted(push, DeviceInfoBean::isRemoteFactoryReset)) {
                    factoryReset(push);
                }
                break;
            case "DEVICE_SCREEN_SHOT":
                if (permitted(push, DeviceInfoBean::isRemoteScreenShot)) {
                    screenshot(push);
                }
                break;
            case "DEVICE_BOOT_LOGO_SET":
            case "DEVICE_BOOT_LOGO_RESET":
                try {
                    BootLogoPushProtocol.validate(action, push.getTargetId(), push.getEventData());
                    fail(push, getString(R.string.dms_boot_logo_adapter_not_ready,
                            BootLogoPushProtocol.ADAPTER_NOT_READY));
                } catch (IllegalArgumentException invalid) {
                    fail(push, getString(R.string.dms_boot_logo_invalid_parameters,
                            BootLogoPushProtocol.INVALID_PARAMETERS, invalid.getMessage()));
                }
                break;
            case "DEVICE_SYSAPI_CAPABILITIES":
            case "DEVICE_SYSAPI_CONFIG":
                if (action.equals("DEVICE_SYSAPI_CONFIG") || permitted(push, DeviceInfoBean::isRemoteDeviceInfo)) {
                    systemApi(push, action);
                }
                break;
            case "APP_SELECT":
                if (permitted(push, DeviceInfoBean::isRemoteApp)) {
                    reportApps(push);
                }
                break;
            case "APP_CLOSE":
            case "APP_CLEANING":
            case "APP_UNINSTALL":
                if (permitted(push, DeviceInfoBean::isRemoteApp)) {
                    appAction(push, action.substring("APP_".length()));
                }
                break;
            case "DEVICE_APK_ACTION":
                String operation = text(push, "action");
                if (operation.isEmpty()) {
                    fail(push, getString(R.string.dms_task_app_action_missing));
                } else if (operation.equals("INSTALL")) {
                    handleUpdateCommand(push);
                } else if (permitted(push, DeviceInfoBean::isRemoteApp)) {
                    appAction(push, operation);
                }
                break;
            case "APP_INSERT":
            case "FIRMWARE_UPGRADE":
            case "FIRMWARE_BATCH_UPGRADE":
                handleUpdateCommand(push);
                break;
            default:
                fail(push, getString(R.string.dms_task_unsupported_format, action));
        }
    }

    /** Keeps the result in the journal, which reports it, and drops the inbox copy. */
    private void complete(PushBean push, boolean success, String message) {
        DMSApplication app = DMSApplication.instance;
        UpdateJournal.completeRemote(app, push, success ? RemoteStatus.SUCCESS : RemoteStatus.FAIL, message);
        RemoteCommandInbox.remove(app, push);
        RUNNING.remove(push.getEventId() == null ? "" : push.getEventId());
    }

    private void fail(PushBean push, String reason) {
        complete(push, false, reason);
    }

    /**
     * The server's flags, read again for each command, with the last ones known as a fallback. The
     * remote-maintenance switch closes every gate.
     */
    private boolean permitted(PushBean push, Predicate<DeviceInfoBean> flag) {
        DeviceInfoBean info = refreshPermissions();
        if (info == null) {
            fail(push, getString(R.string.dms_task_permissions_fetch_failed));
            return false;
        }
        if (!SpUtil.getInstance().isRemoteMaintenanceEnabled() || !flag.test(info)) {
            fail(push, getString(R.string.dms_task_permission_disabled));
            return false;
        }
        return true;
    }

    private DeviceInfoBean refreshPermissions() {
        try {
            BaseEntity<DeviceInfoBean> answer = CommonHttpUtil.getDevicePermissionList()
                    .timeout(60, TimeUnit.SECONDS).blockingFirst();
            DeviceInfoBean info = answer.getData();
            if (CoreApiTransformer.INSTANCE.isSuccess(answer.getCode(), answer.isOk()) && info != null) {
                deviceInfo = info;
                // The host follows the flags as on the main screen, which need not have been opened.
                new Handler(getMainLooper()).post(() -> DMSPermissionActivity.updateRemoteControl(this, info));
            }
        } catch (RuntimeException failure) {
            CoreLogger.e(TAG, "设备权限读取失败，使用最近一次权限", failure);
        }
        return deviceInfo;
    }

    private static JSONObject eventData(PushBean push) {
        try {
            Object parsed = JSON.parse(push.getEventData());
            return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        } catch (RuntimeException notJson) {
            return new JSONObject();
        }
    }

    /** An integer of eventData, or -1 when it is missing or not one: the helpers refuse -1. */
    private static int value(PushBean push, String key) {
        Object value = eventData(push).get(key);
        return value instanceof Integer ? (Integer) value : -1;
    }

    private static String text(PushBean push, String key) {
        Object value = eventData(push).get(key);
        return value instanceof String ? ((String) value).trim() : "";
    }

    /**
     * A RootCmdUtil result: success when it passes RootCmdUtil's own check. The failure text takes
     * the result and the subject (the value or the package).
     */
    private void shell(PushBean push, String result, String subject, int failure) {
        if (RootCmdUtil.isCommandResultSuccess(result)) {
            complete(push, true, subject);
        } else {
            fail(push, getString(failure, result, subject));
        }
    }

    /** RootCmdUtil takes streams 0 to 4 only, so the notification stream goes through AudioManager. */
    private void noticeVolume(PushBean push, int value) {
        AudioManager audio = DMSApplication.instance.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        if (value < 0 || value > max) {
            fail(push, getString(R.string.dms_task_notification_volume_failed, "0-" + max, String.valueOf(value)));
            return;
        }
        try {
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, value, 0);
            complete(push, true, String.valueOf(value));
        } catch (SecurityException refused) {
            fail(push, getString(R.string.dms_task_notification_volume_failed, refused.getMessage(),
                    String.valueOf(value)));
        }
    }

    /** The device reboots; the success goes out after the next start. */
    private void restart(PushBean push) {
        SpUtil.getInstance().setRestartEventId(push.getEventId());
        String result = RootCmdUtil.reboot();
        if (!RootCmdUtil.isPowerCommandAccepted(result)) {
            SpUtil.getInstance().clearRestartEventId(push.getEventId());
            fail(push, getString(R.string.dms_task_restart_failed, result));
        }
    }

    /**
     * The device powers off; the success goes out after it is started again. A command whose
     * acceptance is unknown keeps its id, since the device may still go down.
     */
    private void shutdown(PushBean push) {
        SpUtil.getInstance().setShutdownEventId(push.getEventId());
        String result;
        try {
            result = RootCmdUtil.shutdown();
        } catch (SysApiSubmissionException unconfirmed) {
            CoreLogger.e(TAG, "关机指令受理结果未确认 eventId=" + push.getEventId(), unconfirmed);
            return;
        }
        if (!RootCmdUtil.isPowerCommandAccepted(result)) {
            SpUtil.getInstance().clearShutdownEventId(push.getEventId());
            fail(push, getString(R.string.dms_task_shutdown_failed, result));
        }
    }

    /**
     * The event id is kept outside app data first, so the wiped device can still answer; without
     * that marker the reset is refused.
     */
    private void factoryReset(PushBean push) {
        String eventId = push.getEventId();
        FileUtil.initRecoveryDirectory(eventId);
        if (!FileUtil.getPendingRecoveryEventIds().contains(eventId)) {
            fail(push, getString(R.string.dms_task_factory_ack_failed));
            return;
        }
        SpUtil.getInstance().setFactoryResetEventId(eventId);
        boolean started;
        try {
            started = FactoryResetHelper.factoryReset(DMSApplication.instance);
        } catch (SysApiSubmissionException unconfirmed) {
            CoreLogger.e(TAG, "恢复出厂受理结果未确认 eventId=" + eventId, unconfirmed);
            return;
        }
        if (!started) {
            FileUtil.clearRecoveryDirectory(eventId);
            SpUtil.getInstance().clearFactoryResetEventId(eventId);
            fail(push, getString(R.string.dms_task_factory_reset_failed));
        }
    }

    /** The day files of CoreLogger, joined into one file and uploaded; its URL goes to logReport. */
    private void uploadLog(PushBean push) {
        DMSApplication app = DMSApplication.instance;
        File[] days = CoreLogger.logDirectory(app).listFiles((dir, name) -> name.endsWith(".log"));
        if (days == null || days.length == 0) {
            fail(push, getString(R.string.dms_task_log_missing));
            return;
        }
        Arrays.sort(days);
        String name = LibAppUtils.getSn() + "_" + push.getEventId() + ".log";
        File merged = new File(new File(app.getCacheDir(), "dms/logs"), name.replaceAll("[^a-zA-Z0-9_.-]", "_"));
        try {
            Files.createDirectories(merged.getParentFile().toPath());
            try (OutputStream output = new FileOutputStream(merged)) {
                for (File day : days) {
                    Files.copy(day.toPath(), output);
                }
            }
        } catch (IOException failure) {
            merged.delete();
            fail(push, getString(R.string.dms_task_log_merge_failed, String.valueOf(failure.getMessage())));
            return;
        }
        try {
            String url = AliyunOSSManager.getInstance(app).uploadFileBlocking(merged.getPath(),
                    "dms/log/" + merged.getName());
            UpdateJournal.completeLog(app, push, url);
            RemoteCommandInbox.remove(app, push);
            RUNNING.remove(push.getEventId());
        } catch (Exception failure) {
            fail(push, getString(R.string.dms_task_log_upload_failed, String.valueOf(failure.getMessage())));
        } finally {
            merged.delete();
        }
    }

    /**
     * Asks for a capture grant when none is stored, takes one frame of the screen through
     * MediaProjection, saves it as PNG and uploads it.
     */
    private void screenshot(PushBean push) {
        DMSApplication app = DMSApplication.instance;
        String token = ScreenCaptureRequestGate.begin();
        try {
            if (app.getIntent() == null) {
                CompletableFuture<ScreenCapturePermissionResultEvent> grant = new CompletableFuture<>();
                GRANTS.put(token, grant);
                DmsAuthorizationLauncher.launch(app, MediaProjectRequestActivity.createRemoteRequestIntent(app, token),
                        "screenshot:" + token, AUTHORIZATION_TIMEOUT_MILLIS,
                        () -> ScreenCaptureRequestGate.isCurrent(token));
                ScreenCapturePermissionResultEvent result;
                try {
                    result = grant.get(AUTHORIZATION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                } catch (Exception timeout) {
                    fail(push, getString(R.string.dms_task_screenshot_timeout));
                    return;
                }
                if (!result.isGranted() || app.getIntent() == null) {
                    fail(push, getString(R.string.dms_task_screenshot_not_authorized, String.valueOf(result.getReason())));
                    return;
                }
            }
            Bitmap bitmap = capture(push);
            if (bitmap == null) {
                return;
            }
            String path = ScreensHotUtil.captureAndSaveAsPNG(app, bitmap, "screenshot_" + push.getEventId());
            if (path == null) {
                fail(push, getString(R.string.dms_task_screenshot_save_failed));
                return;
            }
            try {
                String url = AliyunOSSManager.getInstance(app).uploadFileBlocking(path,
                        "dms/screenshot/" + new File(path).getName());
                complete(push, true, url);
            } catch (Exception failure) {
                fail(push, getString(R.string.dms_task_upload_failed, String.valueOf(failure.getMessage())));
            } finally {
                ScreensHotUtil.discardScreenshot(app, path);
            }
        } finally {
            GRANTS.remove(token);
            ScreenCaptureRequestGate.clear(token);
        }
    }

    /** One frame of the default display, or null after the failure has been answered. */
    private Bitmap capture(PushBean push) {
        DMSApplication app = DMSApplication.instance;
        // The projection needs a foreground service of type mediaProjection, taken after the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            enterForeground(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        MediaProjection projection = manager == null ? null : manager.getMediaProjection(app.getResult(), app.getIntent());
        // From Android 14 on a grant serves one projection only: the next screenshot asks again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            app.setIntent(null);
        }
        if (projection == null) {
            fail(push, getString(R.string.dms_task_screenshot_init_failed));
            return null;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        HandlerThread thread = new HandlerThread("dms-screenshot");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        ImageReader reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        VirtualDisplay display = null;
        try {
            projection.registerCallback(new MediaProjection.Callback() {
            }, handler);
            display = projection.createVirtualDisplay("dms-screenshot", metrics.widthPixels, metrics.heightPixels,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            Image image = reader.acquireNextImage();
            while (image == null && System.nanoTime() < deadline) {
                Thread.sleep(100L);
                image = reader.acquireNextImage();
            }
            if (image == null) {
                fail(push, getString(R.string.dms_task_screenshot_empty));
                return null;
            }
            try {
                return ScreenImageUtils.copy(image);
            } catch (RuntimeException invalid) {
                fail(push, getString(R.string.dms_task_screenshot_conversion_failed));
                return null;
            } finally {
                image.close();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            fail(push, getString(R.string.dms_task_screenshot_timeout));
            return null;
        } finally {
            if (display != null) {
                display.release();
            }
            projection.stop();
            reader.close();
            thread.quitSafely();
        }
    }

    private void systemApi(PushBean push, String action) {
        SystemConfigOperation operation;
        try {
            operation = SystemPushProtocol.validate(action, push.getTargetId(), push.getEventData());
        } catch (IllegalArgumentException invalid) {
            fail(push, getString(R.string.dms_sysapi_invalid_parameters, SystemPushProtocol.INVALID,
                    invalid.getMessage()));
            return;
        }
        if (operation != null) {
            boolean bound = SysApiManager.getInstance(this).isSysApiAvailable();
            fail(push, bound
                    ? getString(R.string.dms_sysapi_adapter_not_ready, SystemPushProtocol.RESERVED, operation.name())
                    : getString(R.string.dms_sysapi_unavailable, SystemPushProtocol.UNAVAILABLE, operation.name()));
            return;
        }
        try {
            complete(push, true, SystemCapabilitySnapshot.read(this).toJSONString());
        } catch (RuntimeException failure) {
            fail(push, getString(R.string.dms_sysapi_query_failed, String.valueOf(failure.getMessage())));
        }
    }

    private void reportApps(PushBean push) {
        try {
            List<AppInfo> apps = FilteredAppInfoHelper.getSystemSettingsApps(this);
            BaseEntity<String> answer = CommonHttpUtil.reportAPPList(apps).timeout(60, TimeUnit.SECONDS).blockingFirst();
            if (CoreApiTransformer.INSTANCE.isSuccess(answer.getCode(), answer.isOk())) {
                complete(push, true, String.valueOf(apps.size()));
                return;
            }
            fail(push, getString(R.string.dms_task_app_fetch_failed, String.valueOf(answer.getMsg())));
        } catch (RuntimeException failure) {
            fail(push, getString(R.string.dms_task_app_fetch_failed, String.valueOf(failure.getMessage())));
        }
    }

    /** OPEN, CLOSE, CLEANING or UNINSTALL of the installed package named by eventData's packageName. */
    private void appAction(PushBean push, String operation) {
        String packageName = text(push, "packageName");
        if (packageName.isEmpty()) {
            fail(push, getString(R.string.dms_task_package_missing));
            return;
        }
        PackageManager packages = getPackageManager();
        try {
            packages.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException absent) {
            fail(push, getString(R.string.dms_task_app_not_installed_format, packageName));
            return;
        }
        switch (operation) {
            case "OPEN":
                Intent launch = packages.getLaunchIntentForPackage(packageName);
                if (launch == null) {
                    fail(push, getString(R.string.dms_task_app_open_failed_format, packageName));
                    return;
                }
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                complete(push, true, packageName);
                break;
            case "CLOSE":
                shell(push, RootCmdUtil.executeRootCommand("am force-stop " + packageName), packageName,
                        R.string.dms_task_app_close_failed_format);
                break;
            case "CLEANING":
                shell(push, RootCmdUtil.executeRootCommand("pm clear " + packageName), packageName,
                        R.string.dms_task_app_cache_failed_format);
                break;
            case "UNINSTALL":
                if (FilteredAppInfoHelper.getAppSource(this, packageName) == AppSourceType.Source_SYSTEM) {
                    fail(push, getString(R.string.dms_task_system_uninstall_format, packageName));
                    return;
                }
                shell(push, RootCmdUtil.executeRootCommand("pm uninstall " + packageName), packageName,
                        R.string.dms_task_app_uninstall_failed_format);
                break;
            default:
                fail(push, getString(R.string.dms_task_app_unknown_format, operation));
        }
    }

    /**
     * The status report on /DMS/SERVER/DEVICE/STATUS, under the server's id of this device, every
     * 30 s and at once after each new MQTT connection.
     */
    private synchronized void startHeartbeat(DeviceInfoBean info) {
        if (info == null || info.getId() == null) {
            return;
        }
        MyMqttHelper mqtt = MyMqttHelper.getInstance();
        String deviceId = LibAppUtils.getSn();
        String statusId = String.valueOf(info.getId());
        DmsStatusHeartbeat current = heartbeat;
        if (current != null && !current.isDisposed() && current.matches(mqtt, deviceId, statusId)) {
            current.check();
            return;
        }
        if (current != null) {
            current.dispose();
        }
        mqtt.setStatusId(statusId);
        DmsStatusHeartbeat next = new DmsStatusHeartbeat(mqtt, deviceId, statusId, STATUS_INTERVAL_MILLIS,
                () -> mqtt == MyMqttHelper.getInstance(),
                () -> mqtt.publishStatusMessage(statusId, status(deviceId)));
        heartbeat = next;
        next.check();
    }

    private Map<String, Object> status(String deviceId) {
        Map<String, Object> status = new HashMap<>();
        status.put("deviceId", deviceId);
        AudioManager audio = DMSApplication.instance.getSystemService(AudioManager.class);
        status.put(Key.STATUS_MEDIA_VOLUME, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        status.put(Key.STATUS_NOTIFICATION_VOLUME, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        status.put(Key.STATUS_LUMINANCE, Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        status.put(Key.STATUS_BATTERY_CAPACITY, getSystemService(BatteryManager.class)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        // Wi-Fi, Ethernet and mobile, in that order; on Wi-Fi the network is named by its SSID.
        List<String> networks = NetworkConnectionUtils.getNetworkStates(this);
        String network = NetworkConnectionUtils.getCurrentConnectedNetworkType(this);
        boolean wifi = network.equals("Wi - Fi");
        status.put(Key.STATUS_NETWORK_NAME, wifi ? networks.get(0) : network);
        status.put(Key.STATUS_NETWORK_VALUE, wifi ? getSystemService(WifiManager.class).getConnectionInfo().getRssi() : 0);
        status.put(Key.STATUS_MOBILE_DATA, networks.get(2));
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        status.put(Key.STATUS_BLUE_TOOTH_NAME, bluetooth != null && CorePermissionManager.canConnectBluetooth(this)
                ? bluetooth.getName() : "");
        StorageUtils.StorageInfo storage = StorageUtils.getInternalStorageInfo();
        status.put(Key.STATUS_STORAGE, storage.getTotalSizeGB());
        status.put(Key.STATUS_STORAGE_USE, storage.getUsedSizeGB());
        status.put(Key.STATUS_MEMORY, MemoryUtils.getTotalMemorySize(this));
        status.put(Key.STATUS_MEMORY_USE, MemoryUtils.getUsedMemorySize(this));
        return status;
    }

    /**
     * The device's information and status (deviceStatusReport), once after each login and before
     * the server's flags are read: the server issues them after the device's first upload.
     */
    private void reportDevice() {
        try {
            Map<String, Object> info = status(LibAppUtils.getSn());
            info.put(Key.FIRMWARE_VERSION, MacAddressUtils.getFirmwareVersion(this));
            info.put(Key.SYSTEM_VERSION, MacAddressUtils.getAndroidVersion());
            info.put(Key.PRODUCT_MODEL, Build.MODEL);
            info.put(Key.ETHERNET_MAC, MacAddressUtils.getEthernetMacAddress());
            info.put(Key.BLUETOOTH_BD_ADDRESS, MacAddressUtils.getBluetoothMacAddress());
            info.put(Key.WIFI_MAC, MacAddressUtils.getWlanMacAddress(this));
            info.put(Key.IMEI, MacAddressUtils.getIMEI(this));
            info.put(Key.SCREEN_COUNT, getSystemService(DisplayManager.class).getDisplays().length);
            CommonHttpUtil.reportDeviceInfo(info).timeout(60, TimeUnit.SECONDS).blockingFirst();
        } catch (RuntimeException failure) {
            CoreLogger.e(TAG, "设备状态上报失败", failure);
        }
    }

    @Override
    protected int getForegroundNotificationId() {
        return 1001;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (login != null) {
            login.dispose();
        }
        if (heartbeat != null) {
            heartbeat.dispose();
            heartbeat = null;
        }
        super.onDestroy();
    }

    /**
     * APP_INSERT, the install of DEVICE_APK_ACTION and FIRMWARE_(BATCH_)UPGRADE: the app or firmware
     * record that targetId names is fetched and handed to the update pipeline, which reports the
     * result; a record that can't be had is reported failed here. Blocks: call it off the main thread.
     */
    void handleUpdateCommand(PushBean push) {
        boolean firmware = push.getAction() != null && push.getAction().startsWith("FIRMWARE_");
        int failure;
        try {
            DownloadReportBean command;
            if (firmware) {
                BaseEntity<OtaUpdateBean> record = CommonHttpUtil.getFirmVersionUpdateInfo(push.getTargetId()).blockingFirst();
                command = new DownloadReportBean(DownloadReportBean.TYPE_OTA, succeeded(record) ? record.getData() : null,
                        push.getEventId(), push.getAction());
            } else {
                BaseEntity<AppRemoteInfoBean> record = CommonHttpUtil.getAppInfoById(push.getTargetId()).blockingFirst();
                AppRemoteInfoBean app = succeeded(record) ? record.getData() : null;
                OtaUpdateBean info = null;
                if (app != null) {
                    OtaUpdateBean.FirmwareStoreDTO store = new OtaUpdateBean.FirmwareStoreDTO();
                    store.setName(app.getName());
                    store.setVersion(app.getVersionName());
                    store.setFile(app.getFile());
                    store.setSize(app.getSize());
                    store.setSign(app.getSign());
                    info = new OtaUpdateBean();
                    info.setFirmwareStore(store);
                }
                command = new DownloadReportBean(DownloadReportBean.TYPE_APK, info, push.getEventId(), push.getAction());
                command.expectedPackageName = app == null ? null : app.getPackageName();
                command.expectedVersionCode = app == null ? 0L : app.getVersionCode();
            }
            command.remoteType = push.getType();
            OtaUpdateBean.FirmwareStoreDTO store = command.infoListDTO == null ? null : command.infoListDTO.getFirmwareStore();
            if (store == null) {
                failure = firmware ? R.string.dms_task_firmware_record_missing : R.string.dms_task_app_metadata_missing;
            } else if (TextUtils.isEmpty(store.getFile())) {
                failure = firmware ? R.string.dms_task_firmware_url_missing : R.string.dms_task_apk_url_missing;
            } else if (firmware && !DownloadArtifactDigestPolicy.acceptsFirmwareDigest(store.getSign())) {
                failure = R.string.dms_task_firmware_digest_invalid;
            } else {
                // The journal holds the command from here on, and reports it.
                OtaOrApKDownloadService.submitUpdate(this, command);
                RemoteCommandInbox.remove(this, push);
                RUNNING.remove(push.getEventId() == null ? "" : push.getEventId());
                return;
            }
        } catch (RuntimeException error) {
            CoreLogger.e(TAG, "升级记录获取失败 target=" + push.getTargetId(), error);
            failure = firmware ? R.string.dms_task_firmware_fetch_failed : R.string.dms_task_app_metadata_missing;
        }
        fail(push, getString(failure));
    }

    private static boolean succeeded(BaseEntity<?> entity) {
        return entity != null && CoreApiTransformer.INSTANCE.isSuccess(entity.getCode(), entity.isOk());
    }
}
