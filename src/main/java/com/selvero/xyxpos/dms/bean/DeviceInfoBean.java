/*
 * Holds settings for one device: a serial number, a factory-reset number, a set of
 * remote-permission switches and partner details, all read and written through getters and
 * setters. Every switch is a primitive boolean that defaults to false, except the accessories-info
 * switch. That one is a nullable Boolean, so a missing setting can be told apart from an explicit
 * false. When it is unset, isRemoteAccessoriesInfo works out a value from eight other switches,
 * and hasRemoteAccessoriesInfoConfig says which case applies.
 */
package com.selvero.xyxpos.dms.bean;

public class DeviceInfoBean {

    private Long id;
    private String deviceSn;
    private int factoryReset;
    private boolean remoteApp;
    /**
     * Nullable on purpose: null means there is no explicit value and the getter works one out
     * instead. Any non-null value overrides that result.
     */
    private Boolean remoteAccessoriesInfo;
    private boolean remoteDeviceInfo;
    private boolean remoteLog;
    private boolean remoteSoundIntensity;
    private boolean remoteRestart;
    private boolean remoteShutdown;
    private boolean remoteFactoryReset;
    private boolean remoteScreenShot;
    /**
     * Not one of the switches the accessories-info fallback checks, so it has no effect on
     * isRemoteAccessoriesInfo.
     */
    private boolean remoteOperation;
    private String partnerName;
    private PartnerInfoBean partnerInfo;



    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public int getFactoryReset() {
        return factoryReset;
    }


    public void setFactoryReset(int factoryReset) {
        this.factoryReset = factoryReset;
    }

    public boolean isRemoteApp() {
        return remoteApp;
    }

    public void setRemoteApp(boolean remoteApp) {
        this.remoteApp = remoteApp;
    }

    /**
     * Returns the stored value when one is set. Otherwise it returns true only if all eight listed
     * switches are true. For example, with the field null and every switch true except remoteLog,
     * the result is false. Setting the field to true makes the result true whatever the switches
     * hold.
     */
    public boolean isRemoteAccessoriesInfo() {
        if (remoteAccessoriesInfo != null) {
            return Boolean.TRUE.equals(remoteAccessoriesInfo);
        }
        return remoteApp
                && remoteDeviceInfo
                && remoteLog
                && remoteSoundIntensity
                && remoteRestart
                && remoteShutdown
                && remoteFactoryReset
                && remoteScreenShot;
    }

    /**
     * Passing null clears the explicit value and brings back the worked-out result.
     */
    public void setRemoteAccessoriesInfo(Boolean remoteAccessoriesInfo) {
        this.remoteAccessoriesInfo = remoteAccessoriesInfo;
    }

    /**
     * Lets callers tell an explicit setting from a worked-out one. isRemoteAccessoriesInfo returns
     * false both for an explicit false and for a failed fallback.
     */
    public boolean hasRemoteAccessoriesInfoConfig() {
        return remoteAccessoriesInfo != null;
    }

    public boolean isRemoteDeviceInfo() {
        return remoteDeviceInfo;
    }

    public void setRemoteDeviceInfo(boolean remoteDeviceInfo) {
        this.remoteDeviceInfo = remoteDeviceInfo;
    }

    public boolean isRemoteLog() {
        return remoteLog;
    }

    public void setRemoteLog(boolean remoteLog) {
        this.remoteLog = remoteLog;
    }

    public boolean isRemoteSoundIntensity() {
        return remoteSoundIntensity;
    }

    public void setRemoteSoundIntensity(boolean remoteSoundIntensity) {
        this.remoteSoundIntensity = remoteSoundIntensity;
    }

    public boolean isRemoteRestart() {
        return remoteRestart;
    }

    public void setRemoteRestart(boolean remoteRestart) {
        this.remoteRestart = remoteRestart;
    }

    public boolean isRemoteShutdown() {
        return remoteShutdown;
    }

    public void setRemoteShutdown(boolean remoteShutdown) {
        this.remoteShutdown = remoteShutdown;
    }

    public boolean isRemoteFactoryReset() {
        return remoteFactoryReset;
    }

    public void setRemoteFactoryReset(boolean remoteFactoryReset) {
        this.remoteFactoryReset = remoteFactoryReset;
    }

    public boolean isRemoteScreenShot() {
        return remoteScreenShot;
    }

    public void setRemoteScreenShot(boolean remoteScreenShot) {
        this.remoteScreenShot = remoteScreenShot;
    }

    public boolean getRemoteOperation() {
        return remoteOperation;
    }

    public void setRemoteOperation(boolean remoteOperation) {
        this.remoteOperation = remoteOperation;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public PartnerInfoBean getPartnerInfo() {
        return partnerInfo;
    }

    public void setPartnerInfo(PartnerInfoBean partnerInfo) {
        this.partnerInfo = partnerInfo;
    }
}
