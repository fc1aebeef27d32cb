/*
 * Holds the views of the layout_dialog_checkversion layout: a ConstraintLayout root and nineteen
 * children, among them LinearLayout containers, ImageViews, a ScrollView, an AppCompatSeekBar and
 * TextViews. Either inflate overload inflates the layout and hands the view to bind. bind checks
 * the nineteen ids one at a time in a fixed order and either builds the holder or throws, naming
 * the first id that is absent. All references are final, so a holder stays tied to the one view
 * tree it was bound to, and binding another tree needs a new instance.
 */
package com.selvero.xyxpos.dms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvero.xyxpos.dms.R;

/**
 * 新版本更新对话框（包含更新、进度条等界面）
 */
public final class LayoutDialogCheckversionBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a ConstraintLayout; bind casts rootView to this type only after all
   * children were found.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout buttomLinear;

  @NonNull
  public final TextView checkNewVersionName;

  @NonNull
  public final ImageView checkVersionLogo;

  @NonNull
  public final ImageView ivCheckVersionClose;

  @NonNull
  public final ImageView ivChecking;

  @NonNull
  public final ImageView ivCircle;

  @NonNull
  public final TextView later;

  @NonNull
  public final LinearLayout llDownloadProgress;

  @NonNull
  public final LinearLayout llGetNew;

  @NonNull
  public final LinearLayout llInstall;

  @NonNull
  public final LinearLayout rlUpdate;

  /**
   * Typed as AppCompatSeekBar, so the lookup throws ClassCastException if the view under
   * sb_progress is a plain SeekBar or any other class.
   */
  @NonNull
  public final AppCompatSeekBar sbProgress;

  @NonNull
  public final ScrollView svUpdateDetails;

  @NonNull
  public final TextView tvCheckInstallStatus;

  @NonNull
  public final TextView tvCheckStatus;

  @NonNull
  public final TextView tvDownloadProgress;

  @NonNull
  public final TextView tvDownloadStatus;

  @NonNull
  public final TextView update;

  @NonNull
  public final TextView versionDetails;

  /**
   * Called only from bind, which passes the nineteen children in the same order as the field
   * declarations.
   */
  private LayoutDialogCheckversionBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout buttomLinear, @NonNull TextView checkNewVersionName,
      @NonNull ImageView checkVersionLogo, @NonNull ImageView ivCheckVersionClose,
      @NonNull ImageView ivChecking, @NonNull ImageView ivCircle, @NonNull TextView later,
      @NonNull LinearLayout llDownloadProgress, @NonNull LinearLayout llGetNew,
      @NonNull LinearLayout llInstall, @NonNull LinearLayout rlUpdate,
      @NonNull AppCompatSeekBar sbProgress, @NonNull ScrollView svUpdateDetails,
      @NonNull TextView tvCheckInstallStatus, @NonNull TextView tvCheckStatus,
      @NonNull TextView tvDownloadProgress, @NonNull TextView tvDownloadStatus,
      @NonNull TextView update, @NonNull TextView versionDetails) {
    this.rootView = rootView;
    this.buttomLinear = buttomLinear;
    this.checkNewVersionName = checkNewVersionName;
    this.checkVersionLogo = checkVersionLogo;
    this.ivCheckVersionClose = ivCheckVersionClose;
    this.ivChecking = ivChecking;
    this.ivCircle = ivCircle;
    this.later = later;
    this.llDownloadProgress = llDownloadProgress;
    this.llGetNew = llGetNew;
    this.llInstall = llInstall;
    this.rlUpdate = rlUpdate;
    this.sbProgress = sbProgress;
    this.svUpdateDetails = svUpdateDetails;
    this.tvCheckInstallStatus = tvCheckInstallStatus;
    this.tvCheckStatus = tvCheckStatus;
    this.tvDownloadProgress = tvDownloadProgress;
    this.tvDownloadStatus = tvDownloadStatus;
    this.update = update;
    this.versionDetails = versionDetails;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the layout_ attributes on the XML root are dropped; a container that
   * adds the view later uses its own default params.
   */
  @NonNull
  public static LayoutDialogCheckversionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDialogCheckversionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag makes the call return the new view rather than parent, while the parent
    // argument is still used to build the root's layout params from the XML.
    View root = inflater.inflate(R.layout.layout_dialog_checkversion, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs a ConstraintLayout that contains all nineteen ids; a view found under an id but of a
   * different class than its field throws ClassCastException at that lookup.
   */
  @NonNull
  public static LayoutDialogCheckversionBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id and report it below.
    int id;
    missingId: {
      // The lookups follow the field order, and that order decides which id is reported when
      // several are absent.
      id = R.id.buttomLinear;
      LinearLayout buttomLinear = ViewBindings.findChildViewById(rootView, id);
      if (buttomLinear == null) {
        break missingId;
      }

      id = R.id.checkNewVersionName;
      TextView checkNewVersionName = ViewBindings.findChildViewById(rootView, id);
      if (checkNewVersionName == null) {
        break missingId;
      }

      id = R.id.checkVersion_logo;
      ImageView checkVersionLogo = ViewBindings.findChildViewById(rootView, id);
      if (checkVersionLogo == null) {
        break missingId;
      }

      id = R.id.iv_check_version_close;
      ImageView ivCheckVersionClose = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckVersionClose == null) {
        break missingId;
      }

      id = R.id.iv_checking;
      ImageView ivChecking = ViewBindings.findChildViewById(rootView, id);
      if (ivChecking == null) {
        break missingId;
      }

      id = R.id.iv_circle;
      ImageView ivCircle = ViewBindings.findChildViewById(rootView, id);
      if (ivCircle == null) {
        break missingId;
      }

      id = R.id.later;
      TextView later = ViewBindings.findChildViewById(rootView, id);
      if (later == null) {
        break missingId;
      }

      id = R.id.ll_download_progress;
      LinearLayout llDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (llDownloadProgress == null) {
        break missingId;
      }

      id = R.id.ll_get_new;
      LinearLayout llGetNew = ViewBindings.findChildViewById(rootView, id);
      if (llGetNew == null) {
        break missingId;
      }

      id = R.id.ll_install;
      LinearLayout llInstall = ViewBindings.findChildViewById(rootView, id);
      if (llInstall == null) {
        break missingId;
      }

      id = R.id.rl_update;
      LinearLayout rlUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rlUpdate == null) {
        break missingId;
      }

      id = R.id.sb_progress;
      AppCompatSeekBar sbProgress = ViewBindings.findChildViewById(rootView, id);
      if (sbProgress == null) {
        break missingId;
      }

      id = R.id.sv_update_details;
      ScrollView svUpdateDetails = ViewBindings.findChildViewById(rootView, id);
      if (svUpdateDetails == null) {
        break missingId;
      }

      id = R.id.tv_check_install_status;
      TextView tvCheckInstallStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckInstallStatus == null) {
        break missingId;
      }

      id = R.id.tv_check_status;
      TextView tvCheckStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckStatus == null) {
        break missingId;
      }

      id = R.id.tv_download_progress;
      TextView tvDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadProgress == null) {
        break missingId;
      }

      id = R.id.tv_download_status;
      TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadStatus == null) {
        break missingId;
      }

      id = R.id.update;
      TextView update = ViewBindings.findChildViewById(rootView, id);
      if (update == null) {
        break missingId;
      }

      id = R.id.versionDetails;
      TextView versionDetails = ViewBindings.findChildViewById(rootView, id);
      if (versionDetails == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the root cast comes last, so a wrong root type
      // surfaces only on a layout that has all nineteen ids.
      return new LayoutDialogCheckversionBinding((ConstraintLayout) rootView, buttomLinear,
          checkNewVersionName, checkVersionLogo, ivCheckVersionClose, ivChecking, ivCircle, later,
          llDownloadProgress, llGetNew, llInstall, rlUpdate, sbProgress, svUpdateDetails,
          tvCheckInstallStatus, tvCheckStatus, tvDownloadProgress, tvDownloadStatus, update,
          versionDetails);
    }
    // With ll_install and update both missing, the chain stops at ll_install, so id holds
    // R.id.ll_install, getResourceName gives its name in package:id/ll_install form, and update is
    // never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
