/*
 * Wraps a CpuInfoMapBean, handed in through the constructor and exposed as the public field
 * cpuInfo, in a Parcelable event type.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentedex.netmaster.beans.CpuInfoMapBean;

public class EventNotificationCpuInfo implements Parcelable {
    public CpuInfoMapBean cpuInfo;

    /**
     * Stores the reference as given; null is accepted without a check.
     */
    public EventNotificationCpuInfo(CpuInfoMapBean info) {
        this.cpuInfo = info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected EventNotificationCpuInfo(Parcel in) {
    }

    /**
     * Creator required by Parcelable; newArray returns an array of the requested size filled with
     * nulls.
     */
    public static final Creator<EventNotificationCpuInfo> CREATOR = new Creator<EventNotificationCpuInfo>() {
        @Override
        public EventNotificationCpuInfo createFromParcel(Parcel in) {
            return new EventNotificationCpuInfo(in);
        }

        @Override
        public EventNotificationCpuInfo[] newArray(int size) {
            return new EventNotificationCpuInfo[size];
        }
    };
}
