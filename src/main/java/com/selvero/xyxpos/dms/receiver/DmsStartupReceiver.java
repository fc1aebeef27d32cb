/*
 * Starts the DMS service when the main app sends the start-DMS action, passing "app_start" as the
 * reason. goAsync holds the broadcast open until the starter calls finish.
 */
package com.selvero.xyxpos.dms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selvero.xyxpos.dms.service.DmsServiceStarter;

/**
 * Handles the main app's request to start DMS.
 */
public class DmsStartupReceiver extends BroadcastReceiver {

    private static final String TAG = "DmsStartupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields an empty action, which the check below drops.
        String action = intent == null ? "" : intent.getAction();
        if (!TextUtils.equals("com.selvero.xyxpos.dms.action.START_DMS", action)) return;
        Log.i(TAG, "收到主应用DMS启动请求");
        final PendingResult pendingResult = goAsync();
        DmsServiceStarter.start(context, "app_start", pendingResult::finish);
    }
}
