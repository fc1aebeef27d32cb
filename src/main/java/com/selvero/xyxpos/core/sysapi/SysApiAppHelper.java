/*
 * Installs an APK along one of two paths, chosen by whether SysApiManager currently hands out a
 * connected SysApi. The SysApi path registers a one-shot listener with the manager, submits, and
 * posts a two-minute main-thread check that reads the shared answered flag. The fallback copies
 * the file into a PackageInstaller session and commits it with a broadcast PendingIntent whose
 * per-session action reaches a receiver registered just for that session. Either path calls
 * canSubmit right before submitting and, when it says no, returns without calling any other
 * callback method.
 */
package com.selvero.xyxpos.core.sysapi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.paydevice.sdk.sysapi.ISysApiCallback;
import com.paydevice.sdk.sysapi.SysApi;
import com.selvero.xyxpos.core.log.CoreLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App installs: silently through the vendor SysApi service when it is connected, else through a
 * PackageInstaller session (the system may then ask the user to confirm). canSubmit is asked just
 * before submitting; onUnconfirmed reports a submission with no result yet, and a later result still
 * follows.
 */
public final class SysApiAppHelper {
    public interface InstallCallback {
        boolean canSubmit();

        void onSuccess();

        void onFailure(String message);

        void onUnconfirmed(String message);
    }

    private static final String TAG = "SysApiAppHelper";
    /** How long a SysApi install may take before it is reported as unconfirmed. */
    private static final long RESULT_TIMEOUT_MILLIS = 120_000L;

    private SysApiAppHelper() {
    }

    public static boolean isSysApiAvailable(Context context) {
        return SysApiManager.getInstance(context).isSysApiAvailable();
    }

    public static void installApp(Context context, String apkPath, InstallCallback callback) {
        SysApiManager manager = SysApiManager.getInstance(context);
        SysApi sysApi = manager.getSysApi();
        if (sysApi == null) {
            // The receiver registered on this path stays registered after the call returns, so it
            // is tied to the application context rather than to the caller's.
            installWithPackageInstaller(context.getApplicationContext(), apkPath, callback);
            return;
        }
        // Set by the first result only; the delayed check reads it but never sets it, so a result
        // that arrives after onUnconfirmed is still reported.
        AtomicBoolean answered = new AtomicBoolean();
        ISysApiCallback listener = new ISysApiCallback() {
            @Override
            public void onAppInstallResult(int result) {
                // Results after the first are dropped, and the listener leaves the manager so
                // later dispatches skip it.
                if (!answered.compareAndSet(false, true)) return;
                manager.removeListener(this);
                if (result == SysApi.INSTALL_SUCCEEDED) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("SysApi install failed result=" + result);
                }
            }

            @Override public void onSystemUpdateStatusChange(int status) { }
            @Override public void onSystemUpdateProgress(int percentage) { }
            @Override public void onSystemUpdateError(int errorCode) { }
            @Override public void onAppUninstallResult(int result) { }
            @Override public void onConnectedCallback() { }
            @Override public void onDisconnectCallback() { }
        };
        // Registered before submitting, so a result delivered right after installApp cannot be
        // missed.
        manager.addListener(listener);
        if (!callback.canSubmit()) {
            manager.removeListener(listener);
            return;
        }
        try {
            sysApi.installApp(apkPath);
        } catch (RuntimeException failure) {
            manager.removeListener(listener);
            // An interrupt or cancellation propagates as CancellationException instead of being
            // reported as an install failure.
            SysApiManager.throwIfExecutionCancelled(failure);
            callback.onFailure(failure.getMessage());
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!answered.get()) {
                callback.onUnconfirmed("SysApi install result not received path=" + apkPath);
            }
        }, RESULT_TIMEOUT_MILLIS);
    }

    private static void installWithPackageInstaller(Context context, String apkPath, InstallCallback callback) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        File apk = new File(apkPath);
        int sessionId;
        try {
            // If creation fails there is no session to abandon yet, so the failure is only
            // reported.
            sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        } catch (IOException | RuntimeException failure) {
            callback.onFailure(failure.getMessage());
            return;
        }
        // Carrying the session id keeps each install's broadcast apart, e.g. session 7 only
        // reaches the receiver filtering on the action ending in CORE_INSTALL_RESULT.7. The same
        // id is the PendingIntent request code below.
        String action = context.getPackageName() + ".CORE_INSTALL_RESULT." + sessionId;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
                // fsync makes the copied bytes durable before the session is committed.
                session.fsync(out);
            }
            // Checked after the copy, so a refusal abandons the already filled session.
            if (!callback.canSubmit()) {
                session.abandon();
                return;
            }
            ContextCompat.registerReceiver(context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    // The receiver stays registered here because the system sends a further status
                    // once the user answers the confirmation.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        callback.onUnconfirmed("Install waits for user confirmation");
                        return;
                    }
                    context.unregisterReceiver(this);
                    if (status == PackageInstaller.STATUS_SUCCESS) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    }
                }
            }, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
            // From Android S a PendingIntent must state its mutability; it is mutable so the
            // installer can add the status extras read above.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent result = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(action).setPackage(context.getPackageName()), flags);
            session.commit(result.getIntentSender());
        } catch (IOException | RuntimeException failure) {
            CoreLogger.e(TAG, "PackageInstaller install failed path=" + apkPath, failure);
            // A cancellation leaves here as CancellationException, ahead of the abandon and
            // onFailure below.
            SysApiManager.throwIfExecutionCancelled(failure);
            installer.abandonSession(sessionId);
            callback.onFailure(failure.getMessage());
        }
    }
}
