/*
 * Three states for the result of a remote action, each with a string value that equals its own
 * constant name.
 */
package com.selvero.xyxpos.dms.bean;

public enum RemoteStatus {

    INIT("INIT"),
    SUCCESS("SUCCESS"),
    FAIL("FAIL");

    private String value;

    RemoteStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
