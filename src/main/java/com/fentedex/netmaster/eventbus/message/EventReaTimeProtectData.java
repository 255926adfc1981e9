/*
 * Carries one string, protectContent, which callers set through the public field after the empty
 * constructor and which crosses a Parcel as a single string.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventReaTimeProtectData implements Parcelable {
    public String protectContent;

    /**
     * Leaves protectContent null until assigned; a null value is written and read back as null.
     */
    public EventReaTimeProtectData() {

    }

    protected EventReaTimeProtectData(Parcel in) {
        protectContent = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(protectContent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventReaTimeProtectData> CREATOR = new Creator<EventReaTimeProtectData>() {
        @Override
        public EventReaTimeProtectData createFromParcel(Parcel in) {
            return new EventReaTimeProtectData(in);
        }

        @Override
        public EventReaTimeProtectData[] newArray(int size) {
            return new EventReaTimeProtectData[size];
        }
    };
}
