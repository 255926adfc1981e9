/*
 * Carries a boost result from the remote service to other components through a Parcel.
 * writeToParcel and the Parcel constructor write and read the three ints in the same order:
 * percent, then app count, then connection count. A new field must be added at the same position
 * in both.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a one-tap boost run by the remote service: the speed gain in percent, the number of
 * apps stopped and the number of their connections. All three are 0 when the boost was skipped.
 */
public class EventNormalBoostResult implements Parcelable {

    public int percent;
    public int appSize;
    public int connectSize;

    public EventNormalBoostResult(int percent, int appSize, int connectSize) {
        this.percent = percent;
        this.appSize = appSize;
        this.connectSize = connectSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.percent);
        dest.writeInt(this.appSize);
        dest.writeInt(this.connectSize);
    }

    protected EventNormalBoostResult(Parcel in) {
        this.percent = in.readInt();
        this.appSize = in.readInt();
        this.connectSize = in.readInt();
    }

    /**
     * Android looks up this field by name to rebuild the event from a Parcel.
     */
    public static final Creator<EventNormalBoostResult> CREATOR = new Creator<EventNormalBoostResult>() {
        @Override
        public EventNormalBoostResult createFromParcel(Parcel source) {
            return new EventNormalBoostResult(source);
        }

        @Override
        public EventNormalBoostResult[] newArray(int size) {
            return new EventNormalBoostResult[size];
        }
    };
}
