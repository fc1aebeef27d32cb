/*
 * An immutable event that carries a single enabled flag, fixed at construction; the class itself
 * is not declared final.
 */
package com.selvero.xyxpos.dms.bean;

public class RemoteMaintenanceStateEvent {

    private final boolean enabled;

    public RemoteMaintenanceStateEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
