/*
 * Parcelable snapshot of overall CPU usage plus CpuInfoBean entries keyed by integer, so the whole
 * sample can travel in an Intent or Bundle.
 */
package com.fentedex.netmaster.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class CpuInfoMapBean implements Parcelable {
	public static final Creator<CpuInfoMapBean> CREATOR = new Creator<CpuInfoMapBean>() {
		@Override
		public CpuInfoMapBean createFromParcel(Parcel in) {
			return new com.fentedex.netmaster.beans.CpuInfoMapBean(in);
		}

		@Override
		public CpuInfoMapBean[] newArray(int size) {
			return new com.fentedex.netmaster.beans.CpuInfoMapBean[size];
		}
	};
	/**
	 * Both constructors overwrite this -1 default.
	 */
	private int totalCpuPercent = -1;
	private HashMap<Integer, CpuInfoBean> map;

	public CpuInfoMapBean(int totalCpuPercent, HashMap<Integer, CpuInfoBean> map) {
		this.totalCpuPercent = totalCpuPercent;
		this.map = map;
	}

	/**
	 * Reads the int then the map in the same order writeToParcel writes them; changing one without
	 * the other corrupts unparcelling. The CpuInfoBean class loader lets the Serializable values
	 * be resolved.
	 */
	protected CpuInfoMapBean(Parcel in) {
		totalCpuPercent = in.readInt();
		map = in.readHashMap(CpuInfoBean.class.getClassLoader());
	}

	public int getTotalCpuPercent() {
		return totalCpuPercent;
	}

	public void setTotalCpuPercent(int totalCpuPercent) {
		this.totalCpuPercent = totalCpuPercent;
	}

	public HashMap<Integer, CpuInfoBean> getMap() {
		// Returns the stored map itself, so changes made through it affect this bean.
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(totalCpuPercent);
		parcel.writeMap(map);
	}

	@Override
	public String toString() {
		return "CpuInfoMapBean{" +
				"totalCpuPercent=" + totalCpuPercent +
				", map=" + map +
				'}';
	}
}
