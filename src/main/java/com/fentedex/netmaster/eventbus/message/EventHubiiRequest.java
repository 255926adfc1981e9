/*
 * Describes a request for news data, built through the static createListRequest factory, which
 * sets type to the list-request code and leaves articleId null. The private constructor keeps
 * other callers from choosing the type directly. writeToParcel and the Parcel constructor carry
 * all five fields in one order, and getLog joins them into one text line.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventHubiiRequest implements Parcelable {

    /**
     * For example, createListRequest("US", "en", 7) gives type 1, country US, language en,
     * requestCode 7 and a null articleId.
     */
    public static EventHubiiRequest createListRequest(String country, String lang, int requestCode) {
        return new EventHubiiRequest(TYPE_LIST_REQUEST, country, lang, requestCode, null);
    }

    /**
     * The only type value this class defines; getType returns it for each request built by
     * createListRequest.
     */
    private static final int TYPE_LIST_REQUEST = 1;

    private int type;
    public String country;
    public String language;
    public int requestCode;

    public String articleId;

    private EventHubiiRequest(int type, String country, String language, int requestCode, String articleId) {
        this.type = type;
        this.country = country;
        this.language = language;
        this.requestCode = requestCode;
        this.articleId = articleId;
    }

    public int getType() {
        return type;
    }

    protected EventHubiiRequest(Parcel in) {
        this.type = in.readInt();
        this.country = in.readString();
        this.language = in.readString();
        this.requestCode = in.readInt();
        this.articleId = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.country);
        dest.writeString(this.language);
        dest.writeInt(this.requestCode);
        dest.writeString(this.articleId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null fields print as null, so the example request above logs "type:1 ,country:US
     * ,language:en ,requestCode:7 ,articleId:null".
     */
    public String getLog() {
        StringBuilder sb = new StringBuilder();
        sb.append("type:").append(this.type).append(" ,")
                .append("country:").append(this.country).append(" ,")
                .append("language:").append(this.language).append(" ,")
                .append("requestCode:").append(this.requestCode).append(" ,")
                .append("articleId:").append(this.articleId);

        return sb.toString();
    }


    public static final Creator<EventHubiiRequest> CREATOR = new Creator<EventHubiiRequest>() {
        @Override
        public EventHubiiRequest createFromParcel(Parcel source) {
            return new EventHubiiRequest(source);
        }

        @Override
        public EventHubiiRequest[] newArray(int size) {
            return new EventHubiiRequest[size];
        }
    };
}
