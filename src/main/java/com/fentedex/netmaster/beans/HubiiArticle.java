/*
 * Parcelable article record with header, excerpt, optional image, publication name and a Published
 * timestamp string. After Published is set, initPublishedTime must be called to fill PublishedTime
 * in epoch milliseconds, which otherwise stays 0; hasImage tells whether the image carries a
 * usable URL.
 */
package com.fentedex.netmaster.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HubiiArticle implements Parcelable {
	public String    ArticleId;
	public String    Header;
	public String    Excerpt;
	public HubiiImage Image;
	public String    Published;
	public long      PublishedTime = 0;
	public String    PublicationName;

	public HubiiArticle() {
	}

	/**
	 * Field order must match writeToParcel exactly; the image is read with HubiiImage's class
	 * loader.
	 */
	protected HubiiArticle(Parcel in) {
		ArticleId = in.readString();
		Header = in.readString();
		Excerpt = in.readString();
		Image = in.readParcelable(HubiiImage.class.getClassLoader());
		Published = in.readString();
		PublishedTime = in.readLong();
		PublicationName = in.readString();
	}

	public static final Creator<HubiiArticle> CREATOR = new Creator<HubiiArticle>() {
		@Override
		public HubiiArticle createFromParcel(Parcel in) {
			return new HubiiArticle(in);
		}

		@Override
		public HubiiArticle[] newArray(int size) {
			return new HubiiArticle[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ArticleId);
		dest.writeString(Header);
		dest.writeString(Excerpt);
		dest.writeParcelable(Image, flags);
		dest.writeString(Published);
		dest.writeLong(PublishedTime);
		dest.writeString(PublicationName);
	}

	/**
	 * Shared by all instances; the trailing Z is matched as a literal, so the time zone is fixed
	 * to GMT in the initializer block instead.
	 */
	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH) {{
		setTimeZone(TimeZone.getTimeZone("GMT"));
	}};

	public void initPublishedTime() {
		// A missing or unparseable Published string leaves PublishedTime at 0.
		if (Published == null) {
			PublishedTime = 0;
			return;
		}
		try {
			Date d = dateFormatter.parse(Published);
			PublishedTime = d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			PublishedTime = 0;
		}
	}

	public boolean hasImage() {
		return Image != null && !TextUtils.isEmpty(Image.url);
	}
}
