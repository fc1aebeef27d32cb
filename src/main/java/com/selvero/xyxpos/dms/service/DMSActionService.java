package com.selvero.xyxpos.dms.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.base.BaseService;
import com.selvero.xyxpos.dms.retrofit.http.DmsDeviceLoginResponse;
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
