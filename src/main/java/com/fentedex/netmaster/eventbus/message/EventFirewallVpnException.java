/*
 * An event with no payload: writeToParcel writes nothing, the Parcel constructor reads nothing and
 * CREATOR turns any Parcel into a fresh instance.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventFirewallVpnException implements Parcelable {

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public EventFirewallVpnException() {
    }

    protected EventFirewallVpnException(Parcel in) {
    }

    /**
     * The framework looks up this field by name, so it must stay public static final and typed to
     * this class.
     */
    public static final Creator<EventFirewallVpnException> CREATOR = new Creator<EventFirewallVpnException>() {
        @Override
        public EventFirewallVpnException createFromParcel(Parcel source) {
            return new EventFirewallVpnException(source);
        }

        @Override
        public EventFirewallVpnException[] newArray(int size) {
            return new EventFirewallVpnException[size];
        }
    };
}
