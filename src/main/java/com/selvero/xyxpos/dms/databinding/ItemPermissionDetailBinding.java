/*
 * Holds the views of the item_permission_detail layout, which are a ConstraintLayout root, three
 * TextViews, two ImageViews and a Barrier. Both inflate overloads pass the inflated view to bind.
 * bind takes the root itself as clPremission, looks up the other six views by id and throws on the
 * first one that is absent.
 */
package com.selvero.xyxpos.dms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvero.xyxpos.dms.R;

/**
 * 权限单项布局
 */
public final class ItemPermissionDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The same object as the root returned by getRoot, not a separate child; bind assigns it from
   * rootView without a lookup.
   */
  @NonNull
  public final ConstraintLayout clPremission;

  @NonNull
  public final ImageView ivNext;

  @NonNull
  public final ImageView ivPermissionIcon;

  /**
   * A ConstraintLayout Barrier is a view with an id, so it is found and required just like the
   * visible children.
   */
  @NonNull
  public final Barrier permissionHeadingBottom;

  @NonNull
  public final TextView tvOpenStatus;

  @NonNull
  public final TextView tvPermissionDetail;

  @NonNull
  public final TextView tvPermissionTitle;

  private ItemPermissionDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clPremission, @NonNull ImageView ivNext,
      @NonNull ImageView ivPermissionIcon, @NonNull Barrier permissionHeadingBottom,
      @NonNull TextView tvOpenStatus, @NonNull TextView tvPermissionDetail,
      @NonNull TextView tvPermissionTitle) {
    this.rootView = rootView;
    this.clPremission = clPremission;
    this.ivNext = ivNext;
    this.ivPermissionIcon = ivPermissionIcon;
    this.permissionHeadingBottom = permissionHeadingBottom;
    this.tvOpenStatus = tvOpenStatus;
    this.tvPermissionDetail = tvPermissionDetail;
    this.tvPermissionTitle = tvPermissionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPermissionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPermissionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so the new view is returned rather than parent; a true
    // attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_permission_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPermissionDetailBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id and report it below.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException at once and never reaches the missing-id report; it needs no id because
      // it can never be null.
      ConstraintLayout clPremission = (ConstraintLayout) rootView;

      id = R.id.iv_next;
      ImageView ivNext = ViewBindings.findChildViewById(rootView, id);
      if (ivNext == null) {
        break missingId;
      }

      id = R.id.iv_permission_icon;
      ImageView ivPermissionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPermissionIcon == null) {
        break missingId;
      }

      id = R.id.permission_heading_bottom;
      Barrier permissionHeadingBottom = ViewBindings.findChildViewById(rootView, id);
      if (permissionHeadingBottom == null) {
        break missingId;
      }

      id = R.id.tv_open_status;
      TextView tvOpenStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenStatus == null) {
        break missingId;
      }

      id = R.id.tv_permission_detail;
      TextView tvPermissionDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionDetail == null) {
        break missingId;
      }

      id = R.id.tv_permission_title;
      TextView tvPermissionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionTitle == null) {
        break missingId;
      }

      // rootView is cast again for the root field, which gives the same reference as clPremission.
      return new ItemPermissionDetailBinding((ConstraintLayout) rootView, clPremission, ivNext,
          ivPermissionIcon, permissionHeadingBottom, tvOpenStatus, tvPermissionDetail,
          tvPermissionTitle);
    }
    // If iv_permission_icon is absent, for instance, id still holds the value of its last
    // assignment and the message names it; the four lookups after it are skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
