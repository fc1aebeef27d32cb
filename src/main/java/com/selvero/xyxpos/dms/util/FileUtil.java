/*
 * Manages two kinds of on-disk markers. Upload markers are empty files named UPLOAD_<reason> in a
 * device_upload folder inside the app's internal files directory; any one of them signals a
 * pending device-info upload. Recovery markers are per-event folders under dms/recovery on shared
 * external storage, and their names serve as event ids for factory-reset reports. Each public
 * recovery operation first checks public-file access; when access is missing it requests it and
 * returns an empty, zero or no-op result without touching storage.
 */
package com.selvero.xyxpos.dms.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.selvero.xyxpos.core.permission.CorePermissionManager;
import com.selvero.xyxpos.dms.DMSApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {
    public static final String TAG = "FileUtil";

    private static final String DEVICE_UPLOAD_MARKER_DIR = "device_upload";
    public static final String FILE_UPLOAD_SIGN = "UPLOAD";
    private static final String RECOVERY_ROOT_DIR = "dms/recovery";

    public static boolean containUploadFile(Context context) {
        File markerDirectory = getDeviceUploadMarkerDir(context);
        // A missing folder means no marker was ever written, so the method returns false without
        // listing.
        if (!markerDirectory.exists() || !markerDirectory.isDirectory()){
            return false;
        }

        File[] files = markerDirectory.listFiles();
        // listFiles returns null on an I/O error, which is treated as no markers.
        if (files == null){
            return false;
        }

        for (File file : files){
            // Any regular file whose name contains UPLOAD counts, so one marker is enough whatever
            // its reason suffix.
            if (file.isFile() && file.getName().contains(FILE_UPLOAD_SIGN))
                return true;
        }
        return false;
    }

    public static boolean createUploadMarker(Context context, String reason) {
        File markerDirectory = getDeviceUploadMarkerDir(context);
        if (!markerDirectory.exists() && !markerDirectory.mkdirs()){
            Log.e(TAG, "设备信息上报标记目录创建失败: " + markerDirectory.getAbsolutePath());
            return false;
        }
        // A null reason becomes unknown: null gives UPLOAD_unknown and "boot" gives UPLOAD_boot.
        // An existing file counts as success, so repeating a reason neither fails nor creates a
        // duplicate.
        String markerReason = reason == null ? "unknown" : reason;
        File markerFile = new File(markerDirectory, FILE_UPLOAD_SIGN + "_" + markerReason);
        try {
            return markerFile.exists() || markerFile.createNewFile();
        } catch (Exception exception) {
            Log.e(TAG, "设备信息上报标记创建失败: " + exception.getMessage());
            return false;
        }
    }

    private static File getDeviceUploadMarkerDir(Context context) {
        return new File(context.getFilesDir(), DEVICE_UPLOAD_MARKER_DIR);
    }


    public static void initRecoveryDirectory(String orderId) {
        if (!canAccessPublicRecoveryStorage("创建恢复出厂补报目录")) {
            return;
        }
        File sdcard = Environment.getExternalStorageDirectory();
        // The order id becomes the folder name, so id 42 gives dms/recovery/42 on external
        // storage. A failed mkdirs is logged but not reported to the caller.
        File recoveryDir = new File(sdcard, RECOVERY_ROOT_DIR + "/" + orderId);

        if (!recoveryDir.exists()) {
            // 创建目录
            boolean success = recoveryDir.mkdirs();
            if (success) {
                Log.i(TAG, "recovery目录创建成功: " + recoveryDir.getAbsolutePath());
            } else {
                Log.i(TAG, "recovery目录创建失败");
            }
            Log.i(TAG, "initRecoveryDirectory: ");
        } else {
            Log.i(TAG, "recovery目录已存在: " + recoveryDir.getAbsolutePath());
        }
    }

    public static List<String> getRecoveryFileList(String orderId) {
        List<String> fileList = new ArrayList<>();
        if (!canAccessPublicRecoveryStorage("读取恢复出厂补报文件列表")) {
            return fileList;
        }
        File sdcard = Environment.getExternalStorageDirectory();
        File recoveryDir = new File(sdcard, RECOVERY_ROOT_DIR + "/" + orderId);
        if (recoveryDir.exists() && recoveryDir.isDirectory()) {
            File[] files = recoveryDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        // Only the names of regular files are returned, not paths. Subfolders are
                        // skipped.
                        fileList.add(file.getName());
                    }
                }
            }
        }
        return fileList;
    }

    public static List<String> getPendingRecoveryEventIds() {
        List<File> subDirs = new ArrayList<>();
        if (!canAccessPublicRecoveryStorage("读取待补报恢复出厂事件")) {
            return new ArrayList<>();
        }
        File sdcard = Environment.getExternalStorageDirectory();

        File root = new File(sdcard, RECOVERY_ROOT_DIR);

        // A missing root yields null here, and so an empty list.
        File[] files = root.listFiles();

        if (files == null) {
            return new ArrayList<>();
        }

        for (File file : files) {
            if (file.isDirectory()) {
                subDirs.add(file);
            }
        }

        // 按最后修改时间倒序排序
        Collections.sort(subDirs, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // The arguments are swapped to sort newest first. Folders modified at 200 and 100
                // give Long.compare(100, 200) = -1, so the one at 200 comes first.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        List<String> eventIds = new ArrayList<>();

        for (File dir : subDirs) {
            String eventId = dir.getName();
            // Blank folder names are dropped so that no empty event id is returned.
            if (eventId != null && !eventId.trim().isEmpty()) {
                eventIds.add(eventId);
            }
        }
        return eventIds;
    }

    public static long getRecoveryMarkerLastModified(String orderId) {
        if (orderId == null || orderId.trim().isEmpty()) {
            // Zero serves as the not-found value for a blank id, missing permission or an absent
            // folder.
            return 0L;
        }
        if (!canAccessPublicRecoveryStorage("读取恢复出厂补报目录时间")) {
            return 0L;
        }
        File sdcard = Environment.getExternalStorageDirectory();
        File recoveryDir = new File(sdcard, RECOVERY_ROOT_DIR + "/" + orderId);
        if (recoveryDir.exists() && recoveryDir.isDirectory()) {
            return recoveryDir.lastModified();
        }
        return 0L;
    }

    public static void clearRecoveryDirectory(String orderId) {
        if (orderId == null || orderId.trim().isEmpty()) {
            // A blank id is refused before the path is built. An empty id would otherwise point at
            // the dms/recovery root and delete every event folder.
            return;
        }
        if (!canAccessPublicRecoveryStorage("清理恢复出厂补报目录")) {
            return;
        }
        File sdcard = Environment.getExternalStorageDirectory();
        File recoveryDir = new File(sdcard, RECOVERY_ROOT_DIR + "/" + orderId);
        if (recoveryDir.exists() && !deleteRecursively(recoveryDir)) {
            Log.w(TAG, "recovery补报标记删除失败: " + recoveryDir.getAbsolutePath());
        }
    }

    private static boolean deleteRecursively(File file) {
        // A null or already missing file counts as deleted.
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children are deleted first because File.delete fails on a non-empty folder.
                    // The walk stops at the first failure and leaves the remaining entries in
                    // place.
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    private static boolean canAccessPublicRecoveryStorage(String action) {
        if (CorePermissionManager.canAccessPublicFiles(DMSApplication.instance)) {
            return true;
        }
        Log.w(TAG, action + "缺少公共存储读写权限，跳过公共存储操作");
        // A permission request is made on every denied call. The caller still gets false and skips
        // the storage operation.
        RecoveryStoragePermission.request();
        return false;
    }
}
