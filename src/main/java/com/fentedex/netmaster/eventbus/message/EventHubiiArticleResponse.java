/*
 * Holds a success flag plus a title and a content string; the three cross a Parcel as one byte
 * followed by two strings.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventHubiiArticleResponse implements Parcelable {

    /**
     * The only constructor takes a Parcel, so instances come from CREATOR or from code in this
     * package or a subclass.
     */
    public boolean success;
    public String title;
    public String content;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order byte, title, content must match the Parcel constructor; null strings read back
        // as null.
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
        dest.writeString(this.content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected EventHubiiArticleResponse(Parcel in) {
        this.success = in.readByte() != 0;
        this.title = in.readString();
        this.content = in.readString();
    }

    public static final Creator<EventHubiiArticleResponse> CREATOR = new Creator<EventHubiiArticleResponse>() {
        @Override
        public EventHubiiArticleResponse createFromParcel(Parcel source) {
            return new EventHubiiArticleResponse(source);
        }

        @Override
        public EventHubiiArticleResponse[] newArray(int size) {
            return new EventHubiiArticleResponse[size];
        }
    };
}
