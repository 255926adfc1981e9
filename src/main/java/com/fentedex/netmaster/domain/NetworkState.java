/*
 * Mutable holder of network figures such as SSID, network type, upload and download speeds, device
 * counts and an attached CpuInfoMapBean. Its field defaults include score 100, channel 11 and
 * wifiState -1, which stay in place until the matching setter runs.
 */
package com.fentedex.netmaster.domain;

import com.fentedex.netmaster.beans.CpuInfoMapBean;

public class NetworkState {
	private int status = 0;
	private long rxBytes = 0;
	private long txBytes = 0;
	private int score = 100;
	/**
	 * Starts at -1 rather than 0, and setWifiState is the only way to change it from outside.
	 */
	private int wifiState = -1;

	private int channel = 11;
	private int devices = 0;
	private int devicesProtectCount = 0;

	private String ssid = "";
	private String ispName = "";
	private int mobiStat = 0;
	/**
	 * Starts null, so getCpuInfoMapBean returns null until a bean is set. The setter stores the
	 * caller's object itself.
	 */
	private CpuInfoMapBean cpuInfoMapBean;
	private int networkType = 0;
	/**
	 * Speeds start at 0 and are only stored values; no rate is computed in this class.
	 */
	private long uploadSpeed = 0;
	private long downloadSpeed = 0;
	private boolean flag = false;

	public CpuInfoMapBean getCpuInfoMapBean() {
		return cpuInfoMapBean;
	}

	public void setCpuInfoMapBean(CpuInfoMapBean cpuInfoMapBean) {
		this.cpuInfoMapBean = cpuInfoMapBean;
	}

	public void setWifiState(int wifiState) {
		this.wifiState = wifiState;
	}

	public int getDevices() {
		return devices;
	}

	public void setDevices(int devices) {
		this.devices = devices;
	}

	public void setDevicesProtectCount(int devicesProtectCount) {
		this.devicesProtectCount = devicesProtectCount;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setIspName(String ispName) {
		this.ispName = ispName;
	}

	public void setMobiStat(int mobiStat) {
		this.mobiStat = mobiStat;
	}

	public int getNetworkType() {
		return networkType;
	}

	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	public long getUploadSpeed() {
		return uploadSpeed;
	}

	public void setUploadSpeed(long uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}

	public long getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setDownloadSpeed(long downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

}
