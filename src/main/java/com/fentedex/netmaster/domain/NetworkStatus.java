/*
 * Serializable holder of status figures: used percent, subplus, today's flow, connection count,
 * SSID, pName, push type, a top-traffic app name and a map of CpuInfoBean by integer key. Several
 * accessors carry a prefix (getfUsedPercent, getlSubplus, setlTodayFlow, getStrSSID) while the
 * fields are unprefixed, so trace values by accessor name.
 */
package com.fentedex.netmaster.domain;

import com.fentedex.netmaster.beans.CpuInfoBean;

import java.io.Serializable;
import java.util.HashMap;

public class NetworkStatus implements Serializable {

	private int reserved = 0;
	private int backTrafficTop = 0;
	/**
	 * Has no initializer and so starts at the int default of 0, like the explicitly zeroed fields.
	 */
	private int pushType;
	private int usedPercent = 0;
	private long subplus = 0;
	private long todayFlow = 0;
	private int connectCount = 0;
	private String pName = "";
	private String ssid = "";
	/**
	 * Defaults to a single space, not an empty string, so the getter returns a space until it is
	 * set.
	 */
	private String trafficTopAppName = " ";
	/**
	 * Starts null and is stored by reference. Serializing this object also needs every CpuInfoBean
	 * value in it to be serializable.
	 */
	private HashMap<Integer, CpuInfoBean> map;

	public HashMap<Integer, CpuInfoBean> getMap() {
		return map;
	}

	public void setMap(HashMap<Integer, CpuInfoBean> map) {
		this.map = map;
	}

	public int getConnectCount() {
		return connectCount;
	}

	public void setConnectCount(int connectCount) {
		this.connectCount = connectCount;
	}

	public void setpName(String pName) {
		this.pName = pName;
	}

	public String getTrafficTopAppName() {
		return trafficTopAppName;
	}

	public void setTrafficTopAppName(String trafficTopAppName) {
		this.trafficTopAppName = trafficTopAppName;
	}

	public int getBackTrafficTop() {
		return backTrafficTop;
	}

	public void setBackTrafficTop(int backTrafficTop) {
		this.backTrafficTop = backTrafficTop;
	}

	public int getPushType() {
		return pushType;
	}

	public void setPushType(int pushType) {
		this.pushType = pushType;
	}

	public int getfUsedPercent() {
		return usedPercent;
	}

	public void setfUsedPercent(int usedPercent) {
		this.usedPercent = usedPercent;
	}

	public long getlSubplus() {
		return subplus;
	}

	public void setlSubplus(long subplus) {
		this.subplus = subplus;
	}

	public void setlTodayFlow(long todayFlow) {
		this.todayFlow = todayFlow;
	}

	public String getStrSSID() {
		return ssid;
	}

	public void setStrSSID(String ssid) {
		this.ssid = ssid;
	}
}
