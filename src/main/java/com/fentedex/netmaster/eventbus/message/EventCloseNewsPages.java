/*
 * Signals by its type alone: it holds no fields, writes nothing to a Parcel, and CREATOR rebuilds
 * it with an empty read.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventCloseNewsPages implements Parcelable {

    public EventCloseNewsPages() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, so the Parcel constructor must read nothing; adding a field means
     * updating both in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected EventCloseNewsPages(Parcel in) {
    }

    public static final Creator<EventCloseNewsPages> CREATOR = new Creator<EventCloseNewsPages>() {
        @Override
        public EventCloseNewsPages createFromParcel(Parcel source) {
            return new EventCloseNewsPages(source);
        }

        @Override
        public EventCloseNewsPages[] newArray(int size) {
            return new EventCloseNewsPages[size];
        }
    };
}
