/*
 * Device adapter for the live scan page; it reads its SSID from a DeviceHeaderHolder and reports
 * the device count back to it.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;

import com.fentedex.netmaster.utils.DeviceHeaderHolder;

public class OnlineDeviceAdapter extends DeviceAdapter {

    final DeviceHeaderHolder scanState;

    public OnlineDeviceAdapter(Context context,
            DeviceHeaderHolder scanState) {
        super(context);
        this.scanState = scanState;
    }

    @Override
    public String getSSID() {
        return this.scanState != null ? this.scanState.getSSID() : null;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public String getLogTag() {
        return "蹭网检测";
    }

    /**
     * Each count query also passes the count to scanState.setOnlineCount. Unlike getSSID, this
     * needs a non-null scanState.
     */
    @Override
    public int getCount() {
        int count = super.getCount();
        this.scanState.setOnlineCount(count);
        return count;
    }

}
