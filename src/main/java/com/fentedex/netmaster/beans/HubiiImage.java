/*
 * A Parcelable picture reference, so objects holding it can be put into intents and bundles.
 */
package com.fentedex.netmaster.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picture of a HubiiArticle: its url and, when known, its size in pixels.
 */
public class HubiiImage implements Parcelable {
	public String url;
	public int width;
	public int height;

	/**
	 * Width and height stay 0 here, and 0 is the size written for an image whose size is not
	 * known.
	 */
	public HubiiImage(String url) {
		this.url = url;
	}

	/**
	 * Field order must match writeToParcel.
	 */
	protected HubiiImage(Parcel in) {
		url = in.readString();
		width = in.readInt();
		height = in.readInt();
	}

	public static final Creator<HubiiImage> CREATOR = new Creator<HubiiImage>() {
		@Override
		public HubiiImage createFromParcel(Parcel in) {
			return new HubiiImage(in);
		}

		@Override
		public HubiiImage[] newArray(int size) {
			return new HubiiImage[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeInt(width);
		dest.writeInt(height);
	}
}
