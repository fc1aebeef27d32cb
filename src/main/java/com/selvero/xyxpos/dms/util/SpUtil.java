/*
 * Keeps device event IDs (restart, shutdown, factory reset), pending app OTA upgrade details and
 * the remote-maintenance switch in the "app_prefs" preferences, with an in-memory copy of each
 * value. The copy is loaded when the singleton is built and again on refreshFromSp. Event-ID
 * setters commit through JournalPreferences before updating memory and throw on failure. A restart
 * or shutdown ID is committed together with a boot snapshot under the key plus "BootSnapshot", and
 * hasBootChangedSince* later checks that snapshot through PowerBootState. OTA writes only log a
 * failed commit.
 */
package com.selvero.xyxpos.dms.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.preference.CorePreferenceStorage;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.update.JournalPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SpUtil {
    /** 重启事件 eventId 标记 */
    private static final String RESTART_EVENT_ID = "restartEventId";

    /** 关机事件 eventId 标记 */
    private static final String SHUTDOWN_EVENT_ID = "shutdownEventId";

    /** 出厂复位事件 eventId 标记 */
    private static final String FACTORY_RESET_EVENT_ID = "factoryResetEventId";

    /** 待完成的应用 OTA 升级：本地固件记录 ID */
    private static final String PENDING_OTA_FIRMWARE_RECORD_ID = "pendingOtaFirmwareRecordId";
    /** 待完成的应用 OTA 升级：远程事件 ID */
    private static final String PENDING_OTA_REMOTE_EVENT_ID = "pendingOtaRemoteEventId";
    /** 待完成的应用 OTA 升级：远程动作 */
    private static final String PENDING_OTA_REMOTE_ACTION = "pendingOtaRemoteAction";
    /** 待完成的应用 OTA 升级：升级包缓存路径 */
    private static final String PENDING_OTA_SOURCE_FILE_PATH = "pendingOtaSourceFilePath";
    /** 固件远程维护开关 */
    private static final String REMOTE_MAINTENANCE_ENABLED = "remoteMaintenanceEnabled";

    private final SharedPreferences sharedPreferences;
    private static final String PREF_NAME = "app_prefs";
    /**
     * Built eagerly when the class initialises, so DMSApplication.instance must exist before
     * anything touches SpUtil. A constructor failure then surfaces as an
     * ExceptionInInitializerError.
     */
    private static final SpUtil instance = new SpUtil();

    /**
     * These cached values use "" to mean nothing registered or pending.
     */
    private String restartEventId;
    private String shutdownEventId;
    private String factoryResetEventId;
    private String pendingOtaFirmwareRecordId;
    private String pendingOtaRemoteEventId;
    private String pendingOtaRemoteAction;
    private String pendingOtaSourceFilePath;
    /**
     * Volatile because isRemoteMaintenanceEnabled reads it without taking the lock.
     */
    private volatile boolean remoteMaintenanceEnabled;

    private SpUtil() {
        try {
            if (DMSApplication.instance == null) {
                throw new IllegalStateException("DMSApplication.instance is not initialized");
            } else {
                this.sharedPreferences = CorePreferenceStorage.INSTANCE.preferences(DMSApplication.instance, PREF_NAME);
            }
            loadFromSp();
        } catch (Exception e) {
            Log.e("SpUtil", "Failed to initialize sharedPreferences", e);
            // Any failure, including a missing application instance, is rethrown unchecked so
            // construction never yields a half-initialised singleton.
            throw new RuntimeException("Failed to initialize sharedPreferences", e);
        }
    }

    public static SpUtil getInstance() {
        return instance;
    }

    /**
     * Missing keys load as "" and the switch as false.
     */
    private synchronized void loadFromSp() {
        this.restartEventId = sharedPreferences.getString(RESTART_EVENT_ID, "");
        this.shutdownEventId = sharedPreferences.getString(SHUTDOWN_EVENT_ID, "");
        this.factoryResetEventId = sharedPreferences.getString(FACTORY_RESET_EVENT_ID, "");
        this.pendingOtaFirmwareRecordId = sharedPreferences.getString(PENDING_OTA_FIRMWARE_RECORD_ID, "");
        this.pendingOtaRemoteEventId = sharedPreferences.getString(PENDING_OTA_REMOTE_EVENT_ID, "");
        this.pendingOtaRemoteAction = sharedPreferences.getString(PENDING_OTA_REMOTE_ACTION, "");
        this.pendingOtaSourceFilePath = sharedPreferences.getString(PENDING_OTA_SOURCE_FILE_PATH, "");
        this.remoteMaintenanceEnabled = sharedPreferences.getBoolean(REMOTE_MAINTENANCE_ENABLED, false);
    }

    /**
     * Overwrites every cached value with what storage currently holds, discarding anything set
     * only in memory.
     */
    public void refreshFromSp() {
        loadFromSp();
    }

    // ===== 重启 / 关机 事件登记 =====

    public synchronized void setRestartEventId(String eventId) {
        // Storage is committed first; if commitPowerEventId throws, the field keeps its old value,
        // so memory never shows an unsaved ID.
        commitPowerEventId(RESTART_EVENT_ID, eventId);
        this.restartEventId = eventId;
    }

    public synchronized String getRestartEventId() {
        return this.restartEventId;
    }

    public synchronized void setShutdownEventId(String eventId) {
        commitPowerEventId(SHUTDOWN_EVENT_ID, eventId);
        this.shutdownEventId = eventId;
    }

    public synchronized String getShutdownEventId() {
        return this.shutdownEventId;
    }

    // ===== 启动阶段：用已落盘的基准判断 =====
    // 判定“eventId 与登记值一致 + 系统启动状态变了”两个条件同时满足

    /** 判断登记重启事件后系统是否已重新启动。 */
    public synchronized boolean hasBootChangedSinceRestart(String restartEventId) {
        // The ID must be non-empty and equal to the registered one before PowerBootState is
        // consulted. For example, if "e1" is registered, a call with "e2" returns false without
        // any boot check.
        return restartEventId != null && !restartEventId.isEmpty() && restartEventId.equals(this.restartEventId)
                && hasPowerBootChanged(RESTART_EVENT_ID, restartEventId);
    }

    /** 判断登记关机事件后系统是否已重新启动。 */
    public synchronized boolean hasBootChangedSinceShutdown(String shutdownEventId) {
        return shutdownEventId != null && !shutdownEventId.isEmpty() && shutdownEventId.equals(this.shutdownEventId)
                && hasPowerBootChanged(SHUTDOWN_EVENT_ID, shutdownEventId);
    }

    // 用登记时保存的启动基准核对当前启动状态；失败时上报后重新抛出。
    private boolean hasPowerBootChanged(String eventKey, String eventId) {
        // Declared outside the try block so the error report can include whatever value was read.
        Object baseline = null;
        try {
            // getAll exposes the raw stored object, so a non-text value under the snapshot key is
            // rejected rather than misread. A missing snapshot is passed on as null.
            baseline = sharedPreferences.getAll().get(eventKey + "BootSnapshot");
            if (baseline != null && !(baseline instanceof String)) {
                throw new IllegalStateException("Power boot baseline must be stored as text");
            }
            return PowerBootState.hasBootChanged(DMSApplication.instance, eventId, (String) baseline);
        } catch (RuntimeException e) {
            CoreLogger.e("SpUtil", "电源启动基准核对失败 key=" + eventKey, e);
            // The true argument gives an ordered map, so the report's fields keep insertion order.
            JSONObject errorInfo = new JSONObject(true);
            errorInfo.put("key", eventKey);
            errorInfo.put("eventId", eventId);
            errorInfo.put("baseline", baseline);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // WriteMapNullValue keeps a null baseline visible in the report instead of dropping
            // the field.
            CoreLogger.network("SpUtil",
                    JSON.toJSONString(errorInfo, SerializerFeature.WriteMapNullValue) + "\n" + sw,
                    "", true);
            // The exception is rethrown after reporting, so callers see the failure and it is not
            // taken as a false answer.
            throw e;
        }
    }

    // ===== 出厂复位事件登记 =====

    public synchronized void setFactoryResetEventId(String eventId) {
        commitPowerEventId(FACTORY_RESET_EVENT_ID, eventId);
        this.factoryResetEventId = eventId;
    }

    public synchronized String getFactoryResetEventId() {
        return this.factoryResetEventId;
    }

    // ===== 清空与登记值一致的事件 ID =====

    public synchronized boolean clearRestartEventId(String eventId) {
        // Clears only the ID that is currently registered, so a stale caller cannot wipe a newer
        // registration. For example, with "e2" stored, clearRestartEventId("e1") returns false.
        // Clearing through the setter with "" also removes the boot snapshot.
        if (eventId == null || eventId.isEmpty() || !eventId.equals(restartEventId)) {
            return false;
        }
        setRestartEventId("");
        return true;
    }

    public synchronized boolean clearShutdownEventId(String eventId) {
        if (eventId == null || eventId.isEmpty() || !eventId.equals(shutdownEventId)) {
            return false;
        }
        setShutdownEventId("");
        return true;
    }

    public synchronized boolean clearFactoryResetEventId(String eventId) {
        if (eventId == null || eventId.isEmpty() || !eventId.equals(factoryResetEventId)) {
            return false;
        }
        // Factory reset is not treated as a power event, so only its ID key is written here and no
        // snapshot is touched.
        setFactoryResetEventId("");
        return true;
    }

    // 重启/关机事件 ID 和启动核对基准一并提交。commit 失败立即抛错。
    private void commitPowerEventId(String key, String eventId) {
        try {
            // One editor holds both the ID and its snapshot so that they are committed together.
            SharedPreferences.Editor valueEditor = sharedPreferences.edit().putString(key, eventId);
            String snapshotKey = key + "BootSnapshot";
            boolean powerEvent = RESTART_EVENT_ID.equals(key) || SHUTDOWN_EVENT_ID.equals(key);
            if (powerEvent) {
                if (eventId == null || eventId.isEmpty()) {
                    // An empty ID removes the snapshot as well, so no old baseline stays behind
                    // for a later check.
                    valueEditor.remove(snapshotKey);
                } else {
                    valueEditor.putString(snapshotKey, PowerBootState.capture(DMSApplication.instance, eventId));
                }
            }
            // The keys written are passed along: two for power events, one otherwise. A false
            // result becomes an exception carrying the localised storage-failure text.
            if (!JournalPreferences.commit(
                    sharedPreferences,
                    valueEditor,
                    powerEvent ? new String[]{key, snapshotKey} : new String[]{key})) {
                throw new IllegalStateException(DMSApplication.instance.getString(R.string.dms_update_storage_failed));
            }
        } catch (RuntimeException e) {
            CoreLogger.e("SpUtil", "电源标记同步保存失败 key=" + key, e);
            JSONObject errorInfo = new JSONObject(true);
            errorInfo.put("key", key);
            errorInfo.put("eventId", eventId);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            CoreLogger.network("SpUtil",
                    errorInfo.toJSONString() + "\n" + sw, "", true);
            throw e;
        }
    }

    // ===== 应用 OTA 升级状态持久化 =====

    /**
     * 记录待完成的应用升级状态，并同步提交。
     */
    public void savePendingOtaUpgrade(String firmwareRecordId, String remoteEventId,
                                      String remoteAction, String sourceFilePath) {
        // Not synchronized. The fields change before the commit and stay changed even if the
        // commit fails, which is only logged.
        this.pendingOtaFirmwareRecordId = normalizeString(firmwareRecordId);
        this.pendingOtaRemoteEventId = normalizeString(remoteEventId);
        this.pendingOtaRemoteAction = normalizeString(remoteAction);
        this.pendingOtaSourceFilePath = normalizeString(sourceFilePath);
        boolean saved = sharedPreferences.edit()
                .putString(PENDING_OTA_FIRMWARE_RECORD_ID, pendingOtaFirmwareRecordId)
                .putString(PENDING_OTA_REMOTE_EVENT_ID, pendingOtaRemoteEventId)
                .putString(PENDING_OTA_REMOTE_ACTION, pendingOtaRemoteAction)
                .putString(PENDING_OTA_SOURCE_FILE_PATH, pendingOtaSourceFilePath)
                .commit();
        if (!saved) {
            Log.e("SpUtil", "pendingOtaUpgrade同步保存失败");
        }
    }

    /**
     * 记录 ID 为空或与当前待升级记录一致时才清空升级状态（升级包路径另行清理）。
     */
    public void clearPendingOtaUpgrade(String firmwareRecordId) {
        // A null or empty ID acts as a wildcard and clears unconditionally. If "r1" is pending, a
        // call with "r2" does nothing.
        String targetFirmwareRecordId = normalizeString(firmwareRecordId);
        if (!targetFirmwareRecordId.isEmpty() && !targetFirmwareRecordId.equals(pendingOtaFirmwareRecordId)) {
            return;
        }
        pendingOtaFirmwareRecordId = "";
        pendingOtaRemoteEventId = "";
        pendingOtaRemoteAction = "";
        // The source file path key stays in storage; clearPendingOtaSourceFilePath removes it on
        // its own.
        boolean cleared = sharedPreferences.edit()
                .remove(PENDING_OTA_FIRMWARE_RECORD_ID)
                .remove(PENDING_OTA_REMOTE_EVENT_ID)
                .remove(PENDING_OTA_REMOTE_ACTION)
                .commit();
        if (!cleared) {
            Log.e("SpUtil", "pendingOtaUpgrade同步清理失败");
        }
    }

    public String getPendingOtaFirmwareRecordId() {
        return pendingOtaFirmwareRecordId;
    }

    public String getPendingOtaRemoteEventId() {
        return pendingOtaRemoteEventId;
    }

    public String getPendingOtaRemoteAction() {
        return pendingOtaRemoteAction;
    }

    public String getPendingOtaSourceFilePath() {
        return pendingOtaSourceFilePath;
    }

    /**
     * 清理升级包缓存路径。
     */
    public void clearPendingOtaSourceFilePath() {
        pendingOtaSourceFilePath = "";
        // The cached path is emptied before the commit, whatever the commit's result.
        boolean cleared = sharedPreferences.edit().remove(PENDING_OTA_SOURCE_FILE_PATH).commit();
        if (!cleared) {
            Log.e("SpUtil", "pendingOtaSourceFilePath同步清理失败");
        }
    }

    /**
     * 保存固件远程维护开关。
     */
    public synchronized void setRemoteMaintenanceEnabled(boolean enabled) {
        this.remoteMaintenanceEnabled = enabled;
        // This writes through CorePreferenceStorage under the same PREF_NAME rather than through
        // this object's editor. The field is updated before the write.
        CorePreferenceStorage.INSTANCE.putBoolean(
                DMSApplication.instance,
                REMOTE_MAINTENANCE_ENABLED,
                enabled,
                PREF_NAME
        );
    }

    public boolean isRemoteMaintenanceEnabled() {
        return remoteMaintenanceEnabled;
    }

    /**
     * 初始化固件远程维护默认开关；已有明确配置时保持现有行为。
     *
     * @return true 表示执行了首次默认值写入
     */
    public synchronized boolean initializeFirmwareMaintenanceDefault(boolean enabledByDefault) {
        // Any stored value, true or false, counts as an explicit setting and blocks the default.
        if (sharedPreferences.contains(REMOTE_MAINTENANCE_ENABLED)) {
            return false;
        }
        boolean saved = JournalPreferences.commit(
                sharedPreferences,
                sharedPreferences.edit().putBoolean(REMOTE_MAINTENANCE_ENABLED, enabledByDefault),
                REMOTE_MAINTENANCE_ENABLED
        );
        if (!saved) {
            throw new IllegalStateException("固件远程维护默认值保存失败");
        }
        // Memory is updated only after the commit succeeds; a failure throws before this point.
        this.remoteMaintenanceEnabled = enabledByDefault;
        return true;
    }

    /**
     * Maps null to "" so the cached OTA fields never hold null after a save.
     */
    private String normalizeString(String value) {
        return value == null ? "" : value;
    }

}
