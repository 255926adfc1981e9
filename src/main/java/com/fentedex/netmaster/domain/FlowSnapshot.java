/*
 * Public mutable holder of a pname with a type code, a value and a count.
 */
package com.fentedex.netmaster.domain;

public class FlowSnapshot {

	public String pname;
	public int type;
	public long value;

	public int count;

}
