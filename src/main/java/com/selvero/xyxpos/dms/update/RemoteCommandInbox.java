package com.selvero.xyxpos.dms.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.bean.push.PushBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps every pushed command on disk until it has been run, so a command survives a crash or a
 * restart between its arrival and its result. Commands are kept one a key, by event id.
 */
public final class RemoteCommandInbox {

    private RemoteCommandInbox() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("remote_command_inbox", Context.MODE_PRIVATE);
    }

    /**
     * Stores the command before returning, and throws when it cannot. A command that the update
     * journal has already handled, or that its active job holds, is not stored again.
     */
    public static void received(Context context, PushBean push) {
        String eventId = push.getEventId();
        if (UpdateJournal.isHandled(context, eventId)
                || UpdateJournal.activeRecord(context).protects(push)) {
            return;
        }
        String key = TextUtils.isEmpty(eventId) ? UUID.randomUUID().toString() : eventId;
        SharedPreferences preferences = preferences(context);
        if (!JournalPreferences.commit(preferences,
                preferences.edit().putString(key, JSON.toJSONString(push)), key)) {
            throw new IllegalStateException(context.getString(R.string.dms_update_storage_failed));
        }
    }

    /**
     * The commands stored and not yet run, as DMSActionService finds them when it starts. A row that
     * no longer parses is skipped.
     */
    public static List<PushBean> pending(Context context) {
        List<PushBean> commands = new ArrayList<>();
        for (Object value : preferences(context).getAll().values()) {
            try {
                commands.add(JSON.parseObject((String) value, PushBean.class));
            } catch (RuntimeException unreadable) {
                // Kept on disk; it is not run.
            }
        }
        return commands;
    }

    /**
     * Drops the stored copy of a command once its result is kept by the journal. Rows are matched
     * by their JSON, so a command stored under a generated key is found too.
     */
    public static void remove(Context context, PushBean push) {
        String json = JSON.toJSONString(push);
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> row : preferences.getAll().entrySet()) {
            if (json.equals(row.getValue())) {
                editor.remove(row.getKey());
            }
        }
        editor.commit();
    }
}
