/*
 * Snapshots a NetworkInfo into plain ints: a type from WifiAdmin.getType, a 0/1 connected flag and
 * the raw platform type. isMobile and isWifi test the raw type against ConnectivityManager
 * constants. equals and hashCode use only type and connected, so listeners can compare two events.
 * All four fields cross a Parcel in one fixed order.
 */
package com.fentedex.netmaster.eventbus.message;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.fentedex.netmaster.manager.WifiAdmin;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventConnectionTypeChanged implements Parcelable {


    public int type = 268435458;

    public int connected = 0;
    public String typeName = "";
    /**
     * Keeps its initial value when ni is null, and that value equals neither TYPE_MOBILE nor
     * TYPE_WIFI, so isMobile and isWifi then both return false.
     */
    private int rawType = -1001;

    public EventConnectionTypeChanged(NetworkInfo ni) {
        // WifiAdmin.getType is called even when ni is null; only connected and rawType sit behind
        // the null check.
        type = WifiAdmin.getType(ni);
        if (ni != null) {
            connected = ni.isConnected() ? 1 : 0;
            rawType = ni.getType();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: type, connected, typeName, rawType.
        dest.writeInt(this.type);
        dest.writeInt(this.connected);
        dest.writeString(this.typeName);
        dest.writeInt(this.rawType);
    }

    protected EventConnectionTypeChanged(Parcel in) {
        this.type = in.readInt();
        this.connected = in.readInt();
        this.typeName = in.readString();
        this.rawType = in.readInt();
    }

    public static final Creator<EventConnectionTypeChanged> CREATOR = new Creator<EventConnectionTypeChanged>() {
        @Override
        public EventConnectionTypeChanged createFromParcel(Parcel source) {
            return new EventConnectionTypeChanged(source);
        }

        @Override
        public EventConnectionTypeChanged[] newArray(int size) {
            return new EventConnectionTypeChanged[size];
        }
    };

    public boolean isMobile(){
        return rawType == ConnectivityManager.TYPE_MOBILE;
    }
    public boolean isWifi(){
        return rawType == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventConnectionTypeChanged that = (EventConnectionTypeChanged) o;

        // Equality ignores typeName and rawType; hashCode uses type alone, which stays consistent
        // because equal events always share type.
        return type == that.type && connected == that.connected;

    }

    @Override
    public int hashCode() {
        return  type;
    }


}
