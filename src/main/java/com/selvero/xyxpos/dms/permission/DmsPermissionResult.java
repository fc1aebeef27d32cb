package com.selvero.xyxpos.dms.permission;

/**
 * Event carrying one permission and whether it was granted, posted by
 * DmsPermissionRequests.complete.
 */
public final class DmsPermissionResult { public final DmsSystemPermission permission; public final boolean granted; public DmsPermissionResult(DmsSystemPermission permission, boolean granted) { this.permission = permission; this.granted = granted; } }
