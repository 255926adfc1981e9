/*
 * A Parcelable message carrying one int wifi state, compared against the WifiManager WIFI_STATE
 * constants, where isEnable groups the enabled and enabling states together. The state is the only
 * value written to or read from a Parcel.
 */
package com.fentedex.netmaster.eventbus.message;

import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;

public class EventWifiStateChanged implements Parcelable {

    public int state;

    public EventWifiStateChanged(int state) {

        this.state = state;
    }

    /**
     * WIFI状态,多状态逻辑使用此方式逻辑
     * if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING) {
     * DO SOMETHING
     * }
     * <p/>
     * 相当于
     * if (state isEable()) {
     * DO SOMETHING
     * }
     */
    public boolean isEnable() {
        // For example, WIFI_STATE_ENABLING gives true, while WIFI_STATE_DISABLING or
        // WIFI_STATE_UNKNOWN give false.
        return state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a plain int, so any value, including one outside the WifiManager constants,
        // comes back unchanged.
        dest.writeInt(this.state);
    }

    protected EventWifiStateChanged(Parcel in) {
        this.state = in.readInt();
    }

    public static final Parcelable.Creator<EventWifiStateChanged> CREATOR = new Parcelable.Creator<EventWifiStateChanged>() {
        public EventWifiStateChanged createFromParcel(Parcel source) {
            return new EventWifiStateChanged(source);
        }

        public EventWifiStateChanged[] newArray(int size) {
            return new EventWifiStateChanged[size];
        }
    };
}
