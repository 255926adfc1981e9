/*
 * Carries one boolean, enabled, written to a Parcel as a single byte and read back from it.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 当飞行模式开关状态变化时通知;
 */

public class EventFlightmodeChanged implements Parcelable {
    public boolean enabled;

    public EventFlightmodeChanged(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Leaves enabled false until the field is set.
     */
    public EventFlightmodeChanged() {


    }

    protected EventFlightmodeChanged(Parcel in) {
        // Any nonzero byte reads as true, while writeToParcel only writes 1 or 0; the read must
        // consume exactly that one byte.
        this.enabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventFlightmodeChanged> CREATOR = new Creator<EventFlightmodeChanged>() {
        @Override
        public EventFlightmodeChanged createFromParcel(Parcel in) {
            return new EventFlightmodeChanged(in);
        }

        @Override
        public EventFlightmodeChanged[] newArray(int size) {
            return new EventFlightmodeChanged[size];
        }
    };
}
