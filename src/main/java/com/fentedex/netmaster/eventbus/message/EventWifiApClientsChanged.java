/*
 * A Parcelable message carrying one int client count; the no-argument constructor leaves it at 0.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventWifiApClientsChanged implements Parcelable {

    public int clientCount;

    public EventWifiApClientsChanged() {

    }

    public EventWifiApClientsChanged(int clientCount) {
        this.clientCount = clientCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is the only value written, and the Parcel constructor reads it back as a
        // single int. Adding a field means changing both places in the same order.
        dest.writeInt(this.clientCount);
    }

    protected EventWifiApClientsChanged(Parcel in) {
        this.clientCount = in.readInt();
    }

    public static final Parcelable.Creator<EventWifiApClientsChanged> CREATOR = new Parcelable.Creator<EventWifiApClientsChanged>() {
        public EventWifiApClientsChanged createFromParcel(Parcel source) {
            return new EventWifiApClientsChanged(source);
        }

        public EventWifiApClientsChanged[] newArray(int size) {
            return new EventWifiApClientsChanged[size];
        }
    };
}
