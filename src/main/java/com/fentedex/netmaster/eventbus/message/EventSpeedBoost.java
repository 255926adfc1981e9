/*
 * An event that carries no data and acts only as a signal; writeToParcel writes nothing and the
 * Parcel constructor reads nothing, so both stay in step.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventSpeedBoost implements Parcelable {
    public EventSpeedBoost() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected EventSpeedBoost(Parcel in) {
    }

    /**
     * Required by Parcelable to rebuild the empty event.
     */
    public static final Creator<EventSpeedBoost> CREATOR = new Creator<EventSpeedBoost>() {
        @Override
        public EventSpeedBoost createFromParcel(Parcel in) {
            return new EventSpeedBoost(in);
        }

        @Override
        public EventSpeedBoost[] newArray(int size) {
            return new EventSpeedBoost[size];
        }
    };
}
