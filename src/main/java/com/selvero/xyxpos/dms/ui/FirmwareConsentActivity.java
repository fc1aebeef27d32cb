/*
 * Shows a firmware update consent dialog for the job recorded in UpdateJournal, but only if that
 * job is in the WAIT_CONSENT phase and its token matches the "token" extra this activity was
 * started with. The journal is read on UpdateJournal.IO, off the main thread, and the dialog is
 * shown back on the UI thread. The user's accept or decline goes to OtaOrApKDownloadService as an
 * UPDATE_CONSENT action carrying the job token, and then the page closes.
 */
package com.selvero.xyxpos.dms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.selvero.xyxpos.core.language.LanguageManager;
import com.selvero.xyxpos.dms.dialog.FirmwareConsentDialog;
import com.selvero.xyxpos.dms.service.OtaOrApKDownloadService;
import com.selvero.xyxpos.dms.update.UpdateJob;
import com.selvero.xyxpos.dms.update.UpdateJournal;

import me.jessyan.autosize.internal.CancelAdapt;

public class FirmwareConsentActivity extends Activity implements CancelAdapt {
    /**
     * Kept only so onDestroy can dismiss it.
     */
    private Dialog consentDialog;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.INSTANCE.attachActivity(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateJournal.IO.execute(() -> {
            UpdateJob found;
            try {
                found = UpdateJournal.active(getApplicationContext());
            } catch (RuntimeException e) {
                // 读取失败：保留原记录，直接关闭页面。
                Log.e("FirmwareConsent", "无法读取原固件确认任务，保留原记录", e);
                runOnUiThread(this::finish);
                return;
            }
            runOnUiThread(() -> {
                // The journal read is asynchronous, so the activity may already be closing when it
                // returns; in that case no dialog is shown.
                if (isFinishing() || isDestroyed()) return;
                // Stale launches are dropped: no active job, a job no longer waiting for consent,
                // or a token that differs from the launch extra all close the page, and a missing
                // extra fails the equals check.
                if (found == null || !"WAIT_CONSENT".equals(found.phase)
                    || !found.token.equals(getIntent().getStringExtra("token"))) {
                    finish();
                    return;
                }
                // The third callback closes the page without starting the service, so no decision
                // is sent on that path.
                consentDialog = FirmwareConsentDialog.show(this,
                    found.command.infoListDTO.getFirmwareStore().getVersion(),
                    () -> decide(found, true), () -> decide(found, false), this::finish);
            });
        });
    }

    /** 把用户的选择交给前台服务处理。 */
    private void decide(UpdateJob job, boolean accepted) {
        // Both answers use the same action; only the boolean "accept" extra tells them apart, and
        // the token ties the answer to this job.
        ContextCompat.startForegroundService(this,
            new Intent(this, OtaOrApKDownloadService.class)
                .setAction("com.selvero.xyxpos.dms.UPDATE_CONSENT")
                .putExtra("token", job.token).putExtra("accept", accepted));
        finish();
    }

    /** 销毁时关闭对话框，避免窗口泄漏。 */
    @Override
    protected void onDestroy() {
        if (consentDialog != null) {
            consentDialog.dismiss();
            consentDialog = null;
        }
        super.onDestroy();
    }
}
