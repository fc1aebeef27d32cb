/*
 * Keeps at most one tracked progress dialog in a static field. show() dismisses any dialog still
 * showing, then builds and shows a new one; when the context is a LifecycleOwner, the new dialog
 * is dismissed on ON_DESTROY. cancle() cancels the tracked dialog.
 */
package com.selvero.xyxpos.dms.retrofit.widget;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class ProgressDialog {

    private static android.app.ProgressDialog progressDialog;

    public static void show(Context context, boolean cancelable, String msg) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new android.app.ProgressDialog(context);
            // When cancelable is true, the user can cancel with back or an outside touch.
            progressDialog.setCancelable(cancelable);
            progressDialog.setMessage(msg);
            // Local copy so the lambdas act on this dialog even after a later show() replaces the
            // field.
            android.app.ProgressDialog dialog = progressDialog;
            Lifecycle lifecycle = context instanceof LifecycleOwner
                    ? ((LifecycleOwner) context).getLifecycle() : null;
            LifecycleEventObserver observer = (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    dialog.dismiss();
                }
            };
            dialog.setOnDismissListener(ignored -> {
                if (lifecycle != null) {
                    lifecycle.removeObserver(observer);
                }
                // Only clears the field if it still holds this dialog, which keeps a newer dialog
                // tracked.
                if (progressDialog == dialog) {
                    progressDialog = null;
                }
            });
            dialog.show();
            if (lifecycle != null) {
                lifecycle.addObserver(observer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void cancle() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
