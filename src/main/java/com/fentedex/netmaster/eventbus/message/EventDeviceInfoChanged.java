/*
 * Carries one DeviceBean as an event; the bean travels inside the Parcel as a nested Parcelable,
 * so DeviceBean must itself implement Parcelable for writeParcelable to accept it.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentedex.netmaster.database.DeviceBean;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventDeviceInfoChanged implements Parcelable {
    public DeviceBean device;

    public EventDeviceInfoChanged(DeviceBean device) {
        this.device = device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, flags);
    }

    protected EventDeviceInfoChanged(Parcel in) {
        // DeviceBean's own class loader is passed so the reader can locate the app class by the
        // name writeParcelable stored; a null device reads back as null.
        this.device = in.readParcelable(DeviceBean.class.getClassLoader());
    }

    public static final Creator<EventDeviceInfoChanged> CREATOR = new Creator<EventDeviceInfoChanged>() {
        @Override
        public EventDeviceInfoChanged createFromParcel(Parcel source) {
            return new EventDeviceInfoChanged(source);
        }

        @Override
        public EventDeviceInfoChanged[] newArray(int size) {
            return new EventDeviceInfoChanged[size];
        }
    };
}
