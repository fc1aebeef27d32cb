/*
 * Takes one DmsSystemPermission, named by the "permission" extra, through either the runtime
 * permission dialog or that permission's settings page. It then reports the outcome to
 * DmsPermissionRequests.complete and closes. The dialog is used only when runtime permissions are
 * still missing, none is judged permanently denied, and DmsPermissionRequests does not ask for
 * settings; otherwise the settings page opens. On the settings route, a resume after a pause
 * counts as finished, and the left and settings flags are saved so this still works after
 * recreation.
 */
package com.selvero.xyxpos.dms.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.selvero.xyxpos.core.language.LanguageManager;
import com.selvero.xyxpos.core.permission.CorePermissionManager;
import com.selvero.xyxpos.dms.permission.DmsPermissionRequests;
import com.selvero.xyxpos.dms.permission.DmsSystemPermission;

import java.util.List;

import me.jessyan.autosize.internal.CancelAdapt;

/** 授权过程中 Activity 可能被重建。 */
public final class SystemPermissionActivity extends Activity implements CancelAdapt {
    private DmsSystemPermission permission;
    /**
     * left turns true on the first pause; settings records which route was taken.
     */
    private boolean left, settings;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.INSTANCE.attachActivity(base));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            // A missing or unknown name makes valueOf throw, and the page closes without reporting
            // anything.
            permission = DmsSystemPermission.valueOf(getIntent().getStringExtra("permission"));
        } catch (RuntimeException ignored) {
            finish();
            return;
        }
        if (permission.granted(this)) { complete(false); return; }
        if (saved != null) {
            left = saved.getBoolean("left");
            settings = saved.getBoolean("settings");
            return;
        }
        List<String> permissions = permission.runtimePermissions();
        // A per-permission preference flag records that the dialog was shown before; only then
        // does a false rationale mean the user chose not to be asked again, rather than never
        // having been asked.
        boolean permanentlyDenied = getPreferences(MODE_PRIVATE).getBoolean(permission.name(), false) && permissions.stream().anyMatch(name -> !CorePermissionManager.isGranted(this, name) && !shouldShowRequestPermissionRationale(name));
        settings = !(!permissions.isEmpty() && !CorePermissionManager.areGranted(this, permissions)
            && !permanentlyDenied && !DmsPermissionRequests.needsSettings(permission));
        try {
            if (settings) {
                if (!permission.openSettings(this)) complete(false);
            } else {
                getPreferences(MODE_PRIVATE).edit().putBoolean(permission.name(), true).apply();
                CorePermissionManager.requestRuntimePermissionsForResult(this, permissions, 712);
            }
        } catch (RuntimeException e) {
            Log.e("DmsPermission", "系统授权入口失败 permission=" + permission, e);
            complete(false);
        }
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("left", left); outState.putBoolean("settings", settings); super.onSaveInstanceState(outState);
    }
    @Override protected void onPause() { super.onPause(); left = true; }
    /**
     * The first resume after onCreate sees left as false, so only a return from the settings page
     * completes.
     */
    @Override protected void onResume() { super.onResume(); if (permission != null && settings && left) complete(false); }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != 712 || permission == null) return;
        boolean denied = false;
        for (String permission : permissions) {
            // Still denied with no rationale right after the dialog means the user blocked further
            // prompts, so the result is reported as permanent.
            if (!CorePermissionManager.isGranted(this, permission) && !shouldShowRequestPermissionRationale(permission)) denied = true;
        }
        complete(denied);
    }
    private void complete(boolean permanentlyDenied) {
        DmsPermissionRequests.complete(this, permission, permanentlyDenied);
        finish();
    }
}
