/*
 * A Parcelable message carrying an enabled flag and an int mode, both public and assigned after
 * the no-argument constructor runs.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventVpnFirewall implements Parcelable {

    public EventVpnFirewall(){

    }

    public boolean enabled;
    public int mode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag goes out as one byte, then mode as an int; the Parcel constructor must read
        // them in this same order.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mode);
    }

    protected EventVpnFirewall(Parcel in) {
        this.enabled = in.readByte() != 0;
        this.mode = in.readInt();
    }

    public static final Parcelable.Creator<EventVpnFirewall> CREATOR = new Parcelable.Creator<EventVpnFirewall>() {
        public EventVpnFirewall createFromParcel(Parcel source) {
            return new EventVpnFirewall(source);
        }

        public EventVpnFirewall[] newArray(int size) {
            return new EventVpnFirewall[size];
        }
    };
}
