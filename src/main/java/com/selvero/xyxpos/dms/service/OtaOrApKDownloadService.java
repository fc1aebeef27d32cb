package com.selvero.xyxpos.dms.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.selvero.xyxpos.core.download.CoreDownloadListener;
import com.selvero.xyxpos.core.download.CoreDownloadManager;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.network.CoreApiTransformer;
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy;
import com.selvero.xyxpos.core.packageinstall.CoreApkTrustResult;
import com.selvero.xyxpos.core.packageinstall.CoreApkTrustVerifier;
import com.selvero.xyxpos.core.permission.CorePermissionManager;
import com.selvero.xyxpos.core.sysapi.SysApiAppHelper;
import com.selvero.xyxpos.core.sysapi.SysApiManager;
import com.selvero.xyxpos.core.sysapi.SysApiSubmissionException;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.base.BaseService;
import com.selvero.xyxpos.dms.bean.ApkInstallStatusCheckEvent;
import com.selvero.xyxpos.dms.bean.DownloadReportBean;
import com.selvero.xyxpos.dms.bean.DownloadStyle;
import com.selvero.xyxpos.dms.bean.OTAUpgradeStatus;
import com.selvero.xyxpos.dms.bean.UpgradeRecoveryCheckEvent;
import com.selvero.xyxpos.dms.bean.ota.OtaUpdateBean;
import com.selvero.xyxpos.dms.dialog.CheckVersionDialog;
import com.selvero.xyxpos.dms.permission.DmsPermissionRequests;
import com.selvero.xyxpos.dms.permission.DmsPermissionResult;
import com.selvero.xyxpos.dms.permission.DmsSystemPermission;
import com.selvero.xyxpos.dms.retrofit.http.method.CommonHttpUtil;
import com.selvero.xyxpos.dms.ui.DMSPermissionActivity;
import com.selvero.xyxpos.dms.ui.FirmwareConsentActivity;
import com.selvero.xyxpos.dms.update.DownloadArtifactIdentity;
import com.selvero.xyxpos.dms.update.UpdateJob;
import com.selvero.xyxpos.dms.update.UpdateJournal;
import com.selvero.xyxpos.dms.util.MD5Util;
import com.selvero.xyxpos.dms.util.OtaInstallHelper;
import com.selvero.xyxpos.dms.util.SpUtil;
import com.selvero.xyxpos.dms.util.StorageUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.paydevice.sdk.sysapi.ISysApiCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds at most one active job in activeJob; the other per-job fields (activeDownloadId,
 * pendingApkInstall, consentRequest, the permission wait list) are cleared together when that job
 * ends or is replaced.
 */
public class OtaOrApKDownloadService extends BaseService {
    private static final String TAG = "OtaOrApKDownloadService";

    /**
     * Channel for the foreground notification created in onCreate, separate from the
     * "firmware_consent" channel used by requestConsent.
     */
    private static final String CHANNEL_ID = "CHANNEL_ID_STRING";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; validateDownloadStorage requires this much free space
     * beyond the bytes still to download, or a tenth of the expected size when that is larger.
     */
    private static final long MIN_FREE_SPACE_RESERVE_BYTES = 100 * 1024 * 1024;
    /**
     * Serves both as the consent notification id and as the request code of its PendingIntent;
     * applyConsent and deliverTerminal cancel the notification by this id.
     */
    private static final int CONSENT_NOTIFICATION_ID = 2020;
    /**
     * 3 * 60 * 1000 = 180,000 ms, added to SystemClock.elapsedRealtime to form each waiting task's
     * deadline, so wall-clock changes do not move it.
     */
    private static final long MANAGE_ALL_FILES_PERMISSION_WAIT_TIMEOUT_MS = 3 * 60 * 1000L;
    /**
     * How often checkPendingManageAllFilesPermission polls while tasks wait for public storage
     * access.
     */
    private static final long MANAGE_ALL_FILES_PERMISSION_CHECK_INTERVAL_MS = 1000L;

    /**
     * Main-thread handler; activeJob is swapped, and DownloadStyle events are posted, only in
     * runnables it runs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards pendingDownloadPermissionTasks, which is changed from executor threads
     * (waitForManageAllFilesPermission) and from the main thread (the poll, resumePendingUpdate,
     * onDestroy).
     */
    private final Object pendingDownloadPermissionLock = new Object();
    private final List<PendingDownloadPermissionTask> pendingDownloadPermissionTasks = new ArrayList<>();
    /**
     * Kept in a field so removeCallbacks and postDelayed always see the same object; a new method
     * reference would be a different instance and removeCallbacks would not cancel the earlier
     * post.
     */
    private final Runnable manageAllFilesPermissionCheckRunnable = this::checkPendingManageAllFilesPermission;
    /**
     * Listener registered with SysApiManager in onCreate and removed in onDestroy; only
     * onSystemUpdateError acts, and the other callbacks are empty.
     */
    private final ISysApiCallback updateListener = new ISysApiCallback() {
        @Override public void onSystemUpdateError(int error) {
            final UpdateJob job = activeJob;
            // Quick check on the callback thread: the error counts only for the owned job when it
            // is an OTA job whose engine is SYSAPI.
            if (!owns(job) || job.command.downloadType != DownloadReportBean.TYPE_OTA || !"SYSAPI".equals(job.engine)) return;
            UpdateJournal.IO.execute(() -> {
                try {
                    // Checked again on the IO thread because the journal's active job or the
                    // engine may have changed between the callback and this task.
                    if (!sameStoredJob(job) || !"SYSAPI".equals(job.engine)) return;
                    // Only error 224 switches to a recovery install, and only after
                    // claimFirmwareEngine records RECOVERY for this job, so one engine owns it at
                    // a time.
                    if (error == 224) {
                        if (!claimFirmwareEngine(job, "RECOVERY")) return;
                        installRecoveryUpdate(job.path,
                                new IllegalStateException("SYSAPI 升级失败 error=" + error));
                        return;
                    }
                    // Other codes keep the current engine; 225 also ends the job with the
                    // install-failed text, while any other code leaves the job as it is.
                    Log.e(TAG, "厂商升级错误不自动切换引擎 token=" + job.token + ", error=" + error);
                    if (error == 225) {
                        finishJob(job, getString(R.string.dms_install_failed));
                    }
                } catch (java.util.concurrent.CancellationException cancelled) {
                    CoreLogger.network(
                            TAG,
                            "OTA callback cancelled token=" + job.token
                                    + ", path=" + job.path + "\n"
                                    + executionStackTrace(cancelled),
                            "",
                            true);
                } catch (Exception e) {
                    // Any other exception, such as a failing installRecoveryUpdate, ends the job
                    // as an install failure.
                    Log.e(TAG, "Recovery 降级失败 token=" + job.token
                            + ", sysApiError=" + error
                            + ", path=" + job.path
                            + ", engine=" + job.engine, e);
                    finishJob(job, getString(R.string.dms_install_failed));
                }
            });
        }

        @Override
        public void onSystemUpdateStatusChange(int status) {
        }

        @Override
        public void onSystemUpdateProgress(int progress) {
        }

        @Override public void onAppInstallResult(int res) { }
        @Override public void onAppUninstallResult(int res) { }
        @Override public void onConnectedCallback() { }
        @Override public void onDisconnectCallback() { }
    };
    /**
     * Job this instance is working on; volatile because download callbacks, executor and IO tasks
     * read it while the main thread replaces it.
     */
    private volatile UpdateJob activeJob;
    /**
     * Id from CoreDownloadManager.downloadId for the current download, 0 when none; used to pause
     * the transfer on a stale job, a job switch or onDestroy.
     */
    private volatile int activeDownloadId;
    /**
     * Install waiting for a result, set by installApk or rebuilt by resumePendingUpdate;
     * onApkInstallStatusCheck acts only while it belongs to activeJob.
     */
    private volatile PendingApkInstall pendingApkInstall;
    /**
     * Set first in onDestroy so owns and every posted runnable stop acting on this instance.
     */
    private volatile boolean destroyed;
    /**
     * Last startId from onStartCommand, passed to stopSelfResult when no job remains; Android
     * ignores that stop if a newer start has arrived since.
     */
    private int latestStartId;
    /**
     * Holds the firmware-info request made by applyConsent; setting a new value or null disposes
     * the previous request, and onDestroy disposes it.
     */
    private final SerialDisposable consentRequest = new SerialDisposable();
    /**
     * Reconciles the journal and resumes its active job; removeCallbacks(this) drops any queued
     * copy of this runnable so it does not run twice.
     */
    private final Runnable retryReports = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            mainHandler.removeCallbacks(this);
            UpdateJournal.IO.execute(() -> {
                try {
                    // A reconcile failure is only logged; the active job is still read so resuming
                    // goes on.
                    UpdateJournal.reconcile(getApplicationContext(), false);
                } catch (RuntimeException e) {
                    Log.e(TAG, "核对升级任务失败，保留原任务", e);
                }
                try {
                    final UpdateJob nextJob = UpdateJournal.active(getApplicationContext());
                    // resumePendingUpdate runs on the main thread, where activeJob is swapped.
                    mainHandler.post(() -> resumePendingUpdate(nextJob));
                } catch (RuntimeException e) {
                    Log.e(TAG, "恢复升级任务失败", e);
                }
            });
        }
    };

    /** App 启动时恢复已经持久化但尚未完成的下载、安装或结果上报。 */
    public static void recoverPending(Context context) {
        // Runs on the caller's thread. With an active job the service is started with
        // ACTION_RESUME; otherwise an UpgradeRecoveryCheckEvent is posted, which only a running
        // instance receives through onRecoveryCheck.
        UpdateJournal.reconcile(context, false);
        if (UpdateJournal.active(context) != null) {
            ContextCompat.startForegroundService(context,
                    new Intent(context, OtaOrApKDownloadService.class)
                            .setAction(ACTION_RESUME));
        } else {
            EventBus.getDefault().post(
                    new UpgradeRecoveryCheckEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecoveryCheck(UpgradeRecoveryCheckEvent event) {
        // Same reconcile-and-resume pass as an ordinary start, skipped once the instance is
        // destroyed.
        if (!destroyed) retryReports.run();
    }

    /** 持久化升级任务并启动服务处理；服务启动失败时任务仍保留。 */
    public static boolean submitUpdate(Context context, DownloadReportBean command) {
        UpdateJob job;
        try {
            // A command that enqueue rejects with IllegalArgumentException is recorded through
            // UpdateJournal.reject with the exception message, and false is returned.
            job = UpdateJournal.enqueue(context, command);
        } catch (IllegalArgumentException e) {
            UpdateJournal.reject(context, command, e.getMessage());
            return false;
        }
        // A null job from enqueue still counts as accepted (true), but no service start is made.
        if (job == null) return true;
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, OtaOrApKDownloadService.class)
                    .setAction(ACTION_RESUME)
                    .putExtra(EXTRA_TOKEN, job.token));
        } catch (RuntimeException e) {
            // A failed service start is only logged, and true is still returned because the job
            // stays in the journal.
            Log.e(TAG, "升级任务已保存，服务恢复后继续 token=" + job.token, e);
        }
        return true;
    }

    /**
     * Ownership needs a live service, a job whose token equals activeJob's, and a journal whose
     * active job has that token too; any one missing makes the caller skip its work.
     */
    private boolean owns(UpdateJob job) {
        return !destroyed && job != null
                && activeJob != null
                && job.token.equals(activeJob.token)
                && sameStoredJob(job);
    }

    /**
     * Download callbacks act only while the job is still downloading and submittedAt is 0, so
     * callbacks arriving after validation or submission are dropped.
     */
    private boolean ownsDownload(UpdateJob job) {
        return owns(job)
                && "DOWNLOADING".equals(job.phase)
                && job.submittedAt == 0L;
    }

    /**
     * A failure reading the journal returns false, so the caller skips its step and the stored job
     * stays.
     */
    private boolean sameStoredJob(UpdateJob job) {
        try {
            UpdateJob stored = UpdateJournal.active(getApplicationContext());
            return stored != null && stored.token.equals(job.token);
        } catch (RuntimeException e) {
            Log.e(TAG, "无法核对升级归属，保留原任务 token=" + job.token, e);
            return false;
        }
    }

    /**
     * Main-thread step that reconciles activeJob with the job the journal reports as active
     * (claimedJob). It first times out stale work, then drops an old job that no longer matches,
     * then adopts the claimed job and starts the step its phase needs.
     */
    private void resumePendingUpdate(UpdateJob claimedJob) {
        if (destroyed) return;
        if (activeJob != null && claimedJob != null
                && activeJob.token.equals(claimedJob.token)) {
            // Stale limits use the claimed job's updatedAt: 10 h = 36,000,000 ms waiting for
            // consent, 20 min = 1,200,000 ms downloading. finishJob works asynchronously, so
            // activeJob stays set and the method returns at the activeJob check below.
            if ("WAIT_CONSENT".equals(claimedJob.phase)
                    && System.currentTimeMillis() - claimedJob.updatedAt > 10L * 3600000L) {
                finishJob(activeJob, getString(R.string.dms_firmware_cancelled));
            } else if ("DOWNLOADING".equals(claimedJob.phase)
                    && System.currentTimeMillis() - claimedJob.updatedAt > 20L * 60000L) {
                if (activeDownloadId != 0) CoreDownloadManager.pause(activeDownloadId);
                finishJob(activeJob, getString(R.string.dms_download_failed));
            }
        }
        // activeJob differs from the journal's job, or the journal has none: its completed record,
        // if any, is delivered, its download paused and every per-job field cleared before the
        // claimed job is considered.
        if (activeJob != null
                && (claimedJob == null || !activeJob.token.equals(claimedJob.token))) {
            deliverTerminal(activeJob);
            if (activeDownloadId != 0) CoreDownloadManager.pause(activeDownloadId);
            activeDownloadId = 0;
            activeJob = null;
            pendingApkInstall = null;
            consentRequest.set(null);
            synchronized (pendingDownloadPermissionLock) {
                pendingDownloadPermissionTasks.clear();
            }
            mainHandler.removeCallbacks(manageAllFilesPermissionCheckRunnable);
        }
        // The claimed job is already the active one, so nothing is restarted.
        if (activeJob != null) return;
        if (claimedJob == null) {
            // Nothing left to do, so the service stops unless a newer start command has arrived.
            if (latestStartId > 0) stopSelfResult(latestStartId);
            return;
        }
        // Checked against the journal again before adoption, since the claimed job was read on the
        // IO thread earlier.
        if (!sameStoredJob(claimedJob)) return;
        activeJob = claimedJob;
        // Firmware awaiting consent asks the user; downloading or validating jobs start or resume
        // the download after UpdateJournal.beginDownload agrees.
        if ("WAIT_CONSENT".equals(claimedJob.phase)) {
            requestConsent(claimedJob);
        } else if ("DOWNLOADING".equals(claimedJob.phase)
                || "VALIDATING".equals(claimedJob.phase)) {
            if (UpdateJournal.beginDownload(getApplicationContext(), claimedJob)) {
                showDialogAndStartDownload(
                        claimedJob.command.infoListDTO,
                        claimedJob.command.downloadType,
                        claimedJob.command.remoteEventId,
                        claimedJob.command.remoteAction);
            }
        } else if (claimedJob.command.downloadType == DownloadReportBean.TYPE_APK && claimedJob.path != null) {
            // An APK job in a later phase with a known path only gets its pending install rebuilt
            // so a status check can find it; no install is submitted. Other phases only set
            // activeJob.
            pendingApkInstall = new PendingApkInstall(new File(claimedJob.path),
                    new File(claimedJob.path).length(),
                    claimedJob.command.remoteEventId,
                    claimedJob.command.remoteAction, claimedJob);
        }
    }

    /**
     * Shows an ongoing notification that opens FirmwareConsentActivity with the job token, and
     * opens that page at once when the DMS permission screen is in front. The job stays in
     * WAIT_CONSENT whatever happens here.
     */
    private void requestConsent(UpdateJob job) {
        Intent page = new Intent(this, FirmwareConsentActivity.class)
                .putExtra(EXTRA_TOKEN, job.token)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not reset an importance the user has
        // changed, so this is repeated on every request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("firmware_consent",
                    getString(R.string.dms_firmware_consent_title),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
        // request code, so the notification always carries the latest token.
        PendingIntent content = PendingIntent.getActivity(this,
                CONSENT_NOTIFICATION_ID, page,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        if (CorePermissionManager.canPostNotifications(this)) {
            NotificationChannel channel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? manager.getNotificationChannel("firmware_consent")
                    : null;
            // && binds tighter than ||, so this reads: below Android O, or the channel exists and
            // is not blocked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || channel != null
                    && channel.getImportance()
                    != NotificationManager.IMPORTANCE_NONE) {
                // Posting failures are logged; the job is kept so a later request can try again.
                try {
                    manager.notify(CONSENT_NOTIFICATION_ID,
                            new NotificationCompat.Builder(this, "firmware_consent")
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setContentTitle(getString(R.string.dms_firmware_consent_title))
                                    .setContentText(getString(R.string.dms_firmware_consent_message,
                                            job.command.infoListDTO.getFirmwareStore().getVersion()))
                                    .setContentIntent(content)
                                    .setOngoing(true)
                                    .build());
                } catch (RuntimeException e) {
                    Log.e(TAG, "固件确认通知发送失败，保留待确认任务 token=" + job.token, e);
                }
            } else {
                Log.w(TAG, "固件确认通知渠道关闭，保留待确认任务 token=" + job.token);
            }
        } else {
            Log.w(TAG, "通知未授权，保留固件任务；打开 DMS 权限页可继续确认 token=" + job.token);
            // Asks for notification permission; when it is granted, onSystemPermissionResult calls
            // requestConsent again.
            DmsPermissionRequests.request(this, DmsSystemPermission.NOTIFICATIONS);
        }
        // The page is started from the focused DMSPermissionActivity itself; a failure only logs,
        // leaving the notification as the way in.
        Activity foreground = DMSApplication.instance.getResumedActivity();
        if (foreground instanceof DMSPermissionActivity && foreground.hasWindowFocus()) {
            try {
                foreground.startActivity(page);
            } catch (RuntimeException e) {
                Log.e(TAG, "固件确认页面暂未打开，保留通知入口 token=" + job.token, e);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSystemPermissionResult(DmsPermissionResult result) {
        // Re-sends the consent prompt only when the granted permission is NOTIFICATIONS and the
        // active job still waits for consent.
        if (!destroyed
                && result.permission == DmsSystemPermission.NOTIFICATIONS
                && result.granted && activeJob != null
                && "WAIT_CONSENT".equals(activeJob.phase)) {
            requestConsent(activeJob);
        }
    }

    /**
     * onStartCommand routes this action through applyConsent; every other action, or a null
     * intent, takes the retryReports path.
     */
    public static final String ACTION_CONSENT =
            "com.selvero.xyxpos.dms.UPDATE_CONSENT";
    public static final String ACTION_RESUME =
            "com.selvero.xyxpos.dms.UPDATE_RESUME";
    /**
     * Extra keys read by applyConsent: the job token and a boolean accept flag.
     */
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_ACCEPT = "accept";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before anything else so resumePendingUpdate can stop the service with the
        // latest start id.
        latestStartId = startId;
        if (intent != null && ACTION_CONSENT.equals(intent.getAction())) {
            // The active job is read on the IO thread, then on the main thread the job is adopted
            // before the consent is applied, so a service that has just started has activeJob set
            // first.
            UpdateJournal.IO.execute(() -> {
                try {
                    final UpdateJob nextJob =
                            UpdateJournal.active(getApplicationContext());
                    mainHandler.post(() -> {
                        resumePendingUpdate(nextJob);
                        applyConsent(intent);
                    });
                } catch (RuntimeException e) {
                    Log.e(TAG, "无法恢复固件确认，保留原任务 token="
                            + intent.getStringExtra(EXTRA_TOKEN), e);
                }
            });
        } else {
            retryReports.run();
        }
        // START_STICKY lets the system recreate the service with a null intent, which takes the
        // retryReports path.
        return START_STICKY;
    }

    private void applyConsent(Intent intent) {
        // Applies only when the intent's token matches the active job and that job still waits for
        // consent.
        UpdateJob job = activeJob;
        if (job == null
                || !job.token.equals(intent.getStringExtra(EXTRA_TOKEN))
                || !"WAIT_CONSENT".equals(job.phase)) return;
        // A missing accept extra defaults to false and is handled as a decline.
        if (!intent.getBooleanExtra(EXTRA_ACCEPT, false)) {
            finishJob(job, getString(R.string.dms_firmware_cancelled));
            return;
        }
        // Fetches the firmware record again before downloading, with a 60 s timeout; the request
        // runs on the IO scheduler and its result arrives on the main thread.
        consentRequest.set(CommonHttpUtil.getFirmVersionUpdateInfo(
                job.command.infoListDTO.getId())
                .timeout(60, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(entity -> {
                    // The user may have answered late; ownership and phase are checked again when
                    // the result comes back.
                    if (!owns(job)
                            || !"WAIT_CONSENT".equals(job.phase)) {
                        return;
                    }
                    OtaUpdateBean latest = entity == null ? null : entity.getData();
                    // The download starts only if the response succeeded, carries a firmware
                    // store, and DownloadArtifactIdentity gives the same key for the stored
                    // command and a new OTA command built from the fresh data; any other outcome
                    // ends the job with the verification-failed text.
                    if (entity != null
                            && CoreApiTransformer.INSTANCE.isSuccess(
                            entity.getCode(), entity.isOk())
                            && latest != null && latest.getFirmwareStore() != null
                            && DownloadArtifactIdentity.key(job.command).equals(
                            DownloadArtifactIdentity.key(new DownloadReportBean(
                                    DownloadReportBean.TYPE_OTA, latest)))) {
                        // If beginDownload refuses, nothing else happens and the notification
                        // stays.
                        if (!UpdateJournal.beginDownload(this, job)) return;
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                                .cancel(CONSENT_NOTIFICATION_ID);
                        showDialogAndStartDownload(job.command.infoListDTO,
                                job.command.downloadType,
                                job.command.remoteEventId,
                                job.command.remoteAction);
                    } else {
                        finishJob(job, getString(
                                R.string.dms_download_file_verification_failed));
                    }
                }, error -> {
                    // A request error ends the job as a download failure only if it is still owned
                    // and awaiting consent; it is logged either way.
                    if (owns(job)
                            && "WAIT_CONSENT".equals(job.phase)) {
                        finishJob(job, getString(R.string.dms_download_failed));
                    }
                    Log.e(TAG, "确认固件记录失败 token=" + job.token, error);
                }));
    }

    /**
     * Ends a job with a failure message. The journal write and the completed-record read run on
     * the IO thread; delivery and clearing run on the main thread.
     */
    private void finishJob(UpdateJob job, String message) {
        if (job == null) return;
        Context context = getApplicationContext();
        UpdateJournal.IO.execute(() -> {
            try {
                // The failure is written only while the journal still holds this job as active,
                // but the completed record is read either way, so a job finished elsewhere is
                // still delivered.
                if (sameStoredJob(job)) {
                    UpdateJournal.finish(context, job.token, false, message);
                }
                UpdateJob completed = UpdateJournal.completed(context, job.token);
                mainHandler.post(() -> {
                    // Nothing happens if another job has become active meanwhile or no completed
                    // record exists.
                    if (destroyed || completed == null || activeJob == null
                            || !activeJob.token.equals(job.token)) {
                        return;
                    }
                    deliverTerminal(job, completed);
                    activeJob = null;
                    pendingApkInstall = null;
                    consentRequest.set(null);
                    // Picks up the next job from the journal, or stops the service when there is
                    // none.
                    retryReports.run();
                });
            } catch (RuntimeException e) {
                Log.e(TAG, "保存安装结果失败 token=" + job.token, e);
            }
        });
    }

    private void deliverTerminal(UpdateJob job) {
        // Reads the completed record on the calling thread before delivering it.
        deliverTerminal(job, UpdateJournal.completed(getApplicationContext(), job.token));
    }

    /**
     * The terminal style is TYPE_INSTALL_SUCCESS on success and TYPE_INSTALL_FAILED otherwise. The
     * source file is deleted only after success, so a failed package stays on disk for inspection or
     * reuse.
     */
    private void deliverTerminal(UpdateJob job, UpdateJob completed) {
        // Delivered only when the record belongs to this job; the consent notification is then
        // cancelled.
        if (destroyed || completed == null || !job.token.equals(completed.token)) {
            return;
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .cancel(CONSENT_NOTIFICATION_ID);
        // Terminal events carry progress 100 and zero byte counts.
        postDownloadStyle(job, completed.success ? DownloadStyle.TYPE_INSTALL_SUCCESS : DownloadStyle.TYPE_INSTALL_FAILED,
                100, 0, 0, completed.message);
        if (completed.success && completed.path != null) {
            StorageUtils.deleteInstallSourceFile(new File(completed.path),
                    "安装结果已确认");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers for the events handled by this instance's onRecoveryCheck,
        // onSystemPermissionResult, onDownloadCommand and onApkInstallStatusCheck.
        EventBus.getDefault().register(this);
        //添加listener监听
        SysApiManager.getInstance(this).addListener(updateListener);

        // Foreground start with the high-importance CHANNEL_ID notification happens only on
        // Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"APK", NotificationManager.IMPORTANCE_HIGH );
            NotificationManager notificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("APK")
                    .setContentText("Downloading update package")
                    .setOngoing(true)
                    .build();
            // Uses id 1002 from getForegroundNotificationId, which differs from
            // CONSENT_NOTIFICATION_ID (2020), so cancelling the consent notification leaves the
            // foreground one in place.
            startForeground(getForegroundNotificationId(), notification);
        }
    }

    @Subscribe
    public void onDownloadCommand(DownloadReportBean command){
        // Runs on the posting thread (default EventBus mode) and goes through submitUpdate so the
        // command is written to the journal before any work starts.
        if (destroyed || command == null) return;
        submitUpdate(getApplicationContext(), command);
    }

    @Subscribe
    public void onApkInstallStatusCheck(ApkInstallStatusCheckEvent event) {
        // Manual status check; used only when the pending install belongs to the current active
        // job, otherwise just a warning is logged.
        PendingApkInstall pendingInstall = pendingApkInstall;
        UpdateJob job = activeJob;
        if (destroyed || pendingInstall == null || job == null
                || !job.token.equals(pendingInstall.job.token)) {
            Log.w(TAG, "手动检查安装状态时没有待确认的 APK 安装任务");
            return;
        }
        checkApkInstallResult(pendingInstall.job);
    }

    @Override
    protected int getForegroundNotificationId() {
        // Foreground notification id, distinct from CONSENT_NOTIFICATION_ID (2020).
        return 1002;
    }

    /**
     * Shows the progress dialog on the main thread and then hands the download to the executor.
     */
    private void showDialogAndStartDownload(OtaUpdateBean infoListDTO, int downloadType, String remoteEventId, String remoteAction) {
        final Runnable startRunnable = () -> {
            // Compares the bean by reference, so a runnable queued for an earlier command does
            // nothing once a new job is active.
            if (destroyed || activeJob == null
                    || activeJob.command.infoListDTO != infoListDTO) return;
            DMSApplication app = DMSApplication.instance;
            Activity activity = app == null ? null : app.getLastActivity();
            // A command with neither remoteEventId nor remoteAction counts as automatic for the
            // dialog.
            boolean automatic = TextUtils.isEmpty(remoteEventId) && TextUtils.isEmpty(remoteAction);
            // The download continues even when no Activity can show the dialog.
            if (!CheckVersionDialog.showAutomaticDownload(activity, infoListDTO, downloadType, automatic)) {
                Log.w(TAG, "当前没有可用前台 Activity，下载继续执行但暂时无法展示进度弹框");
            }
            DMSApplication.executorService.execute(() -> startDownload(infoListDTO, downloadType, remoteEventId, remoteAction));
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startRunnable.run();
        } else {
            mainHandler.post(startRunnable);
        }
    }

    /**
     * Runs on the executor. Checks the URL, works out and creates the target folder, saves the
     * file path to the journal, then reuses a valid existing file, joins a running transfer, or
     * starts a resumable download after the space check.
     */
    private void startDownload(OtaUpdateBean infoListDTO, int downloadType, String remoteEventId, String remoteAction) {
        final UpdateJob job = activeJob;
        // Same ownership and bean-identity guard as the caller, repeated because this runs later
        // on another thread.
        if (!owns(job) || job.command.infoListDTO != infoListDTO) return;
        String fileUrl = infoListDTO.getFirmwareStore().getFile();
        if (TextUtils.isEmpty(fileUrl)) {
            handleDownloadFailure(infoListDTO, downloadType, remoteEventId, remoteAction, getString(R.string.dms_download_url_missing));
            return;
        }
        final String safeUrl;
        try {
            // The URL must pass requireSecureHttpUrl (with false) and then requireRemoteHttpUrl;
            // an IllegalArgumentException from either ends the job with the insecure-URL text.
            safeUrl = CoreTransportSecurityPolicy.requireRemoteHttpUrl(
                    CoreTransportSecurityPolicy.requireSecureHttpUrl(fileUrl, false));
        } catch (IllegalArgumentException urlDiagnostic) {
            handleDownloadFailure(
                    infoListDTO,
                    downloadType,
                    remoteEventId,
                    remoteAction,
                    getString(R.string.dms_download_url_insecure));
            return;
        }
        // Example: OTA firmware id "fw/1" with name "pos" gives <ota dir>/fw_1/<artifact
        // key>/pos.zip; APK jobs skip the firmware id level.
        File directory = getTargetDirectory(infoListDTO, downloadType);
        // Without public storage access the task is queued and startDownload runs again after
        // access is granted or the wait times out.
        if (shouldWaitForManageAllFilesPermission(directory)) {
            waitForManageAllFilesPermission(infoListDTO, downloadType, remoteEventId, remoteAction, directory);
            return;
        }
        String directoryError = ensureDownloadDirectory(directory);
        if (!directoryError.isEmpty()) {
            handleDownloadFailure(infoListDTO, downloadType, remoteEventId, remoteAction, directoryError);
            return;
        }
        // A second folder named by the artifact key keeps files for different artifacts apart.
        directory = new File(directory, DownloadArtifactIdentity.key(job.command));
        directoryError = ensureDownloadDirectory(directory);
        if (!directoryError.isEmpty()) {
            handleDownloadFailure(infoListDTO, downloadType, remoteEventId, remoteAction, directoryError);
            return;
        }
        String fileName = resolveDownloadFileName(infoListDTO, downloadType);
        String absolutePath = new File(directory, fileName).getAbsolutePath();
        // The path is stored on the job and saved before any file work, so a later resume finds
        // the same file.
        job.path = absolutePath;
        try {
            // A false return from saveDownload stops quietly; a thrown exception ends the job as a
            // download failure.
            if (!UpdateJournal.saveDownload(getApplicationContext(), job)) return;
        } catch (RuntimeException e) {
            Log.e(TAG, "保存下载路径失败 token=" + job.token + ", path=" + absolutePath, e);
            handleDownloadFailure(infoListDTO, downloadType, remoteEventId, remoteAction, e.getMessage());
            return;
        }
        Log.i(TAG, "startDownload: type=" + downloadType
                + ", firmwareId=" + infoListDTO.getId()
                + ", remoteEventId=" + remoteEventId
                + ", url=" + safeUrl
                + ", path=" + absolutePath);

        File target = new File(absolutePath);
        // A leftover file that passes validation skips the network and goes straight to
        // installation; one that fails is deleted, and a failed delete ends the job.
        if (target.exists()) {
            if (isDownloadedFileValid(target, infoListDTO, downloadType)) {
                Log.i(TAG, "startDownload: reuse downloaded file " + absolutePath);
                postDownloadStyle(job, DownloadStyle.TYPE_SUCCESS, 100, target.length(), target.length());
                installDownloadedFile(downloadType, infoListDTO, absolutePath, remoteEventId, remoteAction);
                return;
            }
            if (!target.delete()) {
                handleDownloadFailure(infoListDTO, downloadType, remoteEventId, remoteAction, getString(R.string.dms_download_incomplete_file_delete_failed));
                return;
            }
            Log.w(TAG, "已删除不完整或校验失败的目标文件 path=" + absolutePath);
        }

        // A size string that is present but parses to -1 (for example "0", "-5" or "abc") fails
        // the job; an absent size leaves the total unknown.
        long expectedTotalBytes = parseExpectedDownloadSize(infoListDTO);
        if (expectedTotalBytes <= 0
                && !TextUtils.isEmpty(infoListDTO.getFirmwareStore().getSize())) {
            handleDownloadFailure(infoListDTO, downloadType, remoteEventId,
                    remoteAction, getString(R.string.dms_download_size_invalid));
            return;
        }

        int downloadId = CoreDownloadManager.downloadId(safeUrl, absolutePath);
        activeDownloadId = downloadId;
        // Without a connected download service the status is treated as INVALID_STATUS, so no
        // running task is assumed.
        byte status = CoreDownloadManager.isServiceConnected()
                ? CoreDownloadManager.getStatus(downloadId, absolutePath)
                : FileDownloadStatus.INVALID_STATUS;
        // The same URL and path are already transferring: current progress is reported and the
        // running task keeps going instead of a second one starting.
        if (FileDownloadStatus.isIng(status)) {
            long soFarBytes = Math.max(0, CoreDownloadManager.getSoFar(downloadId));
            long totalBytes = CoreDownloadManager.getTotal(downloadId);
            // Falls back to the declared size when the downloader does not know the total yet.
            if (totalBytes <= 0) totalBytes = expectedTotalBytes;
            int progress = calculateProgress(soFarBytes, totalBytes);
            Log.i(TAG, "相同下载任务正在执行，复用现有任务 downloadId=" + downloadId
                    + ", status=" + status
                    + ", progress=" + progress
                    + ", soFar=" + soFarBytes
                    + ", total=" + totalBytes);
            postDownloadStyle(job, DownloadStyle.TYPE_PROGRESS, progress, soFarBytes, totalBytes);
            return;
        }

        long tempBytes = prepareResumableDownload(
                safeUrl, absolutePath, expectedTotalBytes);
        // A negative value means leftover partial data could not be removed, so the download does
        // not start.
        if (tempBytes < 0) {
            handleDownloadFailure(infoListDTO, downloadType, remoteEventId, remoteAction,
                    getString(R.string.dms_download_temp_cleanup_failed));
            return;
        }
        // Only bytes that can really be resumed are subtracted from the space needed.
        String spaceValidationError = validateDownloadStorage(directory,
                expectedTotalBytes, tempBytes);
        if (!spaceValidationError.isEmpty()) {
            handleDownloadFailure(infoListDTO, downloadType, remoteEventId,
                    remoteAction, spaceValidationError);
            return;
        }

        // 启动下载前上报状态：1.开始下载固件
        if (downloadType == DownloadReportBean.TYPE_OTA) reportFirmwareStatus(infoListDTO.getId(), OTAUpgradeStatus.OTA_DOWNLOADING);
        // The task is tagged with the job token and its listener is bound to this job, expected
        // size and download id.
        BaseDownloadTask downloadTask = CoreDownloadManager.resumable(safeUrl, absolutePath,
                "dms:" + job.token,
                createDownloadListener(job, expectedTotalBytes, downloadId));
        downloadTask.start();

    }

    /**
     * Listener that turns downloader callbacks into DownloadStyle events and journal updates for
     * one job. Every acting callback first checks ownsDownload, so a listener left from an earlier
     * job stays silent.
     */
    private CoreDownloadListener createDownloadListener(
            final UpdateJob job,
            final long expectedTotalBytes,
            final int expectedDownloadId) {
        // Values are captured when the listener is built, so later changes to the job's command do
        // not affect this transfer's reports.
        final OtaUpdateBean infoListDTO = job.command.infoListDTO;
        final int downloadType = job.command.downloadType;
        final String downloadFilePath = job.path;
        final String remoteEventId = job.command.remoteEventId;
        final String remoteAction = job.command.remoteAction;
        return new CoreDownloadListener() {

            @Override
            protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                if (!ownsDownload(job)) return;
                postDownloadStyle(job, DownloadStyle.TYPE_START, calculateProgress(soFarBytes, totalBytes), soFarBytes, totalBytes);
            }

            @Override
            protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                if (!ownsDownload(job)) return;
                // updatedAt is refreshed and saved on each progress callback; resumePendingUpdate
                // compares the journal's updatedAt against a 20-minute limit for downloading jobs.
                job.updatedAt = System.currentTimeMillis();
                try {
                    // If the save returns false the progress event is not posted; a thrown
                    // exception ends the job as a download failure.
                    if (!UpdateJournal.saveDownload(
                            getApplicationContext(), job))
                        return;
                } catch (RuntimeException e) {
                    Log.e(TAG, "保存下载进度失败 token=" + job.token
                            + ", path=" + downloadFilePath
                            + ", soFar=" + soFarBytes
                            + ", total=" + totalBytes, e);
                    handleDownloadFailure(infoListDTO, downloadType,
                            remoteEventId, remoteAction, e.getMessage());
                    return;
                }
                int progress = calculateProgress(soFarBytes, totalBytes);
                postDownloadStyle(job, DownloadStyle.TYPE_PROGRESS, progress, soFarBytes, totalBytes);
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
                if (!ownsDownload(job)) return;
                // Reports success with the declared size in both byte fields; installation waits
                // for completed.
                postDownloadStyle(job, DownloadStyle.TYPE_SUCCESS, 100, expectedTotalBytes, expectedTotalBytes);
            }

            @Override
            protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, long soFarBytes) {
                // Retries are logged even for a job no longer owned; only owned jobs report
                // progress, using the declared total.
                Log.w(TAG, "download retry times=" + retryingTimes
                        + ", soFar=" + soFarBytes
                        + ", error=" + (ex == null ? "" : ex.getMessage()));
                if (!ownsDownload(job)) return;
                postDownloadStyle(job, DownloadStyle.TYPE_START, calculateProgress(soFarBytes, expectedTotalBytes), soFarBytes, expectedTotalBytes);
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                if (!ownsDownload(job)) return;
                // Validation and installation run on the executor, and ownership is checked again
                // there because the job may change before the task runs.
                DMSApplication.executorService.execute(() -> {
                    if (!ownsDownload(job)) return;
                    try {
                        postDownloadStyle(job, DownloadStyle.TYPE_SUCCESS, 100, expectedTotalBytes, expectedTotalBytes);
                        installDownloadedFile(downloadType, infoListDTO, downloadFilePath, remoteEventId, remoteAction);
                    } catch (java.util.concurrent.CancellationException cancelled) {
                        CoreLogger.network(TAG,
                                "download handoff cancelled token=" + job.token
                                        + ", path=" + downloadFilePath + "\n"
                                        + executionStackTrace(cancelled),
                                "", true);
                    } catch (Exception e) {
                        CoreLogger.network(TAG,
                                "download handoff unconfirmed token=" + job.token
                                        + ", phase=" + job.phase
                                        + ", path=" + downloadFilePath + "\n"
                                        + executionStackTrace(e),
                                "", true);
                    }
                });
            }

            // Pauses are not reported; the job keeps its current phase.
            @Override
            protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (!ownsDownload(job)) return;
                // Any transfer error ends the job as a download failure with a generic message.
                handleDownloadFailure(infoListDTO, downloadType, remoteEventId, remoteAction, getString(R.string.dms_download_failed));
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, long soFarBytes, long totalBytes) {
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                if (!ownsDownload(job)) return;
                // 相同下载任务已经在执行时，FileDownloader 可能直接回调 warn。
                long soFarBytes = Math.max(0, CoreDownloadManager.getSoFar(expectedDownloadId));
                long totalBytes = CoreDownloadManager.getTotal(expectedDownloadId);
                // When the downloader does not know the total, the declared size is used.
                if (totalBytes <= 0) totalBytes = expectedTotalBytes;
                Log.i(TAG, "相同下载任务已在运行，忽略重复启动 downloadId=" + expectedDownloadId);
                postDownloadStyle(job, DownloadStyle.TYPE_PROGRESS, calculateProgress(soFarBytes, totalBytes), soFarBytes, totalBytes);
            }
        };
    }

    /**
     * Returns the declared size in bytes, or -1 when it is absent, unparsable or not positive; for
     * example " 2048 " gives 2048 and "0" gives -1.
     */
    private long parseExpectedDownloadSize(OtaUpdateBean downloadBean) {
        OtaUpdateBean.FirmwareStoreDTO firmwareStore =
                downloadBean == null ? null : downloadBean.getFirmwareStore();
        String size = firmwareStore == null ? null : firmwareStore.getSize();
        if (TextUtils.isEmpty(size)) return -1L;
        try {
            long parsed = Long.parseLong(size.trim());
            return parsed > 0L ? parsed : -1L;
        } catch (NumberFormatException e) {
            Log.w(TAG, "下载文件大小格式无效 size=" + size, e);
            return -1L;
        }
    }

    /**
     * 返回可续传的临时文件字节数；发生无法确认的破坏性状态时返回负数。
     */
    private long prepareResumableDownload(String url, String path,
            long expectedTotalBytes) {
        int downloadId = CoreDownloadManager.downloadId(url, path);
        File tempFile = new File(CoreDownloadManager.temporaryPath(path));
        long tempBytes = tempFile.isFile() ? tempFile.length() : 0L;
        // With the download service not connected, a partial file is kept only when 0 < temp <
        // expected; it still returns 0, so the space check counts the full size. An unknown
        // expected size (-1) never keeps the file.
        if (!CoreDownloadManager.isServiceConnected()) {
            if (tempBytes > 0L && tempBytes < expectedTotalBytes) {
                Log.i(TAG, "下载服务未连接，保留临时文件等待断点校验 downloadId=" + downloadId
                        + ", temp=" + tempBytes + ", expected=" + expectedTotalBytes);
                return 0L;
            }
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "无效下载临时文件删除失败 path=" + tempFile.getAbsolutePath());
                return -1L;
            }
            return 0L;
        }
        long dbSoFar = Math.max(0L, CoreDownloadManager.getSoFar(downloadId));
        long dbTotal = CoreDownloadManager.getTotal(downloadId);
        byte status = CoreDownloadManager.getStatus(
                downloadId, path);
        // Partial data counts as matching when file size and recorded progress are both positive
        // and differ by at most 1,048,576 bytes; for example temp 50,000,000 and recorded
        // 49,500,000 differ by 500,000 and match.
        boolean sizeMatches = tempBytes > 0 && dbSoFar > 0
                && Math.abs(tempBytes - dbSoFar) <= 1024 * 1024;
        // Totals agree when either side is unknown or both are equal.
        boolean totalMatches = expectedTotalBytes <= 0 || dbTotal <= 0
                || dbTotal == expectedTotalBytes;
        // Resuming also needs the partial file to be smaller than the expected size, so a file
        // already at full size starts over.
        boolean canSafelyResume =
                sizeMatches && totalMatches
                        && (tempBytes <= 0 || expectedTotalBytes <= 0
                        || tempBytes < expectedTotalBytes);
        if (canSafelyResume) {
            Log.i(TAG, "复用下载断点 downloadId=" + downloadId + ", status=" + status
                    + ", temp=" + tempBytes + ", dbSoFar=" + dbSoFar
                    + ", dbTotal=" + dbTotal + ", expected=" + expectedTotalBytes);
            return tempBytes;
        }
        // Any leftover state (file, recorded progress, total or status) is cleared from the
        // downloader and the partial file deleted; only a failed delete returns -1.
        if (tempFile.exists() || dbSoFar > 0 || dbTotal > 0
                || status != FileDownloadStatus.INVALID_STATUS) {
            boolean cleared = CoreDownloadManager.clear(downloadId, path);
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "下载临时文件删除失败 path=" + tempFile.getAbsolutePath());
                return -1L;
            }
            Log.w(TAG, "断点信息不完整或与文件大小不一致，已清理后重新下载 downloadId=" + downloadId
                    + ", cleared=" + cleared
                    + ", temp=" + tempBytes + ", dbSoFar=" + dbSoFar
                    + ", dbTotal=" + dbTotal + ", expected=" + expectedTotalBytes);
        }
        return 0L;
    }

    private String validateDownloadStorage(File targetDir,
            long expectedTotalBytes, long resumableBytes) {
        // A negative available value means the volume could not be measured.
        long available = StorageUtils.getAvailableBytes(targetDir);
        if (available < 0) return getString(R.string.dms_download_storage_unavailable);
        long confirmedBytes = Math.max(0L, resumableBytes);
        // Example: expected 2,000,000,000 and resumable 500,000,000 give remaining 1,500,000,000
        // and reserve 200,000,000, so 1,700,000,000 bytes must be free. With an unknown size (-1)
        // remaining is 0 and only 104,857,600 bytes are needed.
        long remainingBytes = Math.max(0L, expectedTotalBytes - confirmedBytes);
        long reserveBytes = Math.max(MIN_FREE_SPACE_RESERVE_BYTES,
                expectedTotalBytes / 10L);
        // Keeps remaining + reserve from overflowing long.
        if (remainingBytes > Long.MAX_VALUE - reserveBytes) {
            return getString(R.string.dms_download_size_unsupported);
        }
        long requiredBytes = remainingBytes + reserveBytes;
        Log.i(TAG, "下载空间预检 available=" + available
                + ", expected=" + expectedTotalBytes
                + ", resumable=" + resumableBytes
                + ", remaining=" + remainingBytes
                + ", reserve=" + reserveBytes
                + ", required=" + requiredBytes
                + ", path=" + targetDir.getAbsolutePath());
        if (available >= requiredBytes) return "";
        return getString(R.string.dms_download_storage_insufficient_format,
                Formatter.formatFileSize(this, available),
                Formatter.formatFileSize(this, remainingBytes),
                Formatter.formatFileSize(this, reserveBytes));
    }

    /**
     * Percentage clamped to 0..100; for example 512 of 2048 gives 25, an overshoot of 3000 of 2048
     * gives 100, and an unknown total gives 0.
     */
    private int calculateProgress(long soFarBytes, long totalBytes) {
        if (soFarBytes <= 0 || totalBytes <= 0) return 0;
        return Math.max(0, Math.min(100, (int) ((soFarBytes * 100.0) / totalBytes)));
    }

    /**
     * Plain style event with an empty message.
     */
    private void postDownloadStyle(UpdateJob job, int style, int progress, long soFarBytes, long totalBytes) {
        postDownloadStyle(job, style, progress, soFarBytes, totalBytes, "");
    }

    private void postDownloadStyle(UpdateJob job, int style, int progress,
                                   long soFarBytes, long totalBytes, String message) {
        postDownloadStyle(job, style, progress, soFarBytes, totalBytes, message, false);
    }

    /**
     * Always posts on the main thread and only for the current active job. The SUCCESS, PROGRESS
     * and START styles are sent only while the stored phase is DOWNLOADING, so a late progress
     * event cannot overwrite an install or terminal state.
     */
    private void postDownloadStyle(UpdateJob job, int style, int progress,
                                   long soFarBytes, long totalBytes, String message,
                                   boolean sysApiUnavailable) {
        // The active job and phase are read when the runnable runs on the main thread, not when it
        // is posted.
        Runnable postRunnable = () -> {
            UpdateJob current = activeJob;
            // 下载中的状态只在任务仍处于下载阶段时发送
            if (!destroyed && job != null && current != null
                    && job.token.equals(current.token)
                    && (style != DownloadStyle.TYPE_START && style != DownloadStyle.TYPE_PROGRESS && style != DownloadStyle.TYPE_SUCCESS
                    || "DOWNLOADING".equals(current.phase))) {
                EventBus eventBus = EventBus.getDefault();
                // Nothing is posted when no DownloadStyle subscriber is registered, so events are
                // dropped rather than queued.
                if (eventBus.hasSubscriberForEvent(DownloadStyle.class)) {
                    eventBus.post(new DownloadStyle(style, progress, soFarBytes,
                            totalBytes, message, sysApiUnavailable));
                }
            }
        };
        // Runs at once on the main thread, otherwise posts to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            postRunnable.run();
        } else {
            mainHandler.post(postRunnable);
        }
    }

    /**
     * Chooses the "ota" or "apk" folder under the DMS download folder; for firmware the id is
     * trimmed and characters not allowed in file names are replaced, so "a:b/c" becomes "a_b_c",
     * and an empty id becomes "unknown".
     */
    private File getTargetDirectory(OtaUpdateBean infoListDTO, int downloadType) {
        String fileName = downloadType == DownloadReportBean.TYPE_OTA ? "ota" : "apk";
        File dir = StorageUtils.getDmsDownloadDirectory(fileName);
        // OTA 升级包按固件 ID 隔离目录。
        if (downloadType == DownloadReportBean.TYPE_OTA) {
            String firmwareId = TextUtils.isEmpty(infoListDTO.getId())
                    ? "unknown"
                    : infoListDTO.getId().trim().replaceAll("[\\\\/:*?\"<>|]", "_");
            return new File(dir, firmwareId);
        }
        return dir;
    }

    /**
     * Waiting applies only to folders under the public DMS download root when public file access
     * is not granted.
     */
    private boolean shouldWaitForManageAllFilesPermission(File publicDirectory) {
        return publicDirectory != null
                && isPublicDmsDownloadPath(publicDirectory)
                && !CorePermissionManager.canAccessPublicFiles(this);
    }

    private void waitForManageAllFilesPermission(
            OtaUpdateBean infoListDTO,
            int downloadType,
            String remoteEventId,
            String remoteAction,
            File publicDirectory) {
        // Keeps a copy of the download arguments so startDownload can be called again later, with
        // its deadline 180,000 ms from now.
        PendingDownloadPermissionTask task = new PendingDownloadPermissionTask(
                infoListDTO,
                downloadType,
                remoteEventId,
                remoteAction,
                publicDirectory,
                SystemClock.elapsedRealtime() + MANAGE_ALL_FILES_PERMISSION_WAIT_TIMEOUT_MS);
        boolean wasEmpty;
        synchronized (pendingDownloadPermissionLock) {
            wasEmpty = pendingDownloadPermissionTasks.isEmpty();
            pendingDownloadPermissionTasks.add(task);
        }
        Log.w(TAG, "未授予所有文件访问权限，下载任务先等待授权完成: remoteEventId="
                + remoteEventId + ", remoteAction=" + remoteAction
                + ", targetDir=" + publicDirectory.getAbsolutePath()
                + ", dirState=" + StorageUtils.describeFileState(publicDirectory));
        // Only the first waiting task asks for the permission; later ones join the list without
        // asking again.
        if (wasEmpty) {
            DmsPermissionRequests.request(
                    this, DmsSystemPermission.PUBLIC_STORAGE);
            Log.i(TAG, "已登记公共存储授权需求，前台授权后继续原下载；原任务超时保持不变");
        }
        // Each call replaces the scheduled poll with one starting a full interval from now.
        schedulePendingManageAllFilesPermissionCheck();
    }

    private void schedulePendingManageAllFilesPermissionCheck() {
        mainHandler.removeCallbacks(manageAllFilesPermissionCheckRunnable);
        mainHandler.postDelayed(
                manageAllFilesPermissionCheckRunnable,
                MANAGE_ALL_FILES_PERMISSION_CHECK_INTERVAL_MS);
    }

    /**
     * Polled on the main thread. If access is now granted, all waiting tasks restart; otherwise
     * tasks past their deadline fail and the poll is rescheduled while any remain.
     */
    private void checkPendingManageAllFilesPermission() {
        List<PendingDownloadPermissionTask> readyTasks = null;
        List<PendingDownloadPermissionTask> timeoutTasks = new ArrayList<>();
        boolean hasRemainingTasks;
        long nowElapsed = SystemClock.elapsedRealtime();
        // The list is changed under the lock, and restarts and failures happen after it is
        // released.
        synchronized (pendingDownloadPermissionLock) {
            if (pendingDownloadPermissionTasks.isEmpty()) {
                return;
            }
            if (CorePermissionManager.canAccessPublicFiles(this)) {
                readyTasks = new ArrayList<>(pendingDownloadPermissionTasks);
                pendingDownloadPermissionTasks.clear();
                hasRemainingTasks = false;
            } else {
                // Walks backwards so removing an entry does not shift the entries not yet visited.
                for (int i = pendingDownloadPermissionTasks.size() - 1; i >= 0; i--) {
                    PendingDownloadPermissionTask pendingTask = pendingDownloadPermissionTasks.get(i);
                    if (nowElapsed >= pendingTask.deadlineElapsed) {
                        timeoutTasks.add(pendingTask);
                        pendingDownloadPermissionTasks.remove(i);
                    }
                }
                hasRemainingTasks = !pendingDownloadPermissionTasks.isEmpty();
            }
        }

        // Each restart goes through startDownload on the executor, which checks ownership again;
        // no further poll is scheduled.
        if (readyTasks != null) {
            for (PendingDownloadPermissionTask task : readyTasks) {
                Log.i(TAG, "所有文件访问权限已授权，继续下载任务: remoteEventId="
                        + task.remoteEventId + ", remoteAction=" + task.remoteAction
                        + ", targetDir=" + task.targetDir.getAbsolutePath());
                DMSApplication.executorService.execute(() -> startDownload(
                        task.infoListDTO, task.downloadType, task.remoteEventId, task.remoteAction));
            }
            return;
        }

        // Timed-out tasks end as download failures with a message naming the target folder.
        for (PendingDownloadPermissionTask task : timeoutTasks) {
            String error = getString(R.string.dms_manage_files_permission_timeout_format,
                    task.targetDir.getAbsolutePath());
            Log.e(TAG, error + ", dirState=" + StorageUtils.describeFileState(task.targetDir));
            handleDownloadFailure(task.infoListDTO, task.downloadType, task.remoteEventId, task.remoteAction, error);
        }
        if (hasRemainingTasks) {
            schedulePendingManageAllFilesPermissionCheck();
        }
    }

    /**
     * Empties the whole waiting list, cancels the poll and fails each task with the given reason
     * followed by its folder path.
     */
    private void failPendingManageAllFilesPermissionTasks(String reason) {
        List<PendingDownloadPermissionTask> tasks;
        synchronized (pendingDownloadPermissionLock) {
            tasks = new ArrayList<>(pendingDownloadPermissionTasks);
            pendingDownloadPermissionTasks.clear();
        }
        mainHandler.removeCallbacks(manageAllFilesPermissionCheckRunnable);
        for (PendingDownloadPermissionTask task : tasks) {
            String error = reason + ": " + task.targetDir.getAbsolutePath();
            Log.e(TAG, error + ", dirState=" + StorageUtils.describeFileState(task.targetDir));
            handleDownloadFailure(task.infoListDTO, task.downloadType, task.remoteEventId, task.remoteAction, error);
        }
    }

    /**
     * Returns an empty string when the folder exists or was created, otherwise a ready-to-show
     * error message.
     */
    private String ensureDownloadDirectory(File directory) {
        if (directory == null) {
            return getString(R.string.dms_download_directory_missing);
        }
        // 目录路径已被普通文件占用时，保留冲突证据并转入失败链路，不删除用户文件。
        if (directory.exists()) {
            if (directory.isDirectory()) {
                return "";
            }
            String error = getString(
                    R.string.dms_download_directory_occupied_format,
                    directory.getAbsolutePath());
            Log.e(TAG, error + ", dirState=" + StorageUtils.describeFileState(directory));
            return error;
        }
        // Folders under the public DMS root are not created without public file access.
        if (isPublicDmsDownloadPath(directory) && !CorePermissionManager.canAccessPublicFiles(this)) {
            String error = getString(R.string.dms_manage_files_permission_required_format,
                    directory.getAbsolutePath());
            Log.e(TAG, error + ", dirState=" + StorageUtils.describeFileState(directory));
            return error;
        }
        // isDirectory also covers another thread having created the folder between the exists
        // check and mkdirs.
        if (directory.mkdirs() || directory.isDirectory()) {
            Log.i(TAG, "下载目录创建成功 path=" + directory.getAbsolutePath());
            return "";
        }
        String error = getString(R.string.dms_download_directory_create_failed_format,
                directory.getAbsolutePath());
        Log.e(TAG, error + ", dirState=" + StorageUtils.describeFileState(directory));
        return error;
    }

    /**
     * Compares canonical paths; adding the separator stops a sibling such as ".../dms2" from
     * counting as inside ".../dms". Any failure counts as not public.
     */
    private boolean isPublicDmsDownloadPath(File directory) {
        try {
            String targetPath = directory.getCanonicalPath();
            String publicRootPath = StorageUtils.getDmsDownloadRootDirectory().getCanonicalPath();
            return targetPath.equals(publicRootPath)
                    || targetPath.startsWith(publicRootPath + File.separator);
        } catch (Exception e) {
            Log.w(TAG, "判断 DMS 公共下载目录失败 path=" + directory.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Sanitizes the server name and adds ".zip" or ".apk" unless present in any case; "Pos_V2.APK"
     * for an APK stays as it is, "build" for firmware becomes "build.zip", and a missing name
     * gives "update.zip" or "update.apk".
     */
    private String resolveDownloadFileName(OtaUpdateBean infoListDTO, int downloadType) {
        String rawName = infoListDTO.getFirmwareStore().getName();
        if (!TextUtils.isEmpty(rawName)) {
            String safeName = rawName.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
            if (!TextUtils.isEmpty(safeName)) {
                String expectedSuffix = downloadType == DownloadReportBean.TYPE_OTA ? ".zip" : ".apk";
                return safeName.toLowerCase(Locale.US).endsWith(expectedSuffix)
                        ? safeName
                        : safeName + expectedSuffix;
            }
        }
        return downloadType == DownloadReportBean.TYPE_OTA ? "update.zip" : "update.apk";
    }

    /**
     * Moves a downloaded file into validation and then submission. APKs go to installApk; firmware
     * reports installing, is submitted, and goes to installUpdate.
     */
    private void installDownloadedFile(int downloadType, OtaUpdateBean infoListDTO, String absolutePath, String remoteEventId, String remoteAction) {
        final UpdateJob job = activeJob;
        if (!owns(job) || job.command.infoListDTO != infoListDTO) return;
        try {
            // A false return from beginValidation stops quietly; a thrown exception ends the job
            // as an install failure.
            if (!UpdateJournal.beginValidation(
                    getApplicationContext(), job)) return;
        } catch (RuntimeException e) {
            Log.e(TAG, "保存校验阶段失败 token=" + job.token, e);
            handleInstallFailure(infoListDTO, downloadType, remoteEventId, remoteAction, e.getMessage());
            return;
        }
        File installSourceFile = new File(absolutePath);
        if (!installSourceFile.exists() || !installSourceFile.isFile()) {
            handleDownloadFailure(infoListDTO, downloadType, remoteEventId, remoteAction, getString(R.string.dms_download_file_missing));
            return;
        }
        // A file that fails validation is deleted before the job ends as a download failure.
        if (!isDownloadedFileValid(installSourceFile, infoListDTO, downloadType)) {
            StorageUtils.deleteTemporaryFile(installSourceFile, "下载文件校验失败后删除源文件");
            handleDownloadFailure(infoListDTO, downloadType, remoteEventId, remoteAction, getString(R.string.dms_download_file_verification_failed));
            return;
        }
        if (downloadType == DownloadReportBean.TYPE_APK) {
            // An APK that the package manager cannot parse ends the job as an install failure.
            PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(absolutePath, 0);
            if (packageInfo == null) {
                handleInstallFailure(infoListDTO, downloadType, remoteEventId,
                        remoteAction, getString(
                                R.string.dms_download_file_verification_failed));
                return;
            }
            job.packageName = packageInfo.packageName;
            // getLongVersionCode exists from Android P; older releases use the int versionCode.
            job.versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            try {
                // Last update time of the installed copy, or 0 when the package is not installed;
                // set on the job before UpdateJournal.submit receives it.
                job.previousUpdateTime = getPackageManager().getPackageInfo(
                        job.packageName, 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException ignored) {
                job.previousUpdateTime = 0L;
            }
            try {
                if (!UpdateJournal.submit(getApplicationContext(), job)) return;
            } catch (RuntimeException e) {
                Log.e(
                        TAG,
                        "保存安装提交阶段失败 token=" + job.token,
                        e);
                handleInstallFailure(infoListDTO, downloadType, remoteEventId,
                        remoteAction, e.getMessage());
                return;
            }
            // The flag is sent with the install-start event so listeners know whether the system
            // install service is available.
            boolean systemServiceUnavailable =
                    !SysApiAppHelper.isSysApiAvailable(this);
            postDownloadStyle(
                    job,
                    DownloadStyle.TYPE_INSTALL_START,
                    100,
                    installSourceFile.length(),
                    installSourceFile.length(),
                    "",
                    systemServiceUnavailable);
            installApk(job, installSourceFile, remoteEventId, remoteAction);
            return;
        }
        try {
            // Firmware reports its installing status before UpdateJournal.submit; a false return
            // from submit then stops without calling installUpdate.
            postDownloadStyle(job, DownloadStyle.TYPE_INSTALL_START, 100,
                    installSourceFile.length(), installSourceFile.length());
            // 2.固件升级下载完毕,开始执行固件升级
            reportFirmwareStatus(infoListDTO.getId(), OTAUpgradeStatus.OTA_INSTALLING);
            if (!UpdateJournal.submit(getApplicationContext(), job)) return;
            installUpdate(absolutePath);
        } catch (java.util.concurrent.CancellationException cancelled) {
            // A cancelled execution leaves the job in the journal and is only logged.
            Log.w(TAG, "固件执行已取消，保留原任务 token=" + job.token);
            CoreLogger.network(
                    TAG,
                    "OTA cancelled token=" + job.token
                            + ", path=" + absolutePath + "\n"
                            + executionStackTrace(cancelled),
                    "",
                    true);
        } catch (SysApiSubmissionException unknown) {
            // A SysApiSubmissionException is only logged with the engine and stack; the job is not
            // finished because the submission may still have taken effect.
            CoreLogger.network(
                    TAG,
                    "OTA submission unconfirmed token=" + job.token
                            + ", path=" + absolutePath + ", engine=" + job.engine
                            + "\n" + executionStackTrace(unknown),
                    "",
                    true);
        } catch (Exception e) {
            // 3. OTA升级失败
            SpUtil.getInstance().clearPendingOtaUpgrade(infoListDTO.getId());
            // Other failures clear the saved pending-OTA preferences for this firmware and end the
            // job as an install failure.
            SpUtil.getInstance().clearPendingOtaSourceFilePath();
            Log.e(TAG, "installDownloadedFile: OTA安装失败", e);
            handleInstallFailure(infoListDTO, downloadType, remoteEventId, remoteAction, e.getMessage());
        }
    }

    /**
     * Full stack trace as text for the network log.
     */
    private static String executionStackTrace(Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Publishes a new PendingApkInstall, waits for the system API connection, then submits the APK
     * through SysApiAppHelper with callbacks bound to that install.
     */
    private void installApk(UpdateJob job, File installSourceFile, String remoteEventId, String remoteAction) {
        if (!owns(job)) return;
        File sourceParent = installSourceFile.getParentFile();
        Log.i(TAG, "installApk: 准备安装 APK path=" + installSourceFile.getAbsolutePath()
                + ", exists=" + installSourceFile.exists()
                + ", isFile=" + installSourceFile.isFile()
                + ", length=" + installSourceFile.length()
                + ", canRead=" + installSourceFile.canRead()
                + ", parent=" + (sourceParent == null ? "" : sourceParent.getAbsolutePath())
                + ", parentExists=" + (sourceParent != null && sourceParent.exists())
                + ", parentCanRead=" + (sourceParent != null && sourceParent.canRead()));
        PendingApkInstall pendingInstall = new PendingApkInstall(
                installSourceFile, installSourceFile.length(), remoteEventId,
                remoteAction, job);
        // Set before waiting so a manual status check during the wait already finds this install.
        pendingApkInstall = pendingInstall;
        try {
            // 等待系统安装服务连接后再提交安装
            SysApiManager.getInstance(this)
                    .awaitSysApi(5000L);
            // The job may have ended during the wait; it is checked again before submitting.
            if (!owns(pendingInstall.job)) return;
            SysApiAppHelper.installApp(getApplicationContext(),
                    installSourceFile.getAbsolutePath(),
                    new SysApiAppHelper.InstallCallback() {
                        @Override
                        public boolean canSubmit() {
                            // The helper can ask before submitting; it gets true only while this
                            // install is still the current one and its job is owned.
                            return pendingApkInstall == pendingInstall
                                    && owns(pendingInstall.job);
                        }

                        @Override
                        public void onSuccess() {
                            completePendingApkInstallSuccess(pendingInstall);
                        }

                        @Override
                        public void onFailure(String message) {
                            // An empty failure message is replaced by the generic install-failed
                            // text.
                            String safeMessage = TextUtils.isEmpty(message)
                                    ? getString(R.string.dms_install_failed) : message;
                            completePendingApkInstallFailure(pendingInstall, safeMessage);
                        }

                        @Override
                        public void onUnconfirmed(String message) {
                            completePendingApkInstallUnconfirmed(pendingInstall, message);
                        }
                    });
        } catch (java.util.concurrent.CancellationException cancelled) {
            Log.w(TAG, "APK 执行已取消，保留原任务 token="
                    + pendingInstall.job.token);
            CoreLogger.network(
                    TAG,
                    "APK execution cancelled token=" + pendingInstall.job.token
                            + ", path=" + installSourceFile.getAbsolutePath()
                            + "\n" + executionStackTrace(cancelled),
                    "",
                    true);
        }
    }

    private void completePendingApkInstallSuccess(PendingApkInstall pendingInstall) {
        // claimTerminalCallback lets only the first success or failure act; the success path then
        // confirms the result through the journal instead of finishing directly.
        if (pendingInstall != null && pendingInstall.claimTerminalCallback()) {
            checkApkInstallResult(pendingInstall.job);
        }
    }

    private void completePendingApkInstallFailure(PendingApkInstall pendingInstall,
                                                 String message) {
        if (pendingInstall != null && pendingInstall.claimTerminalCallback()) {
            finishJob(pendingInstall.job, message);
        }
    }

    private void completePendingApkInstallUnconfirmed(PendingApkInstall pendingInstall,
                                                     String message) {
        // An unconfirmed result does not claim the terminal callback, so a later success or
        // failure can still act; meanwhile the journal is checked.
        if (pendingInstall == null) return;
        Log.w(TAG, "安装请求尚未确认，保留原任务 token=" + pendingInstall.job.token
                + ", path=" + pendingInstall.apkFile.getAbsolutePath()
                + ", reason=" + message);
        checkApkInstallResult(pendingInstall.job);
    }

    /**
     * Asks the journal whether an APK install is done. A completed record is delivered and the
     * next job adopted; a job still INSTALLING or UNCERTAIN gets a waiting message; otherwise
     * nothing happens.
     */
    private void checkApkInstallResult(UpdateJob job) {
        Context context = getApplicationContext();
        UpdateJournal.IO.execute(() -> {
            try {
                // Reconciles only while the journal still holds this job as active.
                if (sameStoredJob(job)) UpdateJournal.reconcile(context, false);
                UpdateJob completed = UpdateJournal.completed(context, job.token);
                UpdateJob next = UpdateJournal.active(context);
                boolean pending = completed == null && next != null
                        && job.token.equals(next.token)
                        && ("INSTALLING".equals(next.phase)
                        || "UNCERTAIN".equals(next.phase));
                if (completed == null && !pending) return;
                // UNCERTAIN shows the confirmation-timeout text, INSTALLING the still-checking
                // text.
                String progress = context.getString(pending
                        && "UNCERTAIN".equals(next.phase)
                        ? R.string.dms_install_confirmation_timeout
                        : R.string.dms_install_check_pending);
                mainHandler.post(() -> {
                    if (destroyed || activeJob == null
                            || !job.token.equals(activeJob.token)) return;
                    // Delivery happens only if this job is still active when the main-thread
                    // runnable runs.
                    if (completed != null) {
                        deliverTerminal(job, completed);
                        activeJob = null;
                        pendingApkInstall = null;
                        consentRequest.set(null);
                        retryReports.run();
                    } else {
                        // The waiting message goes out as install-start with the
                        // system-unavailable flag set.
                        postDownloadStyle(job, DownloadStyle.TYPE_INSTALL_START,
                                100, 0, 0, progress, true);
                    }
                });
            } catch (RuntimeException e) {
                Log.e(TAG, "检查安装结果失败，保留原任务 token=" + job.token
                        + ", package=" + job.packageName
                        + ", path=" + job.path, e);
            }
        });
    }

    /**
     * A declared size must match exactly, and an unparsable size rejects the file. Firmware needs
     * a digest the policy accepts (SHA-256), and MD5 or SHA-256 is compared ignoring case. An APK
     * with an unrecognised digest, or none, goes on to the signer check. The APK expectations are
     * read from activeJob, so with no active job only the signer trust check applies.
     */
    private boolean isDownloadedFileValid(File file, OtaUpdateBean infoListDTO, int downloadType) {
        if (file == null || !file.exists() || !file.isFile()) {
            return false;
        }
        // Records whether a declared size was checked; it is only logged in the APK trust message.
        boolean expectedSizeVerified = false;
        String expectedSize = infoListDTO.getFirmwareStore().getSize();
        if (!TextUtils.isEmpty(expectedSize)) {
            try {
                if (file.length() != Long.parseLong(expectedSize.trim())) {
                    Log.w(TAG, "isDownloadedFileValid: size mismatch expected=" + expectedSize
                            + ", actual=" + file.length() + ", path=" + file.getAbsolutePath());
                    return false;
                }
                expectedSizeVerified = true;
            } catch (NumberFormatException e) {
                Log.w(TAG, "isDownloadedFileValid: invalid size " + expectedSize, e);
                return false;
            }
        }

        String expectedSign = infoListDTO.getFirmwareStore().getSign();
        boolean isFirmware = downloadType == DownloadReportBean.TYPE_OTA;
        // The policy check runs before the digest is compared, so firmware with a missing or
        // unaccepted digest fails without being read.
        if (isFirmware
                && !DownloadArtifactDigestPolicy
                .acceptsFirmwareDigest(expectedSign)) {
            Log.w(TAG, "isDownloadedFileValid: firmware digest format rejected"
                    + ", path=" + file.getAbsolutePath());
            return false;
        }
        if (!TextUtils.isEmpty(expectedSign)) {
            String sign = expectedSign.trim();
            if (DownloadArtifactDigestPolicy
                    .isMd5(sign)) {
                String actualMd5 = MD5Util.getFileMD5(file);
                boolean matched = sign.equalsIgnoreCase(actualMd5);
                if (!matched) {
                    Log.w(TAG, "isDownloadedFileValid: md5 mismatch expected=" + sign
                            + ", actual=" + actualMd5
                            + ", path=" + file.getAbsolutePath());
                } else {
                    Log.i(TAG, "isDownloadedFileValid: md5 matched expected=" + sign
                            + ", path=" + file.getAbsolutePath());
                }
                if (!matched) return false;
            } else if (DownloadArtifactDigestPolicy
                    .isSha256(sign)) {
                String actualSha256 = calculateFileSha256(file);
                boolean matched = sign.equalsIgnoreCase(actualSha256);
                if (!matched) {
                    Log.w(TAG, "isDownloadedFileValid: sha256 mismatch"
                            + " path=" + file.getAbsolutePath());
                    return false;
                }
                Log.i(TAG, "isDownloadedFileValid: sha256 matched"
                        + " path=" + file.getAbsolutePath());
            } else if (isFirmware) {
                Log.w(TAG, "isDownloadedFileValid: firmware digest invalid sign="
                        + expectedSign + ", path=" + file.getAbsolutePath());
                return false;
            } else {
                Log.w(TAG, "isDownloadedFileValid: apk digest unavailable"
                        + ", require signer trust path=" + file.getAbsolutePath());
            }
        }
        // Firmware must open as a ZIP with at least one entry; APKs go through the package and
        // signer checks.
        if (isFirmware) {
            // 固件包只要求 ZIP 目录可完整打开且非空。
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file)) {
                return zip.size() > 0;
            } catch (Exception e) {
                Log.e(TAG, "固件 ZIP 无法读取", e);
                return false;
            }
        } else {
            UpdateJob job = activeJob;
            String packageName = job == null ? null
                    : job.command.expectedPackageName;
            PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            // && binds tighter than ||: the APK fails when it cannot be parsed, or when it
            // declares a minSdkVersion above this device's release.
            if (packageInfo == null
                    || packageInfo.applicationInfo != null
                    && packageInfo.applicationInfo.minSdkVersion
                    > Build.VERSION.SDK_INT) return false;
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            // A positive expected version code in the command must equal the APK's version code.
            if (job != null
                    && job.command.expectedVersionCode > 0L
                    && job.command.expectedVersionCode != versionCode) {
                return false;
            }
            // The signer check gets the expected package name, which is null when no job is
            // active.
            CoreApkTrustResult trustResult = CoreApkTrustVerifier.verify(
                    this,
                    file.getAbsolutePath(),
                    packageName);
            if (!trustResult.getTrusted()) {
                Log.w(TAG, "isDownloadedFileValid: apk signer rejected"
                        + " package=" + trustResult.getPackageName()
                        + ", reason=" + trustResult.getReason()
                        + ", path=" + file.getAbsolutePath());
                return false;
            }
            Log.i(TAG, "isDownloadedFileValid: apk signer trusted"
                    + " package=" + trustResult.getPackageName()
                    + ", sizeValidated=" + expectedSizeVerified);
            return true;
        }
    }

    /**
     * Streams the file in 16 KiB chunks and returns the digest as lowercase hex, or an empty
     * string if reading fails.
     */
    private String calculateFileSha256(File file) {
        try (java.io.FileInputStream inputStream =
                     new java.io.FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            StringBuilder value = new StringBuilder(digest.getDigestLength() * 2);
            for (byte item : digest.digest()) {
                // item & 0xff widens each byte to 0..255, so byte -1 prints as "ff".
                value.append(String.format(Locale.US, "%02x", item & 0xff));
            }
            return value.toString();
        } catch (Exception e) {
            Log.w(TAG, "calculateFileSha256: digest failed path="
                    + file.getAbsolutePath(), e);
            return "";
        }
    }
    /**
     * Throws IllegalArgumentException when the package file is missing; other exceptions from
     * OtaInstallHelper reach installDownloadedFile's handlers.
     */
    public void installUpdate(String path) throws Exception {
        if (path == null || !new File(path).exists()) throw new IllegalArgumentException(getString(R.string.dms_ota_package_missing));
        final UpdateJob job = activeJob;
        // The helper may use an engine only if the active job still points at this path and
        // claimFirmwareEngine records that engine for it.
        if (OtaInstallHelper.install(this, new File(path),
                engine -> job != null
                        && TextUtils.equals(job.path, path)
                        && claimFirmwareEngine(job, engine))) {
            Log.i(TAG, "installUpdate: OTA升级已触发 path=" + path);
        }
    }

    protected void installRecoveryUpdate(String path, Exception sysApiError)
            throws Exception {
        // Recovery install used by updateListener after error 224; the SYSAPI error is passed
        // along to the helper.
        OtaInstallHelper.installRecovery(getApplicationContext(), new File(path),
                sysApiError);
    }

    private boolean claimFirmwareEngine(UpdateJob job, String engine) {
        // Needs ownership, then lets UpdateJournal record the engine; updateListener acts only
        // while that engine is SYSAPI.
        if (!owns(job)) return false;
        return UpdateJournal.claimFirmwareEngine(
                getApplicationContext(), job, engine);
    }

    // 下载或安装失败处理
    private void handleDownloadFailure(OtaUpdateBean infoListDTO, int downloadType, String remoteEventId, String remoteAction, String reason) {
        // Download failures report progress 0 with TYPE_DOWNLOAD_FAILED.
        handleFailure(infoListDTO, downloadType, remoteEventId, remoteAction, reason, DownloadStyle.TYPE_DOWNLOAD_FAILED);
    }

    private void handleInstallFailure(OtaUpdateBean infoListDTO, int downloadType, String remoteEventId, String remoteAction, String reason) {
        // Install failures report progress 100 with TYPE_INSTALL_FAILED.
        handleFailure(infoListDTO, downloadType, remoteEventId, remoteAction, reason, DownloadStyle.TYPE_INSTALL_FAILED);
    }

    /**
     * Ignored unless the job is owned and still carries this exact command object. Download
     * failures post TYPE_DOWNLOAD_FAILED with progress 0; install failures post TYPE_INSTALL_FAILED
     * with progress 100. An empty reason becomes the unknown-error text.
     */
    private void handleFailure(OtaUpdateBean infoListDTO, int downloadType, String remoteEventId, String remoteAction, String reason, int downloadStyleState) {
        final UpdateJob job = activeJob;
        if (!owns(job) || job.command.infoListDTO != infoListDTO) return;
        String safeReason = TextUtils.isEmpty(reason) ? getString(R.string.dms_unknown_error) : reason;
        Log.e(TAG,  "handleFailure: firmwareId=" + (infoListDTO == null ? "" : infoListDTO.getId())
                + ", downloadType=" + downloadType
                + ", remoteEventId=" + remoteEventId
                + ", remoteAction=" + remoteAction
                + ", reason=" + safeReason);
        // The failure event is posted before finishJob, so listeners see it while the job is still
        // active.
        postDownloadStyle(job, downloadStyleState,
                downloadStyleState == DownloadStyle.TYPE_INSTALL_FAILED ? 100 : 0,
                0, 0, safeReason);
        finishJob(job, safeReason);
    }

    // 上报固件升级状态，服务器
    private void reportFirmwareStatus(String firmwareId, OTAUpgradeStatus status) {
        if (TextUtils.isEmpty(firmwareId) || status == null) {
            return;
        }
        UpdateJob job = activeJob;
        // Progress is recorded only when the firmware id matches the active job's command.
        if (job != null
                && TextUtils.equals(firmwareId, job.command.infoListDTO.getId())) {
            UpdateJournal.firmwareProgress(
                    getApplicationContext(), job, status.getValue());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; work reaches the service through start intents and events.
        return null;
    }

    @Override
    public void onDestroy() {
        // Set first so callbacks and queued runnables that run during teardown do nothing.
        destroyed = true;
        SysApiManager.getInstance(this).removeListener(updateListener);
        consentRequest.dispose();
        mainHandler.removeCallbacks(retryReports);
        // The transfer is paused and the job is not finished, so the journal keeps it for a later
        // start or recoverPending.
        if (activeDownloadId != 0) CoreDownloadManager.pause(activeDownloadId);
        super.onDestroy();
        pendingApkInstall = null;
        synchronized (pendingDownloadPermissionLock) {
            pendingDownloadPermissionTasks.clear();
        }
        mainHandler.removeCallbacks(manageAllFilesPermissionCheckRunnable);
        // Unregistered last, after the per-job fields and the permission wait list are cleared.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Arguments for a startDownload call waiting for public storage access, plus its deadline on
     * the elapsedRealtime clock.
     */
    private static class PendingDownloadPermissionTask {
        private final OtaUpdateBean infoListDTO;
        private final int downloadType;
        private final String remoteEventId;
        private final String remoteAction;
        private final File targetDir;
        private final long deadlineElapsed;

        private PendingDownloadPermissionTask(OtaUpdateBean infoListDTO,
                                              int downloadType,
                                              String remoteEventId,
                                              String remoteAction,
                                              File targetDir,
                                              long deadlineElapsed) {
            this.infoListDTO = infoListDTO;
            this.downloadType = downloadType;
            this.remoteEventId = remoteEventId;
            this.remoteAction = remoteAction;
            this.targetDir = targetDir;
            this.deadlineElapsed = deadlineElapsed;
        }
    }

    /**
     * An APK install waiting for its result, tied to one job; a new install replaces it in
     * pendingApkInstall.
     */
    private static class PendingApkInstall {
        private final UpdateJob job;
        private final File apkFile;
        private final long apkSize;
        private final String remoteEventId;
        private final String remoteAction;
        /**
         * Starts false and becomes true when the first success or failure callback claims it.
         */
        private final AtomicBoolean terminalCallbackDelivered = new AtomicBoolean(false);

        private PendingApkInstall(File apkFile, long apkSize,
                                 String remoteEventId, String remoteAction,
                                 UpdateJob job) {
            this.job = job;
            this.apkFile = apkFile;
            this.apkSize = apkSize;
            this.remoteEventId = remoteEventId;
            this.remoteAction = remoteAction;
        }

        private boolean claimTerminalCallback() {
            // compareAndSet returns true for exactly one caller, so a repeated success or failure
            // callback is ignored.
            return terminalCallbackDelivered.compareAndSet(false, true);
        }
    }
}
