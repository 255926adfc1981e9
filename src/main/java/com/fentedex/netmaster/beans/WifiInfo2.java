/*
 * Carries one Wi-Fi network's scan and history details: names, signal level, encryption mode,
 * connect count, saved-password state, speed and test records, and location. Through the title
 * flag, an instance can also stand for a list header. Instances are Serializable and sort with
 * titles first, then by stronger level. toString yields only the SSID.
 */
package com.fentedex.netmaster.beans;

import java.io.Serializable;

public class WifiInfo2 implements Serializable, Comparable<WifiInfo2> {

    private String ssid;
    private String bssid;
    private String frequency;
    private String passWord;

    private String labelText;


    /**
     * Boxed Integers with no initializer, so they are null until set, unlike the int
     * encryptionMode, which starts at 0.
     */
    private Integer lastEncryptionMode;
    private Integer lastConnectState;

    public Integer getLastConnectState() {
        return lastConnectState;
    }

    public void setLastConnectState(Integer lastConnectState) {
        this.lastConnectState = lastConnectState;
    }

    public Integer getLastEncryptionMode() {
        return lastEncryptionMode;

    }

    public void setLastEncryptionMode(Integer lastEncryptionMode) {
        this.lastEncryptionMode = lastEncryptionMode;
    }

    /**
     * These defaults hold until the setters run. The level is compared numerically in compareTo,
     * so a higher value such as -40 sorts before -70.
     */
    private int status = 1;

    private int level = -50;

    /**
     * WifiDetailDialog shows code 1 with no password field, and labels codes 2 and 3 with its WEP
     * and WPA strings; the default 0 gets no label there.
     */
    private int encryptionMode = 0;
    /**
     * Read and written through getType/setType; WifiDetailDialog passes it to the icon view as its
     * style.
     */
    private int wifiType;

    private int connectTimes = 0;
    /**
     * These boxed fields start at zero rather than null, but their setters will still store a null
     * if one is passed.
     */
    private Long historySpeed = 0L;
    private Long historySpeedTime = 0L;
    private Integer safeTestResult = 0;
    private Long safeTestTime = 0L;
    private Long lastConnectTime = 0L;
    private Double latitude = 0D;
    private Double longitude = 0D;

    private boolean savePassword = false;

    private boolean isLabel = false;

    private boolean title = false;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isTitle() {
        return title;
    }

    public void setTitle(boolean title) {
        this.title = title;
    }

    public int getType() {
        return wifiType;
    }

    public void setType(int type) {
        this.wifiType = type;
    }

    public boolean isLabel() {
        return isLabel;
    }

    public void setIsLabel(boolean isLabel) {
        this.isLabel = isLabel;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(int encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    public int getConnectTimes() {
        return connectTimes;
    }

    public void setConnectTimes(int connectTimes) {
        this.connectTimes = connectTimes;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public Long getHistorySpeed() {
        return historySpeed;
    }

    public void setHistorySpeed(Long historySpeed) {
        this.historySpeed = historySpeed;
    }

    public void setHistorySpeedTime(Long historySpeedTime) {
        this.historySpeedTime = historySpeedTime;
    }

    public Integer getSafeTestResult() {
        return safeTestResult;
    }

    public void setSafeTestResult(Integer safeTestResult) {
        this.safeTestResult = safeTestResult;
    }

    public Long getSafeTestTime() {
        return safeTestTime;
    }

    public void setSafeTestTime(Long safeTestTime) {
        this.safeTestTime = safeTestTime;
    }

    public void setLastConnectTime(Long lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int compareTo(WifiInfo2 another) {
        // If this instance is a title, it returns -1 without checking the other side. Otherwise, a
        // title on the other side returns 1. Between non-titles, the higher level comes first and
        // equal levels return 0.
        if (title) {
            return -1;
        } else if (another.isTitle()) {
            return 1;
        } else if (level > another.level) {
            return -1;
        } else if (level < another.level) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        // Returns only the ssid, which is null if it was never set.
        return ssid;
    }

}
