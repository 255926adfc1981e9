/*
 * Carries an int type and a boolean state, read through getType and isState. The one-argument
 * constructor leaves state false. Across a Parcel, type goes first as an int and state follows as
 * one byte.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventToosBarIsShow implements Parcelable {
    /**
     * Private with no setters, so both values are fixed at construction.
     */
    private int type;
    private boolean state;

    public EventToosBarIsShow(int type) {
        this.type = type;
    }

    public EventToosBarIsShow(int type, boolean state) {
        this.type = type;
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public boolean isState() {
        return state;
    }

    /**
     * Must match writeToParcel, int then byte; a nonzero byte reads as true.
     */
    protected EventToosBarIsShow(Parcel in) {
        type = in.readInt();
        state = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeByte((byte) (state ? 1 : 0));
    }

    public static final Creator<EventToosBarIsShow> CREATOR = new Creator<EventToosBarIsShow>() {
        @Override
        public EventToosBarIsShow createFromParcel(Parcel in) {
            return new EventToosBarIsShow(in);
        }

        @Override
        public EventToosBarIsShow[] newArray(int size) {
            return new EventToosBarIsShow[size];
        }
    };
}
