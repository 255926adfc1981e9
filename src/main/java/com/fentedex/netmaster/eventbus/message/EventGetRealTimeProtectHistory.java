/*
 * A field-less request event whose type alone is the message, so parceling writes nothing and
 * reading back just builds a new instance.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventGetRealTimeProtectHistory implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Reads nothing, matching the empty writeToParcel; if a field is added, both must change
     * together in the same order.
     */
    protected EventGetRealTimeProtectHistory(Parcel in) {
    }

    public static final Creator<EventGetRealTimeProtectHistory> CREATOR = new Creator<EventGetRealTimeProtectHistory>() {
        @Override
        public EventGetRealTimeProtectHistory createFromParcel(Parcel source) {
            return new EventGetRealTimeProtectHistory(source);
        }

        @Override
        public EventGetRealTimeProtectHistory[] newArray(int size) {
            return new EventGetRealTimeProtectHistory[size];
        }
    };

    public EventGetRealTimeProtectHistory() {
    }
}
