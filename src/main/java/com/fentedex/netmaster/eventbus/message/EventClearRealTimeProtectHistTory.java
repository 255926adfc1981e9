/*
 * A field-less event whose only content is its type; its Parcelable methods write and read
 * nothing, so a parceled copy is just a fresh instance.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventClearRealTimeProtectHistTory implements Parcelable {
    public EventClearRealTimeProtectHistTory() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected EventClearRealTimeProtectHistTory(Parcel in) {
    }

    /**
     * The framework finds this public static final CREATOR by name when unparceling; newArray
     * returns an array of nulls of the given size.
     */
    public static final Creator<EventClearRealTimeProtectHistTory> CREATOR = new Creator<EventClearRealTimeProtectHistTory>() {
        @Override
        public EventClearRealTimeProtectHistTory createFromParcel(Parcel source) {
            return new EventClearRealTimeProtectHistTory(source);
        }

        @Override
        public EventClearRealTimeProtectHistTory[] newArray(int size) {
            return new EventClearRealTimeProtectHistTory[size];
        }
    };
}
