/*
 * Wraps a connectivity Intent as an event and carries it across a Parcel as a nested Parcelable.
 */
package com.fentedex.netmaster.eventbus.message;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventConnectivityChanged implements Parcelable {
    public Intent intent;

    public EventConnectivityChanged(Intent intent) {
        this.intent = intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the Intent's class name before its contents, and a null intent
        // is written as a null marker that reads back as null.
        dest.writeParcelable(this.intent, flags);
    }

    protected EventConnectivityChanged(Parcel in) {
        // The class loader passed here is used to find the Intent class by the name stored when it
        // was written.
        this.intent = in.readParcelable(Intent.class.getClassLoader());
    }

    public static final Parcelable.Creator<EventConnectivityChanged> CREATOR = new Parcelable.Creator<EventConnectivityChanged>() {
        @Override
        public EventConnectivityChanged createFromParcel(Parcel source) {
            return new EventConnectivityChanged(source);
        }

        @Override
        public EventConnectivityChanged[] newArray(int size) {
            return new EventConnectivityChanged[size];
        }
    };
}
