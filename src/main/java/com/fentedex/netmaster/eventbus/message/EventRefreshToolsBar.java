/*
 * Carries a language string, set once in the public constructor and read through getLanguage, and
 * moves it across a Parcel as a single string.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EventRefreshToolsBar implements Parcelable {
    /**
     * Private with no setter, so after construction the value can only change by building a new
     * event.
     */
    private String language;

    protected EventRefreshToolsBar(Parcel in) {
        language = in.readString();
    }

    public String getLanguage() {
        return language;
    }

    public EventRefreshToolsBar(String language) {
        this.language = language;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(language);
    }

    public static final Creator<EventRefreshToolsBar> CREATOR = new Creator<EventRefreshToolsBar>() {
        @Override
        public EventRefreshToolsBar createFromParcel(Parcel in) {
            return new EventRefreshToolsBar(in);
        }

        @Override
        public EventRefreshToolsBar[] newArray(int size) {
            return new EventRefreshToolsBar[size];
        }
    };
}
