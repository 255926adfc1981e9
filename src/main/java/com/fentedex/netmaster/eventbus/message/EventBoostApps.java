/*
 * Carries a list of strings named apps as an event message, and lets it be flattened into an
 * Android Parcel and rebuilt from one through CREATOR.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventBoostApps implements Parcelable {
    public List<String> apps;

    public EventBoostApps(List<String> apps) {
        this.apps = apps;
    }

    public EventBoostApps() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeStringList pairs with createStringArrayList in the Parcel constructor, so element
        // order is kept and a null list reads back as null.
        dest.writeStringList(this.apps);
    }

    protected EventBoostApps(Parcel in) {
        this.apps = in.createStringArrayList();
    }

    public static final Creator<EventBoostApps> CREATOR = new Creator<EventBoostApps>() {
        @Override
        public EventBoostApps createFromParcel(Parcel source) {
            return new EventBoostApps(source);
        }

        @Override
        public EventBoostApps[] newArray(int size) {
            return new EventBoostApps[size];
        }
    };
}
