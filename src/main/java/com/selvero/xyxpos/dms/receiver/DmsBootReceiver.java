/*
 * Restarts the DMS background service after the device finishes booting or after this app is
 * replaced by an update, and ignores every other action. goAsync keeps the broadcast open until
 * the starter invokes the finish callback, so the service start can run past onReceive.
 */
package com.selvero.xyxpos.dms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selvero.xyxpos.dms.service.DmsServiceStarter;

public class DmsBootReceiver extends BroadcastReceiver {

    private static final String TAG = "DmsBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent maps to an empty action, which matches neither constant and returns early.
        String action = intent == null ? "" : intent.getAction();
        if (!TextUtils.equals(Intent.ACTION_BOOT_COMPLETED, action)
                && !TextUtils.equals(Intent.ACTION_MY_PACKAGE_REPLACED, action)) {
            return;
        }
        Log.i(TAG, "收到DMS后台恢复广播 action=" + action);
        final PendingResult pendingResult = goAsync();
        DmsServiceStarter.start(context, action, pendingResult::finish);
    }
}
