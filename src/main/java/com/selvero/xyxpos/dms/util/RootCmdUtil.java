/*
 * Runs device maintenance actions (brightness, volume, reboot, shutdown, factory reset and OTA),
 * trying SysApi first where it offers the action and falling back to shell commands. Each shell
 * command runs through sh -c and, if that does not succeed, through su -c. Results are flattened
 * into message strings, and success is judged by scanning those strings for exit codes, error
 * prefixes and permission text. A timeout is reported with the COMMAND_TIMEOUT marker, which
 * shutdown and factoryReset turn into an exception instead of moving on to the next command.
 */
package com.selvero.xyxpos.dms.util;

import android.text.TextUtils;
import android.util.Log;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.sysapi.CoreCommandExecutor;
import com.selvero.xyxpos.core.sysapi.SysApiManager;
import com.selvero.xyxpos.core.sysapi.SysApiSubmissionException;
import com.selvero.xyxpos.corebase.R;
import com.selvero.xyxpos.dms.DMSApplication;
import com.paydevice.sdk.sysapi.SysApi;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

public class RootCmdUtil {
    private static final String TAG = "RootCmdUtil";
    private static final String COMMAND_TIMEOUT = "COMMAND_TIMEOUT_UNCONFIRMED";
    /**
     * Every command in this class goes through this runner, called from executeShellCommand.
     */
    private static CommandRunner commandRunner = (command, timeout, listener) ->
            CoreCommandExecutor.execute(command, timeout, listener);

    /**
     * 设置设备亮度
     *
     * @param value 亮度值 0-255
     * @return 操作结果信息
     */
    public static String setBrightness(int value) {
        if (value < 0 || value > 255) {
            return "错误: 亮度值必须在0-255之间";
        }

        // 优先使用SysApi接口
        try {
            // getSysApi returns null before the application instance exists, which leads straight
            // to the shell path; any exception from SysApi does the same after a warning.
            SysApi sysApi = getSysApi();
            if (sysApi != null) {
                // SysApi的亮度范围是0-100，需要转换
                int brightness = Math.round(value * 100f / 255f);
                sysApi.setScreenBrightness(brightness);
                return "SysApi 亮度设置成功";
            }
        } catch (Exception e) {
            Log.w(TAG, "SysApi 设置亮度失败，降级到root命令: " + e.getMessage());
        }

        // 降级到原有的root命令
        return executeRootCommand("settings put system screen_brightness " + value);
    }

    /**
     * 设置音量
     *
     * @param streamType 音频流类型 (0-4)
     * @param value      音量值 (0-15)
     * @return 操作结果信息
     */
    public static String setVolume(int streamType, int value) {
        if (streamType < 0 || streamType > 4) {
            return "错误: 音频流类型必须在0-4之间";
        }

        if (value < 0 || value > 15) {
            return "错误: 音量值必须在0-15之间";
        }

        // Both arguments are range-checked ints, so the command text gets only digits from the
        // caller.
        return executeRootCommand("media volume --set " + value + " --stream " + streamType);
    }

    /**
     * 增加音量
     *
     * @param streamType 音频流类型 (0-4)
     * @return 操作结果信息
     */
    public static String increaseVolume(int streamType) {
        if (streamType < 0 || streamType > 4) {
            return "错误: 音频流类型必须在0-4之间";
        }

        return executeRootCommand("media volume --adj +1 --stream " + streamType);
    }

    /**
     * 减少音量
     *
     * @param streamType 音频流类型 (0-4)
     * @return 操作结果信息
     */
    public static String decreaseVolume(int streamType) {
        if (streamType < 0 || streamType > 4) {
            return "错误: 音频流类型必须在0-4之间";
        }

        return executeRootCommand("media volume --adj -1 --stream " + streamType);
    }

    /**
     * 重启设备
     *
     * @return 操作结果信息
     */
    public static String reboot() {
        // 优先使用SysApi接口
        try {
            SysApi sysApi = getSysApi();
            if (sysApi != null) {
                sysApi.reboot();
                return "SysApi 重启已触发";
            }
        } catch (Exception e) {
            Log.w(TAG, "SysApi 重启失败，降级到root命令: " + e.getMessage());
        }
        
        // 降级到原有的root命令
        return executeRootCommand("reboot");
    }
    
     /**
     * 重启到恢复模式或特定模式
     *
     * @param mode 重启模式：recovery(恢复模式), bootloader(引导模式), fastboot(快速启动模式)
     * @return 操作结果信息
     */
    public static String rebootToMode(String mode) {
        if (mode == null || mode.isEmpty()) {
            return "错误: 重启模式不能为空";
        }
        
        // 检查支持的模式
        if (!"recovery".equals(mode) && !"bootloader".equals(mode) 
            && !"fastboot".equals(mode)) {
            return "错误: 不支持的重启模式: " + mode + "。支持的模式: recovery, bootloader, fastboot";
        }
        
        return executeRootCommand("reboot " + mode);
    }
    

    /**
     * 重启设备
     */
    public static void reStartPad() {
        // Only logs the message that reboot returns; the caller gets no result.
        Log.i(TAG, reboot());
    }

    public static String shutdown() {
        String[] commands = {
                "svc power shutdown",
                "reboot -p",
                "poweroff"
        };

        // Commands are tried in order until one is accepted; isPowerCommandAccepted also accepts
        // an error stream beginning with done, which a plain success check would reject.
        for (String command : commands) {
            Log.i(TAG, "shutdown: 尝试执行关机命令 command=" + command);
            String result = executeRootCommand(command);
            // A timeout ends the sequence with an exception instead of trying another command, so
            // no second shutdown is issued while the outcome of the first is unknown.
            if (result.contains(COMMAND_TIMEOUT)) {
                throw new SysApiSubmissionException("shutdown-command", new TimeoutException(result));
            }
            if (isPowerCommandAccepted(result)) {
                Log.i(TAG, "shutdown: 关机命令已受理 command=" + command + ", result=" + result);
                return result;
            }
        }

        Log.i(TAG, "shutdown: 所有关机命令都执行失败，请检查设备是否已root或拥有相应权限");
        return "所有关机命令都执行失败，请检查设备是否已root或拥有相应权限";
    }

    public static String factoryReset() {
        // The first command writes --wipe_data and a newline into /cache/recovery/command and then
        // reboots into recovery; the && chain stops at the first failing step, so recovery is
        // entered only once the command file exists. The second form is tried only if the first is
        // not accepted.
        String[] commands = {
                "mkdir -p /cache/recovery && printf '%s\\n' '--wipe_data' > /cache/recovery/command && reboot recovery",
                "recovery --wipe_data"
        };

        for (String command : commands) {
            String result = executeRootCommand(command);
            // As in shutdown, a timeout is raised rather than falling through to the second
            // command.
            if (result.contains(COMMAND_TIMEOUT)) {
                throw new SysApiSubmissionException("factory-reset-command", new TimeoutException(result));
            }
            if (isPowerCommandAccepted(result)) {
                Log.i(TAG, "factoryReset: " + result);
                return result;
            }
        }

        return "恢复出厂命令都执行失败，请检查设备是否具备系统权限或root权限";
    }

    /**
     * OTA升级
     *
     * @param packagePath 升级包路径
     * @return 操作结果信息
     */
    public static String otaUpdate(String packagePath) {
        // On the shell fallback the path is single-quoted: a'b is sent as 'a'\''b', which closes
        // the quote, adds an escaped quote and reopens it.
        if (packagePath == null || packagePath.isEmpty()) {
            return "错误: 升级包路径不能为空";
        }

        // 优先使用SysApi接口
        try {
            SysApi sysApi = getSysApi();
            if (sysApi != null) {
                sysApi.systemUpgrade(packagePath);
                return "SysApi OTA升级已触发";
            }
        } catch (Exception e) {
            Log.w(TAG, "SysApi OTA升级失败，降级到root命令: " + e.getMessage());
        }
        
        // 降级到原有的root命令，路径按单引号转义后传给shell
        return executeRootCommand("sideload '" + packagePath.replace("'", "'\\''") + "'");
    }

    /**
     * 执行Root命令
     *
     * @param command 命令
     * @return 执行结果信息
     */
    public static String executeRootCommand(String command) {
        // 先尝试直接执行
        CommandResult result = executeShellCommand(new String[]{"sh", "-c", command});
        // A timed-out sh run returns at once, without retrying through su, so the same command is
        // not started twice.
        if (result.timedOut) {
            return result.toMessage();
        }
        // isPowerCommandAccepted is checked too, so a non-zero exit whose error stream starts with
        // done still counts as accepted.
        if (result.isSuccess() || isPowerCommandAccepted(result.toMessage())) {
            Log.i(TAG, "executeRootCommand shell: " + result.toMessage());
            return result.toMessage();
        }

        // 若失败，再尝试使用su（根命令）执行
        CommandResult suResult = executeShellCommand(new String[]{"su", "-c", command});
        if (suResult.isSuccess() || isPowerCommandAccepted(suResult.toMessage())) {
            Log.i(TAG, "executeRootCommand su: " + suResult.toMessage());
            return suResult.toMessage();
        }

        // Both messages are joined so the caller sees why each path failed; a su timeout is not
        // returned early and appears here with its COMMAND_TIMEOUT marker.
        String failureMsg = result.toMessage() + "\n" + suResult.toMessage();
        Log.i(TAG, "executeRootCommand failed: " + failureMsg);
        return failureMsg.trim();
    }

    private static CommandResult executeShellCommand(String[] command) {
        try {
            // The listener copies each output chunk to the network log as it arrives, tagged with
            // the command and the stream.
            CoreCommandExecutor.Result result = commandRunner.run(
                    command,
                    30_000,
                    (stream, output) -> CoreLogger.network(
                            TAG,
                            "command=" + Arrays.toString(command) + " stream=" + stream + "\n" + output,
                            "",
                            true));
            // Stderr is appended after a 错误 prefix, so any stderr text makes
            // isCommandResultSuccess fail even when the exit code is 0.
            return new CommandResult(
                    result.exitCode,
                    result.output + (result.error.isEmpty() ? "" : "\n错误: " + result.error),
                    result.timedOut);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored and the cancellation propagates, so
            // executeRootCommand does not go on to the su attempt.
            Thread.currentThread().interrupt();
            throw new CancellationException("maintenance command interrupted");
        } catch (IOException exception) {
            Log.e(TAG, "维护命令无法启动 command=" + Arrays.toString(command), exception);
            // The process could not be started (such as su on a device without it), so the
            // command did not run: an ordinary failure, and the caller may try the next path.
            return new CommandResult(-1, "错误: " + exception.getMessage(), false);
        }
    }

    /**
     * Returns true only for non-empty text with none of the failure markers.
     * CommandResult.toMessage adds exitCode= for non-zero exits and the marker for timeouts, so
     * both fail here, while its 命令执行成功 text for empty output passes.
     */
    public static boolean isCommandResultSuccess(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String lower = message.toLowerCase(Locale.US);
        return !message.contains(COMMAND_TIMEOUT)
                && !message.contains("失败")
                && !lower.contains("exitcode=")
                && !message.contains("错误")
                && !lower.contains("permission denied")
                && !lower.contains("operation not permitted")
                && !lower.contains("not permitted")
                && !lower.contains("not allowed")
                && !lower.contains("security exception")
                && !lower.contains("exception")
                && !lower.contains("inaccessible or not found")
                && !lower.contains("not found");
    }

    /**
     * Accepts a plain success, or text containing 错误: done with done in any case, which is how a
     * Done line on the error stream looks after executeShellCommand; a timeout message is never
     * accepted.
     */
    public static boolean isPowerCommandAccepted(String message) {
        if (isCommandResultSuccess(message)) {
            return true;
        }
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String lower = message.toLowerCase(Locale.US);
        return !message.contains(COMMAND_TIMEOUT)
                && lower.contains("错误: done");
    }

    /**
     * 获取SysApi实例
     *
     * @return SysApi实例或null
     */
    private static SysApi getSysApi() {
        // DMSApplication.instance may not be set yet; the null return sends callers to the shell
        // path.
        DMSApplication application = DMSApplication.instance;
        if (application == null) {
            return null;
        }
        return SysApiManager.getInstance(application).getSysApi();
    }

    /**
     * 检查设备是否已root
     *
     * @return 是否已root
     */
    public static boolean isDeviceRooted() {
        // 尝试执行一个需要root权限的操作来检查
        return executeShellCommand(new String[]{"su", "-c", "id"}).isSuccess();
    }

    /**
     * 获取设备root状态信息
     *
     * @return 设备root状态信息
     */
    public static String getRootStatusInfo() {
        StringBuilder info = new StringBuilder();
        info.append("设备Root状态检查:\n");

        // 检查是否存在su命令
        try {
            // 使用which命令查找su
            CommandResult suCheck = executeShellCommand(new String[]{"which", "su"});
            // which su counts only when it succeeds; its output, trimmed, is the path of su.
            String suPath = suCheck.isSuccess() ? suCheck.message.trim() : "";
            if (suPath != null && !suPath.isEmpty()) {
                info.append("找到su命令: ").append(suPath).append("\n");
            } else {
                info.append("未找到su命令\n");
            }

            // 检查是否具有root权限
            if (isDeviceRooted()) {
                info.append("设备已root，可以执行root命令\n");
            } else {
                info.append("设备未root，部分功能可能无法使用\n");
            }
        } catch (Exception e) {
            info.append("检查root状态时出错: ").append(e.getMessage()).append("\n");
        }

        return info.toString();
    }

    /**
     * Declared so that the runner can throw the checked exceptions that executeShellCommand
     * handles.
     */
    private interface CommandRunner {
        CoreCommandExecutor.Result run(String[] command, long timeout,
                                       CoreCommandExecutor.Output output) throws IOException, InterruptedException;
    }

    /**
     * Holds one process outcome; timedOut takes precedence over exitCode in both isSuccess and
     * toMessage.
     */
    private static class CommandResult {
        private final int exitCode;
        private final String message;
        private final boolean timedOut;

        private CommandResult(int exitCode, String message, boolean timedOut) {
            this.exitCode = exitCode;
            this.message = message;
            this.timedOut = timedOut;
        }

        private boolean isSuccess() {
            return !timedOut && exitCode == 0 && isCommandResultSuccess(toMessage());
        }

        private String toMessage() {
            if (timedOut) {
                // The marker comes first so that callers can detect a timeout by substring even
                // when the localized text is empty because the application is not set.
                return COMMAND_TIMEOUT + " "
                        + (DMSApplication.instance == null ? "" :
                        DMSApplication.instance.getString(R.string.core_base_request_timeout));
            }
            // Empty output with exit code 0 gets a success text, so isCommandResultSuccess does
            // not reject it as empty.
            if (TextUtils.isEmpty(message) && exitCode == 0) {
                return "命令执行成功";
            }
            if (exitCode == 0) {
                return message;
            }
            return "exitCode=" + exitCode + " " + message;
        }
    }
}
