/*
 * Commits an editor while guarding chosen keys. Their current values are snapshotted first and, if
 * the commit returns false or throws, written back with a second edit. The commit's result is
 * returned, and a thrown error is rethrown after the restore.
 */
package com.selvero.xyxpos.dms.update;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** 提交失败时把指定键恢复为提交前的内存值。 */
public final class JournalPreferences {

    private JournalPreferences() {}

    public static boolean commit(SharedPreferences preferences,
                                 SharedPreferences.Editor editor,
                                 String... preserveAllKeys) {
        // A key that is absent before the commit is stored as null, which restore turns into a
        // removal.
        Map<String, ?> before = preferences.getAll();
        Map<String, Object> snapshot = new HashMap<>();
        for (String key : preserveAllKeys) {
            Object value = before.get(key);
            // Sets are copied into a new HashSet so the snapshot does not share the instance held
            // by the map.
            if (value instanceof Set) value = new HashSet<>((Set<?>) value);
            snapshot.put(key, value);
        }
        boolean committed;
        try {
            committed = editor.commit();
        } catch (Throwable exc) {
            restore(preferences, snapshot);
            throw exc;
        }
        if (!committed) restore(preferences, snapshot);
        return committed;
    }

    private static void restore(SharedPreferences preferences, Map<String, Object> snapshot) {
        try {
            SharedPreferences.Editor restore = preferences.edit();
            for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
                Object value = entry.getValue();
                if (value == null) restore.remove(entry.getKey());
                else if (value instanceof Set) restore.putStringSet(entry.getKey(), (Set<String>) value);
                else if (value instanceof Integer) restore.putInt(entry.getKey(), (Integer) value);
                else if (value instanceof Long) restore.putLong(entry.getKey(), (Long) value);
                else if (value instanceof Float) restore.putFloat(entry.getKey(), (Float) value);
                else if (value instanceof Boolean) restore.putBoolean(entry.getKey(), (Boolean) value);
                else restore.putString(entry.getKey(), (String) value);
            }
            // A failed or throwing restore is logged and never thrown, so the caller still sees
            // the original commit result or exception.
            if (!restore.commit()) {
                Log.e("JournalPreferences", "恢复内存后磁盘仍不可写，保留原任务；keys=" + snapshot.keySet());
            }
        } catch (RuntimeException restoreExc) {
            Log.e("JournalPreferences", "恢复 journal 内存失败；keys=" + snapshot.keySet(), restoreExc);
        }
    }
}
