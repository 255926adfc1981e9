// Stand-in for the Baidu location SDK (not served): hands on to Android's LocationManager and Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
                // Updates are requested at least every 1000 ms even for a scan span of 0, whereas
                // Baidu's client locates only once for a span under 1000.
                locationManager.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // No location permission: no fix, reported below.
        }
        // The first fix reaches the listeners inside start(), on the caller's thread, while
        // Baidu's client reports it asynchronously.
        if (best != null) {
            deliver(best);
        } else {
            // No provider on, none with a fix yet, or no permission: reported as a failed location.
            send(new BDLocation(BDLocation.TypeCriteriaException, 0, 0, new Address(null, null, null)));
        }
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(updates);
    }

    private void deliver(Location location) {
        String country = null;
        String province = null;
        String city = null;
        try {
            List<android.location.Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                country = found.get(0).getCountryName();
                province = found.get(0).getAdminArea();
                city = found.get(0).getLocality();
            }
        } catch (Exception e) {
            send(new BDLocation(BDLocation.TypeNetWorkException, location.getLatitude(), location.getLongitude(), new Address(null, null, null)));
            return;
        }
        send(new BDLocation(BDLocation.TypeNetWorkLocation, location.getLatitude(), location.getLongitude(), new Address(country, province, city)));
    }

    private void send(BDLocation location) {
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
