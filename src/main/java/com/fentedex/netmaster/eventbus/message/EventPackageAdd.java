/*
 * Names a package by its string packageName; the no-argument constructor leaves it null, the other
 * sets it, and the Parcel pair writes and reads that one string.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventPackageAdd implements Parcelable {
    public String packageName;

    public EventPackageAdd() {
    }

    public EventPackageAdd(String packageName) {
        this.packageName = packageName;
    }

    protected EventPackageAdd(Parcel in) {
        // A null packageName, as left by the empty constructor, survives the round trip as null.
        packageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventPackageAdd> CREATOR = new Creator<EventPackageAdd>() {
        @Override
        public EventPackageAdd createFromParcel(Parcel in) {
            return new EventPackageAdd(in);
        }

        @Override
        public EventPackageAdd[] newArray(int size) {
            return new EventPackageAdd[size];
        }
    };
}
