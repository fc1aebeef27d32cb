/*
 * A mutable value describing one download or install update: a kind from the TYPE_ constants, a
 * progress value, byte counts, a message and a status-check flag. The shorter constructors all
 * chain into the six-argument one. Each step fills in one default: 0 for both byte counts, an
 * empty string for the message and false for the flag.
 */
package com.selvero.xyxpos.dms.bean;

public class DownloadStyle {
    public static final int TYPE_DOWNLOAD_FAILED = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_PROGRESS = 2;
    public static final int TYPE_START = 3;
    public static final int TYPE_INSTALL_FAILED = 4;
    public static final int TYPE_INSTALL_SUCCESS = 5;
    public static final int TYPE_INSTALL_START = 6;

    public int downloadType;
    public int progress;
    public long soFarBytes;
    public long totalBytes;
    public String message;
    public boolean showInstallStatusCheck;

    public DownloadStyle(int downloadType, int progress){
        this(downloadType, progress, 0, 0);
    }

    public DownloadStyle(int downloadType, int progress, long soFarBytes, long totalBytes){
        this(downloadType, progress, soFarBytes, totalBytes, "");
    }

    public DownloadStyle(int downloadType, int progress, long soFarBytes, long totalBytes, String message){
        this(downloadType, progress, soFarBytes, totalBytes, message, false);
    }

    public DownloadStyle(int downloadType, int progress, long soFarBytes, long totalBytes, String message, boolean showInstallStatusCheck){
        this.downloadType = downloadType;
        this.progress = progress;
        this.soFarBytes = soFarBytes;
        this.totalBytes = totalBytes;
        // A null message is stored as an empty string, so a newly built instance never holds a
        // null message, although the public field can be reassigned later.
        this.message = message == null ? "" : message;
        this.showInstallStatusCheck = showInstallStatusCheck;
    }
}
