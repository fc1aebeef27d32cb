/*
 * A mutable holder of one app's details, filled field by field through setters. Until a setter
 * runs, fields read null, 0 or false. No setter checks, trims or converts its value.
 */
package com.selvero.xyxpos.dms.bean.appinfo;

/**
 * One installed app as reported to appReport.
 */
public class AppInfo {

    private String name;
    private String packageName;
    private String appVersion;
    /**
     * A long, where the other version detail, appVersion, is text.
     */
    private long versionCode;
    /**
     * Free text; the bean does not restrict which states it may hold.
     */
    private String runState;
    /**
     * This flag and launcher are set independently; no setter ties one to the other.
     */
    private boolean supportLauncher;
    private boolean launcher;
    /**
     * Held as text, not as a number; the bean neither parses nor formats it.
     */
    private String size;
    /**
     * Also text; any date format comes from whoever sets it.
     */
    private String installDate;
    private String source;
    /**
     * A string, not an image; the bean does not hold any decoded form.
     */
    private String icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getRunState() {
        return runState;
    }

    public void setRunState(String runState) {
        this.runState = runState;
    }

    public boolean isSupportLauncher() {
        return supportLauncher;
    }

    public void setSupportLauncher(boolean supportLauncher) {
        this.supportLauncher = supportLauncher;
    }

    public boolean isLauncher() {
        return launcher;
    }

    public void setLauncher(boolean launcher) {
        this.launcher = launcher;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getInstallDate() {
        return installDate;
    }

    public void setInstallDate(String installDate) {
        this.installDate = installDate;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
