/*
 * Carries a position index and a visibility flag, both set in the constructor and public. Across a
 * Parcel the int goes first and the flag follows as one byte.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventRedPointChange implements Parcelable {
    public int position;
    public boolean visible;

    public EventRedPointChange(int position, boolean visible) {
        this.position = position;
        this.visible = visible;
    }

    /**
     * Order must mirror writeToParcel, int first and then byte, or position and visible would be
     * read from each other's slots.
     */
    protected EventRedPointChange(Parcel in) {
        position = in.readInt();
        visible = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeByte((byte) (visible ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventRedPointChange> CREATOR = new Creator<EventRedPointChange>() {
        @Override
        public EventRedPointChange createFromParcel(Parcel in) {
            return new EventRedPointChange(in);
        }

        @Override
        public EventRedPointChange[] newArray(int size) {
            return new EventRedPointChange[size];
        }
    };
}
