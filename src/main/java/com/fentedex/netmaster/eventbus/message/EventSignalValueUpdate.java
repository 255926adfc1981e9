/*
 * Carries one int, signalValue, given to the constructor and public for direct reads; across a
 * Parcel it is written and read as a single int.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventSignalValueUpdate implements Parcelable {
    public int signalValue;

    public EventSignalValueUpdate(int signalValue) {
        this.signalValue = signalValue;
    }

    protected EventSignalValueUpdate(Parcel in) {
        // No range is checked, so any int the sender wrote, negative values included, reaches the
        // receiver unchanged.
        signalValue = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(signalValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventSignalValueUpdate> CREATOR = new Creator<EventSignalValueUpdate>() {
        @Override
        public EventSignalValueUpdate createFromParcel(Parcel in) {
            return new EventSignalValueUpdate(in);
        }

        @Override
        public EventSignalValueUpdate[] newArray(int size) {
            return new EventSignalValueUpdate[size];
        }
    };
}
