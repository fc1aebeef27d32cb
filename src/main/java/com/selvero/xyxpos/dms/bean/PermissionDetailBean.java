/*
 * Holds one permission row's data for PermissionCheckAdapter. Type, icon, name and detail are
 * fixed at construction. Only openStatus can change, letting a row be updated in place and then
 * redrawn by the adapter.
 */
package com.selvero.xyxpos.dms.bean;

/**
 * One row of the permission list: its type, icon, texts and current status.
 */
public class PermissionDetailBean {

    private final PermissionType permissionType;
    /**
     * A drawable resource id; the adapter passes it to setImageResource.
     */
    private final int permissionIcon;
    private final String permissionName;
    private final String permissionDetail;
    /**
     * Non-final so a status change can be written into the same bean, which the adapter shows on
     * its next bind.
     */
    private OpenStatus openStatus;

    public PermissionDetailBean(PermissionType permissionType, int permissionIcon, String permissionName,
                                String permissionDetail, OpenStatus openStatus) {
        this.permissionType = permissionType;
        this.permissionIcon = permissionIcon;
        this.permissionName = permissionName;
        this.permissionDetail = permissionDetail;
        this.openStatus = openStatus;
    }

    public PermissionType getPermissionType() {
        return permissionType;
    }

    public int getPermissionIcon() {
        return permissionIcon;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getPermissionDetail() {
        return permissionDetail;
    }

    public OpenStatus getOpenStatus() {
        return openStatus;
    }

    public void setOpenStatus(OpenStatus openStatus) {
        this.openStatus = openStatus;
    }
}
