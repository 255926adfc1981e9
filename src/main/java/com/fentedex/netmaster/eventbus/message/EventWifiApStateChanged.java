/*
 * A Parcelable message carrying one int state, written with writeInt and restored by the Parcel
 * constructor; the no-argument constructor leaves state at 0.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventWifiApStateChanged implements Parcelable {

    public int state;

    public EventWifiApStateChanged(){

    }

    public EventWifiApStateChanged(int state){
        this.state=state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must stay in step with readInt in the Parcel constructor, since state is the only
        // value in the parcel.
        dest.writeInt(this.state);
    }


    protected EventWifiApStateChanged(Parcel in) {
        this.state = in.readInt();
    }

    public static final Parcelable.Creator<EventWifiApStateChanged> CREATOR = new Parcelable.Creator<EventWifiApStateChanged>() {
        public EventWifiApStateChanged createFromParcel(Parcel source) {
            return new EventWifiApStateChanged(source);
        }

        public EventWifiApStateChanged[] newArray(int size) {
            return new EventWifiApStateChanged[size];
        }
    };
}
