/*
 * Holds the six string fields of a remote report (action, type, event id, status, event data and
 * reason) as a plain bean. Every field starts as an empty string, and the constructor and every
 * setter pass their input through safeString, so no getter ever returns null.
 */
package com.selvero.xyxpos.dms.bean.push;

public class DmsRemoteWebReportBean {
    private String action = "";
    private String type = "";
    private String eventId = "";
    private String status = "";
    private String eventData = "";
    private String reason = "";

    public DmsRemoteWebReportBean() {
    }

    /**
     * Each argument may be null and is stored as "", so passing null for all six yields a bean of
     * six empty strings.
     */
    public DmsRemoteWebReportBean(String action, String type, String eventId, String status, String eventData, String reason) {
        this.action = safeString(action);
        this.type = safeString(type);
        this.eventId = safeString(eventId);
        this.status = safeString(status);
        this.eventData = safeString(eventData);
        this.reason = safeString(reason);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = safeString(action);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = safeString(type);
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = safeString(eventId);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = safeString(status);
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = safeString(eventData);
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = safeString(reason);
    }

    /**
     * Maps null to "" and returns any other value unchanged, including a blank string.
     */
    private String safeString(String value) {
        return value == null ? "" : value;
    }
}
