/*
 * Carries a list of wifi ScanResult entries given to the constructor. Across a Parcel the list is
 * written with writeList, and the Parcel constructor rebuilds it into a fresh ArrayList.
 */
package com.fentedex.netmaster.eventbus.message;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EventRefreshWifiList implements Parcelable {
    public List<ScanResult> scanResults;

    public EventRefreshWifiList(List<ScanResult> scanResults) {
        this.scanResults = scanResults;
    }

    protected EventRefreshWifiList(Parcel in) {
        // readList fills a list the caller supplies, so an empty one is created before reading.
        scanResults = new ArrayList<>();
        in.readList(scanResults,ClassLoader.getSystemClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(scanResults);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventRefreshWifiList> CREATOR = new Creator<EventRefreshWifiList>() {
        @Override
        public EventRefreshWifiList createFromParcel(Parcel in) {
            return new EventRefreshWifiList(in);
        }

        @Override
        public EventRefreshWifiList[] newArray(int size) {
            return new EventRefreshWifiList[size];
        }
    };
}
