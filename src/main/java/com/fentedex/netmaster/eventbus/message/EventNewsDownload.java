/*
 * Carries one news key string across a Parcel; the only constructor rebuilds it from a Parcel, and
 * the public field newsKey can be read or set directly.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventNewsDownload implements Parcelable {
    public String newsKey;

    protected EventNewsDownload(Parcel in) {
        // A null key written by writeString reads back as null.
        newsKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(newsKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventNewsDownload> CREATOR = new Creator<EventNewsDownload>() {
        @Override
        public EventNewsDownload createFromParcel(Parcel in) {
            return new EventNewsDownload(in);
        }

        @Override
        public EventNewsDownload[] newArray(int size) {
            return new EventNewsDownload[size];
        }
    };
}
