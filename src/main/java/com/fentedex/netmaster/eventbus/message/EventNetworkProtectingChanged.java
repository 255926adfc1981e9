/*
 * Reports whether protection is on through one boolean, carried across a Parcel as a single byte.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventNetworkProtectingChanged implements Parcelable {
    public boolean protecting;


    public EventNetworkProtectingChanged(boolean protecting) {
        this.protecting = protecting;
    }
    /**
     * This Parcel constructor is public, so any code can rebuild the event directly from a Parcel
     * positioned at the byte.
     */
    public EventNetworkProtectingChanged(Parcel in) {
        this.protecting = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // 1 stands for true and 0 for false; the reader treats any nonzero byte as true.
        dest.writeByte(this.protecting ? (byte) 1 : (byte) 0);
    }

    public static final Creator<EventNetworkProtectingChanged> CREATOR = new Creator<EventNetworkProtectingChanged>() {
        @Override
        public EventNetworkProtectingChanged createFromParcel(Parcel in) {
            return new EventNetworkProtectingChanged(in);
        }

        @Override
        public EventNetworkProtectingChanged[] newArray(int size) {
            return new EventNetworkProtectingChanged[size];
        }
    };
}
