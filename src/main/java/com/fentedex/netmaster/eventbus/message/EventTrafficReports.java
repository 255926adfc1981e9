/*
 * Defines two Parcelable messages for traffic reports. The outer one carries only an enabled flag.
 * The nested result carries a hasMore flag, mobile, wifi and total byte counts, and a list of
 * TrafficRankInfo. Each type writes its fields in writeToParcel and rebuilds them in a protected
 * Parcel constructor that its CREATOR invokes, so both sides must list fields in the same order.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentedex.netmaster.domain.TrafficRankInfo;

import java.util.List;

public class EventTrafficReports implements Parcelable {

    public boolean enabled;

    public EventTrafficReports(boolean enabled){
        this.enabled=enabled;
    }

    public static class EventTrafficReportsResult implements Parcelable {

        public EventTrafficReportsResult(){

        }

        /**
         * Sets only the list; hasMore stays false and every byte count stays 0 until assigned
         * directly.
         */
        public EventTrafficReportsResult( List<TrafficRankInfo> rankList) {
            this.rankList = rankList;
        }

        public boolean hasMore;
        public long mobileBytes=0L;
        public long wifiBytes=0L;
        public long totalBytes=0L;

        /**
         * Private with no getter here; it is set only by the list constructor or when read from a
         * Parcel.
         */
        private List<TrafficRankInfo> rankList;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (this.hasMore ? 1 : 0));
            dest.writeLong(this.mobileBytes);
            dest.writeLong(this.wifiBytes);
            dest.writeLong(this.totalBytes);
            // Written as a typed list, so the reader rebuilds it with TrafficRankInfo.CREATOR
            // instead of reading class names.
            dest.writeTypedList(rankList);
        }

        protected EventTrafficReportsResult(Parcel in) {
            this.hasMore = in.readByte() != 0;
            this.mobileBytes = in.readLong();
            this.wifiBytes = in.readLong();
            this.totalBytes = in.readLong();
            // Read last, matching the write order: one byte, three longs, then the typed list.
            this.rankList = in.createTypedArrayList(TrafficRankInfo.CREATOR);
        }

        public static final Parcelable.Creator<EventTrafficReportsResult> CREATOR = new Parcelable.Creator<EventTrafficReportsResult>() {
            public EventTrafficReportsResult createFromParcel(Parcel source) {
                return new EventTrafficReportsResult(source);
            }

            public EventTrafficReportsResult[] newArray(int size) {
                return new EventTrafficReportsResult[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.enabled ? 1 : 0));
    }

    protected EventTrafficReports(Parcel in) {
        this.enabled = in.readByte() != 0;
    }

    public static final Parcelable.Creator<EventTrafficReports> CREATOR = new Parcelable.Creator<EventTrafficReports>() {
        public EventTrafficReports createFromParcel(Parcel source) {
            return new EventTrafficReports(source);
        }

        public EventTrafficReports[] newArray(int size) {
            return new EventTrafficReports[size];
        }
    };
}
