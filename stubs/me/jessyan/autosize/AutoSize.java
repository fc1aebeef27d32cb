/*
 * Stand-in for AndroidAutoSize (not served by the registries here). Screen-size adaptation is not
 * rebuilt: the call does nothing, and every screen lays out at plain dp.
 */
package me.jessyan.autosize;

import android.content.Context;

public final class AutoSize {
    private AutoSize() {
    }

    public static void initCompatMultiProcess(Context context) {
        // nothing to adapt: see the note at the top
    }
}
