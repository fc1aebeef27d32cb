/*
 * Shows a firmware installation consent dialog with a message that includes the firmware info. The
 * dialog offers three actions: cancel runs onRefuseInstall, later runs onLaterUpgrade, and confirm
 * runs onInstallConfirmed. Cancelling the dialog itself is treated as choosing later.
 */
package com.selvero.xyxpos.dms.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.selvero.xyxpos.core.ui.dialog.CoreActionDialog;
import com.selvero.xyxpos.core.ui.dialog.CoreDialogAction;
import com.selvero.xyxpos.dms.R;

import java.util.Arrays;

public final class FirmwareConsentDialog {

    private FirmwareConsentDialog() {
    }

    /**
     * Returns the dialog it has already shown, so the caller can dismiss it. onLaterUpgrade must
     * be non-null, because the cancel listener calls it directly.
     */
    public static Dialog show(
            Activity activity,
            String firmwareInfo,
            Runnable onInstallConfirmed,
            Runnable onRefuseInstall,
            Runnable onLaterUpgrade
    ) {
        CoreActionDialog dialog = new CoreActionDialog(activity,
                activity.getString(R.string.dms_firmware_consent_title),
                activity.getString(R.string.dms_firmware_consent_message, firmwareInfo),
                true);
        dialog.setActions(Arrays.asList(
                new CoreDialogAction(activity.getString(R.string.dms_cancel), onRefuseInstall),
                new CoreDialogAction(activity.getString(R.string.later_upgrade), onLaterUpgrade),
                new CoreDialogAction(activity.getString(R.string.dms_confirm), onInstallConfirmed, true)
        ));
        // A back press or other cancel runs the later-upgrade path, so a dismissal without a
        // choice is never treated as a refusal.
        dialog.setOnCancelListener(cancelListener -> onLaterUpgrade.run());
        dialog.show();
        return dialog;
    }
}
