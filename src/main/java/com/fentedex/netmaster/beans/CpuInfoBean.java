/*
 * Per-process CPU sample holding a pid, CPU percentage, description and memory size. It is
 * Serializable so it can be stored as a value in the map that CpuInfoMapBean writes to a Parcel,
 * and toString lists all four fields.
 */
package com.fentedex.netmaster.beans;

import java.io.Serializable;

public class CpuInfoBean implements Serializable{
	private int pid;
	private int cpuPercent;
	private String describe;
	private int memSize;

	public int getPid() {
		return pid;
	}

	@Override
	public String toString() {
		return "CpuInfoBean{" +
				"cpuPercent=" + cpuPercent +
				", describe='" + describe + '\'' +
				", memSize=" + memSize +
				", pid=" + pid +
				'}';
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getCpuPercent() {
		return cpuPercent;
	}

	public void setCpuPercent(int cpuPercent) {
		this.cpuPercent = cpuPercent;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public int getMemSize() {
		return memSize;
	}

	public void setMemSize(int memSize) {
		this.memSize = memSize;
	}
}
