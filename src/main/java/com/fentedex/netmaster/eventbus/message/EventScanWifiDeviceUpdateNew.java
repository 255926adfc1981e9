/*
 * Sends counts of unread device-protect records for one network as a Parcelable event. The fields
 * travel in one fixed order, the three counts and then the SSID, and the Parcel constructor reads
 * them back in that same order.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unread device-protect records of one Wi-Fi network: new devices (record type 1) and black-listed
 * devices that came back (record type 2).
 */
public class EventScanWifiDeviceUpdateNew implements Parcelable {

    public int newDeviceCount;
    public int blackDeviceCount;
    public int otherDeviceCount;
    public String ssid;

    public EventScanWifiDeviceUpdateNew(int newDeviceCount, int blackDeviceCount, int otherDeviceCount, String ssid) {
        this.newDeviceCount = newDeviceCount;
        this.blackDeviceCount = blackDeviceCount;
        this.otherDeviceCount = otherDeviceCount;
        this.ssid = ssid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.newDeviceCount);
        dest.writeInt(this.blackDeviceCount);
        dest.writeInt(this.otherDeviceCount);
        // The SSID goes last as a String; writeString also accepts null.
        dest.writeString(this.ssid);
    }

    protected EventScanWifiDeviceUpdateNew(Parcel in) {
        this.newDeviceCount = in.readInt();
        this.blackDeviceCount = in.readInt();
        this.otherDeviceCount = in.readInt();
        this.ssid = in.readString();
    }

    /**
     * Android finds this field by name to rebuild the event from a Parcel.
     */
    public static final Creator<EventScanWifiDeviceUpdateNew> CREATOR = new Creator<EventScanWifiDeviceUpdateNew>() {
        @Override
        public EventScanWifiDeviceUpdateNew createFromParcel(Parcel source) {
            return new EventScanWifiDeviceUpdateNew(source);
        }

        @Override
        public EventScanWifiDeviceUpdateNew[] newArray(int size) {
            return new EventScanWifiDeviceUpdateNew[size];
        }
    };
}
