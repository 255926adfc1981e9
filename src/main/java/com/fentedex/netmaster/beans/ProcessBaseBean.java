package com.fentedex.netmaster.beans;

/**
 * Base carrying one time value shared by process records.
 */
public class ProcessBaseBean {
	public long time;
}
