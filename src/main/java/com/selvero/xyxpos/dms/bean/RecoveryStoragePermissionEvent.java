/*
 * An immutable event that carries a single granted flag, fixed at construction and read through
 * isGranted.
 */
package com.selvero.xyxpos.dms.bean;

public final class RecoveryStoragePermissionEvent {

    private final boolean granted;

    public RecoveryStoragePermissionEvent(boolean granted) {
        this.granted = granted;
    }

    public boolean isGranted() {
        return granted;
    }
}
