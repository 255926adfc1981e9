/*
 * Carries one boolean, foreground, and passes it across a Parcel as one byte.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventForeground implements Parcelable {

    /**
     * The initializer runs before each constructor body, but both constructors assign the field,
     * so the false set here is always overwritten.
     */
    public boolean foreground = false;

    protected EventForeground(Parcel in) {
        this.foreground = in.readByte() != 0;
    }

    public EventForeground(boolean foreground) {
        this.foreground = foreground;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 for true and 0 for false; the Parcel constructor maps any nonzero byte back to
        // true.
        dest.writeByte(this.foreground ? (byte) 1 : (byte) 0);
    }

    public static final Creator<EventForeground> CREATOR = new Creator<EventForeground>() {
        @Override
        public EventForeground createFromParcel(Parcel source) {
            return new EventForeground(source);
        }

        @Override
        public EventForeground[] newArray(int size) {
            return new EventForeground[size];
        }
    };

}
