/*
 * Bundles a CpuInfoMapBean with two byte counts, previousBytes and currentBytes, all set through
 * public fields after the empty constructor. writeToParcel nests the bean as a Parcelable and then
 * writes the two longs.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentedex.netmaster.beans.CpuInfoMapBean;

public class EventRefreshToolsBarData implements Parcelable {
    public CpuInfoMapBean cpuInfo;
    /**
     * Both start at -1, so a receiver sees -1 for any count the sender left unassigned.
     */
    public long previousBytes = -1, currentBytes = -1;

    public EventRefreshToolsBarData() {

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(cpuInfo, flags);
        dest.writeLong(previousBytes);
        dest.writeLong(currentBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected EventRefreshToolsBarData(Parcel in) {
        // Uses the bean's own class loader so the nested Parcelable can be found; a null cpuInfo
        // written by writeParcelable reads back as null.
        cpuInfo = in.readParcelable(CpuInfoMapBean.class.getClassLoader());
        previousBytes = in.readLong();
        currentBytes = in.readLong();
    }

    public static final Creator<EventRefreshToolsBarData> CREATOR = new Creator<EventRefreshToolsBarData>() {
        @Override
        public EventRefreshToolsBarData createFromParcel(Parcel in) {
            return new EventRefreshToolsBarData(in);
        }

        @Override
        public EventRefreshToolsBarData[] newArray(int size) {
            return new EventRefreshToolsBarData[size];
        }
    };
}
