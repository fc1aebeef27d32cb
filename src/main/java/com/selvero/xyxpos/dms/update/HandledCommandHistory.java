/*
 * Keeps the identities of finished pushes. It loads them from a string set under "handled" and a
 * JSON array under "handledOrder", answers membership checks, and writes both keys back through a
 * caller's editor. Each stored form is read separately. A wrong type, bad JSON or a non-string
 * entry marks that form broken and logs it, while its readable entries still load. When a form is
 * broken, remember copies its raw value aside before overwriting the key.
 */
package com.selvero.xyxpos.dms.update;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 已完成推送身份历史。 */
final class HandledCommandHistory {

    /**
     * Insertion order is recency: the oldest identity comes first and is the first one trimmed.
     */
    private final LinkedHashSet<String> identities = new LinkedHashSet<>();
    private final Object setSource;
    private final Object orderSource;
    private boolean brokenSet;
    private boolean brokenOrder;

    private HandledCommandHistory(SharedPreferences preferences) {
        Map<String, ?> values = preferences.getAll();
        setSource = values.get("handled");
        orderSource = values.get("handledOrder");
        if (setSource != null) {
            try {
                if (!(setSource instanceof Set)) {
                    throw new IllegalArgumentException("完成身份历史必须是字符串集合");
                }
                int index = 0;
                // Set entries load first and array entries after, and addIdentity moves a repeated
                // entry to the end. So the saved array's order decides recency for the identities
                // it holds, and identities found only in the set count as oldest.
                for (Object item : (Set<?>) setSource) {
                    if (!addIdentity(item, "handled", index++)) brokenSet = true;
                }
            } catch (RuntimeException exc) {
                brokenSet = true;
                JournalRows.log("handled", setSource, exc);
            }
        }
        if (orderSource != null) {
            try {
                if (!(orderSource instanceof String)) {
                    throw new IllegalArgumentException("完成顺序历史必须是 JSON 字符串");
                }
                Object parsed = JSON.parse((String) orderSource);
                if (!(parsed instanceof JSONArray)) {
                    throw new IllegalArgumentException("完成顺序历史必须是数组");
                }
                JSONArray array = (JSONArray) parsed;
                for (int index = 0; index < array.size(); index++) {
                    if (!addIdentity(array.get(index), "handledOrder", index)) brokenOrder = true;
                }
            } catch (RuntimeException exc) {
                brokenOrder = true;
                JournalRows.log("handledOrder", orderSource, exc);
            }
        }
    }

    static HandledCommandHistory read(SharedPreferences preferences) {
        return new HandledCommandHistory(preferences);
    }

    private boolean addIdentity(Object value, String source, int index) {
        if (value instanceof String && !TextUtils.isEmpty((String) value)) {
            // Removing before adding moves an existing identity to the newest position instead of
            // leaving it where it was first seen.
            identities.remove(value);
            identities.add((String) value);
            return true;
        }
        JournalRows.log(source + "[" + index + "]", value,
                new IllegalArgumentException("完成身份必须是非空字符串，不转换数字或对象"));
        return false;
    }

    boolean contains(String identity) { return identities.contains(identity); }

    SharedPreferences.Editor remember(SharedPreferences preferences, SharedPreferences.Editor editor, String identity) {
        identities.remove(identity);
        identities.add(identity);
        List<String> ordered = new ArrayList<>(identities);
        while (ordered.size() > 100) ordered.remove(0);
        // The raw bad value is saved under its corrupt-bodies key before the put below replaces
        // it.
        if (brokenSet) JournalRows.retainCorruptBody(preferences, editor, "handled", setSource);
        if (brokenOrder) JournalRows.retainCorruptBody(preferences, editor, "handledOrder", orderSource);
        // The editor is returned uncommitted, so the caller decides when both keys are written.
        return editor.putStringSet("handled", new HashSet<>(ordered))
                .putString("handledOrder", JSON.toJSONString(ordered));
    }
}
