/*
 * Lists permission kinds, each with a string key. The non-empty keys match the names of the
 * permission switch fields in DeviceInfoBean, such as remoteLog or remoteScreenShot.
 */
package com.selvero.xyxpos.dms.bean;

public enum PermissionType {
    PERMISSION_TYPE_DEVICE_INFO("remoteDeviceInfo"),
    PERMISSION_TYPE_LOGCAT_CHECK("remoteLog"),
    PERMISSION_TYPE_APK_ACTION("remoteApp"),
    PERMISSION_TYPE_VOICE_BRIGHT("remoteSoundIntensity"),
    PERMISSION_TYPE_REBOOT_ACTION("remoteRestart"),
    PERMISSION_TYPE_SCREEN_SHOT("remoteScreenShot"),
    PERMISSION_TYPE_ACCESS_INFO("remoteAccessoriesInfo"),
    PERMISSION_TYPE_REMORT_CONTROL("remoteOperation"),
    /**
     * These two kinds carry an empty key, unlike all the ones above.
     */
    PERMISSION_TYPE_EYE(""),
    PERMISSION_TYPE_VIDEO_RECORD("");

    private final String value;

    PermissionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
