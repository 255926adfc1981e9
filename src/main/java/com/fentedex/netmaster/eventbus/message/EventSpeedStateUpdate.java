/*
 * Carries an int state and a long speed, both set in the constructor and public.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventSpeedStateUpdate implements Parcelable {
    public int state;
    public long speed;

    public EventSpeedStateUpdate(int state, long speed) {
        this.state = state;
        this.speed = speed;
    }

    protected EventSpeedStateUpdate(Parcel in) {
        // The Parcel order is speed then state, the reverse of the constructor's arguments; this
        // reader and writeToParcel must keep that same order or both values come back wrong.
        speed = in.readLong();
        state = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(speed);
        dest.writeInt(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventSpeedStateUpdate> CREATOR = new Creator<EventSpeedStateUpdate>() {
        @Override
        public EventSpeedStateUpdate createFromParcel(Parcel in) {
            return new EventSpeedStateUpdate(in);
        }

        @Override
        public EventSpeedStateUpdate[] newArray(int size) {
            return new EventSpeedStateUpdate[size];
        }
    };
}
