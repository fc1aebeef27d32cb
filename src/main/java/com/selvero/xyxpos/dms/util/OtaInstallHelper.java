/*
 * Installs an OTA zip through the platform SysApi, or through RecoverySystem when no SysApi
 * instance is available. install validates the file and waits for the SysApi, then calls submit.
 * submit checks for cancellation and asks the EngineListener for permission before using either
 * channel. The recovery path copies the package under the app's no-backup directory unless it
 * already lives under /data/, makes it readable by all users, and calls
 * RecoverySystem.installPackage. A SysApi failure is wrapped and thrown rather than falling back
 * to recovery.
 */
package com.selvero.xyxpos.dms.util;

import android.content.Context;
import android.os.Build;
import android.os.RecoverySystem;
import android.text.TextUtils;
import android.util.Log;

import com.selvero.xyxpos.core.sysapi.SysApiManager;
import com.selvero.xyxpos.core.sysapi.SysApiSubmissionException;
import com.paydevice.sdk.sysapi.SysApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * OTA 安装辅助类，封装 SysApi 优先安装与 RecoverySystem 回退逻辑。
 */
public final class OtaInstallHelper {
    private static final String TAG = "OtaInstallHelper";
    private static final String RECOVERY_STAGE_DIR = "ota_recovery";
    /**
     * 1 MiB buffer used by copyFile.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private OtaInstallHelper() {
    }

    /**
     * 安装 OTA，必要时将文件复制到 /data 分区后使用 RecoverySystem。
     *
     * @param context  应用上下文
     * @param otaFile OTA 升级包
     */
    public static boolean install(Context context, File otaFile, EngineListener listener) throws Exception {
        // Validation runs before the wait, so a missing, empty or non-zip file throws without
        // waiting. awaitSysApi is given a limit of 5000, and a null result selects the recovery
        // path.
        final File targetFile = validateOtaPackage(otaFile);
        final SysApi sysApi = SysApiManager.getInstance(context).awaitSysApi(5000);
        // submit calls the recovery action with null, so on this path installRecovery never
        // receives an earlier SysApi failure.
        return submit(
                listener,
                sysApi == null ? null : () -> {
                    sysApi.systemUpgrade(targetFile.getAbsolutePath());
                    Log.i(TAG, "SysApi OTA 安装已触发 path=" + targetFile.getAbsolutePath());
                },
                failed -> installRecovery(context, targetFile, failed)
        );
    }

    static boolean submit(
            EngineListener listener,
            Submission sysApiSubmission,
            RecoverySubmission recoverySubmission
    ) throws Exception {
        // Cancellation is checked on entry and again after each listener call; for SysApi it is
        // also checked with the caught cause before that cause is wrapped.
        SysApiManager.throwIfExecutionCancelled(null);
        if (sysApiSubmission != null) {
            // A false answer from the listener makes submit return false with nothing submitted.
            if (!listener.beforeSubmit("SYSAPI")) {
                return false;
            }
            SysApiManager.throwIfExecutionCancelled(null);
            try {
                sysApiSubmission.run();
                return true;
            } catch (Exception | LinkageError e) {
                // LinkageError is caught too, so a missing or mismatched SDK class also surfaces
                // as a SysApiSubmissionException tagged system-upgrade.
                SysApiManager.throwIfExecutionCancelled(e);
                throw new SysApiSubmissionException(
                        "system-upgrade",
                        e
                );
            }
        }
        if (!listener.beforeSubmit("RECOVERY")) {
            return false;
        }
        SysApiManager.throwIfExecutionCancelled(null);
        recoverySubmission.run(null);
        return true;
    }

    public static void installRecovery(
            Context context,
            File otaFile,
            Exception sysApiFailure
    ) throws Exception {
        // Staging happens before the try, so a copy failure propagates without any SysApi failure
        // attached.
        final File targetFile = prepareRecoveryPackage(context, otaFile);
        try {
            Log.i(TAG, "RecoverySystem OTA 安装触发 path=" + targetFile.getAbsolutePath() + " sdk=" + Build.VERSION.SDK_INT);
            // installPackage reboots the device into recovery when it succeeds. If it throws, the
            // SysApi failure, when one is given, is added as suppressed so both causes reach the
            // caller.
            RecoverySystem.installPackage(context, targetFile);
        } catch (Exception recoveryFailure) {
            if (sysApiFailure != null) {
                recoveryFailure.addSuppressed(sysApiFailure);
            }
            throw recoveryFailure;
        }
    }

    /**
     * 校验 OTA 升级包基本信息。
     *
     * @param otaFile 待校验文件
     * @return 校验通过的 OTA 文件
     * @throws IOException 当文件不可用时抛出
     */
    private static File validateOtaPackage(File otaFile) throws IOException {
        // Canonicalising resolves symlinks and relative parts before the checks. The extension
        // test ignores case, so UPDATE.ZIP passes.
        File checked = otaFile.getCanonicalFile();
        if (!checked.exists() || !checked.isFile()) {
            throw new IOException("OTA升级包不存在: " + checked.getAbsolutePath());
        }
        if (checked.length() <= 0) {
            throw new IOException("OTA升级包为空: " + checked.getAbsolutePath());
        }
        if (!checked.getName().toLowerCase().endsWith(".zip")) {
            throw new IOException("OTA升级包必须为zip格式: " + checked.getName());
        }
        return checked;
    }

    /**
     * 将不在 /data 下的 OTA 包复制到 /data 暂存目录。
     *
     * @param context 上下文
     * @param otaFile 原始 OTA 文件
     * @return 放置到 /data 后的 OTA 文件
     * @throws IOException 当复制失败时抛出
     */
    private static File prepareRecoveryPackage(Context context, File otaFile) throws IOException {
        File checked = otaFile.getCanonicalFile();
        // Files already under /data/ are used in place; they are only made readable to all users
        // (ownerOnly false).
        if (isDataPath(checked)) {
            checked.setReadable(true, false);
            return checked;
        }
        File stageDir = new File(context.getNoBackupFilesDir(), RECOVERY_STAGE_DIR);
        if (!stageDir.exists() && !stageDir.mkdirs()) {
            throw new IOException("创建OTA暂存目录失败: " + stageDir.getAbsolutePath());
        }
        // Read and execute permission for everyone on the directory let a process outside the
        // app's user traverse it and open the staged file.
        stageDir.setReadable(true, false);
        stageDir.setExecutable(true, false);
        // Earlier staged files are deleted first, so old copies only accumulate when a deletion
        // fails. The new copy is named after the current time in milliseconds.
        cleanStageDir(stageDir);
        File destFile = new File(stageDir, "update_" + System.currentTimeMillis() + ".zip");
        copyFile(checked, destFile);
        destFile.setReadable(true, false);
        Log.i(TAG, "OTA包已暂存到 /data 路径: " + destFile.getAbsolutePath());
        return destFile.getCanonicalFile();
    }

    /**
     * 判断文件是否存放在 /data 路径下。
     *
     * @param otaFile 待检测文件
     * @return true 表示已在 /data 下
     * @throws IOException 当无法计算规范路径时抛出
     */
    private static boolean isDataPath(File otaFile) throws IOException {
        // The trailing slash makes /data itself, and names like /database, fail the test.
        String path = otaFile.getCanonicalPath();
        return path.startsWith("/data/");
    }

    /**
     * 清理暂存目录中的所有旧文件。
     *
     * @param stageDir 暂存目录
     */
    private static void cleanStageDir(File stageDir) {
        File[] files = stageDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only plain files are removed and subdirectories stay. A failed delete is logged but
            // does not stop the install.
            if (file.isFile() && !file.delete()) {
                Log.w(TAG, "旧OTA暂存文件删除失败: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * 复制文件内容到目标路径，并同步到磁盘。
     *
     * @param source      源文件
     * @param destination 目标文件
     * @throws IOException 当复制失败时抛出
     */
    private static void copyFile(File source, File destination) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("创建目标目录失败: " + parent.getAbsolutePath());
        }
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(destination);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // sync forces the copied bytes to storage before recovery reboots and reads them.
            output.getFD().sync();
        } finally {
            // Close errors are ignored; an exception from the copy loop or from sync still
            // propagates once both streams are closed.
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * 安静关闭输入流。
     *
     * @param closeable 可关闭的输入流
     */
    private static void closeQuietly(FileInputStream closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * 安静关闭输出流。
     *
     * @param closeable 可关闭的输出流
     */
    private static void closeQuietly(FileOutputStream closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * 解析 USB OTA 文件，支持相对路径拼接。
     *
     * @param usbPath USB 根目录
     * @param otaName OTA 文件路径
     * @return 解析后的 OTA 文件
     */
    public static File resolveUsbOtaFile(String usbPath, String otaName) {
        // An empty name gives null. An absolute name is used as is, and a relative one is joined
        // to usbPath, e.g. /mnt/usb with ota/update.zip gives /mnt/usb/ota/update.zip. Existence
        // is not checked.
        if (TextUtils.isEmpty(otaName)) {
            return null;
        }
        File direct = new File(otaName);
        if (direct.isAbsolute()) {
            return direct;
        }
        return new File(usbPath, otaName);
    }

    /**
     * Called before each submission with the channel name, "SYSAPI" or "RECOVERY"; returning false
     * cancels the install.
     */
    public interface EngineListener {
        boolean beforeSubmit(String channel);
    }

    /** SysApi 提交动作。 */
    interface Submission {
        void run() throws Exception;
    }

    /** RecoverySystem 回退动作，failure 为 SysApi 失败原因。 */
    interface RecoverySubmission {
        void run(Exception failure) throws Exception;
    }
}
