/*
 * Shows a temporary password in a popup on the given activity, with at most one popup open per
 * instance at a time. The dialog field holds the open popup, and its dismiss listener clears that
 * field so that a later show() can open a new one.
 */
package com.selvero.xyxpos.dms.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

import com.selvero.xyxpos.core.ui.dialog.CoreDialogViewWindow;
import com.selvero.xyxpos.dms.databinding.DialogRustdeskHomePasswordBinding;
import com.selvero.xyxpos.remote.rustdesk.R;

public final class RustDeskHomePasswordDialog {

    private final Activity activity;
    private Dialog dialog;

    public RustDeskHomePasswordDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String password) {
        // Returns without showing anything if a popup is already open or the activity is finishing
        // or destroyed, since a window cannot be shown on a finishing or destroyed activity.
        if (dialog != null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        DialogRustdeskHomePasswordBinding binding = DialogRustdeskHomePasswordBinding.inflate(activity.getLayoutInflater());
        Dialog customDialog = new CoreDialogViewWindow(activity, 400);
        customDialog.setTitle(R.string.rd_temporary_password_label);
        customDialog.setContentView(binding.getRoot());
        customDialog.setCanceledOnTouchOutside(true);
        binding.rustdeskHomePassword.setText(password);
        binding.rustdeskPasswordClose.setOnClickListener(view -> customDialog.dismiss());
        Window window = customDialog.getWindow();
        if (window != null) {
            // FLAG_SECURE stops screenshots and non-secure displays from capturing the password.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Wipes the password text on dismiss, and only clears the field if it still points to this
        // popup.
        customDialog.setOnDismissListener(ignored -> {
            binding.rustdeskHomePassword.setText(null);
            if (dialog == customDialog) {
                dialog = null;
            }
        });
        // Set before show() so that a second call during showing is rejected by the guard.
        dialog = customDialog;
        customDialog.show();
    }

    /**
     * Does nothing when no popup is open; the field itself is reset by the dismiss listener.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
