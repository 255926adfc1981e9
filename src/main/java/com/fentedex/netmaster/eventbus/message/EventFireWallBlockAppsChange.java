/*
 * Holds no data: writeToParcel writes nothing and the Parcel constructor reads nothing, so only
 * the event's type reaches the receiver.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 当一键拦截设置变化时启动;
 */
public class EventFireWallBlockAppsChange implements Parcelable {
    protected EventFireWallBlockAppsChange(Parcel in) {
    }

    /**
     * Declared before the constructors, but as a static field it is initialized when the class
     * loads, before any unparceling can use it.
     */
    public static final Creator<EventFireWallBlockAppsChange> CREATOR = new Creator<EventFireWallBlockAppsChange>() {
        @Override
        public EventFireWallBlockAppsChange createFromParcel(Parcel in) {
            return new EventFireWallBlockAppsChange(in);
        }

        @Override
        public EventFireWallBlockAppsChange[] newArray(int size) {
            return new EventFireWallBlockAppsChange[size];
        }
    };

    public EventFireWallBlockAppsChange() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
