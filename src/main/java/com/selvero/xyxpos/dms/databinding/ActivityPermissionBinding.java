/*
 * Binds the views of the activity_permission layout to typed fields so callers reach them without
 * repeated lookups. One of the inflate methods, or bind on an already inflated root, creates an
 * instance. bind looks up each ID under the root, wraps two included layouts in their own binding
 * classes and passes everything to the private constructor. Two views are optional and may be
 * null. Any other lookup that returns null stops binding and throws a NullPointerException naming
 * the missing ID. The instance keeps no state beyond these final references.
 */
package com.selvero.xyxpos.dms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.view.switchbutton.SwitchButton;

public final class ActivityPermissionBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot; bind fills it by casting the given root view to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnReturn;

  @NonNull
  public final View clDeviceStatus;

  /**
   * Holds a nested binding for the included device identifiers layout rather than the raw view, so
   * its child views are reached through it.
   */
  @NonNull
  public final ViewDmsDeviceIdentifiersBinding deviceIdentifiers;

  /**
   * May be null: bind looks this barrier up without a null check, so callers must test it before
   * use.
   */
  @Nullable
  public final Barrier deviceSupportBottom;

  /**
   * Nullable for the same reason as deviceSupportBottom.
   */
  @Nullable
  public final NestedScrollView dmsPageScroll;

  @NonNull
  public final Barrier headerBottom;

  /**
   * Nested binding that wraps the included status row view, built by
   * ViewRustdeskStatusBinding.bind.
   */
  @NonNull
  public final ViewRustdeskStatusBinding rustdeskStatusRow;

  @NonNull
  public final RecyclerView rvPermission;

  @NonNull
  public final SwitchButton sbSetInventory;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvDmsCheckTitle;

  @NonNull
  public final TextView tvDmsTitle;

  @NonNull
  public final TextView tvHttpEnvConfig;

  @NonNull
  public final TextView tvNetConnectStatus;

  @NonNull
  public final TextView tvNetConnectTitle;

  @NonNull
  public final TextView tvPermissionTitle;

  @NonNull
  public final TextView tvPushServerStatus;

  @NonNull
  public final TextView tvPushServerTitle;

  @NonNull
  public final TextView tvServerClientConnectStatus;

  @NonNull
  public final TextView tvServerClientConnectTitle;

  @NonNull
  public final TextView tvServerConnectStatus;

  @NonNull
  public final TextView tvServiceConnectTitle;

  @NonNull
  public final TextView tvSupportServerName;

  @NonNull
  public final TextView tvSupportServerTitle;

  @NonNull
  public final TextView tvSupportTel;

  @NonNull
  public final TextView tvSupportTelTitle;

  @NonNull
  public final TextView tvSupportTitle;

  @NonNull
  public final View viewTop;

  private ActivityPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnReturn, @NonNull View clDeviceStatus,
      @NonNull ViewDmsDeviceIdentifiersBinding deviceIdentifiers,
      @Nullable Barrier deviceSupportBottom, @Nullable NestedScrollView dmsPageScroll,
      @NonNull Barrier headerBottom, @NonNull ViewRustdeskStatusBinding rustdeskStatusRow,
      @NonNull RecyclerView rvPermission, @NonNull SwitchButton sbSetInventory,
      @NonNull TextView tvAppVersion, @NonNull TextView tvDmsCheckTitle,
      @NonNull TextView tvDmsTitle, @NonNull TextView tvHttpEnvConfig,
      @NonNull TextView tvNetConnectStatus, @NonNull TextView tvNetConnectTitle,
      @NonNull TextView tvPermissionTitle, @NonNull TextView tvPushServerStatus,
      @NonNull TextView tvPushServerTitle, @NonNull TextView tvServerClientConnectStatus,
      @NonNull TextView tvServerClientConnectTitle, @NonNull TextView tvServerConnectStatus,
      @NonNull TextView tvServiceConnectTitle, @NonNull TextView tvSupportServerName,
      @NonNull TextView tvSupportServerTitle, @NonNull TextView tvSupportTel,
      @NonNull TextView tvSupportTelTitle, @NonNull TextView tvSupportTitle,
      @NonNull View viewTop) {
    this.rootView = rootView;
    this.btnReturn = btnReturn;
    this.clDeviceStatus = clDeviceStatus;
    this.deviceIdentifiers = deviceIdentifiers;
    this.deviceSupportBottom = deviceSupportBottom;
    this.dmsPageScroll = dmsPageScroll;
    this.headerBottom = headerBottom;
    this.rustdeskStatusRow = rustdeskStatusRow;
    this.rvPermission = rvPermission;
    this.sbSetInventory = sbSetInventory;
    this.tvAppVersion = tvAppVersion;
    this.tvDmsCheckTitle = tvDmsCheckTitle;
    this.tvDmsTitle = tvDmsTitle;
    this.tvHttpEnvConfig = tvHttpEnvConfig;
    this.tvNetConnectStatus = tvNetConnectStatus;
    this.tvNetConnectTitle = tvNetConnectTitle;
    this.tvPermissionTitle = tvPermissionTitle;
    this.tvPushServerStatus = tvPushServerStatus;
    this.tvPushServerTitle = tvPushServerTitle;
    this.tvServerClientConnectStatus = tvServerClientConnectStatus;
    this.tvServerClientConnectTitle = tvServerClientConnectTitle;
    this.tvServerConnectStatus = tvServerConnectStatus;
    this.tvServiceConnectTitle = tvServiceConnectTitle;
    this.tvSupportServerName = tvSupportServerName;
    this.tvSupportServerTitle = tvSupportServerTitle;
    this.tvSupportTel = tvSupportTel;
    this.tvSupportTelTitle = tvSupportTelTitle;
    this.tvSupportTitle = tvSupportTitle;
    this.viewTop = viewTop;
  }

  /**
   * Required by ViewBinding; returns the root view that bind received, as a ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the XML root gets no layout params from a container.
   */
  @NonNull
  public static ActivityPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because with true, inflate would return the parent instead
    // of the new root and bind would search the wrong view; passing parent still lets the root's
    // layout params be built for that container.
    View root = inflater.inflate(R.layout.activity_permission, parent, false);
    if (attachToParent) {
      // Attaching is done by hand after inflation; parent must be non-null when attachToParent is
      // true.
      parent.addView(root);
    }
    // Binding runs on the inflated root whether or not it was attached.
    return bind(root);
  }

  /**
   * Works on any view inflated from this layout; it does no inflation itself, and each call
   * creates a new binding.
   */
  @NonNull
  public static ActivityPermissionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed required lookup breaks out of this labelled block, and only a full pass reaches
    // the return inside it, so the code after the block runs only on failure.
    missingId: {
      // id is set before each lookup so that, on a break, it still holds the ID that failed and
      // can be named in the error.
      id = R.id.btn_return;
      AppCompatButton btnReturn = ViewBindings.findChildViewById(rootView, id);
      if (btnReturn == null) {
        break missingId;
      }

      id = R.id.cl_device_status;
      View clDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (clDeviceStatus == null) {
        break missingId;
      }

      id = R.id.device_identifiers;
      View deviceIdentifiersView = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdentifiersView == null) {
        break missingId;
      }
      // The included view is checked for null before it is handed to the nested binding's bind.
      ViewDmsDeviceIdentifiersBinding deviceIdentifiers =
          ViewDmsDeviceIdentifiersBinding.bind(deviceIdentifiersView);

      // These two lookups skip both id and the null check, so a layout without
      // device_support_bottom or dms_page_scroll still binds and leaves the fields null.
      Barrier deviceSupportBottom = ViewBindings.findChildViewById(rootView, R.id.device_support_bottom);

      NestedScrollView dmsPageScroll = ViewBindings.findChildViewById(rootView, R.id.dms_page_scroll);

      // Lookups from here on follow the order of the constructor's parameters; the first missing
      // view decides the reported ID.
      id = R.id.header_bottom;
      Barrier headerBottom = ViewBindings.findChildViewById(rootView, id);
      if (headerBottom == null) {
        break missingId;
      }

      id = R.id.rustdesk_status_row;
      View rustdeskStatusRowView = ViewBindings.findChildViewById(rootView, id);
      if (rustdeskStatusRowView == null) {
        break missingId;
      }
      // Same pattern as the device identifiers: the include's root is checked first, then wrapped.
      ViewRustdeskStatusBinding rustdeskStatusRow = ViewRustdeskStatusBinding.bind(rustdeskStatusRowView);

      id = R.id.rv_permission;
      RecyclerView rvPermission = ViewBindings.findChildViewById(rootView, id);
      if (rvPermission == null) {
        break missingId;
      }

      id = R.id.sb_set_inventory;
      // The result is typed as SwitchButton, so a view with this ID of another type causes a
      // ClassCastException here rather than a null.
      SwitchButton sbSetInventory = ViewBindings.findChildViewById(rootView, id);
      if (sbSetInventory == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tv_dms_check_title;
      TextView tvDmsCheckTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDmsCheckTitle == null) {
        break missingId;
      }

      id = R.id.tv_dms_title;
      TextView tvDmsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDmsTitle == null) {
        break missingId;
      }

      id = R.id.tv_http_env_config;
      TextView tvHttpEnvConfig = ViewBindings.findChildViewById(rootView, id);
      if (tvHttpEnvConfig == null) {
        break missingId;
      }

      id = R.id.tv_net_connect_status;
      TextView tvNetConnectStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNetConnectStatus == null) {
        break missingId;
      }

      id = R.id.tv_net_connect_title;
      TextView tvNetConnectTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNetConnectTitle == null) {
        break missingId;
      }

      id = R.id.tv_permission_title;
      TextView tvPermissionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionTitle == null) {
        break missingId;
      }

      id = R.id.tv_push_server_status;
      TextView tvPushServerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPushServerStatus == null) {
        break missingId;
      }

      id = R.id.tv_push_server_title;
      TextView tvPushServerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPushServerTitle == null) {
        break missingId;
      }

      id = R.id.tv_server_client_connect_status;
      TextView tvServerClientConnectStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvServerClientConnectStatus == null) {
        break missingId;
      }

      id = R.id.tv_server_client_connect_title;
      TextView tvServerClientConnectTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvServerClientConnectTitle == null) {
        break missingId;
      }

      id = R.id.tv_server_connect_status;
      TextView tvServerConnectStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvServerConnectStatus == null) {
        break missingId;
      }

      id = R.id.tv_service_connect_title;
      TextView tvServiceConnectTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceConnectTitle == null) {
        break missingId;
      }

      id = R.id.tv_support_server_name;
      TextView tvSupportServerName = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportServerName == null) {
        break missingId;
      }

      id = R.id.tv_support_server_title;
      TextView tvSupportServerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportServerTitle == null) {
        break missingId;
      }

      id = R.id.tv_support_tel;
      TextView tvSupportTel = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportTel == null) {
        break missingId;
      }

      id = R.id.tv_support_tel_title;
      TextView tvSupportTelTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportTelTitle == null) {
        break missingId;
      }

      id = R.id.tv_support_title;
      TextView tvSupportTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportTitle == null) {
        break missingId;
      }

      // Last required view; once it is found, every @NonNull field has a value.
      id = R.id.view_top;
      View viewTop = ViewBindings.findChildViewById(rootView, id);
      if (viewTop == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new ActivityPermissionBinding((ConstraintLayout) rootView, btnReturn, clDeviceStatus,
          deviceIdentifiers, deviceSupportBottom, dmsPageScroll, headerBottom, rustdeskStatusRow,
          rvPermission, sbSetInventory, tvAppVersion, tvDmsCheckTitle, tvDmsTitle, tvHttpEnvConfig,
          tvNetConnectStatus, tvNetConnectTitle, tvPermissionTitle, tvPushServerStatus,
          tvPushServerTitle, tvServerClientConnectStatus, tvServerClientConnectTitle,
          tvServerConnectStatus, tvServiceConnectTitle, tvSupportServerName, tvSupportServerTitle,
          tvSupportTel, tvSupportTelTitle, tvSupportTitle, viewTop);
    }
    // Turns the failing id into its full resource name, such as
    // com.selvero.xyxpos.dms:id/tv_support_tel, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view is reported as a NullPointerException rather than returned as null,
    // so callers never receive a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
