package com.selvero.xyxpos.dms.bean.push;

/**
 * A command pushed on /DMS/PAD/&lt;SN&gt;. eventData is the raw JSON text of the action's
 * parameters. After the inbox has stored it, it is posted on EventBus to be run.
 */
public class PushBean {

    private String eventId;
    private String type;
    private String action;
    private String targetId;
    private String eventData;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }
}
