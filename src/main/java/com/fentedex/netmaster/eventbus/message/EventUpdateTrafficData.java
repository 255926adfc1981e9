/*
 * A Parcelable message with no fields whose meaning lies only in its type, so writeToParcel writes
 * nothing and the Parcel constructor reads nothing.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventUpdateTrafficData implements Parcelable {


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, so an instance adds no bytes to the Parcel and needs nothing read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public EventUpdateTrafficData() {
    }

    protected EventUpdateTrafficData(Parcel in) {
    }

    public static final Parcelable.Creator<EventUpdateTrafficData> CREATOR = new Parcelable.Creator<EventUpdateTrafficData>() {
        public EventUpdateTrafficData createFromParcel(Parcel source) {
            return new EventUpdateTrafficData(source);
        }

        public EventUpdateTrafficData[] newArray(int size) {
            return new EventUpdateTrafficData[size];
        }
    };
}
