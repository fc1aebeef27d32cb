/*
 * Parses journal bodies stored as a JSON array string into typed rows, and keeps any row that
 * fails decoding so it can be written back. Whole bodies that cannot be parsed are preserved under
 * a separate corrupt-bodies key. read fills the list with decoded rows and fills invalid with the
 * raw rejected items, and encode writes both back. The retain methods only put values into the
 * given editor, and each rejection goes through log.
 */
package com.selvero.xyxpos.dms.update;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.selvero.xyxpos.core.log.CoreLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/** 逐行解析 journal 正文；无法解析的行保留在 invalid 中，编码时原样写回。 */
final class JournalRows<T> extends ArrayList<T> {

    private static final String TAG = "DmsJournalRecords";
    /**
     * Holds raw array items that were not objects, or that the decoder rejected or returned null
     * for.
     */
    final List<Object> invalid = new ArrayList<>();

    interface Decoder<T> {
        T decode(JSONObject value);
    }

    static <T> JournalRows<T> read(SharedPreferences prefs, String key, Decoder<T> decoder) {
        JournalRows<T> rows = new JournalRows<>();
        Object raw = prefs.getAll().get(key);
        // A missing key or an unparsable body yields an empty list with nothing in invalid, so
        // encoding it would not carry the old body; retainBrokenBody covers that case.
        if (raw == null) return rows;
        JSONArray array;
        try {
            array = array(raw);
        } catch (RuntimeException exc) {
            log(key, raw, exc);
            return rows;
        }
        for (int index = 0; index < array.size(); index++) {
            Object item = array.get(index);
            try {
                if (!(item instanceof JSONObject)) {
                    throw new IllegalArgumentException("journal 行必须是对象");
                }
                T decoded = decoder.decode((JSONObject) item);
                if (decoded == null) {
                    throw new IllegalArgumentException("journal 行缺少必要字段");
                }
                rows.add(decoded);
            } catch (RuntimeException exc) {
                rows.invalid.add(item);
                log(key + "[" + index + "]", item, exc);
            }
        }
        return rows;
    }

    private static JSONArray array(Object value) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("journal 正文必须是 JSON 字符串");
        }
        Object parsed = JSON.parse((String) value);
        if (!(parsed instanceof JSONArray)) {
            throw new IllegalArgumentException("journal 正文必须是数组");
        }
        return (JSONArray) parsed;
    }

    static String encode(List<?> rows) {
        JSONArray out = new JSONArray();
        // Invalid items are written before valid ones, so their original positions relative to
        // valid rows are not kept. A plain List has no invalid items to add.
        if (rows instanceof JournalRows) out.addAll(((JournalRows<?>) rows).invalid);
        out.addAll(rows);
        // WriteMapNullValue keeps null-valued fields in the output instead of dropping them.
        return JSON.toJSONString(out, SerializerFeature.WriteMapNullValue);
    }

    static String corruptKey(String key) {
        return key + "CorruptBodies";
    }

    static void retainBrokenBody(SharedPreferences prefs,
                                 SharedPreferences.Editor editor,
                                 String key) {
        Object raw = prefs.getAll().get(key);
        if (raw == null) return;
        try {
            // Parsing serves only as a test: a body that fails array() is copied aside, and a
            // valid or missing one changes nothing.
            array(raw);
        } catch (RuntimeException exc) {
            retainCorruptBody(prefs, editor, key, raw);
        }
    }

    static void retainCorruptBody(SharedPreferences prefs,
                                  SharedPreferences.Editor editor,
                                  String key,
                                  Object raw) {
        JSONArray bodies;
        Object existing = prefs.getAll().get(corruptKey(key));
        try {
            // If the corrupt-bodies value is itself unreadable, it becomes the first element of a
            // fresh array so it is not lost.
            bodies = existing == null ? new JSONArray() : array(existing);
        } catch (RuntimeException exc) {
            log(corruptKey(key), existing, exc);
            bodies = new JSONArray();
            bodies.add(existing);
        }
        // contains compares by equals, so saving the same raw body twice stores it only once.
        if (!bodies.contains(raw)) bodies.add(raw);
        editor.putString(corruptKey(key), JSON.toJSONString(bodies, SerializerFeature.WriteMapNullValue));
    }

    static boolean requiredText(JSONObject row, String key) {
        Object value = row.get(key);
        return value instanceof String && !TextUtils.isEmpty((String) value);
    }

    /**
     * Absent or null keys pass; only a present non-string value fails.
     */
    static boolean optionalText(JSONObject row, String... keys) {
        for (String key : keys) {
            Object value = row.get(key);
            if (value != null && !(value instanceof String)) return false;
        }
        return true;
    }

    static void log(String key, Object raw, RuntimeException exc) {
        CoreLogger.e(TAG, "journal 保留异常记录 key=" + key, exc);
        StringWriter writer = new StringWriter();
        exc.printStackTrace(new PrintWriter(writer));
        // Strings are logged as stored; other values are serialized to JSON with their nulls kept.
        String body = raw instanceof String ? (String) raw
                : JSON.toJSONString(raw, SerializerFeature.WriteMapNullValue);
        CoreLogger.network(TAG, "journal key=" + key + " raw=" + body + '\n' + writer, "", true);
    }
}
