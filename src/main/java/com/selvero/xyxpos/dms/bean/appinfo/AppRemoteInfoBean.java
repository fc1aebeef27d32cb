/*
 * A mutable holder that JSON data fills through setters. Until set, fields read null or 0, and no
 * setter checks or converts its value.
 */
package com.selvero.xyxpos.dms.bean.appinfo;

/**
 * The data of GET admin/rest/de/appInfo/{appId}: the app record that an install command names, with
 * its package file (URL, size in bytes and MD5 or SHA-256 digest).
 */
public class AppRemoteInfoBean {

    private String name;
    private String packageName;
    private String versionName;
    /**
     * A long, while versionName is free text; only this field is numeric.
     */
    private long versionCode;
    private String file;
    /**
     * The byte count arrives as a String, so a caller needing a number must parse it and handle
     * null or bad text.
     */
    private String size;
    /**
     * Holds the digest as text; comparing it to a computed digest, and any case handling, is up to
     * the caller.
     */
    private String sign;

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

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
