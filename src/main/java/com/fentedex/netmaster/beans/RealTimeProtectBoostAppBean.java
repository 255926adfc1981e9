/*
 * Parcelable entry for one app in a download-speed list: package name, app name, download speed
 * and an ignore flag. The package name is set only through the two-argument constructor or
 * unparcelling, since it has no setter, and the natural order sorts fastest first.
 */
package com.fentedex.netmaster.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class RealTimeProtectBoostAppBean implements Parcelable ,Comparable<RealTimeProtectBoostAppBean>{
	private long downSpeedLong;
	private String packageName;

	private String appName;
	private boolean ignore;

	public RealTimeProtectBoostAppBean(String aPackage, long l) {
		this.packageName = aPackage;
		this.downSpeedLong = l;

	}

	public RealTimeProtectBoostAppBean() {
	}

	/**
	 * Reads long, string, string, byte in the same order writeToParcel writes them; the boolean
	 * travels as a byte, any non-zero value reading as true.
	 */
	protected RealTimeProtectBoostAppBean(Parcel in) {
		downSpeedLong = in.readLong();
		packageName = in.readString();
		appName = in.readString();
		ignore = in.readByte() != 0;
	}



	public static final Creator<RealTimeProtectBoostAppBean> CREATOR = new Creator<RealTimeProtectBoostAppBean>() {
		@Override
		public RealTimeProtectBoostAppBean createFromParcel(Parcel in) {
			return new RealTimeProtectBoostAppBean(in);
		}

		@Override
		public RealTimeProtectBoostAppBean[] newArray(int size) {
			return new RealTimeProtectBoostAppBean[size];
		}
	};

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	public long getDownSpeedLong() {
		return downSpeedLong;
	}

	public void setDownSpeedLong(long downSpeedLong) {
		this.downSpeedLong = downSpeedLong;
	}


	public String getPackageName() {
		return packageName;
	}



	@Override
	public int compareTo(RealTimeProtectBoostAppBean another) {
		// Descending by speed: the other at 300 against this at 100 returns 1, so this sorts after
		// the faster app; equal speeds return 0.
		return another.getDownSpeedLong()>downSpeedLong?1:another.getDownSpeedLong()<downSpeedLong?-1:0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(downSpeedLong);
		dest.writeString(packageName);
		dest.writeString(appName);
		dest.writeByte((byte) (ignore ? 1 : 0));
	}
}
