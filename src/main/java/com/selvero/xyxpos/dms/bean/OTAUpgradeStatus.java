/*
 * Lists OTA upgrade states, each paired with a string from getValue. OTA_INSTALLING maps to
 * "UPGRADING" rather than to its own name.
 */
package com.selvero.xyxpos.dms.bean;

public enum OTAUpgradeStatus {

    OTA_INIT("INIT"),
    OTA_DOWNLOADING("DOWNLOADING"),
    OTA_INSTALLING("UPGRADING"),
    OTA_SUCCESS("SUCCESS"),
    OTA_FAIL("FAIL");

    private String value;

    OTAUpgradeStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
