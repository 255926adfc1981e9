/*
 * Mutable record for one saved network: rssid and SSID, password, connect count and times, a speed
 * and a test result each with its time, frequency, coordinates, a common-network flag, an upload
 * flag, and the last encryption mode and connect state. The full constructor copies each argument
 * as given except the last two, so every other boxed field may be null. The empty constructor
 * leaves them all null.
 */
package com.fentedex.netmaster.domain;

public class WifiRecord {

	public WifiRecord() {
	}

	public WifiRecord(String rssid, String ssid, String password,
			Integer connectTimes, Long historySpeed, Long historySpeedTime,
			Integer safeTestResult, Long safeTestTime, String frequency,
			Long lastConnectTime, Long lastDayConnectTime,
			Boolean isCommonWifi, Double latitude, Double longitude,
			Integer uploadflag, Integer lastEncryptionMode,
			Integer lastConnectState) {

		this.rssid = rssid;
		this.ssid = ssid;
		this.password = password;
		this.connectTimes = connectTimes;
		this.historySpeed = historySpeed;
		this.historySpeedTime = historySpeedTime;
		this.safeTestResult = safeTestResult;
		this.safeTestTime = safeTestTime;
		this.frequency = frequency;
		this.lastConnectTime = lastConnectTime;
		this.lastDayConnectTime = lastDayConnectTime;
		this.isCommonWifi = isCommonWifi;
		this.latitude = latitude;
		this.longitude = longitude;
		this.uploadflag = uploadflag;
		if (lastEncryptionMode != null)
			this.lastEncryptionMode = lastEncryptionMode;
		if (lastConnectState != null)
			this.lastConnectState = lastConnectState;
	}

	/**
	 * Read through getRSSID and has no setter, so only the full constructor sets it.
	 */
	private String rssid;
	private String ssid;
	/**
	 * Read and written through getPassWord and setPassWord, whose names differ from the field.
	 */
	private String password;
	private Integer connectTimes;
	private Long historySpeed;
	private Long historySpeedTime;
	private Integer safeTestResult;
	private Long safeTestTime;
	private String frequency;
	private Long lastConnectTime;
	private Long lastDayConnectTime;
	/**
	 * A boxed Boolean, so getIsCommonWifi can return null, and unboxing that straight into a
	 * boolean throws NullPointerException.
	 */
	private Boolean isCommonWifi;
	/**
	 * Latitude and longitude stay null unless given to the constructor or set.
	 */
	private Double latitude;
	private Double longitude;
	private Integer uploadflag;
    /**
     * Initialised to 0, and the constructor keeps 0 for a null argument.
     */
    private Integer lastEncryptionMode = 0;
    /**
     * Has the same 0 default and the same constructor handling of null as lastEncryptionMode.
     */
    private Integer lastConnectState = 0;

	public String getRSSID() {
		return rssid;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassWord() {
		return password;
	}

	public void setPassWord(String password) {
		this.password = password;
	}

	public Integer getConnectTimes() {
		return connectTimes;
	}

	public void setConnectTimes(Integer connectTimes) {
		this.connectTimes = connectTimes;
	}

	public Long getHistorySpeed() {
		return historySpeed;
	}

	public void setHistorySpeed(Long historySpeed) {
		this.historySpeed = historySpeed;
	}

	public Long getHistorySpeedTime() {
		return historySpeedTime;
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

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public Long getLastConnectTime() {
		return lastConnectTime;
	}

	public void setLastConnectTime(Long lastConnectTime) {
		this.lastConnectTime = lastConnectTime;
	}

	public Long getLastDayConnectTime() {
		return lastDayConnectTime;
	}

	public void setLastDayConnectTime(Long lastDayConnectTime) {
		this.lastDayConnectTime = lastDayConnectTime;
	}

	public Boolean getIsCommonWifi() {
		return isCommonWifi;
	}

	public void setIsCommonWifi(Boolean isCommonWifi) {
		this.isCommonWifi = isCommonWifi;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Integer getUploadflag() {
		return uploadflag;
	}

	public void setUploadflag(Integer uploadflag) {
		this.uploadflag = uploadflag;
	}

	public Integer getLastEncryptionMode() {
		return lastEncryptionMode;
	}

	/**
	 * Unlike the constructor, this setter stores null as given, replacing the 0 default;
	 * setLastConnectState behaves the same way.
	 */
	public void setLastEncryptionMode(Integer lastEncryptionMode) {
		this.lastEncryptionMode = lastEncryptionMode;
	}

	public Integer getLastConnectState() {
		return lastConnectState;
	}

	public void setLastConnectState(Integer lastConnectState) {
		this.lastConnectState = lastConnectState;
	}
}
