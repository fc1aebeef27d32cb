/*
 * Asks the user to approve or decline remote maintenance and hands the answer to optional
 * callbacks. The close and cancel views both count as declining, and the confirm view counts as
 * approving. The dialog dismisses itself after calling the matching listener. Back presses and
 * outside touches are both turned off, so one of the three views has to be tapped to close it from
 * the UI.
 */
package com.selvero.xyxpos.dms.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.base.BaseViewBindingDialog;
import com.selvero.xyxpos.dms.databinding.DialogRemoteMaintenanceAuthBinding;
import com.selvero.xyxpos.dms.util.LibAppUtils;

public class RemoteMaintenanceAuthDialog extends BaseViewBindingDialog<DialogRemoteMaintenanceAuthBinding> implements View.OnClickListener {

    public interface OnAuthConfirmListener {
        void onConfirm();
    }

    public interface OnAuthCancelListener {
        void onCancel();
    }

    private OnAuthConfirmListener confirmListener;
    private OnAuthCancelListener cancelListener;

    public RemoteMaintenanceAuthDialog(Context context) {
        super(context);
        // Blocks the back key from closing the dialog, so cancelListener is only reached through
        // the close or cancel views.
        setCancelable(false);

        initView();
    }

    public void setConfirmListener(OnAuthConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(OnAuthCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    private void initView() {
        getBinding().tvAuthClose.setOnClickListener(this);
        getBinding().tvAuthCancel.setOnClickListener(this);
        getBinding().tvAuthConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Quick repeated taps are ignored, so a double tap cannot fire the listener twice.
        if (LibAppUtils.isFastClick()) {
            return;
        }
        int id = v.getId();
        // The close view and the cancel button take the same path, so both report onCancel().
        if (id == R.id.tv_auth_cancel || id == R.id.tv_auth_close) {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
            dismiss();
        } else if (id == R.id.tv_auth_confirm) {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
            dismiss();
        }
    }

    @Override
    protected float getWidth() {
        return getContext().getResources().getDimension(R.dimen.dms_auth_dialog_width);
    }

    @Override
    protected float getHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected boolean getHideInput() {
        return false;
    }

    /**
     * Works together with setCancelable(false), so touching outside the dialog does not dismiss
     * it.
     */
    @Override
    protected boolean getCanceledOnTouchOutside() {
        return false;
    }

    @Override
    protected long timeoutDismiss() {
        return 0;
    }
}
