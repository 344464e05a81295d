/*
 * Mutable bean for one device entry, holding its id, name, platform code and last login time.
 */
package com.velretix.contacts.base.bean;

/**
 * A device that the user logged in from, as api/user/getUserDeviceList answers it.
 */
public class UserDeviceBinding {
    private String deviceId;
    private String deviceName;
    /**
     * Boxed types, so a missing platform or login time stays null. Unboxing either one without a
     * null check throws NullPointerException.
     */
    private Integer platform;
    private Long lastLoginTime;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public Long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }
}
