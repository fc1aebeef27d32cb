package com.selvero.xyxpos.dms.update;

import com.selvero.xyxpos.dms.bean.DownloadReportBean;

/**
 * The update journal's record of one app or firmware job, stored as fastjson under "active" and
 * "last". A new job starts in DOWNLOADING; non-compulsory firmware is moved to WAIT_CONSENT.
 */
public class UpdateJob {
    public String token;
    public DownloadReportBean command;
    /** WAIT_CONSENT, DOWNLOADING, VALIDATING, INSTALLING or UNCERTAIN. */
    public String phase = "DOWNLOADING";
    public String path;
    /** Empty until the firmware is handed to an engine: SYSAPI, then RECOVERY. */
    public String engine;
    public String previousFirmware;
    public String packageName;
    public String message;
    public long submittedAt;
    public long updatedAt;
    public long bootCount;
    public long uptime;
    public long versionCode;
    public long previousUpdateTime;
    public boolean success;
}
