/*
 * Shows a software/firmware update dialog that runs in one of two modes. In checking mode it shows
 * a spinning "checking for new version" view. In download mode it shows the update's name and
 * remark and a progress area. The update button wraps the update info in a DownloadReportBean and
 * submits it to OtaOrApKDownloadService. Progress comes back as DownloadStyle events on the main
 * thread, and each event sets the progress bar, text, install spinner and controls. show()
 * registers the dialog with EventBus and dismiss() unregisters it. A static weak reference to the
 * most recent dialog lets showAutomaticDownload reuse that dialog for the same activity.
 */
package com.selvero.xyxpos.dms.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.NonNull;

import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.base.BaseViewBindingDialog;
import com.selvero.xyxpos.dms.bean.ApkInstallStatusCheckEvent;
import com.selvero.xyxpos.dms.bean.DownloadReportBean;
import com.selvero.xyxpos.dms.bean.DownloadStyle;
import com.selvero.xyxpos.dms.bean.ota.OtaUpdateBean;
import com.selvero.xyxpos.dms.databinding.LayoutDialogCheckversionBinding;
import com.selvero.xyxpos.dms.service.OtaOrApKDownloadService;
import com.selvero.xyxpos.dms.util.AnimationUtil;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckVersionDialog extends BaseViewBindingDialog<LayoutDialogCheckversionBinding> implements View.OnClickListener {
    private OtaUpdateBean updateInfo;
    public static final int START_VIEW_STATUS_JUDGE_NEW = 0;
    public static final int START_VIEW_STATUS_START_DOWNLOAD = 1;
    /**
     * Chooses the view that show() opens with. It falls back to JUDGE_NEW when download mode has
     * no firmware info to display.
     */
    private int startViewStatus = START_VIEW_STATUS_JUDGE_NEW;
    private int downloadType = DownloadReportBean.TYPE_APK;
    /**
     * True when the download began without the user pressing a button. While it holds, the action
     * buttons stay hidden and the dialog cannot be cancelled until a terminal event arrives.
     */
    private boolean automaticDownload = false;
    /**
     * Decides whether the update and later buttons reappear after a download or install failure.
     */
    private boolean allowRetry = false;
    /**
     * Guards against registering twice, because EventBus throws when a subscriber registers again.
     * It also lets dismiss() skip the unregister call when register never ran.
     */
    private boolean eventBusRegistered = false;
    private static final long INSTALL_SUCCESS_AUTO_DISMISS_DELAY_MS = 1500L;
    /**
     * A weak reference, so that a finished activity's dialog can still be garbage-collected while
     * this reference remains.
     */
    private static WeakReference<CheckVersionDialog> activeDialogRef = new WeakReference<>(null);
    /**
     * Posted after install success. It checks isShowing so that a delayed run after the dialog has
     * closed does nothing.
     */
    private final Runnable installSuccessAutoDismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
            }
        }
    };
    private long lastClickTime = 0L;

    public CheckVersionDialog(@NonNull Context context) {
        super(context);
        getBinding().later.setOnClickListener(this);
        getBinding().update.setOnClickListener(this);
        getBinding().ivCheckVersionClose.setOnClickListener(this);
        getBinding().tvCheckInstallStatus.setOnClickListener(this);
        // The progress text can hold long failure messages, so it scrolls instead of being cut
        // off.
        getBinding().tvDownloadProgress.setMovementMethod(ScrollingMovementMethod.getInstance());
        getBinding().sbProgress.setEnabled(false);
        getBinding().sbProgress.setFocusable(false);
        getBinding().sbProgress.setClickable(false);
        // Returning true consumes every touch, so the bar only displays progress and the user
        // cannot drag it.
        getBinding().sbProgress.setOnTouchListener((v, event) -> true);
        activeDialogRef = new WeakReference<>(this);
    }

    /**
     * Puts the dialog for this activity into automatic download mode and shows it. It returns
     * false when the activity is finishing or destroyed, or when showing throws. It returns true
     * once the dialog is up or refreshed.
     */
    public static boolean showAutomaticDownload(Activity activity, OtaUpdateBean updateInfo, int downloadType,
                                                boolean allowRetry) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        CheckVersionDialog dialog = activeDialogRef.get();
        // A dialog's context wraps its activity in the dialog theme.
        if (dialog == null || ((ContextWrapper) dialog.getContext()).getBaseContext() != activity) {
            // A new dialog is built when none exists or the existing one belongs to another
            // activity. The old one is dismissed first so that its EventBus subscription is
            // released.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = new CheckVersionDialog(activity);
        }
        dialog.updateInfo = updateInfo;
        dialog.downloadType = downloadType;
        dialog.startViewStatus = START_VIEW_STATUS_START_DOWNLOAD;
        dialog.automaticDownload = true;
        dialog.allowRetry = allowRetry;
        dialog.setCancelable(false);
        try {
            // An already visible dialog does not run show() again, so only its view is switched to
            // download mode.
            if (!dialog.isShowing()) {
                dialog.show();
            } else {
                dialog.showView(START_VIEW_STATUS_START_DOWNLOAD);
            }
        } catch (RuntimeException e) {
            Log.e("CheckVersionDialog", "自动展示下载弹框失败: " + e.getMessage(), e);
            // Unregisters the unshown dialog from EventBus.
            dialog.dismiss();
            return false;
        }
        // Remembers this dialog even when it was reused, so the next automatic call can find it
        // again.
        activeDialogRef = new WeakReference<>(dialog);
        return true;
    }

    /**
     * Selecting the start view by hand always means manual mode: the buttons are shown and retry
     * is allowed after a failure.
     */
    public void setStartViewStatus(int startViewStatus) {
        this.startViewStatus = startViewStatus;
        this.automaticDownload = false;
        this.allowRetry = true;
    }

    public void setUpdateInfo(OtaUpdateBean updateInfo) {
        this.updateInfo = updateInfo;
    }

    @Override
    protected float getWidth() {
        return getContext().getResources().getDimension(R.dimen.dms_update_dialog_width);
    }

    @Override
    protected float getHeight() {
        return getContext().getResources().getDimension(R.dimen.dp_528);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.later) {
            dismiss();
            return;
        }
        if (id == R.id.update) {
            // The service is called only when the update names a non-empty firmware file.
            // Otherwise the click does nothing and the dialog stays as it was.
            if (updateInfo != null && updateInfo.getFirmwareStore() != null && !TextUtils.isEmpty(updateInfo.getFirmwareStore().getFile())) {
                DownloadReportBean bean = new DownloadReportBean(downloadType, updateInfo);
                OtaOrApKDownloadService.submitUpdate(getContext(), bean);
            }
        }

        else if (id == R.id.ll_get_new) {
            showCheckingStatus();
        }

        else if (id == R.id.iv_check_version_close) {
            dismiss();
        } else if (id == R.id.tv_check_install_status) {
            // Posts a request for the install status to be checked. This dialog does not receive
            // that event itself; only DownloadStyle events change what it shows.
            EventBus.getDefault().post(new ApkInstallStatusCheckEvent());
        }

    }

    @Override
    public void show() {
        // Registers before super.show(), so DownloadStyle events posted while the dialog opens are
        // not missed.
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this);
            eventBusRegistered = true;
        }
        super.show();
        // Starts from the checking layout each time. showView then switches to download mode when
        // startViewStatus asks for it and update info exists.
        getBinding().llGetNew.setVisibility(View.VISIBLE);
        getBinding().rlUpdate.setVisibility(View.GONE);
        getBinding().ivCheckVersionClose.setVisibility(View.VISIBLE);
        showView(startViewStatus);
        if (startViewStatus == START_VIEW_STATUS_JUDGE_NEW) {
            showCheckingStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showDownloadStyle(DownloadStyle downloadStyle) {
        if (downloadStyle == null) {
            return;
        }
        int downloadType = downloadStyle.downloadType;
        // Any new event cancels a pending auto-dismiss, so a success from an earlier install
        // cannot close the dialog during a later download.
        cancelInstallSuccessAutoDismiss();
        if (downloadType == DownloadStyle.TYPE_START) {
            // preparing
            setProgressBarVisible(true);
            getBinding().buttomLinear.setVisibility(View.GONE);
            getBinding().llInstall.setVisibility(View.GONE);
            updateDownloadProgress(downloadStyle, R.string.dms_download_preparing);
        }
        else if (downloadType == DownloadStyle.TYPE_PROGRESS) {
            // downloading
            setProgressBarVisible(true);
            updateDownloadProgress(downloadStyle, R.string.dms_download_in_progress);
        }
        else if (downloadType == DownloadStyle.TYPE_SUCCESS) {
            // download complete
            setProgressBarVisible(true);
            updateDownloadProgress(downloadStyle, R.string.dms_download_complete);
        }
        else if (downloadType == DownloadStyle.TYPE_DOWNLOAD_FAILED) {
            // download failed
            setProgressBarVisible(true);
            updateDownloadProgress(downloadStyle, R.string.dms_download_failed);
            // Runs after updateDownloadProgress, so a non-empty failure message replaces the
            // progress text that was just written.
            showFailureReason(downloadStyle);
            showTerminalControls();
        }
        else if (downloadType == DownloadStyle.TYPE_INSTALL_START) {
            // installing
            updateDownloadProgress(downloadStyle, R.string.dms_install_in_progress);
            setProgressBarVisible(false);
            showProgressMessageIfPresent(downloadStyle);
            getBinding().llInstall.setVisibility(View.VISIBLE);
            getBinding().ivCheckVersionClose.setVisibility(View.GONE);
            // The button for checking install status shows only when the event asks for it.
            getBinding().tvCheckInstallStatus.setVisibility(downloadStyle.showInstallStatusCheck ? View.VISIBLE : View.GONE);
            AnimationUtil.startRotateAnimation(getBinding().ivCircle, Animation.INFINITE, null);
        } else if (downloadType == DownloadStyle.TYPE_INSTALL_SUCCESS) {
            // install complete
            getBinding().llInstall.setVisibility(View.GONE);
            getBinding().tvCheckInstallStatus.setVisibility(View.GONE);
            AnimationUtil.stopAnimation(getBinding().ivCircle);
            updateDownloadProgress(downloadStyle, R.string.dms_install_complete);
            setProgressBarVisible(false);
            showInstallSuccessControls();
            // After install success the close icon and buttons are hidden and cancelling is off.
            // The dialog closes by itself 1500 ms later.
            scheduleInstallSuccessAutoDismiss();
        } else if (downloadType == DownloadStyle.TYPE_INSTALL_FAILED) {
            // install failed
            getBinding().llInstall.setVisibility(View.GONE);
            getBinding().tvCheckInstallStatus.setVisibility(View.GONE);
            if (getBinding().ivCircle.getAnimation() != null) {
                getBinding().ivCircle.getAnimation().cancel();
            }
            AnimationUtil.stopAnimation(getBinding().ivCircle);
            updateDownloadProgress(downloadStyle, R.string.dms_install_failed);
            setProgressBarVisible(false);
            showFailureReason(downloadStyle);
            showTerminalControls();
        }
    }

    private void scheduleInstallSuccessAutoDismiss() {
        getBinding().getRoot().postDelayed(installSuccessAutoDismissRunnable,
                INSTALL_SUCCESS_AUTO_DISMISS_DELAY_MS);
    }

    private void cancelInstallSuccessAutoDismiss() {
        getBinding().getRoot().removeCallbacks(installSuccessAutoDismissRunnable);
    }

    private void showFailureReason(DownloadStyle downloadStyle) {
        if (!TextUtils.isEmpty(downloadStyle.message)) {
            getBinding().tvDownloadProgress.setText(downloadStyle.message);
        }
    }

    private void showProgressMessageIfPresent(DownloadStyle downloadStyle) {
        if (!TextUtils.isEmpty(downloadStyle.message)) {
            getBinding().tvDownloadProgress.setText(downloadStyle.message);
        }
    }

    /**
     * Derives the bar value and text for one event. The progress value is clamped to 0..100, so
     * 150 gives 100 and -5 gives 0. When a failure arrives with totalBytes of 0 or less, the bar
     * keeps its current value rather than falling to the event's progress. With a known size, the
     * detail string gets the percent plus the downloaded and total sizes formatted for display. A
     * negative soFarBytes is shown as 0. Without a size, only the percent is shown.
     */
    private void updateDownloadProgress(DownloadStyle downloadStyle, int statusResId) {
        int progress;
        // On failure without a known size, keep the progress already shown
        if (downloadStyle.totalBytes <= 0
                && (downloadStyle.downloadType == DownloadStyle.TYPE_DOWNLOAD_FAILED
                || downloadStyle.downloadType == DownloadStyle.TYPE_INSTALL_FAILED)) {
            progress = getBinding().sbProgress.getProgress();
        } else {
            progress = Math.max(0, Math.min(100, downloadStyle.progress));
        }
        getBinding().llDownloadProgress.setVisibility(View.VISIBLE);
        getBinding().tvDownloadStatus.setText(statusResId);
        getBinding().sbProgress.setProgress(progress);
        if (downloadStyle.totalBytes > 0) {
            String soFar = Formatter.formatFileSize(getContext(), Math.max(0L, downloadStyle.soFarBytes));
            String total = Formatter.formatFileSize(getContext(), downloadStyle.totalBytes);
            getBinding().tvDownloadProgress.setText(getContext().getString(R.string.dms_download_progress_detail,
                    progress, soFar, total));
        } else {
            getBinding().tvDownloadProgress.setText(getContext().getString(R.string.dms_download_progress_percent, progress));
        }
    }

    private void setProgressBarVisible(boolean visible) {
        getBinding().sbProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Used after download or install failure. It restores the close icon, shows the buttons only
     * if retry is allowed, and makes the dialog cancellable again.
     */
    private void showTerminalControls() {
        getBinding().ivCheckVersionClose.setVisibility(View.VISIBLE);
        getBinding().buttomLinear.setVisibility(allowRetry ? View.VISIBLE : View.GONE);
        setCancelable(true);
    }

    private void showInstallSuccessControls() {
        getBinding().ivCheckVersionClose.setVisibility(View.GONE);
        getBinding().buttomLinear.setVisibility(View.GONE);
        setCancelable(false);
    }

    private void showCheckingStatus() {
        // Removes the click listener on the checking area so a second tap cannot restart the
        // checking animation.
        getBinding().llGetNew.setOnClickListener(null);
        getBinding().tvCheckStatus.setText(R.string.app_checking_new_version);
        AnimationUtil.startRotateAnimation(getBinding().ivChecking, Animation.INFINITE, null);
    }


    /**
     * In download mode, missing update info or firmware info falls back to checking mode. It also
     * resets startViewStatus, so a later show() does not try download mode again without data.
     */
    private void showView(int status) {
        if (status == START_VIEW_STATUS_START_DOWNLOAD) {
            if (updateInfo == null || updateInfo.getFirmwareStore() == null) {
                startViewStatus = START_VIEW_STATUS_JUDGE_NEW;
                showView(START_VIEW_STATUS_JUDGE_NEW);
                return;
            }
            getBinding().llGetNew.setVisibility(View.GONE);
            getBinding().rlUpdate.setVisibility(View.VISIBLE);
            AnimationUtil.stopAnimation(getBinding().ivChecking);
            getBinding().checkNewVersionName.setText(updateInfo.getFirmwareStore().getName());
            getBinding().versionDetails.setText(updateInfo.getFirmwareStore().getRemark());
            // Automatic mode hides the action buttons and shows the progress area at once. Manual
            // mode shows the buttons and keeps progress hidden until an event arrives.
            getBinding().buttomLinear.setVisibility(automaticDownload ? View.GONE : View.VISIBLE);
            getBinding().llDownloadProgress.setVisibility(automaticDownload ? View.VISIBLE : View.GONE);
            getBinding().tvDownloadStatus.setText(R.string.dms_download_preparing);
            // Resets the bar and text to 0%, so values left over from an earlier run do not show.
            getBinding().tvDownloadProgress.setText(getContext().getString(R.string.dms_download_progress_percent, 0));
            setProgressBarVisible(true);
            getBinding().sbProgress.setProgress(0);
            getBinding().tvCheckInstallStatus.setVisibility(View.GONE);
            getBinding().llInstall.setVisibility(View.GONE);
            getBinding().ivCheckVersionClose.setVisibility(View.GONE);
            setCancelable(!automaticDownload);
        } else {
            getBinding().llGetNew.setVisibility(View.VISIBLE);
            getBinding().rlUpdate.setVisibility(View.GONE);
            getBinding().ivCheckVersionClose.setVisibility(View.VISIBLE);
            // Checking mode always drops automatic mode, so a later download view shows the
            // buttons unless showAutomaticDownload sets the flag again.
            automaticDownload = false;
            setCancelable(true);
        }
    }


    @Override
    public void dismiss() {
        // Removes the pending auto-dismiss and releases the EventBus subscription before closing.
        // This lets the same instance be shown and registered again.
        cancelInstallSuccessAutoDismiss();
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
            eventBusRegistered = false;
        }
        super.dismiss();
    }

    @Override
    protected boolean getCanceledOnTouchOutside() {
        return false;
    }

    @Override
    protected boolean getHideInput() {
        return true;
    }

    @Override
    protected long timeoutDismiss() {
        return 0;
    }
}
