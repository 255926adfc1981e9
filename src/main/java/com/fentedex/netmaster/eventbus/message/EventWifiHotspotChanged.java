/*
 * A Parcelable message carrying a hotspot ssid and passphrase as strings, both set by the public
 * constructor and sent in that order.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventWifiHotspotChanged implements Parcelable{

    public String ssid;
    public String passphrase;

    public EventWifiHotspotChanged(String ssid,String passphrase){
        this.ssid=ssid;
        this.passphrase=passphrase;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null ssid is written as an empty string, and the reader below turns the empty string
        // back into null.
        dest.writeString(this.ssid==null?"":ssid);
        dest.writeString(passphrase);
    }

    protected EventWifiHotspotChanged(Parcel in) {
        this.ssid = in.readString();
        // This also turns a real empty ssid into null, so both null and "" arrive as null. The
        // passphrase is passed through unchanged.
        if (ssid.equals("")) ssid = null;
        this.passphrase = in.readString();
    }

    public static final Parcelable.Creator<EventWifiHotspotChanged> CREATOR = new Parcelable.Creator<EventWifiHotspotChanged>() {
        public EventWifiHotspotChanged createFromParcel(Parcel source) {
            return new EventWifiHotspotChanged(source);
        }

        public EventWifiHotspotChanged[] newArray(int size) {
            return new EventWifiHotspotChanged[size];
        }
    };
}
