/*
 * Reports the end of a news download as a success flag, a message string and a list of parsed news
 * items, all public fields; the Parcel constructor reads them back in the same order writeToParcel
 * writes them.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentedex.netmaster.utils.NewsParserHelper;

import java.util.List;

public class EventNewsDownloadFinish implements Parcelable {
    public boolean success;
    public String message;
    public List<NewsParserHelper.GemNews> gemNews;

    protected EventNewsDownloadFinish(Parcel in) {
        // The flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads as
        // true.
        success = in.readByte() != 0;
        message = in.readString();
        gemNews = in.createTypedArrayList(NewsParserHelper.GemNews.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(message);
        dest.writeTypedList(gemNews);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventNewsDownloadFinish> CREATOR = new Creator<EventNewsDownloadFinish>() {
        @Override
        public EventNewsDownloadFinish createFromParcel(Parcel in) {
            return new EventNewsDownloadFinish(in);
        }

        @Override
        public EventNewsDownloadFinish[] newArray(int size) {
            return new EventNewsDownloadFinish[size];
        }
    };
}
