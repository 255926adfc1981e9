/*
 * Carries the result of a list fetch: a success flag, a list of HubiiArticle, country and language
 * strings and a requestCode. The list is flattened item by item with each article's own
 * writeToParcel and rebuilt through HubiiArticle.CREATOR, so both sides share the article's Parcel
 * layout.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentedex.netmaster.beans.HubiiArticle;

import java.util.List;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventHubiiListResponse implements Parcelable {
    public boolean success;
    public List<HubiiArticle> articles;
    public String country;
    public String language;
    public int requestCode;

    public EventHubiiListResponse(boolean success, List<HubiiArticle> articles, String country, String language, int requestCode) {
        this.success = success;
        this.articles = articles;
        this.country = country;
        this.language = language;
        this.requestCode = requestCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        // writeTypedList writes the size first and then each item without its class name, which is
        // why the reader must supply HubiiArticle.CREATOR; a null list reads back as null.
        dest.writeTypedList(this.articles);
        dest.writeString(this.country);
        dest.writeString(this.language);
        dest.writeInt(this.requestCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected EventHubiiListResponse(Parcel in) {
        this.success = in.readByte() != 0;
        // Reads in the same order writeToParcel wrote: byte, list, two strings, then the int.
        this.articles = in.createTypedArrayList(HubiiArticle.CREATOR);
        this.country = in.readString();
        this.language = in.readString();
        this.requestCode = in.readInt();
    }

    public static final Creator<EventHubiiListResponse> CREATOR = new Creator<EventHubiiListResponse>() {
        @Override
        public EventHubiiListResponse createFromParcel(Parcel source) {
            return new EventHubiiListResponse(source);
        }

        @Override
        public EventHubiiListResponse[] newArray(int size) {
            return new EventHubiiListResponse[size];
        }
    };
}
