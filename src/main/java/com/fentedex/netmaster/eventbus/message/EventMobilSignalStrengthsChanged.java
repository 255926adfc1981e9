/*
 * Carries a signal strength as a single int, passed as given through the constructor and across a
 * Parcel as one int.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventMobilSignalStrengthsChanged implements Parcelable {

    public int signalStrength;

    /**
     * No conversion or range check is applied; the receiver gets exactly the int the sender
     * passed.
     */
    public EventMobilSignalStrengthsChanged(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.signalStrength);
    }

    /**
     * Reads the one int that writeToParcel wrote; any added field must be written and read in
     * matching order.
     */
    protected EventMobilSignalStrengthsChanged(Parcel in) {
        this.signalStrength = in.readInt();
    }

    public static final Creator<EventMobilSignalStrengthsChanged> CREATOR = new Creator<EventMobilSignalStrengthsChanged>() {
        @Override
        public EventMobilSignalStrengthsChanged createFromParcel(Parcel source) {
            return new EventMobilSignalStrengthsChanged(source);
        }

        @Override
        public EventMobilSignalStrengthsChanged[] newArray(int size) {
            return new EventMobilSignalStrengthsChanged[size];
        }
    };
}
