/*
 * Records a boot baseline as JSON and later decides whether the device has rebooted since that
 * baseline was taken. capture stores the event id, the system boot count and the time since boot.
 * hasBootChanged parses that string, throws IllegalStateException on malformed input, and compares
 * the current values against it. Each negative answer is logged to the network log with a reason,
 * and an unreadable boot count is stored as -1 so that the uptime comparison decides instead.
 */
package com.selvero.xyxpos.dms.util;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.selvero.xyxpos.core.log.CoreLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

final class PowerBootState {
    private static final String TAG = "PowerBootState";

    private PowerBootState() {
    }

    /**
     * The ordered JSONObject keeps the keys in insertion order; hasBootChanged reads them back by
     * these exact names.
     */
    static String capture(Context context, String eventId) {
        JSONObject value = new JSONObject(true);
        value.put("eventId", eventId);
        value.put("bootCount", bootCount(context, eventId));
        value.put("uptime", SystemClock.elapsedRealtime());
        return value.toJSONString();
    }

    static boolean hasBootChanged(Context context, String eventId, String baselineJson) {
        if (baselineJson == null || baselineJson.isEmpty()) {
            unconfirmed(eventId, baselineJson, "missing-baseline");
            return false;
        }
        Object parsed = JSON.parse(baselineJson);
        if (!(parsed instanceof JSONObject)) {
            throw new IllegalStateException("Power boot baseline must be an object");
        }
        JSONObject baseline = (JSONObject) parsed;
        Object baselineEventId = baseline.get("eventId");
        Object baselineBootCount = baseline.get("bootCount");
        Object baselineUptime = baseline.get("uptime");
        if (!(baselineEventId instanceof String)
                || !integer(baselineBootCount)
                || !integer(baselineUptime)) {
            throw new IllegalStateException("Power boot baseline has invalid field types");
        }
        long bootCount = ((Number) baselineBootCount).longValue();
        long uptime = ((Number) baselineUptime).longValue();
        // -1 is the marker for an unreadable boot count, and Settings.Global.getInt cannot return
        // more than Integer.MAX_VALUE, so anything outside that range, or a negative uptime,
        // cannot have come from capture.
        if (bootCount < -1 || bootCount > Integer.MAX_VALUE || uptime < 0) {
            throw new IllegalStateException("Power boot baseline has invalid counter values");
        }
        // A baseline taken for another event is not compared, so a reboot is not credited to the
        // wrong event.
        if (!eventId.equals(baselineEventId)) {
            unconfirmed(eventId, baselineJson, "different-event");
            return false;
        }
        long currentBootCount = bootCount(context, eventId);
        // When both counts are known, a higher count means a reboot: 12 then 13 gives true.
        // Otherwise elapsedRealtime, which restarts at boot, decides: a baseline uptime of 500000
        // and a current 20000 gives true, because the clock could only have gone back through a
        // restart.
        boolean changed = bootCount >= 0 && currentBootCount >= 0
                ? currentBootCount > bootCount
                : SystemClock.elapsedRealtime() < uptime;
        if (!changed) {
            unconfirmed(eventId, baselineJson, "no-boot-change");
        }
        return changed;
    }

    /**
     * fastjson yields Integer for small whole numbers and Long for larger ones, so both are
     * accepted; a fractional or quoted number fails here.
     */
    private static boolean integer(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    /**
     * Returns -1 when the setting is absent (the getInt default) or when reading it throws. A
     * failure is logged with its stack trace and event id, and the -1 sends hasBootChanged to the
     * uptime check.
     */
    private static long bootCount(Context context, String eventId) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException exception) {
            CoreLogger.e(TAG, "读取系统启动计数失败，保留运行时长核对能力", exception);
            JSONObject diagnostic = new JSONObject(true);
            diagnostic.put("eventId", eventId);
            StringWriter stringWriter = new StringWriter();
            exception.printStackTrace(new PrintWriter(stringWriter));
            CoreLogger.network(TAG, diagnostic.toJSONString() + "\n" + stringWriter, "", true);
            return -1;
        }
    }

    /**
     * Logs why a boot change was not confirmed; WriteMapNullValue keeps the baseline key in the
     * log even when it is null.
     */
    private static void unconfirmed(String eventId, String baselineJson, String reason) {
        JSONObject item = new JSONObject(true);
        item.put("eventId", eventId);
        item.put("reason", reason);
        item.put("baseline", baselineJson);
        CoreLogger.network(TAG, JSON.toJSONString(item, SerializerFeature.WriteMapNullValue), "", true);
    }
}
