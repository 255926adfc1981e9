/*
 * Carries one int usage value as an event, written to and read back from a Parcel as a single int.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventCpu implements Parcelable {
    public int usage;

    /**
     * The value is stored as given; no range check is applied here.
     */
    public EventCpu(int usage) {
        this.usage = usage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.usage);
    }

    /**
     * Reads back the single int written by writeToParcel, so the Parcel must be positioned at it.
     */
    protected EventCpu(Parcel in) {
        this.usage = in.readInt();
    }

    public static final Parcelable.Creator<EventCpu> CREATOR = new Parcelable.Creator<EventCpu>() {
        @Override
        public EventCpu createFromParcel(Parcel source) {
            return new EventCpu(source);
        }

        @Override
        public EventCpu[] newArray(int size) {
            return new EventCpu[size];
        }
    };
}
