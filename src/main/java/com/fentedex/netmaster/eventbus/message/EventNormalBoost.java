/*
 * An event with no data whose arrival alone is the signal, so writeToParcel writes nothing and the
 * Parcel constructor reads nothing.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventNormalBoost implements Parcelable {
    public EventNormalBoost() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected EventNormalBoost(Parcel in) {
    }

    /**
     * Required by Parcelable so the type can be rebuilt from a Parcel, one empty instance per
     * call.
     */
    public static final Creator<EventNormalBoost> CREATOR = new Creator<EventNormalBoost>() {
        @Override
        public EventNormalBoost createFromParcel(Parcel in) {
            return new EventNormalBoost(in);
        }

        @Override
        public EventNormalBoost[] newArray(int size) {
            return new EventNormalBoost[size];
        }
    };
}
