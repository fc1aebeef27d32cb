/*
 * Validates incoming system-API push actions and throws IllegalArgumentException naming the first
 * offending field. validate() checks the action type, parses eventData as a JSON object, and
 * requires an exact key set and schemaVersion 1. It then returns null for the capabilities query,
 * or resolves a SystemConfigOperation and checks its parameters case by case. Each helper enforces
 * one field rule through require(); number() accepts only Integer or Long, so decimals and quoted
 * numbers fail.
 */
package com.selvero.xyxpos.dms.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.selvero.xyxpos.dms.bean.push.DeviceActionParams;
import com.selvero.xyxpos.dms.bean.push.RemoteAssetMetadata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;

public final class SystemPushProtocol {
    public static final String UNAVAILABLE = "SYSAPI_UNAVAILABLE";
    public static final String RESERVED = "SYSAPI_ADAPTER_NOT_READY";
    public static final String INVALID = "SYSAPI_INVALID_PARAMS";

    private SystemPushProtocol() {
    }

    public static boolean isAction(String actionType) {
        return DeviceActionParams.ACTION_DEVICE_SYSAPI_CAPABILITIES.getAction().equals(actionType)
                || DeviceActionParams.ACTION_DEVICE_SYSAPI_CONFIG.getAction().equals(actionType);
    }

    public static SystemConfigOperation validate(String actionType, String target,
                                                 String eventData) {
        require(isAction(actionType), "action");
        // Length is counted in chars and capped at 16384; blank or null data fails before parsing.
        require(eventData != null && !eventData.trim().isEmpty() && eventData.length() <= 16 * 1024, "eventData");
        JSONObject event;
        try {
            // SafeMode turns off fastjson's autoType, and any parse error is rethrown as an
            // eventData failure.
            Object parsed = JSON.parse(eventData, Feature.SafeMode);
            // Arrays or scalars at the top level are rejected.
            require(parsed instanceof JSONObject, "eventData");
            event = (JSONObject) parsed;
        } catch (RuntimeException parseFailure) {
            throw new IllegalArgumentException("eventData", parseFailure);
        }
        boolean query = DeviceActionParams.ACTION_DEVICE_SYSAPI_CAPABILITIES.getAction()
                .equals(actionType);
        // Exact key match: a missing key and an extra key both fail.
        keys(event, "eventData", query
                ? new String[]{"schemaVersion"}
                : new String[]{"schemaVersion", "operation", "parameters"});
        require(number(event.get("schemaVersion"), "schemaVersion") == 1L, "schemaVersion");
        if (query) {
            // The capabilities query takes no target; null or empty passes.
            noTarget(target);
            return null;
        }
        SystemConfigOperation operation;
        try {
            // A null or non-string operation, or an unknown or wrongly cased name, all surface as
            // an operation failure.
            operation = SystemConfigOperation.valueOf((String) event.get("operation"));
        } catch (RuntimeException invalidOperation) {
            throw new IllegalArgumentException("operation", invalidOperation);
        }
        require(event.get("parameters") instanceof JSONObject, "parameters");
        JSONObject parameters = (JSONObject) event.get("parameters");
        if (operation == SystemConfigOperation.BOOT_ANIMATION_SET
                || operation == SystemConfigOperation.BOOT_VIDEO_SET) {
            // Only the two asset-setting operations take a target, which must be 1 to 20 ASCII
            // digits.
            require(target != null && target.matches("[0-9]{1,20}"), "targetId");
        } else {
            noTarget(target);
        }
        switch (operation) {
            case SCREEN_ROTATION: {
                keys(parameters, "parameters", "displayId", "rotationDegrees");
                display(parameters);
                long degrees = number(parameters.get("rotationDegrees"), "rotationDegrees");
                // Only quarter turns are accepted; 45 or -90 fail.
                require(degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270, "rotationDegrees");
                break;
            }
            case SCREEN_DENSITY:
                keys(parameters, "parameters", "displayId", "densityDpi");
                display(parameters);
                // densityDpi must lie between 72 and 640 inclusive.
                range(parameters, "densityDpi", 72, 640);
                break;
            case SCREEN_SIZE:
                keys(parameters, "parameters", "displayId", "width", "height");
                display(parameters);
                long width = range(parameters, "width", 128, 8192);
                long height = range(parameters, "height", 128, 8192);
                // Each side is at most 8192 and the product is capped at 16777216, so 4096 x 4096
                // passes but 8192 x 4096 does not.
                require(width * height <= 16777216L, "width/height");
                break;
            case TIMING_SWITCH: {
                keys(parameters, "parameters", "repeatDays", "bootupTime", "shutdownTime");
                long days = range(parameters, "repeatDays", 0, 127);
                String boot = clock(parameters.get("bootupTime"), "bootupTime");
                String shutdown = clock(parameters.get("shutdownTime"), "shutdownTime");
                // repeatDays 0 needs both times empty; otherwise at least one time must be set, so
                // 5 with two empty times fails.
                require(days == 0 ? boot.isEmpty() && shutdown.isEmpty() : !boot.isEmpty() || !shutdown.isEmpty(),
                        "repeatDays/times");
                // Equal boot and shutdown times fail unless boot is empty; two empty strings pass
                // this check.
                require(boot.isEmpty() || !boot.equals(shutdown), "bootupTime/shutdownTime");
                break;
            }
            case TIME_SETTINGS:
                keys(parameters, "parameters", "timeZone", "autoTime", "autoTimeZone", "use24Hour");
                // The zone must be one of Java's available IDs; the set is rebuilt on each call.
                require(parameters.get("timeZone") instanceof String
                        && new HashSet<>(Arrays.asList(TimeZone.getAvailableIDs()))
                        .contains(parameters.get("timeZone")), "timeZone");
                bool(parameters, "autoTime");
                bool(parameters, "autoTimeZone");
                bool(parameters, "use24Hour");
                break;
            case TIME_SET: {
                keys(parameters, "parameters", "epochMillis");
                Object value = parameters.get("epochMillis");
                // epochMillis arrives as a 12 or 13 digit decimal string, so parseLong cannot
                // overflow; the value must then lie within fixed bounds.
                require(value instanceof String && ((String) value).matches("[0-9]{12,13}"), "epochMillis");
                long epochMillis = Long.parseLong((String) value);
                require(epochMillis >= 946684800000L && epochMillis <= 4102444799999L, "epochMillis");
                break;
            }
            case SYSTEM_BARS:
                keys(parameters, "parameters", "showNavigationBar", "showStatusBar", "showQuickSettings");
                bool(parameters, "showNavigationBar");
                bool(parameters, "showStatusBar");
                bool(parameters, "showQuickSettings");
                break;
            case LAUNCHER:
                keys(parameters, "parameters", "packageName", "disableLauncher3");
                packageName(parameters);
                bool(parameters, "disableLauncher3");
                break;
            case AUTORUN_APP:
                keys(parameters, "parameters", "packageName");
                packageName(parameters);
                break;
            case BOOT_ANIMATION_SET:
            case BOOT_VIDEO_SET:
                // Animations take only asset; videos also take showTime and volumePercent.
                keys(parameters, "parameters", operation == SystemConfigOperation.BOOT_ANIMATION_SET
                        ? new String[]{"asset"} : new String[]{"asset", "showTime", "volumePercent"});
                require(parameters.get("asset") instanceof JSONObject, "asset");
                JSONObject asset = (JSONObject) parameters.get("asset");
                keys(asset, "asset", "url", "sha256", "size");
                // The second argument is 50 x 1024 x 1024 for animations and 100 x 1024 x 1024 for
                // videos.
                RemoteAssetMetadata.validate(asset, operation == SystemConfigOperation.BOOT_ANIMATION_SET
                        ? 50L * 1024L * 1024L : 100L * 1024L * 1024L);
                if (operation == SystemConfigOperation.BOOT_VIDEO_SET) {
                    require("UNTIL_BOOT_COMPLETE".equals(parameters.get("showTime"))
                            || "PLAY_FULL".equals(parameters.get("showTime")), "showTime");
                    range(parameters, "volumePercent", 0, 100);
                }
                break;
            case BOOT_ANIMATION_RESET:
            case BOOT_VIDEO_RESET:
                // Resets take an empty parameters object.
                keys(parameters, "parameters");
                break;
            default:
        }
        return operation;
    }

    /**
     * Requires at least two dot-separated segments, each starting with a letter, up to 255 chars
     * in all: a.b passes, launcher fails.
     */
    private static void packageName(JSONObject parameters) {
        Object value = parameters.get("packageName");
        require(value instanceof String && ((String) value).length() <= 255
                && ((String) value).matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"),
                "packageName");
    }

    /**
     * Empty or 24-hour HH:mm: 09:30 and 23:59 pass, 9:30 and 24:00 fail.
     */
    private static String clock(Object value, String field) {
        require(value instanceof String && (((String) value).isEmpty()
                || ((String) value).matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")), field);
        return (String) value;
    }

    /**
     * displayId rule shared by the three screen operations.
     */
    private static void display(JSONObject parameters) {
        range(parameters, "displayId", 0, 1);
    }

    private static void noTarget(String target) {
        require(target == null || target.isEmpty(), "targetId");
    }

    /**
     * Only real JSON booleans pass; the string true fails.
     */
    private static void bool(JSONObject parameters, String field) {
        require(parameters.get(field) instanceof Boolean, field);
    }

    private static long range(JSONObject parameters, String field, long min, long max) {
        long value = number(parameters.get(field), field);
        require(value >= min && value <= max, field);
        return value;
    }

    /**
     * Runs before any range check, so a missing field fails here as a non-number.
     */
    private static long number(Object value, String field) {
        require(value instanceof Integer || value instanceof Long, field);
        return ((Number) value).longValue();
    }

    /**
     * Comparing sets ignores key order; with no names given, the object must be empty.
     */
    private static void keys(JSONObject object, String field, String... names) {
        require(object.keySet().equals(new HashSet<>(Arrays.asList(names))), field);
    }

    private static void require(boolean valid, String field) {
        if (!valid) throw new IllegalArgumentException(field);
    }
}
