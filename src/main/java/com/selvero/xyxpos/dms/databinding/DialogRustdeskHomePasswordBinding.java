/*
 * Holds the LinearLayout root of the dialog_rustdesk_home_password layout and its two children, an
 * AppCompatTextView and a Button. bind finds the two children by id after either inflate overload
 * creates the view. If a child is missing, bind throws rather than return a partial holder.
 */
package com.selvero.xyxpos.dms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvero.xyxpos.dms.R;

/**
 * Rustdesk功能的显示密码的dialog的布局文件
 */
public final class DialogRustdeskHomePasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView rustdeskHomePassword;

  @NonNull
  public final Button rustdeskPasswordClose;

  private DialogRustdeskHomePasswordBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView rustdeskHomePassword, @NonNull Button rustdeskPasswordClose) {
    this.rootView = rootView;
    this.rustdeskHomePassword = rustdeskHomePassword;
    this.rustdeskPasswordClose = rustdeskPasswordClose;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRustdeskHomePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRustdeskHomePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the call returns this view; parent, when given, only supplies
    // layout params, and attaching with a null parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_rustdesk_home_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up rustdesk_home_password first, then rustdesk_password_close; when a child is missing,
   * only the first absent one is named in the exception.
   */
  @NonNull
  public static DialogRustdeskHomePasswordBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id and report it below.
    int id;
    missingId: {
      id = R.id.rustdesk_home_password;
      AppCompatTextView rustdeskHomePassword = ViewBindings.findChildViewById(rootView, id);
      if (rustdeskHomePassword == null) {
        break missingId;
      }

      id = R.id.rustdesk_password_close;
      Button rustdeskPasswordClose = ViewBindings.findChildViewById(rootView, id);
      if (rustdeskPasswordClose == null) {
        break missingId;
      }

      // Throws ClassCastException here if rootView is not a LinearLayout, which is checked only
      // after both children were found.
      return new DialogRustdeskHomePasswordBinding((LinearLayout) rootView, rustdeskHomePassword,
          rustdeskPasswordClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
