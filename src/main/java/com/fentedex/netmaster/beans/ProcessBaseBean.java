package com.fentedex.netmaster.beans;

/**
 * Base of the process and traffic records. The app detail dialogs cache the package size in
 * time once it has been looked up; 0 means not looked up yet.
 */
public class ProcessBaseBean {
	public long time;
}
