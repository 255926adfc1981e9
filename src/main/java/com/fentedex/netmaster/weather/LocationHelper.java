/*
 * Wraps a Baidu LocationClient. The constructor builds the client and applies a default option
 * set, callers register a listener, and then start and stop the client. Start and stop check the
 * client's started state under a shared lock, so a repeated call does nothing.
 */
package com.fentedex.netmaster.weather;

import android.content.Context;

public class LocationHelper {

	private com.baidu.location.LocationClient client = null;
	private Object lock = new Object();

	private com.baidu.location.LocationClientOption defaultOption;
	private com.baidu.location.LocationClientOption locationOption;

	public LocationHelper(Context context) {
		synchronized (lock) {
			if (client == null) {
				client = new com.baidu.location.LocationClient(context);
				com.baidu.location.LocationClientOption option = getDefaultLocationClientOption();
				client.setLocOption(option);
			}
		}
	}

	/**
	 * A null listener is ignored and reported as false.
	 */
	public boolean registerListener(com.baidu.location.BDLocationListener listener) {
		boolean isSuccess = false;
		if (listener != null) {
			client.registerLocationListener(listener);
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * A running client is stopped before the new option is applied and stored in locationOption. A
	 * null option changes nothing.
	 */
	public boolean setLocationOption(com.baidu.location.LocationClientOption option) {
		boolean isSuccess = false;
		if (option != null) {
			if (client.isStarted()) {
				client.stop();
			}
			locationOption = option;
			client.setLocOption(option);
		}
		return isSuccess;
	}

	/**
	 * Builds the default option on the first call and caches it, so later calls return the same
	 * instance. It uses battery-saving mode and a scan span of 3000, and asks for the address, a
	 * location description and a POI list.
	 */
	public com.baidu.location.LocationClientOption getDefaultLocationClientOption() {
		if (defaultOption == null) {
			defaultOption = new com.baidu.location.LocationClientOption();
			defaultOption.setLocationMode(com.baidu.location.LocationClientOption.LocationMode.Battery_Saving);
			defaultOption.setCoorType("bd09ll");
			defaultOption.setScanSpan(3000);
			defaultOption.setIsNeedAddress(true);
			defaultOption.setIsNeedLocationDescribe(true);
			defaultOption.setNeedDeviceDirect(false);
			defaultOption.setLocationNotify(false);
			defaultOption.setIgnoreKillProcess(true);
			defaultOption.setIsNeedLocationDescribe(true);
			defaultOption.setIsNeedLocationPoiList(true);
			defaultOption.SetIgnoreCacheException(false);
		}
		return defaultOption;
	}

	public void start() {
		synchronized (lock) {
			if (client != null && !client.isStarted()) {
				client.start();
			}
		}
	}

	public void stop() {
		synchronized (lock) {
			if (client != null && client.isStarted()) {
				client.stop();
			}
		}
	}
	
}
