/*
 * Keeps one update job, the last finished job, a queue of result reports and a history of handled
 * event IDs in one private preferences file, with every read and write guarded by one static lock.
 * A command enters through enqueue (which stores it as the active job) or reject (which only
 * queues a failure). The active job then moves through the phases WAIT_CONSENT, DOWNLOADING,
 * VALIDATING, INSTALLING and UNCERTAIN through methods that each re-check the stored token and
 * phase before writing. finish, called directly or by reconcile, removes the active job, stores it
 * as the last job and queues its terminal reports in one commit. flush sends queued reports one at
 * a time, using MQTT for WEB rows and HTTP for the rest, and a static flag keeps more than one
 * send from running at once. Outcomes that failed to commit are kept in memory and retried by
 * later reconcile and flush calls.
 */
package com.selvero.xyxpos.dms.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvero.xyxpos.core.network.CoreApiTransformer;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.bean.DownloadReportBean;
import com.selvero.xyxpos.dms.bean.RemoteStatus;
import com.selvero.xyxpos.dms.bean.push.DmsRemoteWebReportBean;
import com.selvero.xyxpos.dms.bean.push.PushBean;
import com.selvero.xyxpos.dms.mqtt.MyMqttHelper;
import com.selvero.xyxpos.dms.notice.DmsTaskFailureNotices;
import com.selvero.xyxpos.dms.retrofit.http.method.CommonHttpUtil;
import com.selvero.xyxpos.dms.util.MacAddressUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 升级日志：原子保存活动任务、最近完成的任务和待上报的结果。
 */
public final class UpdateJournal {

    private static final String TAG = "UpdateJournal";
    /**
     * Single background thread that recoverRemoteResults uses to re-persist staged remote results
     * away from the caller's thread.
     */
    public static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Guards the stored keys together with the in-memory maps and the sending flag, so that each
     * check-then-write sequence below is atomic within the process.
     */
    private static final Object LOCK = new Object();
    /**
     * True while one stored report is being delivered. flushStoredResults returns early while it
     * is set, and every success and error callback clears it under LOCK before recursing to the
     * next report.
     */
    private static boolean sending;

    private UpdateJournal() {
    }

    /**
     * All journal keys live in one file, so one editor commit can change the active job, last job,
     * reports and history together.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("update_journal", Context.MODE_PRIVATE);
    }

    /**
     * Reads the job stored under "active". Callers treat null as meaning that no update is in
     * progress.
     */
    public static UpdateJob active(Context context) {
        return activeRecord(context).requireActive();
    }

    /**
     * Reads under LOCK so a read never interleaves with a multi-key commit.
     */
    static JournalUpdateRecord activeRecord(Context context) {
        synchronized (LOCK) {
            return JournalUpdateRecord.read(preferences(context), "active");
        }
    }

    /**
     * Returns the last finished job only when its token matches the given token. An empty token
     * never matches.
     */
    public static UpdateJob completed(Context context, String token) {
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        synchronized (LOCK) {
            UpdateJob job = JournalUpdateRecord.read(preferences(context), "last").job;
            return job != null && token.equals(job.token) ? job : null;
        }
    }

    /**
     * Builds a job without storing it. It records boot count (-1 when unavailable), elapsed
     * realtime and the current firmware version as a baseline, and submit later refreshes that
     * baseline at install time.
     */
    public static UpdateJob create(Context context, DownloadReportBean command) {
        UpdateJob job = new UpdateJob();
        job.token = UUID.randomUUID().toString();
        job.command = command;
        job.updatedAt = System.currentTimeMillis();
        job.bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        job.uptime = SystemClock.elapsedRealtime();
        job.previousFirmware = MacAddressUtils.getFirmwareVersion(context);
        return job;
    }

    /**
     * The check for an active job and the write share one lock hold, so two callers cannot both
     * start a job. write throws IllegalStateException when the commit fails.
     */
    public static boolean begin(Context context, UpdateJob job) {
        synchronized (LOCK) {
            if (active(context) != null) {
                return false;
            }
            write(context, job);
            return true;
        }
    }

    /**
     * 原子接受一个下发升级；同一事件只建立一次记录。
     */
    public static UpdateJob enqueue(Context context, DownloadReportBean command) {
        // Only TYPE_APK (app, see reconcile) and TYPE_OTA (firmware) are accepted.
        if (command == null || (command.downloadType != DownloadReportBean.TYPE_APK
                && command.downloadType != DownloadReportBean.TYPE_OTA)) {
            // This type check runs before taking the lock, so a null command or any other download
            // type fails immediately.
            throw new IllegalArgumentException(context.getString(R.string.dms_update_type_invalid));
        }
        synchronized (LOCK) {
            // 事件 ID 是本地幂等键；重复下发的同一指令不再接受。
            if (isHandled(context, command.remoteEventId)) {
                // Returns null for an event ID that is already handled. isHandled returns false
                // for an empty ID, so commands without an event ID are never filtered out here.
                return null;
            }
            // The metadata check comes after the duplicate check, so a repeat of a handled event
            // returns null even when its metadata is missing.
            if (command.infoListDTO == null || command.infoListDTO.getFirmwareStore() == null) {
                throw new IllegalArgumentException(context.getString(R.string.dms_update_metadata_missing));
            }
            UpdateJob active = active(context);
            if (active != null) {
                // 只对同一事件的活动任务幂等返回。
                if (TextUtils.isEmpty(command.remoteEventId)
                        || !command.remoteEventId.equals(active.command.remoteEventId)) {
                    // A command with an empty event ID is treated as busy, even when the active
                    // job also has no event ID.
                    throw new IllegalArgumentException(context.getString(R.string.dms_update_busy));
                }
                return active;
            }

            UpdateJob job = create(context, command);
            // A non-compulsory OTA waits for consent before downloading. Every other command keeps
            // whatever phase create leaves on the job.
            if (command.downloadType == DownloadReportBean.TYPE_OTA && !command.infoListDTO.isCompulsion()) {
                job.phase = "WAIT_CONSENT";
            }
            JournalRows<Report> reports = reports(context);
            if (command.downloadType == DownloadReportBean.TYPE_OTA && !TextUtils.isEmpty(command.infoListDTO.getId())) {
                // The INIT firmware report is written in the same commit as the active job, so
                // either both are stored or neither is.
                reports.add(report("FW", command.infoListDTO.getId(), "INIT", job));
            }
            requireCommit(context,
                preferences(context).edit()
                    .putString("active", JSON.toJSONString(job))
                    .putString("reports", JournalRows.encode(reports)),
                "active", "reports");
            // Starts delivery of the INIT report queued just above.
            flush(context);
            return job;
        }
    }

    /**
     * Copies only the path and updatedAt onto the stored copy and keeps every other stored field.
     * Both the stored job and the caller's job must be in DOWNLOADING, not yet submitted, and have
     * no pending terminal.
     */
    public static boolean saveDownload(Context context, UpdateJob job) {
        if (job == null) {
            return false;
        }
        synchronized (LOCK) {
            UpdateJob current = active(context);
            if (current == null || !current.token.equals(job.token)
                    || pendingTerminals.containsKey(job.token) || current.submittedAt != 0L
                    || !"DOWNLOADING".equals(current.phase)
                    || job.submittedAt != 0L
                    || !"DOWNLOADING".equals(job.phase)) {
                return false;
            }
            current.path = job.path;
            // Keeps updatedAt from going backwards: a stored value of 1000 and an incoming value
            // of 900 leave 1000.
            current.updatedAt = Math.max(current.updatedAt, job.updatedAt);
            write(context, current);
            return true;
        }
    }

    /**
     * Called by reconcile with the timeout in milliseconds. All conditions are re-checked under
     * the lock against the stored job. For example, with a timeout of 600000 and a job submitted
     * at T, the job is marked only when the current time is after T+600000.
     */
    private static boolean markInstallUncertain(Context context, UpdateJob observed,
                                                long timeout) {
        synchronized (LOCK) {
            UpdateJob job = active(context);
            // 重新校验具体安装提交，避免超时观察跨过完成或新安装。
            if (job == null || !job.token.equals(observed.token)
                    || pendingTerminals.containsKey(job.token)
                    || job.command.downloadType != observed.command.downloadType
                    || !"INSTALLING".equals(job.phase)
                    || job.submittedAt == 0L
                    || job.submittedAt != observed.submittedAt
                    || System.currentTimeMillis() - job.submittedAt <= timeout) {
                return false;
            }
            // 超时不视为失败，只记录为不确定状态。
            job.phase = "UNCERTAIN";
            write(context, job);
            return true;
        }
    }

    /**
     * Allowed from WAIT_CONSENT, DOWNLOADING or VALIDATING, so a download can be restarted after
     * validation has begun. The caller's object is written whole, so its fields replace the stored
     * ones.
     */
    public static boolean beginDownload(Context context, UpdateJob job) {
        synchronized (LOCK) {
            UpdateJob current = active(context);
            if (current == null || !current.token.equals(job.token)
                    || pendingTerminals.containsKey(job.token) || current.submittedAt != 0L
                    || !("WAIT_CONSENT".equals(current.phase)
                    || "DOWNLOADING".equals(current.phase)
                    || "VALIDATING".equals(current.phase))) {
                return false;
            }
            job.phase = "DOWNLOADING";
            job.updatedAt = System.currentTimeMillis();
            write(context, job);
            return true;
        }
    }

    /**
     * Only a job that is downloading may start validation.
     */
    public static boolean beginValidation(Context context, UpdateJob job) {
        synchronized (LOCK) {
            UpdateJob current = active(context);
            if (current == null || !current.token.equals(job.token)
                    || current.submittedAt != 0L || pendingTerminals.containsKey(job.token)
                    || !"DOWNLOADING".equals(current.phase)) {
                return false;
            }
            job.phase = "VALIDATING";
            try {
                write(context, job);
                return true;
            } catch (RuntimeException exception) {
                // When the write throws, the caller's object is set back to DOWNLOADING so that it
                // matches what is still stored.
                job.phase = current.phase;
                throw exception;
            }
        }
    }

    /**
     * 原子绑定当前 token 与安装提交。
     */
    public static boolean submit(Context context, UpdateJob job) {
        // Allowed only from VALIDATING. The boot count, uptime and firmware baseline are taken
        // again here so that reconcile's reboot check measures from the moment of install rather
        // than from enqueue.
        synchronized (LOCK) {
            UpdateJob current = active(context);
            if (current == null || !current.token.equals(job.token)
                    || pendingTerminals.containsKey(job.token) || current.submittedAt != 0L
                    || !"VALIDATING".equals(current.phase)) {
                return false;
            }
            // submittedAt becomes non-zero only here. Every earlier-phase method refuses a job
            // whose submittedAt is non-zero, and the install-timeout and APK checks measure from
            // this value.
            job.submittedAt = System.currentTimeMillis();
            job.updatedAt = job.submittedAt;
            job.bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
            job.uptime = SystemClock.elapsedRealtime();
            job.previousFirmware = MacAddressUtils.getFirmwareVersion(context);
            job.phase = "INSTALLING";
            write(context, job);
            return true;
        }
    }

    /**
     * Records which install engine handles a submitted OTA job that is still INSTALLING.
     */
    public static boolean claimFirmwareEngine(Context context, UpdateJob job, String engine) {
        synchronized (LOCK) {
            UpdateJob current = active(context);
            if (current == null || !current.token.equals(job.token)
                    || pendingTerminals.containsKey(job.token)
                    || current.command.downloadType != DownloadReportBean.TYPE_OTA || current.submittedAt == 0L
                    || !"INSTALLING".equals(current.phase)) {
                return false;
            }
            // && binds tighter than ||. SYSAPI may claim only when no engine is set, and RECOVERY
            // may claim when no engine is set or SYSAPI holds it. So SYSAPI can hand over to
            // RECOVERY, but a repeated claim or a move back to SYSAPI is refused.
            boolean claim = "SYSAPI".equals(engine) && TextUtils.isEmpty(current.engine)
                || "RECOVERY".equals(engine)
                && (TextUtils.isEmpty(current.engine)
                    || "SYSAPI".equals(current.engine));
            if (!claim) {
                return false;
            }
            job.engine = engine;
            try {
                write(context, job);
                return true;
            } catch (RuntimeException exception) {
                // Rolls the caller's engine back when the write throws, so its object matches the
                // stored job.
                job.engine = current.engine;
                throw exception;
            }
        }
    }

    private static void write(Context context, UpdateJob job) {
        // Replaces only the "active" key. The other keys are left as they are.
        requireCommit(context, preferences(context).edit().putString("active", JSON.toJSONString(job)), "active");
    }

    /**
     * 一次提交声明的全部升级键，并一并保留损坏内容的备份键。
     */
    private static boolean commit(Context context, SharedPreferences.Editor editor,
                                  String... requiredKeys) {
        // Adds a backup key for each declared key of "last", "handled", "handledOrder", "reports"
        // and "rejectedReports" to the required keys. Before "last" is overwritten, a stored
        // record that fails to parse has its raw body kept as a backup.
        SharedPreferences preferences = preferences(context);
        List<String> keys = new ArrayList<>(Arrays.asList(requiredKeys));
        for (String key : requiredKeys) {
            // For "handled" and "handledOrder", only the backup key name is added. No body is
            // retained here.
            boolean stateTransition = "handled".equals(key) || "handledOrder".equals(key);
            if ("last".equals(key)) {
                JournalUpdateRecord record = JournalUpdateRecord.read(preferences, key);
                if (record.error != null) {
                    JournalRows.retainCorruptBody(preferences, editor, key, record.raw);
                }
                keys.add(JournalRows.corruptKey(key));
            } else if (stateTransition) {
                keys.add(JournalRows.corruptKey(key));
            } else if ("reports".equals(key) || "rejectedReports".equals(key)) {
                JournalRows.retainBrokenBody(preferences, editor, key);
                keys.add(JournalRows.corruptKey(key));
            }
        }
        return JournalPreferences.commit(preferences, editor, keys.toArray(new String[0]));
    }

    /**
     * 提交失败时抛出异常。
     */
    private static void requireCommit(Context context, SharedPreferences.Editor editor,
                                      String... requiredKeys) {
        // Turns a false commit result into an IllegalStateException, so callers that use this
        // never continue with unstored state.
        if (!commit(context, editor, requiredKeys)) {
            throw new IllegalStateException(context.getString(R.string.dms_update_storage_failed));
        }
    }

    /**
     * 事件 ID 已记入幂等历史或待上报的远端结果时，视为已处理。
     */
    public static boolean isHandled(Context context, String eventId) {
        // Checks the handled history first, then queued REMOTE, WEB and LOG rows with this ID,
        // including rows that failed validation. FW rows are not matched, because their ID holds a
        // firmware record ID.
        if (TextUtils.isEmpty(eventId)) {
            return false;
        }
        synchronized (LOCK) {
            if (HandledCommandHistory.read(preferences(context)).contains(eventId)) {
                return true;
            }
            JournalRows<Report> reports = reports(context);
            for (Report report : reports) {
                if (("REMOTE".equals(report.kind) || "WEB".equals(report.kind)
                    || "LOG".equals(report.kind)) && eventId.equals(report.id)) {
                    return true;
                }
            }
            // 无法解析的记录也参与重复判定。
            for (Object raw : reports.invalid) {
                // Invalid entries that are not JSON objects carry no kind or ID to compare, so
                // they are skipped.
                if (!(raw instanceof JSONObject)) {
                    continue;
                }
                JSONObject report = (JSONObject) raw;
                Object kind = report.get("kind");
                if (("REMOTE".equals(kind) || "WEB".equals(kind) || "LOG".equals(kind))
                    && eventId.equals(report.get("id"))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static SharedPreferences.Editor remember(Context context, UpdateJob job,
                                                     SharedPreferences.Editor editor) {
        // Uses the command's event ID. An empty event ID leaves the editor unchanged.
        return remember(context, job.command.remoteEventId, editor);
    }

    /**
     * 将事件 ID 写入幂等历史。
     */
    private static SharedPreferences.Editor remember(Context context, String eventId,
                                                     SharedPreferences.Editor editor) {
        // Events without an ID are not recorded, so they can never be seen as duplicates.
        if (TextUtils.isEmpty(eventId)) {
            return editor;
        }
        SharedPreferences preferences = preferences(context);
        HandledCommandHistory history = HandledCommandHistory.read(preferences);
        return history.remember(preferences, editor, eventId);
    }

    /**
     * One queued result row, stored as JSON in a report list. token is unique per row, kind
     * selects the delivery channel, and rows are compared by their whole serialized form.
     */
    public static class Report {
        public String token;
        public String kind;
        public String id;
        public String state;
        public String action;
        public String type;
        public String message;
        public String firmwareRecordId;
        public String originalData;
    }

    /**
     * Terminal jobs, by token, whose finish commit failed or threw. While an entry exists, every
     * phase method refuses that token, and finish and reconcile reuse the stored success and
     * message.
     */
    private static final Map<String, UpdateJob> pendingTerminals = new HashMap<>();
    /**
     * Remote results staged before their commit, keyed by preferences instance identity and then
     * by event ID. An entry is removed only after a successful commit or when the event is already
     * handled, so a commit that throws leaves it for recoverRemoteResults.
     */
    private static final Map<SharedPreferences, Map<String, Report>> pendingRemoteResults =
        new IdentityHashMap<>();
    /**
     * Preferences instances that have a recovery pass queued or running. A failed add stops a
     * second pass from starting concurrently.
     */
    private static final Set<SharedPreferences> recoveringRemoteResults =
        Collections.newSetFromMap(new IdentityHashMap<>());

    private static JournalRows<Report> reports(Context context) {
        return reportRows(context, "reports");
    }

    private static JournalRows<Report> reportRows(Context context, String key) {
        // The validator returns null for a row that breaks these rules. Such rows stay in the
        // list's invalid entries, which isHandled still inspects.
        return JournalRows.read(preferences(context), key, row -> {
            if (!JournalRows.requiredText(row, "token")
                    || !JournalRows.requiredText(row, "kind")
                    || !JournalRows.requiredText(row, "state")
                    || !JournalRows.optionalText(row, "id", "action", "type",
                    "message", "originalData", "firmwareRecordId")) {
                return null;
            }
            String kind = row.getString("kind");
            String state = row.getString("state");
            // Only SUCCESS and FAIL count as terminal states.
            boolean terminal = "SUCCESS".equals(state)
                || "FAIL".equals(state);
            if ("FW".equals(kind)) {
                // FW rows need an ID and must be terminal, INIT, DOWNLOADING or UPGRADING.
                if (!JournalRows.requiredText(row, "id")
                        || (!terminal && !"INIT".equals(state)
                        && !"DOWNLOADING".equals(state)
                        && !"UPGRADING".equals(state))) {
                    return null;
                }
            } else if ("REMOTE".equals(kind) || "LOG".equals(kind)) {
                if (!terminal || !JournalRows.requiredText(row, "id")) {
                    return null;
                }
                // LOG rows are valid only as SUCCESS with a message.
                if ("LOG".equals(kind)
                        && (!"SUCCESS".equals(state)
                        || !JournalRows.requiredText(row, "message"))) {
                    return null;
                }
            } else if (!"WEB".equals(kind) || !terminal
                    || !JournalRows.requiredText(row, "action")
                    || !JournalRows.requiredText(row, "type")) {
                return null;
            }
            return row.toJavaObject(Report.class);
        });
    }

    private static boolean sameReport(Report left, Report right) {
        // Compares the whole serialized row, token included, so only the exact row that was sent
        // is removed or rewritten.
        return JSON.toJSONString(left).equals(JSON.toJSONString(right));
    }

    /**
     * 持久化远端指令的终态结果，固件升级失败时附带固件记录的结果，然后触发上报。
     */
    public static void completeRemote(Context context, PushBean command,
                                      RemoteStatus status, String message) {
        // A command without an event ID is ignored entirely: no notice is shown and nothing is
        // queued.
        if (command == null || TextUtils.isEmpty(command.getEventId())) {
            return;
        }
        DmsTaskFailureNotices.result(context, command.getEventId(), status, message);
        Report result = remoteResult(command, "REMOTE", status.getValue(), message);
        if (status == RemoteStatus.FAIL
            && "DEVICE".equals(command.getType())
            && ("FIRMWARE_UPGRADE".equals(command.getAction())
            || "FIRMWARE_BATCH_UPGRADE".equals(command.getAction()))
            && !TextUtils.isEmpty(command.getTargetId())) {
            // 同时关闭固件记录和原始远端事件。
            result.firmwareRecordId = command.getTargetId().trim();
        }
        // Flushes only when a new row was actually written. A duplicate event leaves the queue
        // unchanged.
        if (persistRemoteResult(context, result)) {
            flush(context);
        }
    }

    /**
     * Only REMOTE rows carry the raw event data. LOG rows carry their result in message.
     */
    private static Report remoteResult(PushBean command, String kind, String state,
                                       String message) {
        Report report = new Report();
        report.token = UUID.randomUUID().toString();
        report.kind = kind;
        report.id = command.getEventId();
        report.state = state;
        report.action = command.getAction();
        report.type = command.getType();
        report.message = message;
        if ("REMOTE".equals(kind)) {
            report.originalData = command.getEventData();
        }
        return report;
    }

    /**
     * The candidate is staged before anything is written. If a staged row with the same event ID
     * already exists, that earlier row is persisted instead and the candidate is dropped.
     */
    private static boolean persistRemoteResult(Context context, Report candidate) {
        synchronized (LOCK) {
            SharedPreferences preferences = preferences(context);
            Map<String, Report> pending = pendingRemoteResults.get(preferences);
            if (pending == null) {
                pending = new HashMap<>();
                pendingRemoteResults.put(preferences, pending);
            }
            Report report = pending.get(candidate.id);
            if (report == null) {
                pending.put(candidate.id, candidate);
                report = candidate;
            }
            // The lock is reentrant, so calling isHandled while holding LOCK is allowed. An
            // already-handled event drops its staged row and returns false.
            if (isHandled(context, report.id)) {
                removePendingRemoteResult(preferences, pending, report);
                return false;
            }
            JournalRows<Report> reports = reports(context);
            if (!TextUtils.isEmpty(report.firmwareRecordId)) {
                Report progress = new Report();
                // The ":firmware" suffix keeps the companion FW row's token distinct from the
                // remote row's token.
                progress.token = report.token + ":firmware";
                progress.kind = "FW";
                progress.id = report.firmwareRecordId;
                progress.state = report.state;
                progress.action = report.action;
                progress.type = report.type;
                progress.message = report.message;
                reports.add(progress);
            }
            reports.add(report);
            // The report list and the handled history are written in one commit, so a result is
            // never queued without its event being remembered, or the reverse.
            requireCommit(context,
                remember(context, report.id,
                    preferences.edit().putString("reports", JournalRows.encode(reports))),
                "reports", "handled", "handledOrder");
            removePendingRemoteResult(preferences, pending, report);
            return true;
        }
    }

    private static void removePendingRemoteResult(SharedPreferences preferences,
                                                  Map<String, Report> pending, Report report) {
        // Two-argument remove deletes the entry only if it still maps to this exact row, not to a
        // different one staged later.
        pending.remove(report.id, report);
        if (pending.isEmpty()) {
            pendingRemoteResults.remove(preferences);
        }
    }

    /**
     * 在后台重新持久化仍暂存在内存中的远端结果。
     */
    private static void recoverRemoteResults(Context context) {
        // Works through the application context, so the background task does not hold on to the
        // caller's context.
        Context application = context.getApplicationContext();
        SharedPreferences preferences = preferences(application);
        List<Report> pending;
        synchronized (LOCK) {
            Map<String, Report> source = pendingRemoteResults.get(preferences);
            if (source == null || source.isEmpty()
                    || !recoveringRemoteResults.add(preferences)) {
                return;
            }
            // Copies the staged rows under the lock and processes the copy on the IO thread, so
            // staging can continue meanwhile.
            pending = new ArrayList<>(source.values());
        }
        IO.execute(() -> {
            boolean persisted = false;
            try {
                for (Report report : pending) {
                    try {
                        // Each row is retried on its own. A failure is logged, and the row stays
                        // staged for the next flush.
                        persisted |= persistRemoteResult(application, report);
                    } catch (RuntimeException exception) {
                        JournalRows.log("pendingRemoteResult",
                            JSON.toJSONString(report), exception);
                    }
                }
            } finally {
                // Clears the recovery flag even after an error, so a later flush can start a new
                // pass.
                synchronized (LOCK) {
                    recoveringRemoteResults.remove(preferences);
                }
            }
            if (persisted) {
                // Calls flushStoredResults rather than flush, so this pass does not start another
                // recovery.
                flushStoredResults(application);
            }
        });
    }

    /**
     * Queues a firmware progress row only for OTA commands that have a firmware record ID. It does
     * not check whether the job is still the active one.
     */
    public static void firmwareProgress(Context context, UpdateJob job, String state) {
        if (job.command.downloadType != DownloadReportBean.TYPE_OTA || TextUtils.isEmpty(job.command.infoListDTO.getId())) {
            return;
        }
        synchronized (LOCK) {
            JournalRows<Report> reports = reports(context);
            reports.add(report("FW", job.command.infoListDTO.getId(), state, job));
            requireCommit(context, preferences(context).edit().putString("reports", JournalRows.encode(reports)), "reports");
        }
        flush(context);
    }

    public static void completeLog(Context context, PushBean command, String result) {
        if (command == null || TextUtils.isEmpty(command.getEventId())) {
            return;
        }
        // Queues a LOG success row whose message holds the result. After HTTP delivery it is
        // turned into a REMOTE row.
        if (persistRemoteResult(context, remoteResult(command, "LOG", "SUCCESS", result))) {
            flush(context);
        }
    }

    private static Report report(String kind, String id, String state, UpdateJob job) {
        Report report = new Report();
        report.token = UUID.randomUUID().toString();
        report.kind = kind;
        report.id = id;
        report.state = state;
        // Rows built from a job take their action from the command. The fallback type is chosen by
        // download type, and the message comes from the job.
        report.action = job.command.remoteAction;
        // With no remoteType, TYPE_APK gives "APP" and anything else gives "DEVICE".
        report.type = !TextUtils.isEmpty(job.command.remoteType) ? job.command.remoteType
            : job.command.downloadType == DownloadReportBean.TYPE_APK ? "APP" : "DEVICE";
        report.message = job.message;
        // Job rows always carry "FAIL" as originalData. The WEB payload uses that field as data
        // when the state is FAIL.
        report.originalData = "FAIL";
        return report;
    }

    /**
     * 写入活动任务的终态；提交失败时暂存终态，供之后重试。
     */
    public static boolean finish(Context context, String token, boolean success, String message) {
        synchronized (LOCK) {
            // Only the active job's own token can be finished. Any other token returns false.
            UpdateJob job = active(context);
            if (job == null || !job.token.equals(token)) {
                return false;
            }
            UpdateJob pending = pendingTerminals.get(token);
            // An outcome stashed by an earlier failed attempt wins over the new arguments, so
            // retries report the first outcome.
            job.success = pending != null ? pending.success : success;
            job.message = pending != null ? pending.message : message;
            // The notice is shown before the commit, so each retry of a failed commit shows it
            // again.
            notifyTaskResult(context, job);
            JournalRows<Report> reports = reports(context);
            addTerminal(reports, job);
            try {
                // One commit removes the active job, stores it as the last job, appends its
                // terminal rows and remembers its event ID.
                if (!commit(context,
                    remember(context, job, preferences(context).edit()
                        .remove("active")
                        .putString("last", JSON.toJSONString(job))
                        .putString("reports", JournalRows.encode(reports))),
                    "active", "last", "reports", "handled", "handledOrder")) {
                    // A false commit stashes the outcome so that reconcile can retry it. The job
                    // stays active, and the phase methods refuse it.
                    pendingTerminals.put(token, job);
                    return false;
                }
            } catch (RuntimeException exception) {
                pendingTerminals.put(token, job);
                throw exception;
            }
            pendingTerminals.remove(token);
        }
        // 在锁外排空上报队列。
        flush(context);
        return true;
    }

    /**
     * 拒绝一个下发任务：不建立活动任务，只记录失败结果并关闭原始事件。
     */
    public static void reject(Context context, DownloadReportBean command, String message) {
        // The job is built only to produce reports. It is never stored as the active job, so
        // reject does not block enqueue.
        UpdateJob job = create(context, command);
        job.message = message;
        synchronized (LOCK) {
            // 同一事件重复到达时不再通知。
            if (isHandled(context, command.remoteEventId)) {
                return;
            }
            notifyTaskResult(context, job);
            JournalRows<Report> reports = reports(context);
            addTerminal(reports, job);
            requireCommit(context, remember(context, job, preferences(context).edit().putString("reports", JournalRows.encode(reports))),
                "reports", "handled", "handledOrder");
        }
        flush(context);
    }

    private static void notifyTaskResult(Context context, UpdateJob job) {
        // Jobs with neither an event ID nor an action show no notice.
        if (TextUtils.isEmpty(job.command.remoteEventId)
                && TextUtils.isEmpty(job.command.remoteAction)) {
            return;
        }
        // Without an event ID, the notice is keyed by "update:" plus the job token.
        String eventId = TextUtils.isEmpty(job.command.remoteEventId)
            ? "update:" + job.token : job.command.remoteEventId;
        DmsTaskFailureNotices.result(context, eventId,
            job.success ? RemoteStatus.SUCCESS : RemoteStatus.FAIL, job.message);
    }

    /**
     * For example, an OTA command with record ID r and event e gets a FW row for r and a REMOTE
     * row for e. A command that has only an action gets a WEB row with an empty ID instead of the
     * REMOTE row.
     */
    private static void addTerminal(List<Report> reports, UpdateJob job) {
        String state = job.success ? "SUCCESS" : "FAIL";
        if (job.command.downloadType == DownloadReportBean.TYPE_OTA && job.command.infoListDTO != null
            && !TextUtils.isEmpty(job.command.infoListDTO.getId())) {
            reports.add(report("FW", job.command.infoListDTO.getId(), state, job));
        }
        if (!TextUtils.isEmpty(job.command.remoteEventId)) {
            reports.add(report("REMOTE", job.command.remoteEventId, state, job));
        } else if (!TextUtils.isEmpty(job.command.remoteAction)) {
            reports.add(report("WEB", "", state, job));
        }
    }

    /**
     * Starts re-persisting staged remote results on the IO thread, then starts sending stored
     * rows.
     */
    public static void flush(Context context) {
        recoverRemoteResults(context);
        flushStoredResults(context);
    }

    /**
     * 逐条串行上报持久化的结果；本轮已尝试的结果和上报失败的事件会被跳过。
     */
    private static void flushStoredResults(Context context) {
        // Each flush round starts with empty skip sets, so rows skipped in an earlier round are
        // tried again.
        flushStoredResults(context, new HashSet<>(), new HashSet<>());
    }

    /**
     * failed holds token plus kind for rows already picked this round. exhaustedClasses holds kind
     * plus ID for rows whose delivery failed, so other rows with the same kind and ID are also
     * skipped until the round ends.
     */
    private static void flushStoredResults(Context context, Set<String> failed,
                                           Set<String> exhaustedClasses) {
        // Nothing is sent before login. The rows stay stored for a later flush.
        if (DMSApplication.instance == null || !DMSApplication.instance.isLogin) {
            return;
        }
        Context application = context.getApplicationContext();
        Report pending;
        synchronized (LOCK) {
            List<Report> reports = reports(application);
            if (sending || reports.isEmpty()) {
                return;
            }
            // 取第一个未跳过的非 WEB 结果；没有时取第一个未跳过的 WEB 结果。
            pending = null;
            // For example, with rows [WEB a, FW b] the FW row is picked first. With only [WEB a],
            // the WEB row is picked.
            for (Report candidate : reports) {
                if (failed.contains(candidate.token + "\n" + candidate.kind)) {
                    continue;
                }
                if (exhaustedClasses.contains(candidate.kind + "\n" + candidate.id)) {
                    continue;
                }
                if (pending == null) {
                    pending = candidate;
                }
                if (!"WEB".equals(candidate.kind)) {
                    pending = candidate;
                    break;
                }
            }
            if (pending == null) {
                return;
            }
            // The key includes the kind, so a row whose kind is rewritten after delivery (LOG to
            // REMOTE, REMOTE to WEB) can be picked again in the same round.
            failed.add(pending.token + "\n" + pending.kind);
            sending = true;
        }
        Report report = pending;
        if ("WEB".equals(report.kind)) {
            // WEB 结果通过 MQTT 同步发布，30 秒超时。
            DmsRemoteWebReportBean payload = new DmsRemoteWebReportBean(
                report.action,
                report.type,
                report.id,
                report.state,
                "FAIL".equals(report.state) ? report.originalData
                    : report.message,
                "FAIL".equals(report.state) ? report.message : "");
            // A timeout after 30 seconds reaches the error callback and makes the row's kind and
            // ID exhausted for this round.
            Observable.fromCallable(() -> MyMqttHelper.getInstance().publishWebMessageSync(payload))
                .timeout(30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(delivered -> {
                synchronized (LOCK) {
                    if (delivered) {
                        // 只删除与已发送内容完全一致的记录。
                        List<Report> reports = reports(application);
                        reports.removeIf(entry -> sameReport(entry, report));
                        requireCommit(application, preferences(application).edit()
                            .putString("reports", JournalRows.encode(reports)), "reports");
                    }
                    sending = false;
                }
                if (!delivered) {
                    // A publish that returns false keeps the row stored but skips its kind and ID
                    // for the rest of the round.
                    exhaustedClasses.add(report.kind + "\n" + report.id);
                }
                // Continues with the next eligible row. The round ends when no unskipped row is
                // left, because each pick adds to failed.
                flushStoredResults(application, failed, exhaustedClasses);
            }, error -> {
                synchronized (LOCK) {
                    sending = false;
                }
                Log.e(TAG, "MQTT 结果发送失败，保留持久记录", error);
                exhaustedClasses.add(report.kind + "\n" + report.id);
                flushStoredResults(application, failed, exhaustedClasses);
            });
            return;
        }
        // 其余结果通过 HTTP 上报，60 秒超时。
        Observable.defer(() -> {
            // FW rows report firmware status, LOG rows send their message, and every other row
            // reports remote-control status by event ID.
            if ("FW".equals(report.kind)) {
                return CommonHttpUtil.reportFirmwareUpdateStatus(report.id, report.state);
            }
            if ("LOG".equals(report.kind)) {
                return CommonHttpUtil.logReport(report.message);
            }
            return CommonHttpUtil.updateDeviceRemoteControlStatus(report.id,
                "SUCCESS".equals(report.state)
                    ? RemoteStatus.SUCCESS : RemoteStatus.FAIL);
        }).timeout(60, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(response -> {
            // Data "true" counts as acknowledged and data "false" as a rejection. Any other data
            // or response, or a failed code, leaves the row stored and exhausts its kind and ID
            // for this round.
            boolean accepted = response != null && CoreApiTransformer.INSTANCE.isSuccess(response.getCode(), response.isOk());
            boolean checked = accepted && "false".equalsIgnoreCase(response.getData());
            boolean acknowledged = accepted && "true".equalsIgnoreCase(response.getData());
            synchronized (LOCK) {
                if (acknowledged) {
                    List<Report> reports = reports(application);
                    if ("LOG".equals(report.kind)) {
                        // 日志上报成功后，转为 REMOTE 结果继续上报。
                        for (Report entry : reports) {
                            if (sameReport(entry, report)) {
                                // The row keeps its token and becomes REMOTE, so it can be picked
                                // again in this same round.
                                entry.kind = "REMOTE";
                            }
                        }
                    } else if ("REMOTE".equals(report.kind)
                        && !TextUtils.isEmpty(report.action)) {
                        // 带 action 的远端结果还需经 WEB 通道上报。
                        for (Report entry : reports) {
                            if (sameReport(entry, report)) {
                                entry.kind = "WEB";
                            }
                        }
                    } else {
                        // Every other acknowledged row is deleted, and so is any identical copy.
                        reports.removeIf(entry -> sameReport(entry, report));
                    }
                    requireCommit(application, preferences(application).edit()
                        .putString("reports", JournalRows.encode(reports)), "reports");
                } else if (checked) {
                    // 后台拒绝的结果移入拒绝记录，最多保留 50 条。
                    List<Report> reports = reports(application);
                    reports.removeIf(entry -> sameReport(entry, report));
                    JournalRows<Report> rejected = reportRows(application, "rejectedReports");
                    rejected.add(report);
                    // Drops the oldest rejected rows first: 51 rows become 50 after removing index
                    // 0.
                    while (rejected.size() > 50) {
                        rejected.remove(0);
                    }
                    requireCommit(application, preferences(application).edit()
                            .putString("reports", JournalRows.encode(reports))
                            .putString("rejectedReports",
                                JournalRows.encode(rejected)),
                        "reports", "rejectedReports");
                    Log.w(TAG, "后台拒绝更新操作状态，已保存拒绝记录；继续上报其他结果");
                }
                sending = false;
            }
            if (!acknowledged && !checked) {
                exhaustedClasses.add(report.kind + "\n" + report.id);
            }
            flushStoredResults(application, failed, exhaustedClasses);
        }, error -> {
            synchronized (LOCK) {
                sending = false;
            }
            Log.e(TAG, "升级结果暂未上报，保留后重试 id=" + report.id + ", state=" + report.state, error);
            exhaustedClasses.add(report.kind + "\n" + report.id);
            flushStoredResults(application, failed, exhaustedClasses);
        });
    }

    public static void reconcile(Context context, boolean force) {
        // The active job is read before the stashed outcome. A stashed outcome is retried through
        // finish before anything else is checked.
        UpdateJob job = active(context);
        if (job == null) {
            return;
        }
        UpdateJob pending;
        synchronized (LOCK) {
            pending = pendingTerminals.get(job.token);
        }
        if (pending != null) {
            finish(context, job.token, pending.success, pending.message);
            return;
        }
        // Jobs that have not been submitted are left alone. INSTALLING and UNCERTAIN jobs go on to
        // the completion checks.
        if ("WAIT_CONSENT".equals(job.phase)
                || "DOWNLOADING".equals(job.phase)
                || "VALIDATING".equals(job.phase)) {
            return;
        }
        // 应用安装以已安装包的版本和更新时间确认完成。
        if (job.command.downloadType == DownloadReportBean.TYPE_APK) {
            try {
                PackageManager packages = context.getPackageManager();
                PackageInfo info = packages.getPackageInfo(job.packageName, 0);
                // API level 28 and above exposes the full long version code. Older levels use the
                // int field.
                long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
                // 版本须一致；更新时间不早于提交时间（容许 2 秒误差），且晚于提交前的更新时间。
                if (version == job.versionCode
                    && info.lastUpdateTime >= job.submittedAt - 2000L
                    && info.lastUpdateTime > job.previousUpdateTime) {
                    finish(context, job.token, true, context.getString(R.string.dms_install_complete));
                    return;
                }
            } catch (Exception exception) {
                // 读取失败不视为安装失败，任务保留。
                Log.e(TAG, "读取安装结果失败，保留原任务 token=" + job.token
                    + ", package=" + job.packageName
                    + ", version=" + job.versionCode
                    + ", submittedAt=" + job.submittedAt
                    + ", previousUpdateTime=" + job.previousUpdateTime, exception);
            }
        } else {
            long boot = Settings.Global.getInt(
                context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
            // 强制对账、开机次数变化或开机时长回退时，认为设备已重启。
            if (force || boot >= 0L && job.bootCount >= 0L && boot != job.bootCount
                    || SystemClock.elapsedRealtime() < job.uptime) {
                // 只有当前固件版本与下发版本一致才算成功。
                String expected = job.command.infoListDTO.getFirmwareStore().getVersion();
                String actual = MacAddressUtils.getFirmwareVersion(context);
                // Both versions are trimmed before comparing. An empty expected version is never
                // confirmed, and the job then finishes as a failure that names the actual version.
                boolean confirmed = !TextUtils.isEmpty(expected)
                    && expected.trim().equals(actual.trim());
                finish(context, job.token, confirmed, confirmed
                    ? context.getString(R.string.dms_firmware_complete)
                    : context.getString(R.string.dms_firmware_unconfirmed_format, actual));
                return;
            }
        }
        // Submitted installs time out after 600000 ms (10 minutes) for APKs and 3600000 ms (1
        // hour) for firmware.
        long timeoutMs = job.command.downloadType == DownloadReportBean.TYPE_APK
            ? 10L * 60 * 1000
            : 60L * 60 * 1000;
        // A job that is already UNCERTAIN is not marked again. markInstallUncertain re-checks the
        // job under the lock and refuses a job that was never submitted.
        if (System.currentTimeMillis() - job.submittedAt > timeoutMs
                && !"UNCERTAIN".equals(job.phase)
                && markInstallUncertain(context, job, timeoutMs)) {
            Log.w(TAG, "升级结果确认超时，保留任务等待实际结果或重启核对 token=" + job.token);
        }
    }
}
