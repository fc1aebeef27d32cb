/*
 * Triggers a factory reset by trying five mechanisms in a fixed order (vendor SysApi,
 * RecoverySystem, a root command, a DevicePolicyManager wipe, then a system broadcast) and stops
 * at the first that reports acceptance. A step returns false when it lacks the service or
 * permission, so the chain moves on. An unexpected failure in the SysApi, RecoverySystem, admin or
 * broadcast step is instead rethrown as SysApiSubmissionException, which leaves factoryReset and
 * ends the chain. The other static helpers query or request device-owner and device-admin status
 * through the YourDeviceOwnerReceiver component, and open settings screens as a manual fallback.
 */
package com.selvero.xyxpos.dms.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RecoverySystem;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.sysapi.SysApiManager;
import com.selvero.xyxpos.core.sysapi.SysApiSubmissionException;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.permission.DmsAuthorizationLauncher;
import com.selvero.xyxpos.dms.receiver.YourDeviceOwnerReceiver;
import com.paydevice.sdk.sysapi.SysApi;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 出厂重置帮助类，提供设备恢复出厂设置的功能
 *
 */
public class FactoryResetHelper {
    private static final String TAG = "FactoryResetHelper";
    /**
     * Upper bound on waiting for the vendor SysApi binding. After 2000 ms the SysApi step gives up
     * and the chain moves on to RecoverySystem.
     */
    private static final long SYS_API_CONNECT_TIMEOUT_MILLIS = 2000L;
    private static final String ACTION_FACTORY_RESET = "android.intent.action.FACTORY_RESET";
    private static final String ACTION_MASTER_CLEAR = "android.intent.action.MASTER_CLEAR";
    private static final String PERMISSION_MASTER_CLEAR = "android.permission.MASTER_CLEAR";
    /**
     * Both broadcast variants carry these extras: the reason tag below, and a false flag so
     * external storage is not wiped.
     */
    private static final String EXTRA_REASON = "android.intent.extra.REASON";
    private static final String EXTRA_WIPE_EXTERNAL_STORAGE = "android.intent.extra.WIPE_EXTERNAL_STORAGE";
    private static final String FACTORY_RESET_REASON = "DMS_REMOTE_FACTORY_RESET";

    /**
     * 设备管理员权限请求码
     */
    public static final int REQUEST_CODE_ENABLE_ADMIN = 1001;

    /**
     * 执行出厂重置
     *
     * @param context 上下文
     */
    public static boolean factoryReset(Context context) {
        // Order matters here: each step runs only if every earlier one returned false. A
        // SysApiSubmissionException from a step propagates to the caller instead of falling
        // through, so no further mechanism is tried once an outcome is unknown.
        if (factoryResetWithSysApi(context)) {
            return true;
        }
        if (factoryResetWithRecoverySystem(context)) {
            return true;
        }
        String factoryResetCommandResult = RootCmdUtil.factoryReset();
        // The root command's output decides success. A rejected result is logged and the
        // device-admin path runs next.
        if (RootCmdUtil.isPowerCommandAccepted(factoryResetCommandResult)) {
            return true;
        }
        Log.w(TAG, "root恢复出厂命令未生效: " + factoryResetCommandResult);
        if (factoryResetWithDeviceAdmin(context)) {
            return true;
        }
        return factoryResetWithBroadcast(context);
    }

    /**
     * 恢复出厂设置，需要设备管理员权限
     */
    public static boolean factoryResetWithDeviceAdmin(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A missing policy service means no device policy support, reported as false so the
            // chain continues.
            if (devicePolicyManager == null) {
                Log.w(TAG, "DevicePolicyManager 不可用，跳过设备管理员恢复出厂");
                return false;
            }
            ComponentName adminComponent = new ComponentName(context, YourDeviceOwnerReceiver.class);

            // 检查应用是否是设备所有者
            if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                Log.d(TAG, "App is device owner, performing factory reset");
                // 是设备所有者，可以直接清除数据
                int flags = 0;
                // On Android O and later, WIPE_RESET_PROTECTION_DATA also clears factory reset
                // protection data. Earlier releases wipe with no flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flags = DevicePolicyManager.WIPE_RESET_PROTECTION_DATA;
                }
                devicePolicyManager.wipeData(flags);
                return true;
            }
            // 检查应用是否是设备管理员
            else if (devicePolicyManager.isAdminActive(adminComponent)) {
                Log.d(TAG, "App is admin active, performing factory reset");
                // An active admin that is not the owner wipes with flags 0, so reset protection
                // data is left alone.
                devicePolicyManager.wipeData(0); // 仅作为普通管理员清除数据
                return true;
            } else {
                Log.w(TAG, "App is not device owner or admin, cannot perform factory reset");
                return false;
            }
        }
        catch (SecurityException se) {
            // A SecurityException means the wipe was refused outright. Returning false lets
            // factoryReset try the broadcast.
            Log.e(TAG, "SecurityException when trying to factory reset: " + se.getMessage());
            return false;
        }
        catch (Exception e) {
            // Any other failure leaves the outcome unknown. The exception is first handed to
            // throwIfExecutionCancelled, then wrapped with the factory-reset-admin tag so it ends
            // the chain.
            SysApiManager.throwIfExecutionCancelled(e);
            Log.e(TAG, "设备管理员恢复出厂受理结果未确认", e);
            throw new SysApiSubmissionException("factory-reset-admin", e);
        }
    }

    /**
     * 恢复出厂设置，通过标准系统恢复接口触发。
     */
    private static boolean factoryResetWithRecoverySystem(Context context) {
        try {
            // Called with the application context. A SecurityException means this path is not
            // permitted and the chain continues. Any other error, such as the IOException declared
            // by rebootWipeUserData, is wrapped and rethrown.
            RecoverySystem.rebootWipeUserData(context.getApplicationContext());
            Log.d(TAG, "RecoverySystem 恢复出厂已触发");
            return true;
        } catch (SecurityException securityException) {
            Log.w(TAG, "RecoverySystem 恢复出厂权限不足: " + securityException.getMessage());
            return false;
        } catch (Exception exception) {
            SysApiManager.throwIfExecutionCancelled(exception);
            Log.w(TAG, "RecoverySystem 恢复出厂受理结果未确认", exception);
            throw new SysApiSubmissionException("factory-reset-recovery", exception);
        }
    }

    /**
     * 使用通用恢复出厂广播触发，需要系统级权限。
     */
    private static boolean factoryResetWithBroadcast(Context context) {
        // Checked up front so that a missing MASTER_CLEAR grant returns false without sending
        // anything. This is the last step, so its false becomes factoryReset's result.
        if (context.checkCallingOrSelfPermission(PERMISSION_MASTER_CLEAR) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "系统未授予 MASTER_CLEAR 权限，跳过恢复出厂广播");
            return false;
        }
        // Android O and later send FACTORY_RESET and earlier releases send MASTER_CLEAR. For
        // example, on API 26 the first send uses FACTORY_RESET, and only a SecurityException leads
        // to the MASTER_CLEAR retry below.
        String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ACTION_FACTORY_RESET
                : ACTION_MASTER_CLEAR;
        try {
            Intent intent = new Intent(action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_REASON, FACTORY_RESET_REASON);
            intent.putExtra(EXTRA_WIPE_EXTERNAL_STORAGE, false);
            context.getApplicationContext().sendBroadcast(intent);
            Log.d(TAG, "系统广播恢复出厂已发送 action=" + action);
            return true;
        } catch (SecurityException securityException) {
            Log.w(TAG, "系统广播恢复出厂权限不足 action=" + action + ": " + securityException.getMessage());
            // Below O the action just refused was already the legacy one, so there is nothing left
            // to try.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return false;
            }
            try {
                Intent intent = new Intent(ACTION_MASTER_CLEAR);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_REASON, FACTORY_RESET_REASON);
                intent.putExtra(EXTRA_WIPE_EXTERNAL_STORAGE, false);
                context.getApplicationContext().sendBroadcast(intent);
                Log.d(TAG, "系统广播恢复出厂兼容 action=" + ACTION_MASTER_CLEAR);
                return true;
            } catch (SecurityException legacySecurityException) {
                Log.w(TAG, "系统广播恢复出厂兼容权限不足", legacySecurityException);
                return false;
            } catch (Exception legacyException) {
                Log.w(TAG, "系统广播恢复出厂兼容失败: " + legacyException.getMessage(), legacyException);
                SysApiManager.throwIfExecutionCancelled(legacyException);
                throw new SysApiSubmissionException("factory-reset-legacy-broadcast", legacyException);
            }
        } catch (Exception exception) {
            SysApiManager.throwIfExecutionCancelled(exception);
            Log.w(TAG, "系统广播恢复出厂受理结果未确认 action=" + action, exception);
            throw new SysApiSubmissionException("factory-reset-broadcast", exception);
        }
    }

    /**
     * 通过设备厂商 SysApi 服务恢复出厂。
     */
    private static boolean factoryResetWithSysApi(Context context) {
        SysApiManager sysApiManager = SysApiManager.getInstance(context);
        // Blocks the calling thread for up to the timeout. A null result means the service did not
        // connect, and the next mechanism runs.
        SysApi sysApi = sysApiManager.awaitSysApi(SYS_API_CONNECT_TIMEOUT_MILLIS);
        if (sysApi == null) {
            Log.w(TAG, "SysApi 服务未连接，跳过厂商恢复出厂能力");
            return false;
        }
        try {
            sysApi.systemRecovery();
            Log.d(TAG, "SysApi systemRecovery started");
            return true;
        } catch (Exception | LinkageError throwable) {
            SysApiManager.throwIfExecutionCancelled(throwable);
            Log.w(TAG, "SYSAPI operation=factory-reset failed");
            StringWriter stackTraceWriter = new StringWriter();
            // The full stack trace is flattened into a string and sent through CoreLogger.network,
            // alongside the short logcat warning.
            throwable.printStackTrace(new PrintWriter(stackTraceWriter));
            CoreLogger.network(TAG, "SYSAPI operation=factory-reset\n" + stackTraceWriter, "", true);
            throw new SysApiSubmissionException("factory-reset", throwable);
        }
    }

    /**
     * 提示用户设置设备管理员权限
     *
     * @param context 上下文
     */
    public static void promptForDeviceAdmin(Context context) {
        Context appContext = context.getApplicationContext();
        try {
            Log.d(TAG, "Prompting user for device admin permissions");

            // 打开请求设备管理员权限的界面
            Intent intent = new Intent(context, Class.forName("com.selvero.xyxpos.dms.ui.DeviceAdminRequestActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // The launcher gets the device-admin key, a 120000 ms (two-minute) window and a check
            // that stays true while the receiver is not an active admin. That check is evaluated
            // against the application context.
            DmsAuthorizationLauncher.launch(
                    context,
                    intent,
                    "device-admin",
                    120000L,
                    () -> !isAdminActive(appContext));
        } catch (Exception e) {
            Log.e(TAG, "无法启动设备管理员设置: " + e.getMessage(), e);
        }
    }

    /**
     * 检查应用是否是设备所有者
     *
     * @param context 上下文
     * @return 是否是设备所有者
     */
    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null) {
            return false;
        }
        // Ownership is judged by package name, not by the receiver component.
        return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * 检查应用是否是设备管理员
     *
     * @param context 上下文
     * @return 是否是设备管理员
     */
    public static boolean isAdminActive(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null) {
            return false;
        }
        // Admin status is tied to the YourDeviceOwnerReceiver component, the same one
        // factoryResetWithDeviceAdmin checks before wiping.
        ComponentName adminComponent = new ComponentName(context, YourDeviceOwnerReceiver.class);
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * 检查应用是否有权限执行恢复出厂
     *
     * @param context 上下文
     * @return 是否有权限
     */
    public static boolean hasDeviceAdminPrivilege(Context context) {
        // True when either holds, which matches the two wipeData branches in
        // factoryResetWithDeviceAdmin.
        return isDeviceOwner(context) || isAdminActive(context);
    }

    /**
     * 引导用户通过ADB命令获取设备所有者权限
     *
     * @param context 上下文
     */
    public static void requestDeviceOwnerPermissions(Context context) {
        // 提供ADB命令的文本
        String adbCommand = "adb shell dpm set-device-owner " + context.getPackageName() + "/.receiver.YourDeviceOwnerReceiver";
        
        // 显示命令给用户
        Log.d(TAG, "To become device owner, run this command from a computer: " + adbCommand);
        
        // 使用 Toast 显示命令
        Toast.makeText(context, 
                context.getString(R.string.dms_run_adb_command_on_computer, adbCommand), 
                Toast.LENGTH_LONG).show();
    }

    /**
     * 导航至系统设置中的恢复出厂界面
     *
     * @param context 上下文
     */
    public static void navigateToFactoryResetSettings(Context context) {
        try {
            // 首先尝试打开隐私设置
            Intent intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK is added because the context may not be an Activity. If
            // privacy settings cannot be opened, the general settings screen is tried, and a
            // second failure is only logged.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Cannot open privacy settings: " + e.getMessage());
            
            // 如果失败，尝试打开常规设置
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex) {
                Log.e(TAG, "Cannot open settings: " + ex.getMessage());
            }
        }
    }
    
    /**
     * 获取当前设备的恢复出厂权限状态
     * 
     * @param context 上下文
     * @return 权限状态描述
     */
    public static String getPermissionStatus(Context context) {
        // Builds a three-line report: a header, an owner line and an admin line. The owner and
        // admin lines each take their positive or negative wording from the policy manager.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        StringBuilder status = new StringBuilder();
        
        status.append("权限状态:\n");
        
        // 检查是否是设备所有者
        if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
            status.append("- 应用是设备所有者\n");
        } else {
            status.append("- 应用不是设备所有者\n");
        }
        
        // 检查是否是设备管理员
        ComponentName admin = new ComponentName(context, YourDeviceOwnerReceiver.class);
        if (devicePolicyManager.isAdminActive(admin)) {
            status.append("- 应用是设备管理员\n");
        } else {
            status.append("- 应用不是设备管理员\n");
        }
        
        return status.toString();
    }
}
