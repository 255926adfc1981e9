/*
 * Asks for a device refresh, carrying an int refreshMode that is the only value written to and
 * read from a Parcel.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventDeviceRefresh implements Parcelable {

    /**
     * The no-arg constructor leaves this at 0; other values come only from the int constructor or
     * from a Parcel.
     */
    public int refreshMode = 0;

    public EventDeviceRefresh() {
    }

    public EventDeviceRefresh(int refreshMode) {
        this.refreshMode = refreshMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.refreshMode);
    }

    /**
     * Reads the single int that writeToParcel wrote.
     */
    protected EventDeviceRefresh(Parcel in) {
        this.refreshMode = in.readInt();
    }

    public static final Creator<EventDeviceRefresh> CREATOR = new Creator<EventDeviceRefresh>() {
        @Override
        public EventDeviceRefresh createFromParcel(Parcel source) {
            return new EventDeviceRefresh(source);
        }

        @Override
        public EventDeviceRefresh[] newArray(int size) {
            return new EventDeviceRefresh[size];
        }
    };
}
