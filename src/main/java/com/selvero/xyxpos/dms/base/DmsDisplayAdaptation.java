package com.selvero.xyxpos.dms.base;

/**
 * The screen-size adaptation of the DMS screens. The AutoSize stand-in adapts nothing, so every
 * screen lays out at plain dp and there is nothing to set; safe in every process.
 */
public final class DmsDisplayAdaptation {

    private DmsDisplayAdaptation() {
    }

    public static void configure() {
    }
}
