/*
 * Carries one long, mobileTraffic, given through the constructor or read from a Parcel. The full
 * 64-bit value is written and read as a single long, so no range is lost in transit.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventOneHourMobileTrafficUpdate implements Parcelable {
    /**
     * Public and mutable, so a receiver can read or change it directly; nothing checks it for
     * negative values.
     */
    public long mobileTraffic;

    public EventOneHourMobileTrafficUpdate(long mobileTraffic) {
        this.mobileTraffic = mobileTraffic;
    }

    protected EventOneHourMobileTrafficUpdate(Parcel in) {
        mobileTraffic = in.readLong();
    }

    public static final Creator<EventOneHourMobileTrafficUpdate> CREATOR = new Creator<EventOneHourMobileTrafficUpdate>() {
        @Override
        public EventOneHourMobileTrafficUpdate createFromParcel(Parcel in) {
            return new EventOneHourMobileTrafficUpdate(in);
        }

        @Override
        public EventOneHourMobileTrafficUpdate[] newArray(int size) {
            return new EventOneHourMobileTrafficUpdate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mobileTraffic);
    }
}
