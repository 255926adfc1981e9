/*
 * A marker event with no fields whose arrival alone carries the meaning, so its Parcel form is
 * empty and every instance is alike.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventRepeatingTask implements Parcelable {
    public EventRepeatingTask() {

    }

    protected EventRepeatingTask(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Rebuilds an empty instance from a Parcel without reading from it.
     */
    public static final Creator<EventRepeatingTask> CREATOR = new Creator<EventRepeatingTask>() {
        @Override
        public EventRepeatingTask createFromParcel(Parcel in) {
            return new EventRepeatingTask(in);
        }

        @Override
        public EventRepeatingTask[] newArray(int size) {
            return new EventRepeatingTask[size];
        }
    };
}
