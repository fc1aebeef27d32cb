/*
 * Holds direct references to the views of the dialog_remote_maintenance_auth layout: a
 * DmsDialogContentLayout root and eight children, which are two LinearLayouts, a ScrollView, an
 * AppCompatImageView and four TextViews. Either inflate overload inflates the layout and passes
 * the view to bind. bind checks each child id in turn and throws on the first one missing. Once
 * built, the references never change.
 */
package com.selvero.xyxpos.dms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.base.DmsDialogContentLayout;

/**
 * 远程维护授权对话框
 */
public final class DialogRemoteMaintenanceAuthBinding implements ViewBinding {
  @NonNull
  private final DmsDialogContentLayout rootView;

  @NonNull
  public final LinearLayout clAuthButtons;

  @NonNull
  public final LinearLayout clAuthTitle;

  @NonNull
  public final ScrollView svAuthContent;

  @NonNull
  public final TextView tvAuthCancel;

  /**
   * Holds an AppCompatImageView; the lookup in bind throws ClassCastException if the view under
   * tv_auth_close is of another class.
   */
  @NonNull
  public final AppCompatImageView tvAuthClose;

  @NonNull
  public final TextView tvAuthConfirm;

  @NonNull
  public final TextView tvAuthContent;

  @NonNull
  public final TextView tvAuthTitle;

  /**
   * Only bind calls this, with views it has already checked for null and with the root already
   * cast.
   */
  private DialogRemoteMaintenanceAuthBinding(@NonNull DmsDialogContentLayout rootView,
      @NonNull LinearLayout clAuthButtons, @NonNull LinearLayout clAuthTitle,
      @NonNull ScrollView svAuthContent, @NonNull TextView tvAuthCancel,
      @NonNull AppCompatImageView tvAuthClose, @NonNull TextView tvAuthConfirm,
      @NonNull TextView tvAuthContent, @NonNull TextView tvAuthTitle) {
    this.rootView = rootView;
    this.clAuthButtons = clAuthButtons;
    this.clAuthTitle = clAuthTitle;
    this.svAuthContent = svAuthContent;
    this.tvAuthCancel = tvAuthCancel;
    this.tvAuthClose = tvAuthClose;
    this.tvAuthConfirm = tvAuthConfirm;
    this.tvAuthContent = tvAuthContent;
    this.tvAuthTitle = tvAuthTitle;
  }

  @Override
  @NonNull
  public DmsDialogContentLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from its XML attributes until
   * something adds it to a container.
   */
  @NonNull
  public static DialogRemoteMaintenanceAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRemoteMaintenanceAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the call returns the new view and not parent; when
    // attaching is asked for, the addView below does it, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_remote_maintenance_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a DmsDialogContentLayout that contains all eight ids; otherwise this throws
   * NullPointerException for the first absent id, or ClassCastException for a view of the wrong
   * type.
   */
  @NonNull
  public static DialogRemoteMaintenanceAuthBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id and report it below.
    int id;
    missingId: {
      id = R.id.cl_auth_buttons;
      LinearLayout clAuthButtons = ViewBindings.findChildViewById(rootView, id);
      if (clAuthButtons == null) {
        break missingId;
      }

      id = R.id.cl_auth_title;
      LinearLayout clAuthTitle = ViewBindings.findChildViewById(rootView, id);
      if (clAuthTitle == null) {
        break missingId;
      }

      id = R.id.sv_auth_content;
      ScrollView svAuthContent = ViewBindings.findChildViewById(rootView, id);
      if (svAuthContent == null) {
        break missingId;
      }

      id = R.id.tv_auth_cancel;
      TextView tvAuthCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthCancel == null) {
        break missingId;
      }

      id = R.id.tv_auth_close;
      AppCompatImageView tvAuthClose = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthClose == null) {
        break missingId;
      }

      id = R.id.tv_auth_confirm;
      TextView tvAuthConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthConfirm == null) {
        break missingId;
      }

      id = R.id.tv_auth_content;
      TextView tvAuthContent = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthContent == null) {
        break missingId;
      }

      id = R.id.tv_auth_title;
      TextView tvAuthTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthTitle == null) {
        break missingId;
      }

      // The root is cast last, so an absent child is reported before a wrong root type would be.
      return new DialogRemoteMaintenanceAuthBinding((DmsDialogContentLayout) rootView,
          clAuthButtons, clAuthTitle, svAuthContent, tvAuthCancel, tvAuthClose, tvAuthConfirm,
          tvAuthContent, tvAuthTitle);
    }
    // If, say, tv_auth_cancel is missing, id holds R.id.tv_auth_cancel here and the message
    // carries its resource name, while tv_auth_close and the ids after it are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
