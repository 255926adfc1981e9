/*
 * A Parcelable message carrying a wifi signal level and a signal strength as two ints, both set by
 * the public constructor.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventWifiSignals implements Parcelable {

    public int signalLevel;
    public int signalStrength;

    public EventWifiSignals(int signalLevel, int signalStrength) {
        this.signalLevel = signalLevel;
        this.signalStrength = signalStrength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Level is written before strength, and the Parcel constructor reads them in that order.
        // Swapping only one side would swap the values: level 3 and strength -60 would come back
        // as level -60 and strength 3.
        dest.writeInt(this.signalLevel);
        dest.writeInt(this.signalStrength);
    }

    protected EventWifiSignals(Parcel in) {
        this.signalLevel = in.readInt();
        this.signalStrength = in.readInt();
    }

    public static final Parcelable.Creator<EventWifiSignals> CREATOR = new Parcelable.Creator<EventWifiSignals>() {
        public EventWifiSignals createFromParcel(Parcel source) {
            return new EventWifiSignals(source);
        }

        public EventWifiSignals[] newArray(int size) {
            return new EventWifiSignals[size];
        }
    };
}
