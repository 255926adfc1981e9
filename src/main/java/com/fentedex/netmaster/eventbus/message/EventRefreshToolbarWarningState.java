/*
 * Holds three warning flags for wifi, data and battery, all false until a caller sets the public
 * fields after the empty constructor. Each flag crosses a Parcel as one byte, in the fixed order
 * wifi, data, battery.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventRefreshToolbarWarningState implements Parcelable {
    public boolean hasWifiWarning = false;
    public boolean hasDataWarning = false;
    public boolean hasBatteryWarning = false;

    public EventRefreshToolbarWarningState() {

    }

    /**
     * Reads the three bytes in the order writeToParcel writes them, and each nonzero byte becomes
     * true. A sender with only hasDataWarning set writes bytes 0, 1, 0, and the receiver gets only
     * that flag true.
     */
    protected EventRefreshToolbarWarningState(Parcel in) {
        hasWifiWarning = in.readByte() != 0;
        hasDataWarning = in.readByte() != 0;
        hasBatteryWarning = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (hasWifiWarning ? 1 : 0));
        dest.writeByte((byte) (hasDataWarning ? 1 : 0));
        dest.writeByte((byte) (hasBatteryWarning ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventRefreshToolbarWarningState> CREATOR = new Creator<EventRefreshToolbarWarningState>() {
        @Override
        public EventRefreshToolbarWarningState createFromParcel(Parcel in) {
            return new EventRefreshToolbarWarningState(in);
        }

        @Override
        public EventRefreshToolbarWarningState[] newArray(int size) {
            return new EventRefreshToolbarWarningState[size];
        }
    };
}
