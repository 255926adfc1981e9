/*
 * Carries a download and an upload speed as two longs, set once through the constructor and read
 * back through the getters. The Parcel constructor and writeToParcel move them across a Parcel,
 * download first, then upload, and both sides must keep that order.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventNetworkSpeed implements Parcelable {
    private long downloadSpeed;
    private long uploadSpeed;

    public EventNetworkSpeed(long downloadSpeed, long uploadSpeed) {
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; swapping either side would exchange
     * download and upload.
     */
    protected EventNetworkSpeed(Parcel in) {
        downloadSpeed = in.readLong();
        uploadSpeed = in.readLong();
    }

    public static final Creator<EventNetworkSpeed> CREATOR = new Creator<EventNetworkSpeed>() {
        @Override
        public EventNetworkSpeed createFromParcel(Parcel in) {
            return new EventNetworkSpeed(in);
        }

        @Override
        public EventNetworkSpeed[] newArray(int size) {
            return new EventNetworkSpeed[size];
        }
    };

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public long getUploadSpedd() {
        return uploadSpeed;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(downloadSpeed);
        dest.writeLong(uploadSpeed);
    }
}
