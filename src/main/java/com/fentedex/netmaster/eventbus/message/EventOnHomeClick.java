/*
 * Carries a single boolean state, set by the public constructor and sent through a Parcel as one
 * byte.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventOnHomeClick implements Parcelable {
    public boolean state;

    public EventOnHomeClick(boolean state) {
        this.state = state;
    }

    protected EventOnHomeClick(Parcel in) {
        // Reads the byte writeToParcel wrote, 1 for true and 0 for false; any nonzero value
        // becomes true.
        state = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (state ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild the event from a Parcel.
     */
    public static final Creator<EventOnHomeClick> CREATOR = new Creator<EventOnHomeClick>() {
        @Override
        public EventOnHomeClick createFromParcel(Parcel in) {
            return new EventOnHomeClick(in);
        }

        @Override
        public EventOnHomeClick[] newArray(int size) {
            return new EventOnHomeClick[size];
        }
    };
}
