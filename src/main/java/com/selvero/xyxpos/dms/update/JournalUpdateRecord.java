/*
 * Reads one stored update snapshot and checks its shape field by field before turning it into an
 * UpdateJob, recording either the job or the error that rejected it. The remote event id is pulled
 * out before most checks, so even a rejected snapshot can still name the push it belongs to.
 * requireActive hands out the job only when parsing succeeded, and protects tells callers which
 * incoming pushes the record covers.
 */
package com.selvero.xyxpos.dms.update;

import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvero.xyxpos.dms.bean.DownloadReportBean;
import com.selvero.xyxpos.dms.bean.push.AppActionParams;
import com.selvero.xyxpos.dms.bean.push.DeviceActionParams;
import com.selvero.xyxpos.dms.bean.push.PushBean;

/** 不可解析的快照仍保留事件身份，用于保护对应的推送。 */
final class JournalUpdateRecord {
    /**
     * Holds the stored value as read, whether or not it parsed; it is null when the key is absent.
     */
    final Object raw;
    final UpdateJob job;
    final RuntimeException error;
    private final String eventId;

    private JournalUpdateRecord(Object raw, UpdateJob job, RuntimeException error, String eventId) {
        this.raw = raw;
        this.job = job;
        this.error = error;
        this.eventId = eventId;
    }

    static JournalUpdateRecord read(SharedPreferences prefs,
                                    String key) {
        Object raw = prefs.getAll().get(key);
        // With nothing stored, job and error are both null, so requireActive returns null and
        // protects returns false.
        if (raw == null) return new JournalUpdateRecord(null, null, null, null);
        String eventId = null;
        try {
            if (!(raw instanceof String)) {
                throw new IllegalArgumentException("升级快照必须是 JSON 字符串");
            }
            Object parsed = JSON.parse((String) raw);
            if (!(parsed instanceof JSONObject)) {
                throw new IllegalArgumentException("升级快照必须是对象");
            }
            JSONObject snapshot = (JSONObject) parsed;
            Object rawCommand = snapshot.get("command");
            if (!(rawCommand instanceof JSONObject)) {
                throw new IllegalArgumentException("升级快照缺少指令");
            }
            JSONObject command = (JSONObject) rawCommand;
            Object remoteId = command.get("remoteEventId");
            // A missing, empty or non-string remoteEventId leaves eventId null.
            eventId = remoteId instanceof String && !((String) remoteId).isEmpty()
                    ? (String) remoteId : null;
            // Token and phase must be non-empty strings. The listed text fields may be absent but
            // may not hold another type, and numeric fields must be whole numbers. success may be
            // absent, except under the "last" key, where it must be a Boolean.
            if (!JournalRows.requiredText(snapshot, "token")
                    || !JournalRows.requiredText(snapshot, "phase")
                    || !JournalRows.optionalText(snapshot, "path", "engine", "previousFirmware",
                    "packageName", "message")
                    || !integers(snapshot, "submittedAt", "updatedAt", "bootCount",
                    "uptime", "versionCode", "previousUpdateTime")
                    || (snapshot.containsKey("success")
                    && !(snapshot.get("success") instanceof Boolean))
                    || ("last".equals(key)
                    && !(snapshot.get("success") instanceof Boolean))) {
                throw new IllegalArgumentException("升级快照身份或状态字段无效");
            }
            String phase = snapshot.getString("phase");
            if (!"WAIT_CONSENT".equals(phase)
                    && !"DOWNLOADING".equals(phase)
                    && !"VALIDATING".equals(phase)
                    && !"INSTALLING".equals(phase)
                    && !"UNCERTAIN".equals(phase)) {
                throw new IllegalArgumentException("升级快照阶段无效");
            }
            // downloadType must be present as an Integer, while expectedVersionCode may be absent.
            if (!integers(command, "downloadType", "expectedVersionCode")
                    || !(command.get("downloadType") instanceof Integer)
                    || !JournalRows.optionalText(command, "remoteEventId", "remoteAction",
                    "remoteType", "expectedPackageName")) {
                throw new IllegalArgumentException("升级指令字段类型无效");
            }
            int type = command.getIntValue("downloadType");
            // Only TYPE_APK and TYPE_OTA are accepted.
            if (type != DownloadReportBean.TYPE_APK && type != DownloadReportBean.TYPE_OTA) {
                throw new IllegalArgumentException("升级指令类型无效");
            }
            Object rawInfo = command.get("infoListDTO");
            if (!(rawInfo instanceof JSONObject)) {
                throw new IllegalArgumentException("升级快照缺少下载资料");
            }
            JSONObject info = (JSONObject) rawInfo;
            // A missing or non-object firmwareStore fails the instanceof test before its text
            // fields are read, so getJSONObject only runs on an object.
            if (!JournalRows.optionalText(info, "id")
                    || (info.containsKey("compulsion")
                    && !(info.get("compulsion") instanceof Boolean))
                    || !(info.get("firmwareStore") instanceof JSONObject)
                    || !JournalRows.optionalText(info.getJSONObject("firmwareStore"),
                    "id", "name", "version", "sign", "file", "size", "remark")) {
                throw new IllegalArgumentException("升级下载资料字段无效");
            }
            UpdateJob job = snapshot.toJavaObject(UpdateJob.class);
            // Rejects negative times and counts. INSTALLING and UNCERTAIN need a nonzero
            // submittedAt. Once submitted, TYPE_APK also needs packageName and versionCode.
            if (job.submittedAt < 0L || job.updatedAt < 0L || job.uptime < 0L
                    || job.versionCode < 0L || job.previousUpdateTime < 0L
                    || (("INSTALLING".equals(phase) || "UNCERTAIN".equals(phase))
                    && job.submittedAt == 0L)
                    || (job.submittedAt != 0L
                    && type == DownloadReportBean.TYPE_APK
                    && (!JournalRows.requiredText(snapshot, "packageName")
                    || !snapshot.containsKey("versionCode")))) {
                throw new IllegalArgumentException("升级提交基准或目标身份无效");
            }
            return new JournalUpdateRecord(raw, job, null, eventId);
        } catch (RuntimeException exc) {
            // The raw value and any event id already found survive in the returned record, so the
            // matching push stays protected.
            JournalRows.log(key, raw, exc);
            return new JournalUpdateRecord(raw, null, exc, eventId);
        }
    }

    /**
     * Absent keys pass. A present value must be an Integer or Long, so a decimal, a string or an
     * explicit null is rejected.
     */
    private static boolean integers(JSONObject value, String... keys) {
        for (String key : keys) {
            if (!value.containsKey(key)) continue;
            Object item = value.get(key);
            if (!(item instanceof Integer) && !(item instanceof Long)) return false;
        }
        return true;
    }

    /**
     * Throws when the snapshot was rejected, carrying the parse error as its cause. Otherwise
     * returns the job, which is null when nothing was stored.
     */
    UpdateJob requireActive() {
        if (error != null) {
            throw new IllegalStateException("升级记录损坏，保留原安装责任", error);
        }
        return job;
    }

    boolean protects(PushBean push) {
        // A known event id protects only the push with that same id, whatever its action.
        if (eventId != null) return eventId.equals(push.getEventId());
        // Without an id, a valid record protects nothing. A rejected one protects every app
        // install, firmware upgrade, batch firmware upgrade or APK operation push, because no id
        // ties it to a single push.
        if (error == null) return false;
        String action = push.getAction();
        return AppActionParams.ACTION_APP_INSERT.getAction().equals(action)
                || DeviceActionParams.ACTION_FIRMWARE_UPGRADE.getAction().equals(action)
                || DeviceActionParams.ACTION_FIRMWARE_BATCH_UPGRADE.getAction().equals(action)
                || DeviceActionParams.ACTION_APK_OPERATION.getAction().equals(action);
    }
}
