package com.selvero.xyxpos.dms.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.network.CoreApiTransformer;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.base.BaseService;
import com.selvero.xyxpos.dms.bean.DownloadReportBean;
import com.selvero.xyxpos.dms.bean.RemoteStatus;
import com.selvero.xyxpos.dms.bean.appinfo.AppRemoteInfoBean;
import com.selvero.xyxpos.dms.bean.ota.OtaUpdateBean;
import com.selvero.xyxpos.dms.bean.push.PushBean;
import com.selvero.xyxpos.dms.retrofit.http.DmsDeviceLoginResponse;
import com.selvero.xyxpos.dms.retrofit.http.bean.BaseEntity;
import com.selvero.xyxpos.dms.retrofit.http.method.CommonHttpUtil;
import com.selvero.xyxpos.dms.update.UpdateJournal;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

/**
 * The resident DMS service, started at app start, at boot, on START_DMS and after a local
 * screen-capture grant. Each start that finds the device logged out logs it in: the SN is awaited,
 * the token is kept, the LoginBean is posted and the stored results are flushed.
 */
public class DMSActionService extends BaseService {

    private static final String TAG = "DMSActionService";
    private static final String CHANNEL_ID = "dms_action_service";

    private Disposable login;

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
        // Only O and later must enter the foreground: their starters use startForegroundService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_home_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.dms_background_service_running))
                .setOngoing(true)
                .build();
        // Started as dataSync: the mediaProjection type may be taken only after a capture grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(getForegroundNotificationId(), notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(getForegroundNotificationId(), notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!DMSApplication.instance.isLogin && (login == null || login.isDisposed())) {
            login();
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
                    app.isLogin = true;
                    CoreLogger.i(TAG, "设备登录成功");
                    EventBus.getDefault().post(loginBean);
                    UpdateJournal.flush(app);
                }, error -> CoreLogger.e(TAG, "设备登录失败", error));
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
                OtaOrApKDownloadService.submitUpdate(this, command);
                return;
            }
        } catch (RuntimeException error) {
            CoreLogger.e(TAG, "升级记录获取失败 target=" + push.getTargetId(), error);
            failure = firmware ? R.string.dms_task_firmware_fetch_failed : R.string.dms_task_app_metadata_missing;
        }
        UpdateJournal.completeRemote(this, push, RemoteStatus.FAIL, getString(failure));
    }

    private static boolean succeeded(BaseEntity<?> entity) {
        return entity != null && CoreApiTransformer.INSTANCE.isSuccess(entity.getCode(), entity.isOk());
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
        if (login != null) {
            login.dispose();
        }
        super.onDestroy();
    }
}
