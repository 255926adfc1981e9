/*
 * Pairs a request with its result. The outer type carries only a forceRefresh flag, and the nested
 * result type carries a success flag, total, mobile and wifi byte counts, and a list of
 * TrafficRankInfo entries. Each type rebuilds itself from a Parcel in the exact order it writes to
 * it.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentedex.netmaster.domain.TrafficRankInfo;

import java.util.List;

public class EventQueryTrafficRankInfo implements Parcelable {
    /**
     * Sent as one byte, 1 for true and 0 for false.
     */
    public boolean forceRefresh;

    protected EventQueryTrafficRankInfo(Parcel in) {
        forceRefresh = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (forceRefresh ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventQueryTrafficRankInfo> CREATOR = new Creator<EventQueryTrafficRankInfo>() {
        @Override
        public EventQueryTrafficRankInfo createFromParcel(Parcel in) {
            return new EventQueryTrafficRankInfo(in);
        }

        @Override
        public EventQueryTrafficRankInfo[] newArray(int size) {
            return new EventQueryTrafficRankInfo[size];
        }
    };

    /**
     * Nested static, so it can be created without an outer instance; it has its own CREATOR and
     * Parcel layout.
     */
    public static class EventQueryTrafficRankInfoResult implements Parcelable {
        public boolean success;
        private List<TrafficRankInfo> rankInfos;
        public long totalBytes;
        public long mobileBytes;
        public long wifiBytes;

        /**
         * Reads one byte, three longs and then the list, matching writeToParcel field for field.
         * Reordering only one side would shift every later value; for example, totalBytes would be
         * read from the slot holding mobileBytes.
         */
        protected EventQueryTrafficRankInfoResult(Parcel in) {
            success = in.readByte() != 0;
            totalBytes = in.readLong();
            mobileBytes = in.readLong();
            wifiBytes = in.readLong();
            // A null list written by writeTypedList reads back as null, not as an empty list.
            rankInfos = in.createTypedArrayList(TrafficRankInfo.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (success ? 1 : 0));
            dest.writeLong(totalBytes);
            dest.writeLong(mobileBytes);
            dest.writeLong(wifiBytes);
            dest.writeTypedList(rankInfos);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<EventQueryTrafficRankInfoResult> CREATOR = new Creator<EventQueryTrafficRankInfoResult>() {
            @Override
            public EventQueryTrafficRankInfoResult createFromParcel(Parcel in) {
                return new EventQueryTrafficRankInfoResult(in);
            }

            @Override
            public EventQueryTrafficRankInfoResult[] newArray(int size) {
                return new EventQueryTrafficRankInfoResult[size];
            }
        };
    }
}
