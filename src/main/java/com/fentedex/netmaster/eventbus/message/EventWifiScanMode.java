/*
 * A Parcelable message carrying one boolean for whether high-frequency wifi scanning is on, read
 * through isHighFrequencyScanWifi.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventWifiScanMode implements Parcelable {
    public EventWifiScanMode (boolean highFrequencyScan) {
        this.highFrequencyScan = highFrequencyScan;
    }

    /**
     * The false initializer runs before either constructor body, so the value passed to the
     * constructor or read from the Parcel always replaces it.
     */
    private boolean highFrequencyScan = false;

    protected EventWifiScanMode(Parcel in) {
        this.highFrequencyScan = in.readByte() != 0;
    }

    public boolean isHighFrequencyScanWifi() {
        return highFrequencyScan;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Sent as one byte, 1 or 0; the Parcel constructor treats any nonzero byte as true.
        dest.writeByte((byte) (highFrequencyScan ? 1 : 0));
    }

    public static final Creator<EventWifiScanMode> CREATOR = new Creator<EventWifiScanMode>() {
        public EventWifiScanMode createFromParcel(Parcel source) {
            return new EventWifiScanMode(source);
        }

        public EventWifiScanMode[] newArray(int size) {
            return new EventWifiScanMode[size];
        }
    };
}
