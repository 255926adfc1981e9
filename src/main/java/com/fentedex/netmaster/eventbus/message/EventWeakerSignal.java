/*
 * A Parcelable message with no fields, whose type alone is the signal; parcelling writes and reads
 * nothing.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventWeakerSignal implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads nothing either, so the two sides stay in step as long as
     * neither gains a field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public EventWeakerSignal() {
    }

    protected EventWeakerSignal(Parcel in) {
    }

    public static final Parcelable.Creator<EventWeakerSignal> CREATOR = new Parcelable.Creator<EventWeakerSignal>() {
        public EventWeakerSignal createFromParcel(Parcel source) {
            return new EventWeakerSignal(source);
        }

        public EventWeakerSignal[] newArray(int size) {
            return new EventWeakerSignal[size];
        }
    };
}
