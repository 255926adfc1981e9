/*
 * An event with no fields; its Parcelable methods write and read nothing, so the type itself is
 * the whole message.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventEmptyVpn implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public EventEmptyVpn() {
    }

    protected EventEmptyVpn(Parcel in) {
    }

    /**
     * createFromParcel ignores the Parcel's content, and newArray returns an array of nulls.
     */
    public static final Creator<EventEmptyVpn> CREATOR = new Creator<EventEmptyVpn>() {
        @Override
        public EventEmptyVpn createFromParcel(Parcel source) {
            return new EventEmptyVpn(source);
        }

        @Override
        public EventEmptyVpn[] newArray(int size) {
            return new EventEmptyVpn[size];
        }
    };
}
