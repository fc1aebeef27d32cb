package com.fensarel.extmanager.util;

import android.util.Log;

/**
 * Logging helper of the extmanager SDK.
 */
public class MyLogUtils {
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
