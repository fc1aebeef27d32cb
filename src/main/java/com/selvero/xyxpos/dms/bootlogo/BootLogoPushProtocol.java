/*
 * Validates boot logo set and reset commands. The action must be one of the two boot logo actions,
 * and the event data must parse to a JSON object with an exact key set. A set command also needs a
 * numeric target id and a fully checked image asset. Any failure throws IllegalArgumentException
 * whose message names the offending field.
 */
package com.selvero.xyxpos.dms.bootlogo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.selvero.xyxpos.dms.bean.push.DeviceActionParams;
import com.selvero.xyxpos.dms.bean.push.RemoteAssetMetadata;

import java.util.Arrays;
import java.util.HashSet;

public final class BootLogoPushProtocol {
    public static final String ADAPTER_NOT_READY = "BOOT_LOGO_ADAPTER_NOT_READY";
    public static final long MAX_ASSET_BYTES = 20L * 1024L * 1024L;
    public static final String INVALID_PARAMETERS = "BOOT_LOGO_INVALID_PARAMS";

    private BootLogoPushProtocol() {}

    public static boolean isAction(final String action) {
        return DeviceActionParams.ACTION_DEVICE_BOOT_LOGO_SET.getAction().equals(action)
                || DeviceActionParams.ACTION_DEVICE_BOOT_LOGO_RESET.getAction().equals(action);
    }

    public static void validate(final String action, final String targetId, final String rawEventData) {
        require(isAction(action), "action");
        require(rawEventData != null && !rawEventData.trim().isEmpty() && rawEventData.length() <= 16384, "eventData");
        final JSONObject body;
        try {
            final Object parsed = JSON.parse(rawEventData, Feature.SafeMode);
            require(parsed instanceof JSONObject, "eventData");
            body = (JSONObject) parsed;
        } catch (RuntimeException ex) {
            // A require failure inside the try is itself a RuntimeException, so it is caught here
            // and rethrown with the same "eventData" message.
            throw new IllegalArgumentException("eventData", ex);
        }
        final boolean set = DeviceActionParams.ACTION_DEVICE_BOOT_LOGO_SET.getAction().equals(action);
        // Key sets must match exactly, so a set body with an extra key, or a reset body that
        // includes asset, fails as "eventData" before any value is checked.
        keys(body, "eventData", set
                ? new String[]{"schemaVersion", "screen", "asset"}
                : new String[]{"schemaVersion", "screen"});
        require(integer(body.get("schemaVersion"), "schemaVersion") == 1L, "schemaVersion");
        require("PRIMARY".equals(body.get("screen")), "screen");
        if (!set) {
            // A reset takes no target, so any non-empty targetId is rejected.
            require(targetId == null || targetId.isEmpty(), "targetId");
            return;
        }
        // Target ids are 1 to 20 ASCII digits: "42" passes, while "" or "4a" fails.
        require(targetId != null && targetId.matches("[0-9]{1,20}"), "targetId");
        require(body.get("asset") instanceof JSONObject, "asset");
        final JSONObject asset = (JSONObject) body.get("asset");
        keys(asset, "asset", "url", "sha256", "size", "format", "width", "height");
        RemoteAssetMetadata.validate(asset, MAX_ASSET_BYTES);
        require(new HashSet<>(Arrays.asList("BMP", "PNG", "JPEG")).contains(asset.get("format")), "asset.format");
        final long width = integer(asset.get("width"), "asset.width");
        final long height = integer(asset.get("height"), "asset.height");
        require(width > 0 && width <= 8192, "asset.width");
        require(height > 0 && height <= 8192, "asset.height");
        // Each side is at most 8192, so the long product cannot overflow; 4096 x 4096 = 16777216
        // passes, while 8192 x 4096 fails.
        require(width * height <= 16L * 1024L * 1024L, "asset.width/height");
    }

    /**
     * Accepts only Integer or Long, so a schemaVersion of 1.0 fails even though its value equals
     * 1.
     */
    private static long integer(final Object value, final String field) {
        require(value instanceof Integer || value instanceof Long, field);
        return ((Number) value).longValue();
    }

    private static void keys(final JSONObject object, final String field, final String... names) {
        require(object.keySet().equals(new HashSet<>(Arrays.asList(names))), field);
    }

    private static void require(final boolean condition, final String field) {
        if (!condition) {
            throw new IllegalArgumentException(field);
        }
    }
}
