/*
 * A Parcelable message holding one int state, meant to be STATE_SHOW (1) or STATE_HIDE (0), and
 * sent as a single int.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventVpnShowLock implements Parcelable {

    public static int STATE_SHOW=1;
    public static int STATE_HIDE=0;

    public EventVpnShowLock(int state){
       this.state=state;
    }

    /**
     * Field initializers run before the constructor body, so this STATE_HIDE default is always
     * replaced by the constructor argument or the value read from the Parcel.
     */
    public int state=STATE_HIDE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.state);
    }

    protected EventVpnShowLock(Parcel in) {
        this.state = in.readInt();
    }

    public static final Parcelable.Creator<EventVpnShowLock> CREATOR = new Parcelable.Creator<EventVpnShowLock>() {
        public EventVpnShowLock createFromParcel(Parcel source) {
            return new EventVpnShowLock(source);
        }

        public EventVpnShowLock[] newArray(int size) {
            return new EventVpnShowLock[size];
        }
    };
}
