/*
 * Public mutable pair of two strings, both set by the constructor.
 */
package com.fentedex.netmaster.domain;

public class StringPair {
	public String first;
	public String second;

	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
