/*
 * A mutable record for one download report: a type code from the TYPE_ constants, an OTA update
 * payload, remote-event identifiers and the expected package name and version code. Its fields are
 * public and can be set directly or through the constructors.
 */
package com.selvero.xyxpos.dms.bean;

import com.selvero.xyxpos.dms.bean.ota.OtaUpdateBean;

public class DownloadReportBean {
    public static final int TYPE_FILE = 1;
    public static final int TYPE_APK = 2;
    public static final int TYPE_SHOW = 3;
    public static final int TYPE_OTA = 4;

    public int downloadType;
    public OtaUpdateBean infoListDTO;
    public String remoteEventId;
    public String remoteType;
    public String remoteAction;
    public long expectedVersionCode;
    public String expectedPackageName;

    public DownloadReportBean(){

    }

    public DownloadReportBean(int downloadType, OtaUpdateBean infoListDTO){
        // Leaves the remote event id and the remote action null.
        this(downloadType, infoListDTO, null, null);
    }

    /**
     * Does not set remoteType, expectedVersionCode or expectedPackageName, so they keep their
     * defaults of null or 0.
     */
    public DownloadReportBean(int downloadType, OtaUpdateBean infoListDTO, String remoteEventId, String remoteAction){
        this.downloadType = downloadType;
        this.infoListDTO = infoListDTO;
        this.remoteEventId = remoteEventId;
        this.remoteAction = remoteAction;
    }
}
