/*
 * Shows a dialog that lets the user pick one open status for a single permission and reports a
 * changed choice to a listener. Callers set the permission detail and the listener before calling
 * show(). show() fills in the permission name, hides the ask-every-time button and checks the
 * button for the current status. A confirm click maps the checked button back to a status. Picking
 * the status the permission already has, or checking nothing, only closes the dialog; any other
 * choice notifies the listener and then closes it.
 */
package com.selvero.xyxpos.dms.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.adapter.PermissionCheckAdapter;
import com.selvero.xyxpos.dms.base.BaseViewBindingDialog;
import com.selvero.xyxpos.dms.bean.OpenStatus;
import com.selvero.xyxpos.dms.bean.PermissionDetailBean;
import com.selvero.xyxpos.dms.databinding.DialogPermissionCheckBinding;
import com.selvero.xyxpos.dms.util.LibAppUtils;

public class PermissionCheckDialog extends BaseViewBindingDialog<DialogPermissionCheckBinding> implements View.OnClickListener {

    public interface OnPermissionStatusChangeListener {
        void onPermissionStatusChange(PermissionDetailBean permissionDetailBean, OpenStatus status);
    }

    private OnPermissionStatusChangeListener permissionStatusChangeListener;

    private PermissionDetailBean permissionDetail;
    private PermissionCheckAdapter adapter;

    public PermissionCheckDialog(Context context) {
        super(context);
        initView();
    }

    /**
     * Must be set before show() or a confirm click, because both read permissionDetail without a
     * null check.
     */
    public void setPermissionCheckDetail(PermissionDetailBean permissionDetail) {
        this.permissionDetail = permissionDetail;
    }

    public void setAdapter(PermissionCheckAdapter adapter) {
        this.adapter = adapter;
    }

    public void setPermissionStatusChangeListener(OnPermissionStatusChangeListener permissionStatusChangeListener) {
        this.permissionStatusChangeListener = permissionStatusChangeListener;
    }

    private void initView() {
        getBinding().tvCheckConfirm.setOnClickListener(this);
        getBinding().rgCheck.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });
    }

    @Override
    protected float getWidth() {
        return getContext().getResources().getDimension(R.dimen.dms_permission_dialog_width);
    }

    @Override
    protected float getHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected boolean getHideInput() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Quick repeated taps are dropped, and only the confirm view goes on to read the
        // selection.
        if (LibAppUtils.isFastClick() || v.getId() != R.id.tv_check_confirm) {
            return;
        }
        int checkedId = getBinding().rgCheck.getCheckedRadioButtonId();

        // Stays null when no button is checked, since getCheckedRadioButtonId then returns -1 and
        // matches no branch. Example: current status OPEN_ALWAYS and rb_close checked gives
        // CLOSE_ALWAYS, which reaches the listener; rb_open checked instead just dismisses.
        OpenStatus status = null;
        if (checkedId == R.id.rb_open) {
            if (permissionDetail.getOpenStatus() == OpenStatus.OPEN_ALWAYS) {
                dismiss();
                return;
            }
            status = OpenStatus.OPEN_ALWAYS;
        } else if (checkedId == R.id.rb_close) {
            if (permissionDetail.getOpenStatus() == OpenStatus.CLOSE_ALWAYS) {
                dismiss();
                return;
            }
            status = OpenStatus.CLOSE_ALWAYS;
        } else if (checkedId == R.id.rb_ask_every_time) {
            if (permissionDetail.getOpenStatus() == OpenStatus.OPEN_EVERY_TIME_ASK) {
                dismiss();
                return;
            }
            status = OpenStatus.OPEN_EVERY_TIME_ASK;
        }
        if (status == null) {
            dismiss();
            return;
        }
        notifyPermissionStatusChange(status);

    }

    /**
     * The listener is optional, but the dialog is dismissed either way, so each confirm that gets
     * this far closes it.
     */
    private void notifyPermissionStatusChange(OpenStatus status) {
        if (permissionStatusChangeListener != null) {
            permissionStatusChangeListener.onPermissionStatusChange(permissionDetail, status);
        }
        dismiss();
    }

    @Override
    public void show() {
        getBinding().tvPermissionCheck.setText(permissionDetail.getPermissionName());

        //隐藏“每次都询问”选项
        getBinding().rbAskEveryTime.setVisibility(View.GONE);

        // A status outside the three branches checks no button here, so the group keeps whatever
        // selection its binding already had.
        OpenStatus status = permissionDetail.getOpenStatus();
        if (status == OpenStatus.OPEN_ALWAYS) {
            getBinding().rgCheck.check(R.id.rb_open);
        } else if (status == OpenStatus.CLOSE_ALWAYS) {
            getBinding().rgCheck.check(R.id.rb_close);
        } else if (status == OpenStatus.OPEN_EVERY_TIME_ASK) {
            getBinding().rgCheck.check(R.id.rb_ask_every_time);
        }
        super.show();
    }

    /**
     * Closing by an outside touch skips onClick, so the listener is not called and the status
     * stays unchanged.
     */
    @Override
    protected boolean getCanceledOnTouchOutside() {
        return true;
    }

    @Override
    protected long timeoutDismiss() {
        return 0;
    }
}
