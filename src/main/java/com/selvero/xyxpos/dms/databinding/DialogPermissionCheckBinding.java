/*
 * Holds direct references to the views of the dialog_permission_check layout, which are a
 * DmsDialogContentLayout root and seven children found by id. Both inflate overloads pass the new
 * view to bind. bind resolves the children in a fixed order and either returns a filled instance
 * or throws, naming the first id it could not find. The fields are final and are set once by the
 * private constructor, which only bind reaches.
 */
package com.selvero.xyxpos.dms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.base.DmsDialogContentLayout;

/**
 * 权限设置对话框
 */
public final class DialogPermissionCheckBinding implements ViewBinding {
  @NonNull
  private final DmsDialogContentLayout rootView;

  @NonNull
  public final RadioButton rbAskEveryTime;

  @NonNull
  public final RadioButton rbClose;

  @NonNull
  public final RadioButton rbOpen;

  @NonNull
  public final RadioGroup rgCheck;

  @NonNull
  public final TextView tvCheckConfirm;

  @NonNull
  public final TextView tvPermissionCheck;

  @NonNull
  public final View viewCenter;

  private DialogPermissionCheckBinding(@NonNull DmsDialogContentLayout rootView,
      @NonNull RadioButton rbAskEveryTime, @NonNull RadioButton rbClose,
      @NonNull RadioButton rbOpen, @NonNull RadioGroup rgCheck, @NonNull TextView tvCheckConfirm,
      @NonNull TextView tvPermissionCheck, @NonNull View viewCenter) {
    this.rootView = rootView;
    this.rbAskEveryTime = rbAskEveryTime;
    this.rbClose = rbClose;
    this.rbOpen = rbOpen;
    this.rgCheck = rgCheck;
    this.tvCheckConfirm = tvCheckConfirm;
    this.tvPermissionCheck = tvPermissionCheck;
    this.viewCenter = viewCenter;
  }

  @Override
  @NonNull
  public DmsDialogContentLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the layout_ attributes on the XML root get no layout params; use the
   * three-argument form when a parent is known.
   */
  @NonNull
  public static DialogPermissionCheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPermissionCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached even when attachToParent is true, because inflating with attachment
    // returns the parent instead of the new view; here parent only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_permission_check, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, or this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPermissionCheckBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id and report it below.
    int id;
    missingId: {
      id = R.id.rb_ask_every_time;
      // The generic lookup is cast to RadioButton on assignment, so a view of another class under
      // this id throws ClassCastException instead of reaching the missing-id report.
      RadioButton rbAskEveryTime = ViewBindings.findChildViewById(rootView, id);
      if (rbAskEveryTime == null) {
        break missingId;
      }

      id = R.id.rb_close;
      RadioButton rbClose = ViewBindings.findChildViewById(rootView, id);
      if (rbClose == null) {
        break missingId;
      }

      id = R.id.rb_open;
      RadioButton rbOpen = ViewBindings.findChildViewById(rootView, id);
      if (rbOpen == null) {
        break missingId;
      }

      id = R.id.rg_check;
      RadioGroup rgCheck = ViewBindings.findChildViewById(rootView, id);
      if (rgCheck == null) {
        break missingId;
      }

      id = R.id.tv_check_confirm;
      TextView tvCheckConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckConfirm == null) {
        break missingId;
      }

      id = R.id.tv_permission_check;
      TextView tvPermissionCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionCheck == null) {
        break missingId;
      }

      id = R.id.view_center;
      View viewCenter = ViewBindings.findChildViewById(rootView, id);
      if (viewCenter == null) {
        break missingId;
      }

      return new DialogPermissionCheckBinding((DmsDialogContentLayout) rootView, rbAskEveryTime,
          rbClose, rbOpen, rgCheck, tvCheckConfirm, tvPermissionCheck, viewCenter);
    }
    // For example, if rb_open is absent, id still holds R.id.rb_open, getResourceName turns it
    // into a package:id/rb_open string for the message, and the four later ids go unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
