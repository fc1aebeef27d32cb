/*
 * Stand-in for AndroidAutoSize (not served by the registries here). Screen-size adaptation is not
 * rebuilt: the call only records that the app asked for it, and every screen lays out at plain dp.
 */
package me.jessyan.autosize;

import android.content.Context;

public final class AutoSize {
    private static volatile boolean initialized;

    private AutoSize() {
    }

    public static void initCompatMultiProcess(Context context) {
        initialized = context != null;
    }
}
