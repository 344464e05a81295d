/*
 * Carries an event message that is identified by its type string plus an optional payload. Each
 * typed constructor fills type and at most one of intValue, booleanValue or stringValue. The other
 * fields keep Java defaults (0, false, null). id and show can only be set through setters.
 * Receivers must know from type which payload field to read.
 */
package com.velretix.contacts.base.bean;

/**
 * @description:事件消息中心
 */

public class EventBusMsgBean {
    //消息类型
    private String type;
    private boolean show;

    private boolean booleanValue;

    private int id;
    private int intValue;
    private String stringValue;

    public EventBusMsgBean(String type) {
        this.type = type;
    }

    public EventBusMsgBean(String type, int intValue) {
        this.type = type;
        this.intValue = intValue;
    }

    public EventBusMsgBean(String type, boolean booleanValue) {
        this.type = type;
        this.booleanValue = booleanValue;
    }

    public EventBusMsgBean(String type, String stringValue) {
        this.type = type;
        this.stringValue = stringValue;
    }

    /**
     * Leaves every field at its default, including a null type.
     */
    public EventBusMsgBean() {

    }

    public int getId() {
        return id;
    }

    public int getIntValue() {
        return intValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getType() {
        return type;
    }

    public boolean isBooleanValue() {
        return booleanValue;
    }

    public boolean isShow() {
        return show;
    }

    public void setBooleanValue(boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public void setType(String type) {
        this.type = type;
    }
}
