/*
 * Carries one package name string, set through the constructor or the public field and sent
 * through a Parcel as a single string.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventPackageRemove implements Parcelable {
    public String packageName;

    /**
     * Leaves packageName null until a caller assigns it.
     */
    public EventPackageRemove() {

    }

    public EventPackageRemove(String packageName) {
        this.packageName = packageName;
    }

    protected EventPackageRemove(Parcel in) {
        // Must read exactly the one string writeToParcel writes; null comes back as null.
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

    public static final Creator<EventPackageRemove> CREATOR = new Creator<EventPackageRemove>() {
        @Override
        public EventPackageRemove createFromParcel(Parcel in) {
            return new EventPackageRemove(in);
        }

        @Override
        public EventPackageRemove[] newArray(int size) {
            return new EventPackageRemove[size];
        }
    };
}
