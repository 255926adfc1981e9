/*
 * Device adapter for an offline page. The SSID is fixed when it is built, isOnline always returns
 * false so rows get the scanning colors, and events are logged under this page's own tag.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;

public class OfflineDeviceAdapter extends DeviceAdapter {
    private String ssid;

    public OfflineDeviceAdapter(Context context, String ssid) {
        super(context);
        this.ssid = ssid;
    }

    @Override
    public String getSSID() {
        return this.ssid;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public String getLogTag() {
        return "蹭网离线页";
    }

}
