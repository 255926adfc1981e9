/*
 * Defines two Parcelable messages for traffic history. The outer one carries an enabled flag, a
 * count and a list of integer ids. The nested result carries transmit, receive and total byte
 * counts plus an optional Bundle. Each class writes its fields in writeToParcel and reads them
 * back in its protected Parcel constructor, which its CREATOR calls, so both sides must keep the
 * same field order.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EventTrafficHisReports implements Parcelable {

    public boolean enabled=false;
    public int count=0;
    public List<Integer> ids;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is sent as one byte, 1 or 0, and the constructor below treats any nonzero
        // byte as true.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.count);
        dest.writeList(ids);
    }

    public EventTrafficHisReports() {


    }

    /**
     * Reads in exactly the order written: byte, int, then list. Changing only one side would shift
     * every later field.
     */
    protected EventTrafficHisReports(Parcel in) {
        this.enabled = in.readByte() != 0;
        this.count = in.readInt();
        // readList fills a list that already exists, so ids is created first, and elements are
        // loaded with the Integer class loader.
        ids=new ArrayList<>();
        in.readList(ids,Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<EventTrafficHisReports> CREATOR = new Parcelable.Creator<EventTrafficHisReports>() {
        public EventTrafficHisReports createFromParcel(Parcel source) {
            return new EventTrafficHisReports(source);
        }

        public EventTrafficHisReports[] newArray(int size) {
            return new EventTrafficHisReports[size];
        }
    };

    public static class EventTrafficHisReportsResult implements Parcelable {


        public long txBytes=0L;
        public long rxBytes=0L;
        public long totalBytes=0L;
        public Bundle extras;

        public EventTrafficHisReportsResult(){

        }

        /**
         * Mirrors writeToParcel: three longs in tx, rx, total order, then the Bundle last.
         */
        protected EventTrafficHisReportsResult(Parcel in) {

            txBytes = in.readLong();
            rxBytes = in.readLong();
            totalBytes = in.readLong();
            extras = in.readBundle();
        }

        public static final Parcelable.Creator<EventTrafficHisReportsResult> CREATOR = new Parcelable.Creator<EventTrafficHisReportsResult>() {
            public EventTrafficHisReportsResult createFromParcel(Parcel source) {
                return new EventTrafficHisReportsResult(source);
            }

            public EventTrafficHisReportsResult[] newArray(int size) {
                return new EventTrafficHisReportsResult[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.txBytes);
            dest.writeLong(this.rxBytes);
            dest.writeLong(this.totalBytes);
            dest.writeBundle(this.extras);
        }
    }

}
