/*
 * Names the system configuration operations that push validation accepts and capability snapshots
 * list as reserved.
 */
package com.selvero.xyxpos.dms.system;

public enum SystemConfigOperation {
    SCREEN_ROTATION,
    SCREEN_DENSITY,
    SCREEN_SIZE,
    TIMING_SWITCH,
    TIME_SETTINGS,
    TIME_SET,
    SYSTEM_BARS,
    LAUNCHER,
    AUTORUN_APP,
    BOOT_ANIMATION_SET,
    BOOT_ANIMATION_RESET,
    BOOT_VIDEO_SET,
    BOOT_VIDEO_RESET
}
