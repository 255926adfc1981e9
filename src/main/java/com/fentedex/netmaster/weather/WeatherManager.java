/*
 * Singleton that runs one-shot location lookups through LocationHelper and keeps weather settings
 * in SettingManager. getLocationAddress queues a WeatherResultCallback on the LocationReceiver and
 * starts the client unless a request is already running. The receiver builds an Address from the
 * Baidu fix, stops the client, and notifies every queued callback of success or failure before
 * clearing the requesting flag. On success the address is also saved as Gson JSON. Static helpers
 * read the cached weather JSON and the last location, and read and write the unit preference.
 */
package com.fentedex.netmaster.weather;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class WeatherManager {

    /**
     * Set when the client is started and cleared after each received location, so overlapping
     * calls share one lookup.
     */
    private boolean requesting = false;
    private static WeatherManager instance;
    private Context context;

    private LocationReceiver locationReceiver;
    private LocationHelper locationHelper;
    private Address address;

    /**
     * Creates the manager on the first call; later calls return it and do not use their context.
     */
    public static WeatherManager initInstance(final Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new WeatherManager(context);
        return instance;
    }

    private WeatherManager(Context cxt) {
        this.context = cxt;
        locationHelper = new LocationHelper(cxt);
        locationReceiver = new LocationReceiver();
        locationHelper.registerListener(locationReceiver);
        locationHelper.setLocationOption(locationHelper.getDefaultLocationClientOption());
    }


    /**
     * Each call adds a new callback to the queue, so two calls made before a fix both receive the
     * same result. The shared address field is the value that gets saved and handed to the caller.
     */
    public void getLocationAddress(final DataCallback<Address> callback) {
        WeatherResultCallback wrc = new WeatherResultCallback() {
            @Override
            public void onSuccess() {
                LogUtils.debug("WeatherManager", "getLocationAddress(onSuccess) - " + (address != null ? address.getLog() : "null"));

				WeatherManager.saveLastLocation(context, address);
                callback.onSuccess(address);
            }

            @Override
            public void onFail() {
                LogUtils.debug("WeatherManager", "getLocationAddress(onFail)");
                // A failure is reported with a fixed error code and message.
                int errorCode = 996;
                callback.onFailure(errorCode, "location fail");
            }
        };

        locationReceiver.setLocationCallback(wrc);
        if (!requesting) {
            requesting = true;
            locationHelper.start();
        }
    }

    /**
     * Reads the weather JSON cached under a key built from the city name, so city "X" reads
     * "weather_X_weather_json". An empty city or a null context returns null.
     */
    public static String getCacheData(Context context, String cityName) {
        if (TextUtils.isEmpty(cityName) || context == null) {
            return null;
        }
        SettingManager settingManager = SettingManager.getSettingInstance(context);
        String json = settingManager.getString("weather_" + cityName + "_weather_json", null);
        return json;
    }

    /**
     * Stores the address as JSON together with the current time. A null address or context saves
     * nothing.
     */
    public static void saveLastLocation(Context context, Address address) {
        if (address == null || context == null) {
            return ;
        }

        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(address);

        if (!TextUtils.isEmpty(json)) {
            SettingManager settingManager = SettingManager.getSettingInstance(context);
            settingManager.setLong("last_location_update_time", System.currentTimeMillis());
            settingManager.setString("last_location", json);
        }
    }

    /**
     * Reads back the JSON written by saveLastLocation. Missing data, a null context or a parse
     * failure gives null.
     */
    public static Address getLastLocation(Context context) {
        if (context != null) {
            SettingManager settingManager = SettingManager.getSettingInstance(context);
            String locationStr = settingManager.getString("last_location", null);

            if (locationStr != null) {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                Address address = null;
                try {
                    address = gson.fromJson(locationStr, Address.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return address;
            }
        }
        return null;
    }

    /**
     * Tri-state preference: 1 means Celsius and 0 Fahrenheit. An unset or any other value gives
     * null, so the caller can choose a default.
     */
    public static Boolean getTempSetting(Context context) {
        Boolean res = null;
        if (context != null) {
            SettingManager settingManager = SettingManager.getSettingInstance(context);
            int setting = settingManager.getInt("weather_setting_temp", -1);
            if (setting == 1) {
                res = true;
            } else if (setting == 0) {
                res = false;
            }
        }
        return res;
    }

    /**
     * Writes 1 or 0 for getTempSetting to read back, and returns false only for a null context.
     */
    public static boolean setTempSetting(Context context, boolean showInCelsius) {
        boolean res = false;
        if (context != null) {
            SettingManager settingManager = SettingManager.getSettingInstance(context);
            settingManager.setInt("weather_setting_temp", showInCelsius ? 1 : 0);
            res = true;
        }
        return res;
    }

    public class LocationReceiver implements com.baidu.location.BDLocationListener  {

        /**
         * Pending callbacks, guarded by the list's own monitor. Each received location notifies
         * all of them once and then clears the list.
         */
        final List<WeatherResultCallback> callbacks = new ArrayList<WeatherResultCallback>();

        public void setLocationCallback(WeatherResultCallback callback) {
            synchronized(callbacks) {
                callbacks.add(callback);
            }
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A missing fix or a server error fails all waiting callbacks without touching the
            // stored address or stopping the client.
            if (null == location || location.getLocType() == BDLocation.TypeServerError) {
                // /返回null/返回的定位类型是TypeServerError
                synchronized(callbacks) {
                    for (WeatherResultCallback callback : callbacks) {
                        callback.onFail();
                    }
                    callbacks.clear();
                }
            } else {
                String cityName = location.getAddress().d;
                String district = location.getAddress().c;
                String country = location.getAddress().a; 
                // The address field is replaced before the checks below, so a fix that ends in
                // failure still overwrites it.
                address = new Address();
                address.latitude = location.getLatitude();
                address.longitude = location.getLongitude();
                address.city = cityName;
                address.province = district;
                address.country = country;

                // Stopping here makes each request deliver a single fix.
                locationHelper.stop();
            	// An empty city, or a server, network or criteria error, counts as a failure even
            	// though a position was read.
            	if (TextUtils.isEmpty(cityName)
            			|| location.getLocType() == BDLocation.TypeServerError
            			|| location.getLocType() == BDLocation.TypeNetWorkException
            			|| location.getLocType() == BDLocation.TypeCriteriaException) {
                	synchronized(callbacks) {
                        for (WeatherResultCallback callback : callbacks) {
                            callback.onFail();
                        }
                        callbacks.clear();
                    }
            	} else {
					synchronized (callbacks) {
						for (WeatherResultCallback callback : callbacks) {
							callback.onSuccess();
						}
						callbacks.clear();
					}
            	}
            }

            // Cleared in every branch, so the next getLocationAddress call starts the client
            // again.
            requesting = false;
        }
    }
}
