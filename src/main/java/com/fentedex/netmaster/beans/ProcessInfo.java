/*
 * Describes one process entry with its display names, CPU percentage, memory size, a selection
 * flag, a type code and a set of process ids, and defines the order these entries sort in. getPid
 * returns the live HashSet itself, so callers add ids to it directly rather than through a setter.
 */
package com.fentedex.netmaster.beans;

import java.util.HashSet;
import java.util.Set;

public class ProcessInfo implements Comparable<ProcessInfo> {
	private String pName;
	private String appName;
	private int cpuPercent;
	private long memorySize;
	private boolean check = false;
	private int type = 0;
	private Set<Integer> pids = new HashSet<Integer>();

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public String getpName() {
		return pName;
	}

	public void setpName(String pName) {
		this.pName = pName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getPecentCPU() {
		return cpuPercent;
	}

	public void setPecentCPU(int cpuPercent) {
		this.cpuPercent = cpuPercent;
	}

	public long getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(long memorySize) {
		this.memorySize = memorySize;
	}

	public Set<Integer> getPid() {
		return pids;
	}

	@Override
	public int compareTo(ProcessInfo obj) {
		if (type > 0 && obj.type <= 0) {
			return -1;
		} else if (type <= 0 && obj.type > 0) {
			return 1;
		}
		if (check && !obj.check) {
			return -1;
		} else if (!check && obj.check) {
			return 1;
		}
		if (cpuPercent > obj.cpuPercent) {
			return -1;
		} else if (cpuPercent < obj.cpuPercent) {
			return 1;
		} else if (memorySize > obj.memorySize) {
			return -1;
		} else if (memorySize < obj.memorySize) {
			return 1;
		} else {
			return 0;
		}
	}
}
