/*
 * Wraps the view_dms_device_identifiers layout, which holds MAC and serial-number labels and
 * values, in a typed holder. inflate builds the view tree, and bind looks up the four TextViews by
 * id in a fixed order, then stores them with the root. bind casts the root to LinearLayout, so the
 * layout's top element must be one. If any id cannot be found under the root, construction stops
 * with a NullPointerException that names the first missing resource.
 */
package com.selvero.xyxpos.dms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvero.xyxpos.dms.R;

public final class ViewDmsDeviceIdentifiersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvMac;

  @NonNull
  public final TextView tvMacTitle;

  @NonNull
  public final TextView tvSn;

  @NonNull
  public final TextView tvSnTitle;

  /**
   * Private so that instances come only from bind, which has already checked that every view is
   * present and non-null.
   */
  private ViewDmsDeviceIdentifiersBinding(@NonNull LinearLayout rootView, @NonNull TextView tvMac,
      @NonNull TextView tvMacTitle, @NonNull TextView tvSn, @NonNull TextView tvSnTitle) {
    this.rootView = rootView;
    this.tvMac = tvMac;
    this.tvMacTitle = tvMacTitle;
    this.tvSn = tvSn;
    this.tvSnTitle = tvSnTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDmsDeviceIdentifiersBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the returned root has no parent and no layout params
    // taken from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDmsDeviceIdentifiersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the view by hand afterwards. Inflating with
    // attach true would return the parent instead, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.view_dms_device_identifiers, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDmsDeviceIdentifiersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup writes its id into id before testing for null. A break out of the labelled block
    // therefore leaves the failing id behind for the error message.
    missingId: {
      id = R.id.tv_mac;
      TextView tvMac = ViewBindings.findChildViewById(rootView, id);
      if (tvMac == null) {
        break missingId;
      }

      id = R.id.tv_mac_title;
      TextView tvMacTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMacTitle == null) {
        break missingId;
      }

      id = R.id.tv_sn;
      TextView tvSn = ViewBindings.findChildViewById(rootView, id);
      if (tvSn == null) {
        break missingId;
      }

      id = R.id.tv_sn_title;
      TextView tvSnTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSnTitle == null) {
        break missingId;
      }

      return new ViewDmsDeviceIdentifiersBinding((LinearLayout) rootView, tvMac, tvMacTitle, tvSn,
          tvSnTitle);
    }
    // Turns the numeric id into its full resource name, so the exception text shows which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
