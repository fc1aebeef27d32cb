/*
 * Builds paths under a fixed download root, describes a file's state in one diagnostic string,
 * reads disk capacity through StatFs into StorageInfo, and deletes install, temporary and stale
 * files. getInternalStorageInfo replaces the StatFs total with a positive whole-GB count from the
 * system API, converted with the same BYTES_PER_GB used for display. Stale cleanup walks
 * subdirectories and deletes each file through deleteTemporaryFile, so every removal is logged
 * under the caller's subject. No state is kept between calls.
 */
package com.selvero.xyxpos.dms.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.selvero.xyxpos.core.sysapi.SysApiDeviceHelper;
import com.selvero.xyxpos.dms.DMSApplication;

import java.io.File;
import java.io.IOException;

public class StorageUtils {
    
    /** 字节转GB的转换系数 */
    private static final long BYTES_PER_GB = 1024 * 1024 * 1024; // 1024^3
    private static final String DMS_DOWNLOAD_ROOT_PATH = "/sdcard/dsm";

    private static final String TAG = "StorageUtils";
    
    /** 存储信息数据类 */
    public static class StorageInfo {
        public long totalSize; // 总容量（字节）
        public long usedSize;  // 已使用容量（字节）
        
        /** 获取总容量（GB） */
        public double getTotalSizeGB() {
            // Keeps two decimals: 1234567890 bytes / 1073741824 = 1.1498, times 100 rounds to 115,
            // giving 1.15.
            return Math.round((double)totalSize / BYTES_PER_GB * 100.0) / 100.0;
        }
        
        /** 获取已使用容量（GB） */
        public double getUsedSizeGB() {
            return Math.round((double)usedSize / BYTES_PER_GB * 100.0) / 100.0;
        }
    }

    public static File getDmsDownloadRootDirectory() {
        return new File(DMS_DOWNLOAD_ROOT_PATH);
    }

    /**
     * A null or blank name yields the root itself; otherwise the trimmed name is appended, so "
     * logs " gives /sdcard/dsm/logs. No directory is created.
     */
    public static File getDmsDownloadDirectory(String relativeDirectory) {
        File rootDirectory = getDmsDownloadRootDirectory();
        if (relativeDirectory == null || relativeDirectory.trim().isEmpty()) {
            return rootDirectory;
        }
        return new File(rootDirectory, relativeDirectory.trim());
    }

    /**
     * Builds one log line covering the file and its parent; a null file returns "file=null"
     * instead of throwing.
     */
    public static String describeFileState(File targetFile) {
        if (targetFile == null) {
            return "file=null";
        }
        String canonicalPath;
        try {
            canonicalPath = targetFile.getCanonicalPath();
        } catch (IOException e) {
            // A canonicalization error is written into the string so the rest of the snapshot is
            // still produced.
            canonicalPath = "canonicalFailed:" + e.getMessage();
        }
        File parentFile = targetFile.getParentFile();
        // isExternalStorageManager exists only from Android 11 (R); older versions are reported as
        // having access, and the short-circuit keeps the call from running there.
        boolean allFilesAccess = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || Environment.isExternalStorageManager();
        return "path=" + targetFile.getPath()
                + ", absolutePath=" + targetFile.getAbsolutePath()
                + ", canonicalPath=" + canonicalPath
                + ", exists=" + targetFile.exists()
                + ", isDirectory=" + targetFile.isDirectory()
                + ", isFile=" + targetFile.isFile()
                + ", length=" + targetFile.length()
                + ", canRead=" + targetFile.canRead()
                + ", canWrite=" + targetFile.canWrite()
                + ", parent=" + (parentFile == null ? "" : parentFile.getAbsolutePath())
                + ", parentExists=" + (parentFile != null && parentFile.exists())
                + ", parentCanRead=" + (parentFile != null && parentFile.canRead())
                + ", parentCanWrite=" + (parentFile != null && parentFile.canWrite())
                + ", externalStorageState=" + Environment.getExternalStorageState()
                + ", allFilesAccess=" + allFilesAccess;
    }
    
    /**
     * 获取外部存储信息（包括SD卡）
     * @return 外部存储信息
     */
    public static StorageInfo getExternalStorageInfo() {
        return getStorageInfo(Environment.getExternalStorageDirectory());
    }
    
    /**
     * 获取内部存储信息
     * <p>
     * 系统接口能提供总容量时，总容量使用系统接口的值。
     * @return 内部存储信息
     */
    public static StorageInfo getInternalStorageInfo() {
        // Used size comes from StatFs on the data partition, so after the total is replaced the
        // used figure is not recomputed against it.
        StorageInfo info = getStorageInfo(Environment.getDataDirectory());
        long supplementalStorageSize = getSysApiTotalStorageBytes();
        if (supplementalStorageSize > 0) {
            info.totalSize = supplementalStorageSize;
        }
        return info;
    }

    /**
     * Counts blocks available to the app, not all free blocks. Returns -1 for a null or missing
     * directory or when StatFs throws, so negatives mean unknown.
     */
    public static long getAvailableBytes(File directory) {
        if (directory == null || !directory.exists()) {
            return -1L;
        }
        try {
            StatFs statFs = new StatFs(directory.getAbsolutePath());
            long blockSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            return blockSize * availableBlocks;
        } catch (Exception e) {
            return -1L;
        }
    }
    
    /**
     * 删除安装源文件。
     */
    public static boolean deleteInstallSourceFile(File file, String logSubject) {
        String subject = logSubject == null ? "升级" : logSubject;
        // A null or absent file counts as already cleaned and returns true; only a non-file target
        // or a failed delete returns false.
        if (file == null || !file.exists()) {
            Log.i(TAG, subject + "源文件无需清理，文件已不存在");
            return true;
        }
        if (!file.isFile()) {
            Log.w(TAG, subject + "源文件清理失败，目标不是文件 path=" + file.getAbsolutePath());
            return false;
        }
        boolean deleted = file.delete();
        if (deleted) {
            Log.i(TAG, subject + "成功，已删除源文件 path=" + file.getAbsolutePath());
        } else {
            Log.w(TAG, subject + "成功，但源文件删除失败 path=" + file.getAbsolutePath());
        }
        return deleted;
    }

    public static boolean deleteTemporaryFile(File file, String logSubject) {
        String subject = logSubject == null ? "临时文件清理" : logSubject;
        if (file == null || !file.exists()) {
            return true;
        }
        if (!file.isFile()) {
            Log.w(TAG, subject + "失败，目标不是文件 path=" + file.getAbsolutePath());
            return false;
        }
        boolean deleted = file.delete();
        if (deleted) {
            Log.i(TAG, subject + "成功 path=" + file.getAbsolutePath());
        } else {
            Log.w(TAG, subject + "失败 path=" + file.getAbsolutePath());
        }
        return deleted;
    }

    /**
     * Returns the number of regular files removed. A null, missing or non-directory argument, or a
     * retention of zero or less, deletes nothing and returns 0.
     */
    public static int deleteStaleFiles(File directory, long retentionMillis, String logSubject) {
        if (directory == null || !directory.exists() || !directory.isDirectory() || retentionMillis <= 0L) {
            return 0;
        }
        // With a retention of 86400000 ms (one day), any file last modified at or before one day
        // before now is removed.
        long cutoffTime = System.currentTimeMillis() - retentionMillis;
        int deletedCount = deleteStaleFilesInternal(directory, cutoffTime, logSubject, true);
        if (deletedCount > 0) {
            String subject = logSubject == null ? "过期临时文件" : logSubject;
            Log.i(TAG, subject + "清理完成 count=" + deletedCount + ", root=" + directory.getAbsolutePath());
        }
        return deletedCount;
    }

    /**
     * keepCurrentDirectory is true only for the caller's root, so subdirectories may be removed
     * but the root never is.
     */
    private static int deleteStaleFilesInternal(File current, long cutoffTime, String logSubject, boolean keepCurrentDirectory) {
        File[] children = current.listFiles();
        if (children == null) {
            return 0;
        }

        int deletedCount = 0;
        for (File child : children) {
            if (child.isDirectory()) {
                deletedCount += deleteStaleFilesInternal(child, cutoffTime, logSubject, false);
                continue;
            }
            // A lastModified of 0 means the time could not be read, so such files are kept rather
            // than treated as very old.
            if (child.lastModified() > 0L
                    && child.lastModified() <= cutoffTime
                    && deleteTemporaryFile(child, logSubject)) {
                deletedCount++;
            }
        }

        // Re-lists after deletions so a subdirectory emptied here, or empty to begin with, is
        // removed regardless of its age; its removal is not counted.
        if (!keepCurrentDirectory) {
            File[] remainingChildren = current.listFiles();
            if (remainingChildren != null && remainingChildren.length == 0) {
                current.delete();
            }
        }
        return deletedCount;
    }

    private static StorageInfo getStorageInfo(File rootDirectory) {
        StorageInfo info = new StorageInfo();
        if (rootDirectory == null || !rootDirectory.exists()) {
            return info;
        }
        StatFs statFs = new StatFs(rootDirectory.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long totalBlocks = statFs.getBlockCountLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        info.totalSize = blockSize * totalBlocks;
        // Used is total minus app-available space, so blocks reserved for the system count as
        // used.
        info.usedSize = info.totalSize - (blockSize * availableBlocks);
        return info;
    }

    /**
     * Returns -1 when the application instance is not set or the API reports zero or less, so the
     * caller keeps the StatFs total.
     */
    private static long getSysApiTotalStorageBytes() {
        DMSApplication application = DMSApplication.instance;
        if (application == null) {
            return -1L;
        }
        int storageGb = SysApiDeviceHelper.getTotalStorage(application);
        if (storageGb <= 0) {
            return -1L;
        }
        // The int GB count is widened to long by the long factor, so 512 GB gives 549755813888
        // without int overflow.
        return storageGb * BYTES_PER_GB;
    }
}
