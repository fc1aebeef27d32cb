/*
 * Drives the device-management permission screen: it loads the per-feature remote permission flags
 * from the server into a list of rows, reports each change the user makes back to the server, and
 * broadcasts the resulting flag set on EventBus. A master switch stored in SpUtil gates every row.
 * Together with the remote-control row, that switch decides whether the RustDesk host may run.
 * Lifecycle and focus callbacks chain several system-permission guides (public storage, install
 * unknown apps, overlay, Bluetooth) and a firmware consent screen; shared flags such as
 * recoveryStorageSettingsInFlight and pendingApkActionSystemPermissionGuide hold other launches
 * back while a settings guide is open. A main-looper handler refreshes the network, server, MQTT
 * and RustDesk status every three seconds while the screen is started, and the RustDesk home
 * password is shown only while the page is resumed and the host is online.
 */
package com.selvero.xyxpos.dms.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selvero.xyxpos.core.network.CoreConnectivityMonitor;
import com.selvero.xyxpos.core.network.CoreConnectivityState;
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigDialogLauncher;
import com.selvero.xyxpos.core.permission.CorePermissionManager;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.selvero.xyxpos.dms.BuildConfig;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.adapter.PermissionCheckAdapter;
import com.selvero.xyxpos.dms.base.BaseActivity;
import com.selvero.xyxpos.dms.bean.DeviceInfoBean;
import com.selvero.xyxpos.dms.bean.LoginBean;
import com.selvero.xyxpos.dms.bean.OpenStatus;
import com.selvero.xyxpos.dms.bean.PermissionDetailBean;
import com.selvero.xyxpos.dms.bean.PermissionType;
import com.selvero.xyxpos.dms.bean.RecoveryStoragePermissionEvent;
import com.selvero.xyxpos.dms.bean.RemoteMaintenanceStateEvent;
import com.selvero.xyxpos.dms.databinding.ActivityPermissionBinding;
import com.selvero.xyxpos.dms.databinding.ViewRustdeskStatusBinding;
import com.selvero.xyxpos.dms.dialog.PermissionCheckDialog;
import com.selvero.xyxpos.dms.dialog.RemoteMaintenanceAuthDialog;
import com.selvero.xyxpos.dms.dialog.RustDeskHomePasswordDialog;
import com.selvero.xyxpos.dms.mqtt.MyMqttHelper;
import com.selvero.xyxpos.dms.permission.DmsAuthorizationLauncher;
import com.selvero.xyxpos.dms.permission.DmsPermissionRequests;
import com.selvero.xyxpos.dms.permission.DmsPermissionResult;
import com.selvero.xyxpos.dms.permission.DmsRemoteAuthorizationLauncher;
import com.selvero.xyxpos.dms.permission.DmsSystemPermission;
import com.selvero.xyxpos.dms.retrofit.http.RetrofitFactory;
import com.selvero.xyxpos.dms.retrofit.http.base.BaseObserver;
import com.selvero.xyxpos.dms.retrofit.http.bean.BaseEntity;
import com.selvero.xyxpos.dms.retrofit.http.method.CommonHttpUtil;
import com.selvero.xyxpos.dms.update.UpdateJob;
import com.selvero.xyxpos.dms.update.UpdateJournal;
import com.selvero.xyxpos.dms.util.ConfigUtil;
import com.selvero.xyxpos.dms.util.FactoryResetHelper;
import com.selvero.xyxpos.dms.util.LibAppUtils;
import com.selvero.xyxpos.dms.util.NetworkUtil;
import com.selvero.xyxpos.dms.util.RecoveryStoragePermission;
import com.selvero.xyxpos.dms.util.SpUtil;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostPhase;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostRuntime;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostState;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DMSPermissionActivity extends BaseActivity<ActivityPermissionBinding> implements View.OnClickListener{
    /**
     * Registered in onCreate and removed in onDestroy; every SN change reported by
     * DeviceIdentifierUtils rewrites the SN label with the new value, and the old value is
     * ignored.
     */
    private final DeviceIdentifierUtils.DeviceSnChangedListener deviceSnChangedListener = new DeviceIdentifierUtils.DeviceSnChangedListener() {
        @Override
        public void onDeviceSnChanged(String oldSn, String newSn) {
            refreshDeviceSn(newSn, "SysApi刷新");
        }
    };
    private static final String TAG = "DMSPermissionActivity";
    /**
     * Bundle key that keeps recoveryStorageSettingsRequested across recreation, so a restored
     * instance does not send the user to the storage page a second time.
     */
    private static final String STATE_RECOVERY_STORAGE_GUIDED = "recoveryStorageGuided";
    /**
     * Single list instance shared with PermissionCheckAdapter; initData and initDefaultData clear
     * and refill it in place, and every report map and DeviceInfoBean is computed from its current
     * rows.
     */
    private List<PermissionDetailBean> permissionDetailBeanList = new ArrayList<>();
    private PermissionCheckDialog permissionCheckDialog;
    private PermissionCheckAdapter permissionCheckAdapter;
    private Handler statusUpdateHandler;
    private Runnable statusUpdateRunnable;
    /**
     * Delay in milliseconds between status refresh passes, so 3000 gives one pass every three
     * seconds.
     */
    private static final long STATUS_UPDATE_INTERVAL = 3000; // 3秒
    private RustDeskHomePasswordDialog rustDeskHomePasswordDialog;
    /**
     * UUID of the outstanding revealHomePassword call; non-null means a password is requested or
     * shown, and a callback whose id no longer matches is dropped.
     */
    private String passwordRequest;
    private String homePassword;
    /**
     * True only between onResume and onPause; canShowHomePassword requires it, so the password is
     * never revealed to a paused page.
     */
    private boolean passwordPageResumed;
    /**
     * Set only when this screen added FLAG_SECURE itself, so clearHomePassword removes the flag
     * only if it was not already on the window.
     */
    private boolean homePasswordSecuredWindow;
    /**
     * Token of the last firmware job whose consent screen this instance started, so each
     * WAIT_CONSENT job opens at most once per instance.
     */
    private String shownFirmwareConsentToken;
    /**
     * Set by onUserLeaveHint; the next onResume clears it and retries the denied system
     * permissions once.
     */
    private boolean retrySystemPermissionsOnResume;
    /**
     * True once the storage guide has been started (runtime request or settings page); it stops
     * the recovery guide from reopening the page on every focus gain until a user-initiated leave
     * resets it.
     */
    private boolean recoveryStorageSettingsRequested;
    /**
     * True while the all-files settings page opened by the recovery guide is expected to be on
     * top; it blocks other authorization launches and is cleared on the next onResume.
     */
    private boolean recoveryStorageSettingsInFlight;

    private RemoteMaintenanceAuthDialog remoteMaintenanceAuthDialog;

    /**
     * Raised while code sets the master switch, so the change listener ignores programmatic
     * updates and only reacts to the user.
     */
    private boolean updatingMasterSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the guided flag only when recreated from a saved state; a fresh start begins
        // with false.
        recoveryStorageSettingsRequested = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RECOVERY_STORAGE_GUIDED);
        initView();
        DeviceIdentifierUtils.addDeviceSnChangedListener(deviceSnChangedListener);
        initDeviceInfo();
        initStatusUpdate();

        // Denied permissions are retried only on a fresh start, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null) {
            DmsPermissionRequests.retryDenied(this);
        }

        // Without a login the list stays empty; the LoginBean event handler loads it later.
        if (DMSApplication.instance.isLogin){
            getData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        passwordPageResumed = true;
        updateRustDeskStatus();
        DmsAuthorizationLauncher.onPermissionPageResumed();
        if (retrySystemPermissionsOnResume) {
            retrySystemPermissionsOnResume = false;
            DmsPermissionRequests.retryDenied(this);
        }
        // 页面恢复时重新获取SN
        refreshDeviceSn(DeviceIdentifierUtils.cachedDeviceSn(), "页面恢复");
        // Coming back from any page ends the in-flight settings guide first, so the storage and
        // install guides below can each start their next step.
        recoveryStorageSettingsInFlight = false;
        RecoveryStoragePermission.resumeAfterGrant();
        // The install guide resumes before the recovery guide; the recovery guide needs window
        // focus, so it may return early here and run again from onWindowFocusChanged.
        continueApkActionSystemPermissionGuideIfNeeded();
        guideRecoveryStoragePermissionIfNeeded();
        showPendingFirmwareConsent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the guided flag so a recreated instance does not repeat a storage guide it
        // already started.
        outState.putBoolean(STATE_RECOVERY_STORAGE_GUIDED, recoveryStorageSettingsRequested);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus gain is where the guides, queued authorizations and firmware consent get a chance
        // to launch; drainForeground runs only when no storage or install guide holds the screen.
        if (hasFocus) {
            guideRecoveryStoragePermissionIfNeeded();
            guideRemoteBackgroundPermissionIfNeeded();
            if (canLaunchSystemAuthorization()) {
                DmsAuthorizationLauncher.drainForeground();
            }
            showPendingFirmwareConsent();
        }
    }

    public boolean canLaunchSystemAuthorization() {
        // No authorization may start while the recovery settings page is open. From Android 11 (R)
        // on, a pending install guide also blocks launches because it goes through settings pages;
        // below R it uses a runtime request and does not block.
        return !recoveryStorageSettingsInFlight
                && (!pendingApkActionSystemPermissionGuide
                || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R);
    }

    /**
     * Set while the app-management row's two-step guide (public storage, then install unknown
     * apps) waits for the user to come back from settings.
     */
    private boolean pendingApkActionSystemPermissionGuide;

    private void guideRemoteBackgroundPermissionIfNeeded() {
        // Only the first remote-control row counts; when no such row exists, as when RustDesk is
        // unsupported, remote stays false and the overlay request is cancelled.
        boolean remote = false;
        for (PermissionDetailBean item : permissionDetailBeanList) {
            if (item.getPermissionType() == PermissionType.PERMISSION_TYPE_REMORT_CONTROL) {
                remote = item.getOpenStatus() == OpenStatus.OPEN_ALWAYS
                        && SpUtil.getInstance().isRemoteMaintenanceEnabled();
                break;
            }
        }
        if (!remote) {
            // 远程维护未开启时取消悬浮窗授权请求
            DmsPermissionRequests.cancel(DmsSystemPermission.OVERLAY);
            return;
        }
        // Overlay is requested only while the screen is focused, no other launch is running, the
        // input service is off and the launcher cannot already start from the background.
        if (isForeground
                && hasWindowFocus()
                && canLaunchSystemAuthorization()
                && !DmsRemoteAuthorizationLauncher.isLaunching()
                && !RustDeskHostRuntime.inputServiceEnabled(this)
                && !DmsRemoteAuthorizationLauncher.canStartFromBackground(this)) {
            DmsPermissionRequests.request(this, DmsSystemPermission.OVERLAY);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecoveryStoragePermissionEvent(RecoveryStoragePermissionEvent event) {
        // A refusal re-runs the guide; it will not reopen settings while
        // recoveryStorageSettingsRequested is still set.
        if (!event.isGranted()) {
            guideRecoveryStoragePermissionIfNeeded();
        }
    }

    /** 恢复出厂补报待处理时，引导用户授予公共文件访问权限。 */
    private void guideRecoveryStoragePermissionIfNeeded() {
        // The guide acts only in a focused, live, foreground screen and only while a recovery
        // report is pending.
        if (!isForeground
                || !hasWindowFocus()
                || isFinishing()
                || isDestroyed()
                || !RecoveryStoragePermission.isPending()) {
            return;
        }
        // Access already granted: resume the pending work instead of opening any page.
        if (CorePermissionManager.canAccessPublicFiles(this)) {
            RecoveryStoragePermission.resumeAfterGrant();
            return;
        }
        // One attempt per cycle. Below R it makes a runtime storage request; from R on it opens
        // the all-files access page.
        if (!recoveryStorageSettingsRequested) {
            recoveryStorageSettingsRequested = true;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                DmsPermissionRequests.request(this, DmsSystemPermission.PUBLIC_STORAGE);
                return;
            }
            // If the page cannot be opened, the in-flight flag stays false so other launches are
            // not blocked, while the requested flag stays true so focus changes do not retry in a
            // loop.
            recoveryStorageSettingsInFlight =
                    CorePermissionManager.openManageAllFilesSettings(this);
            if (!recoveryStorageSettingsInFlight) {
                Log.e(TAG, "恢复出厂补报无法打开所有文件访问权限页，保留待补报记录");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSystemPermissionResult(DmsPermissionResult result) {
        // Only a granted PUBLIC_STORAGE result matters here; it serves both the pending recovery
        // work and the install guide.
        if (result.permission != DmsSystemPermission.PUBLIC_STORAGE || !result.granted) {
            return;
        }
        RecoveryStoragePermission.resumeAfterGrant();
        // 仅在页面处于前台且有焦点时继续安装未知应用权限引导
        if (isForeground && hasWindowFocus()) {
            continueApkActionSystemPermissionGuideIfNeeded();
        }
    }

    /**
     * 存在等待确认的固件任务时，打开固件确认页（同一任务只打开一次）。
     */
    private void showPendingFirmwareConsent() {
        // Reads the journal on the UpdateJournal.IO executor off the main thread, then checks the
        // screen state on the UI thread, because that state may change during the read.
        UpdateJournal.IO.execute(() -> {
            UpdateJob job;
            try {
                job = UpdateJournal.active(getApplicationContext());
            } catch (RuntimeException error) {
                // A read error leaves the stored record as it is and shows nothing; a later resume
                // or focus gain tries again.
                Log.e(TAG, "无法读取待确认固件任务，保留原记录", error);
                return;
            }
            runOnUiThread(() -> {
                // Nothing opens while another authorization or settings guide is active, or while
                // the job is missing or not in WAIT_CONSENT; later resume and focus callbacks
                // retry.
                if (!isForeground || !hasWindowFocus()
                        || DmsAuthorizationLauncher.isLaunching()
                        || DmsRemoteAuthorizationLauncher.isLaunching()
                        || recoveryStorageSettingsInFlight
                        || pendingApkActionSystemPermissionGuide
                        || isFinishing() || isDestroyed() || job == null
                        || !"WAIT_CONSENT".equals(job.phase)) {
                    return;
                }
                // Same token as the last one started means the consent screen was already shown
                // for this job.
                if (job.token.equals(shownFirmwareConsentToken)) {
                    return;
                }
                shownFirmwareConsentToken = job.token;
                startActivity(new Intent(this, FirmwareConsentActivity.class)
                        .putExtra("token", job.token));
            });
        });
    }

    @Override
    protected void onPause() {
        // The password is hidden before pausing, so it is never left on a page that is not in
        // front.
        passwordPageResumed = false;
        clearHomePassword();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 页面变为可见时启动状态更新
        if (statusUpdateHandler != null && statusUpdateRunnable != null) {
            statusUpdateHandler.removeCallbacks(statusUpdateRunnable);
            statusUpdateHandler.post(statusUpdateRunnable);
        }
    }

    @Override
    protected void onStop() {
        // 页面不可见时停止状态更新
        if (statusUpdateHandler != null && statusUpdateRunnable != null) {
            // Removing the pending callback breaks the self-rescheduling chain, so no refresh runs
            // while the page is invisible.
            statusUpdateHandler.removeCallbacks(statusUpdateRunnable);
        }
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // 用户主动离开且没有进行中的设置页引导时，返回后重新尝试系统权限
        if (!recoveryStorageSettingsInFlight && !pendingApkActionSystemPermissionGuide) {
            recoveryStorageSettingsRequested = false;
            retrySystemPermissionsOnResume = true;
        }
    }

    private void initDeviceInfo() {
        // Shows the cached SN at once; later changes arrive through the listener and onResume.
        refreshDeviceSn(DeviceIdentifierUtils.cachedDeviceSn(), "页面初始化");

        // 获取MAC地址
        getBinding().deviceIdentifiers.tvMac.setText(LibAppUtils.getNetWorkWifiMac());
    }

    private void refreshDeviceSn(String deviceSn, String source) {
        // A null, empty or blank SN shows as "--".
        String sn = deviceSn == null || deviceSn.trim().isEmpty() ? "--" : deviceSn;
        getBinding().deviceIdentifiers.tvSn.setText(sn);
    }

    private void getData() {
        // Fetches the flags on an io thread and handles them on the main thread. A null data body
        // falls back to all-closed defaults and reports them so the server matches the screen;
        // otherwise the rows are rebuilt from the response.
        CommonHttpUtil.getDevicePermissionList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new BaseObserver<DeviceInfoBean>() {
                @Override
                protected void onSuccess(BaseEntity<DeviceInfoBean> response) throws Exception {
                    if (response.getData() == null){
                        //权限列表响应体为空时，使用默认值并上报
                        initDefaultData();
                        initAdapter();
                        reportDefaultPermission();
                    }else {
                        initData(response.getData());
                        initAdapter();
                        syncMasterSwitchStatus();
                    }
                }
            });
    }

    /**
     * 上报默认权限配置到服务器
     */
    private void reportDefaultPermission() {
        // Builds the same key map as putPermissionStatus for every row: the power row fills three
        // keys and other rows use their type value. With the defaults every value is false.
        Map<String, Object> params = new HashMap<>();
        for (PermissionDetailBean bean : permissionDetailBeanList) {
            PermissionType type = bean.getPermissionType();
            boolean isOpen = bean.getOpenStatus() == OpenStatus.OPEN_ALWAYS;
            if (type == PermissionType.PERMISSION_TYPE_REBOOT_ACTION) {
                params.put("remoteRestart", isOpen);
                params.put("remoteShutdown", isOpen);
                params.put("remoteFactoryReset", isOpen);
            } else {
                params.put(type.getValue(), isOpen);
            }
        }

        // On success the flags are also broadcast locally; no failure handler is added here beyond
        // BaseObserver's.
        CommonHttpUtil.reportDevicePermission(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>() {
                    @Override
                    protected void onSuccess(BaseEntity<String> response) throws Exception {
                        // 上报成功后推送权限缓存
                        postPermissionCacheToService();
                    }
                });
    }

    private void initData(DeviceInfoBean deviceInfoBean) {
        // Posted so it runs after the rows below are rebuilt; run inline, it would still read the
        // old list.
        getBinding().getRoot().post(this::guideRemoteBackgroundPermissionIfNeeded);
        // The host permission follows the server flag and the master switch before the rows are
        // rebuilt.
        updateRemoteControl(this, deviceInfoBean);
        permissionDetailBeanList.clear();
        // Rows are added in a fixed order, each open only if its server flag is true; the power
        // row reads only isRemoteRestart.
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_DEVICE_INFO,
                R.drawable.ic_device_info,
                getString(R.string.dms_permission_device_info_title),
                getString(R.string.dms_permission_device_info_desc),
                deviceInfoBean.isRemoteDeviceInfo()? OpenStatus.OPEN_ALWAYS:OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_LOGCAT_CHECK,
                R.drawable.ic_log_check,
                getString(R.string.dms_permission_logs_title),
                getString(R.string.dms_permission_logs_desc),
                deviceInfoBean.isRemoteLog()? OpenStatus.OPEN_ALWAYS:OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_APK_ACTION,
                R.drawable.ic_apk_action,
                getString(R.string.dms_permission_apps_title),
                getString(R.string.dms_permission_apps_desc),
                deviceInfoBean.isRemoteApp()? OpenStatus.OPEN_ALWAYS:OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_VOICE_BRIGHT,
                R.drawable.ic_voice_light,
                getString(R.string.dms_permission_display_title),
                getString(R.string.dms_permission_display_desc),
                deviceInfoBean.isRemoteSoundIntensity()? OpenStatus.OPEN_ALWAYS:OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_REBOOT_ACTION,
                R.drawable.ic_reboot_action,
                getString(R.string.dms_permission_power_title),
                getString(R.string.dms_permission_power_desc),
                deviceInfoBean.isRemoteRestart()? OpenStatus.OPEN_ALWAYS:OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_SCREEN_SHOT,
                R.drawable.ic_screen_shot,
                getString(R.string.dms_permission_screenshot_title),
                getString(R.string.dms_permission_screenshot_desc),
                deviceInfoBean.isRemoteScreenShot()? OpenStatus.OPEN_ALWAYS:OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_ACCESS_INFO,
                R.drawable.ic_access_info,
                getString(R.string.dms_permission_peripherals_title),
                getString(R.string.dms_permission_peripherals_desc),
                deviceInfoBean.isRemoteAccessoriesInfo()? OpenStatus.OPEN_ALWAYS:OpenStatus.CLOSE_ALWAYS));

        // The remote-control row exists only where the RustDesk host is supported; code that looks
        // for it treats a missing row as off.
        if (RustDeskHostRuntime.INSTANCE.supported()) {
            permissionDetailBeanList.add(new PermissionDetailBean(
                    PermissionType.PERMISSION_TYPE_REMORT_CONTROL,
                    R.drawable.ic_screen_shot,
                    getString(com.selvero.xyxpos.remote.rustdesk.R.string.rd_title),
                    getString(com.selvero.xyxpos.remote.rustdesk.R.string.rd_permission_description),
                    deviceInfoBean.getRemoteOperation()?
                            OpenStatus.OPEN_ALWAYS:OpenStatus.CLOSE_ALWAYS));
        }
        //处理完设备权限情况后，对客服信息进行赋值
        if (deviceInfoBean.getPartnerInfo() != null) {
            // A null company name or mobile shows as empty text; with no partner info the labels
            // keep their current text.
            getBinding().tvSupportServerName.setText(
                    deviceInfoBean.getPartnerInfo().getCompanyName() == null ? "" : deviceInfoBean.getPartnerInfo().getCompanyName());
            getBinding().tvSupportTel.setText(
                    deviceInfoBean.getPartnerInfo().getMobile() != null ? deviceInfoBean.getPartnerInfo().getMobile() : "");
        }
    }

    /**
     * The host is allowed to run only when both the local master switch and the server's
     * remote-operation flag are on. DMSActionService applies it too, without this screen.
     */
    public static void updateRemoteControl(Context context, DeviceInfoBean deviceInfoBean) {
        // Also called from notifyPermissionListChanged with a bean rebuilt from the rows, so local
        // toggles and server data go through the same rule.
        RustDeskHostRuntime.updatePermission(
                context,
                SpUtil.getInstance().isRemoteMaintenanceEnabled()
                        && deviceInfoBean.getRemoteOperation()
        );
    }

    private void initDefaultData() {
        // Defaults deny the host outright and add no remote-control row, so turning on the master
        // switch cannot allow the host until real data arrives.
        RustDeskHostRuntime.updatePermission(this, false);
        permissionDetailBeanList.clear();

        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_DEVICE_INFO,
                R.drawable.ic_device_info,
                getString(R.string.dms_permission_device_info_title),
                getString(R.string.dms_permission_device_info_desc),
                OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_LOGCAT_CHECK,
                R.drawable.ic_log_check,
                getString(R.string.dms_permission_logs_title),
                getString(R.string.dms_permission_logs_desc),
                OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_APK_ACTION,
                R.drawable.ic_apk_action,
                getString(R.string.dms_permission_apps_title),
                getString(R.string.dms_permission_apps_desc),
                OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_VOICE_BRIGHT,
                R.drawable.ic_voice_light,
                getString(R.string.dms_permission_display_title),
                getString(R.string.dms_permission_display_desc),
                OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_REBOOT_ACTION,
                R.drawable.ic_reboot_action,
                getString(R.string.dms_permission_power_title),
                getString(R.string.dms_permission_power_desc),
                OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_SCREEN_SHOT,
                R.drawable.ic_screen_shot,
                getString(R.string.dms_permission_screenshot_title),
                getString(R.string.dms_permission_screenshot_desc),
                OpenStatus.CLOSE_ALWAYS));
        permissionDetailBeanList.add(new PermissionDetailBean(
                PermissionType.PERMISSION_TYPE_ACCESS_INFO,
                R.drawable.ic_access_info,
                getString(R.string.dms_permission_peripherals_title),
                getString(R.string.dms_permission_peripherals_desc),
                OpenStatus.CLOSE_ALWAYS));

    }

    private void initView() {
        //获取版本号
        getBinding().tvAppVersion.setText(
                getString(R.string.dms_app_version, BuildConfig.VERSION_NAME));

        rustDeskHomePasswordDialog = new RustDeskHomePasswordDialog(this);
        // The password button shows the cached password only while it may still be shown;
        // otherwise the click does nothing.
        getBinding().rustdeskStatusRow.btnRustdeskPassword.setOnClickListener(v -> {
            if (homePassword == null || !canShowHomePassword()) return;
            rustDeskHomePasswordDialog.show(homePassword);
        });
        // Re-registers the host; the button is enabled only in states allowed by
        // updateRustDeskStatus.
        getBinding().rustdeskStatusRow.btnRustdeskReconnect.setOnClickListener(v ->
                RustDeskHostRuntime.reconnectRegistration(this));
        // Sets the first status before the periodic refresh starts in onStart.
        updateRustDeskStatus();

        // 为返回按钮设置点击事件：如果不是任务根则finish，如果是根则将任务移到后台
        getBinding().btnReturn.setOnClickListener(v -> {
            if (isTaskRoot()) {
                moveTaskToBack(true);
            } else {
                finish();
            }
        });

        //为顶部的DMS标题绑定点击事件
        getBinding().tvDmsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 提示激活设备管理员权限
                FactoryResetHelper.promptForDeviceAdmin(DMSPermissionActivity.this);
            }
        });

        // 隐藏网络环境入口
        getBinding().tvHttpEnvConfig.setVisibility(View.GONE);

        // 使用ConstraintLayout调整标题位置：标题起始边连接到返回按钮右侧+12dp
        ConstraintSet constraintSet = new ConstraintSet();
        // Copies the current constraints of the root ConstraintLayout, so only the anchors changed
        // below differ when applyTo writes them back.
        constraintSet.clone(getBinding().getRoot());
        // 返回按钮垂直与标题框对齐
        constraintSet.clear(R.id.btn_return, ConstraintSet.START);
        constraintSet.connect(R.id.btn_return, ConstraintSet.TOP, R.id.tv_dms_title, ConstraintSet.TOP, 0);
        constraintSet.connect(R.id.btn_return, ConstraintSet.BOTTOM, R.id.tv_dms_title, ConstraintSet.BOTTOM, 0);
        // 明确返回按钮自身的宽度，使其能够被可靠测量
        constraintSet.constrainWidth(R.id.btn_return, ConstraintSet.WRAP_CONTENT);
        // 标题的START连接到返回按钮的END，并加12dp间距
        constraintSet.connect(R.id.tv_dms_title, ConstraintSet.START, R.id.btn_return, ConstraintSet.END, getResources().getDimensionPixelSize(R.dimen.dp_12));
        constraintSet.applyTo(getBinding().getRoot());

        // 初始化总开关状态
        syncMasterSwitchStatus();

        // 为总开关设置监听器
        getBinding().sbSetInventory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores programmatic changes made under the guard; only user toggles reach the
                // handler.
                if (updatingMasterSwitch) {
                    return;
                }
                handleMasterSwitchChanged(isChecked);
            }
        });

        // The layout manager is set here, while the adapter is attached only once data arrives in
        // initAdapter.
        getBinding().rvPermission.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void onHttpEnvConfigClick(View view) {
        showHttpEnvConfigDialog();
    }

    private void showHttpEnvConfigDialog() {
        // The save callback's return value reports success to the dialog; the Retrofit reset and
        // the toast happen only when saving worked.
        CoreHttpEnvConfigDialogLauncher.show(
                this,
                getString(R.string.app_name),
                ConfigUtil.getDialogConfig(this),
                config -> {
                    boolean success = ConfigUtil.saveDialogConfig(this, config);
                    if (success) {
                        RetrofitFactory.reset();
                        Toast.makeText(this, R.string.dms_network_settings_saved, Toast.LENGTH_SHORT).show();
                    }
                    return success;
                }
        );
    }

    private void initAdapter() {
        // The first call creates the adapter on the shared list; later calls pass the same list
        // again through setNewData.
        if (permissionCheckAdapter == null) {
            permissionCheckAdapter = new PermissionCheckAdapter(permissionDetailBeanList,this);
            getBinding().rvPermission.setAdapter(permissionCheckAdapter);
        } else {
            permissionCheckAdapter.setNewData(permissionDetailBeanList);
        }
        // Runs after the adapter exists, because setMasterSwitchChecked skips the adapter while it
        // is null; this gives the rows the current interaction state.
        syncMasterSwitchStatus();
    }

    @Override
    public void onClick(View view) {
        // Row clicks are debounced and ignored while the master switch is off; the clicked row's
        // bean travels as the view tag.
        if (LibAppUtils.isFastClick()) return;
        if (!SpUtil.getInstance().isRemoteMaintenanceEnabled()) {
            return;
        }
        if (view.getId() == R.id.cl_premission) {
            PermissionDetailBean permissionDetailBean = (PermissionDetailBean) view.getTag();
            showPermissionDialog(permissionDetailBean);
        }
    }

    private void showPermissionDialog(PermissionDetailBean permissionDetailBean) {
        // One dialog is reused; its detail, adapter and listener are replaced on each show.
        if (permissionCheckDialog == null) {
            permissionCheckDialog = new PermissionCheckDialog(this);
        }

        permissionCheckDialog.setPermissionCheckDetail(permissionDetailBean);
        permissionCheckDialog.setAdapter(permissionCheckAdapter);
        permissionCheckDialog.setPermissionStatusChangeListener(new PermissionCheckDialog.OnPermissionStatusChangeListener() {
            @Override
            public void onPermissionStatusChange(PermissionDetailBean bean, OpenStatus newStatus) {
                changeSinglePermission(bean, newStatus);
            }
        });

        permissionCheckDialog.show();
    }

    private void handleMasterSwitchChanged(boolean enabled) {
        // Turning on needs confirmation; cancelling sets the switch back off under the guard, so
        // the handler is not called again. Turning off applies at once.
        if (enabled) {
            showRemoteMaintenanceAuthDialog(
                    () -> updateLocalRemoteMaintenanceState(true),
                    () -> setMasterSwitchChecked(false)
            );
            return;
        }

        updateLocalRemoteMaintenanceState(false);
    }

    private void showRemoteMaintenanceAuthDialog(
            RemoteMaintenanceAuthDialog.OnAuthConfirmListener confirmListener,
            RemoteMaintenanceAuthDialog.OnAuthCancelListener cancelListener) {
        // One dialog is reused; each show replaces both listeners with the current ones.
        if (remoteMaintenanceAuthDialog == null) {
            remoteMaintenanceAuthDialog = new RemoteMaintenanceAuthDialog(this);
        }

        remoteMaintenanceAuthDialog.setConfirmListener(confirmListener);
        remoteMaintenanceAuthDialog.setCancelListener(cancelListener);
        remoteMaintenanceAuthDialog.show();
    }

    private void changeSinglePermission(PermissionDetailBean permissionDetailBean, OpenStatus newStatus) {
        // The row changes at once, and the failure callback restores oldStatus if the report
        // fails.
        OpenStatus oldStatus = permissionDetailBean.getOpenStatus();
        permissionDetailBean.setOpenStatus(newStatus);
        // Closing remote control stops the host before the server answers; opening waits for
        // success, where notifyPermissionListChanged re-derives the host permission.
        if (permissionDetailBean.getPermissionType() == PermissionType.PERMISSION_TYPE_REMORT_CONTROL
                && newStatus == OpenStatus.CLOSE_ALWAYS) {
            RustDeskHostRuntime.updatePermission(this, false);
        }
        //给单个权限设置参数也加入上报逻辑
        Map<String, Object> params = new HashMap<>();
        putPermissionStatus(params, permissionDetailBean);

        // Screen capture, install-package and Bluetooth requests follow only after the server
        // accepts the change.
        reportPermissionMap(params, new Runnable() {
            @Override
            public void run() {
                notifyPermissionListChanged();
                requestScreenCapturePermissionIfNeeded(permissionDetailBean, newStatus);
                requestInstallPackagePermissionIfNeeded(permissionDetailBean, newStatus);
                // 服务端接受开启设备信息权限后，再请求蓝牙系统权限
                if (newStatus == OpenStatus.OPEN_ALWAYS
                        && permissionDetailBean.getPermissionType()
                        == PermissionType.PERMISSION_TYPE_DEVICE_INFO) {
                    DmsPermissionRequests.request(
                            DMSPermissionActivity.this,
                            DmsSystemPermission.BLUETOOTH
                    );
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                permissionDetailBean.setOpenStatus(oldStatus);
                notifyPermissionListChanged();
            }
        });
    }

    /**
     * On success the caller's step runs before the broadcast. On failure BaseObserver's own
     * handling runs first, then the caller's rollback.
     */
    private void reportPermissionMap(Map<String, Object> params, Runnable onSuccess, Runnable onFailure) {
        CommonHttpUtil.reportDevicePermission(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new BaseObserver<String>() {
                @Override
                protected void onSuccess(BaseEntity<String> response) throws Exception {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                    postPermissionCacheToService();
                }

                @Override
                protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                    super.onFailure(e, isNetWorkError);
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            });
    }

    private void putPermissionStatus(Map<String, Object> params, PermissionDetailBean permissionDetailBean) {
        PermissionType type = permissionDetailBean.getPermissionType();
        // One power switch writes remoteRestart, remoteShutdown and remoteFactoryReset together;
        // for example an open row gives all three true. Other rows use their type value as the
        // key.
        boolean isOpen = permissionDetailBean.getOpenStatus() == OpenStatus.OPEN_ALWAYS;

        if (type == PermissionType.PERMISSION_TYPE_REBOOT_ACTION) {
            params.put("remoteRestart", isOpen);
            params.put("remoteShutdown", isOpen);
            params.put("remoteFactoryReset", isOpen);
        } else {
            params.put(type.getValue(), isOpen);
        }
    }

    private void notifyPermissionListChanged() {
        // The posted overlay check runs after the current event handling; the host permission is
        // derived from the rows with the same master-switch rule used for server data.
        getBinding().getRoot().post(this::guideRemoteBackgroundPermissionIfNeeded);
        updateRemoteControl(this, buildDeviceInfoBeanFromPermissions());
        if (permissionCheckAdapter != null) {
            permissionCheckAdapter.notifyDataSetChanged();
        }
    }

    private void requestScreenCapturePermissionIfNeeded(PermissionDetailBean permissionDetailBean, OpenStatus newStatus) {
        // Only opening the screenshot row starts the capture consent screen; closing it asks for
        // nothing.
        if (permissionDetailBean.getPermissionType() != PermissionType.PERMISSION_TYPE_SCREEN_SHOT) {
            return;
        }
        if (newStatus != OpenStatus.OPEN_ALWAYS) {
            return;
        }
        startScreenCapturePermissionActivity();
    }

    private void requestInstallPackagePermissionIfNeeded(PermissionDetailBean permissionDetailBean, OpenStatus newStatus) {
        if (permissionDetailBean.getPermissionType() != PermissionType.PERMISSION_TYPE_APK_ACTION
                || newStatus != OpenStatus.OPEN_ALWAYS) return;

        requestApkActionSystemPermissions();
    }

    private void requestApkActionSystemPermissions() {
        // Two-step guide: public file access first, then install unknown apps. Without file access
        // it records a pending guide and leaves; continueApkActionSystemPermissionGuideIfNeeded
        // does step two on resume or on a granted storage result.
        if (!CorePermissionManager.canAccessPublicFiles(this)) {
            pendingApkActionSystemPermissionGuide = true;
            // Also marks the recovery storage guide as started, so that guide does not open the
            // same page a second time.
            recoveryStorageSettingsRequested = true;
            // Below R storage is a runtime request, whose DmsPermissionResult event continues the
            // guide.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                DmsPermissionRequests.request(
                        this,
                        DmsSystemPermission.PUBLIC_STORAGE
                );
                return;
            }
            // If settings cannot open, the pending flag is cleared so it does not keep blocking
            // other launchers.
            if (!CorePermissionManager.openManageAllFilesSettings(this)) {
                pendingApkActionSystemPermissionGuide = false;
                Log.e(TAG, "无法打开所有文件访问权限设置页");
            }
            return;
        }
        // Storage is granted, so this is the last step and the guide ends whatever happens next.
        pendingApkActionSystemPermissionGuide = false;
        // The settings page opens only if install is not yet allowed; the error is logged only
        // when opening it fails.
        if (!CorePermissionManager.canInstallPackages(this)
                && !CorePermissionManager.openInstallPackageSettings(this)) {
            Log.e(TAG, "无法打开安装未知应用权限设置页");
        }
    }

    /**
     * 存储授权页会离开当前 Activity，用户从系统设置返回后继续第二个系统权限。
     */
    private void continueApkActionSystemPermissionGuideIfNeeded() {
        // The guide stops if the row was turned off meanwhile or storage is still denied; the user
        // must turn the row on again to retry.
        if (!pendingApkActionSystemPermissionGuide) {
            return;
        }
        if (!isApkActionPermissionEnabled()) {
            pendingApkActionSystemPermissionGuide = false;
            return;
        }
        if (!CorePermissionManager.canAccessPublicFiles(this)) {
            pendingApkActionSystemPermissionGuide = false;
            Log.w(TAG, "从所有文件访问权限页返回后仍未授权，等待用户再次触发应用管理授权");
            return;
        }
        requestApkActionSystemPermissions();
    }

    private boolean isApkActionPermissionEnabled() {
        // The first app-management row decides the result. With no such row, the permission counts
        // as off.
        for (PermissionDetailBean bean : permissionDetailBeanList) {
            if (bean.getPermissionType() != PermissionType.PERMISSION_TYPE_APK_ACTION) {
                continue;
            }
            return bean.getOpenStatus() == OpenStatus.OPEN_ALWAYS;
        }
        return false;
    }

    private void startScreenCapturePermissionActivity() {
        // Starts the screen-capture consent activity; its result is handled there, not by this
        // screen.
        Intent intent = new Intent(this, MediaProjectRequestActivity.class);
        startActivity(intent);
    }

    private void syncMasterSwitchStatus() {
        // The stored SpUtil value is the source of truth; the switch and the adapter's interaction
        // state follow it.
        boolean remoteMaintenanceEnabled = SpUtil.getInstance().isRemoteMaintenanceEnabled();
        setMasterSwitchChecked(remoteMaintenanceEnabled);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMaintenanceStateChanged(RemoteMaintenanceStateEvent event) {
        syncMasterSwitchStatus();
    }

    private void setMasterSwitchChecked(boolean checked) {
        // setCheckedImmediatelyNoEvent together with the guard keeps the listener from re-entering
        // handleMasterSwitchChanged.
        updatingMasterSwitch = true;
        getBinding().sbSetInventory.setCheckedImmediatelyNoEvent(checked);
        updatingMasterSwitch = false;

        if (permissionCheckAdapter != null) {
            // Rows accept interaction only while the switch is checked.
            permissionCheckAdapter.setPermissionInteractionEnabled(checked);
        }
    }

    private void updateLocalRemoteMaintenanceState(boolean enabled) {
        // Order: store the switch, derive the host permission from it and the remote-control row,
        // refresh status and the overlay guide, then sync the UI and notify others. For example,
        // switch on with the row closed still leaves the host not allowed.
        SpUtil.getInstance().setRemoteMaintenanceEnabled(enabled);
        boolean operationEnabled = false;
        for (PermissionDetailBean bean : permissionDetailBeanList) {
            if (bean.getPermissionType() != PermissionType.PERMISSION_TYPE_REMORT_CONTROL) {
                continue;
            }
            operationEnabled = bean.getOpenStatus() == OpenStatus.OPEN_ALWAYS;
            break;
        }
        // 远程控制权限开启且总开关开启时才允许远程维护
        RustDeskHostRuntime.updatePermission(this, enabled && operationEnabled);
        updateRustDeskStatus();
        guideRemoteBackgroundPermissionIfNeeded();
        setMasterSwitchChecked(enabled);
        EventBus.getDefault().post(new RemoteMaintenanceStateEvent(enabled));
    }

    private void postPermissionCacheToService() {
        // Sends the rows as a DeviceInfoBean to any EventBus subscriber of that type, after each
        // successful report.
        DeviceInfoBean deviceInfoBean = buildDeviceInfoBeanFromPermissions();
        EventBus.getDefault().post(deviceInfoBean);
    }

    private DeviceInfoBean buildDeviceInfoBeanFromPermissions() {
        DeviceInfoBean deviceInfoBean = new DeviceInfoBean();
        // Types with no row keep the DeviceInfoBean's initial values; the power row sets all three
        // power flags from one status.
        for (PermissionDetailBean permissionDetailBean : permissionDetailBeanList) {
            PermissionType type = permissionDetailBean.getPermissionType();
            boolean isOpen = permissionDetailBean.getOpenStatus() == OpenStatus.OPEN_ALWAYS;

            if (type == PermissionType.PERMISSION_TYPE_DEVICE_INFO) {
                deviceInfoBean.setRemoteDeviceInfo(isOpen);
            } else if (type == PermissionType.PERMISSION_TYPE_LOGCAT_CHECK) {
                deviceInfoBean.setRemoteLog(isOpen);
            } else if (type == PermissionType.PERMISSION_TYPE_APK_ACTION) {
                deviceInfoBean.setRemoteApp(isOpen);
            } else if (type == PermissionType.PERMISSION_TYPE_VOICE_BRIGHT) {
                deviceInfoBean.setRemoteSoundIntensity(isOpen);
            } else if (type == PermissionType.PERMISSION_TYPE_REBOOT_ACTION) {
                deviceInfoBean.setRemoteRestart(isOpen);
                deviceInfoBean.setRemoteShutdown(isOpen);
                deviceInfoBean.setRemoteFactoryReset(isOpen);
            } else if (type == PermissionType.PERMISSION_TYPE_SCREEN_SHOT) {
                deviceInfoBean.setRemoteScreenShot(isOpen);
            } else if (type == PermissionType.PERMISSION_TYPE_ACCESS_INFO) {
                deviceInfoBean.setRemoteAccessoriesInfo(isOpen);
            } else if (type == PermissionType.PERMISSION_TYPE_REMORT_CONTROL) {
                deviceInfoBean.setRemoteOperation(isOpen);
            }
        }
        return deviceInfoBean;
    }

    @Subscribe
    public void onEvent(LoginBean loginBean){
        // With no threadMode given, EventBus delivers on the posting thread, so getData starts
        // wherever the LoginBean was posted; its results still arrive on the main thread.
        getData();
    }

    // 初始化状态更新
    private void initStatusUpdate() {
        // Bound to the main looper so each pass can touch views; the runnable reschedules itself,
        // and onStart and onStop start and break the chain.
        statusUpdateHandler = new Handler(Looper.getMainLooper());
        statusUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // 更新网络状态
                updateNetworkStatus();

                // 更新服务器状态
                updateServerStatus();

                // 更新MQTT状态
                updateMqttStatus();
                updateRustDeskStatus();

                // 继续下一次更新
                statusUpdateHandler.postDelayed(this, STATUS_UPDATE_INTERVAL);
            }
        };
    }

    /**
     * 更新网络状态显示
     */
    private void updateNetworkStatus() {
        try {
            // A null connected value means the state is not known yet and shows the wait text;
            // otherwise the online or offline text comes from NetworkUtil, not from the monitor
            // state.
            CoreConnectivityState state = CoreConnectivityMonitor.INSTANCE.getState().getValue();
            if (state.getConnected() == null) {
                // 初始状态或未知
                getBinding().tvNetConnectStatus.setText(R.string.wait);
                return;
            }

            boolean isConnected = NetworkUtil.isNetworkConnected(this);
            String networkType = NetworkUtil.getNetworkType(this);

            if (isConnected) {
                getBinding().tvNetConnectStatus.setText(getString(R.string.dms_status_network_online, networkType));
                getBinding().tvNetConnectStatus.setTextColor(Color.parseColor("#4EB49B")); // 绿色
            } else {
                getBinding().tvNetConnectStatus.setText(R.string.dms_status_disconnected);
                getBinding().tvNetConnectStatus.setTextColor(Color.parseColor("#FF0000")); // 红色
            }
        } catch (Exception e) {
            Log.e(TAG, "更新网络状态失败", e);
        }
    }

    /**
     * 更新服务器状态显示
     */
    private void updateServerStatus() {
        try {
            // Server status mirrors the login flag rather than probing the server.
            boolean isServerConnected = DMSApplication.instance.isLogin;
            if (isServerConnected) {
                getBinding().tvServerClientConnectStatus.setText(R.string.dms_status_connected);
                getBinding().tvServerClientConnectStatus.setTextColor(Color.parseColor("#4EB49B")); // 绿色
            } else {
                getBinding().tvServerClientConnectStatus.setText(R.string.dms_status_disconnected);
                getBinding().tvServerClientConnectStatus.setTextColor(Color.parseColor("#FF0000")); // 红色
            }
        } catch (Exception e) {
            Log.e(TAG, "更新服务器状态失败", e);
        }
    }

    /**
     * 更新MQTT状态显示
     */
    private void updateMqttStatus() {
        try {
            // Reads the MQTT helper's connection flag on each pass; any exception is only logged,
            // so the refresh loop keeps running.
            boolean isMqttConnected = MyMqttHelper.getInstance().isConnected();
            if (isMqttConnected) {
                getBinding().tvPushServerStatus.setText(R.string.dms_status_connected);
                getBinding().tvPushServerStatus.setTextColor(Color.parseColor("#4EB49B")); // 绿色
            } else {
                getBinding().tvPushServerStatus.setText(R.string.dms_status_disconnected);
                getBinding().tvPushServerStatus.setTextColor(Color.parseColor("#FF0000")); // 红色
            }
        } catch (Exception e) {
            Log.e(TAG, "更新MQTT状态失败", e);
        }
    }

    private void updateRustDeskStatus() {
        // Maps host state to text: disabled when not allowed, connected when online, and
        // connecting when STARTING, when status is 0, or when LISTENING with no status; otherwise
        // disconnected. For example, allowed, offline, LISTENING and status null gives connecting
        // in grey.
        RustDeskHostRuntime runtime = RustDeskHostRuntime.INSTANCE;
        RustDeskHostState state = runtime.getState();
        boolean allowed = runtime.allowed();
        RustDeskHostPhase phase = state.getPhase();
        // The registration status is ignored while the host is not allowed.
        Integer reportedStatus = allowed ? state.getRegistrationStatus() : null;
        // 启动中、注册状态为 0，或未上报注册状态但已在监听时，均视为连接中
        boolean connecting = allowed && (phase == RustDeskHostPhase.STARTING
                || (reportedStatus != null && reportedStatus == 0)
                || (reportedStatus == null && phase == RustDeskHostPhase.LISTENING));
        boolean connected = allowed && state.getOnline();
        String statusText = getString(
                !allowed
                        ? R.string.dms_disabled
                        : connected
                        ? R.string.dms_status_connected
                        : connecting
                        ? R.string.dms_rustdesk_connecting
                        : R.string.dms_status_disconnected
        );
        ViewRustdeskStatusBinding statusRow = getBinding().rustdeskStatusRow;
        // Text and color are written only when they differ, since this runs every three seconds.
        if (!TextUtils.equals(statusRow.tvRustdeskStatus.getText(), statusText)) {
            statusRow.tvRustdeskStatus.setText(statusText);
        }
        // Green when connected, red when allowed but neither connected nor connecting, and grey
        // when disabled or connecting.
        int statusColor = connected
                ? getColor(R.color.color_4EB49B)
                : allowed && !connecting ? Color.RED : getColor(R.color.color_858585);
        if (statusRow.tvRustdeskStatus.getCurrentTextColor() != statusColor) {
            statusRow.tvRustdeskStatus.setTextColor(statusColor);
        }
        // 启动中或采集中时禁用重连按钮
        statusRow.btnRustdeskReconnect.setVisibility(allowed ? View.VISIBLE : View.GONE);
        statusRow.btnRustdeskReconnect.setEnabled(allowed
                && phase != RustDeskHostPhase.STARTING
                && phase != RustDeskHostPhase.CAPTURING);
        // When the password may not be shown it is hidden. Otherwise it is requested once, tagged
        // with a fresh UUID, and repeat passes skip while a request exists.
        if (!canShowHomePassword()) {
            clearHomePassword();
            return;
        }
        if (passwordRequest != null) return;
        String request = UUID.randomUUID().toString();
        passwordRequest = request;
        RustDeskHostRuntime.revealHomePassword(request, password -> {
            // The reply to a cancelled or replaced request is dropped because passwordRequest has
            // changed.
            if (!request.equals(passwordRequest)) return;
            if (password == null || !canShowHomePassword()) {
                clearHomePassword();
                return;
            }
            // FLAG_SECURE keeps the password out of screenshots and recent-apps previews; it is
            // added only if absent, and homePasswordSecuredWindow records that for removal.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                homePasswordSecuredWindow = true;
            }
            homePassword = password;
            statusRow.btnRustdeskPassword.setText(password);
            statusRow.rustdeskPasswordRow.setVisibility(View.VISIBLE);
        });
    }

    private boolean canShowHomePassword() {
        RustDeskHostRuntime runtime = RustDeskHostRuntime.INSTANCE;
        RustDeskHostState state = runtime.getState();
        // All four must hold: page resumed, host allowed, online and in the LISTENING phase.
        return passwordPageResumed && runtime.allowed() && state.getOnline()
                && state.getPhase() == RustDeskHostPhase.LISTENING;
    }

    private void clearHomePassword() {
        // Nothing requested and nothing shown means there is no work, so the refresh loop does not
        // call hideHomePassword on every pass.
        if (passwordRequest == null && homePassword == null) return;
        // Clearing the id also makes any later reply to that request fail the id check in the
        // reveal callback.
        if (passwordRequest != null) {
            RustDeskHostRuntime.hideHomePassword(passwordRequest);
            passwordRequest = null;
        }
        homePassword = null;
        ViewRustdeskStatusBinding statusRow = getBinding().rustdeskStatusRow;
        statusRow.btnRustdeskPassword.setText(null);
        statusRow.rustdeskPasswordRow.setVisibility(View.GONE);
        rustDeskHomePasswordDialog.dismiss();
        // Only removes FLAG_SECURE when this screen added it, so a flag set elsewhere stays.
        if (homePasswordSecuredWindow) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            homePasswordSecuredWindow = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the SN listener so the destroyed activity no longer receives label updates.
        DeviceIdentifierUtils.removeDeviceSnChangedListener(deviceSnChangedListener);
        // 移除所有待执行的状态更新任务，防止内存泄漏
        if (statusUpdateHandler != null && statusUpdateRunnable != null) {
            statusUpdateHandler.removeCallbacks(statusUpdateRunnable);
        }
    }
}
