/*
 * Wraps the view_rustdesk_status layout in a typed holder for its remote-desktop status row: a
 * title and status text, a password row with its button, a reconnect button, and a Guideline used
 * for label layout. inflate builds the tree and passes its root to bind. bind finds the six views
 * one after another and stores them, with the root cast to LinearLayout. The first view that is
 * absent ends binding with a NullPointerException naming its resource, so every id here must exist
 * somewhere under the root.
 */
package com.selvero.xyxpos.dms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvero.xyxpos.dms.R;

public final class ViewRustdeskStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnRustdeskPassword;

  @NonNull
  public final AppCompatButton btnRustdeskReconnect;

  /**
   * A Guideline is a ConstraintLayout helper, so the layout must nest a ConstraintLayout. The
   * Guideline is found and held here like any other child view.
   */
  @NonNull
  public final Guideline rustdeskLabelLimit;

  /**
   * Held as a LinearLayout so callers can show or hide the whole password row in one step instead
   * of its separate children.
   */
  @NonNull
  public final LinearLayout rustdeskPasswordRow;

  @NonNull
  public final TextView tvRustdeskStatus;

  @NonNull
  public final TextView tvRustdeskTitle;

  /**
   * Takes every view already resolved and non-null. The only caller is bind, after all six lookups
   * have succeeded.
   */
  private ViewRustdeskStatusBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnRustdeskPassword, @NonNull AppCompatButton btnRustdeskReconnect,
      @NonNull Guideline rustdeskLabelLimit, @NonNull LinearLayout rustdeskPasswordRow,
      @NonNull TextView tvRustdeskStatus, @NonNull TextView tvRustdeskTitle) {
    this.rootView = rootView;
    this.btnRustdeskPassword = btnRustdeskPassword;
    this.btnRustdeskReconnect = btnRustdeskReconnect;
    this.rustdeskLabelLimit = rustdeskLabelLimit;
    this.rustdeskPasswordRow = rustdeskPasswordRow;
    this.tvRustdeskStatus = tvRustdeskStatus;
    this.tvRustdeskTitle = tvRustdeskTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRustdeskStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload for callers with no container. The result is detached and keeps no
    // layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRustdeskStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false on purpose. The inflater would otherwise return the parent, and bind must
    // receive the layout's own root.
    View root = inflater.inflate(R.layout.view_rustdesk_status, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here, before binding begins.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRustdeskStatusBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The order of lookups decides which id the error reports. If both buttons were missing, only
    // btn_rustdesk_password would be named.
    missingId: {
      id = R.id.btn_rustdesk_password;
      AppCompatButton btnRustdeskPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnRustdeskPassword == null) {
        break missingId;
      }

      id = R.id.btn_rustdesk_reconnect;
      AppCompatButton btnRustdeskReconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnRustdeskReconnect == null) {
        break missingId;
      }

      id = R.id.rustdesk_label_limit;
      // The lookup is generic, so the declared type of the variable decides the cast. A view with
      // this id that is not a Guideline would fail with a ClassCastException, not with the
      // missing-view error.
      Guideline rustdeskLabelLimit = ViewBindings.findChildViewById(rootView, id);
      if (rustdeskLabelLimit == null) {
        break missingId;
      }

      id = R.id.rustdesk_password_row;
      LinearLayout rustdeskPasswordRow = ViewBindings.findChildViewById(rootView, id);
      if (rustdeskPasswordRow == null) {
        break missingId;
      }

      id = R.id.tv_rustdesk_status;
      TextView tvRustdeskStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRustdeskStatus == null) {
        break missingId;
      }

      id = R.id.tv_rustdesk_title;
      TextView tvRustdeskTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRustdeskTitle == null) {
        break missingId;
      }

      // The cast to LinearLayout assumes the root element of view_rustdesk_status is a
      // LinearLayout.
      return new ViewRustdeskStatusBinding((LinearLayout) rootView, btnRustdeskPassword,
          btnRustdeskReconnect, rustdeskLabelLimit, rustdeskPasswordRow, tvRustdeskStatus,
          tvRustdeskTitle);
    }
    // Reached only through a break, with id still holding the resource that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
