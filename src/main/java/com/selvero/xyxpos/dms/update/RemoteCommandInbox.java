package com.selvero.xyxpos.dms.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.bean.push.PushBean;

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
}
